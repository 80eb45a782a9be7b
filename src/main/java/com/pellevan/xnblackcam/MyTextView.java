/*
 * A text view that swaps its typeface for a Roboto font loaded from the app assets. Each
 * constructor loads the light font, and callers can switch it to thin or bold afterwards.
 */
package com.pellevan.xnblackcam;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextView extends TextView {

	public MyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createFont();
	}
	
	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		createFont();
	}
	
	public MyTextView(Context context) {
		super(context);
		createFont();
	}
	
	public void createFont()
	{
		createFont(false);
	}
	
	public void createFont(boolean use_thin)
	{
		// In a layout editor no font is loaded and the default typeface stays.
		if ( isInEditMode() ) return;

		// Each call loads a new Typeface from the asset file rather than reusing an earlier one.
		Typeface font = Typeface.createFromAsset(getContext().getAssets(), 
				  				use_thin ? "Roboto-Thin.ttf" : "Roboto-Light.ttf");
		setTypeface(font);
	}

	public void setBold()
	{
		if ( isInEditMode() ) return;

		Typeface font = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Bold.ttf");
		setTypeface(font);
	}
}
