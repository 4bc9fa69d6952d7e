/*
 * Shows stored YouTube videos one per page in a ViewPager, fed by a raw cursor sorted newest
 * first, and loads more when the pager adapter reports an edge. Loading runs as a chain of
 * BackgroundService requests: fetch videos, then fetch statistics for them, then save them to the
 * database, then re-query the cursor and rebind it. Each step's result comes back to a
 * DetachableResultReceiver kept in ActivityState. These receivers are attached in onCreate and
 * cleared in onDestroy. Page fragments call back into the activity to set the comment counter,
 * favorite toggle and share data for the shown video, and the activity writes post changes to the
 * database on a background task.
 */
package ru.tornevio.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.database.Cursor;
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
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.QueryBuilder;
import com.yandex.metrica.Counter;

import java.sql.SQLException;
import java.util.ArrayList;

import ru.tornevio.R;
import ru.tornevio.activity.videos.VideoItemFragment;
import ru.tornevio.activity.videos.adapter.VideosPagerAdapter;
import ru.tornevio.activity.videos.youtube.YouTubeCommentsActivity;
import ru.tornevio.command.ErrorProcessor;
import ru.tornevio.command.dbcommand.YoutubeSavePostInDbCommand;
import ru.tornevio.command.parser.youtube.YoutubeDataParser;
import ru.tornevio.command.youtube.YoutubeGetStatistic;
import ru.tornevio.command.youtube.YoutubeGetVideos;
import ru.tornevio.data.YouTubeVideoData;
import ru.tornevio.db.DatabaseHelper;
import ru.tornevio.db.dao.YouTubeVideoDao;
import ru.tornevio.service.BackgroundService;
import ru.tornevio.util.SLog;
import ru.tornevio.util.TypefaceUtil;

public class ShowVideosSwipeActivity extends BaseSlidingMenuActivity {
	
	/**
	 * Raw cursor from getCursor, sorted by "published" newest first. SavePostReciever replaces it
	 * only when a re-query returns more rows.
	 */
	private Cursor cursor;
	private ViewPager viewPager;
	private VideosPagerAdapter adapter;
	private MenuItem newsShareItem;
	private ShareActionProvider actionProvider;
	/**
	 * Holds the post to share when the share provider could not take it directly. The share menu
	 * item builds its intent from this.
	 */
	private YouTubeVideoData currentPost;
	private ActivityState state;
	
