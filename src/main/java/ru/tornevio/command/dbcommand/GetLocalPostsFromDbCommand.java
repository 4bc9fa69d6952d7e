/*
 * Reads the newest stored posts, at most count rows, and with a tagName only those whose tags text
 * contains it.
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

public class GetLocalPostsFromDbCommand implements Command<ArrayList<PostDto>> {

    public static final String DATE_FIELD = "date";
    private Long count;
    /**
     * Null means no tag filter and no where clause.
     */
    private String tagName = null;

    public GetLocalPostsFromDbCommand(Long count,String tagName) {
        this.count = count;
        this.tagName = tagName;
    }

    @Override
    public ArrayList<PostDto> execute(Context context) throws SQLException {
        PostDao dao = getDao(context);
        ArrayList<PostDto> localPostsList = new ArrayList<PostDto>();
        QueryBuilder<PostDto, Integer> statementBuilder = dao.queryBuilder();
        if(tagName != null){
        	// Substring LIKE bound through SelectArg; tagName "win" also matches tags containing
        	// "windows".
        	statementBuilder.where().like("tags", new SelectArg("%" + tagName + "%"));
        }
        // With tagName null, only ordering and limit apply, so count 10 returns the 10 newest
        // posts in the table.
        statementBuilder.limit(count).orderBy(DATE_FIELD, false);

        // With no matching rows, the result is an empty list, not null.
        localPostsList.addAll(dao.query(statementBuilder.prepare()));
        return localPostsList;
    }

    private PostDao getDao(Context context) throws SQLException {
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        return helper.getPostDao();
    }
}
