package com.callalix.mcc.Activities;

import com.callalix.mcc.Utils.AppUtils;
import com.talsatix.crs.R;

/**
 * Sign-in outside Constant.SAUDIA_CODE: the e-mail form of LoginActivity plus Google sign-in.
 */
public class LoginNewActivity extends LoginActivity {

    @Override
    protected void initViews() {
        super.initViews();
        AppUtils.setText(findViewById(R.id.googleSignInBtnId), AppUtils.getLocalizeString(this, "LoginWithGoogle", getString(R.string.google_sign_in_text)));
        showGoogleButton(findViewById(R.id.googleSignInBtnId));
    }
}
