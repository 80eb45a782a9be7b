package com.pellevan.xnblackcam;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the ad network: it serves no ad.
 */
public class MyAdView {
    public static View createAdBanner(Activity activity, String adUnitId) {
        return null;
    }

    public static void createAdInterstitial(Activity activity, String adUnitId) {
    }
}
