package com.callalix.mcc.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import androidx.databinding.DataBindingUtil;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.callalix.mcc.Dialogs.AlertDialogFragment;
import com.callalix.mcc.Network.Entities.Request.AccountSetupRequest;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.talsatix.crs.R;
import com.talsatix.crs.databinding.ActivityCompleteAccountSetupBinding;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Account set-up after the first sign-in: company name and contact number are sent to the server;
 * once accepted the profile counts as complete and the main screen opens.
 */
public class CompleteAccountSetupActivity extends BaseActivity {

    ActivityCompleteAccountSetupBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_complete_account_setup);

        AppUtils.setText(binding.getEmailId, AppUtils.getUserEmail(this));
        AppUtils.setTextHint(binding.companyNameContainer, AppUtils.getLocalizeString(this, "CompanyName", "Company Name"));
        AppUtils.setTextHint(binding.contactNumberContainer, AppUtils.getLocalizeString(this, "ContactNumber", "Contact Number"));
        AppUtils.setText(binding.termsOfServiceId, AppUtils.getLocalizeString(this, "TermsOfService", "Terms of Service"));
        AppUtils.setText(binding.agreementPolicyId, AppUtils.getLocalizeString(this, "PrivacyPolicy", "Privacy Policy"));
        AppUtils.setText(binding.createMyAccountBtnId, AppUtils.getLocalizeString(this, "CreateMyAccount", "Create My Account"));

        // the same policy page the sign-up screen links to
        binding.termsOfServiceId.setOnClickListener(v -> openPolicy());
        binding.agreementPolicyId.setOnClickListener(v -> openPolicy());

        binding.createMyAccountBtnId.setOnClickListener(v -> {
            hideSoftKeyboard(this, binding.createMyAccountBtnId);
            requestFocus(binding.createMyAccountBtnId);
            if (isFilled(binding.companyNameContainer, binding.companyName, "CompanyNameRequired", "Please enter your company name")
                    && isFilled(binding.contactNumberContainer, binding.contactNumber, "ContactNumberRequired", "Please enter your contact number")
                    && isTermsChecked(binding.agreementCb))
                accountSetup();
        });
    }

    private void openPolicy() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/application-privacy-policy/")));
    }

    private boolean isFilled(TextInputLayout container, EditText editText, String key, String message) {
        boolean filled = editText.getText().toString().trim().length() > 0;
        container.setError(filled ? null : AppUtils.getLocalizeString(this, key, message));
        if (!filled)
            editText.requestFocus();
        return filled;
    }

    private void accountSetup() {
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showMessage(AppUtils.getLocalizeString(this, "NetworkError", "Can't connect to network!"), binding.createMyAccountBtnId, Snackbar.LENGTH_SHORT);
            return;
        }
        progressDialog(this, AppUtils.getLocalizeString(this, "Processing", "Processing..."), true);
        AccountSetupRequest request = new AccountSetupRequest();
        request.setTenancyName(binding.companyName.getText().toString().trim());
        request.setContactNo(binding.contactNumber.getText().toString().trim());
        WebServiceFactory.getInstance().accountSetup(request, AppUtils.getAuthToken(this)).enqueue(new Callback<WebResponse<Object>>() {
            @Override
            public void onResponse(Call<WebResponse<Object>> call, Response<WebResponse<Object>> response) {
                progressDialog(CompleteAccountSetupActivity.this, "", false);
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    AppUtils.setProfileStatus(CompleteAccountSetupActivity.this);
                    startIntentNewTask(CompleteAccountSetupActivity.this, FragmentMainActivity.class);
                    finish();
                    return;
                }
                showError(LoginActivity.getErrorText(CompleteAccountSetupActivity.this, response));
            }

            @Override
            public void onFailure(Call<WebResponse<Object>> call, Throwable t) {
                progressDialog(CompleteAccountSetupActivity.this, "", false);
                showError(t.getMessage());
            }
        });
    }

    private void showError(String message) {
        AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(AppUtils.getLocalizeString(this, "AccountSetupError", "Error in account setup"), message, "ok", false);
        dialogFragment.show(getSupportFragmentManager(), "error");
    }
}
