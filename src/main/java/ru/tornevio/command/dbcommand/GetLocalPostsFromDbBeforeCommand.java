/*
 * Reads stored posts dated strictly before a given date, newest first and at most count rows. When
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
 * 
 * Команда на получение постов, опубликованных до указанной даты
 * 
 */
public class GetLocalPostsFromDbBeforeCommand implements Command<ArrayList<PostDto>> {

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

    public GetLocalPostsFromDbBeforeCommand(Long count, String publishedBefore, String tagName) {
        this.publishedBefore = publishedBefore;
        this.count = count;
        this.tagName = tagName;
    }

    @Override
    public ArrayList<PostDto> execute(Context context) throws SQLException {
        PostDao dao = getDao(context);
        ArrayList<PostDto> localPostsList = new ArrayList<PostDto>();
        QueryBuilder<PostDto, Integer> statementBuilder = dao.queryBuilder();
        if(tagName != null){
        	// Substring LIKE on the tags column, with the pattern bound through SelectArg; tagName
        	// "win" also matches tags containing "windows".
        	statementBuilder.where().like("tags", new SelectArg("%" + tagName + "%")).and().lt(DATE_FIELD, publishedBefore);
        }
        else{
        	// publishedBefore is compared as given, so it must match the stored date format. lt
        	// excludes rows with exactly that date, so passing the oldest date returned as the
        	// next publishedBefore skips any other posts sharing that date.
        	statementBuilder.where().lt(DATE_FIELD, publishedBefore);
        }
        // Ordering happens before the limit, so with count 20 and a date D this returns the 20
        // newest posts older than D.
        statementBuilder.limit(count).orderBy(DATE_FIELD, false);
        // Logs only the SQL text.
        SLog.d("GetRestCommand",statementBuilder.prepareStatementString());
        
        localPostsList.addAll(dao.query(statementBuilder.prepare()));
        return localPostsList;
    }

    private PostDao getDao(Context context) throws SQLException {
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        return helper.getPostDao();
    }
}
