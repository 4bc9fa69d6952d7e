/*
 * Shows the favorite items passed in the launching intent, news posts and YouTube videos, as
 * swipeable pages that start at a given position. Fragments created by the adapter receive
 * newsCallback or videosCallback. These point the shared action-bar controls (comment counter,
 * favorite toggle and share data) at the item they pass in. Favorite and viewed changes are saved
 * through BackgroundService with a SavePostInDbCommand for posts, or through an ORMLite DAO on an
 * AsyncTask for videos. Pressing back broadcasts a request to refresh the favorites list.
 */
package ru.tornevio.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;

import ru.tornevio.HitechApp;
import ru.tornevio.R;
import ru.tornevio.activity.favorites.FavoritesPagerAdapter;
import ru.tornevio.activity.news.NewsItemFragment;
import ru.tornevio.activity.videos.VideoItemFragment;
import ru.tornevio.activity.videos.youtube.YouTubeCommentsActivity;
import ru.tornevio.command.dbcommand.SavePostInDbCommand;
import ru.tornevio.data.YouTubeVideoData;
import ru.tornevio.db.DatabaseHelper;
import ru.tornevio.db.dao.YouTubeVideoDao;
import ru.tornevio.dto.IData;
import ru.tornevio.dto.PostDto;
import ru.tornevio.service.BackgroundService;
import ru.tornevio.util.TypefaceUtil;

public class ShowFavoritesSwipeActivity extends BaseSlidingMenuActivity {

    /**
     * Intent extra key for the serializable ArrayList of IData items shown as pages.
     */
    public static final String EXTRA_DATA_LIST = "EXTRA_DATA_LIST";
    /**
     * Intent extra key for the index of the first page shown; onCreate falls back to 0 when it is
     * absent.
     */
    public static final String EXTRA_LIST_POS = "EXTRA_LIST_POS";


    private ViewPager viewPager;
    private MenuItem newsShareItem;
    private ShareActionProvider actionProvider;
    /**
     * Item used by the share menu option; it is stored only when initShareProviderData cannot hand
     * the intent to the action provider directly.
     */
    private IData currentPost;
    private FavoritesPagerAdapter adapter;
    private ArrayList<IData> favoriteList;
    private DetachableResultReceiver postContentSaveStatusReceiver;

    public ShowFavoritesSwipeActivity(int titleRes) {
        super(titleRes);
    }

