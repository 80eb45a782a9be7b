/*
 * Static helpers that log a named event to Firebase Analytics, with parameters that are either
 * empty, a key set to the integer 1, or a key mapped to a string.
 */
package com.pellevan.xnblackcam;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsHelper
{
	public static void setScreenName(Context context, String sceenname)
	{
	}

	public static void sendEvent(Context context, String event,  String key, String value)
	{
	    // Obtain the FirebaseAnalytics instance.
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
	}

	public static void sendEvent(Context context, String event,  String key)
	{
		Bundle bundle = new Bundle();
		// This overload records only that the key is present, by setting it to 1.
		bundle.putInt(key, 1);
		FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
	}

	public static void sendEvent(Context context, String event)
	{
		Bundle bundle = new Bundle();
		FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
	}

	public static void onStart(Activity activity)
	{
	}

	public static void onStop(Activity activity)
	{
	}
}
