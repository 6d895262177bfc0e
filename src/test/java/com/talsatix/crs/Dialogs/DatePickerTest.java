package com.talsatix.crs.Dialogs;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DatePickerTest {

    @Test
    public void opensOnTheGivenDateAndHandsBackThePickedOne() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        int[] picked = new int[3];
        DatePicker picker = new DatePicker();
        Bundle args = new Bundle();
        args.putInt("day", 17);
        args.putInt("month", 11);
        args.putInt("year", 2026);
        picker.setArguments(args);
        picker.setCallBack((view, year, month, day) -> { picked[0] = year; picked[1] = month; picked[2] = day; });
        picker.show(activity.getSupportFragmentManager(), "date");
        activity.getSupportFragmentManager().executePendingTransactions();

        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(2026, dialog.getDatePicker().getYear());
        assertEquals(11, dialog.getDatePicker().getMonth());
        assertEquals(17, dialog.getDatePicker().getDayOfMonth());
        dialog.getDatePicker().updateDate(2027, 0, 5);
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2027, picked[0]);
        assertEquals(0, picked[1]);
        assertEquals(5, picked[2]);
    }
}
