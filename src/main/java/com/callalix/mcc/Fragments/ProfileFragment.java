/*
 * Shows the user's profile in four text fields. The locally stored copy fills them first. The
 * server's copy then replaces it and is also stored. Fields are editable only when both the
 * newInstance flag and the settings allow profile updates. In that case Save validates three
 * fields, copies them onto the last shown profile and sends it to the server. Both requests show
 * progress until they finish. Both send the user to log in again on HTTP 401, and otherwise show
 * the server's error message or a localized fallback.
 */
package com.callalix.mcc.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.callalix.mcc.Models.UserProfile;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.talsatix.crs.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The signed-in user's profile. The stored copy shows at once and is replaced by the server's;
 * editing is possible only when the caller asks for it and the settings allow profile updates.
 */
public class ProfileFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Bound in onCreateView; each value lives in the layout's inner EditText, reached through
     * getEditText().
     */
    TextInputLayout name, email, contactNo, companyName;
    Button save;
    /**
     * Last profile passed to showProfile; onClick edits this same object, so values the form does
     * not edit, such as the email, go out as they were loaded.
     */
    UserProfile profile;
    /**
     * Fixed in onCreate and applied once in onViewCreated to the fields and the Save button.
     */
    boolean isEditable;

    public ProfileFragment() {}

    /**
     * The flag travels in the arguments bundle, so it is still there when the framework re-creates
     * the fragment through the empty constructor.
     */
    public static ProfileFragment newInstance(boolean isEditable) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putBoolean("isEditable", isEditable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments mean read-only. For example, newInstance(true) with isUpdateProfile()
        // false gives false.
        isEditable = getArguments() != null && getArguments().getBoolean("isEditable")
                && AppUtils.getSettings(getActivity()).isUpdateProfile();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        name = view.findViewById(R.id.name_container);
        email = view.findViewById(R.id.email_container);
        contactNo = view.findViewById(R.id.contact_no_container);
        companyName = view.findViewById(R.id.company_name_container);
        save = view.findViewById(R.id.save);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(getlocalizeString("Profile", "Profile"));
        AppUtils.setTextHint(name, getlocalizeString("Name", "Name"));
        AppUtils.setTextHint(email, getlocalizeString("EmailAddress", "Email Address"));
        AppUtils.setTextHint(contactNo, getlocalizeString("ContactNo", "Contact Number"));
        AppUtils.setTextHint(companyName, getlocalizeString("CompanyName", "Company Name"));
        save.setText(getlocalizeString("Save", "Save"));
        save.setOnClickListener(this);
        // Email is never enabled here, so it stays read-only even in editable mode.
        name.getEditText().setEnabled(isEditable);
        contactNo.getEditText().setEnabled(isEditable);
        companyName.getEditText().setEnabled(isEditable);
        // GONE rather than INVISIBLE, so the hidden button takes no space.
        save.setVisibility(isEditable ? View.VISIBLE : View.GONE);

        // The stored copy fills the form while the request runs; showProfile returns at once on
        // null, for example when nothing is stored yet.
        showProfile(AppUtils.getUserProfileData(getActivity()));
        loadProfile();
    }

    private void showProfile(UserProfile userProfile) {
        if (userProfile == null)
            return;
        profile = userProfile;
        name.getEditText().setText(userProfile.getName() != null ? userProfile.getName() : "");
        // A missing email falls back to the account email kept by AppUtils; the other null values
        // show as empty text.
        email.getEditText().setText(userProfile.getEmailAddress() != null ? userProfile.getEmailAddress() : AppUtils.getUserEmail(getActivity()));
        contactNo.getEditText().setText(userProfile.getContactNo() != null ? userProfile.getContactNo() : "");
        companyName.getEditText().setText(userProfile.getCompanyName() != null ? userProfile.getCompanyName() : "");
    }

    private void loadProfile() {
        showProgress();
        // The request is asynchronous; its callbacks run later, possibly after the fragment has
        // left its activity.
        WebServiceFactory.getInstance().getUserProfile(AppUtils.getAuthToken(getActivity())).enqueue(new Callback<WebResponse<UserProfile>>() {
            @Override
            public void onResponse(Call<WebResponse<UserProfile>> call, Response<WebResponse<UserProfile>> response) {
                hideProgress();
                // Stops when the fragment is detached, before anything touches the activity or the
                // views.
                if (getActivity() == null)
                    return;
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // A successful reply with no result leaves both the stored copy and the form
                    // as they are.
                    if (response.body().getResult() != null) {
                        // Stored before it is shown, so the next visit starts from the server's
                        // copy.
                        AppUtils.saveUserProfileData(getActivity(), response.body().getResult());
                        showProfile(response.body().getResult());
                    }
                } else if (response.code() == 401) {
                    reLogin();
                } else {
                    showError(response);
                }
            }

            @Override
            public void onFailure(Call<WebResponse<UserProfile>> call, Throwable t) {
                hideProgress();
                if (getActivity() != null)
                    AppUtils.showMessage(getlocalizeString("ConnectionTimeOut", "Connection time out!"), save, Snackbar.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.save)
            return;
        // The || stops at the first empty field, so only that field gets the error and the focus.
        if (!validateField(name) || !validateField(contactNo) || !validateField(companyName))
            return;
        AppUtils.hideKeyboardFrom(getActivity(), save);
        // Reusing the loaded profile keeps its other values. A new UserProfile is used only when
        // nothing was ever shown.
        UserProfile userProfile = profile != null ? profile : new UserProfile();
        userProfile.setName(name.getEditText().getText().toString().trim());
        userProfile.setContactNo(contactNo.getEditText().getText().toString().trim());
        userProfile.setCompanyName(companyName.getEditText().getText().toString().trim());

        showProgress();
        WebServiceFactory.getInstance().updateUserProfile(userProfile, AppUtils.getAuthToken(getActivity())).enqueue(new Callback<WebResponse<UserProfile>>() {
            @Override
            public void onResponse(Call<WebResponse<UserProfile>> call, Response<WebResponse<UserProfile>> response) {
                hideProgress();
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // When the server returns no profile, the locally edited one is stored
                    // instead.
                    AppUtils.saveUserProfileData(getActivity(), response.body().getResult() != null ? response.body().getResult() : userProfile);
                    showOperationStatusMsg(true);
                    // On success the screen closes after the status message.
                    popFragment();
                } else if (response.code() == 401) {
                    reLogin();
                } else {
                    showError(response);
                }
            }

            @Override
            public void onFailure(Call<WebResponse<UserProfile>> call, Throwable t) {
                hideProgress();
                AppUtils.showMessage(getlocalizeString("ConnectionTimeOut", "Connection time out!"), save, Snackbar.LENGTH_SHORT);
            }
        });
    }

    private void showError(Response<WebResponse<UserProfile>> response) {
        // With Retrofit, body() is null for non-2xx replies, so those show the fallback. A 2xx
        // reply with isSuccess() false shows the server's message when it has one.
        String message = response.body() != null && response.body().getError() != null && response.body().getError().getMessage() != null
                ? response.body().getError().getMessage()
                : getlocalizeString("InternalServerError", "Internal server error!");
        AppUtils.showMessage(message, save, Snackbar.LENGTH_LONG);
    }

    /**
     * An empty field shows "Please enter <hint>" on the field and stops the save.
     */
    private boolean validateField(TextInputLayout layout) {
        if (layout.getEditText().getText().toString().trim().isEmpty()) {
            // Example: an empty company field with the hint "Company Name" shows "Please enter
            // Company Name".
            layout.setError(getlocalizeString("PleaseEnter", "Please enter") + " " + layout.getHint());
            layout.getEditText().requestFocus();
            return false;
        }
        // Clears an earlier error, together with the space its text took under the field.
        layout.setErrorEnabled(false);
        return true;
    }
}
