/*
 * Holds app-wide settings: a mutable static pro flag that other classes read and set, fixed names
 * and switches, and store links built from the activity's package name.
 */
package com.pellevan.xnblackcam;

import android.app.Activity;
import android.net.Uri;

public class Config {
	public static boolean isPro = false;
	public static final String OUTPUT_FOLDER = "BlackCam";

	public static final String APP_SUPPORT = "BlackCam Support";
	public static final boolean otherPromo = true;
	public static final boolean hasPromo = true;
	public static final String promoCode = "promo-code-placeholder";

	public final static int STORE_GPLAY = 0;
	public final static int STORE_AMAZON = 1;
	public final static int STORE_SAMSUNG = 2;
	public static final int Store = STORE_GPLAY;

	public static Uri marketUrlLink(Activity mActivity) {
		return Uri
				.parse("https://market.android.com/details?id="
						+ mActivity.getPackageName());
	}

	public static Uri marketLink(Activity mActivity) {
		return Uri.parse("market://details?id=" + mActivity.getPackageName());
	}

	/**
	 * Appends pro directly to the package name with no separator, so com.pellevan.xnblackcam
	 * becomes com.pellevan.xnblackcampro.
	 */
	public static Uri marketLinkForPro(Activity mActivity) {
		return Uri.parse("market://details?id=" + mActivity.getPackageName()
				+ "pro");
	}
}
