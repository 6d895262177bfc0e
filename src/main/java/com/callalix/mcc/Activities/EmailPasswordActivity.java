/*
 * Drives the email sign-up screen: labels are localized on create, and the sign-up button runs a
 * chain of validators that stops at the first failure. Only when every check passes is a
 * registration request sent. A successful registration writes the returned email and the submitted
 * password back into the fields, and login() then reads its credentials from those fields. A
 * successful login saves the auth data and fetches translation strings for the current or default
 * language, then opens the account-completion screen and closes this one. A progress dialog is
 * shown for each network call and hidden on each exit path, except that a successful login leaves
 * it up for the language step.
 */
package com.callalix.mcc.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.callalix.mcc.Dialogs.AlertDialogFragment;
import com.callalix.mcc.Network.APIError;
import com.callalix.mcc.Network.Entities.Request.LoginRequest;
import com.callalix.mcc.Network.Entities.Request.RegistrationRequest;
import com.callalix.mcc.Network.Entities.Request.TranslationLanguageRequest;
import com.callalix.mcc.Network.Entities.Response.LoginResponse;
import com.callalix.mcc.Network.Entities.Response.RegistrationResponse;
import com.callalix.mcc.Network.ErrorUtils;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebResponseList;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.callalix.mcc.Utils.Util;
import com.talsatix.crs.Models.LanguageItem;
import com.talsatix.crs.Models.LocalizeText;
import com.talsatix.crs.R;

