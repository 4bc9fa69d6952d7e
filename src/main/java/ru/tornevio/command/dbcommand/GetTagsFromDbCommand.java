/*
 * Loads at most ten tags from the local tag table into a new list and logs how many came back. No
 * ordering is applied, so which ten rows are returned is left to the database.
 */
package ru.tornevio.command.dbcommand;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;

import ru.tornevio.command.Command;
import ru.tornevio.db.DatabaseHelper;
import ru.tornevio.db.dao.TagDao;
import ru.tornevio.dto.TagDto;
import ru.tornevio.util.SLog;

public class GetTagsFromDbCommand implements Command<ArrayList<TagDto>> {
    public GetTagsFromDbCommand() {

    }

    @Override
    public ArrayList<TagDto> execute(Context context) throws SQLException {
        TagDao dao = getDao(context);

        ArrayList<TagDto> localTagsList = new ArrayList<TagDto>();

        QueryBuilder<TagDto,Integer> builder = dao.queryBuilder();
        // The cap is fixed: with fifteen stored tags, only ten are returned.
        builder.limit(10L);

        localTagsList.addAll(dao.query(builder.prepare()));

        // Logs the size actually read, which can be anything from 0 to 10.
        SLog.d("HITECH", "GetTagsFromDbCommand " + localTagsList.size());


        return localTagsList;
    }

    private TagDao getDao(Context context) throws SQLException {
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

        return helper.getTagDao();
    }
}
