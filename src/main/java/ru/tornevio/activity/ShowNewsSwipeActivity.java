/*
 * Shows locally stored posts as swipeable pages and loads older posts from the server when the
 * pager reaches its edge. Posts come from a database cursor, newest first, filtered by tag when
 * one is given. A NewsPagerAdapter turns cursor rows into NewsItemFragment pages. When the adapter
 * reports an edge, a GetPostsBeforeCommand for posts older than currentPost runs through
 * BackgroundService, and a non-empty result is compared with the database before the cursor is
 * queried again. Fragment callbacks drive the action bar controls and save changed posts with
 * SavePostInDbCommand, sharing cursor, totalCount, intervalCount, currentPost and edgeFragment
 * between these paths.
 */
package ru.tornevio.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.QueryBuilder;
import com.yandex.metrica.Counter;

import java.sql.SQLException;

import ru.tornevio.HitechApp;
import ru.tornevio.R;
import ru.tornevio.activity.news.NewsItemFragment;
import ru.tornevio.activity.news.adapter.NewsPagerAdapter;
import ru.tornevio.command.ErrorProcessor;
import ru.tornevio.command.GetPostsBeforeCommand;
import ru.tornevio.command.GetRestCommand;
import ru.tornevio.command.dbcommand.ComparePostsFromServerAndDbCommand;
import ru.tornevio.command.dbcommand.SavePostInDbCommand;
import ru.tornevio.command.parser.PostsWithCountParser;
import ru.tornevio.db.DatabaseHelper;
import ru.tornevio.db.dao.PostDao;
import ru.tornevio.dto.PostDto;
import ru.tornevio.service.BackgroundService;
import ru.tornevio.util.SLog;
import ru.tornevio.util.TypefaceUtil;

/**
 * The three result receivers are created in onCreate and detached in onDestroy, so every
 * background result reaches this activity on the Handler made in onCreate.
 */
public class ShowNewsSwipeActivity extends BaseSlidingMenuActivity {

    /**
     * Read from the TAG_NAME extra, where null means all posts; it both filters the cursor and is
     * sent with each older-posts request.
     */
    public String tagName = null;
    private NewsPagerAdapter adapter;
    private ViewPager newsViewPager;
    private DetachableResultReceiver postsReceiver;
    /**
     * The page that last reported the edge; the receivers later switch this fragment to its error
     * or no-progress state.
     */
    private NewsItemFragment edgeFragment;
    /**
     * Starts as the POSTS_COUNT extra, or as the cursor's row count when that extra is missing,
     * and is then replaced by each server count_total.
     */
    private int totalCount;
    /**
     * Number of interval downloads started so far; downloadNextNewsInterval stops once it reaches
     * the page count derived from totalCount.
     */
    private int intervalCount;
    /**
     * The date of this post bounds the next download, and the share menu item shares this post.
     */
    private PostDto currentPost;

    private DetachableResultReceiver postContentSaveStatusReceiver;
    private Fragment mContent;

    private DetachableResultReceiver comparePostWithDbReceiver;

    /**
     * Serves both as the request size and as the divisor in calculateTotalPages, so the two always
     * agree.
     */
    private static final int POST_INTERVAL = 5;

    private ShareActionProvider actionProvider;
    private MenuItem newsShareItem;

    /**
     * Kept so PostsRequestReceiver can compare the server total with the stored row count;
     * ComparePostWithDbReceiver replaces it.
     */
    private Cursor cursor;

    public ShowNewsSwipeActivity(int contentViewResId) {
        super(contentViewResId);
    }

    /**
     * Passes 0 as the layout, because onCreate sets the content view itself.
     */
    public ShowNewsSwipeActivity() {
        super(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mContent =
                    getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
        }
        setContentView(R.layout.activity_swipe);

        // Must be read before getCursor runs, since the query filters on this field.
        tagName = getIntent().getStringExtra("TAG_NAME");

        cursor = getCursor();
        totalCount = getIntent().getIntExtra("POSTS_COUNT", cursor.getCount());
        SLog.d("HITECH", "totalCount " + totalCount);
        //устанавливаем кнопку назад вместо слайдера
        setActionBarBackPressMode(MODE_BACK);
        initCustomActionBarWithTitle(R.string.all_news_tab_name);

        newsViewPager = (ViewPager) findViewById(R.id.pager);

        final ActionBar actionBar = getActionBar();

        newsViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
                // Shows a hidden action bar again once a swipe has moved the page by more than a
                // tenth.
                if (actionBar != null && !actionBar.isShowing() && v > 0.1) {
                    actionBar.show();
                }
            }

            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        adapter = new NewsPagerAdapter(this.getSupportFragmentManager());
        // The adapter's page count comes from totalCount rather than from the cursor, so it can
        // hold a trailing edge page beyond the stored rows.
        adapter.setTotalCount(totalCount);
        adapter.setNewsItemFragmentCallback(callback);
        adapter.setAdapterEdgeCallBack(adapterEdgeCallback);