import org.chat21.android.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EmailPasswordActivity extends BaseActivity {

    Button signUpEmailBtn;
    TextInputLayout signUpEmailEt,signUpPasswordEt,signUpRepeatPasswordEt;
    CheckBox termsConditionCb;
    TextView signupBigTxt,termsTxt,terms2Txt;
    ImageButton closeIcon;
    /**
     * Language whose strings are fetched after login. It is set in getLanguageText and stored as
     * the current language only when the fetch returns items.
     */
    LanguageItem languageItem;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_password);

        getViews();

        // Each label is looked up by a localization key, with a resource string or a literal
        // passed as the default text.
        AppUtils.setText(signupBigTxt, AppUtils.getLocalizeString(this, "Signup", getResources().getString(R.string.signup_text)));
        AppUtils.setTextHint(signUpEmailEt, AppUtils.getLocalizeString(this, "EmailAddress", "Email Address"));
        AppUtils.setTextHint(signUpPasswordEt, AppUtils.getLocalizeString(this, "NewPassword", "New Password"));
        AppUtils.setTextHint(signUpRepeatPasswordEt, AppUtils.getLocalizeString(this, "NewPasswordRepeat", "New password (repeat)"));
        AppUtils.setText(signUpEmailBtn, AppUtils.getLocalizeString(this, "Signup", getResources().getString(R.string.signup_text)));
        AppUtils.setText(termsTxt,AppUtils.getLocalizeString(this, "TermsAndConditionPrefix", getResources().getString(R.string.terms_text_prefix)));
        // The terms text is wrapped in an underline tag and parsed as HTML so it shows underlined.
        // Tapping it opens the policy page outside the app through ACTION_VIEW.
        terms2Txt.setText(Html.fromHtml(" <u> " + AppUtils.getLocalizeString(this, "TermsAndCondition", getResources().getString(R.string.terms_and_condition_app))  + " </u> "));

        terms2Txt.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/application-privacy-policy/"))));

        signUpEmailBtn.setOnClickListener(v -> {
            hideSoftKeyboard(EmailPasswordActivity.this, signUpEmailBtn);
            requestFocus(signUpEmailBtn);
            // Validators run in a fixed order: email present, email format, password present,
            // password length, repeat present, repeat matches, terms checked. The first false
            // result ends the click and later checks are skipped, so the request is sent only when
            // all seven pass.
            if (!isEmailValid(signUpEmailEt)) {
                return;
            } else if (!isEmailPatternValid(signUpEmailEt)) {
                return;
            } else if (!isPasswordValid(signUpPasswordEt)) {
                return;
            } else if (!isPasswordLengthValid(signUpPasswordEt)) {
                return;
            } else if (!isRepeatPasswordValid(signUpRepeatPasswordEt)) {
                return;
            } else if (!isRepeatPasswordMatch(signUpPasswordEt, signUpRepeatPasswordEt)) {
                return;
            } else if (!isTermsChecked(termsConditionCb)) {
                return;
            } else {
                signUpMethodWithEmail();
            }
        });

    }
    /**
     * Registers the account with the values from getRegistrationObject and sends the stored auth
     * token with the request. Without a network it shows a short snackbar, and no dialog or
     * request is started.
     */
    private void signUpMethodWithEmail() {
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showMessage(AppUtils.getLocalizeString(this, "NetworkError", "Can't connect to network!"), signUpEmailBtn, Snackbar.LENGTH_SHORT);
            return;
        }
        progressDialog(EmailPasswordActivity.this, AppUtils.getLocalizeString(this, "Processing", "Processing..."), true);
        RegistrationRequest registrationRequest = getRegistrationObject();
        WebServiceFactory.getInstance().registerAccount(registrationRequest, AppUtils.getAuthToken(this)).enqueue(new Callback<WebResponse<RegistrationResponse>>() {
                    // Starts as a sentinel text. The error details replace it when present, and
                    // the error message replaces it only if the sentinel is still unchanged, so
                    // details win over message. For example, null details and the message "Email
                    // taken" give "Email taken"; if both are null, the sentinel itself is shown.
                    String errtext = "Error Occured";

                    @Override
                    public void onResponse(Call<WebResponse<RegistrationResponse>> call, Response<WebResponse<RegistrationResponse>> response) {
                        // The dialog is hidden first so that every branch below leaves it closed;
                        // on success, login() shows it again straight away.
                        progressDialog(EmailPasswordActivity.this, "", false);
                        if (response.isSuccessful() && response.body() != null) {
                            if (response.body().isSuccess()) {
                                RegistrationResponse registrationResponse = response.body().getResult();
                                // The fields are overwritten because login() reads its credentials
                                // from them rather than from the request. The password comes from
                                // the request, which holds the trimmed text, so login sends the
                                // trimmed form.
                                signUpEmailEt.getEditText().setText(registrationResponse.getEmail());
                                signUpPasswordEt.getEditText().setText(registrationRequest.password);
                                clearFocus(signUpEmailEt.getEditText());
                                clearFocus(signUpPasswordEt.getEditText());
                                clearFocus(signUpRepeatPasswordEt.getEditText());

                                login();
                            }
                            else {
                                if (response.body() != null && response.body().getError() != null && response.body().getError().getDetails() != null)
                                    errtext = response.body().getError().getDetails();
                                if (response.body() != null && response.body().getError() != null && response.body().getError().getMessage() != null && errtext.equalsIgnoreCase("Error Occured")) {
                                    errtext = response.body().getError().getMessage();
                                }
                                AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance("Error in signing up", errtext, "ok", false);
                                dialogFragment.show(EmailPasswordActivity.this.getSupportFragmentManager(), "error");

                            }
                        } else {
                            // On an HTTP error or an empty body, the localized server-error text
                            // is shown unless the parsed error body carries its own message.
                            String errorMessage = AppUtils.getLocalizeString(EmailPasswordActivity.this, "InternalServerError", "Internal server error!");
                            APIError error = ErrorUtils.parseError(response);
                            if (error != null && error.message() != null)
                                errorMessage = error.message();
                            AppUtils.showMessage(errorMessage, signUpEmailBtn, Snackbar.LENGTH_LONG);
                        }
                    }

                    @Override
                    public void onFailure(Call<WebResponse<RegistrationResponse>> call, Throwable t) {
                        progressDialog(EmailPasswordActivity.this, "", false);
                        // A transport failure with no response at all shows the throwable's
                        // message in an alert.
                        AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance("Error in signing up", t.getMessage(), "ok", false);
                        dialogFragment.show(EmailPasswordActivity.this.getSupportFragmentManager(), "error");

                    }

                });
    }

    /**
     * Builds the request from the trimmed field text plus the device country ISO code from
     * Util.countryISO. The final argument is always true.
     */
    private RegistrationRequest getRegistrationObject() {
        String email, password;
        email = signUpEmailEt.getEditText().getText().toString().trim();
        password = signUpPasswordEt.getEditText().getText().toString().trim();
        return new RegistrationRequest(email, password, Util.countryISO(getApplicationContext()), true);
    }

    /**
     * Signs in with whatever is currently in the email and password fields, with
     * setNewMethod(true). After registration these fields already hold the server email and the
     * trimmed password.
     */
    private void login() {
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showMessage(AppUtils.getLocalizeString(this, "NetworkError", "Can't connect to network!"), signUpEmailBtn, Snackbar.LENGTH_SHORT);
            return;
        }
        progressDialog(EmailPasswordActivity.this, AppUtils.getLocalizeString(this, "Processing", "Processing..."), true);
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.setUsernameOrEmailAddress(signUpEmailEt.getEditText().getText().toString());
        loginRequest.setPassword(signUpPasswordEt.getEditText().getText().toString());
        loginRequest.setNewMethod(true);

        WebServiceFactory.getInstance().login(loginRequest).enqueue(new Callback<WebResponse<LoginResponse>>() {
            @Override
            public void onResponse(Call<WebResponse<LoginResponse>> call, Response<WebResponse<LoginResponse>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().isSuccess()) {
                        LoginResponse loginResponse = response.body().getResult();
                        // Live chat is switched on. A missing or empty user name falls back to the
                        // email field text before the auth data is saved.
                        Utils.setLiveChatBuild(true, EmailPasswordActivity.this);
                        if (loginResponse.getUserName() == null || loginResponse.getUserName().length() < 1)
                            loginResponse.setUserName(signUpEmailEt.getEditText().getText().toString());
                        AppUtils.saveAuth(EmailPasswordActivity.this, loginResponse);
                        // the progress dialog stays up until the language texts are loaded
                        getLanguageText();
                        return;
                    }
                    else {
                        // A response whose body reports failure shows LoginActivity's error text,
                        // and the user stays here with the registered email and password still in
                        // the fields.
                        AppUtils.showMessage(LoginActivity.getErrorText(EmailPasswordActivity.this, response), signUpEmailBtn, Snackbar.LENGTH_SHORT);
                    }
                } else {
                    AppUtils.showMessage(AppUtils.getLocalizeString(EmailPasswordActivity.this, "InternalServerError", "Internal server error!"), signUpEmailBtn, Snackbar.LENGTH_SHORT);
                }
                // Only the two error branches reach this line, because the success branch returned
                // above.
                progressDialog(EmailPasswordActivity.this, "", false);
            }

            @Override
            public void onFailure(Call<WebResponse<LoginResponse>> call, Throwable t) {
                AppUtils.showMessage(" " + (t != null ? t.getMessage() : ""), signUpEmailBtn, Snackbar.LENGTH_SHORT);
                t.printStackTrace();
                progressDialog(EmailPasswordActivity.this, "", false);
            }
        });
    }
    private void getViews(){
        signUpEmailBtn=findViewById(R.id.signUpEmailBtnId);
        signUpEmailEt=findViewById(R.id.emailEtId);
        signUpPasswordEt=findViewById(R.id.passwordEtId);
        signUpRepeatPasswordEt=findViewById(R.id.signUpRepeatPasswordEtId);
        termsConditionCb=findViewById(R.id.termsConditionCbId);
        signupBigTxt=findViewById(R.id.signupBigTxt);
        termsTxt=findViewById(R.id.termsTxt);
        terms2Txt=findViewById(R.id.terms2Txt);


    }
    /**
     * Falls back to English with the name "en" when no current language is stored. Strings are
     * saved, and the language marked as current, only when the result and its items are both
     * non-null. On every outcome (success, empty result or failure) the account-completion screen
     * is opened, so a failed fetch never blocks sign-up.
     */
    private void getLanguageText() {
        languageItem = AppUtils.getCurrentLanguage(EmailPasswordActivity.this);
        if (languageItem == null) {
            languageItem = new LanguageItem();
            languageItem.setDisplayName("English");
            languageItem.setName("en");
        }
        WebServiceFactory.getInstance().getLanguageText(new TranslationLanguageRequest(languageItem.getName()), AppUtils.getAuthToken(this)).enqueue(new Callback<WebResponse<WebResponseList<LocalizeText>>>() {
            @Override
            public void onResponse(Call<WebResponse<WebResponseList<LocalizeText>>> call, retrofit2.Response<WebResponse<WebResponseList<LocalizeText>>> response) {
                if (response.body() != null && response.body().isSuccess()) {
                    if (response.body().getResult() != null)
                        if (response.body().getResult().getItems() != null) {
                            AppUtils.saveLanguageStrings(EmailPasswordActivity.this, AppUtils.convertToMap(response.body().getResult().getItems()));
                            AppUtils.setCurrentLanguage(EmailPasswordActivity.this, languageItem);
                        }
                }
                startHomeActivity();
                progressDialog(EmailPasswordActivity.this, "", false);
            }

            @Override
            public void onFailure(Call<WebResponse<WebResponseList<LocalizeText>>> call, Throwable t) {
                startHomeActivity();
                progressDialog(EmailPasswordActivity.this, "", false);

            }
        });
    }
    /**
     * Opens the account-completion screen and finishes this activity, so Back does not return to
     * the sign-up form.
     */
    private void startHomeActivity()
    {
        startActivity(new Intent(this, CompleteAccountSetupActivity.class));
        finish();
    }
}
