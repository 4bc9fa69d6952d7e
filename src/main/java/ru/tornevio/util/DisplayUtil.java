/*
 * Returns the screen width and height in raw pixels, read from the context's resource
 * DisplayMetrics on each call.
 */
package ru.tornevio.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtil {

	public static int getDislayHeight(Context con) {

		final DisplayMetrics metrics = con.getResources().getDisplayMetrics();
		return metrics.heightPixels;
	}

	public static int getDislayWidth(Context con) {

		final DisplayMetrics metrics = con.getResources().getDisplayMetrics();
		return metrics.widthPixels;
	}

}
