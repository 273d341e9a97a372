/*
 * Reads the screen configuration to give a reference width in pixels, and whether that width is
 * known at all.
 */
package com.syravik.exbattalionsong.exbattalion;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

final class DisplayUtils {
	/**
	 * The width in pixels that an initial span count is made for: the device's smallest screen
	 * width, its portrait width.
	 */
	static int getReferenceWidth(Context context) {
		final Resources resources = context.getResources();
		// dp times density gives pixels, rounded: a smallest width of 360 dp at density 2.0 gives
		// 720.
		return Math.round(resources.getConfiguration().smallestScreenWidthDp
			* resources.getDisplayMetrics().density);
	}
	
	static boolean canAdaptColumns(Context context) {
		// When this is false the configuration has no smallest width, and getReferenceWidth gives
		// no usable value.
		return context.getResources().getConfiguration().smallestScreenWidthDp
			!= Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED;
	}
}
