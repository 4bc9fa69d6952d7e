/*
 * Merges freshly fetched posts with local state. Each server post is inserted when its id is
 * unknown; otherwise it is updated, keeping the locally stored flags and content. The same list
 * object, with its elements changed, is returned.
 */
package ru.tornevio.command.dbcommand;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;

import ru.tornevio.command.Command;
import ru.tornevio.db.DatabaseHelper;
import ru.tornevio.db.dao.PostDao;
import ru.tornevio.dto.PostDto;
import ru.tornevio.util.SLog;

/**
 *
 * Команда на обновление постов, полученных с сервера, локальными данным в БД
 *
 */
public class ComparePostsFromServerAndDbCommand implements
		Command<ArrayList<PostDto>> {

	private ArrayList<PostDto> postsFromServer;
	
	public ComparePostsFromServerAndDbCommand(ArrayList<PostDto> postsFromServer) {
		// size() is called here, so a null list throws NullPointerException at construction.
		SLog.d("HITECH","ComparePostsFromServerAndDbCommand"+postsFromServer.size());
		this.postsFromServer = postsFromServer;
	}

	@Override
	public ArrayList<PostDto> execute(Context context) throws SQLException {
		
		PostDao dao = getDao(context);

		for (PostDto post : postsFromServer) {
			PostDto postFromDb = dao.queryForId(post.getId());
			
			if (postFromDb == null) {
				// For a new post, the reading-comment flag is set to true only when it has 0
				// comments; otherwise the server object's value is stored unchanged.
				if(post.getCommentCount() == 0){
					post.setIsReadingComment(true);
				}
				dao.create(post);
			}
			else{
				
				// Favorite, reading flag and content are copied from the stored row, so the server
				// values for these fields are discarded.
				post.setIsFavorite(postFromDb.getIsFavorite());
				post.setIsReading(postFromDb.getIsReading());
				post.setContent(postFromDb.getContent());
				
				// Stored 3 comments and server 5: the flag is cleared to false. Server 3 or 2: the
				// stored flag is kept.
				if(post.getCommentCount() > postFromDb.getCommentCount()){
					post.setIsReadingComment(false);
				}
				else{
					post.setIsReadingComment(postFromDb.getIsReadingComment());		
				}
				
				// Writes the server fields together with the carried-over local values.
				dao.update(post);
			}
		}
		
		return postsFromServer;
	}

	private PostDao getDao(Context context) throws SQLException {
		DatabaseHelper helper = OpenHelperManager.getHelper(context,DatabaseHelper.class);
		return helper.getPostDao();
	}
}
