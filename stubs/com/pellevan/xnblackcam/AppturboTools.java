package com.pellevan.xnblackcam;

import android.app.Activity;

/**
 * Stand-in for the Appturbo promotion service, which could unlock Pro: it never unlocks anything.
 */
public class AppturboTools {
    public static void checkAppturbo(Activity activity) {
    }
}
