/*
 * Upserts a batch of YouTube video records, matched by their idStr column rather than the numeric
 * id. For each item it queries rows whose idStr equals the item's. If one exists, four fields are
 * copied onto that stored record and it is saved. Otherwise the incoming item is saved as is. The
 * returned new list holds, in input order, the stored record for matched items and the input item
 * for new ones.
 */
package ru.tornevio.command.dbcommand;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.springframework.web.client.RestClientException;

import ru.tornevio.command.Command;
import ru.tornevio.data.YouTubeVideoData;
import ru.tornevio.db.DatabaseHelper;
import ru.tornevio.db.dao.YouTubeVideoDao;
import ru.tornevio.exception.InternetConnectionException;
import ru.tornevio.exception.RegistrationAndAuthException;
import ru.tornevio.exception.TransportException;
import ru.tornevio.util.SLog;

public class YoutubeSavePostInDbCommand implements Command<ArrayList<YouTubeVideoData>> {
    private ArrayList<YouTubeVideoData> data;

    public YoutubeSavePostInDbCommand(ArrayList<YouTubeVideoData> data) {
        this.data = data;
    }

    @Override
    public ArrayList<YouTubeVideoData> execute(Context context) throws SQLException, UnsupportedEncodingException, InternetConnectionException, JSONException, TransportException, RegistrationAndAuthException, RestClientException {
        DatabaseHelper databaseHelper =  OpenHelperManager.getHelper(context,DatabaseHelper.class);
        YouTubeVideoDao youTubeVideoDao = databaseHelper.getYouTubeVideoDao();
        ArrayList<YouTubeVideoData> result = new ArrayList<>();
        for (YouTubeVideoData item : data){
            // A new builder for each item keeps each where clause limited to one idStr.
            QueryBuilder<YouTubeVideoData,Integer> queryBuilder = youTubeVideoDao.queryBuilder();
            SLog.d("HITECH", "YoutubeSavePostInDbCommand " + item.getIdStr());
            PreparedQuery<YouTubeVideoData> preparedQuery = queryBuilder.where().eq("idStr",item.getIdStr()).prepare();
            List<YouTubeVideoData> existed =youTubeVideoDao.query(preparedQuery);
            // Only the first match is used. If several rows share an idStr, the others are left
            // unchanged.
            if (existed.size()!=0){
                YouTubeVideoData existed_data = existed.get(0);
                // Only views count, comments size, media group and title are refreshed. Every
                // other field of the stored row keeps its value.
                existed_data.setJsonViewsCount(item.getJsonViewsCount());
                existed_data.setJsonCommentsSize(item.getJsonCommentsSize());
                existed_data.setMediaGroupObj(item.getMediaGroupObj());
                existed_data.setTitle(item.getTitle());
                // The stored object carries its row's id, so createOrUpdate updates that row. The
                // status is checked only for logging.
                Dao.CreateOrUpdateStatus status = youTubeVideoDao.createOrUpdate(existed_data);
                if(status.isUpdated()){
                    SLog.d("HITECHE", "row with id "+existed_data.getId() +" updated");
                }
                result.add(existed_data);
            } else {
                // No row has this idStr, so the incoming item is written unchanged. createOrUpdate
                // decides between insert and update by the item's own id.
                Dao.CreateOrUpdateStatus status = youTubeVideoDao.createOrUpdate(item);
                if(status.isCreated()){
                    SLog.d("HITECHE", "row created");
                }
                // For a new video, the result holds the input object itself rather than a copy
                // read back.
                result.add(item);
            }
         }
        // The input list is not modified. Callers should use the returned list to get the stored
        // objects for matched videos.
        return result;
    }
}