        int newsItemPosition = getIntent().getIntExtra("NEWS_EXTRA",-1);
        SLog.d("ShowNewsSwipeActivity","tagName "+ tagName+" position: "+newsItemPosition);
        // The cursor and adapter are attached only when a valid NEWS_EXTRA position arrives;
        // otherwise the pager stays without an adapter.
        if (newsItemPosition >= 0) {
            adapter.setNewsCursor(cursor);
            // The opened post is the current one until its page becomes visible, so an extra page
            // made next to it already knows which posts to load.
            currentPost = adapter.getItemFromCursor(newsItemPosition);
            SLog.d("ShowNewsSwipeActivity","cursorSize "+ cursor.getCount()+" cursor position: "+cursor.getPosition());
            newsViewPager.setAdapter(adapter);
            // Passing false jumps straight to the opened post instead of animating through the
            // pages before it.
            newsViewPager.setCurrentItem(newsItemPosition, false);
        }

        // Created on the main thread, so the receivers' callbacks run on the UI thread and may
        // touch views and the adapter.
        Handler handler = new Handler();
        postContentSaveStatusReceiver = new DetachableResultReceiver(handler);
        postsReceiver = new DetachableResultReceiver(handler);
        comparePostWithDbReceiver = new DetachableResultReceiver(handler);
        postContentSaveStatusReceiver.setReceiver(new PostsSaveReceiver());
        postsReceiver.setReceiver(new PostsRequestReceiver());
        comparePostWithDbReceiver.setReceiver(new ComparePostWithDbReceiver());

