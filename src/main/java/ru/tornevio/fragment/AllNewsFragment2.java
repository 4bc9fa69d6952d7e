/*
 * Shows a paged news feed, optionally filtered by a tag, with a slider of recent posts as a list
 * header and banners mixed into the list. Each load sends a command to BackgroundService, and the
 * result comes back on one of the DetachableResultReceivers held by ActivityState. A load starts
 * by asking for the total post count; CountTotalReceiver stores it and startRefreshPosts compares
 * it with the list size or advances the page counter. Other receivers handle post lists, database
 * comparison, comment counts and slider posts. All of them share allPosts, which PostAdapter
 * displays and which holds PostDto items together with BannerData items. Banners are fetched once
 * on an AsyncTask and grouped by list position.
 */
package ru.tornevio.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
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
import android.widget.ArrayAdapter;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.viewpagerindicator.CirclePageIndicator;

import eu.branebex.labs.android.robotools.settings.RTPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.tornevio.HitechApp;
import ru.tornevio.R;
import ru.tornevio.activity.BaseSlidingMenuActivity;
import ru.tornevio.activity.ShowNewsSwipeActivity;
import ru.tornevio.adapter.CustomFragmentPagerAdapter;
import ru.tornevio.adapter.PostAdapter;
import ru.tornevio.command.ErrorProcessor;
import ru.tornevio.command.GetCommentsCountForAllCommand;
import ru.tornevio.command.GetCountTotalCommand;
import ru.tornevio.command.GetPostsContentCommand;
import ru.tornevio.command.GetXboxPostsCommand;
import ru.tornevio.command.dbcommand.ComparePostsFromServerAndDbCommand;
import ru.tornevio.command.dbcommand.GetLocalSliderPostsFromDbCommand;
import ru.tornevio.command.dbcommand.RefreshAllPostsFromDbCommand;
import ru.tornevio.command.dbcommand.SavePostInDbCommand;
import ru.tornevio.command.dbcommand.UpdateSlideInDb;
import ru.tornevio.data.BannerData;
import ru.tornevio.dialog.LongClickDialog;
import ru.tornevio.dto.PostDto;
import ru.tornevio.dto.SliderPostDto;
import ru.tornevio.service.BackgroundService;
import ru.tornevio.util.SLog;
import ru.tornevio.widget.CustomSwipeToRefresh;
import ru.tornevio.widget.PostListView;

/**
 * All news feed.
 */
