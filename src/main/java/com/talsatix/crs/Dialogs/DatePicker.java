/*
 * Wraps the platform date picker in a dialog fragment: setArguments copies day, month and year
 * from the bundle, and onCreateDialog opens the picker at that date and reports the choice to the
 * listener from setCallBack.
 */
package com.talsatix.crs.Dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;

public class DatePicker extends AppCompatDialogFragment {
    DatePickerDialog.OnDateSetListener dateSetListener;
    int day, month, year;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Missing keys read as 0, and the month is passed straight to DatePickerDialog, which
        // counts months from 0.
        day = args.getInt("day");
        month = args.getInt("month");
        year = args.getInt("year");
    }

    public void setCallBack(DatePickerDialog.OnDateSetListener onDate) {
        dateSetListener = onDate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new DatePickerDialog(getActivity(), dateSetListener, year, month, day);
    }
}
