package ru.tornevio.command;

import android.content.Context;
import android.os.Bundle;

/**
 * Callers show the message under EXTRA_RESULT for REGISTRATION_AND_AUTH_ERROR (6), the only code
 * that puts one there.
 */
public class ErrorProcessor {

	public static final int OK = 0;
	public static final int DATA_BASE_ERROR = 1;
	public static final int SERVER_ERROR = 2;
	public static final int AUTHENTICATION_ERROR = 3;
	public static final int CONNECTION_ERROR = 4;
	public static final int RESULT_NULL_ERROR = 5;
	public static final int TRANSPORT_ERROR = 7;
	public static final int REGISTRATION_AND_AUTH_ERROR = 6;

	public static void processError(Bundle bundle, Context context) {
		// Bundle.getInt returns 0 for a missing key, which reads as OK.
		int code = bundle.getInt(CommandExecutor.ERROR_CODE);
		switch (code) {
		case OK:
			return;
		}
	}

}
