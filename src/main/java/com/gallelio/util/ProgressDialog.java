package com.gallelio.util;

import android.app.Dialog;
import android.content.Context;

/**
 * A showing dialog with the message and a spinner; cancelable lets the user close it.
 */
public class ProgressDialog {

    public static Dialog show(Context context, String message, boolean cancelable) {
        android.app.ProgressDialog dialog = new android.app.ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }
}
