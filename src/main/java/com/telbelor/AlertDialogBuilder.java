package com.telbelor;

import android.app.Activity;
import android.app.AlertDialog;

public class AlertDialogBuilder {
    /** Shows a dialog with one button that closes it. */
    public static void operationFailedDialog(Activity activity, String title, String message, String button) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(button, null).show();
    }
}
