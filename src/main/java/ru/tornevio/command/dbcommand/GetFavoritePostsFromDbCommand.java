/*
 * Collects every favorite item into one mixed list: posts first, then YouTube videos. Each is
 * queried where is_favorite is true. The list is typed Object, so callers must check each
 * element's type before use.
 */
package ru.tornevio.command.dbcommand;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;

import ru.tornevio.command.Command;
import ru.tornevio.data.YouTubeVideoData;
import ru.tornevio.db.DatabaseHelper;
import ru.tornevio.db.dao.PostDao;
import ru.tornevio.db.dao.YouTubeVideoDao;
import ru.tornevio.dto.PostDto;

public class GetFavoritePostsFromDbCommand implements
		Command<ArrayList<Object>> {

	/**
	 * Column name used in both queries, so both entity tables need a column with exactly this
	 * name.
	 */
	private static final String IS_FAVORITE_FIELD = "is_favorite";

	@Override
	public ArrayList<Object> execute(Context context) throws SQLException {
		PostDao dao = getDao(context);
		YouTubeVideoDao daoVid = getDaoVid(context);
		ArrayList<Object> favoritePostsList = new ArrayList<Object>();
		
		QueryBuilder<PostDto, Integer> statementBuilder = dao .queryBuilder();
		statementBuilder.where().eq(IS_FAVORITE_FIELD, true);
		// Posts are added before videos, so the list holds all posts, then all videos; neither
		// query sets an order within its group.
		favoritePostsList.addAll(dao.query(statementBuilder.prepare()));
		
		QueryBuilder<YouTubeVideoData, Integer> statementBuilderVid = daoVid .queryBuilder();
		statementBuilderVid.where().eq(IS_FAVORITE_FIELD, true);
		// With no favorites in either table, an empty list is returned, not null.
		favoritePostsList.addAll(daoVid.query(statementBuilderVid.prepare()));
		
		return favoritePostsList;
	}
	

	private PostDao getDao(Context context) throws SQLException {
		DatabaseHelper helper = OpenHelperManager.getHelper(context,DatabaseHelper.class);
		return helper.getPostDao();
	}
	
	private YouTubeVideoDao getDaoVid(Context context) throws SQLException {
		DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		return helper.getYouTubeVideoDao();
	}

}
