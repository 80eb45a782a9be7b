/*
 * Shows a list preference's summary as a format string filled with the chosen entry, and refreshes
 * that summary whenever a value is set.
 */
package com.pellevan.xnblackcam;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class MyListPreference extends ListPreference {
	
	public MyListPreference(Context context) {
		this(context, null);
	}

	public MyListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
    public CharSequence getSummary() {
        final CharSequence entry = getEntry();
        final CharSequence summary = super.getSummary();
        
        // With no summary or no chosen entry no summary is shown. A summary of "Size: %s" with
        // entry "640 x 480" gives "Size: 640 x 480", and a format that fails leaves null.
        if (summary == null || entry == null)
            return null;
        else
        {
			String result  = null;

            try {
                result = String.format(summary.toString(), entry);
            } catch (Exception e) {
                // Ignore
            }

            return result;
        }
    }
	
	
    @Override
    public void setValue(String value) {
        super.setValue(value);
        // Tells listeners the preference changed so the list redraws and getSummary is read again
        // with the new entry.
        notifyChanged();
    }
	
}
