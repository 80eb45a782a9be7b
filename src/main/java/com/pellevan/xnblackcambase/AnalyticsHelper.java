/*
 * A lazily created singleton that keeps one Google Analytics tracker per TrackerName and sends
 * screen views and events through it. Calls that need a tracker are skipped on API level 8 and
 * below. The static methods go through getInstance and the synchronized getTracker. getTracker
 * creates a tracker with verbose logging and exception reporting on first use and reuses it
 * afterwards. onStart and onStop report activity start and stop to GoogleAnalytics directly.
 */
package com.pellevan.xnblackcambase;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class AnalyticsHelper
{
	private static final String PROPERTY_ID = "UA-00000000-0";
	
	public static int GENERAL_TRACKER = 0;
	
	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
  	}
	
	private static AnalyticsHelper mAnalytics;
	
	public HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	
	private AnalyticsHelper(){}
	
	/**
	 * Synchronized so that concurrent first calls create only one tracker per name; every name
	 * gets a tracker for the same property ID.
	 */
	synchronized private Tracker getTracker(Context context, TrackerName trackerId) {
	    if (!mTrackers.containsKey(trackerId)) {
	    	GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
	    	GoogleAnalytics.getInstance(context).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
	    	
	    	Tracker t = analytics.newTracker(PROPERTY_ID);
			t.enableExceptionReporting(true);
	 	    mTrackers.put(trackerId, t);
	    }
	    return mTrackers.get(trackerId);
	}
	
	public static void onStart(Activity activity){
		if (Build.VERSION.SDK_INT > 8) {  // only api level > 8
			GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
		}
	}
	
	public static void onStop(Activity activity){
		if (Build.VERSION.SDK_INT > 8) {  // only api level > 8
			GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
		}
	}
	
	public static void sendEvent(Context context, String category, String action){
		if (Build.VERSION.SDK_INT > 8) {  // only api level > 8
			// Events are sent with a null label.
			Tracker t = AnalyticsHelper.getInstance().getTracker(context, TrackerName.APP_TRACKER);
			t.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(null)
				.build());
		}	
	}
	
	public static void setScreenName(Context context, String screenName){
		if (Build.VERSION.SDK_INT <= 8) {  // allow only api level > 8
			// On API level 8 and below, this only creates the singleton and sends nothing.
			AnalyticsHelper.getInstance();
		} else {
			Tracker t = AnalyticsHelper.getInstance().getTracker(context, TrackerName.APP_TRACKER);
			t.setScreenName(screenName);
			t.send(new HitBuilders.AppViewBuilder().build());
		}
	}
		
	public static AnalyticsHelper getInstance(){
		// Created lazily on first use, with no locking.
		if(mAnalytics == null){
			mAnalytics = new AnalyticsHelper();
		}
		return mAnalytics;
	}
}
