/*
 * The support AlertDialog.Builder that also takes setCanceledOnTouchOutside and applies it to the
 * dialog that show() shows.
 */
package com.cyvinor.smarthistorynotify;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public class MyAlertDialogBuilder extends AlertDialog.Builder {

    private Boolean canceledOnTouchOutside;

    public MyAlertDialogBuilder(Context context) {
        super(context);
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        canceledOnTouchOutside = cancel;
    }

    @Override
    public AlertDialog show() {
        AlertDialog dialog = create();
        if (canceledOnTouchOutside != null) {
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        }
        dialog.show();
        return dialog;
    }
}
