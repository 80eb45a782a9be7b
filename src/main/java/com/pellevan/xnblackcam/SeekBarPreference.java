/*
 * Stores an int chosen on a seek bar as a Preference. The constructor reads the maximum and the
 * unit labels from the XML attributes, and onCreateView stacks the standard title and summary row
 * above an inflated seek bar row. onBindView then points that bar and its text at mValue. The
 * framework supplies the start value through onGetDefaultValue and onSetInitialValue. After that,
 * each move of the bar passes the change listener before it is stored and shown, so mValue, the
 * bar, the number shown and the stored preference stay in step.
 */
package com.pellevan.xnblackcam;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Preference that stores an int picked with a seek bar, shown under the usual title and summary
 * (layout seek_bar_preference). Attributes: android:max (default 100), android:defaultValue,
 * and the plain (namespace-free) unitsLeft and unitsRight.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Platform attribute namespace, used only for android:max; the unit attributes are read with a
	 * null namespace.
	 */
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private final int mMax;
	private final String mUnitsLeft;
	private final String mUnitsRight;
	/**
	 * Holds 0 until onSetInitialValue runs. On a restore with nothing stored yet, that 0 is the
	 * fallback getPersistedInt returns.
	 */
	private int mValue;
	private TextView mValueText;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMax = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
		mUnitsLeft = attrs.getAttributeValue(null, "unitsLeft");
		mUnitsRight = attrs.getAttributeValue(null, "unitsRight");
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// the standard row (title, summary) with the seek bar row under it
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(super.onCreateView(parent));
		layout.addView(LayoutInflater.from(getContext()).inflate(R.layout.seek_bar_preference, layout, false));
		return layout;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBarPrefSeekBar);
		// The listener is detached while max and progress are set. These programmatic changes then
		// never reach onProgressChanged, which would run the change listener and persist a value.
		seekBar.setOnSeekBarChangeListener(null);
		seekBar.setMax(mMax);
		seekBar.setProgress(mValue);
		seekBar.setOnSeekBarChangeListener(this);
		// Kept so onProgressChanged can refresh the number; it refers to the view bound last and
		// stays null before the first bind.
		mValueText = (TextView) view.findViewById(R.id.seekBarPrefValue);
		mValueText.setText(String.valueOf(mValue));
		((TextView) view.findViewById(R.id.seekBarPrefUnitsLeft)).setText(mUnitsLeft);
		((TextView) view.findViewById(R.id.seekBarPrefUnitsRight)).setText(mUnitsRight);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Reads android:defaultValue as an int, or 0 when the attribute holds no value.
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			// The current mValue (0 on first use) is the fallback when nothing is stored under the
			// key.
			mValue = getPersistedInt(mValue);
		} else {
			// The cast holds because onGetDefaultValue returns a boxed int.
			mValue = (Integer) defaultValue;
			persistInt(mValue);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		int value = progress;
		// This early return also ends the second callback raised when a refused value makes
		// setProgress(mValue) run below. That callback arrives with progress equal to mValue, so
		// it stops here.
		if (value == mValue)
			return;
		// a change listener may refuse the value: the bar goes back
		if (!callChangeListener(value)) {
			seekBar.setProgress(mValue);
			return;
		}
		mValue = value;
		persistInt(value);
		// Null until onBindView has run, e.g. when progress changes before the view exists.
		if (mValueText != null)
			mValueText.setText(String.valueOf(value));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
