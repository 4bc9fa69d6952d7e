/*
 * Shows the comment thread of one news post in a list and lets a user with a stored login post
 * top-level comments or replies. The post comes either as a serialized "POSTDTO" extra or, when
 * the screen is opened with comment, root and post id strings, from the local database or the
 * network and is then saved. getComments sends a command through BackgroundService, and the result
 * comes back to CommentsReceiver through the receivers held in State. The nested comments are
 * flattened depth-first into state.comments, which the adapter shares, and the list may then
 * scroll to a target comment. State is attached in onCreate before any request is sent and
 * detached in onDestroy.
 */
package ru.tornevio.activity;

import android.app.ActionBar;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.crashlytics.android.Crashlytics;
import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.tornevio.GCMIntentService;
import ru.tornevio.R;
import ru.tornevio.adapter.CommentsAdapter;
import ru.tornevio.command.CommandExecutor;
import ru.tornevio.command.ErrorProcessor;
import ru.tornevio.command.GetPostCommand;
import ru.tornevio.command.GetPostCommentsCommand;
import ru.tornevio.command.GetSendCommentCommand;
import ru.tornevio.command.dbcommand.SavePostInDbCommand;
import ru.tornevio.db.DatabaseHelper;
import ru.tornevio.db.dao.PostDao;
import ru.tornevio.dialog.CustomYesNoDialog;
import ru.tornevio.dto.CommentDto;
import ru.tornevio.dto.PostDto;
import ru.tornevio.service.BackgroundService;
import ru.tornevio.util.SLog;
import ru.tornevio.util.Tools;
import ru.tornevio.util.TypefaceUtil;

/**
 * Implements OnRefreshListener so that a swipe-down on swipeLayout reloads the comments through
 * onRefresh.
 */
