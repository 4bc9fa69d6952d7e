/*
 * Replaces the whole tag table with the given list. It deletes every tag row, then writes each tag
 * with createOrUpdate and logs it. A failure on a single tag is logged and skipped, so the call
 * returns true even if some tags were not stored.
 */
package ru.tornevio.command.dbcommand;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.tornevio.command.Command;
import ru.tornevio.db.DatabaseHelper;
import ru.tornevio.db.dao.TagDao;
import ru.tornevio.dto.TagDto;
import ru.tornevio.util.SLog;

public class SaveTagsInDbCommmand implements Command<Boolean> {

    private List<TagDto> tagsList;
    public SaveTagsInDbCommmand(List<TagDto> tagsList) {
        this.tagsList = tagsList;
    }

    @Override
    public Boolean execute(Context context) throws SQLException {
        TagDao dao = getDao(context);

        DeleteBuilder<TagDto, Integer> deleteBuilder = dao.deleteBuilder();

        // A DeleteBuilder with no where clause deletes all rows, so old tags that are not in the
        // new list are gone after this.
        deleteBuilder.delete();

        SLog.d("HITECH", "SaveTagsInDbCommmand: " + tagsList.size());

        for (TagDto tag: tagsList){

            SLog.d("HITECH", "saving tag: " + tag.getName() + " " + tag.getId());
            try {
                // Errors are caught per tag, so one failing tag does not stop the rest from being
                // written.
                dao.createOrUpdate(tag);
            }
            catch (Exception E)
            {
                SLog.d("HITECH", "Exception: " + E.getMessage());
            }

        }

        // True is returned regardless of how many tags failed.
        return true;
    }

    private TagDao getDao(Context context) throws SQLException {
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

        return helper.getTagDao();
    }

}
