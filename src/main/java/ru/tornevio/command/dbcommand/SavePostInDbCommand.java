/*
 * Stores one post together with its author. The author row is written first with createOrUpdate,
 * then the post row, and the method returns true.
 */
package ru.tornevio.command.dbcommand;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

import ru.tornevio.command.Command;
import ru.tornevio.db.DatabaseHelper;
import ru.tornevio.db.dao.AuthorDao;
import ru.tornevio.db.dao.PostDao;
import ru.tornevio.dto.PostDto;

public class SavePostInDbCommand implements Command<Boolean> {

    private PostDto savedPost;

    public SavePostInDbCommand(PostDto savedPost) {
        this.savedPost = savedPost;
    }

    @Override
    public Boolean execute(Context context) throws SQLException {
        PostDao dao = getDao(context);

        AuthorDao authorDao = getAuthorDao(context);

        // The author write is skipped when the post is null or the author DAO is null.
        if((authorDao!=null)&&(savedPost!=null))
        {
            authorDao.createOrUpdate(savedPost.getAuthor());
        }

       if (dao!=null)
       {
            // createOrUpdate inserts when no row has the post's id, and updates the existing row
            // otherwise.
            dao.createOrUpdate(savedPost);
       }

        // Returns true even when a DAO was null and nothing was written.
        return true;
    }

    private PostDao getDao(Context context) throws SQLException {
        DatabaseHelper helper = OpenHelperManager.getHelper(context,DatabaseHelper.class);

        return helper.getPostDao();
    }

    private AuthorDao getAuthorDao(Context context) throws SQLException {
        DatabaseHelper helper = OpenHelperManager.getHelper(context,DatabaseHelper.class);

        return helper.getAuthorDao();
    }
}
