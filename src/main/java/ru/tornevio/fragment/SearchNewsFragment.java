/*
 * Shows search results for a phrase taken from the hosting activity's "query" intent extra as a
 * paged list that loads more pages as it scrolls. onActivityCreated asks BackgroundService for the
 * total match count. CountTotalReceiver then hands the count to startRefreshPosts, which requests
 * the next page. PostsRequestReceiver passes each page to showResult, which appends it, inserts
 * banners, trims the tail and asks for comment counts. Every command reports back through a
 * DetachableResultReceiver held in ActivityState, so attach must run before any request and detach
 * on destroy. Local broadcasts and a stored notification counter can start a fresh count at any
 * time, and the ViewFlipper chooses between the list (child 0), the startup child (1) and the
 * empty-result text (2).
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.apps.iosched.util.DetachableResultReceiver;

import eu.branebex.labs.android.robotools.settings.RTPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import ru.tornevio.HitechApp;
import ru.tornevio.R;
import ru.tornevio.activity.ShowNewsActivity;
import ru.tornevio.adapter.SearchPostAdapter;
import ru.tornevio.command.ErrorProcessor;
import ru.tornevio.command.GetCommentsCountByIdsCommand;
import ru.tornevio.command.GetPostsContentCommand;
import ru.tornevio.command.GetPostsSearchCommand;
import ru.tornevio.command.GetSearchCountTotalCommand;
import ru.tornevio.command.dbcommand.RefreshAllPostsFromDbCommand;
import ru.tornevio.command.dbcommand.SavePostInDbCommand;
import ru.tornevio.data.BannerData;
import ru.tornevio.dialog.LongClickDialog;
import ru.tornevio.dto.PostDto;
import ru.tornevio.service.BackgroundService;
import ru.tornevio.util.SLog;
import ru.tornevio.util.TypefaceUtil;
import ru.tornevio.widget.PostListView;

public class SearchNewsFragment extends Fragment {

    /**
     * Page size sent with every GetPostsSearchCommand; it is also the divisor when turning a total
     * count into a page count and when working out how many trailing items showResult removes.
     */
    private static final int COUNT_POST_ON_PAGE = 10;
    private static final int SLIDER_POST_COUNT = 5;

    ///////Widjets
    private PostListView allPostsListView;
    private ArrayAdapter postsAdapter;
    /**
     * Child 0 holds the list, child 1 stays visible from onActivityCreated until a count or page
     * result arrives, and child 2 is used when the search has no matches.
     */
    private ViewFlipper flipper;

    private MenuItem refreshMenuItem;
    ////////Data
    private ArrayList allPosts;
    private Boolean localMode = true;

    private Integer localPagesCount = 0;
    /**
     * Number of the last page requested. It stays 0 until startRefreshPosts or loadBottomNews
     * increments it just before sending a request, so the first page requested is 1.
     */
    private Integer pagesCount;
    /**
     * Total match count from the most recent count result, saved by startRefreshPosts;
     * loadBottomNews turns it into a page count when deciding whether another page exists.
     */
    private Integer lastCountTotal;
    /**
     * Becomes true when the "refresh and show" broadcast arrives or when refreshByGCM finds
     * pending notifications. It changes the connection-error toast and decides whether
     * ComparePostWithDbReceiver asks for comment counts.
     */
    private Boolean freshNewsRequest;

    /**
     * The post whose long-click dialog is open; dialogClickListener acts on this object, not on
     * the clicked view.
     */
    private PostDto longClickPost;

    private LongClickDialog longClickDialog;

    /**
     * Maps a list position to candidate banners, one of which is picked at random each time
     * showResult runs; null means the list is shown without banners.
     */
    private HashMap<Integer, List<BannerData>> bannerMap;

    /**
     * Registered for two local actions in onCreate and unregistered in onDestroy.
     */
    private RefreshBroadcastReceiver receiver;

    private ActivityState state;

    /**
     * True until the first showResult. While it is true and no fresh request is pending, a
     * connection error on the count shows the local-mode message instead of the plain connection
     * error.
     */
    private Boolean startMode = true;

    ///InfiniteScroll
    private Boolean hasNextPost = true;

    //Ох, это очень плохой подход.
    //Нужно на каждую позицию накладывать размер (сколько перед ней баннеров) так как количество меняется
    //если без баннеров, то всегда ноль
    private boolean renderedWithBanners = true;

    /**
     * Guard read by loadBottomNews and written only by setRefreshMenuLoading.
     */
    private Boolean loadingInProgress;

    /**
     * Filled by fillPearls with three quote and author pairs; getPearl picks one of them.
     */
    public ArrayList<Object> pearls;

    /**
     * Read from the activity intent in onCreate and passed to every count and page command.
     */
    private String searchPhrase;


    /**
     * Takes no arguments because the search phrase comes from the activity's intent and not from
     * fragment arguments.
     */
    public static SearchNewsFragment newInstance() {
        SearchNewsFragment f = new SearchNewsFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receivers are attached before any BackgroundService request goes out, so results always
        // find a handler.
        state = new ActivityState();
        state.attach();

        allPosts = new ArrayList<Object>();
        pagesCount = 0;
        lastCountTotal = 0;
        freshNewsRequest = false;
        loadingInProgress = false;

        // Both actions lead to a new count request, handled by RefreshBroadcastReceiver.
        receiver = new RefreshBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ru.tornevio.ACTION_NEED_REFRESH_ALL_NEWS");
        filter.addAction("ru.tornevio.ACTION_NEED_REFRESH_ALL_NEWS_AND_SHOW");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);

        searchPhrase = getActivity().getIntent().getStringExtra("query");

        SLog.d("HITECH", "SearchNewsFragment phrase: " + searchPhrase);

    }

    /**
     * Example: lastCountTotal 23 gives 3 pages; with pagesCount 1 the method requests page 2. Once
     * pagesCount reaches 3, it shows the list and switches off further scroll loading.
     */
    private void loadBottomNews() {
        SLog.d("HITECH", "loadBottomNews");
        // This flag changes only through setRefreshMenuLoading. It is set while a page is on its
        // way, so the repeated scroll callbacks ask for it only once.
        if (loadingInProgress) {
            SLog.d("HITECH", "loadingInProgress");
            return;
        }
        // Uses the count saved by the last startRefreshPosts, not a fresh one.
        int totalPages = calculateTotalPages(lastCountTotal);

        if (pagesCount < totalPages) {
            pagesCount++;
            SLog.d("HITECH", "start background GetPostsCommand. Page: " + pagesCount);
            setRefreshMenuLoading(true);
            BackgroundService.request(getActivity(), state.postsReceiver, new GetPostsSearchCommand(searchPhrase, COUNT_POST_ON_PAGE, pagesCount));
        } else {
            // No page is left to fetch, so hasNextPost goes false and the onScroll listener stops
            // calling this method until onResume sets it true again.
            flipper.setDisplayedChild(0);
            setRefreshMenuLoading(false);
            hasNextPost = false;
            allPostsListView.showLoading(false);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After clearReceiver, results from commands that are still running no longer reach this
        // fragment's handler classes.
        state.detach();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        // Sets hasNextPost back to true on every resume; if all pages are already loaded, the next
        // loadBottomNews sets it false again without making a request.
        SLog.d("HITECH", "AllNewsFragment onResume");
        super.onResume();
        //Прикоратели для бесконечной ленты
        hasNextPost = true;
    }

    /**
     * Builds a new list on each call and drops any earlier one.
     */
    private void fillPearls() {
        pearls = new ArrayList<Object>();
        pearls.add(new pearlClass("Пока мудрец ищет правду, глупец ее уже нашел", "Бернард Вербер"));
        pearls.add(new pearlClass("Кто ищет — не заблуждается", "Аврелий Августин"));
        pearls.add(new pearlClass("Я не ищу, я - нахожу", "Сальвадор Дали"));
    }

    /**
     * Returns null for an empty list; otherwise picks a uniformly random index in the range 0 to
     * size - 1.
     */
    private pearlClass getPearl() {
        if (pearls.size() == 0) return null;
        Random randomGenerator = new Random();
        return (pearlClass) pearls.get(randomGenerator.nextInt(pearls.size()));
    }

    /**
     * Holds one quote and its author as public fields.
     */
    private class pearlClass {
        public String text;
        public String author;

        public pearlClass(String text, String author) {
            this.text = text;
            this.author = author;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_news_fragment, container, false);
        // Enables option-menu callbacks; onCreateOptionsMenu adds nothing.
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * View lookups happen here because getView() returns the layout inflated in onCreateView only
     * after that method has run.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SLog.d("HITECH", "onActivityCreated ЗАПУСТИЛОСЬ");
        allPostsListView = ((PostListView) getView().findViewById(R.id.all_news_fragment_list));
        // The adapter wraps allPosts itself, so each change to that list must be followed by
        // notifyDataSetChanged.
        postsAdapter = new SearchPostAdapter(getActivity(), allPosts);

        flipper = (ViewFlipper) getView().findViewById(R.id.all_news_view_flipper);

        TextView emptyTextSearch = (TextView) getView().findViewById(R.id.all_news_empty_search);

        emptyTextSearch.setText("По запросу '" + searchPhrase + "' ничего не найдено");
        emptyTextSearch.setTypeface(TypefaceUtil.get(getActivity(), TypefaceUtil.ROBOTO));

        // Shows child 1 until the count or the first page arrives and a receiver switches the
        // flipper.
        flipper.setDisplayedChild(1);

        allPostsListView.setAdapter(postsAdapter);
        allPostsListView.setOnItemClickListener(onItemListClick);
        allPostsListView.setOnItemLongClickListener(onItemListLongClick);

        //InfiniteScroll
        allPostsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last visible row is the adapter's last row. Example: first 15,
                // visible 5, total 20 meets the test. It fires on every scroll event at the
                // bottom, which is why loadBottomNews checks loadingInProgress.
                if (visibleItemCount > 0 && (firstVisibleItem + visibleItemCount) == totalItemCount) {
                    if (hasNextPage()) {
                        SLog.d("HITECH", "Scroll buttom");
                        loadBottomNews();
                    }
                }
            }
        });

        SLog.d("HITECH", "allPosts.size() " + allPosts.size());
        // Only an empty list starts the count. A view rebuilt over posts already loaded keeps them
        // and requests nothing.
        if (allPosts.size() == 0) {
            BackgroundService.request(getActivity(), state.countTotalReceiver, new GetSearchCountTotalCommand(searchPhrase));
        }
        // Can send a second count request when notifications are pending.
        refreshByGCM();
    }

    private boolean hasNextPage() {
        return hasNextPost;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /**
     * Groups the result receivers. All of them share one Handler created on the thread that builds
     * this object, which is the main thread in onCreate, so results are delivered there.
     */
    private class ActivityState {
        DetachableResultReceiver postsReceiver;
        DetachableResultReceiver countTotalReceiver;
        DetachableResultReceiver commentsCountReceiver;
        DetachableResultReceiver saveNewCommentsCountReceiver;
        DetachableResultReceiver comparePostWithDbReceiver;
        DetachableResultReceiver postsSaveInDbReceiver;
        DetachableResultReceiver refreshFragmentReceiver;
        DetachableResultReceiver postSaverReceiver;

        public ActivityState() {
            final Handler handler = new Handler();
            postsReceiver = new DetachableResultReceiver(handler);
            countTotalReceiver = new DetachableResultReceiver(handler);
            commentsCountReceiver = new DetachableResultReceiver(handler);
            saveNewCommentsCountReceiver = new DetachableResultReceiver(handler);
            comparePostWithDbReceiver = new DetachableResultReceiver(handler);
            postsSaveInDbReceiver = new DetachableResultReceiver(handler);
            refreshFragmentReceiver = new DetachableResultReceiver(handler);
            postSaverReceiver = new DetachableResultReceiver(handler);

            postsReceiver = new DetachableResultReceiver(handler);

        }

        /**
         * Gives each DetachableResultReceiver its handler class; commands sent before this call
         * would have nowhere to deliver results.
         */
        public void attach() {
            postsReceiver.setReceiver(new PostsRequestReceiver());
            countTotalReceiver.setReceiver(new CountTotalReceiver());
            commentsCountReceiver.setReceiver(new CommentsCountReceiver());
            saveNewCommentsCountReceiver.setReceiver(new SaveNewCommentsCountReceiver());
            comparePostWithDbReceiver.setReceiver(new ComparePostWithDbReceiver());
            postsSaveInDbReceiver.setReceiver(new PostsSaveInDbReceiver());
            refreshFragmentReceiver.setReceiver(new RefreshFragmentReceiver());
            postSaverReceiver.setReceiver(new PostSaverBroadcastReceiver());

        }

        public void detach() {
            postsReceiver.clearReceiver();
            countTotalReceiver.clearReceiver();
            commentsCountReceiver.clearReceiver();
            saveNewCommentsCountReceiver.clearReceiver();
            comparePostWithDbReceiver.clearReceiver();
            postsSaveInDbReceiver.clearReceiver();
            refreshFragmentReceiver.clearReceiver();
            postSaverReceiver.clearReceiver();
        }
    }

    /**
     * An error shows a toast for the two known codes, clears the loading state and shows the list.
     * A finished result with no posts stops scroll loading; any other finished result goes to
     * showResult.
     */
    private class PostsRequestReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_ERROR: {
                    switch (resultData.getInt("CODE")) {
                        case ErrorProcessor.CONNECTION_ERROR: {
                            Toast.makeText(getActivity(), getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
                            break;
                        }
                        case ErrorProcessor.SERVER_ERROR: {
                            Toast.makeText(getActivity(), getString(R.string.error_server), Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                    setRefreshMenuLoading(false);
                    flipper.setDisplayedChild(0);
                    break;
                }
                case BackgroundService.STATUS_FINISHED: {
                    SLog.d("HITECH", "PostsRequestReceiver");
                    ArrayList<PostDto> resultList = (ArrayList<PostDto>) resultData.getSerializable("RESULT");
                    SLog.d("HITECH", "STATUS_FINISHED background PostsRequestReceiver resultlistSize " + resultList.size());

                    // An empty page means the search has run out of results, so the footer loader
                    // is hidden and no more pages are requested.
                    if (resultList == null || resultList.isEmpty()) {
                        setRefreshMenuLoading(false);
                        hasNextPost = false;
                        allPostsListView.showLoading(false);
                        break;
                    }

                    showResult(resultList);

                    break;
                }
            }
        }


    }

    /**
     * A total of 0 shows the empty-result child. Any other total starts page loading through
     * startRefreshPosts, which also saves the total for later scroll loads.
     */
    private class CountTotalReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_ERROR: {
                    switch (resultData.getInt("CODE")) {
                        case ErrorProcessor.CONNECTION_ERROR: {
                            SLog.d("LOCAL", "connection error");
                            // Uses the local-mode wording only before the first page has been
                            // shown, and only when the request did not come from a forced refresh.
                            if (startMode && !freshNewsRequest) {
                                Toast.makeText(getActivity(), getString(R.string.error_connection_local_mode), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }
                        case ErrorProcessor.SERVER_ERROR: {
                            Toast.makeText(getActivity(), getString(R.string.error_server), Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                    flipper.setDisplayedChild(0);
                    break;
                }
                case BackgroundService.STATUS_FINISHED: {
                    SLog.d("HITECH", "CountTotalReceiver");
                    int countTotal = (Integer) resultData.getSerializable("RESULT");

                    if (countTotal == 0) {
                        flipper.setDisplayedChild(2);
                        break;
                    }

                    startRefreshPosts(countTotal);

                    MenuInflater inflater = getActivity().getMenuInflater();

                    break;
                }
            }
        }
    }

    /**
     * Errors are not shown to the user; the list is simply displayed. A finished result merges the
     * new comment counts into the posts on screen.
     */
    private class CommentsCountReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_ERROR: {
                    switch (resultData.getInt("CODE")) {
                        case ErrorProcessor.CONNECTION_ERROR: {
                            break;
                        }
                        case ErrorProcessor.SERVER_ERROR: {
                            break;
                        }
                    }
                    flipper.setDisplayedChild(0);
                    break;
                }
                case BackgroundService.STATUS_FINISHED: {
                    SLog.d("HITECH", "STATUS_FINISHED background CommentsCountReceiver");
                    List<PostDto> commentsCountList = (List<PostDto>) resultData.getSerializable("RESULT");
                    SLog.d("HITECH", "STATUS_FINISHED background CommentsCountReceiver commentsCountListSize " + commentsCountList.size());
                    refreshCommentCount(commentsCountList);
                    break;
                }
            }
        }
    }

    private class SaveNewCommentsCountReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_FINISHED: {
                    Boolean serializable = (Boolean) resultData.getSerializable("RESULT");
                    break;
                }
            }
        }
    }

    /**
     * Shows the list, and for forced refreshes asks for comment counts of the posts the result
     * returns.
     */
    private class ComparePostWithDbReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_ERROR: {
                    flipper.setDisplayedChild(0);
                    break;
                }
                case BackgroundService.STATUS_FINISHED: {
                    SLog.d("HITECH", "ComparePostWithDbReceiver");

                    ArrayList<PostDto> compareAndUpdatePosts = (ArrayList<PostDto>) resultData.getSerializable("RESULT");
                    SLog.d("HITECH", "STATUS_FINISHED background ComparePostWithDbReceiver resultListSize " + compareAndUpdatePosts.size());

                    flipper.setDisplayedChild(0);
                    if (freshNewsRequest) {
                        SLog.d("HITECH", "start startRefreshCommentCount");
                        startRefreshCommentCount(compareAndUpdatePosts);
                    }

                    break;
                }
            }
        }
    }


    /**
     * Only logs when the database save succeeds.
     */
    private class PostsSaveInDbReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_FINISHED: {
                    Boolean isSave = (Boolean) resultData.getSerializable("RESULT");

                    if (isSave) {
                        SLog.d("HITECH", "SSSSSAAAAVVVEEE");
                    }
                    break;
                }
            }
        }
    }


    /**
     * Replaces the contents of allPosts rather than the list object, so the adapter that wraps it
     * sees the new rows after the notify call.
     */
    private class RefreshFragmentReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_ERROR: {
                    flipper.setDisplayedChild(0);
                    break;
                }
                case BackgroundService.STATUS_FINISHED: {

                    ArrayList<PostDto> newAllPosts = (ArrayList<PostDto>) resultData.getSerializable("RESULT");

                    allPosts.clear();
                    allPosts.addAll(newAllPosts);
                    postsAdapter.notifyDataSetChanged();

                    break;
                }
            }
        }
    }

    private void savePostInDb(PostDto postWithContent) {
        // The result goes to PostsSaveInDbReceiver, which only logs it.
        BackgroundService.request(getActivity(), state.postsSaveInDbReceiver, new SavePostInDbCommand(postWithContent));

    }

    /**
     * Receives a post whose content was fetched by downloadAndSavePost; the post is saved only
     * when both the post and its content are present.
     */
    private class PostSaverBroadcastReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_FINISHED: {
                    PostDto serializable = (PostDto) resultData.getSerializable("RESULT");

                    if (serializable != null) {
                        if (serializable.getContent() != null) {
                            savePostInDb(serializable);
                        }
                    }

                    break;
                }
            }
        }
    }

    /**
     * Replaces the whole list with posts read from the database and then shows the list.
     */
    private class GetLocalPostsFromDbReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_FINISHED: {
                    ArrayList<PostDto> localPosts = (ArrayList<PostDto>) resultData.getSerializable("RESULT");
                    SLog.d("LOCAL", "finish " + localPosts.size());
                    if (localPosts != null) {
                        showLocalPosts(localPosts);
                    }
                    flipper.setDisplayedChild(0);

                    break;
                }
            }
        }
    }


    /**
     * Only forwards to showLocalSlidingPosts, which clears the loading state.
     */
    private class GetLocalSliderPostsFromDbReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_FINISHED: {
                    ArrayList<PostDto> localPosts = (ArrayList<PostDto>) resultData.getSerializable("RESULT");
                    SLog.d("LOCAL", "finish " + localPosts.size());
                    if (localPosts != null) {
                        showLocalSlidingPosts(localPosts);
                    }

                    break;
                }
            }
        }
    }


    /**
     * A plain refresh reloads the current posts from the database and asks for a new count. The
     * "and show" action records a statistics event, marks the request as fresh and asks only for
     * the count.
     */
    private class RefreshBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter accepts only the two actions compared below, so the action string is
            // never null here.
            final String s = intent.getAction();

            if (s.equals("ru.tornevio.ACTION_NEED_REFRESH_ALL_NEWS")) {
                refreshFragment();
            } else if (s.equals("ru.tornevio.ACTION_NEED_REFRESH_ALL_NEWS_AND_SHOW")) {
                HitechApp.sendUiEventGoogleStatistics("ForceRefreshNews");

                freshNewsRequest = true;
                BackgroundService.request(getActivity(), state.countTotalReceiver, new GetSearchCountTotalCommand(searchPhrase));

            }
        }
    }


    /**
     * Without a menu item only loadingInProgress changes, not the progress indicator.
     */
    private void setRefreshMenuLoading(boolean loading) {
        loadingInProgress = loading;
        if (refreshMenuItem != null) {
            // Loading hides the refresh item and shows the activity's indeterminate progress; the
            // other branch restores the icon, hides the progress and shows the item again.
            if (loading) {
                refreshMenuItem.setVisible(false);
                getActivity().setProgressBarIndeterminateVisibility(true);
            } else {
                refreshMenuItem.setIcon(R.drawable.ic_action_refresh);
                getActivity().setProgressBarIndeterminateVisibility(false);
                refreshMenuItem.setVisible(true);
            }
        }
    }

    /**
     * Appends one page of posts, re-inserts banners, trims extra items from the tail, refreshes
     * the list and then asks for the page's comment counts. The resultList.size() check below is a
     * second guard, since PostsRequestReceiver already handles empty pages.
     */
    private void showResult(List<PostDto> resultList) {
        SLog.d("HITECH", "showResult: " + resultList.size());
        // The first page shown ends start mode, so later count errors show the plain connection
        // message.
        startMode = false;

        if (resultList.size() == 0) {
            hasNextPost = false;
        } else {
            // Old banners are removed before anything is counted or new ones go in, so the counts
            // below are of posts only and repeated pages do not pile up banners. The indices in
            // bannerMap count from the banner-free list.
            deleteBannerData();
            // Counts posts only, because banners were just removed. Example: 10 posts on screen
            // and 10 new ones give 20.
            int totalsPosts = resultList.size() + allPosts.size();
            if (pagesCount == 0) {
                // Fallback used only while no page number is recorded: 25 posts give 2 pages,
                // because the cast drops the fraction.
                pagesCount = (int) ((double) totalsPosts / COUNT_POST_ON_PAGE);
            }
            SLog.d("HITECH", "pagesCount: " + pagesCount);

            // Number of items beyond full pages. Example: 20 posts with pagesCount 2 gives 0, and
            // 25 posts with pagesCount 2 gives 5. A negative value removes nothing.
            int deleteCount = totalsPosts - pagesCount * COUNT_POST_ON_PAGE;

            allPosts.addAll(resultList);

            // For each key that is a valid index and does not already hold a banner, inserts one
            // random banner there, which moves the items at that index and after it down by one.
            if (bannerMap != null) {
                renderedWithBanners = true;
                Set<Integer> keys = bannerMap.keySet();
                for (Integer i : keys) {
                    List<BannerData> bannerList = bannerMap.get(i);
                    Random random = new Random();
                    // Random choice among the banners listed for this position; the list for the
                    // key must not be empty, or nextInt throws.
                    BannerData bannerData = bannerList.get(random.nextInt(bannerList.size()));
                    if (allPosts.size() > i) {
                        if (!(allPosts.get(i) instanceof BannerData)) {
                            allPosts.add(i, bannerData);
                        }
                    }
                }
            } else {
                // With no banner map, getPositionWithoutBannerData leaves positions unchanged.
                renderedWithBanners = false;
            }

            // Both branches trim the tail; only the normal branch also switches to the list, while
            // a forced refresh waits for a later receiver to do that.
            if (freshNewsRequest) {
                SLog.d("HITECH", "freshNewsRequest: deleteCount " + deleteCount);
                deleteOlderPosts(deleteCount);
            } else {
                deleteOlderPosts(deleteCount);
                flipper.setDisplayedChild(0);
            }

            postsAdapter.notifyDataSetChanged();

            setRefreshMenuLoading(false);

            // Asks for comment counts only for the posts on the new page, not for the whole list.
            startRefreshCommentCount(resultList);
        }

    }


    /**
     * Replaces the list contents with database posts and drops any banners that were in it.
     */
    private void showLocalPosts(ArrayList<PostDto> localPosts) {
        allPosts.clear();
        allPosts.addAll(localPosts);

        SLog.d("LOCAL", "show result count " + allPosts.size());

        postsAdapter.notifyDataSetChanged();

        setRefreshMenuLoading(false);
    }

    private void showLocalSlidingPosts(ArrayList<PostDto> localPosts) {
        SLog.d("LOCAL", "showLocalSlidingPosts " + allPosts.size());

        setRefreshMenuLoading(false);
    }

    /**
     * Collects the post ids in list order; an empty input sends no request.
     */
    private void startRefreshCommentCount(List<PostDto> resultList) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < resultList.size(); i++) {
            PostDto PostInfo = resultList.get(i);
            ids.add(PostInfo.getId());
        }

        if (ids.size() != 0) {
            BackgroundService.request(getActivity(), state.commentsCountReceiver, new GetCommentsCountByIdsCommand(ids));
        }
    }


    /**
     * Finds each post by list equality (contains and indexOf) and only ever raises a comment
     * count. Example: on-screen count 3 and new count 5 sets 5 and marks the comments unread; a
     * new count of 2 leaves the post unchanged.
     */
    private void refreshCommentCount(List<PostDto> commentCountList) {
        SLog.d("HITECH", "refreshCommentCount" + allPosts.size());

        for (int i = 0; i < commentCountList.size(); i++) {

            PostDto newPostsInfo = commentCountList.get(i);
            if (allPosts.contains(newPostsInfo)) {
                int index = allPosts.indexOf(newPostsInfo);
                PostDto oldPost = (PostDto) allPosts.get(index);

                if (oldPost.getCommentCount() < newPostsInfo.getCommentCount()) {
                    oldPost.setCommentCount(newPostsInfo.getCommentCount());
                    oldPost.setIsReadingComment(false);
                }
            }

        }


        flipper.setDisplayedChild(0);
        postsAdapter.notifyDataSetChanged();
    }

    /**
     * Removes from the given list, in place, each post already present in allPosts, and returns
     * that same list.
     */
    private List<PostDto> deleteDuplicatePost(List<PostDto> resultList) {
        Iterator<PostDto> postIter = resultList.iterator();

        while (postIter.hasNext()) {
            PostDto currentPost = postIter.next();
            if (allPosts.contains(currentPost)) {
                SLog.i("HITECH", "Duplicated Post " + currentPost.getId());
                postIter.remove();
            }
        }

        return resultList;
    }

    /**
     * Removes every BannerData from allPosts in place and leaves posts in their order.
     */
    private void deleteBannerData() {
        Iterator<Object> postIter = allPosts.iterator();

        while (postIter.hasNext()) {
            Object currentPost = postIter.next();
            if (currentPost instanceof BannerData) {
                postIter.remove();
            }
        }
    }

    //TODO переделать. Не имеет смысла разделять по типам
    private void deleteOlderPosts(int countDelete) {
        for (int i = 0; i < countDelete; i++) {
            int index = allPosts.size();
            allPosts.remove(index - 1);
        }
    }

    //TODO выпилить это говно, переделать в нормальный json
    private int calculateTotalPages(int countTotal) {
        double countPerPage = ((double) (countTotal) / COUNT_POST_ON_PAGE);

        if (countPerPage > (int) countPerPage) {
            return (int) countPerPage + 1;
        }
        return (int) countPerPage;
    }

    /**
     * Requests the page after the last one requested, not page 1, and saves countTotal whether or
     * not a request is sent. When every page is already loaded it shows the list, or the empty
     * child if nothing was ever requested, and stops scroll loading.
     */
    private void startRefreshPosts(int countTotal) {
        SLog.d("HITECH", "startRefreshPosts");
        SLog.d("HITECH", "freshNewsRequest " + freshNewsRequest);
        int totalPages = calculateTotalPages(countTotal);

        if (pagesCount < totalPages) {
            pagesCount++;
            SLog.d("HITECH", "start background GetPostsCommand. Page: " + pagesCount);
            setRefreshMenuLoading(true);
            BackgroundService.request(getActivity(), state.postsReceiver, new GetPostsSearchCommand(searchPhrase, COUNT_POST_ON_PAGE, pagesCount));
        } else {
            flipper.setDisplayedChild(0);
            setRefreshMenuLoading(false);
            if (pagesCount == 0) {
                flipper.setDisplayedChild(2);
            }
            hasNextPost = false;
            allPostsListView.showLoading(false);
        }
        // Saved after the decision so that later loadBottomNews calls work from this total.
        lastCountTotal = countTotal;
    }

    private AdapterView.OnItemClickListener onItemListClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int realPosition = getPositionWithoutBannerData(position);

            // The list is read at the raw position, banners included, so the loading row at the
            // end gives null. A PostDto opens the reader and a BannerData opens its URL.
            Object obj = parent.getItemAtPosition(position);
            if (obj instanceof PostDto) {
                Intent intent = new Intent(getActivity(), ShowNewsActivity.class);
                // ShowNewsActivity gets the post id as a string under "POSTDTO", not the whole
                // object.
                intent.putExtra("POSTDTO", ((PostDto) obj).getId().toString());
                startActivity(intent);
            } else if (obj instanceof BannerData) {
                BannerData objBannerDto = (BannerData) obj;
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Opens the banner URL with ACTION_VIEW after reporting the click to both
                // statistics calls.
                i.setData(Uri.parse(objBannerDto.getUrl()));
                HitechApp.sendUiEventGoogleStatistics(("BannerClicked"), objBannerDto.getUrl());
                HitechApp.sendYandexStatistics("BannerClicked: " + objBannerDto.getUrl());
                startActivity(i);
            }
        }
    };

    /**
     * Subtracts the number of banner keys that lie strictly before the position. Example: keys 3
     * and 8 with position 10 give 8, and position 3 gives 3. Without banners, the position is
     * returned unchanged.
     */
    private int getPositionWithoutBannerData(int position) {
        int dif = 0;
        int realPosition = position;

        if (renderedWithBanners) {
            if (bannerMap != null) {
                Set<Integer> keys = bannerMap.keySet();
                for (Integer i : keys) {
                    if (i < realPosition) {
                        dif++;
                    }
                }
            }
        }
        return (realPosition - dif);
    }


    private AdapterView.OnItemLongClickListener onItemListLongClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            boolean click = false;

            // Only posts open the dialog. Returning false for banners and the loading row lets the
            // normal click handling proceed.
            Object obj = parent.getItemAtPosition(position);
            if (obj instanceof PostDto) {
                PostDto objPostDto = (PostDto) obj;
                // Stored so that dialogClickListener knows which post to change or share after the
                // dialog closes.
                longClickPost = objPostDto;
                longClickDialog = new LongClickDialog(getActivity(), longClickPost, dialogClickListener);
                longClickDialog.show();
                click = true;
            }
            return click;
        }
    };

    /**
     * Favorite flips the flag and saves the post, updates the matching list entry, refreshes the
     * list, tells favorite listeners, and fetches content if it is missing. Share sends the title
     * and URL as plain text.
     */
    public View.OnClickListener dialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dialog_long_click_linear_favorite: {
                    longClickPost.setIsFavorite(!longClickPost.getIsFavorite());
                    savePostInDb(longClickPost);

                    // Relies on longClickPost still being in allPosts; indexOf returns -1
                    // otherwise, and get then throws.
                    int index = allPosts.indexOf(longClickPost);
                    Object obj = allPosts.get(index);

                    if (obj instanceof PostDto) {
                        PostDto objPostDto = (PostDto) obj;
                        objPostDto.setIsFavorite(longClickPost.getIsFavorite());
                    }
                    postsAdapter.notifyDataSetChanged();
                    sendRefreshBroadcast();
                    // Posts without content are downloaded and then saved again through
                    // PostSaverBroadcastReceiver, so the favorite is stored with its content.
                    downloadAndSavePost(longClickPost);
                    longClickDialog.cancel();
                    break;
                }
                case R.id.dialog_long_click_linear_share: {
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, longClickPost.getTitle() + " " + longClickPost.getUrl() + " (via @sample_feed)");

                    startActivity(shareIntent);

                    //TODO доделать статистика
                    longClickDialog.cancel();
                    break;
                }
            }
        }
    };

    private void sendRefreshBroadcast() {
        // Sent through the local broadcast manager, so only receivers inside this app process get
        // it.
        Intent intent = new Intent("ru.tornevio.ACTION_NEED_REFRESH_FAVORITE");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void downloadAndSavePost(PostDto postDto) {
        // Posts that already have content are not fetched again.
        if (postDto.getContent() == null) {
            BackgroundService.request(getActivity(), state.postSaverReceiver, new GetPostsContentCommand(postDto));
        }
    }


    /**
     * Sends two independent requests: a database reload of the posts on screen and a new count.
     * Their results can arrive in either order.
     */
    private void refreshFragment() {
        SLog.d("HITECH", "REFRESH ALL NEWS");

        BackgroundService.request(getActivity(), state.refreshFragmentReceiver, new RefreshAllPostsFromDbCommand(allPosts));
        BackgroundService.request(getActivity(), state.countTotalReceiver, new GetSearchCountTotalCommand(searchPhrase));

    }

    /**
     * Public entry point for other components; it does the same work as the plain refresh
     * broadcast.
     */
    public void refreshList() {
        SLog.d("HITECH", "EXTERNAL CALL: REFRESH ALL NEWS");

        refreshFragment();
    }

    /**
     * Takes effect the next time showResult runs and in later position mapping; null turns banners
     * off.
     */
    public void setBannerMap(HashMap<Integer, List<BannerData>> bannerMap) {
        this.bannerMap = bannerMap;
    }

    public HashMap<Integer, List<BannerData>> getBannerMap() {
        return this.bannerMap;
    }

    /**
     * A positive stored notification count triggers one forced count request, and the counter is
     * then reset to 0 so the same notifications do not trigger it again.
     */
    private void refreshByGCM() {
        RTPrefs prefs = RTPrefs.getDefault(getActivity());
        int newsCount = prefs.getInt(R.string.pref_msg_notification_count, 0);

        if (newsCount > 0) {
            freshNewsRequest = true;
            BackgroundService.request(getActivity(), state.countTotalReceiver, new GetSearchCountTotalCommand(searchPhrase));
            prefs.setInt(R.string.pref_msg_notification_count, 0);
        }

    }
}
