/*
 * A standard DatePickerDialog with an upper bound on the days that can be picked.
 */
package com.dramenex.koc.widget;

import android.app.Activity;
import android.app.DatePickerDialog;

import java.util.Calendar;

/**
 * A date picker that offers no day after maxDate.
 */
public class CustomDatePickerDialog extends DatePickerDialog {

    public CustomDatePickerDialog(Activity context, OnDateSetListener listener, int year, int month, int day,
                                  Calendar maxDate) {
        super(context, listener, year, month, day);
        // month is zero-based, as DatePickerDialog expects; maxDate must not be null.
        getDatePicker().setMaxDate(maxDate.getTimeInMillis());
    }
}
