/*
 * Shows a paged list of YouTube videos with pull-to-refresh, a long-press dialog for favourite and
 * share, and row updates driven by local broadcasts. Loading is a chain of BackgroundService
 * requests, each answered on its own receiver: loadNews asks for a page of ten,
 * PostsRequestReceiver stores the page token and asks for statistics, StatisticReceiver asks for
 * the batch to be saved in the database, and SavePostReciever appends the saved videos through
 * showResult. A pull first reads stored posts through LastPostReceiver and then enters the same
 * chain with a request for newer videos. The shared flags loadingInProgress and refreshMode stop a
 * second page load from starting and decide whether a page token is kept; showResult and the error
 * branches of the posts, statistics and save receivers clear them.
 */
package ru.tornevio.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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

import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

import ru.tornevio.R;
import ru.tornevio.activity.ShowVideosSwipeActivity;
import ru.tornevio.adapter.VideosAdapter;
import ru.tornevio.command.ErrorProcessor;
import ru.tornevio.command.dbcommand.YoutubeGetPostsFromDbCommand;
import ru.tornevio.command.dbcommand.YoutubeSavePostInDbCommand;
import ru.tornevio.command.parser.youtube.YoutubeDataParser;
import ru.tornevio.command.youtube.YoutubeGetStatistic;
import ru.tornevio.command.youtube.YoutubeGetVideos;
import ru.tornevio.command.youtube.YoutubeGetVideosAfter;
import ru.tornevio.data.BannerData;
import ru.tornevio.data.YouTubeVideoData;
import ru.tornevio.db.DatabaseHelper;
import ru.tornevio.db.dao.YouTubeVideoDao;
import ru.tornevio.dialog.LongClickVideoDialog;
import ru.tornevio.service.BackgroundService;
import ru.tornevio.util.SLog;
import ru.tornevio.util.TypefaceUtil;

/**
 * Implements OnRefreshListener so that the swipe layout wired in onActivityCreated calls onRefresh
 * when the user pulls.
 */
