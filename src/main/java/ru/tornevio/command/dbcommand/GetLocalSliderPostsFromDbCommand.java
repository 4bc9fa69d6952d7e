/*
 * Reads up to a given number of slider posts from the local database, newest first by the date
 * column, and returns them in a new list. The constructor stores the limit, and execute gets the
 * shared ORMLite helper, builds a limited descending query and copies the results.
 */
package ru.tornevio.command.dbcommand;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;

import ru.tornevio.command.Command;
import ru.tornevio.db.DatabaseHelper;
import ru.tornevio.db.dao.SliderPostDao;
import ru.tornevio.dto.SliderPostDto;

public class GetLocalSliderPostsFromDbCommand implements Command<ArrayList<SliderPostDto>> {

    /**
     * Column name passed to orderBy, so it must match the stored slider post column.
     */
    public static final String DATE_FIELD = "date";

    private Long count;
    public GetLocalSliderPostsFromDbCommand(Long count) {
        this.count = count;
    }

    public GetLocalSliderPostsFromDbCommand(Integer count) {
        // Unboxes the Integer, so a null argument throws NullPointerException here.
        this.count = new Long(count);
    }

    @Override
    public ArrayList<SliderPostDto> execute(Context context) throws SQLException {
        SliderPostDao dao = getDao(context);
        ArrayList<SliderPostDto> localPostsList = new ArrayList<SliderPostDto>();
        QueryBuilder<SliderPostDto, Integer> builder = dao.queryBuilder();
        // Passing false to orderBy sorts descending, so the latest dates come first. For example,
        // a count of 5 returns at most five rows.
        builder.limit(count).orderBy(DATE_FIELD, false);
        localPostsList.addAll(dao.query(builder.prepare()));
        return localPostsList;
    }

    private SliderPostDao getDao(Context context) throws SQLException{
        DatabaseHelper helper = OpenHelperManager.getHelper(context,DatabaseHelper.class);
        return helper.getSliderPostDao();
    }
}
