/*
 * Builds the settings screen from XML, using a separate resource before Ice Cream Sandwich, then
 * appends a folder preference whose title shows the output folder in use. Tapping it opens a
 * directory chooser; the path that comes back in onActivityResult becomes the title and is saved
 * under "folder". The resolution list is filled from the width and height arrays in the launching
 * intent, and is then rebound to a key specific to the camera.
 */
package com.pellevan.xnblackcam;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

public class PrefsActivity extends PreferenceActivity {
	/**
	 * The request code that onActivityResult checks to recognise the chooser's answer.
	 */
	private final static int REQUEST_DIRECTORY = 0;
	private Preference mFolderPicker;
	private Preference mSizeEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH )
			addPreferencesFromResource(R.xml.preferences2);
		else
			addPreferencesFromResource(R.xml.preferences);
		
		// With no folder saved, shows the same default folder that the saves go to.
		final String path = SettingsHelper.getBaseOutputFolder(this);

		mFolderPicker = new MyFolderPickerPreference(this);
		mFolderPicker.setKey("folder");
		mFolderPicker.setTitle(path);
		mFolderPicker.setSummary(R.string.folder_used);
		getPreferenceScreen().addPreference(mFolderPicker);

		// The launching intent is expected to carry extras; a missing cameraId reads as 0.
		int cameraId = getIntent().getExtras().getInt("cameraId");
		int[] widths = getIntent().getExtras().getIntArray("width_list");
		int[] heights = getIntent().getExtras().getIntArray("height_list");
	
		// Without both arrays the resolution list keeps whatever entries its XML defines.
		if ( widths == null || heights == null ) {			
			return;
		}
		
		int size = widths.length;

		// Entries are shown to the user, values are stored: widths 640 and heights 480 give "640 x
		// 480" and "640 480". The heights array must be at least as long as the widths array.
		final CharSequence[] entries = new CharSequence[size];
		final CharSequence[] values = new CharSequence[size];
		for (int i = 0; i < size; i++) {
			entries[i] = widths[i] +  " x " + heights[i];
			values[i] = widths[i] + " " + heights[i];
		}
		
		final ListPreference lp = (ListPreference) findPreference("resolution");
		lp.setEntries(entries);
		lp.setEntryValues(values);

		final String resolution_preference_key = MainActivity.getCameraPreferenceKey(cameraId);
		final String resolution_value = PreferenceManager.getDefaultSharedPreferences(this).getString(resolution_preference_key, "");
		// Shows this camera's stored choice, or none when it has no stored value.
		lp.setValue(resolution_value);
		// Rebinding the key makes later selections save under this camera's own key.
		lp.setKey(resolution_preference_key);
	}

	private class MyFolderPickerPreference extends Preference {
		public MyFolderPickerPreference(Context context) {
			super(context);
		}

		@Override
		protected void onClick() {
			super.onClick();
			final Intent ourIntent = new Intent(PrefsActivity.this, DirectoryChooserActivity.class);
			// The chooser opens at the folder currently shown in the title.
			ourIntent.putExtra("start_dir", mFolderPicker.getTitle().toString());

			startActivityForResult(ourIntent, REQUEST_DIRECTORY);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == REQUEST_DIRECTORY) {
			// Any other result, such as backing out, leaves the title and the stored folder
			// unchanged.
			if (resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {
				final String path = intent.getStringExtra("selected_dir");
				mFolderPicker.setTitle(path);
				final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
				// commit writes synchronously, under the same "folder" key the preference was
				// given.
				prefs.edit().putString("folder", path).commit();
			}
		}
	}

}
