/*
 * Defines one unit of work for CommandExecutor. execute produces a Serializable result that the
 * executor puts into a Bundle. Each declared checked exception maps to an error code there, and a
 * null result also counts as an error.
 */
package ru.tornevio.command;

import android.content.Context;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

import org.json.JSONException;
import org.springframework.web.client.RestClientException;

import ru.tornevio.exception.InternetConnectionException;
import ru.tornevio.exception.RegistrationAndAuthException;
import ru.tornevio.exception.TransportException;

public interface Command<T extends Serializable> extends Serializable  {
	
	T execute(Context context) throws SQLException, UnsupportedEncodingException, InternetConnectionException,
			JSONException, TransportException, RegistrationAndAuthException, RestClientException;

}
