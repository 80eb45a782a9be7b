/*
 * Callback taking the adapter view, the item view, its position and whether that item is now the
 * current one.
 */
package com.pellevan.xnblackcambase;

import android.view.View;
import android.widget.AdapterView;

public interface OnItemStateChangedListener{
	public void OnItemStateChanged(AdapterView<?> parent, View view, int position, boolean is_current);
}