        setActiveMenuItem(R.id.slider_menu_news);
    }

    /**
     * Remembers which fragment hit the edge before downloading, because the receivers report back
     * to that fragment.
     */
    private NewsPagerAdapter.AdapterEdgeCallBack adapterEdgeCallback = new NewsPagerAdapter.AdapterEdgeCallBack() {
        @Override
        public void onEdgeReached(NewsItemFragment fragment) {
            SLog.d("HITECH", "AdapterEdgeCallBack");
            edgeFragment = fragment;
            downloadNextNewsInterval();
        }
    };

    /**
     * The pages call back here to fill the shared action bar controls for their post and to
     * persist changes to it.
     */
    private NewsItemFragment.NewsItemFragmentCallback callback = new NewsItemFragment.NewsItemFragmentCallback() {

        @Override
        public void initPostComments(PostDto post) {
            initCommentCounter(post);

        }

        @Override
        public void initPostFavoriteButton(PostDto post) {
            initFavoriteButton(post);
        }

        @Override
        public void initShareAction(PostDto post) {
            initShareProviderData(post);
        }

        @Override
        public void updatedPostInDb(PostDto post) {
            updatePostContent(post);
        }

        @Override
        public void sendStatistics(PostDto currentPost) {
            // A null post sends nothing to the Google, Yandex or ping endpoints.
            if (currentPost != null) {
                HitechApp.sendPageViewGoogleStatistics(currentPost.getUrl());
                HitechApp.sendYandexStatistics(currentPost.getTitle());
                HitechApp.pingNews(ShowNewsSwipeActivity.this, currentPost.getId());
            }
        }

        // Marks the post as being read, tells other screens through a local broadcast, then saves
        // the flag in the database.
        @Override
        public void setViewed(PostDto post) {
            SLog.d("HITECH", "setViewed");
            post.setIsReading(true);
            Intent updateIsReadableIntent = new Intent("ru.tornevio.ACTION_SET_NEWS_READED");
            updateIsReadableIntent.putExtra("post", post);
            LocalBroadcastManager.getInstance(ShowNewsSwipeActivity.this).sendBroadcast(new Intent(updateIsReadableIntent));

            updatePostContent(post);
        }
    };

    private View.OnClickListener backActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LocalBroadcastManager.getInstance(ShowNewsSwipeActivity.this).sendBroadcast(new Intent("ru.tornevio.ACTION_NEED_REFRESH_ALL_NEWS"));
            finish();
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a fragment that exists is written; onCreate restores it under the same "mContent"
        // key.
        if (mContent != null)
            getSupportFragmentManager().putFragment(outState, "mContent", mContent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching stops late BackgroundService results from calling into a destroyed activity.
        postContentSaveStatusReceiver.clearReceiver();
        postsReceiver.clearReceiver();
        comparePostWithDbReceiver.clearReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        Counter.sharedInstance().onResumeActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Counter.sharedInstance().onPauseActivity(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SLog.d("ShowNewsSwipeActivity", "onCreateOptionsMenu ");
        getMenuInflater().inflate(R.menu.activity_show_news, menu);
        // Stored so initShareProviderData can tell whether the menu has been built.
        newsShareItem = menu.findItem(R.id.show_news_share);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.show_news_share:
                // With no current post, the item does nothing but still reports the selection as
                // handled.
                if (currentPost != null) {
                    startActivity(Intent.createChooser(createShareIntent(currentPost), getResources().getString(R.string.dialog_share_text)));
                }
                break;
        }
        return true;
    }

    /**
     * While the menu item, provider or post is missing, the post is kept as currentPost, so the
     * menu share and the next download both use it.
     */
    private void initShareProviderData(PostDto post) {
        if (newsShareItem != null && actionProvider != null && post != null) {
            actionProvider.setShareIntent(createShareIntent(post));
        } else {
            currentPost = post;
        }
    }


    /**
     * The text is the title, the URL and the fixed suffix joined by spaces; a null post yields a
     * plain-text intent with no text.
     */
    private Intent createShareIntent(PostDto post) {

        String format = "%s %s %s";
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        if (post != null) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(format, post.getTitle(), post.getUrl(), "(via @sample_feed)"));
        }
        return shareIntent;
    }


    /**
     * Orders all rows by date descending and, with a tag, keeps rows whose tags column contains
     * the tag as a substring through LIKE "%tag%". The ORMLite iterator's raw results are cast to
     * reach the underlying Android Cursor; on SQLException the method returns null.
     */
    private Cursor getCursor() {
        Cursor cursor = null;
        try {
            DatabaseHelper helper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
            PostDao dao = helper.getPostDao();
            QueryBuilder<PostDto, Integer> builder = dao.queryBuilder();
            builder.orderBy("date", false);
            if (tagName != null) {
                builder.where().like("tags", "%"+tagName+"%");
            }
            SLog.d("HITECH", "ShowNewsSwipe: "+ builder.prepare().toString());
            CloseableIterator<PostDto> iterator = dao.iterator(builder.prepare());
            AndroidDatabaseResults results = (AndroidDatabaseResults) iterator.getRawResults();
            cursor = results.getRawCursor();
        } catch (SQLException e) {
            //NOP
        }
        return cursor;
    }

    @Override
    protected void initCustomActionBarWithTitle(int resTitle) {
        ActionBar ab = getActionBar();

        ab.setCustomView(R.layout.show_news_actionbar_item);
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayUseLogoEnabled(false);
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayShowTitleEnabled(false);

        homeBlockLayout = (LinearLayout) findViewById(R.id.home_block);
        initHomeBlockLayout();

        actionBarTitle = (TextView) findViewById(R.id.ab_text);
        actionBarTitle.setText(getResources().getString(resTitle));
    }

    private void initShareProvider() {
        if (newsShareItem != null) {
            actionProvider = (ShareActionProvider) newsShareItem.getActionProvider();
            actionProvider.setShareHistoryFileName("share_history.xml");
            newsShareItem.setIcon(getResources().getDrawable(R.drawable.ic_action_refresh));
            SLog.d("ShowNewsSwipteActivity", "initShareProvider");
        }
    }


    /**
     * For a non-null post it shows the comment count in bold Roboto and opens CommentsActivity for
     * a result when tapped; a null post hides the counter.
     */
    private void initCommentCounter(final PostDto post) {
        TextView unreadedCounter = (TextView) findViewById(R.id.comments_counter);
        unreadedCounter.setTypeface(TypefaceUtil.get(this, TypefaceUtil.ROBOTO_BOLD));
        if (post != null) {
            unreadedCounter.setVisibility(View.VISIBLE);
            unreadedCounter.setText(String.valueOf(post.getCommentCount()));
            unreadedCounter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), CommentsActivity.class);
                    intent.putExtra("POSTDTO", post);
                    startActivityForResult(intent, CommentsActivity.COMMENT_ACTIVITY);
                }
            });
        } else {
            unreadedCounter.setVisibility(View.GONE);
        }
    }

    /**
     * The toggle starts at the post's stored favorite flag, and each tap copies the new state into
     * the post and saves it.
     */
    private void initFavoriteButton(final PostDto post) {
        final ToggleButton favoriteButton = (ToggleButton) findViewById(R.id.activity_show_news_favorite_button);
        if (post != null) {
            favoriteButton.setVisibility(View.VISIBLE);
            favoriteButton.setChecked(post.getIsFavorite());
            favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    post.setIsFavorite(favoriteButton.isChecked());
                    updatePostContent(post);
                }
            });
        } else {
            favoriteButton.setVisibility(View.GONE);
        }
    }

    /**
     * The save runs through BackgroundService, and its outcome goes to PostsSaveReceiver.
     */
    public void updatePostContent(PostDto postWithContent) {
        BackgroundService.request(this, postContentSaveStatusReceiver, new SavePostInDbCommand(postWithContent));
    }

    /**
     * With no currentPost nothing is requested. Otherwise, with totalCount 23 there are 5 pages,
     * so requests go out while intervalCount is 0 through 4 and each raises it by one; a sixth
     * edge shows the end-reached toast instead.
     */
    private void downloadNextNewsInterval() {
        if (currentPost == null) {
            SLog.d("HITECH", "News: downloadNextNewsInterval no cur post");
        } else {
            int totalPages = calculateTotalPages(totalCount);
            if (intervalCount < totalPages) {
                intervalCount++;

                GetRestCommand<PostsWithCountParser.PostsWithCount> command;
                if (tagName != null) {
                    command = new GetPostsBeforeCommand(POST_INTERVAL, currentPost.getDate(), tagName);
                } else {
                    command = new GetPostsBeforeCommand(POST_INTERVAL, currentPost.getDate());
                }
                SLog.d("TIMER", "News download start");
                BackgroundService.request(getApplicationContext(), postsReceiver, command);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.end_reached), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Rounds the division up: 23 posts give 4.6 and so 5 pages, 20 give exactly 4, and 0 give 0.
     */
    private int calculateTotalPages(int countTotal) {
        double countPerPage = ((double) countTotal) / ((double) POST_INTERVAL);
        return countPerPage > (int)countPerPage? (int)countPerPage+1 : (int)countPerPage;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Asks the news list to refresh after the activity has handled the back press.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ru.tornevio.ACTION_NEED_REFRESH_ALL_NEWS"));
    }

    /**
     * Handles the result of loading the next interval of posts from the server.
     */
    private class PostsRequestReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_FINISHED:
                    // A missing result is treated like reaching the end of the feed.
                    PostsWithCountParser.PostsWithCount result = (PostsWithCountParser.PostsWithCount) resultData.getSerializable("RESULT");
                    if (result == null) {
                        setFinishedStateNoProgress();
                        break;
                    }
                    // The server's total replaces the local one, so later page counts and the
                    // adapter size follow the server.
                    totalCount = result.count_total.intValue();
                    adapter.setTotalCount(totalCount);

                    if (result.posts.isEmpty()) {
                        setFinishedStateNoProgress();
                        // A total no larger than the stored rows drops the trailing page, so the
                        // pager is told.
                        if (totalCount <= cursor.getCount()) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }
                    // New posts are merged through a database comparison first, and
                    // ComparePostWithDbReceiver then reloads the cursor.
                    BackgroundService.request(getApplicationContext(), comparePostWithDbReceiver, new ComparePostsFromServerAndDbCommand(result.posts));
                    break;
                case BackgroundService.STATUS_ERROR:
                    // Only server and connection codes show a toast; every error, including other
                    // codes, still puts the edge page into its error state.
                    switch (resultData.getInt("CODE")) {
                        case ErrorProcessor.SERVER_ERROR:
                            Toast.makeText(getApplicationContext(), getString(R.string.error_server), Toast.LENGTH_SHORT).show();
                            break;
                        case ErrorProcessor.CONNECTION_ERROR:
                            Toast.makeText(getApplicationContext(), getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
                            break;
                    }

                    adapter.setErrorState(edgeFragment);
                    break;
            }
        }

        /**
         * Shows the end-reached toast and hides the edge page's progress indicator.
         */
        private void setFinishedStateNoProgress() {
            Toast.makeText(getApplicationContext(), getString(R.string.end_reached), Toast.LENGTH_SHORT).show();
            adapter.setProgressInvisible(edgeFragment);
        }
    }

    /**
     * Save results, whether success or failure, are received but change nothing on screen.
     */
    private class PostsSaveReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_FINISHED:
                    Boolean result = (Boolean) resultData.getSerializable("RESULT");
                    //NOP
                    break;
                case BackgroundService.STATUS_ERROR:
                    //NOP
                    break;
            }
        }
    }

    /**
     * After a successful comparison the query is run again so the newly stored posts become pages;
     * on failure the edge page shows an error.
     */
    private class ComparePostWithDbReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_FINISHED:
                    // Reassigning the field matters, because PostsRequestReceiver checks later
                    // totals against this cursor's row count.
                    cursor = getCursor();
                    adapter.setNewsCursor(cursor);
                    adapter.notifyDataSetChanged();
                    break;
                case BackgroundService.STATUS_ERROR:
                    adapter.setErrorState(edgeFragment);
                    break;
            }
        }
    }
}
