/*
 * Overwrites fields of the given posts with their stored values, matched by id, and returns the
 * same list it received. Elements that are not PostDto pass through untouched. Posts with no
 * stored row get their content cleared and their reading flags reset.
 */
package ru.tornevio.command.dbcommand;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;

import ru.tornevio.command.Command;
import ru.tornevio.db.DatabaseHelper;
import ru.tornevio.db.dao.PostDao;
import ru.tornevio.dto.PostDto;
import ru.tornevio.util.SLog;

public class RefreshAllPostsFromDbCommand implements Command<ArrayList<Serializable>> {
    /**
     * Raw list, so it may hold mixed element types. Only PostDto entries are changed, in place.
     */
    private ArrayList allPosts;


    public RefreshAllPostsFromDbCommand(ArrayList allPosts) {
        this.allPosts = allPosts;
    }

    @Override
    public ArrayList<Serializable> execute(Context context) throws SQLException {
        PostDao dao = getDao(context);

        for (Object postObj : allPosts) {
            if (postObj instanceof PostDto) {
                PostDto post = (PostDto) postObj; //cast the object
                PostDto postFromDb = dao.queryForId(post.getId());
                // When a stored row exists, it wins for comment count, content, favorite and both
                // reading flags. All other fields keep their incoming values.
                if (postFromDb!=null){
                    SLog.d("DBREFRESH","POST IN DB");
                    post.setCommentCount(postFromDb.getCommentCount());
                    post.setContent(postFromDb.getContent());
                    post.setIsFavorite(postFromDb.getIsFavorite());
                    post.setIsReading(postFromDb.getIsReading());
                    post.setIsReadingComment(postFromDb.getIsReadingComment());
                }else {
                    // With no stored row, content becomes null and both reading flags become
                    // false. The favorite flag and comment count keep their incoming values.
                    SLog.d("DBREFRESH","POST NULL");
                    post.setContent(null);
                    post.setIsReading(false);
                    post.setIsReadingComment(false);
                }
            }
        }

        // Returns the same list object, so anyone holding it already sees the changes. The
        // raw-to-generic return is an unchecked conversion.
        return allPosts;
    }

    private PostDao getDao(Context context) throws SQLException {
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

        return helper.getPostDao();
    }
}
