/*
 * Favorites screen built on the base news-list activity. On creation it sets up the action bar and
 * slider menu, finds the FavoriteFragment and starts a background fetch of banner JSON from
 * INFO_LINK. Resume and pause are reported to the Counter, and resume also reloads the inherited
 * sleep window and clears unread and news notifications. The fetched banners are grouped by
 * position and handed to the fragment on the main thread.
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
import ru.tornevio.fragment.FavoriteFragment;

public class FavoritesListActivity extends BasicNewsListActivity {

    public FavoritesListActivity(int titleRes) {
        super(titleRes);
    }

    /**
     * Android creates activities through a public no-argument constructor; this one passes 0 as
     * the title resource.
     */
    public FavoritesListActivity() {
        super(0);
    }

    FavoriteFragment favoriteFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, because requesting a window feature after content is
        // added raises an error.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);
        bar = getActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        initCustomActionBarWithTitle(R.string.favorite_tab_name);
        setActiveMenuItem(R.id.slider_menu_favorites);
        favoriteFragment = (FavoriteFragment) getFragmentManager().findFragmentById(R.id.fragment_favorite);
        downloadBanners();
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

    /**
     * The background step returns either the parsed list or the Exception it caught, and
     * onPostExecute tells them apart with instanceof. A banner that fails BannerData parsing is
     * logged and skipped. A non-object array element makes the cast fail, and that failure
     * replaces the whole result.
     */
    private void downloadBanners() {
        new AsyncTask(){
            @Override
            protected Object doInBackground(Object... objects) {
                Object result;
                try {
                    HttpClient client = new DefaultHttpClient();
                    StringBuilder url = new StringBuilder(INFO_LINK);

                    HttpGet get = new HttpGet(url.toString());
                    HttpResponse r = client.execute(get);
                    HttpEntity e = r.getEntity();
                    String data = EntityUtils.toString(e);
                    JSONArray array = new JSONArray(data);
                    List<BannerData> list = new LinkedList<>();
                    result = list;
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = (JSONObject) array.get(i);
                        try {
                            BannerData bd = new BannerData(object);
                            list.add(bd);

                        } catch (JSONException jsonEx) {
                            Log.e(TAG, jsonEx.getMessage());
                        }
                    }
                } catch (Exception e){
                    result = e;
                }
                return result;
            }
            @Override
            protected void onPostExecute(Object result) {
                // On failure the fragment's banners are left unchanged.
                if (result instanceof Exception) {
                    Log.e(TAG, ((Exception) result).getMessage());
                } else {
                    List<BannerData> bannerList = (List<BannerData>) result;
                    // Groups banners by getPosition(), keeping the fetched order within each
                    // group. For example, banners a, b, c at positions 2, 5, 2 give {2: [a, c], 5:
                    // [b]}.
                    HashMap<Integer,List<BannerData>> mapBanners = new HashMap<>();
                    for (BannerData bd : bannerList) {
                        if (mapBanners.containsKey(bd.getPosition())) {
                            List<BannerData> data = mapBanners.get(bd.getPosition());
                            data.add(bd);
                        } else {
                            List<BannerData> data = new LinkedList<>();
                            data.add(bd);
                            mapBanners.put(bd.getPosition(), data);
                        }
                    }
                    favoriteFragment.setBannerMap(mapBanners);
                }

            }
        }.execute();
    }
}
