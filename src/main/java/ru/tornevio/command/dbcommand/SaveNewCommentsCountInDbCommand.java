/*
 * Writes new comment counts into the stored post rows. It runs one UPDATE per post, matched by the
 * id column, touching only the comment_count column, then returns true.
 */
package ru.tornevio.command.dbcommand;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.tornevio.command.Command;
import ru.tornevio.db.DatabaseHelper;
import ru.tornevio.db.dao.PostDao;
import ru.tornevio.dto.PostDto;

public class SaveNewCommentsCountInDbCommand implements Command<Boolean> {

    private List<PostDto> postsWithNewCommentsCount;

    public SaveNewCommentsCountInDbCommand(List<PostDto> postsWithNewCommentsCount) {
        this.postsWithNewCommentsCount = postsWithNewCommentsCount;
    }

    @Override
    public Boolean execute(Context context) throws SQLException {
        PostDao dao = getPostsDao(context);

        for (PostDto currentPost : postsWithNewCommentsCount) {
            // A new builder for each post keeps each where clause limited to a single id.
            UpdateBuilder<PostDto, Integer> updateBuilder = dao.updateBuilder();
            updateBuilder.where().eq("id", currentPost.getId());
            updateBuilder.updateColumnValue("comment_count", currentPost.getCommentCount());
            // A post with no stored row matches nothing and is skipped silently. An SQLException
            // ends the loop, and earlier updates stay applied.
            updateBuilder.update();
        }

        // True whenever no exception was thrown, including for an empty list.
        return true;

    }

    private PostDao getPostsDao(Context context) throws SQLException {
        DatabaseHelper helper = OpenHelperManager.getHelper(context,DatabaseHelper.class);

        return helper.getPostDao();
    }
}
