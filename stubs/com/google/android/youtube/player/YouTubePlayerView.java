// Stand-in for the YouTube Android Player API's YouTubePlayerView: a view whose player plays nothing but keeps the last loaded video id.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class YouTubePlayerView extends View implements YouTubePlayer.Provider {

    private String mLoadedVideoId;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The key is ignored and success is reported at once, where the library first binds the
     * YouTube app.
     */
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        YouTubePlayer player = new YouTubePlayer() {
            @Override
            public void loadVideo(String videoId) {
                mLoadedVideoId = videoId;
            }
        };
        listener.onInitializationSuccess(this, player, false);
    }

    public String getLoadedVideoId() {
        return mLoadedVideoId;
    }
}
