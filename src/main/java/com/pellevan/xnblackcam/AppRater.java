/*
 * Decides on each app start whether to ask the user to rate the app, and shows that request.
 * app_launched keeps counters in a private preferences file named after the package. On each call
 * it updates the launch count and the first-launch time, then calls showRateDialog once enough
 * launches and days have passed. The dialog's buttons write back through the same editor: rating
 * or declining stops all later prompts, while the remind button records a time that delays the
 * next one.
 */
package com.pellevan.xnblackcam;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater {
	/**
	 * A prompt needs at least 3 launches and 2 days since the first launch, and then 2 days after
	 * each remind-later press.
	 */
	private final static int DAYS_UNTIL_PROMPT = 2;
	private final static int LAUNCHES_UNTIL_PROMPT = 3;
	private final static int DAYS_BEFORE_REMINDING = 2;

	private static final String PREF_APP_VERSION_CODE = "versioncode",
			PREF_DONT_SHOW = "dont_show", PREF_RATE_CLICKED = "rate_clicked",
			PREF_DATE_FIRST_LAUNCHED = "date_firstlaunch",
			PREF_DATE_REMINDER_PRESSED = "date_reminder_pressed",
			PREF_LAUNCH_COUNT = "launch_count";

	public static void app_launched(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences(
				mContext.getPackageName() + ".appirater", Context.MODE_PRIVATE);
		// These flags are never cleared by this class, so once set they stop counting and
		// prompting even across app updates.
		if (prefs.getBoolean(PREF_DONT_SHOW, false)
				|| prefs.getBoolean(PREF_RATE_CLICKED, false)) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		// Get preference data
		long launch_count = prefs.getLong(PREF_LAUNCH_COUNT, 0);
		long date_firstLaunch = prefs.getLong(PREF_DATE_FIRST_LAUNCHED, 0);
		long date_reminder_pressed = prefs.getLong(
				PREF_DATE_REMINDER_PRESSED, 0);

		// reset count on new update
		int curVersionCode = -1;
		try {
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);
			curVersionCode = pi.versionCode;

			// A stored version code that differs from the running one restarts the launch count,
			// but the first-launch and reminder dates are kept. If the package lookup throws, the
			// count is not reset and no version is recorded.
			if (prefs.getInt(PREF_APP_VERSION_CODE, 0) != curVersionCode) {
				launch_count = 0;
			}
			editor.putInt(PREF_APP_VERSION_CODE, curVersionCode);
		} catch (Exception e) {
		}

		// next launch
		launch_count++;
		editor.putLong(PREF_LAUNCH_COUNT, launch_count);

		// date first launch
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong(PREF_DATE_FIRST_LAUNCHED, date_firstLaunch);
		}

		// show dialog?
		if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
			// The interval uses int arithmetic: 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, which
			// fits in an int. Example: a third launch 3 days after the first, with no reminder
			// pressed, shows the dialog; the same launch after 1 day does not.
			if (System.currentTimeMillis() >= date_firstLaunch
					+ (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
				if (date_reminder_pressed == 0) {
					showRateDialog(mContext, editor);
				} else {
					// check if enough time has passed?
					if (System.currentTimeMillis() >= date_reminder_pressed
							+ (DAYS_BEFORE_REMINDING * 24 * 60 * 60 * 1000)) {
						showRateDialog(mContext, editor);
					}
				}
			}
		}
		// This commit runs whether or not the dialog was shown; button clicks later commit again
		// through the same editor.
		editor.commit();
	}

	/**
	 * Falls back to empty strings for the name and label if the lookup fails. A null editor makes
	 * every button only dismiss the dialog without saving anything.
	 */
	public static void showRateDialog(final Context mContext,
			final SharedPreferences.Editor editor) {
		String appName = "";
		String packageName = "";
		try {
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);

			packageName = pi.packageName;
			// get appname from resources
			appName = mContext.getResources().getString(
					pi.applicationInfo.labelRes);
		} catch (Exception e) {
			e.printStackTrace();
		}

		final String thePackageName = packageName;
		final Dialog dialog = new Dialog(mContext);
		dialog.setTitle("Rate " + appName);

		LinearLayout ll = (LinearLayout) LayoutInflater.from(mContext).inflate(
				R.layout.apprater, null);
		TextView tv = (TextView) ll.findViewById(R.id.message);
		tv.setText(mContext.getString(R.string.rate_using).replace("APPNAME",
				appName));

		Button b1 = (Button) ll.findViewById(R.id.rate);
		b1.setText(mContext.getString(R.string.rate_rate) + " " + appName);
		b1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AnalyticsHelper.sendEvent(mContext, "UX", "app_rater");
				try {
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=" + thePackageName)));
				} catch (ActivityNotFoundException e) {
					// no app store on this device
				}
				// rate_clicked is stored even when no store app could open the link, so the prompt
				// still stops.
				if (editor != null) {
					editor.putBoolean(PREF_RATE_CLICKED, true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});

		Button b2 = (Button) ll.findViewById(R.id.rateLater);
		b2.setText(R.string.rate_remind);
		b2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (editor != null) {
					editor.putLong(PREF_DATE_REMINDER_PRESSED,
							System.currentTimeMillis());
					editor.commit();
				}
				dialog.dismiss();
			}
		});

		Button b3 = (Button) ll.findViewById(R.id.cancel);
		b3.setText(R.string.rate_no);
		b3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (editor != null) {
					editor.putBoolean(PREF_DONT_SHOW, true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});
		dialog.setContentView(ll);
		dialog.show();
	}
}
