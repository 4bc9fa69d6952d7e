/*
 * Replaces the stored slider posts with the given list and copies each slider's comment count onto
 * the post row with the same id. The slider table is cleared first, then each slider is written
 * and its matching post updated, with errors on single items logged and skipped. One
 * DatabaseHelper is fetched lazily into a field shared by both DAO getters. The input list itself
 * is returned.
 */
package ru.tornevio.command.dbcommand;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;

import ru.tornevio.command.Command;
import ru.tornevio.db.DatabaseHelper;
import ru.tornevio.db.dao.PostDao;
import ru.tornevio.db.dao.SliderPostDao;
import ru.tornevio.dto.PostDto;
import ru.tornevio.dto.SliderPostDto;
import ru.tornevio.util.SLog;

public class UpdateSlideInDb implements Command<ArrayList<SliderPostDto>> {


    private ArrayList<SliderPostDto> sliderList;
    /**
     * Filled on first use by getDao or getPostDao, so both DAOs come from the same helper
     * instance.
     */
    private DatabaseHelper helper;
    public UpdateSlideInDb(ArrayList<SliderPostDto> sliderList) {
        this.sliderList = sliderList;
    }

    @Override
    public ArrayList<SliderPostDto> execute(Context context) throws SQLException {
        SliderPostDao dao = getDao(context);

        // Removes every slider row before writing, so sliders that are missing from the new list
        // disappear.
        TableUtils.clearTable(dao.getConnectionSource(), SliderPostDto.class);

        PostDao postDao = getPostDao(context);


        SLog.d("HITECH", "UpdateSlideInDb: " + sliderList.size());




        for (SliderPostDto slider: sliderList){

            SLog.d("HITECH", "saving tag: " + slider.getName() + " " + slider.getId() + " comments: " + slider.getCommentCount());
            try {
                // The slider is written first, then the post with the same id gets its
                // comment_count. If no such post exists, the update changes nothing.
                dao.createOrUpdate(slider);

                UpdateBuilder<PostDto, Integer> updateBuilder = postDao.updateBuilder();
                updateBuilder.where().eq("id", slider.getId());
                updateBuilder.updateColumnValue("comment_count", slider.getCommentCount());
                updateBuilder.update();
            }
            catch (Exception E)
            {
                // An exception skips only this slider. If the slider write succeeded but the post
                // update failed, the slider stays stored.
                SLog.d("HITECH", "Exception: " + E.getMessage());
            }

        }

        // Returns the list that was passed in, not rows read back from the database.
        return sliderList;
    }

    private SliderPostDao getDao(Context context)  throws SQLException {
        // Lazy initialisation: whichever getter runs first fetches the helper.
        if (helper==null)
            helper =  OpenHelperManager.getHelper(context, DatabaseHelper.class);


        return helper.getSliderPostDao();
    }

    private PostDao getPostDao(Context context)  throws SQLException {
        if (helper==null)
            helper =  OpenHelperManager.getHelper(context, DatabaseHelper.class);


        return helper.getPostDao();
    }
}
