/*
 * Shows a list of channel videos read from a local ORMLite database and refreshed from a YouTube
 * JSON feed, with banners from bannerMap mixed into the rows. Each load runs getVideoData in an
 * AsyncTask, which reads the stored videos, may fetch one page of up to ten entries at startIndex,
 * merges them into the database by id and rereads the table. The UI-thread half then refills
 * youTubeVideoDataList in place, sorts it, inserts one random banner per map key and notifies
 * VideosAdapter, which was built on that list. Loads start from onCreateView, from scrolling to
 * the bottom, from a pull to refresh and from a local broadcast, and updateVideos drops requests
 * while loadingInProgress is set. Long presses open a dialog that shares a video or toggles its
 * favorite flag, saves it and broadcasts the change.
 */
package ru.tornevio.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.IOException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.tornevio.R;
import ru.tornevio.activity.ShowVideosSwipeActivity;
import ru.tornevio.adapter.VideosAdapter;
import ru.tornevio.data.BannerData;
import ru.tornevio.data.YouTubeVideoData;
import ru.tornevio.db.DatabaseHelper;
import ru.tornevio.db.dao.YouTubeVideoDao;
import ru.tornevio.dialog.LongClickVideoDialog;
import ru.tornevio.util.SLog;
import ru.tornevio.util.TypefaceUtil;

