/*
 * Runs a Command and packs its outcome into a Bundle: the result, if any, under EXTRA_RESULT, and
 * an ErrorProcessor code under ERROR_CODE, which every return carries. Declared checked exceptions
 * and RestClientException become codes, while other runtime exceptions propagate to the caller.
 */
package ru.tornevio.command;

import android.content.Context;
import android.os.Bundle;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

import org.json.JSONException;
import org.springframework.web.client.RestClientException;

import ru.tornevio.exception.InternetConnectionException;
import ru.tornevio.exception.RegistrationAndAuthException;
import ru.tornevio.exception.TransportException;
import ru.tornevio.util.SLog;

public class CommandExecutor {

	public static final String EXTRA_RESULT = "RESULT";
	public static final String ERROR_CODE = "CODE";

	public Bundle executeCommand(Context context, Command<?> command) {
		Bundle bundle = new Bundle();
		// The code starts as RESULT_NULL_ERROR, so a command that returns null yields code 5 and
		// no EXTRA_RESULT.
		int code = ErrorProcessor.RESULT_NULL_ERROR;
		try {
			Serializable result = command.execute(context);
			if (result != null) {
				code = ErrorProcessor.OK;
				bundle.putSerializable(EXTRA_RESULT, result);
			}
		} catch (SQLException e) {
			code = ErrorProcessor.DATA_BASE_ERROR;
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			// Encoding and JSON failures both map to SERVER_ERROR, the same code
			// RestClientException gets.
			code = ErrorProcessor.SERVER_ERROR;
			e.printStackTrace();
		} catch (InternetConnectionException e) {
			code = ErrorProcessor.CONNECTION_ERROR;
			e.printStackTrace();
		} catch (TransportException e) {
			code = ErrorProcessor.TRANSPORT_ERROR;
			e.printStackTrace();
		} catch (JSONException e) {
			code = ErrorProcessor.SERVER_ERROR;
			e.printStackTrace();
		} catch (RegistrationAndAuthException e) {
			code = ErrorProcessor.REGISTRATION_AND_AUTH_ERROR;
			// For this error only, the exception's message goes under EXTRA_RESULT in place of a
			// result.
			bundle.putSerializable(EXTRA_RESULT, e.getMessage());
		} catch (RestClientException e) {
			code = ErrorProcessor.SERVER_ERROR;
			e.printStackTrace();
		}
		bundle.putInt(ERROR_CODE, code);
		SLog.d("HITECH" , "ERROR_CODE " + code);
		return bundle;
	}
}
