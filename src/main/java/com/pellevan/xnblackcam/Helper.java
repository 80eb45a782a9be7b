package com.pellevan.xnblackcam;

import android.app.AlertDialog;
import android.content.Context;

public class Helper {
    /**
     * Shows the message in a dialog with an OK button. Must be called on the UI thread with an
     * activity context.
     */
    public static void showMessage(Context context, String message) {
        // With a null listener, OK only closes the dialog.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
