/*
 * Builds dialogs and shows them at once. Three message dialogs inflate custom layouts and attach
 * the caller's listeners to their buttons. A date picker writes the chosen date into a TextView.
 * The message dialogs cannot be cancelled with back or by tapping outside, so the caller must keep
 * the returned Dialog and dismiss it, usually from its button listener, as
 * ResetPaymentPwdAcitivity does.
 */
package com.dramenex.koc.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.widget.CustomDatePickerDialog;
import com.dramenex.lib.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DialogUtils {

    @SuppressLint("InflateParams")
    public static Dialog showResDialog(Context context, int messageId, OnClickListener listener) {
        Builder builder = null;
        // On API 11 and later the dialog uses the Holo light theme without an action bar. Older
        // versions fall back to the plain light theme without a title bar.
        if (Build.VERSION.SDK_INT >= 11) {
            builder = new Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar));
        } else {
            builder = new Builder(new ContextThemeWrapper(context, android.R.style.Theme_Light_NoTitleBar));
        }

        // The layout is inflated with a null root, so its root layout params are ignored. The lint
        // suppression on the method covers this.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_custom_defult, null, false);
        builder.setView(dialogView);

        TextView messageTextView = (TextView) dialogView.findViewById(R.id.tvMsg_dialogCustomDefult);
        Button submitButton = (Button) dialogView.findViewById(R.id.btnOK_dialogCustomDefult);
        // If a view id is missing, the exception is printed and the dialog is still shown, without
        // a message or a listener.
        try {
            messageTextView.setText(messageId);
            submitButton.setOnClickListener(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        dialog.show();

        return dialog;
    }

    @SuppressLint("InflateParams")
    public static Dialog showTextDialog(Context context, String message, OnClickListener listener) {
        // Unlike showResDialog, this uses the caller's context theme unchanged, and the message is
        // plain text rather than a resource id.
        Builder builder = new Builder(context);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_custom_defult, null, false);
        builder.setView(dialogView);

        TextView messageTextView = (TextView) dialogView.findViewById(R.id.tvMsg_dialogCustomDefult);
        Button submitButton = (Button) dialogView.findViewById(R.id.btnOK_dialogCustomDefult);
        try {
            messageTextView.setText(message);
            submitButton.setOnClickListener(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        dialog.show();

        return dialog;
    }

    /**
     * The submit and cancel buttons get separate listeners. Neither button closes the dialog by
     * itself.
     */
    @SuppressLint("InflateParams")
    public static Dialog showTextDialogWithCancel(Context context, String message, OnClickListener submitListener,
                                                  OnClickListener cancelListener) {
        Builder builder = new Builder(context);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_custom_defult_with_cancel, null,
                false);
        builder.setView(dialogView);

        TextView messageTextView = (TextView) dialogView.findViewById(R.id.tvMsg_dialogCustomDefultWithCancel);
        Button sumbitButton = (Button) dialogView.findViewById(R.id.btnSubmit_dialogCustomDefultWithCancel);
        Button cancelButton = (Button) dialogView.findViewById(R.id.btnCancel_dialogCustomDefultWithCancel);
        try {
            messageTextView.setText(message);
            sumbitButton.setOnClickListener(submitListener);
            cancelButton.setOnClickListener(cancelListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        dialog.show();

        return dialog;
    }


    /**
     * The Activity hosts the dialog and _context is used only for toasts. _less18Calendar is
     * required, while _calender and _ago18Calendar may be null.
     */
    @SuppressLint("SimpleDateFormat")
    public static void showDatePicker(Activity context, final Context _context, final TextView textView,
                                      Calendar _calender, final Calendar _less18Calendar, final Calendar _ago18Calendar) {
        Calendar calendar = _calender;
        int monthShift = 1;
        if (calendar == null) {
            // A passed calendar holds the month one ahead and the dialog gets MONTH - 1. Without
            // one, the date of _less18Calendar is given to the dialog as it is.
            calendar = (Calendar) _less18Calendar.clone();
            // For example, a passed calendar whose MONTH is 6 opens the picker at MONTH 5.
            monthShift = 0;
        }

        // Formats the date as a four-digit year, two-digit month and two-digit day, joined by
        // hyphens.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        final String originalValue = textView.getText().toString();
        CustomDatePickerDialog datePickerDialog = new CustomDatePickerDialog(context, new OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Only the date fields are replaced. The current time of day stays in the calendar
                // but is not formatted.
                Calendar selectedCalendar = Calendar.getInstance();
                selectedCalendar.set(year, monthOfYear, dayOfMonth);
                String newValue = sdf.format(selectedCalendar.getTime());

                // The limit is one day after _less18Calendar, and any later pick shows less18Msg.
                // The field is updated whether or not a toast is shown.
                Calendar limitCalendar = (Calendar) _less18Calendar.clone();
                limitCalendar.add(Calendar.DATE, 1);
                if (limitCalendar.before(selectedCalendar)) {
                    ToastUtil.showToast(_context, R.string.less18Msg);
                } else if (_ago18Calendar != null && _ago18Calendar.after(selectedCalendar)) {
                    ToastUtil.showToast(_context, "");
                }
                textView.setText(newValue);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) - monthShift, calendar.get(Calendar.DAY_OF_MONTH),
                _less18Calendar);

        // Cancelling restores the text the field held before the picker opened.
        datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                textView.setText(originalValue);
            }
        });

        datePickerDialog.show();
    }
}
