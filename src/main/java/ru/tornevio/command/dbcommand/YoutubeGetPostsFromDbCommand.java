/*
 * Reads up to a given number of stored YouTube video rows, newest first by the published column,
 * and returns them. Each call gets the shared ORMLite helper, builds a descending query with a row
 * limit and runs it.
 */
package ru.tornevio.command.dbcommand;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONException;
import org.springframework.web.client.RestClientException;

import ru.tornevio.command.Command;
import ru.tornevio.data.YouTubeVideoData;
import ru.tornevio.db.DatabaseHelper;
import ru.tornevio.db.dao.YouTubeVideoDao;
import ru.tornevio.exception.InternetConnectionException;
import ru.tornevio.exception.RegistrationAndAuthException;
import ru.tornevio.exception.TransportException;

public class YoutubeGetPostsFromDbCommand implements Command<ArrayList<YouTubeVideoData>> {
    /**
     * Package-private field. The int passed to the constructor is widened to a Long.
     */
    Long count;
    public YoutubeGetPostsFromDbCommand(int count) {
        this.count = (long) count;
    }

    @Override
    public ArrayList<YouTubeVideoData> execute(Context context) throws SQLException, UnsupportedEncodingException, InternetConnectionException, JSONException, TransportException, RegistrationAndAuthException, RestClientException {
        DatabaseHelper databaseHelper =  OpenHelperManager.getHelper(context,DatabaseHelper.class);
        YouTubeVideoDao youTubeVideoDao = databaseHelper.getYouTubeVideoDao();
        QueryBuilder<YouTubeVideoData,Integer> queryBuilder = youTubeVideoDao.queryBuilder();
        // Passing false sorts descending, so the most recently published videos come first.
        queryBuilder.orderBy("published",false);

        // For example, a count of 10 returns at most ten rows. Fewer rows come back if fewer are
        // stored.
        queryBuilder.limit(count);
        // The cast relies on the runtime list being an ArrayList. Any other List type would throw
        // ClassCastException here.
        ArrayList<YouTubeVideoData> result =  (ArrayList<YouTubeVideoData>) youTubeVideoDao.query(queryBuilder.prepare());
        return result;
    }
}
