package com.callalix.mcc.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.callalix.mcc.Dialogs.AlertDialogFragment;
import com.callalix.mcc.HelperClasses.GoogleSSOAuthentication;
import com.callalix.mcc.Models.ExternalUser;
import com.callalix.mcc.Network.APIError;
import com.callalix.mcc.Network.Entities.Request.LoginRequest;
import com.callalix.mcc.Network.Entities.Request.TranslationLanguageRequest;
import com.callalix.mcc.Network.Entities.Response.LoginResponse;
import com.callalix.mcc.Network.ErrorUtils;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebResponseList;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.callalix.mcc.Utils.Constant;
import com.callalix.mcc.Utils.Util;
import com.talsatix.crs.Models.LanguageItem;
import com.talsatix.crs.Models.LocalizeText;
import com.talsatix.crs.R;

import org.chat21.android.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sign-in with e-mail and password. Also the base of LoginNewActivity and SignupNewActivity: the
 * Google sign-in and what follows any sign-in (auth saved, language texts, next screen) live here.
 */
public class LoginActivity extends BaseActivity {

    private static final int RC_GOOGLE_SIGN_IN = 9001;

    TextInputLayout loginEmailEt, loginPasswordEt;
    Button loginBtn;
    LanguageItem languageItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initViews();
    }

    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    /**
     * true: Google sign-in logs in (externalLogin); the sign-up screen answers false.
     */
    protected boolean isLogin() {
        return true;
    }

    protected void initViews() {
        loginEmailEt = findViewById(R.id.loginEmailEtId);
        loginPasswordEt = findViewById(R.id.loginPasswordEtId);
        loginBtn = findViewById(R.id.loginBtnId);
        AppUtils.setText(findViewById(R.id.loginBigTxt), AppUtils.getLocalizeString(this, "LogIn", getString(R.string.login_text)));
        AppUtils.setTextHint(loginEmailEt, AppUtils.getLocalizeString(this, "EmailAddress", "Email Address"));
        AppUtils.setTextHint(loginPasswordEt, AppUtils.getLocalizeString(this, "Password", "Password"));
        AppUtils.setText(loginBtn, AppUtils.getLocalizeString(this, "LogIn", getString(R.string.login_text)));
        AppUtils.setText(findViewById(R.id.forgotPasswordTxtId), AppUtils.getLocalizeString(this, "ForgotPassword", getString(R.string.forgot_password)));
        findViewById(R.id.forgotPasswordTxtId).setOnClickListener(v -> startActivity(new Intent(this, ForgotPasswordActivity.class)));
        loginBtn.setOnClickListener(v -> {
            hideSoftKeyboard(this, loginBtn);
            requestFocus(loginBtn);
            if (isEmailValid(loginEmailEt) && isPasswordValid(loginPasswordEt))
                login();
        });
    }

    private void login() {
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showMessage(AppUtils.getLocalizeString(this, "NetworkError", "Can't connect to network!"), loginBtn, Snackbar.LENGTH_SHORT);
            return;
        }
        progressDialog(this, AppUtils.getLocalizeString(this, "Processing", "Processing..."), true);
        String email = loginEmailEt.getEditText().getText().toString().trim();
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.setUsernameOrEmailAddress(email);
        loginRequest.setPassword(loginPasswordEt.getEditText().getText().toString());
        loginRequest.setNewMethod(true);

        WebServiceFactory.getInstance().login(loginRequest).enqueue(new Callback<WebResponse<LoginResponse>>() {
            @Override
            public void onResponse(Call<WebResponse<LoginResponse>> call, Response<WebResponse<LoginResponse>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    LoginResponse loginResponse = response.body().getResult();
                    Utils.setLiveChatBuild(true, LoginActivity.this);
                    if (loginResponse.getUserName() == null || loginResponse.getUserName().length() < 1)
                        loginResponse.setUserName(email);
                    onSignedIn(loginResponse);
                    return;
                }
                showError(getErrorText(LoginActivity.this, response));
            }

            @Override
            public void onFailure(Call<WebResponse<LoginResponse>> call, Throwable t) {
                showError(t.getMessage());
            }
        });
    }

    /**
     * The server's details, else its message, else the parsed HTTP error body, else a generic text.
     */
    static String getErrorText(Context context, Response<? extends WebResponse<?>> response) {
        if (response.body() != null && response.body().getError() != null) {
            if (response.body().getError().getDetails() != null)
                return response.body().getError().getDetails();
            if (response.body().getError().getMessage() != null)
                return response.body().getError().getMessage();
        } else if (!response.isSuccessful()) {
            APIError error = ErrorUtils.parseError(response);
            if (error != null && error.message() != null)
                return error.message();
        }
        return AppUtils.getLocalizeString(context, "InternalServerError", "Internal server error!");
    }

    protected void showError(String message) {
        progressDialog(this, "", false);
        AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(AppUtils.getLocalizeString(this, "LoginFailed", "Error in signing in"), message, "ok", false);
        dialogFragment.show(getSupportFragmentManager(), "error");
    }

    protected void googleSignIn() {
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail();
        String clientId = getString(R.string.google_server_client_id);
        if (clientId.length() > 0)
            builder.requestIdToken(clientId);
        startActivityForResult(GoogleSignIn.getClient(this, builder.build()).getSignInIntent(), RC_GOOGLE_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RC_GOOGLE_SIGN_IN)
            return;
        try {
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            authWithGoogle(account);
        } catch (ApiException e) {
            if (e.getStatusCode() != GoogleSignInStatusCodes.SIGN_IN_CANCELLED)
                showError(GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode()));
        }
    }

    /**
     * The server checks the account's ID token and logs in (isLogin) or creates the user.
     */
    private void authWithGoogle(GoogleSignInAccount account) {
        progressDialog(this, AppUtils.getLocalizeString(this, "Processing", "Processing..."), true);
        ExternalUser externalUser = new ExternalUser(account.getIdToken(), "Google", isLogin(), Util.countryISO(this));
        new GoogleSSOAuthentication(this).authUser(externalUser, (isSuccess, message, loginResponse) -> {
            if (isSuccess && loginResponse != null) {
                if (loginResponse.getUserName() == null || loginResponse.getUserName().length() < 1)
                    loginResponse.setUserName(account.getEmail());
                onSignedIn(loginResponse);
            } else {
                AppUtils.googleSignOut(this);
                showError(message);
            }
        });
    }

    /**
     * Stores the session, applies the tenant's server as ExecutionActivity does for a stored
     * sign-in, then loads the language texts; the progress dialog stays up until they are loaded.
     */
    private void onSignedIn(LoginResponse loginResponse) {
        AppUtils.saveAuth(this, loginResponse);
        if (Util.countryISO(this).equalsIgnoreCase(Constant.SAUDIA_CODE)) {
            if (AppUtils.getTenantName(this).equalsIgnoreCase(Constant.ALJAZIRAH))
                Constant.BASE_URL = Constant.ALJAZIRAH_BASE_URL;
            else
                Constant.BASE_URL = Constant.SPEED_BASE_URL;
        }
        getLanguageText();
    }

    private void getLanguageText() {
        languageItem = AppUtils.getCurrentLanguage(this);
        if (languageItem == null) {
            languageItem = new LanguageItem();
            languageItem.setDisplayName("English");
            languageItem.setName("en");
        }
        WebServiceFactory.getInstance().getLanguageText(new TranslationLanguageRequest(languageItem.getName()), AppUtils.getAuthToken(this)).enqueue(new Callback<WebResponse<WebResponseList<LocalizeText>>>() {
            @Override
            public void onResponse(Call<WebResponse<WebResponseList<LocalizeText>>> call, Response<WebResponse<WebResponseList<LocalizeText>>> response) {
                if (response.body() != null && response.body().isSuccess() && response.body().getResult() != null
                        && response.body().getResult().getItems() != null) {
                    AppUtils.saveLanguageStrings(LoginActivity.this, AppUtils.convertToMap(response.body().getResult().getItems()));
                    AppUtils.setCurrentLanguage(LoginActivity.this, languageItem);
                }
                startHomeActivity();
            }

            @Override
            public void onFailure(Call<WebResponse<WebResponseList<LocalizeText>>> call, Throwable t) {
                startHomeActivity();
            }
        });
    }

    private void startHomeActivity() {
        progressDialog(this, "", false);
        startIntentNewTask(this, AppUtils.getProfileStatus(this) ? FragmentMainActivity.class : CompleteAccountSetupActivity.class);
        finish();
    }

    /**
     * Used by the subclasses to show their Google button.
     */
    protected void showGoogleButton(View button) {
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> googleSignIn());
    }
}
