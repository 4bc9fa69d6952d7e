/*
 * Counts the rows in the tag table through the TagDao from the shared ORMLite helper, and returns
 * that number.
 */
package ru.tornevio.command.dbcommand;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

import ru.tornevio.command.Command;
import ru.tornevio.db.DatabaseHelper;
import ru.tornevio.db.dao.TagDao;

public class GetTagsCount implements Command<Long> {
    public GetTagsCount() {
    }

    @Override
    public Long execute(Context context) throws SQLException {
        TagDao dao = getDao(context);

        // countOf runs a count query, so an empty table yields 0.
        return dao.countOf();
    }

    private TagDao getDao(Context context) throws SQLException {
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

        return helper.getTagDao();
    }
}
