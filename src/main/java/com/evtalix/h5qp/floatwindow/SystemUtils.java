/*
 * Screen size comes from getRealMetrics, which counts the whole display including system bars,
 * while dip2px uses the resource density.
 */
package com.evtalix.h5qp.floatwindow;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen size in pixels and dp to pixel conversion for the floating close button.
 */
public class SystemUtils {
	private static DisplayMetrics realMetrics(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getRealMetrics(dm);
		return dm;
	}

	public static int getScreenWidth(Context context) {
		return realMetrics(context).widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return realMetrics(context).heightPixels;
	}

	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before truncating rounds to nearest: 10 dp at density 2.75 is 27.5 + 0.5 = 28
		// px.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