public class VideoFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    public final String LOG_ID = "VideoFragment";
    /**
     * Indexes of the ViewFlipper's children: 0 is the list, 1 the loading view and 2 the error
     * view holding errorText. onCreateView, showResult and showError choose between them.
     */
    private final int SHOW_LIST = 0;
    private final int SHOW_LOADING = 1;
    private final int SHOW_CONNECTION_ERROR = 2;
    /**
     * Page size sent with each YoutubeGetVideos request.
     */
    private final int FIELD_RESULTS_COUNT_VAL = 10;
    private final String FIELD_FEED = "feed";
    private final String FIELD_ENTRY = "entry";
    private final boolean GET_DATA_FROM_DB = true;
    private final boolean UPDATE_DATA_FROM_SERVER = false;
    private LinearLayout allNewsLinearLayout;
    private ProgressBar progressBar;
    private ListView videosListView;
    private LinearLayout mLoadingFooter;
    private Context ctx;
    private ViewFlipper flipper;
    /**
     * Set to the row count before each scroll-triggered load. The request itself is built from
     * nextPageToken, not from this value.
     */
    private int startIndex = 1;
    /**
     * Raw list handed to VideosAdapter at construction, and every change to it here is followed by
     * notifyDataSetChanged. The receivers find entries with indexOf and contains, so they depend
     * on YouTubeVideoData's equals.
     */
    private ArrayList youTubeVideoDataList = new ArrayList<YouTubeVideoData>();
    private HttpClient client = new DefaultHttpClient();
    /**
     * Banner lists keyed by int position. While null, a click position is shifted down by one and
     * back up by one, so it stays unchanged.
     */
    private HashMap<Integer, List<BannerData>> bannerMap;
    private VideosAdapter videosAdapter;
    /**
     * Guard against overlapping page loads. loadNews sets it; setRefreshMenuLoading clears it, and
     * showResult and the error branches call that method.
     */
    private Boolean loadingInProgress = false;
    /**
     * True from the start of a pull-to-refresh until its chain ends. While it is set,
     * PostsRequestReceiver leaves nextPageToken untouched.
     */
    private Boolean refreshMode = false;
    private int lastPage = 1;
    /**
     * Copied from the last result's totalResults; this file only logs it.
     */
    private int totalCount = 1;
    /**
     * Holds the four result receivers; they are attached in onCreate and detached in onDestroy.
     */
    private ActivityState state;
    /**
     * Item under the last long press, read by dialogClickListener once the dialog is showing.
     */
    private Object longClickData;
    private MenuItem refreshMenuItem;
    private TextView errorText;
    private LongClickVideoDialog dialog;
    private RefreshBroadcastReceiver receiver;
    /**
     * Null before the first page and after a page that came with no token. Once the list has rows,
     * a null value stops the scroll listener from asking for more.
     */
    private String nextPageToken;
    private String playlistConcatIds;
    /**
     * Looked up in onActivityCreated, which runs after onCreateView, so it is still null during
     * the first loadNews call.
     */
    SwipeRefreshLayout swipeLayout;


    public VideoFragment() {
        super();
    }

    /**
     * Builds the fragment without an arguments bundle; nothing here reads arguments.
     */
    public static VideoFragment newInstance() {
        VideoFragment fragment = new VideoFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Context kept for BackgroundService requests and for database helpers used later by the
        // receivers.
        ctx = getActivity();

        // Registered through LocalBroadcastManager, so only in-process local broadcasts of these
        // two actions reach it. It is unregistered in onDestroy.
        receiver = new RefreshBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ru.tornevio.ACTION_NEED_REFRESH_VIDEOS");
        filter.addAction("ru.tornevio.ACTION_SET_VIDEO_NEWS_READED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);

        // Attached here, before onCreateView starts the first load, so the first page's result has
        // PostsRequestReceiver as its target.
        state = new ActivityState();
        state.attach();

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the broadcasts and clears the result targets so that neither is handed to
        // this destroyed fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        state.detach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent; the returned view is placed in the container by the fragment
        // manager.
        View rootView = inflater.inflate(R.layout.video_fragment, null);

        progressBar = (ProgressBar) rootView.findViewById(R.id.all_news_progress_bar);
        flipper = (ViewFlipper) rootView.findViewById(R.id.view_list_view_flipper);
        errorText = (TextView) rootView.findViewById(R.id.all_news_empty_search);

        // Without this call, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);

        allNewsLinearLayout = (LinearLayout) rootView.findViewById(R.id.all_news_linear_layout);

        TextView emptyText = (TextView) rootView.findViewById(R.id.all_news_empty_txt);
        emptyText.setTypeface(TypefaceUtil.get(getActivity(), TypefaceUtil.ROBOTO));

        videosListView = (ListView) rootView.findViewById(R.id.videos_list);

        // The adapter is built over the same list object that showResult and the broadcast
        // receiver change.
        videosAdapter = new VideosAdapter(getActivity(), youTubeVideoDataList);

        videosListView.setAdapter(videosAdapter);

        // The footer row holding the loading indicator comes after all adapter rows. Both click
        // handlers detect it with position >= getCount().
        mLoadingFooter = (LinearLayout) inflater.inflate(R.layout.news_list_loading, null);
        videosListView.addFooterView(mLoadingFooter);

        videosListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            }

            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

                // This fires on every scroll callback while the last row, including the loading
                // footer, is visible; the guard in loadNews turns the repeats into no-ops. Once a
                // page came without a token the last page is shown, and nothing more is asked.
                if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount
                        && (nextPageToken != null || youTubeVideoDataList.isEmpty())) {
                    SLog.d("HITECH", "Scroll buttom");
                    // Recorded before paging. loadNews ignores it and pages by nextPageToken.
                    startIndex = youTubeVideoDataList.size();
                    loadNews();
                }
            }
        });

        // Shown by the ListView whenever the adapter has no rows.
        videosListView.setEmptyView(emptyText);


        AdapterView.OnItemClickListener onItemListClick = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SLog.d("HITECH", "Click position " + position);
                // The loading footer comes after the adapter's items and is no video.
                if (position >= videosAdapter.getCount())
                    return;

                // Уменьшаем порядковый номер на сдвиг , который образуется из-за объектов типа BannerData
                position = getPositionWithoutBannerData(position);
                SLog.d("HITECH", "Click position " + position);

                // Увеличиваем порядковый номер на 1, чтобы учесть добавленный в положении 0 список НВД
                position = position + 1;
                SLog.d("HITECH", "Click position " + position);

                // Worked example: a click on row 5 with banner keys 2 and 7 becomes 4, drops to 3
                // because one key lies below 4, and goes back up to 4. Item 4 is fetched and also
                // sent as VIDEOS_EXTRA. Without a bannerMap, row 5 stays 5.
                Object item = videosAdapter.getItem(position);

                if (item instanceof YouTubeVideoData) {
                    SLog.d("HITECH", "This is YouTubeVideoData");

                    Intent intent = new Intent(getActivity(), ShowVideosSwipeActivity.class);
                    // ShowVideosSwipeActivity receives only the adjusted position, not the video
                    // object.
                    intent.putExtra("VIDEOS_EXTRA", position);
                    getActivity().startActivity(intent);
                } else {
                    // Any item that is not a YouTubeVideoData is cast to BannerData, and its URL
                    // is opened with a VIEW intent.
                    BannerData objBannerDto = (BannerData) item;
                    Intent viewIntent = new Intent("android.intent.action.VIEW",
                            Uri.parse(objBannerDto.getUrl()));
                    startActivity(viewIntent);
                }

            }

        };


        AdapterView.OnItemLongClickListener onItemListLongClick = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean retVal = false;
                if (position >= videosAdapter.getCount())
                    return retVal;
                // Unlike the click handler, the long press uses the raw position with no banner
                // adjustment.
                longClickData = videosAdapter.getItem(position);
                // Returning false for a banner leaves the press unconsumed. Returning true for a
                // video stops the ordinary click from firing after the dialog opens.
                if (longClickData instanceof BannerData) {
                    retVal = false;
                } else {
                    dialog = new LongClickVideoDialog(getActivity(), (YouTubeVideoData) longClickData, dialogClickListener);
                    dialog.show();
                    retVal = true;
                }
                return retVal;
            }
        };


        videosListView.setOnItemClickListener(onItemListClick);

        videosListView.setOnItemLongClickListener(onItemListLongClick);


        // The loading child stays visible until showResult switches to the list or an error path
        // calls showError.
        flipper.setDisplayedChild(SHOW_LOADING);
        loadNews();

        return rootView;
    }

    /**
     * Handles the two rows of LongClickVideoDialog and acts on longClickData from the last long
     * press.
     */
    public View.OnClickListener dialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = -1;
            switch (v.getId()) {
                case R.id.dialog_long_click_linear_favorite:
                    if (longClickData instanceof YouTubeVideoData) {
                        YouTubeVideoData dataFromEvent = (YouTubeVideoData) longClickData;
                        // Flips favourite on the pressed item, then copies the value to the equal
                        // entry in the list, which may be the same object, and saves that entry.
                        dataFromEvent.setFavorite(dataFromEvent.getFavorite() ? false : true);
                        index = youTubeVideoDataList.indexOf(dataFromEvent);
                        if (index >= 0 && dataFromEvent != null) {
                            YouTubeVideoData dataFromList = (YouTubeVideoData) youTubeVideoDataList.get(index);
                            if (dataFromList != null) {
                                dataFromList.setFavorite(dataFromEvent.getFavorite());
                                try {
                                    // A failed save is only logged, and the list still shows the
                                    // new favourite state.
                                    saveInDB(dataFromList);
                                } catch (SQLException e) {
                                    SLog.e(LOG_ID, e.getMessage());
                                }
                            }
                        } else {
                            SLog.e(LOG_ID, "dialogClickListener: Data not found in list");
                        }
                        videosAdapter.notifyDataSetChanged();
                        // Tells other screens, through ACTION_NEED_REFRESH_FAVORITE, that
                        // favourites changed.
                        sendRefreshBroadcast();
                        dialog.cancel();
                    }
                    break;
                case R.id.dialog_long_click_linear_share:
                    if (longClickData instanceof YouTubeVideoData) {
                        YouTubeVideoData data = (YouTubeVideoData) longClickData;
                        // The share text is the title, a watch URL built from getIdStr, and a
                        // fixed via suffix.
                        String url = String.format("http://www.youtube.com/watch?v=%s", data.getIdStr());
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        String shareBody = data.getTitle() + " " + url + " (via @sample_channel)";
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        startActivity(sharingIntent);
                        dialog.cancel();
                    }
                    break;


            }
        }
    };

    /**
     * Replaces the whole view with the error child. Every caller checks that the list is empty
     * first, so rows already loaded stay on screen.
     */
    private void showError(String txt) {
        errorText.setText(txt);
        flipper.setDisplayedChild(SHOW_CONNECTION_ERROR);
    }


    private void loadNews() {
        SLog.d("HITECH", "loadNews");
        // Calls made while a load is running do nothing; the flag is released through
        // setRefreshMenuLoading when the chain ends.
        if (!loadingInProgress) {
            loadingInProgress = true;
            // With a token the next page is requested; without one, the first page.
            if (nextPageToken != null)
                BackgroundService.request(ctx, state.postsReceiver, new YoutubeGetVideos(FIELD_RESULTS_COUNT_VAL, nextPageToken));
            else
                BackgroundService.request(ctx, state.postsReceiver, new YoutubeGetVideos(FIELD_RESULTS_COUNT_VAL));
        }
    }

    /**
     * Entry point for pull-to-refresh. It reads stored posts from the database, and
     * LastPostReceiver decides whether to fetch newer videos or reload the first page.
     */
    private void loadFreshNews() {
        SLog.d("HITECH", "loadFreshNews");
        // A load already running keeps its guard; this branch only stops the pull's spinner.
        if (loadingInProgress) {
            swipeLayout.setRefreshing(false);
        } else {
            // Stays set through the database read and the network request that follows; showResult
            // or an error branch clears it.
            refreshMode = true;
            BackgroundService.request(ctx, state.lastPostReciever, new YoutubeGetPostsFromDbCommand(1));
        }

    }

    /**
     * Appends a batch and re-sorts the whole list by YouTubeVideoData's natural order, so videos
     * fetched by a refresh take their sorted place instead of staying at the end. It then ends the
     * load by showing the list, stopping the spinner and clearing both flags.
     */
    private void showResult(ArrayList<YouTubeVideoData> data) {
        youTubeVideoDataList.addAll(data);
        Collections.sort(youTubeVideoDataList);
        videosAdapter.notifyDataSetChanged();
        flipper.setDisplayedChild(SHOW_LIST);
        setRefreshMenuLoading(false);
        loadingInProgress = false;
        refreshMode = false;
    }

    /**
     * First receiver after any video request, whether for paging or for a refresh.
     */
    private class PostsRequestReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {

            if (resultCode == BackgroundService.STATUS_FINISHED) {
                // RESULT carries the parsed videos together with totalResults and nextPageToken.
                YoutubeDataParser.YoutubeDataWithCount result = (YoutubeDataParser.YoutubeDataWithCount) resultData.getSerializable("RESULT");
                totalCount = result.totalResults;
                // The token of a refresh belongs to its query of newer videos, not to the list's
                // next page.
                if (!refreshMode) {
                    nextPageToken = result.nextPageToken;
                }
                SLog.d("HITECH", "PostsRequestReceiver: total: " + totalCount + " nextPageToken" + nextPageToken);
                // The next step asks for statistics on this batch; the answer goes to
                // StatisticReceiver.
                BackgroundService.request(ctx, state.statisticReciever, new YoutubeGetStatistic(result.data));

            }

            if (resultCode == BackgroundService.STATUS_ERROR) {
                final int code = resultData.getInt("CODE");
                // Only CODE values 2 and 4 show a toast; any other code shows no toast. With nothing
                // shown yet the error view replaces the loading view, and the spinner stops.
                switch (code) {
                    case ErrorProcessor.SERVER_ERROR:
                        Toast.makeText(getActivity(), getString(R.string.error_server), Toast.LENGTH_SHORT).show();
                        break;
                    case ErrorProcessor.CONNECTION_ERROR:
                        Toast.makeText(getActivity(), getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
                        break;

                }
                // Example: a connection error before any row has loaded puts the connection text
                // on the error child. The same error later leaves the list in place and only shows
                // the toast.
                if (youTubeVideoDataList.isEmpty())
                    showError(getString(code == ErrorProcessor.CONNECTION_ERROR ? R.string.error_connection : R.string.error_server));
                setRefreshMenuLoading(false);
                refreshMode = false;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView is available here because onCreateView has returned. onRefresh is wired only
        // from this point, so loadFreshNews always finds swipeLayout set.
        swipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
        swipeLayout.shouldDelayChildPressedState();
        swipeLayout.setOnRefreshListener(this);
        // All four colours are the same, so the spinner stays one colour as it cycles.
        swipeLayout.setColorSchemeResources(R.color.main_green, R.color.main_green,
                R.color.main_green, R.color.main_green);
        swipeLayout.setSize(SwipeRefreshLayout.LARGE);
    }

    /**
     * Last step of the chain: the save command returns the videos, and they are shown.
     */
    private class SavePostReciever implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == BackgroundService.STATUS_FINISHED) {
                ArrayList<YouTubeVideoData> result = (ArrayList<YouTubeVideoData>) resultData.getSerializable("RESULT");
                showResult(result);
            }

            // A failed save stops the spinner and releases the guard, but leaves the current child
            // of the flipper as it is.
            if (resultCode == BackgroundService.STATUS_ERROR) {
                setRefreshMenuLoading(false);
                refreshMode = false;
            }
        }
    }

    /**
     * Middle step: receives the videos with their statistics and passes them to the save command.
     */
    private class StatisticReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == BackgroundService.STATUS_FINISHED) {
                ArrayList<YouTubeVideoData> result = (ArrayList<YouTubeVideoData>) resultData.getSerializable("RESULT");
                BackgroundService.request(ctx, state.savePostReciever, new YoutubeSavePostInDbCommand(result));
            }

            if (resultCode == BackgroundService.STATUS_ERROR) {
                if (youTubeVideoDataList.isEmpty())
                    showError(getString(resultData.getInt("CODE") == ErrorProcessor.CONNECTION_ERROR ? R.string.error_connection : R.string.error_server));
                setRefreshMenuLoading(false);
                refreshMode = false;
            }
        }
    }

    /**
     * An empty database falls back to loading the first page from the server in place of the
     * list; otherwise videos newer than the first stored post are requested.
     */
    private class LastPostReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == BackgroundService.STATUS_FINISHED) {
                ArrayList<YouTubeVideoData> result = (ArrayList<YouTubeVideoData>) resultData.getSerializable("RESULT");
                if (result.size() == 0) {
                    nextPageToken = null;
                    // The first page comes again, e.g. after the cache was cleared, and takes the
                    // place of the rows shown.
                    youTubeVideoDataList.clear();
                    videosAdapter.notifyDataSetChanged();
                    // loadNews sets the guard for the load it starts.
                    loadNews();
                    // Cleared after the request has gone out and before its result arrives on the
                    // handler, so the new first page is treated as a normal page and its token is
                    // stored.
                    refreshMode = false;
                } else {
                    YouTubeVideoData item = result.get(0);
                    // Re-enters the posts chain with refreshMode still set, so the list's existing
                    // page token is kept.
                    BackgroundService.request(ctx, state.postsReceiver, new YoutubeGetVideosAfter(item));
                }
            }
        }
    }

    /**
     * Created in onCreate on the main thread. Its Handler binds that thread's looper, so each
     * ResultReceiver delivers results there and the receivers can touch views and the list
     * directly.
     */
    private class ActivityState {
        DetachableResultReceiver postsReceiver;
        DetachableResultReceiver statisticReciever;
        DetachableResultReceiver savePostReciever;
        DetachableResultReceiver lastPostReciever;

        public ActivityState() {
            Handler handler = new Handler();
            postsReceiver = new DetachableResultReceiver(handler);
            statisticReciever = new DetachableResultReceiver(handler);
            savePostReciever = new DetachableResultReceiver(handler);
            lastPostReciever = new DetachableResultReceiver(handler);

        }

        /**
         * One receiver object per step. Each BackgroundService request names which of these gets
         * its result.
         */
        public void attach() {
            postsReceiver.setReceiver(new PostsRequestReceiver());
            statisticReciever.setReceiver(new StatisticReceiver());
            savePostReciever.setReceiver(new SavePostReciever());
            lastPostReciever.setReceiver(new LastPostReceiver());
        }

        /**
         * Clears the target of each of the four receivers.
         */
        public void detach() {
            postsReceiver.clearReceiver();
            statisticReciever.clearReceiver();
            savePostReciever.clearReceiver();
            lastPostReciever.clearReceiver();
        }
    }


    private class RefreshBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches the post by equals, marks the list entry as watched and writes it back at
            // the same index.
            if ("ru.tornevio.ACTION_SET_VIDEO_NEWS_READED".equals(intent.getAction())) {
                YouTubeVideoData postToUpdate = (YouTubeVideoData) intent.getSerializableExtra("post");
                if (postToUpdate != null && youTubeVideoDataList.contains(postToUpdate)) {
                    int index = youTubeVideoDataList.indexOf(postToUpdate);
                    YouTubeVideoData oldPost = (YouTubeVideoData) youTubeVideoDataList.get(index);
                    oldPost.setWatched(true);
                    youTubeVideoDataList.set(index, oldPost);
                    videosAdapter.notifyDataSetChanged();
                }
            }
            if ("ru.tornevio.ACTION_NEED_REFRESH_VIDEOS".equals(intent.getAction())) {
                // Another screen changed stored videos (favourite, watched), so the shown ones are
                // read again.
                try {
                    // ORMLite refresh re-reads each entry's fields in place from its row by id. An
                    // SQLException ends the loop with the remaining entries unread, and the
                    // adapter is notified either way.
                    YouTubeVideoDao youTubeVideoDao = OpenHelperManager.getHelper(ctx, DatabaseHelper.class).getYouTubeVideoDao();
                    for (Object item : youTubeVideoDataList) {
                        youTubeVideoDao.refresh((YouTubeVideoData) item);
                    }
                } catch (SQLException e) {
                    SLog.e(LOG_ID, e.getMessage());
                }
                videosAdapter.notifyDataSetChanged();
            }
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the items of the activity_main menu resource to the options menu.
        inflater.inflate(R.menu.activity_main, menu);
    }

    /**
     * The one place that releases the loading guard together with the swipe spinner. The null
     * check covers calls made before onActivityCreated.
     */
    private void setRefreshMenuLoading(boolean loading) {
        SLog.d("HITECH1", "setRefreshMenuLoading " + (loading ? "true" : "false"));
        loadingInProgress = loading;
        if (swipeLayout != null)
            swipeLayout.setRefreshing(loading);
    }


    /**
     * createOrUpdate updates the row whose id matches or inserts a new one, so toggling a stored
     * video rewrites its row.
     */
    private void saveInDB(final YouTubeVideoData newsData) throws SQLException {
        final DatabaseHelper helper = OpenHelperManager.getHelper(ctx, DatabaseHelper.class);
        final YouTubeVideoDao youTubeVideoDao = helper.getYouTubeVideoDao();
        youTubeVideoDao.createOrUpdate(newsData);
    }

    /**
     * Example: row 9 with banner keys 0, 3 and 8 starts at 8. Keys 0 and 3 are below 8, so the
     * result is 6; key 8 is not counted because only keys strictly below retVal count.
     */
    private int getPositionWithoutBannerData(int position) {
        // Уменьшаем порядковый номер на 1, чтобы учесть скрытый список доп информации
        int retVal = position - 1;
        int dif = 0;
        if (bannerMap != null) {
            SLog.d("HITECH", "bannerMap is not null");
            Iterator<Integer> it = bannerMap.keySet().iterator();
            Integer next;
            while (it.hasNext()) {
                next = it.next();
                if (next.intValue() < retVal) {
                    dif++;
                }
            }
        }
        retVal = retVal - dif;
        return retVal;
    }

    /**
     * Sent after each favourite toggle from the long-press dialog.
     */
    private void sendRefreshBroadcast() {
        Intent intent = new Intent("ru.tornevio.ACTION_NEED_REFRESH_FAVORITE");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Supplies the banner positions that the click handler uses to correct positions.
     */
    public void setBannerMap(HashMap<Integer, List<BannerData>> bannerMap) {
        this.bannerMap = bannerMap;
    }

    public HashMap<Integer, List<BannerData>> getBannerMap() {
        return bannerMap;
    }

    @Override
    public void onRefresh() {
        loadFreshNews();
    }
}
