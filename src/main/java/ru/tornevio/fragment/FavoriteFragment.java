/*
 * Shows the user's favorite posts and videos in a pull-to-refresh list. It reloads them from the
 * database through BackgroundService on every resume and on each local refresh broadcast. Replies
 * come back through the DetachableResultReceiver wrappers in ActivityState, which onCreate
 * attaches and onDestroy clears. showResult fills two lists: favoritePosts backs the adapter and
 * may get banners inserted, while cleanPosts holds only the loaded items and is handed to the
 * swipe activity on a tap. A pull asks for fresh comment counts post by post, and a long press
 * opens a dialog that can unfavorite or share the item.
 */
package ru.tornevio.fragment;

import android.app.Dialog;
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;

import ru.tornevio.R;
import ru.tornevio.activity.ShowFavoritesSwipeActivity;
import ru.tornevio.adapter.CombinedAdapter;
import ru.tornevio.command.ErrorProcessor;
import ru.tornevio.command.GetCommentsCountForOnePostCommand;
import ru.tornevio.command.dbcommand.GetFavoritePostsFromDbCommand;
import ru.tornevio.command.dbcommand.SavePostInDbCommand;
import ru.tornevio.data.BannerData;
import ru.tornevio.data.YouTubeVideoData;
import ru.tornevio.db.DatabaseHelper;
import ru.tornevio.db.dao.YouTubeVideoDao;
import ru.tornevio.dialog.LongClickDialog;
import ru.tornevio.dialog.LongClickVideoDialog;
import ru.tornevio.dto.IData;
import ru.tornevio.dto.PostDto;
import ru.tornevio.service.BackgroundService;
import ru.tornevio.util.SLog;

