/*
 * Reports whether an AsyncTask slot is free: true for null, cancelled or finished tasks.
 */
package ru.tornevio.util;

import android.os.AsyncTask;

public class AsyncTaskUtil {

	public static boolean checkAsyncTask(AsyncTask<?, ?, ?> task) {
		if (task == null) {
			return true;
		} else {
			return task.isCancelled() || task.getStatus().equals(AsyncTask.Status.FINISHED);
		}
	}
}
