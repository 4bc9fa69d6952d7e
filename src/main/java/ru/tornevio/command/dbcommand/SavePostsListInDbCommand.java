/*
 * Stores a list of posts and their authors. For each post it writes the author row and then the
 * post row with createOrUpdate, and returns true once every item is written.
 */
package ru.tornevio.command.dbcommand;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.List;

import ru.tornevio.command.Command;
import ru.tornevio.db.DatabaseHelper;
import ru.tornevio.db.dao.AuthorDao;
import ru.tornevio.db.dao.PostDao;
import ru.tornevio.dto.PostDto;

public class SavePostsListInDbCommand implements Command<Boolean> {

    private List<PostDto> postsList;

    public SavePostsListInDbCommand(List<PostDto> postsList) {
        this.postsList = postsList;
    }

    @Override
    public Boolean execute(Context context) throws SQLException {
        PostDao dao = getDao(context);

        AuthorDao authorDao = getAuthorDao(context);

        // An exception on any item stops the loop. Rows already written stay saved, because no
        // transaction is opened here.
        for (PostDto post : postsList) {
            authorDao.createOrUpdate(post.getAuthor());

            dao.createOrUpdate(post);
        }

        // An empty list writes nothing and still returns true.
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
