/*
 * Shows a modal alert whose texts come from a Bundle filled by the two newInstance factories.
 * onCreateDialog reads the Bundle back and adds a negative button, either from an explicit label
 * or, when showCancel is set, a localized Cancel. Both buttons route to onClick, which forwards
 * them to the listener field. The listener is not stored in the arguments, so
 * setButtonsClickListener must be called before the dialog is created for it to affect
 * cancelability.
 */
package com.callalix.mcc.Dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.callalix.mcc.Utils.AppUtils;

/**
 * Title, message and one or two buttons. Button clicks go to the listener set with
 * setButtonsClickListener, with DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
 */
public class AlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * When this is null, clicks are dropped and the dialog can be dismissed without pressing a
     * button.
     */
    DialogInterface.OnClickListener buttonsClickListener;

    /**
     * showCancel adds a localized Cancel button next to the positive one.
     */
    public static AlertDialogFragment newInstance(String title, String message, String positive, boolean showCancel) {
        Bundle args = getArgs(title, message, positive);
        // No "negative" key is stored here, so onCreateDialog falls back to this flag.
        args.putBoolean("showCancel", showCancel);
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static AlertDialogFragment newInstance(String title, String message, String positive, String negative) {
        Bundle args = getArgs(title, message, positive);
        // This factory never stores showCancel, so getBoolean reads false and only this label
        // decides the negative button.
        args.putString("negative", negative);
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private static Bundle getArgs(String title, String message, String positive) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("positive", positive);
        return args;
    }

    public void setButtonsClickListener(DialogInterface.OnClickListener listener) {
        buttonsClickListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // A missing "negative" key gives null, so an explicit label always wins over the
        // showCancel flag.
        String negative = args.getString("negative");
        if (negative == null && args.getBoolean("showCancel"))
            negative = AppUtils.getLocalizeString(getActivity(), "Cancel", "Cancel");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(args.getString("positive"), this);
        // With a null label the dialog has the positive button only.
        if (negative != null)
            builder.setNegativeButton(negative, this);
        // A dialog that drives the next step must be answered with a button.
        setCancelable(buttonsClickListener == null);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (buttonsClickListener != null)
            buttonsClickListener.onClick(dialog, which);
    }
}
