package com.callalix.mcc.Activities;

import android.content.Intent;

import com.callalix.mcc.Utils.AppUtils;
import com.talsatix.crs.R;

/**
 * Sign-up choice: e-mail (EmailPasswordActivity) or Google, which creates the account on the
 * server and then continues as after a sign-in.
 */
public class SignupNewActivity extends LoginActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_signup_new;
    }

    @Override
    protected boolean isLogin() {
        return false;
    }

    @Override
    protected void initViews() {
        AppUtils.setText(findViewById(R.id.signupBigTxt), AppUtils.getLocalizeString(this, "Signup", getString(R.string.signup_text)));
        AppUtils.setText(findViewById(R.id.signUpWithEmailBtnId), AppUtils.getLocalizeString(this, "SignUpWithEmail", getString(R.string.email_sign_up_text)));
        AppUtils.setText(findViewById(R.id.googleSignInBtnId), AppUtils.getLocalizeString(this, "SignUpWithGoogle", getString(R.string.google_sign_up_text)));
        findViewById(R.id.signUpWithEmailBtnId).setOnClickListener(v -> startActivity(new Intent(this, EmailPasswordActivity.class)));
        showGoogleButton(findViewById(R.id.googleSignInBtnId));
    }
}
