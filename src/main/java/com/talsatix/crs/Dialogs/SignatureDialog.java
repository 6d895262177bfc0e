/*
 * Shows a signature canvas with a Clear button that wipes it and a Finish button that will not
 * close while the canvas is empty. onCreateDialog loads the localized strings before any label
 * lookup, so each label either gets a translation or keeps its layout text. On Finish the caller's
 * listener runs before dismiss, so it can read the drawing through the public captureSignatureView
 * field.
 */
package com.talsatix.crs.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.callalix.mcc.Utils.AppUtils;
import com.callalix.mcc.extended.CaptureSignatureView;
import com.talsatix.crs.R;

import java.util.HashMap;

/**
 * To get signature from user
 */
public class SignatureDialog extends AppCompatDialogFragment {

    /**
     * Public so the listener can read the signature after Finish; it is assigned only in
     * onCreateDialog.
     */
    public CaptureSignatureView captureSignatureView;
    View.OnClickListener clickListener;
    HashMap<String, String> languageTexts;

    public void setButtonsClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void loadLanguageText() {
        languageTexts = AppUtils.getLanguageStrings(getActivity());
    }

    /**
     * Falls back to the given default when no strings are loaded or the key is missing.
     */
    public String getLocalizeString(String key, String defaultMessage) {
        String message = defaultMessage;
        if (languageTexts != null && languageTexts.get(key) != null)
            message = languageTexts.get(key);

        return message;
    }

    public static SignatureDialog newInstance() {
        return new SignatureDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        loadLanguageText();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View mainLayout = inflater.inflate(R.layout.signature_dialog, null);

        TextView customerSign = mainLayout.findViewById(R.id.customer_sign);
        Button clearCanvas = mainLayout.findViewById(R.id.clear_paint);
        Button btn_finish = mainLayout.findViewById(R.id.finish);
        captureSignatureView = mainLayout.findViewById(R.id.capture);

        // The layout's own text is the default, so a missing translation keeps the label as it is.
        customerSign.setText(getLocalizeString("StaffSign", customerSign.getText().toString()));
        clearCanvas.setText(getLocalizeString("Clear", clearCanvas.getText().toString()));
        btn_finish.setText(getLocalizeString("Finish", btn_finish.getText().toString()));

        clearCanvas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureSignatureView.ClearCanvas();
            }
        });

        mainLayout.findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty canvas shows a toast and keeps the dialog open, so the listener never
                // runs without a signature.
                if (captureSignatureView.isEpmty()){
                    Toast.makeText(getActivity(), getLocalizeString("PleaseAddSignature", "Please add signature"), Toast.LENGTH_LONG).show();
                    return;
                }
                // Runs before dismiss so the listener sees the canvas while the dialog still holds
                // it.
                if (clickListener != null)
                    clickListener.onClick(view);

                dismiss();
            }
        });

        String title = getLocalizeString("Signature", "Signature");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(mainLayout);

        return builder.create();
    }

    /**
     * Hides the soft keyboard for the view's window; a null view is skipped.
     */
    private void clearFocus(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
