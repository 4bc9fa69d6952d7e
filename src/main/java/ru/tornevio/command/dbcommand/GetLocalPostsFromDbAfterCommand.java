/*
 * Reads stored posts dated strictly after a given date, newest first and at most count rows. When
 * tagName is set, only posts whose tags text contains it are read.
 */
package ru.tornevio.command.dbcommand;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;

import ru.tornevio.command.Command;
import ru.tornevio.db.DatabaseHelper;
import ru.tornevio.db.dao.PostDao;
import ru.tornevio.dto.PostDto;
import ru.tornevio.util.SLog;

/**
 * Команда на получение постов, опубликованных после указанной даты
 *  
 */
public class GetLocalPostsFromDbAfterCommand implements Command<ArrayList<PostDto>> {

    public static final String DATE_FIELD = "date";

    /**
     * Passed to limit as the maximum number of rows returned.
     */
    private Long count;

    /**
     * Null means no tag filter.
     */
    private String tagName = null;

    private String publishedAfter;
    private String publishedBefore;

    public GetLocalPostsFromDbAfterCommand(Long count, String publishedAfter, String tagName) {
        this.publishedAfter = publishedAfter;
        this.count = count;
        this.tagName = tagName;
    }

    @Override
    public ArrayList<PostDto> execute(Context context) throws SQLException {
        PostDao dao = getDao(context);
        ArrayList<PostDto> localPostsList = new ArrayList<PostDto>();
        QueryBuilder<PostDto, Integer> statementBuilder = dao.queryBuilder();
        if(tagName != null){
        	// The tag filter is a substring LIKE on the tags column, with the pattern bound
        	// through SelectArg as a parameter. tagName "apple" also matches tags containing
        	// "pineapple", and % or _ inside tagName act as wildcards.
        	statementBuilder.where().like("tags", new SelectArg("%" + tagName + "%")).and().gt(DATE_FIELD, publishedAfter);
        }
        else{
        	// publishedAfter is compared to the date column as given, so it must use the same
        	// format as the stored dates; rows with exactly that date are excluded.
        	statementBuilder.where().gt(DATE_FIELD, publishedAfter);
        }
        // In SQL, LIMIT applies after ORDER BY, so with count 20 this returns the 20 newest
        // matching posts.
        statementBuilder.limit(count).orderBy(DATE_FIELD, false);
		// Logs only the SQL text.
		SLog.d("GetRestCommand", statementBuilder.prepareStatementString());

        localPostsList.addAll(dao.query(statementBuilder.prepare()));
        return localPostsList;
    }

    private PostDao getDao(Context context) throws SQLException {
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        return helper.getPostDao();
    }
}
