/*
 * Clears cached data. It deletes posts and YouTube videos not marked favorite, then every tag row
 * and every slider post row, and returns true. Each step prepares a delete through the DAO's
 * DeleteBuilder. An SQLException in any step stops the remaining steps, and deletes already done
 * are not undone here.
 */
package ru.tornevio.command.dbcommand;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import ru.tornevio.command.Command;
import ru.tornevio.data.YouTubeVideoData;
import ru.tornevio.db.DatabaseHelper;
import ru.tornevio.db.dao.AuthorDao;
import ru.tornevio.db.dao.PostDao;
import ru.tornevio.db.dao.SliderPostDao;
import ru.tornevio.db.dao.TagDao;
import ru.tornevio.db.dao.YouTubeVideoDao;
import ru.tornevio.dto.PostDto;
import ru.tornevio.dto.SliderPostDto;
import ru.tornevio.dto.TagDto;
import ru.tornevio.util.SLog;

public class DeletePostsFromDBCommand implements Command<Boolean> {

    @Override
    public Boolean execute(Context context) throws SQLException {

    	SLog.d("HITECH","CLEAR DATABASE");

        PostDao dao = getDao(context);

        DeleteBuilder<PostDto, Integer> db = dao.deleteBuilder();
        // Rows whose is_favorite is true are kept; all other post rows are deleted.
        db.where().eq("is_favorite", false);

        dao.delete(db.prepare());
        
        //Удаляем видео
        YouTubeVideoDao video_daoForDelete = getVideoDao(context);
        DeleteBuilder<YouTubeVideoData, Integer> dbVideo = video_daoForDelete.deleteBuilder();
        // The same favorite rule is applied to the video table, so favorite videos survive.
        dbVideo.where().eq("is_favorite", false);

        video_daoForDelete.delete(dbVideo.prepare());
        
        //Удаляем тэги
        TagDao tagsDaoForDelete = getTagsDao(context);
        // No where clause is set, so the prepared delete removes every tag row.
        DeleteBuilder<TagDto, Integer> dbTags = tagsDaoForDelete.deleteBuilder();   
        tagsDaoForDelete.delete(dbTags.prepare());
        
        //Удаляем посты XBOX
        SliderPostDao sliderPostDaoForDelete = getSliderPostDao(context);
        DeleteBuilder<SliderPostDto, Integer> dbSliderPost = sliderPostDaoForDelete.deleteBuilder();
        // Again no where clause, so every slider post row is deleted.
        sliderPostDaoForDelete.delete(dbSliderPost.prepare());
        
        return true;

    }

    /**
     * Each getter fetches the helper from OpenHelperManager with the given context and returns one
     * DAO from it.
     */
    private PostDao getDao(Context context) throws SQLException {
        DatabaseHelper helper = OpenHelperManager.getHelper(context,
                DatabaseHelper.class);
        return helper.getPostDao();
    }

    private YouTubeVideoDao getVideoDao(Context context) throws SQLException {
        DatabaseHelper helper = OpenHelperManager.getHelper(context,
                DatabaseHelper.class);
        return helper.getYouTubeVideoDao();
    }
    
    private TagDao getTagsDao(Context context) throws SQLException {
        DatabaseHelper helper = OpenHelperManager.getHelper(context,
                DatabaseHelper.class);
        return helper.getTagDao();
    }
    
    private AuthorDao getAuthorDao(Context context) throws SQLException {
        DatabaseHelper helper = OpenHelperManager.getHelper(context,
                DatabaseHelper.class);
        return helper.getAuthorDao();
    }
    
    private SliderPostDao getSliderPostDao(Context context) throws SQLException {
        DatabaseHelper helper = OpenHelperManager.getHelper(context,
                DatabaseHelper.class);
        return helper.getSliderPostDao();
    }
}
