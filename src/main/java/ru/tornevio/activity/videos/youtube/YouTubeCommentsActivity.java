/*
 * Lists the comments of a video passed in the intent under VIDEOS_EXTRA, loading them in the
 * background while a progress container is shown. A help message is shown on top until the user
 * long-presses it. That choice is stored in a private preferences file through loadSharedPrefs and
 * updateSharedPrefs, so the message stays hidden on later visits. The back action in the custom
 * action bar finishes the activity.
 */
package ru.tornevio.activity.videos.youtube;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.tornevio.R;
import ru.tornevio.activity.BaseActivity;
import ru.tornevio.adapter.CommentsVideoAdapter;
import ru.tornevio.data.YouTubeComments;
import ru.tornevio.data.YouTubeVideoData;

public class YouTubeCommentsActivity extends BaseActivity {
    private Context ctx;
    public static final String SHARED_PREFS_ID = "SHARED_PREFS_ID";
    // Ключ HELP_MESSAGE_ID используется для поиска в настройках: true - показ сообщения активирован
    private static final String HELP_MESSAGE_ID = "HELP_MESSAGE_YOUTUBE_ID";

    /**
     * The int goes straight to BaseActivity; the no-argument constructor passes 0 and is the one
     * the system can use to create the activity.
     */
    public YouTubeCommentsActivity(int i) {
        super(i);
    }

    public YouTubeCommentsActivity() {
        super(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ctx = this;

        final YouTubeVideoData youTubeVideoData = (YouTubeVideoData) getIntent().getSerializableExtra("VIDEOS_EXTRA");

        setContentView(R.layout.activity_youtube_comments);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        initCustomActionBar(backActionListener, R.string.comments_title);
        setActiveMenuItem(R.id.slider_menu_video);

        // Проверяем, нужно ли показывать сообщение о помощи
        boolean isShown = loadSharedPrefs(ctx);
        RelativeLayout helpMessageLayout = (RelativeLayout) findViewById(R.id.help_msg_container);
        if(isShown){
            helpMessageLayout.setVisibility(View.VISIBLE);
        }else
            helpMessageLayout.setVisibility(View.GONE);
        helpMessageLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The view is hidden at once and the flag is persisted; returning false leaves the
                // long press unconsumed.
                v.setVisibility(View.GONE);
                updateSharedPrefs(ctx);
                return false;
            }
        });

        TextView emptyText = (TextView) findViewById(R.id.comments_empty_txt);
        final ListView lv = (ListView) findViewById(R.id.commentslistview);
        // The empty view takes over while the list has no adapter or an empty one, which also
        // covers a failed load.
        lv.setEmptyView(emptyText);
        final RelativeLayout progressBarContainer = (RelativeLayout) findViewById(R.id.progress_bar_container);

        // doInBackground runs off the UI thread and may return null; onPostExecute runs on the UI
        // thread, sets the adapter only when there is a result, and hides the progress container
        // either way.
        AsyncTask at = new AsyncTask(){
            @Override
            protected Object doInBackground(Object... params) {
                return youTubeVideoData.getVideoComments(youTubeVideoData.getIdStr());
            }

            @Override
            protected void onPostExecute(Object o) {
                if(o!= null) {
                    YouTubeComments youTubeComments = (YouTubeComments) o;
                    CommentsVideoAdapter sa = new CommentsVideoAdapter(ctx, youTubeComments);
                    lv.setAdapter(sa);
                }
                progressBarContainer.setVisibility(View.GONE);
            }
        };
        at.execute();
    }

    private View.OnClickListener backActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Проверяет в настройках, нужно ли показывать сообщение о помощи.
     */
    private boolean loadSharedPrefs(Context ctx){
        SharedPreferences sPref = ctx.getSharedPreferences(SHARED_PREFS_ID, MODE_PRIVATE);
        // Defaults to true, so the help message appears until updateSharedPrefs has stored false.
        return sPref.getBoolean(HELP_MESSAGE_ID, true);
    }

    /**
     * Записываем в настройки, что сообщение о помощи больше не показывается.
     */
    private void updateSharedPrefs(Context ctx){
        SharedPreferences sPref = ctx.getSharedPreferences(SHARED_PREFS_ID, MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(HELP_MESSAGE_ID, false);
        // commit writes synchronously on the calling thread, which here is the UI thread inside
        // the long-click handler.
        ed.commit();
    }
}
