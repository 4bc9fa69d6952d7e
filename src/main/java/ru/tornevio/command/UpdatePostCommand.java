/*
 * Writes the given PostDto's current field values back to its database row through the post DAO
 * and reports true.
 */
package ru.tornevio.command;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

import org.json.JSONException;

import ru.tornevio.db.DatabaseHelper;
import ru.tornevio.dto.PostDto;
import ru.tornevio.exception.InternetConnectionException;
import ru.tornevio.exception.TransportException;

/**
 * Команда для обновления состояния поста 
 * 
 */
public class UpdatePostCommand implements Command<Boolean> {
	
	/**
	 * Should hold the id of a stored row, because the DAO update matches the row by id.
	 */
	private PostDto post;

	public UpdatePostCommand(PostDto post) {
		this.post = post;
	}

	public Boolean execute(Context context) throws SQLException,UnsupportedEncodingException,
			InternetConnectionException, JSONException, TransportException {

		DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		
		// An SQLException propagates; otherwise true is returned whatever number of rows the
		// update changed, including zero.
		helper.getPostDao().update(post);
		return true;
	}

}
