package com.callalix.mcc.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.callalix.mcc.Utils.AppUtils;

/**
 * Shared helpers of the sign-up and password screens: input checks that show their message on
 * the field, keyboard and focus handling, and one progress dialog per activity.
 */
public class BaseActivity extends AppCompatActivity {

    private static final int MIN_PASSWORD_LENGTH = 6;

    ProgressDialog mProgressDialog;

    /**
     * Opens the screen as the only one of a new task, so back does not return here.
     */
    public void startIntentNewTask(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public boolean isEmailValid(TextInputLayout layout) {
        return check(layout, getText(layout).length() > 0, "EmailRequired", "Please enter your email address");
    }

    public boolean isEmailPatternValid(TextInputLayout layout) {
        return check(layout, Patterns.EMAIL_ADDRESS.matcher(getText(layout)).matches(), "EmailValidateMsg", "Please enter a valid Email ID");
    }

    public boolean isPasswordValid(TextInputLayout layout) {
        return check(layout, getText(layout).length() > 0, "PasswordRequired", "Please enter a password");
    }

    public boolean isPasswordLengthValid(TextInputLayout layout) {
        return check(layout, getText(layout).length() >= MIN_PASSWORD_LENGTH, "PasswordLengthMsg", "Password must be at least " + MIN_PASSWORD_LENGTH + " characters");
    }

    public boolean isRepeatPasswordValid(TextInputLayout layout) {
        return check(layout, getText(layout).length() > 0, "RepeatPasswordRequired", "Please repeat the password");
    }

    public boolean isRepeatPasswordMatch(TextInputLayout password, TextInputLayout repeatPassword) {
        return check(repeatPassword, TextUtils.equals(getText(password), getText(repeatPassword)), "PasswordMismatch", "Password mismatch");
    }

    public boolean isTermsChecked(CheckBox checkBox) {
        if (!checkBox.isChecked())
            AppUtils.showMessage(AppUtils.getLocalizeString(this, "TermsValidateMsg", "Please accept the terms and conditions"), checkBox, Snackbar.LENGTH_SHORT);
        return checkBox.isChecked();
    }

    /**
     * Sets the message on the layout and focuses its field when the check fails; clears it
     * otherwise.
     */
    private boolean check(TextInputLayout layout, boolean valid, String key, String defaultMsg) {
        if (valid) {
            layout.setError(null);
            layout.setErrorEnabled(false);
        } else {
            layout.setError(AppUtils.getLocalizeString(this, key, defaultMsg));
            if (layout.getEditText() != null)
                layout.getEditText().requestFocus();
        }
        return valid;
    }

    private String getText(TextInputLayout layout) {
        return layout.getEditText() == null ? "" : layout.getEditText().getText().toString().trim();
    }

    public void clearFocus(EditText editText) {
        editText.clearFocus();
    }

    public void hideSoftKeyboard(Context context, Button button) {
        AppUtils.hideKeyboardFrom(context, button);
    }

    /**
     * Moves focus off the input fields, so no field keeps the cursor while a request runs.
     */
    public void requestFocus(Button button) {
        View focused = getCurrentFocus();
        if (focused != null && focused != button)
            focused.clearFocus();
        button.requestFocus();
    }

    /**
     * show=true shows a non-cancelable dialog with the message (reused while it is open);
     * show=false dismisses it.
     */
    public void progressDialog(Context context, String message, boolean show) {
        if (show) {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(context);
                mProgressDialog.setCancelable(false);
            }
            mProgressDialog.setMessage(message);
            if (!mProgressDialog.isShowing() && !isFinishing())
                mProgressDialog.show();
        } else if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        progressDialog(this, "", false);
        super.onDestroy();
    }
}
