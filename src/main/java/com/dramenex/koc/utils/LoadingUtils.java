package com.dramenex.koc.utils;

import android.content.Context;

/**
 * The shared loading indicator: one ProgressDialog2 at a time. Called on the UI thread.
 */
public class LoadingUtils {

    private static ProgressDialog2 dialog;

    public static void show(Context context, int strRes) {
        dismiss();
        dialog = new ProgressDialog2(context);
        dialog.setMessage(strRes);
        dialog.show();
    }

    /**
     * Does nothing when no dialog is open; a dialog whose activity is gone is dropped quietly.
     */
    public static void dismiss() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialog = null;
        }
    }
}