public class AllNewsFragment2 extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Holds the result receivers; every BackgroundService request below passes one of its fields,
     * so it is created and attached first thing in onCreate.
     */
    private ActivityState state;
    /**
     * Page size for all page arithmetic: a total of 25 posts gives ceil(25 / 10.0) = 3 pages, and
     * a list trimmed to 2 pages keeps 20 posts.
     */
    private static final int COUNT_POST_ON_PAGE = 10;
    /**
     * Number of slider posts asked for, from the server and from the database alike.
     */
    private static final int SLIDER_POST_COUNT = 5;
    /**
     * Child indexes of the ViewFlipper passed to setDisplayedChild; GetLocalPostsFromDbReceiver
     * also shows child 3, which has no constant here.
     */
    private static final int SHOW_NEWS = 0;
    private static final int SHOW_PROGRESS = 1;
    private static final int SHOW_ERROR = 2;


    //Adapter
    private ArrayAdapter postsAdapter;
    /**
     * Replaced by a new adapter on every slider result, so it never holds stale slider posts.
     */
    private CustomFragmentPagerAdapter recentPostsAdapter;

    /**
     * Stays null until onActivityCreated, which is why setSwipeRefreshLoading checks it.
     */
    SwipeRefreshLayout swipeLayout;
    /**
     * Raw list mixing PostDto and BannerData items; PostAdapter wraps this same instance, so every
     * change to it must be followed by notifyDataSetChanged.
     */
    private ArrayList allPosts;
    private ViewFlipper flipper;
    private MenuItem refreshMenuItem;
    /**
     * Page counter for scroll paging; starts at 1, is raised in startRefreshPosts and sets how
     * many posts showResult keeps.
     */
    private Integer pagesCount;
    /**
     * Reset to 0 on every resume and set to allPosts.size() in startRefreshPosts, where a fresh
     * load compares it with the server total.
     */
    private Integer lastCountTotal;
    /**
     * Server total stored by CountTotalReceiver; null until the first count arrives, and
     * calculateTotalPages unboxes it.
     */
    private Integer TotalCount;
    /**
     * Cast from the host in onActivityCreated; setRefreshMenuLoading uses it, so it must not run
     * before then.
     */
    private BaseSlidingMenuActivity ctx;
    private CirclePageIndicator mIndicator;
    private ViewPager mPager;

    /**
     * True only when no tag filter is given; it decides whether the slider header exists and
     * whether list positions are shifted by one.
     */
    private Boolean showHeaderSlider;
    private View headerSlider;

    private PostListView allPostsListView;

    /**
     * Post last opened in the long-click dialog; dialogClickListener reads it.
     */
    private PostDto longClickPost;
    private LongClickDialog longClickDialog;

    /**
     * Receives read-state changes from other screens; registered in onCreate and unregistered in
     * onDestroy.
     */
    private UpdateIsReadableBroadcastReceiver receiver;

    /**
     * Keys are list indexes from BannerData.getPosition(), values are the candidate banners for
     * that index; null until the download finishes or setBannerMap is called.
     */
    private HashMap<Integer, List<BannerData>> bannerMap;



    //FLAG
    private Boolean freshNewsRequest;
    /**
     * Blocks loadBottomNews from starting a second request while one runs;
     * setRefreshMenuLoading(false) and the error paths clear it.
     */
    private Boolean loadingInProgress;
    /**
     * Cleared by the first successful count, which also empties allPosts.
     */
    private Boolean localMode = true;
    private Integer localPagesCount = 0;
    /**
     * Changed through setHasNextPost so the list's loading indicator stays in step with it.
     */
    private Boolean hasNextPost = true;
    /**
     * Set false by the error receivers and true again on resume, swipe and each successful count;
     * it chooses between server and database loading.
     */
    private Boolean hasInternetConnection = true;
    /**
     * Records whether the last showResult inserted banners, so getPositionWithoutBannerData
     * subtracts banner slots only then.
     */
    private boolean renderedWithBanners = true;
    /**
     * Tag filter from the TAG_NAME extra; when set, count requests carry it and no slider is
     * shown.
     */
    public String tagName = null;


    /**
     * From the LOAD_LOCAL extra; when true the first load and the slider read from the database. A
     * swipe refresh sets it back to false.
     */
    public Boolean loadLocal = false;


    public static AllNewsFragment2 newInstance(){
        AllNewsFragment2 fragment = new AllNewsFragment2();
        return fragment;
    }

    /**
     * Sets up state before any view exists: receivers are attached before any request can be sent,
     * then the adapter, the read-state receiver, the intent extras and the banner download.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        state = new ActivityState();
        state.attach();
        allPosts = new ArrayList<PostDto>();
        // The adapter is built on allPosts itself, so later additions, removals and sorting show
        // up after notifyDataSetChanged.
        postsAdapter = new PostAdapter(getActivity(), allPosts);
        // Starting at 1 means the pagesCount == 0 branch of showResult does not run on the first
        // load.
        pagesCount = 1;
        lastCountTotal = 0;
        freshNewsRequest = false;
        loadingInProgress = false;
        receiver = new UpdateIsReadableBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ru.tornevio.ACTION_SET_NEWS_READED");
        filter.addAction("ru.tornevio.ACTION_SET_NEWS_COMMENTS_READED");
        // Registered here and unregistered in onDestroy, so updates for read state are received
        // for the whole fragment lifetime, not only while it is visible.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
        tagName = getActivity().getIntent().getStringExtra("TAG_NAME");
        if(tagName != null) {
            showHeaderSlider = false;
        }else{
            showHeaderSlider = true;
        }
        loadLocal = getActivity().getIntent().getBooleanExtra("LOAD_LOCAL", false);
        // Runs asynchronously; bannerMap stays null until it finishes, so the first rendered page
        // may have no banners.
        downloadBanners();
    }

    @Override
    public void onStart() {
        // Page-view statistics are sent on every start, including returns from the detail screen.
        super.onStart();
        HitechApp.sendPageViewGoogleStatistics("/");
        HitechApp.sendYandexStatistics("/");
    }

    @Override
    public void onDestroy() {
        // Detaching clears the inner receivers, so results that arrive after destruction no longer
        // reach this fragment's handlers.
        super.onDestroy();
        state.detach();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    /**
     * Each resume restarts paging and asks for fresh news; the action-bar spinner is shown only
     * when the list already has posts, because an empty list shows the flipper's progress child
     * instead.
     */
    @Override
    public void onResume() {
        SLog.d("HITECH", "AllNewsFragment onResume");
        super.onResume();
        lastCountTotal = 0;
        setHasNextPost(true);
        hasInternetConnection = true;
        if(allPosts.size() != 0) {
            setRefreshMenuLoading(true);
        }
        loadFreshNews();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.all_news_fragment,container, false);
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must be a BaseSlidingMenuActivity, otherwise this cast throws.
        ctx = (BaseSlidingMenuActivity)getActivity();
        SLog.d("HITECH", "onActivityCreated ЗАПУСТИЛОСЬ");
        allPostsListView = (PostListView) getView().findViewById(R.id.all_news_fragment_list);
        flipper = (ViewFlipper) getView().findViewById(R.id.all_news_view_flipper);
        // The header is added before setAdapter below, which ListView requires on older Android
        // versions; it makes every list position one higher than the adapter index.
        if(showHeaderSlider){
            headerSlider = getActivity().getLayoutInflater().inflate(R.layout.recent_news_fragment, null);
            allPostsListView.addHeaderView(headerSlider, null, false);
        }


        // The layout view is a CustomSwipeToRefresh but is kept as a plain SwipeRefreshLayout.
        swipeLayout = (CustomSwipeToRefresh) getView().findViewById(R.id.swipe_container);

        swipeLayout.shouldDelayChildPressedState();
        swipeLayout.setOnRefreshListener(this);
        // The same color is given four times so the spinner shows one color only.
        swipeLayout.setColorSchemeResources(R.color.main_green, R.color.main_green, R.color.main_green, R.color.main_green);
        swipeLayout.setSize(SwipeRefreshLayout.LARGE);
        allPostsListView.setAdapter(postsAdapter);
        allPostsListView.setOnItemClickListener(onItemListClick);
        allPostsListView.setOnItemLongClickListener(onItemListLongClick);

        // Catch loadMore data
        allPostsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // True when the last visible row is the last row; totalItemCount includes the
                // header, so with a header and 20 posts the list holds 21 rows and
                // firstVisibleItem 15 with 6 visible rows gives 21 and starts a load.
                if (visibleItemCount > 0 &&  (firstVisibleItem + visibleItemCount == totalItemCount))
                {
                    // load more data
                    if(hasNextPage() && allPosts.size() != 0 ) {
                        SLog.d("HITECH", "Scroll buttom");
                        loadBottomNews();
                    }
                }
            }
        });

        // The slider exists only in the untagged feed.
        if(tagName == null) {
            refreshSliderPost();
        }
        SLog.d("HITECH", "allPosts.size() " + allPosts.size());
        // allPosts lives in the fragment, so when the view is rebuilt with posts already loaded,
        // no new load starts here.
        if(allPosts.size() == 0) {
            freshNewsRequest = false;
            SLog.d("HITECH", "start background GetCountTotalCommand");
            flipper.setDisplayedChild(SHOW_PROGRESS);

            if(loadLocal) {
                getPostsFromDb();
            } else {
                SLog.d("HITECH", "loadFreshNews from start");
                loadFreshNews();
            }
        }

        // Picks up news announced by push notifications while this screen was not showing.
        refreshByGCM();
    }

    /**
     * Starts a top-of-list load by requesting the total count; unlike loadBottomNews it does not
     * check loadingInProgress. When offline it only shows the list and stops the swipe spinner.
     */
    private void loadFreshNews() {
        SLog.d("HITECH", "loadFreshNews, hasInternetConnection " + (hasInternetConnection ? "true": "false"));
        if(!hasInternetConnection) {
            flipper.setDisplayedChild(SHOW_NEWS);
            setSwipeRefreshLoading(false);
        }else {
            SLog.d("HITECH", "loadFreshNews start load");
            loadingInProgress = true;
            freshNewsRequest = true;

            if(tagName == null) {
                BackgroundService.request(getActivity(), state.countTotalReceiver, new GetCountTotalCommand());
            }else{
                BackgroundService.request(getActivity(), state.countTotalReceiver, new GetCountTotalCommand(tagName));
            }
        }
    }

    /**
     * Called from the scroll listener, which fires many times while the end stays visible;
     * loadingInProgress lets only the first call through. Online it requests the count with
     * freshNewsRequest false, offline it goes to the database.
     */
    private void loadBottomNews() {
        if(hasInternetConnection) {
            if(!loadingInProgress) {
                SLog.d("HITECH", "loadBottomNews load from server");
                freshNewsRequest = false;
                loadingInProgress = true;
                if(tagName == null) {
                    BackgroundService.request(getActivity(), state.countTotalReceiver, new GetCountTotalCommand());
                }else{
                    BackgroundService.request(getActivity(), state.countTotalReceiver, new GetCountTotalCommand(tagName));
                }
            }
        }else {
            if(!loadingInProgress) {
                SLog.d("HITECH", "loadBottomNews - loading local");
                getPostsFromDb();
            }
        }
    }

    /**
     * The local flag wins over the connection flag; when offline and not in local mode, nothing is
     * requested.
     */
    private void refreshSliderPost(){
        if (loadLocal) {
            SLog.d("HITECH", "refreshSliderPost loadLocal");
            getSliderPostsFromDb();
        } else if (hasInternetConnection){
            SLog.d("HITECH", "refreshSliderPost get from server");
            BackgroundService.request(getActivity(), state.sliderPostReciever, new GetXboxPostsCommand(SLIDER_POST_COUNT));
        }
    }

    /**
     * Builds a new pager adapter for each result; the pager and indicator views are looked up once
     * and reused. An empty result hides the pager rather than showing an empty one.
     */
    private void showSliderResult(ArrayList<SliderPostDto> posts){
        if(tagName == null) {
            SLog.d("HITECH", "showSliderResult " + String.valueOf(posts.size()));
            SLog.d("HITECH", "showSliderResult: initial recentPostsAdapter ");
            recentPostsAdapter = new CustomFragmentPagerAdapter(getFragmentManager(), posts);
            // headerSlider is inflated only when showHeaderSlider is true, which happens exactly
            // when tagName is null, the same condition as the guard above.
            if(mPager == null){
                mPager = (ViewPager) headerSlider.findViewById(R.id.recent_news_pager);
            }
            mPager.setAdapter(recentPostsAdapter);
            recentPostsAdapter.notifyDataSetChanged();
            if(mIndicator == null) {
                mIndicator = (CirclePageIndicator) headerSlider.findViewById(R.id.recent_news_indicator);
            }
            mIndicator.setViewPager(mPager);

            if(posts.size() == 0) {
                mPager.setVisibility(View.GONE);
            }else{
                mPager.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Logs and returns the paging flag read by the scroll listener.
     */
    private boolean hasNextPage(){
        SLog.d("HITECH", "hasNextPost is " + (hasNextPost ? "true" : "false"));
        return hasNextPost;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        SLog.d("HITECH1", "onCreateOptionsMenu: loadingInProgress" + (loadingInProgress ? "true" : "false"));
        inflater.inflate(R.menu.activity_main,menu);
    }

    /**
     * Also writes loadingInProgress, so hiding the spinner lets the next scroll page load start.
     */
    private void setRefreshMenuLoading(boolean loading) {
        SLog.d("HITECH1", "setRefreshMenuLoading " + (loading ? "true" : "false"));
        loadingInProgress = loading;
        ctx.setActionBarProgressBarVisibility(loading);
    }

    /**
     * Guarded because loads can finish before onActivityCreated has set swipeLayout.
     */
    private void setSwipeRefreshLoading(boolean loading) {
        // swipeLayout is not set before onActivityCreated
        if(swipeLayout!=null) {
            swipeLayout.setRefreshing(loading);
        }
    }

    /**
     * Merges a server page into allPosts: removes all banners, appends and sorts the posts, puts
     * one banner back at each keyed index, trims the tail to pagesCount pages and refreshes the
     * adapter and spinners.
     */
    private void showResult(List<PostDto> resultList ) {
        SLog.d("HITECH", "showResult: " + resultList.size());
        // An empty page ends paging only for scroll loads; an empty fresh load only means nothing
        // new arrived.
        if(resultList.size() == 0) {
            SLog.d("HITECH", "hasNextPost false cause showResult resultList = 0");
            if(!freshNewsRequest) {
                setHasNextPost(false);
            }
            setRefreshMenuLoading(false);
            setSwipeRefreshLoading(false);
        } else {
            // Banners are stripped first, so the counts below are of posts only and
            // Collections.sort sees only posts. They are then put back at their keyed positions on
            // every render.
            deleteBannerData();
            // Counts posts only, since banners are removed just before.
            int totalsPosts = resultList.size() + allPosts.size();
            if (pagesCount == 0) {
                // Recomputes the page count from the posts on hand, for example 23 posts give
                // ceil(2.3) = 3 pages.
                pagesCount = (int) Math.ceil(totalsPosts / (double) COUNT_POST_ON_PAGE);
            }
            SLog.d("HITECH", "pagesCount: " + pagesCount);

            // Number of posts over the page limit, for example 27 posts with pagesCount 2 give 27
            // - 20 = 7; a zero or negative value makes deleteOlderPosts do nothing.
            int deleteCount = totalsPosts - pagesCount * COUNT_POST_ON_PAGE;
            allPosts.addAll(resultList);
            // Sorting the raw list relies on every remaining item being a PostDto that compares
            // with the others, which holds because banners were removed above.
            Collections.sort(allPosts);
            SLog.d("Banners", "Checking banners");
            if (bannerMap != null) {
                SLog.d("HITECH", "Show banners");
                renderedWithBanners = true;
                Set<Integer> keys = bannerMap.keySet();
                // HashMap keys come in no set order, and each insertion shifts every later item by
                // one, so the index a banner ends up at depends on which keys were handled before
                // it.
                for (Integer i : keys) {
                    List<BannerData> bannerList = bannerMap.get(i);
                    // Select one banner
                    Random random = new Random();
                    BannerData bannerData = bannerList.get(random.nextInt(bannerList.size()));
                    // A key is skipped when the list is too short (key 5 with 4 items) or when a
                    // banner already sits at that index.
                    if (allPosts.size() > i && !(allPosts.get(i) instanceof BannerData)) {
                        allPosts.add(i, bannerData);
                    }
                }
            } else {
                SLog.d("HITECH", "No banners");
                renderedWithBanners = false;
            }
            // Both branches trim the tail; only scroll loads switch the flipper here, while fresh
            // loads have their flipper set by the receivers.
            if (freshNewsRequest) {
                SLog.d("HITECH", "freshNewsRequest: deleteCount " + deleteCount);
                // deleteOlderPosts runs after the banners are inserted and removes the last items
                // of the list, whatever their type.
                deleteOlderPosts(deleteCount);
            } else {
                deleteOlderPosts(deleteCount);
                flipper.setDisplayedChild(SHOW_NEWS);
            }


            postsAdapter.notifyDataSetChanged();
            setRefreshMenuLoading(false);
            setSwipeRefreshLoading(false);
        }
    }

    // local rendering
    private void showLocalPosts(ArrayList<PostDto> localPosts) {
        if(localPosts.size() == 0) {
            loadingInProgress = false;
        } else {
            allPosts.addAll(localPosts);
            if(pagesCount * COUNT_POST_ON_PAGE > allPosts.size()) {
                SLog.d("HITECH",  "hasNextPost to false cause no local post" + localPosts.size() + ", allPostsSize: " + allPosts.size() +" and shold be: " + (localPagesCount * COUNT_POST_ON_PAGE));
                setHasNextPost(false);
            }
            SLog.d("HITECH", "showLocalPosts: incount " + localPosts.size()  + ", allPostsSize: " + allPosts.size() +" and shold be: " + (localPagesCount * COUNT_POST_ON_PAGE));
            postsAdapter.notifyDataSetChanged();
            loadingInProgress = false;
            setRefreshMenuLoading(false);
            if(freshNewsRequest) {
                setSwipeRefreshLoading(false);
            }
        }
    }

    /**
     * The slider is shown through the same path as server results; this also hides the action-bar
     * spinner and clears loadingInProgress.
     */
    private void showLocalSlidingPosts(ArrayList<SliderPostDto> localPosts) {
        SLog.d("LOCAL", "showLocalSlidingPosts " + localPosts.size());
        showSliderResult(localPosts);

        setRefreshMenuLoading(false);
    }


    /**
     * Asks for comment counts for as many items as allPosts holds, a count that includes any
     * banners.
     */
    private void startRefreshCommentCount(){
        //start get count
        BackgroundService.request(getActivity(), state.commentsCountReceiver, new GetCommentsCountForAllCommand(allPosts.size()));
    }

    /**
     * The result goes to PostsSaveInDbReceiver, which only logs it.
     */
    private void savePostInDb(PostDto postWithContent) {
        BackgroundService.request(getActivity(), state.postsSaveInDbReceiver, new SavePostInDbCommand(postWithContent));
    }


    /**
     * Matches server posts to list posts by equality and updates only when the count has grown,
     * for example 3 to 5: the new count is stored, the comments are marked unread and the post is
     * saved. A lower or equal count changes nothing.
     */
    private void refreshCommentCount(List<PostDto> commentCountList) {
            SLog.d("HITECH", "refreshCommentCount");
            for(int i = 0; i < commentCountList.size(); i++){
                PostDto newPostsInfo = commentCountList.get(i);
                if(allPosts.contains(newPostsInfo)){
                    int index = allPosts.indexOf(newPostsInfo);
                    PostDto oldPost = (PostDto) allPosts.get(index);
                    if(oldPost.getCommentCount() < newPostsInfo.getCommentCount()){
                        //new Comments in post
                        oldPost.setCommentCount(newPostsInfo.getCommentCount());
                        oldPost.setIsReadingComment(false);
                        //save in DB
                        savePostInDb(oldPost);
                    }
                }
            }
            flipper.setDisplayedChild(SHOW_NEWS);
            postsAdapter.notifyDataSetChanged();

    }


    /**
     * Removes from the given list, and returns that same list, every post already in allPosts;
     * removal goes through the iterator because removing from the list inside the loop would throw
     * ConcurrentModificationException.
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
     * Removes every banner from allPosts through the iterator, leaving only posts for the counting
     * and sorting in showResult.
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

    /**
     * Removes countDelete items from the end of the list; countDelete must not exceed the list
     * size, or remove(-1) throws.
     */
    private void deleteOlderPosts(int countDelete) {
        for (int i = 0; i < countDelete; i++) {
            int index = allPosts.size();
            allPosts.remove(index - 1);
        }
    }

    private void getPostsFromDb(){
        loadingInProgress = true;
        SLog.d("HITECH", "getPostsFromDb local page " + pagesCount);
    }

    private void getFreshPostsFromDb(){
        SLog.d("HITECH", "getFreshPostsFromDb");
    }

    /**
     * The result goes to GetLocalSliderPostsFromDbReceiver, which shows it in the slider.
     */
    private void getSliderPostsFromDb(){
        SLog.d("HITECH", "getSliderPostsFromDb()");
        BackgroundService.request(getActivity(), state.getLocalSliderPostsReceiver, new GetLocalSliderPostsFromDbCommand(SLIDER_POST_COUNT));
    }

    private Integer calculateTotalPages() {
        // Rounds up, so a total of 95 gives 10 pages and 100 also gives 10; TotalCount must be set
        // first, which CountTotalReceiver does before calling startRefreshPosts.
        return (int) Math.ceil(TotalCount / (double) COUNT_POST_ON_PAGE);
    }

    /**
     * Second step of every count request. For a fresh load, a server total that is not larger than
     * the list size means nothing new, so comment counts are refreshed and the spinners stop. For
     * paging, the page counter is raised while pages remain, otherwise paging ends.
     */
    private void startRefreshPosts(int countTotal){
        SLog.d("HITECH", "startRefreshPosts");

        // allPosts.size() includes any banners, so the comparison below is made against posts plus
        // banners.
        lastCountTotal = allPosts.size();
        if(freshNewsRequest) {
            SLog.d("HITECH", "startRefreshPosts: get new Posts");
            if(countTotal > lastCountTotal) {
                SLog.d("HITECH", "startRefreshPosts: try to get new posts");
            } else {
                SLog.d("HITECH", "startRefreshPosts: no more posts");
                startRefreshCommentCount();
                setRefreshMenuLoading(false);
                setSwipeRefreshLoading(false);
            }
        } else {
            int totalPages = calculateTotalPages();
            SLog.d("HITECH", "totalPages: " + totalPages);
            // With a total of 95 there are 10 pages: pagesCount 9 becomes 10, while pagesCount 10
            // ends paging.
            if (pagesCount < totalPages) {
                pagesCount++;
                SLog.d("HITECH", "start background GetPostsCommand. Page: " + pagesCount);
            } else {
                flipper.setDisplayedChild(SHOW_NEWS);
                setRefreshMenuLoading(false);
                setSwipeRefreshLoading(false);
                setHasNextPost(false);
                SLog.d("HITECH", "hasNextPost false cause startRefreshPosts pagesCount(" + pagesCount + ") < totalPages(" + totalPages + ")");
            }
        }

    }

    /**
     * Turns a list position into a post index by removing the header slot and one slot for each
     * banner key below it. Example: header shown, keys 3 and 8, tapped position 10 gives 9, both
     * keys are below 9, result 7. It counts keys rather than inserted banners.
     */
    private int getPositionWithoutBannerData(int position){
        SLog.d("HITECH", "getPositionWithoutBannerData, real position " +position);
        int realPosition = position;
        int dif = 0;
        if (showHeaderSlider){
            realPosition = realPosition - 1;
            SLog.d("HITECH", "getPositionWithoutBannerData showHeaderSlider realPosition = " + realPosition);
        }

        if (renderedWithBanners && bannerMap != null) {
            for (Integer i : bannerMap.keySet()) {
                // Check all keys to see how many banners was before
                SLog.d("HITECH", "getPositionWithoutBannerData bannerMap key = " + i);
                if (i < realPosition) {
                    dif++;
                }
            }
            SLog.d("HITECH", "getPositionWithoutBannerData renderedWithBanners diff = " + dif);
        }

        return realPosition- dif;
    }


    // Opens a post in ShowNewsSwipeActivity or a banner link
    private AdapterView.OnItemClickListener onItemListClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int pos = getPositionWithoutBannerData(position);
            if(showHeaderSlider){
                position = position - 1;
            }
            // A tap one past the last adapter item is mapped to the last item.
            if (position >= postsAdapter.getCount()){
                position = position - 1;
            }
            Object obj;
            try {
                obj = postsAdapter.getItem(position);
            }catch(ArrayIndexOutOfBoundsException e){
                return;
            }
            if(obj instanceof PostDto) {
                Intent intent = new Intent(getActivity(), ShowNewsSwipeActivity.class);
                // POSTS_COUNT carries TotalCount, which is null if no count has arrived yet.
                intent.putExtra("NEWS_EXTRA", pos);
                SLog.d("HITECH", "Preparing to start ShowNewsSwipeActivity activity. totalCount: " + String.valueOf(TotalCount));
                intent.putExtra("POSTS_COUNT", TotalCount);
                if(tagName != null) {
                    intent.putExtra("TAG_NAME", tagName);
                }
                getActivity().startActivity(intent);
            }else if(obj instanceof BannerData) {
                BannerData objBannerDto = (BannerData)obj;
                Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(objBannerDto.getUrl()));
                HitechApp.sendUiEventGoogleStatistics("BannerClicked", objBannerDto.getUrl());
                HitechApp.sendYandexStatistics("BannerClicked: " + objBannerDto.getUrl());

                startActivity(viewIntent);

            }
        }
    };

    /**
     * Applies the same header shift as the click handler; returns true only for posts, so long
     * presses on banners or the header are not consumed.
     */
    private AdapterView.OnItemLongClickListener onItemListLongClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            Object obj;
            try {
                if (showHeaderSlider) {
                    obj = postsAdapter.getItem(position-1);
                } else {
                    obj = postsAdapter.getItem(position);
                }
            } catch(IndexOutOfBoundsException e) {
                return false;
            }
            if (obj instanceof PostDto) {
                PostDto objPostDto = (PostDto)obj;
                longClickPost = objPostDto;

                longClickDialog = new LongClickDialog(getActivity(), longClickPost, dialogClickListener);
                longClickDialog.show();
                return true;
            }else{
                return false;
            }
        }
    };

    /**
     * Handles the two long-press dialog actions; both read longClickPost and close the dialog
     * afterwards.
     */
    public View.OnClickListener dialogClickListener = new View.OnClickListener(){
        public void onClick(View v){
            switch (v.getId()){
                case R.id.dialog_long_click_linear_share:
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    // The shared text is the title, the URL and a fixed attribution suffix.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, longClickPost.getTitle() + " " + longClickPost.getUrl() + " (via @news_app)");
                    startActivity(sendIntent);
                    longClickDialog.cancel();
                    break;
                case R.id.dialog_long_click_linear_favorite:
                    // change field
                    longClickPost.setIsFavorite(!longClickPost.getIsFavorite());
                    // update db
                    savePostInDb(longClickPost);
                    // update list
                    int index = allPosts.indexOf(longClickPost);
                    Object obj = allPosts.get(index);
                    if(obj instanceof PostDto) {
                        PostDto objPostDto = (PostDto)obj;
                        objPostDto.setIsFavorite(longClickPost.getIsFavorite());
                    }
                    postsAdapter.notifyDataSetChanged();
                    // Tells other screens, through a local broadcast, that the favorites have
                    // changed.
                    sendRefreshBroadcast();
                    // Fetches the full content only when the post has none;
                    // PostSaverBroadcastReceiver saves the post once the content arrives.
                    downloadAndSavePost(longClickPost);
                    longClickDialog.cancel();
                    break;
            }
        }
    };

    private void sendRefreshBroadcast(){
        Intent intent = new Intent("ru.tornevio.ACTION_NEED_REFRESH_FAVORITE");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Posts that already have content are not fetched again.
     */
    private void downloadAndSavePost(PostDto postDto){
        if(postDto.getContent() == null) {
            BackgroundService.request(getActivity(), state.postSaverReceiver, new GetPostsContentCommand(postDto));
        }
    }




    //refresh fragment after change in db
    private void refreshFragment() {
        // Reloads the current posts from the database through RefreshFragmentReceiver and, in
        // parallel, asks for the total count with the tag filter if one is set.
        SLog.d("HITECH", "REFRESH ALL NEWS");
        BackgroundService.request(getActivity(), state.refreshFragmentReceiver, new RefreshAllPostsFromDbCommand(allPosts));
        if(tagName == null) {
            BackgroundService.request(getActivity(), state.countTotalReceiver, new GetCountTotalCommand());
        }else{
            BackgroundService.request(getActivity(), state.countTotalReceiver, new GetCountTotalCommand(tagName));
        }
    }


    /**
     * Replaces the banner map used by the next showResult; a null argument throws at the size log
     * below.
     */
    public void setBannerMap(HashMap<Integer, List<BannerData>> bm) {
        SLog.d("Banners", "setBannerMap AllNewsFragment");
        bannerMap = bm;
        SLog.d("Banners", "setBannerMap bannerMap has " + bannerMap.size() + " items");
    }

    public HashMap<Integer, List<BannerData>> getBannerMap(){
        return bannerMap;
    }


    /**
     * Reads the number of pending notification news from preferences; when it is above zero, a
     * fresh count request is sent and the counter is reset to 0 so the same news triggers only one
     * reload.
     */
    private void refreshByGCM() {
        SLog.d("HITECH", "refreshByGCM");
        RTPrefs prefs  = RTPrefs.getDefault(getActivity());
        int newsCount  = prefs.getInt(R.string.pref_msg_notification_count, 0);
        if (newsCount > 0){
            freshNewsRequest = true;
            if (tagName == null) {
                BackgroundService.request(getActivity(), state.countTotalReceiver, new GetCountTotalCommand());
            } else {
                BackgroundService.request(getActivity(), state.countTotalReceiver, new GetCountTotalCommand(tagName));
            }
            SLog.d("HITECH", "refreshByGCM: reset counter");
            prefs.setInt(R.string.pref_msg_notification_count, 0);
        }
    }

    /**
     * A swipe always goes to the server: local mode is switched off, the connection is assumed to
     * be up again, and paging is re-enabled before the news and the slider reload.
     */
    @Override
    public void onRefresh() {
        SLog.d("HITECH", "onRefresh");
        loadLocal = false;
        hasInternetConnection = true;
        setHasNextPost(true);
        loadFreshNews();
        refreshSliderPost();
    }


    /**
     * Also shows or hides the list's loading indicator, so allPostsListView must already be set
     * when this is called.
     */
    public void setHasNextPost(Boolean set){
        hasNextPost = set;
        allPostsListView.showLoading(set);
    }


    /**
     * Shows slider posts read from the database; this is where every slider path ends, both after
     * server success and after failure.
     */
    private class GetLocalSliderPostsFromDbReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_FINISHED:
                    ArrayList<SliderPostDto> localPosts = (ArrayList<SliderPostDto>) resultData.getSerializable("RESULT");
                    SLog.d("LOCAL", "GetLocalSliderPostsFromDbReceiver " + localPosts.size());
                    if(localPosts != null){
                        showLocalSlidingPosts(localPosts);
                    }
                    break;
            }
        }
    }


    /**
     * On error shows flipper child 3. On success shows the posts; an empty result leaves local
     * mode, shows the error child and a toast when offline, and for a scroll load falls back to
     * the server.
     */
    private class GetLocalPostsFromDbReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_ERROR:
                    setRefreshMenuLoading(false);
                    flipper.setDisplayedChild(3);
                    break;
                case BackgroundService.STATUS_FINISHED:
                    ArrayList<PostDto> localPosts = (ArrayList<PostDto>) resultData.getSerializable("RESULT");
                    SLog.d("LOCAL", "GetLocalPostsFromDbReceiver finish " + localPosts.size());
                    if(localPosts != null && localPosts.size() != 0) {
                        showLocalPosts(localPosts);
                        flipper.setDisplayedChild(SHOW_NEWS);
                    }
                    if(localPosts == null || localPosts.size() == 0) {
                        localMode = false;
                        if (!hasInternetConnection) { // если при этом не подключено к интернету
                            Toast.makeText(getActivity(), getString(R.string.error_local_mode_no_posts), Toast.LENGTH_SHORT).show();
                            flipper.setDisplayedChild(SHOW_ERROR);
                        }
                        // Only a scroll load retries from the server; a fresh load just stops the
                        // action-bar spinner.
                        if (!freshNewsRequest) {
                            loadFreshNews();
                        } else {
                            setRefreshMenuLoading(false);
                        }
                    }
                    break;
            }
        }
    }



    /**
     * Handles save results, which are only logged.
     */
    private class PostsSaveInDbReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_FINISHED:
                    Boolean isSave = (Boolean)resultData.getSerializable("RESULT");
                    if(isSave){
                        SLog.d("HITECH", "SSSSSAAAAVVVEEE");
                    }
                    break;
            }
        }
    }


    /**
     * Replaces the whole list with the database copy; an empty list shows the error child rather
     * than an empty list.
     */
    private class RefreshFragmentReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_ERROR:
                    // Refresh error
                    flipper.setDisplayedChild(SHOW_NEWS);
                    break;
                case BackgroundService.STATUS_FINISHED:
                    ArrayList<PostDto> newAllPosts = (ArrayList) resultData.getSerializable("RESULT");
                    allPosts.clear();
                    allPosts.addAll(newAllPosts);
                    postsAdapter.notifyDataSetChanged();
                    if(allPosts.size() == 0 ) {
                        flipper.setDisplayedChild(SHOW_ERROR);
                    }else {
                        flipper.setDisplayedChild(SHOW_NEWS);
                    }
                    break;
            }
        }
    }


    /**
     * Runs after server posts have been merged into the database; for fresh loads it goes on to
     * refresh comment counts, and in both cases it shows the list.
     */
    private class ComparePostWithDbReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_ERROR:
                    flipper.setDisplayedChild(SHOW_NEWS);
                    // Clears the loading flag directly, since the action-bar spinner is not
                    // touched on this path.
                    loadingInProgress = false;
                    break;
                case BackgroundService.STATUS_FINISHED:
                    SLog.d("HITECH", "ComparePostWithDbReceiver");
                    ArrayList<PostDto> compareAndUpdatePosts = (ArrayList) resultData.getSerializable("RESULT");
                    SLog.d("HITECH", "STATUS_FINISHED background ComparePostWithDbReceiver resultListSize " + compareAndUpdatePosts.size());
                    if (freshNewsRequest) {
                        getFreshPostsFromDb();
                    } else {
                        getPostsFromDb();
                    }
                    flipper.setDisplayedChild(SHOW_NEWS);
                    if (freshNewsRequest) {
                        SLog.d("HITECH", "start startRefreshCommentCount");
                        startRefreshCommentCount();
                    }

                    break;
            }
        }
    }

    /**
     * Receives comment-count save results without acting on them.
     */
    private class SaveNewCommentsCountReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_FINISHED:
                    Boolean saved = (Boolean)resultData.getSerializable("RESULT");
                    break;
            }
        }
    }


    /**
     * Passes server comment counts to refreshCommentCount; a failure only marks the fragment
     * offline.
     */
    private class CommentsCountReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_ERROR:
                    hasInternetConnection = false;
                    break;
                case BackgroundService.STATUS_FINISHED:
                    SLog.d("HITECH", "STATUS_FINISHED background CommentsCountReceiver");
                    List<PostDto> commentsCountList = (List<PostDto>) resultData.getSerializable("RESULT");
                    SLog.d("HITECH", "STATUS_FINISHED background CommentsCountReceiver commentsCountListSize " + commentsCountList.size());

                    refreshCommentCount(commentsCountList);
                    break;
            }
        }
    }

    /**
     * First step of every online load. A server error ends paging; a connection error switches to
     * the database path. Success stores the total, leaves local mode and hands the total to
     * startRefreshPosts.
     */
    private class CountTotalReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_ERROR:
                   switch(resultData.getInt("CODE")) {
                       case ErrorProcessor.SERVER_ERROR:
                           // show info - update not available
                           Toast.makeText(getActivity(), getString(R.string.error_server), Toast.LENGTH_SHORT).show();
                           loadingInProgress = false;
                           // After a server error no further scroll pages are attempted until a
                           // resume or a swipe re-enables paging.
                           setHasNextPost(false);
                           break;
                       case ErrorProcessor.CONNECTION_ERROR:
                           SLog.d("LOCAL", "connection error");
                           Toast.makeText(getActivity(), getString(R.string.error_connection_local_mode), Toast.LENGTH_SHORT).show();
                           SLog.d("LOCAL", "getPostsFromDb");
                           if(freshNewsRequest) {
                               getFreshPostsFromDb();
                           } else {
                               getPostsFromDb();
                           }
                           break;
                   }
                    // Every failure marks the fragment offline, stops both spinners and reloads the
                    // slider from the database.
                    hasInternetConnection = false;
                    flipper.setDisplayedChild(SHOW_NEWS);
                    setRefreshMenuLoading(false);
                    setSwipeRefreshLoading(false);
                    getSliderPostsFromDb();
                    break;
                case BackgroundService.STATUS_FINISHED:
                    TotalCount = (Integer)resultData.getSerializable("RESULT");
                    SLog.d("HITECH", "CountTotalReceiver: totalCount: " + String.valueOf(TotalCount));
                    hasInternetConnection = true;
                    // The first successful count after local mode drops the posts loaded from the
                    // database, so they are not mixed with server pages.
                    if(localMode) {
                        localMode = false;
                        localPagesCount = 0;
                        allPosts.clear();
                    }
                    startRefreshPosts(TotalCount);
                    break;
            }
        }
    }

    // Receiver
    private class PostsRequestReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_ERROR:
                    switch(resultData.getInt("CODE")) {
                        case ErrorProcessor.SERVER_ERROR:
                            // show info - update not available
                            Toast.makeText(getActivity(), getString(R.string.error_server), Toast.LENGTH_SHORT).show();
                            break;
                        case ErrorProcessor.CONNECTION_ERROR:
                            Toast.makeText(getActivity(), getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    hasInternetConnection = false;
                    // refresh error
                    setRefreshMenuLoading(false);
                    getPostsFromDb();
                    flipper.setDisplayedChild(SHOW_NEWS);
                    break;
                case BackgroundService.STATUS_FINISHED:
                    SLog.d("HITECH", "PostsRequestReceiver");
                    ArrayList<PostDto> resultList = (ArrayList) resultData.getSerializable("RESULT");
                    SLog.d("HITECH", "STATUS_FINISHED background PostsRequestReceiver resultlistSize " + resultList.size());

                    if (resultList != null && !resultList.isEmpty()) {
                        //insert in db and compare
                        SLog.d("HITECH","start background ComparePostsFromServerAndDbCommand");
                        BackgroundService.request(getActivity(), state.comparePostWithDbReceiver, new ComparePostsFromServerAndDbCommand(resultList));

                    } else {
                        flipper.setDisplayedChild(SHOW_NEWS);
                        setRefreshMenuLoading(false);
                        SLog.d("HITECH", "hasNextPost false cause PostsRequestReceiver resultList is null");
                        // Same rule as in showResult: an empty page ends paging only for scroll
                        // loads.
                        if(!freshNewsRequest) {
                            setHasNextPost(false);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Server slider posts are first written to the database and then shown from there; an error or
     * an empty result reads the database straight away.
     */
    private class SliderPostsRequestReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_RUNNING:
                    SLog.d("HITECH", "start background Recent Posts STATUS_RUNNING");
                    break;
                case BackgroundService.STATUS_ERROR:
                    hasInternetConnection = false;
                    getSliderPostsFromDb();
                    break;
                case BackgroundService.STATUS_FINISHED:
                    SLog.d("HITECH", "start background Recent Posts STATUS_FINISHED");
                    ArrayList<SliderPostDto> resultList = (ArrayList) resultData.getSerializable("RESULT");
                    if (resultList != null && !resultList.isEmpty()) {
                        SLog.d("HITECH", "sliderPosts: has posts. updating in db");
                        BackgroundService.request(getActivity(), state.compareSliderPostWithDbReceiver, new UpdateSlideInDb(resultList));

                    } else {
                        SLog.d("HITECH", "sliderPosts: resultList is null. Calling getSliderPostsFromDb");
                        getSliderPostsFromDb();
                    }
                    break;
            }
        }
    }

    /**
     * After the database update the slider is always reloaded from the database, so it shows the
     * stored data rather than the raw server list.
     */
    private class CompareSliderPostWithDbReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_FINISHED:
                    SLog.d("HITECH", "STATUS_FINISHED background CompareSliderPostWithDbReceiver");
                    ArrayList<SliderPostDto> sliderPosts = (ArrayList) resultData.getSerializable("RESULT");
                    getSliderPostsFromDb();
                    break;
            }
        }
    }

    /**
     * Groups the twelve DetachableResultReceivers that carry BackgroundService results. All of
     * them share one Handler made on the thread that builds this object, which is the main thread
     * in onCreate, so results run on the UI thread.
     */
    private class ActivityState {
        DetachableResultReceiver postsReceiver;
        DetachableResultReceiver countTotalReceiver;
        DetachableResultReceiver commentsCountReceiver;
        DetachableResultReceiver saveNewCommentsCountReceiver;
        DetachableResultReceiver comparePostWithDbReceiver;
        DetachableResultReceiver postsSaveInDbReceiver;
        DetachableResultReceiver refreshFragmentReceiver;
        DetachableResultReceiver getLocalPostsReceiver;
        DetachableResultReceiver postSaverReceiver;
        DetachableResultReceiver sliderPostReciever;
        DetachableResultReceiver compareSliderPostWithDbReceiver;
        DetachableResultReceiver getLocalSliderPostsReceiver;

        public ActivityState() {
            // A Handler made with no arguments binds to the current thread's Looper.
            Handler handler = new Handler();
            postsReceiver = new DetachableResultReceiver(handler);
            countTotalReceiver = new DetachableResultReceiver(handler);
            commentsCountReceiver = new DetachableResultReceiver(handler);
            saveNewCommentsCountReceiver = new DetachableResultReceiver(handler);
            comparePostWithDbReceiver = new DetachableResultReceiver(handler);
            postsSaveInDbReceiver = new DetachableResultReceiver(handler);
            refreshFragmentReceiver = new DetachableResultReceiver(handler);
            getLocalPostsReceiver = new DetachableResultReceiver(handler);
            postSaverReceiver = new DetachableResultReceiver(handler);
            sliderPostReciever = new DetachableResultReceiver(handler);
            compareSliderPostWithDbReceiver = new DetachableResultReceiver(handler);
            getLocalSliderPostsReceiver = new DetachableResultReceiver(handler);

        }

        /**
         * Links each transport receiver to a new handler object; requests sent before this call
         * would find no handler set.
         */
        public void attach() {
            postsReceiver.setReceiver(new PostsRequestReceiver());
            countTotalReceiver.setReceiver(new CountTotalReceiver());
            commentsCountReceiver.setReceiver(new CommentsCountReceiver());
            saveNewCommentsCountReceiver.setReceiver(new SaveNewCommentsCountReceiver());
            comparePostWithDbReceiver.setReceiver(new ComparePostWithDbReceiver());
            postsSaveInDbReceiver.setReceiver(new PostsSaveInDbReceiver());
            refreshFragmentReceiver.setReceiver(new RefreshFragmentReceiver());
            getLocalPostsReceiver.setReceiver(new GetLocalPostsFromDbReceiver());
            // Content fetched for a favorite post arrives here and is saved through
            // PostSaverBroadcastReceiver.
            postSaverReceiver.setReceiver(new PostSaverBroadcastReceiver());
            sliderPostReciever.setReceiver(new SliderPostsRequestReceiver());
            compareSliderPostWithDbReceiver.setReceiver(new CompareSliderPostWithDbReceiver());
            getLocalSliderPostsReceiver.setReceiver(new GetLocalSliderPostsFromDbReceiver());
        }

        /**
         * Clears every handler link so results arriving after onDestroy no longer reach this
         * fragment.
         */
        public void detach() {
            postsReceiver.clearReceiver();
            countTotalReceiver.clearReceiver();
            commentsCountReceiver.clearReceiver();
            saveNewCommentsCountReceiver.clearReceiver();
            comparePostWithDbReceiver.clearReceiver();
            postsSaveInDbReceiver.clearReceiver();
            refreshFragmentReceiver.clearReceiver();
            getLocalPostsReceiver.clearReceiver();
            postSaverReceiver.clearReceiver();
            sliderPostReciever.clearReceiver();
            compareSliderPostWithDbReceiver.clearReceiver();
            getLocalSliderPostsReceiver.clearReceiver();
        }
    }


    /**
     * Saves a fetched post only when it came back with content.
     */
    private class PostSaverBroadcastReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_FINISHED:
                    PostDto postWithContent = (PostDto) resultData.getSerializable("RESULT");
                    if(postWithContent!=null && postWithContent.getContent() != null) {
                        savePostInDb(postWithContent);
                    }
                    break;
            }
        }
    }

    /**
     * Applies read and comments-read flags sent by other screens to the matching list entry, found
     * by equality; the adapter is refreshed after any broadcast, whether or not a post matched.
     */
    private class UpdateIsReadableBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("ru.tornevio.ACTION_SET_NEWS_READED".equals(action)) {
                PostDto postToUpdate = (PostDto) intent.getSerializableExtra("post");
                if (postToUpdate != null) {
                    if(allPosts.contains(postToUpdate)) {
                        //update field in all posts
                        int index = allPosts.indexOf(postToUpdate);
                        PostDto oldPost = (PostDto) allPosts.get(index);
                        oldPost.setIsReading(true);
                        // The entry read from the list is written back at the same index.
                        allPosts.set(index, oldPost);
                    }
                }
            }
            if("ru.tornevio.ACTION_SET_NEWS_COMMENTS_READED".equals(action)) {
                PostDto postToUpdate = (PostDto) intent.getSerializableExtra("post");
                if (postToUpdate != null) {
                    if(allPosts.contains(postToUpdate)) {
                        //update field in all posts
                        int index = allPosts.indexOf(postToUpdate);
                        PostDto oldPost = (PostDto) allPosts.get(index);
                        oldPost.setIsReadingComment(true);
                        allPosts.set(index, oldPost);
                    }
                }
            }
            postsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Downloads the banner list over HTTP in the background and, on the UI thread, groups it by
     * position into a new map. Example: banners at positions 3, 3 and 8 give {3: [a, b], 8: [c]}.
     */
    private void downloadBanners(){
        AsyncTask downloadBanners = new AsyncTask(){

            @Override
            protected Object doInBackground(Object... objects) {
                SLog.d("Banners", "Downloading banners");
                try{
                    HttpClient httpclient = new DefaultHttpClient();
                    StringBuilder sb = new StringBuilder("https://adv.newsfeed.example/app/android.php");
                    HttpGet httpget = new HttpGet(sb.toString());
                    HttpResponse response = httpclient.execute(httpget);
                    HttpEntity entity = response.getEntity();
                    String string = EntityUtils.toString(entity);
                    JSONArray array = new JSONArray(string);
                    List<BannerData> list = new LinkedList<BannerData>();
                    JSONObject object;
                    for(int i=0; i<array.length(); i++){
                        // A non-object element makes this cast throw, and the outer catch then
                        // fails the whole download; entries that are objects but fail to parse are
                        // skipped one by one.
                        object = (JSONObject) array.get(i);
                        try {
                            list.add(new BannerData(object));
                        }catch(JSONException ex){
                            SLog.e("Banners", ex.getMessage());
                        }
                    }
                    return list;
                }catch(Exception ex){
                    // Any failure is returned as the result so onPostExecute can tell it apart
                    // from a list.
                    return ex;
                }
            }

            @Override
            protected void onPostExecute(Object o) {
                // On failure only the message is logged, and any earlier banner map stays in
                // place.
                if(o instanceof Exception){
                SLog.e("Banners", ((Exception)o).getMessage());
                }else{
                    List<BannerData> list = (List<BannerData>) o;
                    SLog.d("Banners", "There are(is) " + list.size() + " banners");
                    HashMap<Integer, List<BannerData>> bannerMap = new HashMap<Integer, List<BannerData>>();
                    for(BannerData bd : list){
                        if(bannerMap.containsKey(bd.getPosition())){
                            List<BannerData> data = bannerMap.get(bd.getPosition());
                            data.add(bd);
                        }else{
                            List<BannerData> data = new LinkedList<BannerData>();
                            data.add(bd);
                            bannerMap.put(bd.getPosition(), data);
                        }
                    }
                    SLog.d("Banners", "There are(is) " + bannerMap.size() + " banners after processing");
                    // Qualified because the local map has the same name; the new map replaces the
                    // old one whole and takes effect on the next showResult.
                    AllNewsFragment2.this.bannerMap = bannerMap;
                }
            }
        };

        downloadBanners.execute();
    }
}
