/*
 * Wraps the platform time picker in a dialog fragment: setArguments copies hours and minutes from
 * the bundle, and onCreateDialog opens the picker at that time in 12-hour mode, reporting the
 * choice to the setCallBack listener.
 */
package com.talsatix.crs.Dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;

public class TimePicker extends AppCompatDialogFragment {
    TimePickerDialog.OnTimeSetListener timeSetListener;
    private int hours, minutes;

    public void setCallBack(TimePickerDialog.OnTimeSetListener ontime) {
        timeSetListener = ontime;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Missing keys read as 0, so the picker then opens at midnight.
        hours = args.getInt("hours");
        minutes = args.getInt("minutes");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new TimePickerDialog(getActivity(), timeSetListener, hours, minutes, false);
    }

}