public class CommentsActivity extends BaseSlidingMenuActivity implements
		SwipeRefreshLayout.OnRefreshListener {

	final static public int COMMENT_ACTIVITY = 1;
	final static public int AUTH_ACTIVITY = 11;
	/**
	 * EXTRA_CID, EXTRA_RID and EXTRA_PID are read as strings and parsed with Integer.parseInt in
	 * onCreate.
	 */
	final static public String EXTRA_CID = "EXTRA_CID";
	final static public String EXTRA_RID = "EXTRA_RID";
	final static public String EXTRA_PID = "EXTRA_PID";
	final static public String EXTRA_COMMENT_COUNT = "EXTRA_COMMENT_COUNT";
	TextView actionBarTitle;
	public final static int ENTER_COMMENT_ACTIVITY = 10;
	private ViewFlipper flipper;
	public static final String SHARED_PREFS_ID = "SHARED_PREFS_ID";
	private static final String HELP_MESSAGE_CONTAINER = "CommentsActivity";
	private static final String HELP_MESSAGE_ID = "HELP_MESSAGE_ID";

	private TextView emptyText;

	/**
	 * The parent id sent with a reply; it is set from the adapter callback and from answer().
	 */
	private int parentCommentId;
	private ImageButton sendButton;
	private EditText commentInput;
	private LinearLayout comment_add_block;
	private ListView actualListView;
	private CommentsAdapter adapter;
	private PostDto post;
	private State state;
	/**
	 * cid stays -1 when a post extra is given; otherwise it is the comment to scroll to, and rid
	 * is the fallback scroll target.
	 */
	private int cid = -1;
	private int rid = -1;
	/**
	 * Records the refresh state so onCreateOptionsMenu can show the indicator again if a load
	 * started before the menu existed.
	 */
	private boolean loadingInProgress = false;
	private MenuItem refreshMenuItem;
	private Handler mHandler = new Handler();
	SwipeRefreshLayout swipeLayout;
	private Context ctx;
	private LinearLayout cantCommentLayout;
	private CustomYesNoDialog dialog;
	/**
	 * Taken from the last CommentsResult and read by onFinishGetComments to choose between the
	 * input block and cantCommentLayout.
	 */
	private Boolean canComment = false;

	/**
	 * pos indexes the flattened state.comments, which is the same list the adapter displays.
	 */
	private CommentsAdapter.Callback callback = new CommentsAdapter.Callback() {

		@Override
		public void onClick(int pos) {
			parentCommentId = state.comments.get(pos).getId();
		}

	};

	/**
	 * Handles comment-load results; it runs on the Handler that State created.
	 */
	private class CommentsReceiver implements DetachableResultReceiver.Receiver {

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			switch (resultCode) {
			case BackgroundService.STATUS_ERROR:
				switch (resultData.getInt("CODE")) {
				case ErrorProcessor.CONNECTION_ERROR:
					Toast.makeText(CommentsActivity.this,
							getString(R.string.error_connection),
							Toast.LENGTH_SHORT).show();
					break;
				case ErrorProcessor.SERVER_ERROR:
					Toast.makeText(CommentsActivity.this,
							getString(R.string.error_server),
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
				// Any error code, including codes without a toast, ends on child 2 with the
				// refresh indicator stopped.
				flipper.setDisplayedChild(2);
				setRefreshMenuLoading(false);
				break;
			case BackgroundService.STATUS_FINISHED:
				// RESULT carries a CommentsResult; canComment must be set before
				// onFinishGetComments, which reads it.
				CommentsResult commentsResult = (CommentsResult) resultData
						.getSerializable("RESULT");
				canComment = commentsResult.canComment;
				int scrollPos = onFinishGetComments(commentsResult.commentsArray);
				flipper.setDisplayedChild(0);
				// Only a positive root id triggers scrolling, so a screen opened with a post extra
				// keeps its scroll position.
				if (rid > 0)
					actualListView.smoothScrollToPosition(scrollPos);
				updateHeader();
				setRefreshMenuLoading(false);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Counts the flattened list, so replies are included: two roots with three replies in total
	 * show 5 with the word form Tools.nget_text picks for 5. ab_text is looked up lazily if no
	 * title was set yet.
	 */
	private void updateHeader() {
		Integer commentCount = state.comments.size();
		SLog.d("HITECH", "updateHeader ");
		if (actionBarTitle == null) {
			actionBarTitle = (TextView) findViewById(R.id.ab_text);
		}
		SLog.d("HITECH", "updateHeader setting comments count " + commentCount);
		actionBarTitle.setText(Integer.toString(commentCount)
				+ " "
				+ Tools.nget_text(commentCount, "комментарий", "комментария",
						"комментариев"));

	}

	/**
	 * Sends a reply to the comment at pos. The answer block stays disabled until
	 * AddCommentsReceiver calls onCommentAdded. Empty or whitespace-only text only shows a toast.
	 */
	public void answer(String text, int pos) {
		if (text != null && !text.trim().equals("")) {

			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);
			String login = sp.getString("login", null);
			String email = sp.getString("email", null);
			String androidId = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);
			parentCommentId = state.comments.get(pos).getId();
			SLog.d("DEBUGCOMMENT", "login " + login + " email " + email);
			adapter.setAnswerBlockEnabled(false);
			BackgroundService.request(this, state.addCommentReceiver,
					new GetSendCommentCommand(login, email, text, androidId,
							post.getId(), parentCommentId));
		} else {
			makeToast("Введите комментарий");
		}
	}

	/**
	 * Button and input are disabled before the text is checked, so a second tap cannot send twice.
	 * They are re-enabled at once for empty text, otherwise only by onCommentAdded. The parent id
	 * passed is 0, where answer passes the replied comment's id.
	 */
	public void sendComment() {
		sendButton.setEnabled(false);
		final String text = commentInput.getText().toString();
		commentInput.setEnabled(false);
		if (text != null && !text.trim().equals("")) {

			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);
			String login = sp.getString("login", null);
			String email = sp.getString("email", null);
			String androidId = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);
			SLog.d("DEBUGCOMMENT", "login " + login + " email " + email);
			BackgroundService.request(this, state.addCommentReceiver,
					new GetSendCommentCommand(login, email, text, androidId,
							post.getId(), 0));
		} else {
			sendButton.setEnabled(true);
			commentInput.setEnabled(true);
			makeToast("Введите комментарий");
		}

	}

	public void scrollTo(Integer pos) {
		actualListView.smoothScrollToPosition(pos);
	}

	/**
	 * Does nothing until comment_add_block has been found in onCreate.
	 */
	public void setMainInputVisibilyty(boolean state) {
		if (comment_add_block != null) {
			if (state) {
				comment_add_block.setVisibility(View.VISIBLE);
			} else {
				comment_add_block.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		ctx = this;
		setContentView(R.layout.activity_comments);

		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		state = new State();

		// State is attached and created before initViews, because the adapter is built on
		// state.comments.
		state.attach(this);
		initViews();
		setFonts();

		post = (PostDto) getIntent().getSerializableExtra("POSTDTO");
		setActiveMenuItem(R.id.slider_menu_news);
		setActionBarBackPressMode(MODE_BACK);
		// With a post extra, comments load at once and this post's reply notification is cleared;
		// otherwise the ids are needed, and without them the screen closes.
		if (post != null) {
			int commentsCount = post.getCommentCount();
			initCustomActionBarWithTitle(Integer.toString(commentsCount)
					+ " "
					+ Tools.nget_text(commentsCount, "комментарий",
							"комментария", "комментариев"));
			overalInit();
			clearNewsNotifications(post.getId());
		} else {
			if (getIntent().getStringExtra(EXTRA_CID) != null) {
				// All three id extras are parsed, so EXTRA_RID and EXTRA_PID must also be numeric
				// when EXTRA_CID is present.
				cid = Integer.parseInt(getIntent().getStringExtra(EXTRA_CID));
				rid = Integer.parseInt(getIntent().getStringExtra(EXTRA_RID));
				String pid = getIntent().getStringExtra(EXTRA_PID);
				initCustomActionBarWithTitle("Комментарии");
				downloadAndSavePost(Integer.parseInt(pid));
			} else {
				Crashlytics.log(Log.ERROR, HELP_MESSAGE_CONTAINER,
						"Post and cid are nullable");
				finish();
			}
		}

		// Sent through LocalBroadcastManager, so it stays within the app; the post travels as the
		// "post" extra.
		Intent updateIsReadableIntent = new Intent(
				"ru.tornevio.ACTION_SET_NEWS_COMMENTS_READED");
		updateIsReadableIntent.putExtra("post", post);
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(updateIsReadableIntent));
		// getComments has already run inside overalInit when the layout is found here, so its
		// indicator call was skipped by the null check; loadingInProgress keeps the state and
		// onCreateOptionsMenu restores it.
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.shouldDelayChildPressedState();
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(R.color.main_green,
				R.color.main_green, R.color.main_green, R.color.main_green);
		swipeLayout.setSize(SwipeRefreshLayout.LARGE);

		sendButton = (ImageButton) findViewById(R.id.send_comment_button);
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// checkAuth shows the sign-in dialog and returns false when no login is stored.
				if (checkAuth(1))
					sendComment();
			}
		});
		commentInput = (EditText) findViewById(R.id.send_comment_input);
		comment_add_block = (LinearLayout) findViewById(R.id.comment_add_block);
		commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					SLog.d("LOGIN",
							"change focus " + (hasFocus ? "focused" : "blur"));
					// The return value is ignored; focusing only triggers the dialog early.
					checkAuth(1);
				}
			}
		});
		cantCommentLayout = (LinearLayout) findViewById(R.id.cant_comment_layout);
	}

	/**
	 * The tag is the post id as text, so only this post's reply notification is cancelled.
	 */
	private void clearNewsNotifications(int pid) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel("" + pid, GCMIntentService.REPLY_NOTIFICATION_ID);
	}

	/**
	 * A 50dp empty footer keeps space under the last comment. It is added before setAdapter, which
	 * older platform versions require.
	 */
	private void initViews() {
		emptyText = (TextView) findViewById(R.id.comments_empty_txt);
		adapter = new CommentsAdapter(this, state.comments, callback);
		actualListView = (ListView) findViewById(R.id.comments_list);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, (int) Tools.convertDpToPixel(50,
						this));
		layout.setLayoutParams(params);
		actualListView.addFooterView(layout);
		actualListView.setAdapter(adapter);

		flipper = (ViewFlipper) findViewById(R.id.comments_view_flipper);
		// Child 1 is shown while loading, child 0 after a successful load, and child 2 after
		// errors.
		flipper.setDisplayedChild(1);

	}

	private void updateSharedPrefs(Context ctx) {
		SharedPreferences sPref = ctx.getSharedPreferences(SHARED_PREFS_ID,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();
		ed.putBoolean(HELP_MESSAGE_ID, false);
		ed.commit();
	}

	/**
	 * Returns true until updateSharedPrefs has stored false.
	 */
	private boolean loadSharedPrefs(Context ctx) {
		SharedPreferences sPref = ctx.getSharedPreferences(SHARED_PREFS_ID,
				Context.MODE_PRIVATE);
		return sPref.getBoolean(HELP_MESSAGE_ID, true);
	}

	private void setFonts() {
		emptyText.setTypeface(TypefaceUtil.get(this, TypefaceUtil.ROBOTO));
	}

	private class PostsSaveInDbReceiver implements DetachableResultReceiver.Receiver {

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			switch (resultCode) {
			case BackgroundService.STATUS_FINISHED:
				Boolean isSave = (Boolean) resultData
						.getSerializable("RESULT");
				if (isSave) {
				}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Each error ends in onCommentAdded(false), which re-enables the inputs but keeps the typed
	 * text. For REGISTRATION_AND_AUTH_ERROR the RESULT holds a message string that is shown as a
	 * toast.
	 */
	private class AddCommentsReceiver implements DetachableResultReceiver.Receiver {

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			switch (resultCode) {
			case BackgroundService.STATUS_ERROR:
				switch (resultData.getInt("CODE")) {
				case ErrorProcessor.CONNECTION_ERROR:
					Toast.makeText(CommentsActivity.this,
							getString(R.string.error_connection),
							Toast.LENGTH_SHORT).show();
					break;
				case ErrorProcessor.SERVER_ERROR:
					Toast.makeText(CommentsActivity.this,
							getString(R.string.error_server),
							Toast.LENGTH_SHORT).show();
					break;
				case ErrorProcessor.REGISTRATION_AND_AUTH_ERROR:
					String errorRegMessage = (String) resultData
							.getSerializable("RESULT");
					makeToast(errorRegMessage);
					break;
				default:
					break;
				}
				onCommentAdded(false);
				break;
			case BackgroundService.STATUS_FINISHED:
				commentInput.setEnabled(true);
				// RESULT is a Boolean; true clears the input and reloads the thread.
				onCommentAdded((Boolean) resultData
						.getSerializable("RESULT"));
				break;
			default:
				break;
			}

		}
	}

	/**
	 * The three receivers share one Handler built on the thread that creates State, which is
	 * onCreate's thread, so their callbacks run there.
	 */
	private class State {

		public ArrayList<CommentDto> comments = new ArrayList<CommentDto>();
		public DetachableResultReceiver commentsReceiver;
		public DetachableResultReceiver postsSaveInDbReceiver;
		public DetachableResultReceiver addCommentReceiver;

		public State() {
			Handler handler = new Handler();
			this.commentsReceiver = new DetachableResultReceiver(handler);
			this.postsSaveInDbReceiver = new DetachableResultReceiver(handler);
			this.addCommentReceiver = new DetachableResultReceiver(handler);
		}

		public void attach(CommentsActivity commentsActivity) {
			commentsReceiver.setReceiver(commentsActivity.new CommentsReceiver());
			postsSaveInDbReceiver.setReceiver(commentsActivity.new PostsSaveInDbReceiver());
			addCommentReceiver.setReceiver(commentsActivity.new AddCommentsReceiver());
		}

		/**
		 * Unbinds the inner receivers so results arriving after onDestroy no longer reach this
		 * activity.
		 */
		public void detach() {
			commentsReceiver.clearReceiver();
			postsSaveInDbReceiver.clearReceiver();
			addCommentReceiver.clearReceiver();
		}

	}

	@Override
	protected void onDestroy() {
		SLog.d("HITECH", "onDestroy Comments Act");
		state.detach();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// When the screen was opened by ids, ShowNewsActivity is started with the post. Otherwise
		// the post, with the count and read flag set by onFinishGetComments, returns to the caller
		// as RESULT_OK.
		if (cid != -1) {
			Intent intent = new Intent(this, ShowNewsActivity.class);
			intent.putExtra("POSTDTO", post);
			startActivity(intent);
			finish();
		} else {
			Intent intent = new Intent();
			intent.putExtra("POSTDTO", post);
			setResult(RESULT_OK, intent);
			finish();

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only ENTER_COMMENT_ACTIVITY triggers a reload; AUTH_ACTIVITY results cause no action
		// here.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ENTER_COMMENT_ACTIVITY:
				flipper.setDisplayedChild(1);
				getComments();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Only the int-resource overload is replaced here; onCreate passes string titles.
	 */
	@Override
	protected void initCustomActionBarWithTitle(int resId) {
		ActionBar ab = getActionBar();
		ab.setCustomView(R.layout.add_comment_action_bar);
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayUseLogoEnabled(false);
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayShowTitleEnabled(false); // hide the default title

		LinearLayout layout = (LinearLayout) findViewById(R.id.home_block);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slidingMenu.toggle();
			}
		});
		actionBarTitle = (TextView) findViewById(R.id.ab_text);
		actionBarTitle.setText(getResources().getString(resId));

	}

	private void makeToast(String txt) {
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
	}

	private void savePostInDb(PostDto post) {
		BackgroundService.request(this, state.postsSaveInDbReceiver,
				new SavePostInDbCommand(post));
	}

	/**
	 * Needs post to be non-null. The open answer block is hidden because its position may no
	 * longer match the reloaded list.
	 */
	private void getComments() {
		setRefreshMenuLoading(true);
		if (adapter != null)
			adapter.hideAnswerBlock();
		GetPostCommentsCommand command = new GetPostCommentsCommand(post.getId());
		BackgroundService.request(this, state.commentsReceiver, command);
	}

	@Override
	public void onRefresh() {
		getComments();
	}

	/**
	 * With "login" removed, checkAuth fails until a sign-in stores it again.
	 */
	private void clearSharedPref() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove("email");
		editor.remove("login");
		editor.remove("name");
		editor.commit();
	}

	/**
	 * Types 0 and 1 share a title, 2 uses another, and any other type leaves the title unset. "No"
	 * closes the dialog and brings back the main input.
	 */
	private void showMyDialog(int type) {
		dialog = new CustomYesNoDialog(this);
		EditText answerText = (EditText) findViewById(R.id.answer_text);
		if (answerText != null)
			answerText.setSelected(false);
		EditText comment_text = (EditText) findViewById(R.id.send_comment_input);
		if (comment_text != null)
			comment_text.setSelected(false);
		dialog.setOnYesButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAuthActivity();
				dialog.cancel();
			}
		});
		dialog.setOnNoButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				adapter.hideAnswerBlock();
				setMainInputVisibilyty(true);
			}
		});
		switch (type) {
		case 0:
			dialog.setTitleDialog(R.string.dialog_title_auth);
			break;
		case 1:
			dialog.setTitleDialog(R.string.dialog_title_auth);
			break;
		case 2:
			dialog.setTitleDialog(R.string.dialog_title_auth_to_write);
			break;
		}

		dialog.show();
	}

	/**
	 * A stored "login" preference is the only check made.
	 */
	public boolean checkAuth(int type) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		String token = sp.getString("login", null);
		SLog.d("LOGIN ", "login: " + token);
		if (token == null) {
			SLog.d("LOGIN", "show dialog");
			showMyDialog(type);
			return false;
		}
		SLog.d("LOGIN ", "вводим коммент");
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SLog.d("HITECH1",
				"onCreateOptionsMenu: loadingInProgress"
						+ (loadingInProgress ? "true" : "false"));
		getMenuInflater().inflate(R.menu.activity_main, menu);
		if (loadingInProgress) {
			setRefreshMenuLoading(true);
		}
		return super.onCreateOptionsMenu(menu);
	}

	private void setRefreshMenuLoading(boolean flag) {
		SLog.d("HITECH1", "setRefreshMenuLoading " + (flag ? "true" : "false"));
		loadingInProgress = flag;
		if (swipeLayout != null) {
			swipeLayout.setRefreshing(loadingInProgress);
		}
	}

	/**
	 * The stored login, email and name are removed before the auth screen opens, so a cancelled
	 * sign-in leaves the user signed out.
	 */
	private void startAuthActivity() {
		clearSharedPref();
		Intent intent = new Intent(this, AuthTabActivity.class);
		startActivityForResult(intent, AUTH_ACTIVITY);
	}

	private void overalInit() {
		getComments();
	}

	/**
	 * The database is checked first; only a missing post is fetched with GetPostCommand and saved.
	 * doInBackground runs off the main thread.
	 */
	private void downloadAndSavePost(final Integer pid) {
		new AsyncTask() {
			@Override
			protected void onPreExecute() {
				flipper.setDisplayedChild(1);
			};

			@Override
			protected Object doInBackground(Object... params) {
				PostDto downloadedPost = getFromDb("id", pid);
				if (downloadedPost == null) {
					GetPostCommand command = new GetPostCommand(pid);
					Bundle result = null;
					result = new CommandExecutor().executeCommand(ctx, command);
					downloadedPost = (PostDto) result.getSerializable("RESULT");
					savePostInDb(downloadedPost);
				}
				return downloadedPost;
			}

			@Override
			protected void onPostExecute(Object o) {
				// With no post there are no comments to load: the error child is shown and the
				// add block, which needs the post, is hidden.
				if (o != null) {
					post = (PostDto) o;
					overalInit();
				} else {
					flipper.setDisplayedChild(2);
					setMainInputVisibilyty(false);
				}
			};
		}.execute();
	}

	/**
	 * Returns the first row whose column equals value, or null when none matches or the query
	 * throws.
	 */
	private PostDto getFromDb(String where, Object value) {
		PostDto post = null;
		try {
			DatabaseHelper dbHelper = OpenHelperManager.getHelper(ctx,
					DatabaseHelper.class);
			PostDao postDao = dbHelper.getPostDao();
			QueryBuilder<PostDto, Integer> queryBuilder = postDao
					.queryBuilder();
			queryBuilder.where().eq(where, value);
			PreparedQuery<PostDto> preparedQuery = queryBuilder.prepare();
			List<PostDto> posts = postDao.query(preparedQuery);
			if (posts.size() > 0)
				post = posts.get(0);
		} catch (Exception e) {
		}
		return post;
	}

	/**
	 * Flattens depth-first: roots A (child A1 with child A1a) and B become A, A1, A1a, B. The
	 * flattened size becomes the post's comment count, which is then saved.
	 */
	private int onFinishGetComments(ArrayList<CommentDto> array) {

		ArrayList<CommentDto> result = new ArrayList<CommentDto>();
		for (CommentDto comment : array) {
			result.add(comment);
			result.addAll(addChilds(comment));
		}
		post.setIsReadingComment(true);
		post.setCommentCount(result.size());
		savePostInDb(post);
		// The cant-comment layout is used only when no header views are present on the list.
		if (!canComment && actualListView.getHeaderViewsCount() == 0) {
			cantCommentLayout.setVisibility(View.VISIBLE);
			comment_add_block.setVisibility(View.GONE);
			adapter.canAnswer = false;
		} else {
			cantCommentLayout.setVisibility(View.GONE);
			comment_add_block.setVisibility(View.VISIBLE);
			adapter.canAnswer = true;
		}
		// The list is filled in place because the adapter holds this same list object.
		state.comments.clear();
		state.comments.addAll(result);
		adapter.notifyDataSetChanged();
		if (adapter.getCount() > 0) {
			emptyText.setVisibility(View.GONE);
		} else {
			emptyText.setVisibility(View.VISIBLE);
		}

		int commentPos = getScrollToPositionComment(result);
		// -1 means cid was not found, so the root id is tried next.
		if (commentPos == -1) {
			commentPos = getScrollToPositionRoot(result);
		}

		return commentPos;
	}

	/**
	 * Returns the index plus one; a match at index 2 gives 3. Returns -1 when nothing matches.
	 */
	private int getScrollToPositionComment(ArrayList<CommentDto> result) {
		int counter = 0;
		for (CommentDto comment : result) {
			if (comment.getId() == cid) {
				return ++counter;
			}
			counter++;
		}
		return -1;
	}

	/**
	 * Same count as above, but a miss returns 0, the top of the list.
	 */
	private int getScrollToPositionRoot(ArrayList<CommentDto> result) {
		int counter = 0;
		for (CommentDto comment : result) {
			if (comment.getId() == rid) {
				return ++counter;
			}
			counter++;
		}
		return 0;
	}

	/**
	 * Recurses once per nesting level, keeping each child right after its parent.
	 */
	private ArrayList<CommentDto> addChilds(CommentDto comment) {
		ArrayList<CommentDto> result = new ArrayList<CommentDto>();
		for (CommentDto com : comment.getChilds()) {
			result.add(com);
			result.addAll(addChilds(com));
		}
		return result;
	}

	/**
	 * Always re-enables both inputs; only success clears the text and reloads.
	 */
	private void onCommentAdded(boolean b) {
		setMainInputVisibilyty(true);
		sendButton.setEnabled(true);
		commentInput.setEnabled(true);
		adapter.setAnswerBlockEnabled(true);
		if (b) {
			adapter.hideAnswerBlock();
			commentInput.setText("");
			getComments();
		}
	}

	/**
	 * Serializable so the list and flag can travel together in a Bundle under "RESULT".
	 */
	public static class CommentsResult implements Serializable {
		public ArrayList<CommentDto> commentsArray;
		public Boolean canComment;

		public CommentsResult(ArrayList<CommentDto> commentsArray,
				Boolean canComment) {
			this.commentsArray = commentsArray;
			this.canComment = canComment;
		}

	}

}
