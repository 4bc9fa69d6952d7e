/*
 * Shows a full YouTube player for the video id passed in the intent extra EXTRA_VIDEO_ID. The
 * player view is initialized in onCreate with this activity as its listener; on success the video
 * loads, and on failure a long toast shows the reason.
 */
package ru.tornevio.activity.videos.youtube;

import android.os.Bundle;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import ru.tornevio.R;

public class PlayerViewActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    public static final String EXTRA_VIDEO_ID = "EXTRA_VIDEO_ID";

    public static final String DEVELOPER_KEY = "YOUR_YOUTUBE_API_KEY";

    private String vidId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);

        vidId = (String) getIntent().getSerializableExtra(EXTRA_VIDEO_ID);

        YouTubePlayerView youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);
        youTubeView.initialize(DEVELOPER_KEY, this);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // Without an id, the player still initializes but stays empty.
        if(vidId != null)
            player.loadVideo(vidId);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        Toast.makeText(this, "Ошибка инициализации плеера. " + errorReason.toString(), Toast.LENGTH_LONG).show();
    }
}
