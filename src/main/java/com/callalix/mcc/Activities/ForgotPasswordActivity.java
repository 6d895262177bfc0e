/*
 * Lets a user request a password-recovery email. The screen labels are localized, and the button
 * checks that the email is present and well formed before posting it to the forgot-password
 * endpoint. Any successful HTTP status shows the same fixed confirmation text, and an HTTP error
 * shows the localized server-error text.
 */
package com.callalix.mcc.Activities;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.callalix.mcc.Network.Entities.Request.ForgotPasswordRequest;
import com.callalix.mcc.Network.Entities.Response.ForgotPasswordResponse;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.talsatix.crs.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPasswordActivity extends BaseActivity {

    Button forgotPasswordEmailBtn;
    TextInputLayout forgotPasswordEmailEt;
    TextView forgotPasswordRecoverytxt,headerForgotPasswrodText;

@Override
    protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_forgot_password);

        getViews();

        AppUtils.setText(headerForgotPasswrodText, AppUtils.getLocalizeString(this, "ForgotPassword", getResources().getString(R.string.forgot_password)));
        AppUtils.setText(forgotPasswordRecoverytxt, AppUtils.getLocalizeString(this, "RecoveryText", getResources().getString(R.string.recovery_email_text)));
        AppUtils.setTextHint(forgotPasswordEmailEt, AppUtils.getLocalizeString(this, "EmailAddress", getResources().getString(R.string.email_address_text)));
        AppUtils.setText(forgotPasswordEmailBtn, AppUtils.getLocalizeString(this, "RecoveryLinkText", getResources().getString(R.string.recovery_link_txt)));

        forgotPasswordEmailBtn.setOnClickListener(v -> {
            // The email is read and trimmed before validation, but the validators inspect the
            // field itself; the trimmed value is what gets sent.
            String emailString = forgotPasswordEmailEt.getEditText().getText().toString().trim();

            if (!isEmailValid(forgotPasswordEmailEt)) {
                return;
            } else if (!isEmailPatternValid(forgotPasswordEmailEt)) {
                return;
            } else {

                // The keyboard is hidden only after both checks pass, so it stays open while the
                // user corrects the input.
                hideSoftKeyboard(ForgotPasswordActivity.this, forgotPasswordEmailBtn);
                forgotPassword(emailString);

            }

        });

    }

    /**
     * Without a network a snackbar is shown, and no dialog or request is started. Otherwise the
     * dialog is shown and then dismissed on every callback path.
     */
    private void forgotPassword(String emailString) {
    if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showMessage(AppUtils.getLocalizeString(this, "NetworkError", "Can't connect to network!"), forgotPasswordEmailBtn, Snackbar.LENGTH_SHORT);
            return;
        }
        progressDialog(ForgotPasswordActivity.this, AppUtils.getLocalizeString(this, "Processing", "Processing..."), true);
        ForgotPasswordRequest forgotPasswordRequest = new ForgotPasswordRequest();
        forgotPasswordRequest.setEmail(emailString);
        WebServiceFactory.getInstance().forgotPassword(forgotPasswordRequest).enqueue(new Callback<WebResponse<ForgotPasswordResponse>>() {

            @Override
            public void onResponse(Call<WebResponse<ForgotPasswordResponse>> call, Response<WebResponse<ForgotPasswordResponse>> response) {
                // Only the HTTP status is checked and the body is not read, so every 2xx response
                // shows the same confirmation, whether or not the address is registered.
                if (response.isSuccessful()) {
                    AppUtils.showMessage("Recovery email has been sent if registered in our system", forgotPasswordEmailBtn, Snackbar.LENGTH_SHORT);

                } else {
                    AppUtils.showMessage(AppUtils.getLocalizeString(ForgotPasswordActivity.this, "InternalServerError", "Internal server error!"), forgotPasswordEmailBtn, Snackbar.LENGTH_SHORT);
                }
                progressDialog(ForgotPasswordActivity.this, "", false);
            }

            @Override
            public void onFailure(Call<WebResponse<ForgotPasswordResponse>> call, Throwable t) {
                // A network or conversion failure shows the throwable's message prefixed with a
                // space.
                AppUtils.showMessage(" " + (t != null ? t.getMessage() : ""), forgotPasswordEmailBtn, Snackbar.LENGTH_SHORT);
                t.printStackTrace();
                progressDialog(ForgotPasswordActivity.this, "", false);
            }

        });
    }
    private void getViews(){
        forgotPasswordEmailEt=findViewById(R.id.forgotPasswordEmailEtId);
        forgotPasswordEmailBtn=findViewById(R.id.forgotPasswordEmailBtnId);
        forgotPasswordRecoverytxt=findViewById(R.id.forgotPasswordRecoverytxt);
        // In this layout, the header text view is found under the id signupBigTxt.
        headerForgotPasswrodText=findViewById(R.id.signupBigTxt);
    }


    }
