// Stand-in for MonthPickerDialog of the whiteelephant month-and-year picker library, written for this app:
// a month and a year wheel in an AlertDialog; OK hands both (month zero-based) to the listener.
package com.whiteelephant.monthpicker;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import java.text.DateFormatSymbols;
import java.util.Arrays;

public class MonthPickerDialog {
    private final AlertDialog mDialog;

    private MonthPickerDialog(AlertDialog dialog) {
        mDialog = dialog;
    }

    public void show() {
        mDialog.show();
    }

    public interface OnDateSetListener {
        void onDateSet(int selectedMonth, int selectedYear);
    }

    public static class Builder {
        private final Context mContext;
        private final OnDateSetListener mListener;
        private final int mYear;
        private final int mMonth;
        // The same default range as android.widget.DatePicker.
        private int mMinYear = 1900;
        private int mMaxYear = 2100;

        public Builder(Context context, OnDateSetListener listener, int year, int month) {
            mContext = context;
            mListener = listener;
            mYear = year;
            mMonth = month;
        }

        /**
         * This setter returns nothing in this stub. The library's Builder setters return the
         * Builder, so calls on them can be chained.
         */
        public void setYearRange(int minYear, int maxYear) {
            mMinYear = minYear;
            mMaxYear = maxYear;
        }

        public MonthPickerDialog build() {
            final NumberPicker month = new NumberPicker(mContext);
            month.setMinValue(0);
            month.setMaxValue(11);
            month.setDisplayedValues(Arrays.copyOf(new DateFormatSymbols().getShortMonths(), 12));
            month.setValue(mMonth);
            final NumberPicker year = new NumberPicker(mContext);
            year.setMinValue(mMinYear);
            year.setMaxValue(mMaxYear);
            // Without wrapping, a starting year outside the range is clamped into it.
            year.setWrapSelectorWheel(false);
            year.setValue(mYear);
            LinearLayout layout = new LinearLayout(mContext);
            layout.setGravity(Gravity.CENTER);
            layout.addView(month);
            layout.addView(year);
            return new MonthPickerDialog(new AlertDialog.Builder(mContext)
                    .setView(layout)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> mListener.onDateSet(month.getValue(), year.getValue()))
                    .setNegativeButton(android.R.string.cancel, null)
                    .create());
        }
    }
}