public class FavoriteFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Tag used when a video save in the dialog throws SQLException.
     */
    public final String LOG_ID = "FavoriteFragment";
    /**
     * Captured in onCreate; saveInDB needs it to obtain the ORMLite helper.
     */
    private Context ctx;
    private ActivityState state;
    /**
     * Adapter-backed list: loaded items plus any inserted banners, so adapter positions index this
     * list.
     */
    private ArrayList<IData> favoritePosts;
    /**
     * Same loaded items in the same sorted order but never with banners, so positions here are
     * what the swipe activity expects.
     */
    private ArrayList<IData> cleanPosts;
    /**
     * Key is the list index where a banner goes, value the candidates one is picked from at
     * random; null means no banners.
     */
    private HashMap<Integer, List<BannerData>> bannerMap;
    private ViewFlipper flipper;
    private MenuItem refreshMenuItem;
    /**
     * Both flags are set by CommentsCountReceiver and reset at the start of each pull.
     */
    private Boolean connectionError = false;
    private Boolean serverError = false;
    /**
     * Kept so that a rebuilt options menu can restore the spinner state.
     */
    private boolean loadingInProgress = false;
    private ListView actualListView = null;
    private CombinedAdapter favoritePostsAdapter;
    private Dialog longClickDialog;
    /**
     * The item last long-pressed, read later by dialogClickListener when a dialog button is hit.
     */
    private Object longClickPost;
    private RefreshBroadcastReceiver receiver;
    private View headerView;

    @Override
    public void onRefresh() {
        boolean requested = false;
        // Each pull tells of its own errors only.
        connectionError = false;
        serverError = false;
        if (favoritePosts.size() > 0) {
            for (int i = 0; i < favoritePosts.size(); i++) {
                Object obj = favoritePosts.get(i);
                if (obj instanceof PostDto) {
                    PostDto data = (PostDto) obj;
                    // One request per post, and every reply goes to CommentsCountReceiver. Banners
                    // and videos are skipped.
                    BackgroundService.request(getActivity(), state.commentsCountReceiver, new GetCommentsCountForOnePostCommand(data.getId()));
                    requested = true;
                }
            }
        }
        // With no post in the list no reply will come to stop the spinner.
        if (!requested) {
            setRefreshMenuLoading(false);
        }
    }

    /**
     * Assigned in onActivityCreated; still null before that, which is why setRefreshMenuLoading
     * checks it.
     */
    SwipeRefreshLayout swipeLayout;

    /**
     * Groups the four result wrappers; all share one Handler made on the thread that builds the
     * state (onCreate), so replies are delivered on that thread.
     */
    private class ActivityState {
        DetachableResultReceiver favoritePostsReceiver;
        DetachableResultReceiver commentsCountReceiver;
        DetachableResultReceiver saveNewCommentsCountReceiver;
        DetachableResultReceiver postsSaveInDbReceiver;

        public ActivityState() {
            Handler handler = new Handler();
            favoritePostsReceiver = new DetachableResultReceiver(handler);
            commentsCountReceiver = new DetachableResultReceiver(handler);
            saveNewCommentsCountReceiver = new DetachableResultReceiver(handler);
            postsSaveInDbReceiver = new DetachableResultReceiver(handler);
        }

        /**
         * onCreate calls this right after construction, before any request uses these wrappers, so
         * no reply arrives while they are unbound.
         */
        public void attach() {
            favoritePostsReceiver.setReceiver(new FavoritePostsReceiver());
            commentsCountReceiver.setReceiver(new CommentsCountReceiver());
            saveNewCommentsCountReceiver.setReceiver(new SaveNewCommentsCountReceiver());
            postsSaveInDbReceiver.setReceiver(new PostsSaveInDbReceiver());
        }

        /**
         * Run from onDestroy so replies that come after the fragment is gone are not delivered to
         * handlers that touch its views.
         */
        public void detach() {
            favoritePostsReceiver.clearReceiver();
            commentsCountReceiver.clearReceiver();
            saveNewCommentsCountReceiver.clearReceiver();
            postsSaveInDbReceiver.clearReceiver();
        }
    }

    /**
     * Handles the favorites load. On error it only flips back to the list page, keeping whatever
     * was shown; other result codes are ignored.
     */
    private class FavoritePostsReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_ERROR: {
                    flipper.setDisplayedChild(0);
                    break;
                }
                case BackgroundService.STATUS_FINISHED: {
                    // The service puts the loaded list under "RESULT" as a Serializable; the cast
                    // is unchecked.
                    List<IData> resultList = (List<IData>) resultData.getSerializable("RESULT");
                    showResult(resultList);
                    break;
                }
            }
        }
    }

    /**
     * Gets one reply per post asked for in onRefresh; any reply, success or error, stops the
     * spinner, so it stops at the first one.
     */
    private class CommentsCountReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_ERROR: {
                    // The error kind travels under "CODE"; any other code sets no flag.
                    switch (resultData.getInt("CODE")) {
                        case ErrorProcessor.CONNECTION_ERROR: {
                            connectionError = true;
                            break;
                        }
                        case ErrorProcessor.SERVER_ERROR: {
                            serverError = true;
                            Toast.makeText(getActivity(), getString(R.string.error_server), Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                    // The error path still redraws the list so counts already updated by earlier
                    // replies show.
                    setRefreshMenuLoading(false);
                    trySaveInDbAndUpdateAdapter();
                    break;
                }
                case BackgroundService.STATUS_FINISHED: {
                    // Only the count of this object is used; it is matched to the shown entry by
                    // refreshCommentCount.
                    PostDto postDtoWithNewCommentCount = (PostDto) resultData.getSerializable("RESULT");
                    refreshCommentCount(postDtoWithNewCommentCount);
                    setRefreshMenuLoading(false);
                    break;
                }
            }
        }
    }

    /**
     * Finds the shown entry equal to the reply through indexOf, which relies on PostDto.equals,
     * and copies the new count into it in place. If the list was reloaded and the post is gone,
     * index is -1 and the reply is dropped. Example: list [banner, post 42] and a reply for post
     * 42 give index 1.
     */
    private void refreshCommentCount(PostDto postDtoWithNewCommentCount) {
        SLog.d("HITECH", "refreshCommentCount ");
        int index = favoritePosts.indexOf(postDtoWithNewCommentCount);
        SLog.d("HITECH", "refreshCommentCount index" + index);

        if (index != -1) {
            Object obj = favoritePosts.get(index);
            if (obj instanceof PostDto) {
                PostDto postDto = (PostDto) obj;
                postDto.setCommentCount(postDtoWithNewCommentCount.getCommentCount());
                trySaveInDbAndUpdateAdapter();
            }
        }
    }

    /**
     * Writes nothing to the database: it toasts only when a server error was seen without a
     * connection error, then redraws the list from favoritePosts.
     */
    private void trySaveInDbAndUpdateAdapter() {
        SLog.d("HITECH", "Comments update!!!");
        if (!connectionError && serverError) {
            Toast.makeText(getActivity(), getString(R.string.error_server), Toast.LENGTH_SHORT).show();
        }
        favoritePostsAdapter.notifyDataSetChanged();
    }

    /**
     * On success it asks the all-news screen to refresh, whatever boolean came back; error replies
     * are ignored.
     */
    private class SaveNewCommentsCountReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_FINISHED: {
                    Boolean result = (Boolean) resultData.getSerializable("RESULT");
                    sendRefreshBroadcast();
                    break;
                }
            }
        }
    }

    /**
     * Registered in onCreate for the favorites refresh action; each broadcast triggers a fresh
     * database load.
     */
    private class RefreshBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshFragment();
        }
    }

    /**
     * Replies to savePostInDb; only a true result makes the all-news screen refresh.
     */
    private class PostsSaveInDbReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_FINISHED: {
                    Boolean isSave = (Boolean) resultData.getSerializable("RESULT");
                    if (isSave) {
                        sendRefreshBroadcast();
                    }
                    break;
                }
            }
        }
    }

    public FavoriteFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = getActivity();
        // The state must exist and be attached before onResume sends the first request.
        state = new ActivityState();
        state.attach();
        cleanPosts = new ArrayList<IData>();
        favoritePosts = new ArrayList<IData>();
        // The adapter wraps favoritePosts itself, so changing that list and calling
        // notifyDataSetChanged is enough to update the view.
        favoritePostsAdapter = new CombinedAdapter(getActivity(), favoritePosts);

        receiver = new RefreshBroadcastReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ru.tornevio.ACTION_NEED_REFRESH_FAVORITE");
        // Local broadcasts stay inside this app's process; other screens send this action to make
        // this list reload.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        state.detach();
        // Paired with the registration in onCreate, so the receiver does not outlive the fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        // Flipper pages as used here: 0 the list, 1 loading, 2 empty. Loading stays up until
        // FavoritePostsReceiver answers.
        flipper.setDisplayedChild(1);
        // Reloads on every resume so favorites changed in other screens appear.
        BackgroundService.request(getActivity(), state.favoritePostsReceiver, new GetFavoritePostsFromDbCommand());
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.favorite_fragment, null);
        // Without this the fragment's onCreateOptionsMenu would not be called.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LinearLayout dataView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.favorite_notice, null);

        // Views are looked up here because getView() only returns the layout once onCreateView has
        // finished.
        flipper = (ViewFlipper) getView().findViewById(R.id.favorite_view_flipper);
        actualListView = (ListView) getView().findViewById(R.id.favorite_fragment_list);

        actualListView.setAdapter(favoritePostsAdapter);

        swipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
        swipeLayout.shouldDelayChildPressedState();
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.main_green,
                R.color.main_green,
                R.color.main_green,
                R.color.main_green);
        swipeLayout.setSize(SwipeRefreshLayout.LARGE);

        actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {

                // The adapter position includes banners, so the item is read from the adapter, not
                // from cleanPosts.
                Object obj = favoritePostsAdapter.getItem(position);
                // A banner opens its URL in whichever app handles ACTION_VIEW and never reaches
                // the swipe activity.
                if (obj instanceof BannerData) {
                    BannerData objBannerDto = (BannerData) obj;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(objBannerDto.getUrl()));
                    startActivity(i);
                    return;
                }

                // Banners shift adapter positions, so the tapped item is found in cleanPosts by
                // reference. Example: a banner at 0 and a tap on adapter position 2 give pos 1. If
                // nothing matches, pos stays 0.
                int pos = 0;
                for (int i = 0; i < cleanPosts.size(); i++) {
                    IData data = cleanPosts.get(i);
                    if (data == obj) {
                        pos = i;
                        break;
                    }
                }

                Intent i = new Intent(getActivity(), ShowFavoritesSwipeActivity.class);
                // Hands over the banner-free list together with the start position so swiping
                // follows the shown order.
                i.putExtra("EXTRA_DATA_LIST", cleanPosts);
                i.putExtra("EXTRA_LIST_POS", pos);
                startActivity(i);
            }
        });

        actualListView.setOnItemLongClickListener(onItemListLongClick);
    }

    /**
     * Opens a dialog only for posts and videos; for any other item it returns false, so the long
     * press is not consumed.
     */
    private AdapterView.OnItemLongClickListener onItemListLongClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
            longClickPost = favoritePostsAdapter.getItem(position);
            if (longClickPost instanceof PostDto) {
                longClickDialog = new LongClickDialog(getActivity(), (PostDto) longClickPost, dialogClickListener);
                longClickDialog.show();
                return true;
            } else if (longClickPost instanceof YouTubeVideoData) {
                longClickDialog = new LongClickVideoDialog(getActivity(), (YouTubeVideoData) longClickPost, dialogClickListener);
                longClickDialog.show();
                return true;
            }

            return false;
        }
    };

    /**
     * Shared by both dialog kinds and dispatched on the id of the clicked view; longClickPost
     * decides which cast applies.
     */
    public View.OnClickListener dialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dialog_long_click_linear_favorite: {
                    if (longClickPost instanceof PostDto) {
                        PostDto postDto = (PostDto) longClickPost;
                        // Flips the flag, which on this screen turns the favorite off. Posts go to
                        // the database through the background service; videos are written at once
                        // on this thread by saveInDB.
                        postDto.setIsFavorite(postDto.getIsFavorite() ? false : true);
                        savePostInDb(postDto);
                    } else {
                        YouTubeVideoData data = (YouTubeVideoData) longClickPost;
                        data.setFavorite(data.getFavorite() ? false : true);

                        try {
                            saveInDB(data);
                        } catch (SQLException e) {
                            SLog.e(LOG_ID, e.getMessage());
                        }
                    }
                    // The item is taken out of the shown list at once; refreshFragment then
                    // reloads favorites from the database.
                    int index = favoritePosts.indexOf(longClickPost);

                    favoritePosts.remove(index);
                    favoritePostsAdapter.notifyDataSetChanged();

                    // The videos screen is told to refresh because a video's favorite flag may
                    // have changed.
                    sendRefreshVideosBroadcast();
                    refreshFragment();
                    longClickDialog.cancel();
                    break;
                }
                case R.id.dialog_long_click_linear_share: {
                    if (longClickPost instanceof PostDto) {
                        PostDto postDto = (PostDto) longClickPost;
                        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, postDto.getTitle() + " " + postDto.getUrl() + " (via @Hi_News_ru)");
                        startActivity(shareIntent);
                    } else {
                        YouTubeVideoData data = (YouTubeVideoData) longClickPost;
                        // The shared link is built from the video's id string.
                        String videoUrl = String.format("http://www.youtube.com/watch?v=%s", data.getIdStr());
                        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, data.getTitle() + " " + videoUrl + " (via @Hi_News_ru)");
                        startActivity(shareIntent);
                    }
                    longClickDialog.cancel();
                    break;
                }
            }
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        SLog.d("HITECH1", "onCreateOptionsMenu: loadingInProgress" + (loadingInProgress ? "true" : "false"));
        inflater.inflate(R.menu.activity_main, menu);
        // The menu can be rebuilt during a pull; this puts the spinner back in step with
        // loadingInProgress.
        if (loadingInProgress) {
            setRefreshMenuLoading(true);
        }
    }

    /**
     * Always stores the flag; the spinner is only touched once swipeLayout exists.
     */
    private void setRefreshMenuLoading(boolean loading) {
        SLog.d("HITECH1", "setRefreshMenuLoading " + (loading ? "true" : "false"));
        loadingInProgress = loading;
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(loading);
        }
    }

    /**
     * Unlike onResume, this does not switch to the loading page, so the current list stays visible
     * until the reply.
     */
    private void refreshFragment() {
        SLog.d("HITECH", "REFRESH_FAVORITE");
        BackgroundService.request(getActivity(), state.favoritePostsReceiver, new GetFavoritePostsFromDbCommand());
    }

    private void sendRefreshBroadcast() {
        Intent intent = new Intent("ru.tornevio.ACTION_NEED_REFRESH_ALL_NEWS");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void sendRefreshVideosBroadcast() {
        Intent intent = new Intent("ru.tornevio.ACTION_NEED_REFRESH_VIDEOS");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void savePostInDb(PostDto postWithContent) {
        BackgroundService.request(getActivity(), state.postsSaveInDbReceiver, new SavePostInDbCommand(postWithContent));
    }

    public static FavoriteFragment newInstance() {
        FavoriteFragment fragment = new FavoriteFragment();
        return fragment;
    }

    /**
     * Sorts the results by IData's natural order and copies them into both lists. Then, for each
     * bannerMap key smaller than the list size whose slot is not already a banner, it inserts a
     * randomly chosen banner there. Example: 5 posts and {2: [a, b]} give 6 entries with a or b at
     * index 2; a key of 7 is skipped. Each insert shifts later entries, so the HashMap's key order
     * affects where later banners land.
     */
    private void showResult(List<IData> resultList) {
        flipper.setDisplayedChild(0);
        favoritePosts.clear();
        cleanPosts.clear();
        Collections.sort(resultList);
        favoritePosts.addAll(resultList);
        cleanPosts.addAll(resultList);


        if (bannerMap != null) {
            Set<Integer> keys = bannerMap.keySet();

            for (Integer i : keys) {
                List<BannerData> bannerList = bannerMap.get(i);
                Random random = new Random();
                BannerData bannerData = bannerList.get(random.nextInt(bannerList.size()));
                if (favoritePosts.size() > i) {

                    if (!(favoritePosts.get(i) instanceof BannerData))
                        favoritePosts.add((int) i, bannerData);
                }
            }
        }
        // Banners need the list to be longer than their key, so an empty result stays empty and
        // shows the empty page.
        if (favoritePosts.size() == 0) {
            flipper.setDisplayedChild(2);
        }
        favoritePostsAdapter.notifyDataSetChanged();
    }

    /**
     * Writes the video synchronously. The helper is released in finally so that ORMLite's
     * reference count stays balanced even when createOrUpdate throws.
     */
    private void saveInDB(YouTubeVideoData entity) throws SQLException {
        DatabaseHelper dbHelper = OpenHelperManager.getHelper(ctx, DatabaseHelper.class);
        try {
            YouTubeVideoDao youTubeVideoDao = dbHelper.getYouTubeVideoDao();
            youTubeVideoDao.createOrUpdate(entity);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * The map takes effect at the next showResult; the list already shown is left as it is.
     */
    public void setBannerMap(HashMap<Integer, List<BannerData>> listHashMap) {
        this.bannerMap = listHashMap;
    }

    public HashMap<Integer, List<BannerData>> getBannerMap() {
        return bannerMap;
    }
}
