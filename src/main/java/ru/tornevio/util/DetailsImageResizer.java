/*
 * Computes a detail-image height from the screen width minus both side margins, divided by 1.659
 * and scaled from pixels to density-independent units.
 */
package ru.tornevio.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import ru.tornevio.R;

public class DetailsImageResizer {

	public static int getHeightDetailImages(Context con) {

		Resources resources = con.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		int windowWidth = metrics.widthPixels - (resources.getDimensionPixelSize(R.dimen.show_news_margin) * 2);
		// E.g. 1080 px wide, 16 px margins, 480 dpi: 1048 / 1.659 is about 631.7, times 160/480
		// gives 210.
		return (int) (windowWidth / 1.659 * ((float) DisplayMetrics.DENSITY_DEFAULT / metrics.densityDpi));

	}

}
