/*
 * Collects the current password, a new password and its confirmation, checks them locally, then
 * sends the current and new passwords to the server along with the stored auth token. onCreateView
 * binds the three input layouts and the save button. onViewCreated sets the localized title, hints
 * and button text and registers the click listener, so those fields must be bound first. onClick
 * validates the inputs in order and calls changePassword, which issues an asynchronous request. On
 * success it shows a toast and pops the fragment; otherwise it shows a snackbar anchored to the
 * save button.
 */
package com.callalix.mcc.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.callalix.mcc.Network.Entities.Request.ChangePasswordRequest;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.talsatix.crs.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePasswordFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Assigned in onCreateView and read by every later method, so they are null before the view
     * exists.
     */
    TextInputLayout currentPassword, newPassword, confirmNewPassword;
    Button save;
    public ChangePasswordFragment(){}

    public static ChangePasswordFragment newInstance(){
        return new ChangePasswordFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.change_password, container, false);
        currentPassword = view.findViewById(R.id.current_password_container);
        newPassword = view.findViewById(R.id.new_password_container);
        confirmNewPassword = view.findViewById(R.id.confirm_new_password_container);
        save = view.findViewById(R.id.save);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActionBar().setTitle(getlocalizeString("ChangePassword", "Change Password"));
        // These hints are also read by validateField to build its error text, so changing them
        // changes the error messages too.
        currentPassword.setHint(getlocalizeString("CurrentPassword", "Current Password"));
        newPassword.setHint(getlocalizeString("NewPassword", "New Password"));
        confirmNewPassword.setHint(getlocalizeString("NewPasswordRepeat", "Retype New Password"));
        save.setText(getlocalizeString("Save", "Save"));
        save.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Checks stop at the first failure, so only one field shows an error at a time; the
        // confirmation field is compared here but never sent.
        if (v.getId() == R.id.save){
            if (!validateField(currentPassword, getlocalizeString("PleaseEnter", "Please type ")))
                return;
            if (!validateField(newPassword, getlocalizeString("PleaseEnter", "Please type ")))
                return;
            if (!validateField(confirmNewPassword, getlocalizeString("PleaseEnter", "Please ")))
                return;

            // The emptiness check trims whitespace, but this comparison does not, so "abc " and
            // "abc" count as a mismatch.
            if (!newPassword.getEditText().getText().toString().equals(confirmNewPassword.getEditText().getText().toString())){
                AppUtils.showMessage(getlocalizeString("PasswordMismatch", "Password mismatch"), save, Snackbar.LENGTH_LONG);
                return;
            }
            changePassword();
        }
    }

    private void changePassword(){
        // The spinner is shown before the call is enqueued and hidden in both callbacks, so every
        // outcome clears it.
        showProgress();
        ChangePasswordRequest changePasswordRequest = new ChangePasswordRequest();
        changePasswordRequest.setCurrentPassword(currentPassword.getEditText().getText().toString());
        changePasswordRequest.setNewPassword(newPassword.getEditText().getText().toString());
        WebServiceFactory.getInstance().changePassword(changePasswordRequest, AppUtils.getAuthToken(getActivity())).enqueue(new Callback<WebResponse<Object>>() {
            @Override
            public void onResponse(@NonNull Call<WebResponse<Object>> call, @NonNull Response<WebResponse<Object>> response) {
                hideProgress();
                // The spinner is hidden even when the fragment is detached; the later toast and
                // pop need an attached activity.
                if (getActivity() == null)
                    return;
                // Treats an HTTP error, a missing body or a body reporting failure as failure; the
                // server's error message is used when the body has one, otherwise the localized
                // fallback.
                if (!response.isSuccessful() || response.body() == null || !response.body().isSuccess()){
                    // an unsuccessful HTTP response carries no body
                    String message = response.body() != null && response.body().getError() != null
                            ? response.body().getError().getMessage()
                            : getlocalizeString("InternalServerError", "Internal server error!");
                    AppUtils.showMessage("" + message, save, Snackbar.LENGTH_SHORT);
                    return;
                }
                Toast.makeText(getActivity(), getlocalizeString("YourPasswordHasChangedSuccessfully", "Your password has changed successfully"), Toast.LENGTH_LONG).show();
                // Leaves the screen only after the server confirms the change.
                popFragment();
            }

            @Override
            public void onFailure(@NonNull Call<WebResponse<Object>> call, @NonNull Throwable t) {
                // Reached on network errors or an unreadable response; no server message is
                // available, so the generic text is shown.
                hideProgress();
                AppUtils.showMessage(getlocalizeString("InternalServerError", "Internal server error!"), save, Snackbar.LENGTH_SHORT);
            }
        });
    }

    /**
     * Returns false when the trimmed text is empty and sets an error of message, space and hint,
     * for example "Please type " + " " + "New Password"; a non-empty field has its error cleared.
     */
    private boolean validateField(TextInputLayout input_layout, String message ) {

        input_layout.getEditText().requestFocus();
        if (input_layout.getEditText().getText().toString().trim().isEmpty()) {
            input_layout.setError(message + " " + input_layout.getHint().toString());
            requestFocus(input_layout.getEditText());
            return false;
        } else {
            input_layout.setErrorEnabled(false);
        }

        return true;
    }

    private void requestFocus(View view) {
        // The soft keyboard is forced visible only when the field actually accepted focus.
        if (view.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