    /**
     * No-argument constructor, which Android needs to create the activity; it passes 0 as the
     * title resource, and onCreate sets the real title.
     */
    public ShowFavoritesSwipeActivity() {
        super(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_swipe);
        Handler mHandler = new Handler();
        // The Handler is created in onCreate, so save results reach PostsSaveReceiver on the main
        // thread.
        postContentSaveStatusReceiver = new DetachableResultReceiver(mHandler);
        postContentSaveStatusReceiver.setReceiver(new PostsSaveReceiver());

        setActionBarBackPressMode(MODE_BACK);
        initCustomActionBarWithTitle(R.string.favorite_tab_name);
        setActiveMenuItem(R.id.slider_menu_favorites);

        Intent intent = getIntent();
        // Unchecked cast of the serialized list; it is null when the extra is missing.
        favoriteList = (ArrayList<IData>) intent.getSerializableExtra(EXTRA_DATA_LIST);
        final int startPos = intent.getIntExtra(EXTRA_LIST_POS, 0);


        viewPager = (ViewPager) findViewById(R.id.pager);
        final ActionBar actionBar = getActionBar();
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // Shows a hidden action bar again once a swipe moves past a tenth of a page: an
                // offset of 0.05 leaves it hidden, while 0.2 shows it.
                if (actionBar != null && !actionBar.isShowing() && positionOffset > 0.1) {
                    actionBar.show();
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The list and both callbacks are set before setAdapter so the first pages built already
        // have them.
        adapter = new FavoritesPagerAdapter(getSupportFragmentManager());
        adapter.setmArrayList(favoriteList);
        adapter.setNewsItemFragmentCallback(newsCallback);
        adapter.setVideoItemFragmentCallback(videosCallback);
        viewPager.setAdapter(adapter);
        // Passing false jumps straight to startPos without a scroll animation.
        viewPager.setCurrentItem(startPos, false);



    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_show_news, menu);
        // Kept so initShareProviderData can tell whether the menu has been created yet.
        newsShareItem = menu.findItem(R.id.show_news_share);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.show_news_share:
                // Sharing does nothing until an item has been stored in currentPost.
                if (currentPost != null) {
                    startActivity(Intent.createChooser(
                            createShareIntent(currentPost),
                            getResources().getString(R.string.dialog_share_text)
                    ));
                }
                break;

        }
        // Returns true for every item, so no selection reaches the superclass handler.
        return true;
    }

    /**
     * Replaces the standard action bar with a custom layout and hides the logo, home icon and
     * default title.
     */
    @Override
    protected void initCustomActionBarWithTitle(int resTitle) {
        ActionBar bar = getActionBar();
        bar.setCustomView(R.layout.show_news_actionbar_item);
        bar.setDisplayShowCustomEnabled(true);
        bar.setDisplayUseLogoEnabled(false);
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayShowTitleEnabled(false);

        homeBlockLayout = (LinearLayout) findViewById(R.id.home_block);
        initHomeBlockLayout();

        actionBarTitle = (TextView) findViewById(R.id.ab_text);
        // The title view may be missing from the custom layout, so it is set only when it is
        // found.
        if (actionBarTitle != null) {
            actionBarTitle.setText(getResources().getString(resTitle));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Sent after the superclass handles back; listeners for this action can reload favorites
        // whose flags changed here.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ru.tornevio.ACTION_NEED_REFRESH_FAVORITE"));
    }

    /**
     * Any item that is not a PostDto is cast to YouTubeVideoData. The counter shows the post's
     * comment count or the size of the video's JSON comments, and tapping it opens the matching
     * comments screen with the item as an extra. A null item hides the counter.
     */
    private void initCommentCounter(final IData post){
        final TextView unreadedCounter = (TextView) findViewById(R.id.comments_counter);
        unreadedCounter.setTypeface(TypefaceUtil.get(ShowFavoritesSwipeActivity.this, TypefaceUtil.ROBOTO_BOLD));
        if (post != null) {
            unreadedCounter.setVisibility(View.VISIBLE);

            if (post instanceof PostDto){
                unreadedCounter.setText(String.valueOf(((PostDto) post).getCommentCount()));
                unreadedCounter.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), CommentsActivity.class);
                        intent.putExtra("POSTDTO", post);
                        // Request code CommentsActivity.COMMENT_ACTIVITY for posts; videos below
                        // use 1.
                        startActivityForResult(intent, CommentsActivity.COMMENT_ACTIVITY);
                    }
                });
            } else {
                unreadedCounter.setText(String.valueOf(((YouTubeVideoData) post).getJsonCommentsSize()));
                unreadedCounter.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), YouTubeCommentsActivity.class);
                        intent.putExtra("VIDEOS_EXTRA", post);
                        startActivityForResult(intent, 1);
                    }
                });
            }


        } else {
            unreadedCounter.setVisibility(View.GONE);
        }
    }

    /**
     * Skips everything if the layout has no toggle. Otherwise the toggle starts from the item's
     * stored favorite flag, and each click copies the new checked state back into the item and
     * saves it.
     */
    private void initFavoriteButton(final IData post){
        final ToggleButton favoriteButton = (ToggleButton) findViewById(R.id.activity_show_news_favorite_button);
        if (favoriteButton != null) {
            if (post != null) {
                favoriteButton.setVisibility(View.VISIBLE);

                if (post instanceof PostDto){
                    favoriteButton.setChecked(((PostDto) post).getIsFavorite());
                } else {
                    favoriteButton.setChecked(((YouTubeVideoData) post).getFavorite());
                }

                favoriteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (post instanceof PostDto){
                            ((PostDto) post).setIsFavorite(favoriteButton.isChecked());
                        }else {
                            ((YouTubeVideoData) post).setFavorite(favoriteButton.isChecked());
                        }
                        updatePostContent(post);
                    }
                });
            } else {
                favoriteButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves post changes through BackgroundService, whose status comes back to
     * postContentSaveStatusReceiver. Anything else is treated as a video and written with
     * createOrUpdate on a background thread.
     */
    private void updatePostContent(final IData post){
        if (post instanceof PostDto){
            BackgroundService.request(ShowFavoritesSwipeActivity.this, postContentSaveStatusReceiver,
                    new SavePostInDbCommand((PostDto) post));
        } else {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // Any exception from getting the helper or writing the row is caught, so a
                        // failed save leaves no trace.
                        DatabaseHelper helper = OpenHelperManager.getHelper(getApplicationContext(), DatabaseHelper.class);
                        YouTubeVideoDao youTubeVideoDao = helper.getYouTubeVideoDao();
                        youTubeVideoDao.createOrUpdate(((YouTubeVideoData) post));

                    } catch (Exception e) {
                        // saving failures are ignored
                    }
                    return null;
                }
            }.execute();
        }

    }



    private void initShareProviderData(final IData post){
        // With the menu item, the provider and a post all present, the share intent goes straight
        // to the provider; otherwise the post, possibly null, is stored for the share menu option.
        if (newsShareItem != null && actionProvider != null && post != null) {
            actionProvider.setShareIntent(createShareIntent(post));
        } else {
            currentPost = post;
        }
    }

    private Intent createShareIntent(IData post){
        // Chooses the overload by runtime type; a null post goes to the video overload.
        return post instanceof PostDto ? createShareIntent((PostDto)post) : createShareIntent((YouTubeVideoData) post);
    }

    private Intent createShareIntent(YouTubeVideoData post) {
        // Builds the watch link from the video's id string.
        String shareLink = String.format("http://www.youtube.com/watch?v=%s",post.getIdStr());

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // The shared text is the title, a space, the link and the "(via @Hi_News_ru)" suffix.
        shareIntent.putExtra(Intent.EXTRA_TEXT, post.getTitle() + " " + shareLink + " (via @Hi_News_ru)");

        return shareIntent;
    }

    private Intent createShareIntent(PostDto post) {
        // Produces "title url (via @Hi_News_ru)"; for a null post the intent carries no text.
        String format = "%s %s %s";
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        if (post != null) {
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, String.format(format,
                    post.getTitle(), post.getUrl(), "(via @Hi_News_ru)"));
        }
        return shareIntent;
    }


    /**
     * Handles only STATUS_FINISHED, where it reads the Boolean stored under "RESULT"; other result
     * codes fall through without effect.
     */
    private class PostsSaveReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_FINISHED: {
                    Boolean result = (Boolean) resultData.getSerializable("RESULT");
                    break;
                }
            }
        }
    }


    /**
     * Video pages forward to the shared helpers, except that sendStatistics does nothing and
     * setViewed marks the video watched before saving it.
     */
    private VideoItemFragment.VideoItemFragmentCallback videosCallback = new VideoItemFragment.VideoItemFragmentCallback() {
        @Override
        public void initPostComments(YouTubeVideoData post) {
            initCommentCounter(post);
        }

        @Override
        public void initPostFavoriteButton(YouTubeVideoData post) {
            initFavoriteButton(post);
        }

        @Override
        public void initShareAction(YouTubeVideoData post) {
            initShareProviderData(post);
        }

        @Override
        public void updatedPostInDb(YouTubeVideoData post) {
            updatePostContent(post);
        }

        @Override
        public void sendStatistics(YouTubeVideoData post) {

        }

        @Override
        public void setViewed(YouTubeVideoData post) {
            post.setWatched(true);
            updatePostContent(post);
        }

    };

    /**
     * News pages forward to the shared helpers; sendStatistics also reports the post's URL, title
     * and id, and setViewed marks the post as read before saving it.
     */
    private NewsItemFragment.NewsItemFragmentCallback newsCallback = new NewsItemFragment.NewsItemFragmentCallback() {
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
        public void sendStatistics(PostDto post) {
            // No statistics are sent for a null post.
            if (post != null) {
                HitechApp.sendPageViewGoogleStatistics(post.getUrl());
                HitechApp.sendYandexStatistics(post.getTitle());
                HitechApp.pingNews(ShowFavoritesSwipeActivity.this, post.getId());
            }
        }

        @Override
        public void setViewed(PostDto post){
            post.setIsReading(true);
            updatePostContent(post);
        }
    };

}