	/**
	 * The view id goes to the base class. The no-argument form passes 0 and is the one Android
	 * uses to create the activity.
	 */
	public ShowVideosSwipeActivity(int viewID) {
		super(viewID);
	}
	public ShowVideosSwipeActivity() {
		super(0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_swipe);
		
		// The cursor is needed before the adapter is bound below, and again by the edge callback.
		cursor = getCursor();
				
		setActionBarBackPressMode(MODE_BACK);
		initCustomActionBarWithTitle(R.string.video_tab_name);
		
		viewPager = (ViewPager) findViewById(R.id.pager);
		adapter = new VideosPagerAdapter(getSupportFragmentManager());
		adapter.setAdapterEdgeCallBack(adapterEdgeCallback);
		adapter.setVideoItemFragmentCallback(callback);
		
		// -1 is the fallback when the extra is missing, which leaves the pager without an adapter.
		final int videosItemPosition = getIntent().getIntExtra("VIDEOS_EXTRA", -1);
	
		// The state is built and attached before the adapter goes into the pager. Once the pager
		// has an adapter, an edge callback can fire and use state.postsReceiver.
		state = new ActivityState();
		state.attach();
		
		if (videosItemPosition >= 0) {
			adapter.setVideosCursor(cursor);
			viewPager.setAdapter(adapter);
			// false jumps straight to the page instead of scrolling there with animation.
			viewPager.setCurrentItem(videosItemPosition, false);
		}
		setActiveMenuItem(R.id.slider_menu_video);
	}
        
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_show_news, menu);
        // Kept so initShareProviderData can tell whether the menu exists yet.
        newsShareItem = menu.findItem(R.id.show_news_share);
        return true;
    }
                
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.show_news_share:{
				// Without a stored post the tap does nothing, and the item is still reported as
				// handled.
				if (currentPost != null) {
					startActivity(Intent.createChooser(createShareIntent(currentPost), getResources().getString(R.string.dialog_share_text)));
				}
				break;
			}
			default:
				break;
		}
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The analytics counter gets matching resume and pause calls from onResume and onPause.
		Counter.sharedInstance().onResumeActivity(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Counter.sharedInstance().onPauseActivity(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears all three receivers, so BackgroundService results that arrive later are not
		// passed to this activity.
		state.detach();
	}

	/**
	 * With an empty cursor it asks for a first batch. Otherwise it asks for videos older than the
	 * last row. Because rows are sorted newest first, the last row is the oldest: with rows A, B,
	 * C from newest to oldest, moveToLast lands on C, and C's published value is sent.
	 */
	private VideosPagerAdapter.AdapterEdgeCallBack adapterEdgeCallback = new VideosPagerAdapter.AdapterEdgeCallBack() {
		@Override
		public void onEdgeReached(VideoItemFragment callerFragment, int adapterIndex) {
			SLog.d("HITECH", "onEdgeReached " + adapterIndex);
			SLog.d("HITECH", "onEdgeReached " + cursor.getPosition());
			
			if (cursor.getCount() == 0) {
				BackgroundService.request(ShowVideosSwipeActivity.this, state.postsReceiver, new YoutubeGetVideos(10));
				return;
			}
									
			// request videos older than the last one already stored
			cursor.moveToLast();
			String last_date = cursor
	    			.getString(cursor.getColumnIndex("published"));
			SLog.d("HITECH", "lastpostdate: " + last_date);
			BackgroundService.request(ShowVideosSwipeActivity.this, state.postsReceiver, new YoutubeGetVideos(last_date, true));
		}
	};
	
	/**
	 * Queries all videos through the ORMLite DAO and returns the Android cursor underneath the
	 * iterator. The iterator is not closed here, so the cursor stays open for the pager. On
	 * SQLException the result is null.
	 */
	private Cursor getCursor(){
		Cursor cursor = null;
		try {
			DatabaseHelper helper  = OpenHelperManager.getHelper(this, DatabaseHelper.class);
			YouTubeVideoDao youTubeVideoDao = helper.getYouTubeVideoDao();
			QueryBuilder<YouTubeVideoData, Integer> qb = youTubeVideoDao.queryBuilder();
			// false asks for descending order, so the newest video is row 0.
			qb.orderBy("published", false);
		    CloseableIterator<YouTubeVideoData> iterator = youTubeVideoDao.iterator(qb.prepare());
		    AndroidDatabaseResults results = (AndroidDatabaseResults) iterator.getRawResults();
		    cursor = results.getRawCursor();
		} catch (SQLException ex) {

		}
		return cursor;
	}
	
	@Override
	protected void initCustomActionBarWithTitle(int titleResID) {
		ActionBar bar = getActionBar();	
		bar.setCustomView(R.layout.show_news_actionbar_item);
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayUseLogoEnabled(false);
		bar.setDisplayShowHomeEnabled(false);		
		bar.setDisplayShowTitleEnabled(false);
		
		homeBlockLayout = (LinearLayout) findViewById(R.id.home_block);
		initHomeBlockLayout();
		actionBarTitle = (TextView) findViewById(R.id.ab_text);
		actionBarTitle.setText(getResources().getString(titleResID));
	}	
	
	/**
	 * Each fragment hook forwards the post for its page to the matching helper below.
	 */
	private VideoItemFragment.VideoItemFragmentCallback callback = new VideoItemFragment.VideoItemFragmentCallback() {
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
			// The watched flag is set before the broadcast, so the post sent in the extra already
			// carries it. The same post is then written to the database.
			post.setWatched(true);
			
			Intent intent = new Intent("ru.tornevio.ACTION_SET_VIDEO_NEWS_READED");
			intent.putExtra("post", post);
    		
    		LocalBroadcastManager.getInstance(ShowVideosSwipeActivity.this).sendBroadcast(new Intent(intent));
			
			updatePostContent(post);
		}
	};
	
	/**
	 * A null post hides the counter. Otherwise the counter shows getJsonCommentsSize, and a tap
	 * opens the comments screen for that post with request code 1.
	 */
	private void initCommentCounter(final YouTubeVideoData post) {
		final TextView unreadedCounter = (TextView) findViewById(R.id.comments_counter);
		unreadedCounter.setTypeface(TypefaceUtil.get(this, TypefaceUtil.ROBOTO_BOLD));
		
		if (post != null) {
			unreadedCounter.setVisibility(View.VISIBLE);
			unreadedCounter.setText(String.valueOf(post.getJsonCommentsSize()));
			unreadedCounter.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent commentsIntent = new Intent(getApplicationContext(), YouTubeCommentsActivity.class);
					commentsIntent.putExtra("VIDEOS_EXTRA", post);
					ShowVideosSwipeActivity.this.startActivityForResult(commentsIntent, 1);
				}
			});
		} else {
			unreadedCounter.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A null post hides the toggle. Otherwise the toggle starts at the post's favorite flag, and
	 * each tap copies the new checked state into the post and saves it. Each call installs a new
	 * click listener in place of the old one.
	 */
	private void initFavoriteButton(final YouTubeVideoData post) {
		final ToggleButton favoriteButton = (ToggleButton) findViewById(R.id.activity_show_news_favorite_button);
		
		if (post != null) {
			favoriteButton.setVisibility(View.VISIBLE);
			favoriteButton.setChecked(post.getFavorite());
			favoriteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					post.setFavorite(favoriteButton.isChecked());
					updatePostContent(post);
				}
			});
		} else {
			favoriteButton.setVisibility(View.GONE);
		}
	}

	/**
	 * createOrUpdate runs on an AsyncTask so the database write stays off the main thread. It
	 * inserts the post or updates the row that already exists.
	 */
	private void updatePostContent(final YouTubeVideoData post) {
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... voids){
				try {
					// The application context is used, so the task does not depend on this
					// activity being alive.
					DatabaseHelper helper  = OpenHelperManager.getHelper(getApplicationContext(), DatabaseHelper.class);
						
					YouTubeVideoDao youTubeVideoDao = helper.getYouTubeVideoDao();
					youTubeVideoDao.createOrUpdate(post);	
				}
				catch (Exception e) {}
				
				return null;
			}
		}.execute();
	}
	
	private void initShareProviderData(YouTubeVideoData post){
		// The provider gets the intent directly only when the menu item, the provider and the post
		// are all present. In any other case the post is stored for the share menu item to use on
		// tap.
		if (newsShareItem != null && actionProvider != null && post != null){
			actionProvider.setShareIntent(createShareIntent(post));
		} else {
			currentPost = post;
		}
	}
	
	private Intent createShareIntent(YouTubeVideoData post) {
		// Puts the video id after "v=" in the YouTube watch address. The shared text is the title,
		// a space, this link and a fixed suffix.
		String shareLink = String.format("http://www.youtube.com/watch?v=%s", post.getIdStr());
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, post.getTitle() + " " + shareLink + " (via @sample_feed)");
		return shareIntent;
	}
	
	@Override	
	public void onBackPressed() {
		super.onBackPressed();
		// Sent after the normal back handling, so a receiver for this action can reload its video
		// list.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ru.tornevio.ACTION_NEED_REFRESH_VIDEOS"));
	}
	
	/**
	 * All three receivers share one Handler created on the thread that runs onCreate, so results
	 * are delivered there. attach installs the handlers and detach removes them.
	 */
	private class ActivityState {
		DetachableResultReceiver postsReceiver;
		DetachableResultReceiver statisticReciever;
		DetachableResultReceiver savePostReciever;
		
		public ActivityState() {
			Handler handler = new Handler();
			postsReceiver = new DetachableResultReceiver(handler);
			statisticReciever = new DetachableResultReceiver(handler);
			savePostReciever = new DetachableResultReceiver(handler);
		}
		
		public void attach() {
			postsReceiver.setReceiver(new PostsRequestReceiver());
			statisticReciever.setReceiver(new StatisticReceiver());
			savePostReciever.setReceiver(new SavePostReciever());
		}
		
		public void detach() {
			postsReceiver.clearReceiver();
			statisticReciever.clearReceiver();
			savePostReciever.clearReceiver();
		}
	}
		
	/**
	 * First step of loading. When the fetch finishes, the parsed videos are passed on to a
	 * statistics request. On error, server and connection codes show a toast and other codes are
	 * ignored.
	 */
	private class PostsRequestReceiver implements DetachableResultReceiver.Receiver {
    	@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
    		// 2 = finished, 1 = error
    		if(resultCode == BackgroundService.STATUS_FINISHED){
    			YoutubeDataParser.YoutubeDataWithCount result = (YoutubeDataParser.YoutubeDataWithCount) resultData.getSerializable("RESULT");
    			SLog.d("HITECH", "PostsRequestReceiver: " + result.data.size());
    			BackgroundService.request(ShowVideosSwipeActivity.this, state.statisticReciever, new YoutubeGetStatistic(result.data));
    		}
    		if (resultCode == BackgroundService.STATUS_ERROR){
				switch (resultData.getInt("CODE")) {
					case ErrorProcessor.SERVER_ERROR:
						Toast.makeText(ShowVideosSwipeActivity.this, getString(R.string.error_server), Toast.LENGTH_SHORT).show();
						break;
					case ErrorProcessor.CONNECTION_ERROR:
						Toast.makeText(ShowVideosSwipeActivity.this, getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
				}
			}
    	}
	}
	
	/**
	 * Second step. When the statistics request finishes, the updated list is saved through
	 * YoutubeSavePostInDbCommand, and the result goes to the save receiver. Other result codes are
	 * ignored.
	 */
	private class StatisticReceiver implements DetachableResultReceiver.Receiver {
    	@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
    		if(resultCode == BackgroundService.STATUS_FINISHED){
				@SuppressWarnings("unchecked")
				ArrayList<YouTubeVideoData> result = (ArrayList<YouTubeVideoData>) resultData.getSerializable("RESULT");
				BackgroundService.request(ShowVideosSwipeActivity.this, state.savePostReciever, new YoutubeSavePostInDbCommand(result));
    		}			
    	}
	}
	
	/**
	 * Last step: the cursor is read again from the database and rebound so newly saved videos
	 * appear in the pager. With none new the pager is left alone, or rebuilding the trailing page
	 * would ask for the same videos again and again.
	 */
	private class SavePostReciever implements DetachableResultReceiver.Receiver {
    	@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
    		if(resultCode == BackgroundService.STATUS_FINISHED){
    			Cursor fresh = getCursor();
    			// For example, if there were 20 rows before and 30 after the save, the pager is
    			// rebound; if there are still 20, it is left alone.
    			if (fresh.getCount() > cursor.getCount()) {
    				cursor = fresh;
    				adapter.setVideosCursor(cursor);
    				adapter.notifyDataSetChanged();
    			}
    		}
    	}
	}
}
