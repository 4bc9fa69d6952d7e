/*
 * Hosts the video list screen: it creates the VideoFragment, sets the action bar title and selects
 * the video entry in the sliding menu. A background task fetches banner JSON, groups the banners
 * by position and hands the map to the fragment. onResume and onPause report to the metrics
 * counter, and onResume also clears pending unread notifications.
 */
package ru.tornevio.activity;

import android.app.ActionBar;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.yandex.metrica.Counter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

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
import ru.tornevio.data.BannerData;
import ru.tornevio.fragment.VideoFragment;

public class VideoListActivity extends BasicNewsListActivity {

    VideoFragment videoFragment;

    public VideoListActivity(int titleRes) {
        super(titleRes);
    }

    /**
     * The system creates activities through the no-argument constructor, which passes 0 as the
     * title resource to the base class.
     */
    public VideoListActivity() {
        super(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        bar = getActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        setActiveMenuItem(R.id.slider_menu_video);
        // Created before downloadBanners, so the fragment exists when onPostExecute delivers the
        // map.
        videoFragment = VideoFragment.newInstance();
        downloadBanners();
        initCustomActionBarWithTitle(R.string.video_tab_name);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Counter.sharedInstance().onResumeActivity(this);
        updateInitialSleepTime();
        HitechApp.getUnreadNotifications().clear();
        clearNewsNotifications();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Counter.sharedInstance().onPauseActivity(this);
    }

    private void downloadBanners() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... objects) {
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    // The endpoint can be overridden with the tornevio.banners system property;
                    // otherwise the built-in default is used.
                    StringBuilder videoUrl = new StringBuilder(System.getProperty("tornevio.banners", "http://banners.example/app/android.php"));
                    HttpGet httpMethod = new HttpGet(videoUrl.toString());
                    HttpResponse response = httpClient.execute(httpMethod);
                    HttpEntity httpEntity = response.getEntity();
                    String content = EntityUtils.toString(httpEntity);
                    JSONArray array = new JSONArray(content);
                    List<BannerData> bannerList = new LinkedList<BannerData>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = (JSONObject) array.get(i);
                        // A malformed banner object is logged and skipped, while a failed request
                        // or an invalid top-level array makes the whole task return its exception.
                        try {
                            bannerList.add(new BannerData(object));
                        } catch (JSONException jsonEx) {
                            Log.e(TAG, jsonEx.getMessage());
                        }
                    }
                    return bannerList;
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object o) {
                // On failure the error is only logged, and the fragment never receives a banner
                // map.
                if (o instanceof Exception) {
                    Log.e(TAG, ((Exception) o).getMessage());
                } else {
                    List<BannerData> bannerList = (List<BannerData>) o;
                    HashMap<Integer, List<BannerData>> mapBanners = new HashMap<Integer, List<BannerData>>();
                    // Groups the banners by position and keeps their response order. For example,
                    // banners a, b and c at positions 2, 5 and 2 give {2: [a, c], 5: [b]}.
                    for (BannerData bd : bannerList) {
                        if (mapBanners.containsKey(bd.getPosition())) {
                            List<BannerData> data = mapBanners.get(bd.getPosition());
                            data.add(bd);
                        } else {
                            List<BannerData> data = new LinkedList<BannerData>();
                            data.add(bd);
                            mapBanners.put(bd.getPosition(), data);
                        }
                    }
                    videoFragment.setBannerMap(mapBanners);
                }
            }
        }.execute();
    }
}