public class VideoFragment2 extends Fragment implements
														SwipeRefreshLayout.OnRefreshListener {
	public final String LOG_ID = "VideoFragment";

	/**
	 * Indices of the flipper's children passed to setDisplayedChild, so they must follow the order
	 * of the children in the layout.
	 */
	private final int SHOW_LIST = 0;
	private final int SHOW_LOADING = 1;
	private final int SHOW_CONNECTION_ERROR = 2;

	private final String FIELD_FEED = "feed";
	private final String FIELD_ENTRY = "entry";

	/**
	 * Values for the updateOnlyFromDB argument of getVideoData: true returns the stored videos
	 * without a network call when the table is not empty, while false always fetches a feed page.
	 */
	private final boolean GET_DATA_FROM_DB = true;
	private final boolean UPDATE_DATA_FROM_SERVER = false;

	private Context ctx;
	private BroadcastReceiver receiver;
	private LinearLayout allNewsLinearLayout;
	private ProgressBar progressBar;
	private ListView videosListView;
	private ViewFlipper flipper;
	private LinearLayout mLoadingFooter;
	private VideosAdapter videosAdapter;
	private MenuItem refreshMenuItem;
	private Object longClickData;
	/**
	 * One-based start-index of the next feed page; getVideoData advances it by the number of
	 * entries received, and scrolling, pull to refresh and trimDB reset it.
	 */
	private int startIndex = 1;
	/**
	 * Raw list so it can hold BannerData rows next to the videos; loads refill this same instance
	 * and then call notifyDataSetChanged rather than assigning a new list.
	 */
	private ArrayList youTubeVideoDataList = new ArrayList<YouTubeVideoData>();
	private LongClickVideoDialog dialog;
	/**
	 * One client reused by every background fetch.
	 */
	private HttpClient client = new DefaultHttpClient();
	/**
	 * Set while a load runs; updateVideos ignores calls while it is true, and
	 * setRefreshMenuLoading clears it when a task finishes.
	 */
	private Boolean loadingInProgress = false;
	/**
	 * Key is the row index in the combined list where a banner goes, and the value holds the
	 * banners to pick one from at random. It stays null until setBannerMap is called; until then
	 * no banners are inserted and row positions map straight to video indices.
	 */
	private HashMap<Integer, List<BannerData>> bannerMap;
	/**
	 * Assigned only in onActivityCreated, after initUpdate has already run from onCreateView, so
	 * setRefreshMenuLoading checks it for null.
	 */
	SwipeRefreshLayout swipeLayout;

	public static VideoFragment2 newInstance() {
		VideoFragment2 f = new VideoFragment2();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for the database helpers, which are called from background threads in getVideoData.
		ctx = getActivity();

		// Registered here and unregistered in onDestroy, so the fragment hears
		// ACTION_NEED_REFRESH_VIDEOS from onCreate to onDestroy.
		receiver = new RefreshBroadcastReceiver();

		// создаем фильтр для BroadcastReceiver
		IntentFilter filter = new IntentFilter();
		// укажем один Action
		filter.addAction("ru.tornevio.ACTION_NEED_REFRESH_VIDEOS");
		// регистрируем (включаем) BroadcastReceiver
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.video_fragment, null);

		progressBar = (ProgressBar) rootView
				.findViewById(R.id.all_news_progress_bar);

		flipper = (ViewFlipper) rootView
				.findViewById(R.id.view_list_view_flipper);

		setHasOptionsMenu(true);

		allNewsLinearLayout = (LinearLayout) rootView
				.findViewById(R.id.all_news_linear_layout);
		TextView emptyText = (TextView) rootView
				.findViewById(R.id.all_news_empty_txt);
		emptyText.setTypeface(TypefaceUtil.get(getActivity(),
											   TypefaceUtil.ROBOTO));

		videosListView = (ListView) rootView.findViewById(R.id.videos_list);

		videosAdapter = new VideosAdapter(getActivity(), youTubeVideoDataList);
		videosListView.setAdapter(videosAdapter);

		mLoadingFooter = (LinearLayout) inflater.inflate(
				R.layout.news_list_loading, null);
		// The footer sits after the adapter's rows, so positions at or above
		// videosAdapter.getCount() belong to it, and the click handlers ignore them.
		videosListView.addFooterView(mLoadingFooter);

		videosListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
				// True when the last row, counting the footer, is on screen. onScroll fires many
				// times while it stays visible, and updateVideos drops the repeats while a load
				// runs.
				if (visibleItemCount > 0
						&& firstVisibleItem + visibleItemCount == totalItemCount) {
					SLog.d("HITECH", "Scroll buttom");
					// The next page starts at the current row count, banners included. Example: 10
					// videos and one banner give startIndex 11.
					startIndex = youTubeVideoDataList.size();
					updateVideos(UPDATE_DATA_FROM_SERVER);
				}
			}
		});

		videosListView.setEmptyView(emptyText);

		// обработчик нажатий на элемент списка
		AdapterView.OnItemClickListener onItemListClick = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				SLog.d("HITECH", "Click position " + position);
				// The loading footer comes after the adapter's items and is no video.
				if (position >= videosAdapter.getCount())
					return;
				// The adapter holds the banners too, so it is read at the row itself.
				Object obj = videosAdapter.getItem(position);
				position = getPositionWithoutBannerData(position);
				SLog.d("HITECH", "Click position " + position);
				// Adds back one of the units removed above. Row 5 from the example becomes 4, the
				// index among the videos alone that goes to the VIDEOS_EXTRA extra.
				position++;
				SLog.d("HITECH", "Click position " + position);
				if (obj instanceof YouTubeVideoData) {
					SLog.d("HITECH", "This is YouTubeVideoData");
					Intent intent = new Intent(getActivity(),
											   ShowVideosSwipeActivity.class);
					intent.putExtra("VIDEOS_EXTRA", position);
					getActivity().startActivity(intent);
				} else {
					// Any row that is not a video is taken as a banner, and its URL is opened with
					// ACTION_VIEW by whatever app handles it.
					BannerData objBannerDto = (BannerData) obj;

					Intent viewIntent = new Intent("android.intent.action.VIEW",
												   Uri.parse(objBannerDto
																	 .getUrl()));

					startActivity(viewIntent);
				}
			}
		};

		// обработчик долгих нажатий на элемент списка
		AdapterView.OnItemLongClickListener onItemListLongClick = new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
										   final int position, long id) {
				if (position >= videosAdapter.getCount())
					return false;
				// Kept in a field because dialogClickListener reads it when a dialog button is
				// pressed.
				longClickData = videosAdapter.getItem(position);
				if (longClickData instanceof BannerData) {
					// Banners get no dialog; returning false reports the long press as not
					// handled.
					return false;
				} else {
					dialog = new LongClickVideoDialog(getActivity(),
													  (YouTubeVideoData) longClickData,
													  dialogClickListener);
					dialog.show();
					return true;
				}
			}
		};

		// присваиваем обработчики нажатий
		videosListView.setOnItemClickListener(onItemListClick);
		videosListView.setOnItemLongClickListener(onItemListLongClick);

		// Runs last so that the flipper, adapter and list used by the task are already set.
		initUpdate();
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		swipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
		swipeLayout.shouldDelayChildPressedState();
		swipeLayout.setOnRefreshListener(this);
		// The same color is given four times, so the spinner keeps one color.
		swipeLayout.setColorSchemeResources(R.color.main_green,
											R.color.main_green,
											R.color.main_green,
											R.color.main_green);
		swipeLayout.setSize(SwipeRefreshLayout.LARGE);
	}

	/**
	 * Maps a list row back to a video index. First one is subtracted, then one more for each
	 * banner key at or below that value, that is each banner above the row. For example, row 5
	 * with banners at keys 2 and 7 gives 5 - 1 = 4, then 4 - 1 = 3.
	 */
	private int getPositionWithoutBannerData(int position) {
		position = position - 1;

		int dif = 0;
		// Without a map only the first subtraction applies, which the click handler adds back, so
		// row 5 stays 5.
		if (bannerMap != null) {
			SLog.d("HITECH", "bannerMap is not null");
			for (Integer key : bannerMap.keySet()) {
				if (key <= position) {
					dif = dif + 1;
				}
			}
		}
		position = position - dif;

		return position;
	}

	// инициализируем пункты меню действия
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.activity_main, menu);

		// The menu can be rebuilt while a load is running; this reapplies the loading state.
		if (loadingInProgress)
			setRefreshMenuLoading(true);
	}

	private void setRefreshMenuLoading(boolean loading) {
		SLog.d("HITECH1", "setRefreshMenuLoading " + (loading ? "true" : "false"));
		// Both load callbacks end here with false, which lets updateVideos start again and stops
		// the swipe spinner.
		loadingInProgress = loading;
		if (swipeLayout != null) {
			swipeLayout.setRefreshing(loading);
		}
	}

	private void initUpdate() {
		// Marks a load as running before the task is queued; unlike updateVideos, it starts even
		// if another load is already running.
		setRefreshMenuLoading(true);

		new AsyncTask<Void, Void, Object>() {
			@Override
			protected void onPreExecute() {
				// Hides the list behind the loading child until the result arrives.
				flipper.setDisplayedChild(SHOW_LOADING);

			}

			@Override
			protected Object doInBackground(Void... voids) {
				Object result;
				try {
					// The first load asks the server whatever is stored.
					result = getVideoData(UPDATE_DATA_FROM_SERVER);
				} catch (Exception e) {
					// doInBackground cannot throw checked exceptions, so the exception is returned
					// as the result, and onPostExecute on the UI thread branches on its type.
					result = e;
				}

				return result;
			}

			@Override
			protected void onPostExecute(Object result) {

				if (result instanceof Exception) {
					// Any failure, a bad or failed reply as well as an unknown host, switches to
					// the connection error view.
					flipper.setDisplayedChild(SHOW_CONNECTION_ERROR);
					SLog.d(LOG_ID, ((Exception) result).getMessage());
				} else {
					// Refills the field in place rather than assigning a new list, since the
					// adapter was built on this instance.
					youTubeVideoDataList.clear();
					youTubeVideoDataList.addAll((List<YouTubeVideoData>) result);

					// Uses the natural ordering of YouTubeVideoData and runs before any banner is
					// added, so banners land at their keys.
					Collections.sort(youTubeVideoDataList);

					if (bannerMap != null) {
						Set<Integer> keys = bannerMap.keySet();
						// Each insert shifts all later rows down by one. A banner is placed only
						// when the list already has more than key rows, so with 5 videos a key of
						// 7 adds nothing.
						for (Integer i : keys) {
							List<BannerData> bannerList = bannerMap.get(i);
							Random random = new Random();
							// Picks any banner of the key with equal chance; an empty list for a
							// key makes nextInt throw IllegalArgumentException.
							BannerData bannerData = bannerList.get(random
																		   .nextInt(bannerList.size()));
							if (youTubeVideoDataList.size() > i) {
								if (!(youTubeVideoDataList.get(i) instanceof BannerData)) {
									youTubeVideoDataList.add(i.intValue(),
															 bannerData);
								}
							}
						}
					}

					videosAdapter.notifyDataSetChanged();

					// The list child shows only after a successful load. On failure the error
					// child stays, as updateVideos never switches the flipper.
					flipper.setDisplayedChild(SHOW_LIST);
				}
				// Runs on both branches, so a failed first load still lets later updates start.
				setRefreshMenuLoading(false);
			}
		}.execute();
	}

	private void updateVideos(final boolean updateOnlyFromDB) {
		// While any load is running, new requests are dropped. initUpdate and this method set the
		// flag before starting, so scroll events during a load do nothing.
		if (!loadingInProgress) {
			loadingInProgress = true;
			new AsyncTask<Void, Void, Object>() {

				@Override
				protected void onPreExecute() {
					// The large progress bar replaces the content only when there is nothing to
					// show yet.
					if (youTubeVideoDataList.size() == 0) {
						progressBar.setVisibility(View.VISIBLE);
						allNewsLinearLayout.setVisibility(View.GONE);
					}
				}

				@Override
				protected Object doInBackground(Void... voids) {
					Object result;
					try {
						result = getVideoData(updateOnlyFromDB);
					} catch (Exception e) {
						result = e;
					}

					return result;
				}

				@Override
				protected void onPostExecute(Object result) {
					// Only an unknown host gets a toast; other failures are just logged, and the
					// current rows stay as they were.
					if (result instanceof Exception) {
						if (result instanceof UnknownHostException) {
							Toast.makeText(getActivity(),
										   getString(R.string.error_connection),
										   Toast.LENGTH_SHORT).show();
						}
						SLog.d(LOG_ID, ((Exception)result).getMessage());
					} else {
						youTubeVideoDataList.clear();
						youTubeVideoDataList.addAll((List<YouTubeVideoData>)result);

						Collections.sort(youTubeVideoDataList);

						// Same banner placement as in initUpdate: one random banner per key, each
						// only where the list is long enough.
						if (bannerMap != null) {
							Set<Integer> keys = bannerMap.keySet();
							for (Integer i : keys) {
								List<BannerData> bannerList = bannerMap.get(i);
								Random random = new Random();
								BannerData bannerData = bannerList.get(random
																			   .nextInt(bannerList.size()));
								if (youTubeVideoDataList.size() > i) {
									if (!(youTubeVideoDataList.get(i) instanceof BannerData)) {
										youTubeVideoDataList.add(i.intValue(),
																 bannerData);
									}
								}
							}
						}

						videosAdapter.notifyDataSetChanged();
					}
					// Done on both branches, so the progress bar shown in onPreExecute is hidden
					// again.
					progressBar.setVisibility(View.GONE);
					allNewsLinearLayout.setVisibility(View.VISIBLE);
					setRefreshMenuLoading(false);
				}
			}.execute();
		}
	}

	private List<YouTubeVideoData> getVideoData(boolean updateOnlyFromDB)
			throws IOException, JSONException, ClassNotFoundException,
				   SQLException {
		// The local list shadows the field. It is built on this background thread, and only the
		// UI-thread callback copies it into the field.
		List<YouTubeVideoData> youTubeVideoDataList = loadListFromDB();
		if (youTubeVideoDataList == null) {
			youTubeVideoDataList = new LinkedList<YouTubeVideoData>();
			startIndex = 1;
		}

		if (updateOnlyFromDB
				&& (youTubeVideoDataList != null && youTubeVideoDataList.size() > 0)) {
			// A database-only load skips the network and moves startIndex past the stored rows.
			// Example: startIndex 11 with 10 stored videos becomes 21.
			startIndex = startIndex + youTubeVideoDataList.size();
		} else {

			// создаем мапу текущих постов
			HashMap<String, YouTubeVideoData> table = new HashMap<String, YouTubeVideoData>();

			// Maps each stored video's id to its record, so feed entries can be matched to
			// existing rows.
			for (YouTubeVideoData data : youTubeVideoDataList) {
				table.put(data.getIdStr(), data);
			}
			// формируем ссылку для запроса постов
			final int currentSize = 10;
			// https://gdata.youtube.com/feeds/api/users/TorneVioRU/uploads?alt=json&v=2&max-results=10&start-index=1
			String url = String.format("https://gdata.youtube.com/feeds/" +
											   "api/users/TorneVioRU/uploads?alt=json&v=2&max-results=%s&start-index=%s",
									   currentSize, startIndex);
			SLog.d("HITECH", "infoLink " + url);

			HttpGet httpGetData = new HttpGet(url);
			HttpResponse response = client.execute(httpGetData);

			// читаем ответ о текущих постах
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// The body is parsed whatever the status code. A reply without feed or entry makes
			// getJSONObject or getJSONArray throw JSONException, which the task reports as a
			// failure.
			String dataYouTubeVideos = EntityUtils.toString(response
																	.getEntity());
			// формируем полученные данные в JSON
			JSONObject jsonVideos = new JSONObject(dataYouTubeVideos);
			JSONObject feed = jsonVideos.getJSONObject(FIELD_FEED);
			JSONArray entryArray = feed.getJSONArray(FIELD_ENTRY);
			// Moved on by the number of entries received before they are parsed. Example:
			// startIndex 1 and a full page of 10 gives 11.
			startIndex = startIndex + entryArray.length();
			for (int i = 0; i < entryArray.length(); i++) {
				YouTubeVideoData data = new YouTubeVideoData(
						(JSONObject) entryArray.get(i));
				// если в базе нет такого поста
				String strId = data.getIdStr();
				// A new id is saved and added to table, so a duplicate later in the same page
				// updates that record instead of inserting again.
				if (!table.containsKey(strId)) {
					// добавляем в базу
					saveInDB(data);
					table.put(strId, data);
				} else {
					// Only the comment and view counts are copied onto the stored record, so its
					// favorite and watched flags stay as they were.
					YouTubeVideoData localData = table.get(strId);
					localData.setJsonCommentsSize(data.getJsonCommentsSize());
					localData.setJsonViewsCount(data.getJsonViewsCount());
					saveInDB(localData);
				}
			}

			// Rereads the whole table, so the caller gets every stored video, not just this page.
			youTubeVideoDataList = loadListFromDB();
		}

		return youTubeVideoDataList;
	}

	// сохраняем новые посты в БД
	private void saveInDB(final YouTubeVideoData data) throws SQLException {
		// подключаемся к базе
		DatabaseHelper helper = OpenHelperManager.getHelper(ctx,
															DatabaseHelper.class);
		// createOrUpdate inserts the row when its id is absent and updates it otherwise.
		YouTubeVideoDao youTubeVideoDao = helper.getYouTubeVideoDao();
		// добавляем в базу двнные поста
		youTubeVideoDao.createOrUpdate(data);

	}

	// удаляем из БД видео, не отмеченные как избранные или просмотренные
	private void trimDB(List<YouTubeVideoData> data) throws SQLException {
		// подключаемся к базе
		DatabaseHelper helper = OpenHelperManager.getHelper(ctx,
															DatabaseHelper.class);
		YouTubeVideoDao youTubeVideoDao = helper.getYouTubeVideoDao();
		// удаляем данные из базы
		for (YouTubeVideoData vidData : data) {
			// Only rows that are neither favorite nor watched are deleted.
			if (!vidData.getFavorite() && !vidData.getWatched())
				youTubeVideoDao.delete(vidData);
		}
		// Resets paging so the next fetch starts at the first page of the feed.
		startIndex = 1;
	}

	// читаем список постов из БД
	private List<YouTubeVideoData> loadListFromDB() throws IOException,
														   ClassNotFoundException, SQLException {
		// подключаемся к базе
		DatabaseHelper helper = OpenHelperManager.getHelper(ctx,
															DatabaseHelper.class);
		YouTubeVideoDao youTubeVideoDao = helper.getYouTubeVideoDao();
		// читаем из базы все посты
		ArrayList<YouTubeVideoData> localPostsList = new ArrayList<YouTubeVideoData>();
		// An unfiltered query builder reads every row in whatever order the database returns;
		// callers sort afterwards.
		QueryBuilder<YouTubeVideoData, Integer> qb = youTubeVideoDao
				.queryBuilder();
		// Returns a fresh list, which is empty when the table has no rows.
		localPostsList.addAll(youTubeVideoDao.query(qb.prepare()));
		return localPostsList;
	}

	// обработчик нажатий в диалоге долгого нажатия
	public View.OnClickListener dialogClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Buttons other than share and favorite do nothing and leave the dialog open.
			switch (v.getId()) {
				case R.id.dialog_long_click_linear_share:
					if (longClickData instanceof YouTubeVideoData) {
						YouTubeVideoData longClickYouTubeVideoData = (YouTubeVideoData) longClickData;
						// The video id goes into a watch link; the title, the link and a fixed
						// suffix form the shared text.
						String shareLink = String.format("http://www.youtube.com/watch?v=%s",
														 longClickYouTubeVideoData.getIdStr());
						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(
								Intent.EXTRA_TEXT,
								longClickYouTubeVideoData.getTitle() + " " + shareLink +
										" (via @Hi_News_ru)");
						startActivity(sendIntent);

						dialog.cancel();
					}
					break;
				case R.id.dialog_long_click_linear_favorite:
					if (longClickData instanceof YouTubeVideoData) {
						YouTubeVideoData longClickYouTubeVideoData = (YouTubeVideoData) longClickData;
						// Flips the flag on the object the long press picked.
						longClickYouTubeVideoData
								.setFavorite(!longClickYouTubeVideoData
													 .getFavorite());

						// indexOf uses equals, so the row found may be a different object than
						// longClickData; its flag is set to match before saving.
						int index = youTubeVideoDataList
								.indexOf(longClickYouTubeVideoData);
						if (index < 0 || longClickYouTubeVideoData == null) {
							SLog.e(LOG_ID, "dialogClickListener: Data not found in list");
						} else {
							YouTubeVideoData data = (YouTubeVideoData) youTubeVideoDataList
									.get(index);
							if (data != null) {
								data.setFavorite(longClickYouTubeVideoData
														 .getFavorite());

								try {
									saveInDB(data);
								} catch (SQLException e) {
									SLog.e(LOG_ID, e.getMessage());
								}
							}
						}

						// Redraws the rows and tells other screens, through a local broadcast,
						// that favorites changed.
						videosAdapter.notifyDataSetChanged();
						sendRefreshBroadcast();

						dialog.cancel();
					}
					break;
			}

		}
	};

	// отправляем BroadcastReceiver, что избранное изменилось
	private void sendRefreshBroadcast() {
		// создаем интент с указанием action
		Intent intent = new Intent("ru.tornevio.ACTION_NEED_REFRESH_FAVORITE");
		// отправляем
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}

    /*
	 * для получения BroadcastReceiver ru.tornevio.ACTION_NEED_REFRESH_VIDEOS
     */

	private class RefreshBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads with the database-only flag: stored rows are shown without a network call,
			// and the feed is fetched only when the table is empty.
			updateVideos(GET_DATA_FROM_DB);
		}
	}

	public void setBannerMap(HashMap<Integer, List<BannerData>> bannerMap) {
		// The map is read on the UI thread when a load finishes and on each click, so it must be
		// set before a load completes for that load to place banners.
		this.bannerMap = bannerMap;
	}

	public HashMap<Integer, List<BannerData>> getBannerMap() {
		return bannerMap;
	}

	/**
	 * Called by the swipe layout, which onActivityCreated registers as its listener.
	 */
	@Override
	public void onRefresh() {
		// The newest videos come first in the feed.
		startIndex = 1;
		// Fetches the first page again; rows already stored are kept and merged by id.
		updateVideos(UPDATE_DATA_FROM_SERVER);
	}
}
