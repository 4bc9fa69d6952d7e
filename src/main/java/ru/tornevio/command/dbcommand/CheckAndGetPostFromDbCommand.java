/*
 * Looks up the stored copy of a post by the id of the given PostDto and returns it, or null when
 * no row has that id.
 */
package ru.tornevio.command.dbcommand;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

import ru.tornevio.command.Command;
import ru.tornevio.db.DatabaseHelper;
import ru.tornevio.db.dao.PostDao;
import ru.tornevio.dto.PostDto;

public class CheckAndGetPostFromDbCommand implements Command<PostDto> {

	/**
	 * Only its id is read.
	 */
	private PostDto post;
	
	public CheckAndGetPostFromDbCommand(PostDto savedPost) {
		post = savedPost;
	}

	@Override
	public PostDto execute(Context context) throws SQLException {
		
		PostDao dao = getDao(context);

		return dao.queryForId(post.getId());
	}

	/**
	 * The helper comes from OpenHelperManager for this context, and the post DAO is taken from it.
	 */
	private PostDao getDao(Context context) throws SQLException {
		DatabaseHelper helper = OpenHelperManager.getHelper(context,DatabaseHelper.class);
		return helper.getPostDao();
	}
}
