/*
 * Lets the user change a rental rate's discount either as a percentage or as a discounted amount,
 * and keeps the other field in step as they type. newInstance stores the agreement charges and an
 * optional discount code as Gson JSON in the fragment arguments, and onCreateDialog parses them
 * back, fills the fields and attaches two text watchers that share a pair of lock flags. The
 * discount-code button asks for an auth code and fetches it over Retrofit. A fetched code replaces
 * the discount hint and the percentage cap used by Save. Save checks both fields against their
 * limits, dismisses the dialog, then runs the listener from setButtonsClickListener, which can
 * read the outcome through getDiscountPercentage and getDiscountCode.
 */
package com.talsatix.crs.Dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.callalix.mcc.Network.APIError;
import com.callalix.mcc.Network.Entities.Request.RequestWithId;
import com.callalix.mcc.Network.Entities.Response.LoginResponse;
import com.callalix.mcc.Network.ErrorUtils;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.callalix.mcc.Utils.Util;
import com.talsatix.crs.Models.AgreementCharges;
import com.talsatix.crs.Models.AppSettings;
import com.talsatix.crs.Models.DiscountCode;
import com.talsatix.crs.R;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApplyDiscountDialog extends AppCompatDialogFragment {

    /**
     * The rent container only shows the base rate; the discount and discounted-rent containers are
     * the editable pair that the two watchers keep in sync.
     */
    public TextInputLayout edtDiscount, edtRent, edtDiscountedRent;
    Button btn_cancel, btn_save;
    View.OnClickListener clickListener;
    HashMap<String, String> languageTexts;
    /**
     * Used when no HINT argument is supplied; it also builds the discounted field's hint as
     * "Discounted " plus this text.
     */
    String rateHint = "Rent/Day";
    /**
     * Stays null until onCreateDialog parses the AGREEMENT_CHARGES argument; its rate is the base
     * for every calculation and for the rent check on Save.
     */
    AgreementCharges agreementCharges = null;
    AppSettings appSettings;
    ProgressDialog progressDialog;
    /**
     * Set from the arguments or by a successful server lookup; when present, its maximum
     * percentage replaces the login's maximum on Save.
     */
    DiscountCode discountCode = null;

    /**
     * One watcher sets the other's flag just before writing into the other's field, so that
     * watcher skips one recalculation instead of writing back and looping.
     */
    boolean isDiscountPercentLocked, isAgreedRentLocked;

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Update total if client changes discount percentage
     */
    class DiscountPercentTextWatcher implements TextWatcher {

        public DiscountPercentTextWatcher() {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Example: rate 200 and typed "15" give 200 - 200*15/100 = 170 in the discounted
            // field; "150" is clamped to 100 and gives 0.
            if (!isDiscountPercentLocked) {
                String userDiscountPercent = edtDiscount.getEditText().getText().toString().trim();
                double discountPercent = 0, agreedRentAmount = 0;

                try {
                    // Empty text or a lone "." counts as 0 percent, so the discounted field shows
                    // the full rate; unparseable text also falls back to 0 through the empty
                    // catch.
                    if (userDiscountPercent.length() > 0 && !userDiscountPercent.equalsIgnoreCase("."))
                        discountPercent = Double.parseDouble(userDiscountPercent);
                    if (discountPercent > 100) discountPercent = 100;
                } catch (Exception ex) {
                }

                agreedRentAmount = agreementCharges.getRate() - ((agreementCharges.getRate() * discountPercent))
                        / 100;

                // Must be set before setText, because setText fires AgreedRentTextWatcher at once
                // and that watcher would otherwise overwrite the percentage.
                isAgreedRentLocked = true;
                edtDiscountedRent.getEditText().setText(AppUtils.roundDouble(agreedRentAmount) + "");
            }
            // Cleared whether or not the calculation ran, so the skip lasts only for the single
            // write made by the other watcher.
            isDiscountPercentLocked = false;
        }
    }

    /**
     * Update total if client changes agreed rent amount
     */
    class AgreedRentTextWatcher implements TextWatcher {

        public AgreedRentTextWatcher() {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!isAgreedRentLocked) {
                String userDiscountedCharges = edtDiscountedRent.getEditText().getText().toString().trim();
                double discountPercent = 0, agreedRentAmount = 0, totalDiscount = 0;

                try {
                    // Example: rate 200 and typed "170" give a discount of 30, then 30*100/200 =
                    // 15 percent; empty input or "." leaves the discount at 0, so the percentage
                    // shows 0.
                    if (userDiscountedCharges.length() > 0 && !userDiscountedCharges.equalsIgnoreCase(".")) {
                        agreedRentAmount = Double.parseDouble(userDiscountedCharges);
                        totalDiscount = agreementCharges.getRate() - agreedRentAmount;
                    }

                    // An amount above the rate would give a negative discount, so it is clamped to
                    // 0 and shows 0 percent.
                    if (totalDiscount < 0) totalDiscount = 0;
                } catch (Exception ex) {
                }

                discountPercent = totalDiscount * 100 / agreementCharges.getRate();

                isDiscountPercentLocked = true;
                edtDiscount.getEditText().setText(AppUtils.roundDouble(discountPercent) + "");
            }
            isAgreedRentLocked = false;
        }
    }

    /**
     * The charges are always serialized; the discount code and hint are added only when non-null,
     * and onCreateDialog reads the same three keys with defaults.
     */
    public static ApplyDiscountDialog newInstance(AgreementCharges agreementCharges, DiscountCode discountCode, String hint) {
        ApplyDiscountDialog fragment = new ApplyDiscountDialog();
        Bundle args = new Bundle();
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        args.putString("AGREEMENT_CHARGES", gson.toJson(agreementCharges, AgreementCharges.class));
        if (discountCode != null)
            args.putString("DISCOUNT_CODE", gson.toJson(discountCode, DiscountCode.class));
        if (hint != null)
            args.putString("HINT", hint);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the default while languageTexts is null or lacks the key; the map is loaded only in
     * onCreateDialog.
     */
    public String getLocalizeString(String key, String defaultMessage) {
        String message = defaultMessage;
        if (languageTexts != null && languageTexts.get(key) != null)
            message = languageTexts.get(key);

        return message;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // onCreate runs before onCreateDialog loads languageTexts, so this message uses the
        // default text.
        progressDialog.setMessage(getLocalizeString("Processing", "Processing..."));
        // The spinner cannot be dismissed by the user; both network callbacks close it.
        progressDialog.setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        appSettings = AppUtils.getSettings(getActivity());
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        String agrCharges, discountCodeJson;

        // getArguments is assumed non-null, so the fragment must be created through newInstance.
        rateHint = getArguments().getString("HINT", "Rent/Day");
        agrCharges = getArguments().getString("AGREEMENT_CHARGES", "");

        if (agrCharges != null && agrCharges.length() > 0) {
            agreementCharges = gson.fromJson(agrCharges, AgreementCharges.class);
        }

        discountCodeJson = getArguments().getString("DISCOUNT_CODE", "");
        if (discountCodeJson != null && discountCodeJson.length() > 0) {
            discountCode = gson.fromJson(discountCodeJson, DiscountCode.class);
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        languageTexts = AppUtils.getLanguageStrings(getActivity());

        View mainLayout = inflater.inflate(R.layout.apply_discount_dialog, null);

        String title = getLocalizeString("ApplyDiscountCode", "Apply Discount Code");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(mainLayout);

        edtRent = mainLayout.findViewById(R.id.rentContainer);
        edtDiscount = mainLayout.findViewById(R.id.discountContainer);
        edtDiscountedRent = mainLayout.findViewById(R.id.discountedRentContainer);
        btn_cancel = mainLayout.findViewById(R.id.cancel);
        btn_save = mainLayout.findViewById(R.id.save);

        // Sets the login-based hint first, so updateDiscountPercent below can replace it with the
        // code's limit when a code was passed in.
        updateMaxDiscountAllowed();

        edtRent.setHint(rateHint);
        edtDiscountedRent.setHint("Discounted " + rateHint);

        // The watchers are attached only after the initial values are set, so filling the fields
        // does not trigger a recalculation; without charges the fields stay empty and unlinked.
        if (agreementCharges != null) {
            edtRent.getEditText().setText(agreementCharges.getRate() + "");

            double rate = agreementCharges.getRate(),
                    discountPercent = agreementCharges.getDiscountPercent();
            edtDiscount.getEditText().setText(agreementCharges.getDiscountPercent() + "");
            // Example: 200 at 10% gives 180.
            double totalAfterDiscount = rate - (rate * discountPercent / 100);
            // Written unrounded, unlike the values that the watchers write through
            // AppUtils.roundDouble.
            edtDiscountedRent.getEditText().setText(totalAfterDiscount + "");

            edtDiscount.getEditText().addTextChangedListener(new DiscountPercentTextWatcher());
            edtDiscountedRent.getEditText().addTextChangedListener(new AgreedRentTextWatcher());
        }

        if (discountCode != null) {
            updateDiscountPercent();
        }

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFocus(edtDiscount.getEditText());
                clearFocus(edtDiscountedRent.getEditText());
                dismiss();
            }
        });

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final LoginResponse loginResponse = AppUtils.getLoginInfo(getActivity());
                // Cap precedence: a discount code's maximum beats the login's maximum, which beats
                // the default of 100.
                float maxDiscountPercent = 100;
                if (loginResponse != null) {
                    maxDiscountPercent = loginResponse.getMaxDiscountPercent();
                }

                if (discountCode != null) {
                    maxDiscountPercent = discountCode.getMaxDiscountPercent();
                }

                // The percentage is checked first, then the discounted rent against the base rate;
                // a failing field keeps the dialog open with its error shown.
                if (!validateField(edtDiscount, " ", maxDiscountPercent)) {
                    return;
                }

                if (!validateField(edtDiscountedRent, " ", agreementCharges.getRate())) {
                    return;
                }

                clearFocus(edtDiscount.getEditText());
                clearFocus(edtDiscountedRent.getEditText());
                // Dismiss runs before the listener, which can still read the values through
                // getDiscountPercentage and getDiscountCode because the fields stay referenced.
                dismiss();

                if (clickListener != null)
                    clickListener.onClick(v);
            }
        });

        // Opens the auth-code prompt; a successful lookup changes both the hint and the cap that
        // Save enforces.
        mainLayout.findViewById(R.id.discountCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAuthCodeAlert();
            }
        });

        AppUtils.setText(btn_cancel, getLocalizeString("Cancel", "Cancel"));
        AppUtils.setText(btn_save, getLocalizeString("Add", "Add"));

        return dialogBuilder.create();
    }

    /**
     * Puts the code's maximum and the code itself into the discount hint; it does nothing when no
     * code is held.
     */
    public void updateDiscountPercent() {
        if (discountCode != null) {
            edtDiscount.setHint("Discount (Max: " + discountCode.getMaxDiscountPercent() + "%) Auth Code: " + discountCode.getCode());
        }
    }

    /**
     * Uses the logged-in user's maximum, or 100 when no login info is stored.
     */
    public void updateMaxDiscountAllowed() {
        final LoginResponse loginResponse = AppUtils.getLoginInfo(getActivity());
        float maxDiscountPercent = 100;
        if (loginResponse != null) {
            maxDiscountPercent = loginResponse.getMaxDiscountPercent();
        }

        edtDiscount.setHint("Discount (Max: " + maxDiscountPercent + "%)");
    }

    public void showAuthCodeAlert() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Verify Discount Code");

        final View customLayout = LayoutInflater.from(getContext()).inflate(R.layout.input_dialog, null, false);
        final EditText input = customLayout.findViewById(R.id.input);

        builder.setView(customLayout);
        // A null listener here only creates the buttons; onShow then replaces the positive click
        // handler, so empty input shows a toast and the prompt stays open.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Runs when the prompt appears, so it logs the field as it is before the user
                // types.
                Util.LogE("Input Text", input.getText().toString() + "");

                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Only non-empty input closes the prompt and starts the lookup.
                        if (input.getText().toString().length() > 0) {
                            alertDialog.dismiss();
                            getDiscountCodeFromServer(input.getText().toString());
                        } else
                            Toast.makeText(getActivity(), "Please provide Auth Code", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        alertDialog.show();
    }

    /**
     * The code is wrapped in RequestWithId and sent with the stored auth token, and the call runs
     * asynchronously. On an error in the body, the message falls back from the error's message to
     * its details to a localized default.
     */
    public void getDiscountCodeFromServer(String code) {
        if (!progressDialog.isShowing())
            progressDialog.show();

        String authToken = AppUtils.getAuthToken(getActivity());
        RequestWithId requestWithId = new RequestWithId(code);

        Call<WebResponse<DiscountCode>> call = WebServiceFactory.getInstance().getDiscountAuthCode(requestWithId, authToken);

        call.enqueue(new Callback<WebResponse<DiscountCode>>() {
            @Override
            public void onResponse(Call<WebResponse<DiscountCode>> call, Response<WebResponse<DiscountCode>> response) {
                try {
                    progressDialog.dismiss();
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().isSuccess()) {
                            if (response.body().getResult() != null) {
                                // Stored even if the fragment is no longer attached; the hint
                                // changes only while an activity is present.
                                discountCode = response.body().getResult();
                                if (getActivity() != null) {
                                    updateDiscountPercent();
                                }
                            }
                        } else {
                            String errMsg = AppUtils.getLocalizeString(getActivity(), "InternalServerError", "Internal server error!");
                            if (response.body() != null && response.body().getError() != null && response.body().getError().getMessage() != null)
                                errMsg = response.body().getError().getMessage();
                            else if (response.body() != null && response.body().getError() != null && response.body().getError().getDetails() != null)
                                errMsg = response.body().getError().getDetails();

                            Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String errMsg = AppUtils.getLocalizeString(getActivity(), "InternalServerError", "Internal server error!");

                        // A non-2xx or empty response is parsed from the error body, and its
                        // message is used when available.
                        APIError apiError = ErrorUtils.parseError(response);
                        if (apiError != null && apiError.message() != null)
                            errMsg = apiError.message();
                        Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();

                    }
                } catch (Exception ex) {
                    // Any exception while handling the response, such as a toast with no activity,
                    // is printed and not rethrown.
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<WebResponse<DiscountCode>> call, Throwable t) {
                try {
                    progressDialog.dismiss();
                    Toast.makeText(getActivity(), "Error in getting discount code", Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs after Save passes validation, not on Cancel.
     */
    public void setButtonsClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Uses the same parsing rule as the watchers, so empty text, ".", or unparseable text counts
     * as 0 and passes. It fails only when the value is above the limit: with a limit of 10, "10"
     * passes and "10.5" fails.
     */
    private boolean validateField(TextInputLayout userInput, String errMsg, double maxDiscountAllowed) {
        userInput.getEditText().requestFocus();

        String amt = "";
        double balance = 0.0;
        try {
            amt = userInput.getEditText().getText().toString().trim();
            if (amt.length() > 0 && !amt.equalsIgnoreCase("."))
                balance = Double.parseDouble(amt);
        } catch (Exception ex) {
        }

        if (balance > maxDiscountAllowed) {
            userInput.setError(errMsg + "");
            requestFocus(userInput.getEditText());
            return false;
        } else {
            userInput.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * The soft keyboard is forced visible only when the view actually takes focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Hides the keyboard attached to the view's window; a null view is skipped.
     */
    private void clearFocus(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Formats with two decimals in the default locale, so 3.456 becomes "3.46".
     */
    private String getFormatedValue(float value) {
        return String.format("%.2f", value);
    }

    /**
     * Reads the field as typed, with 0 for empty text, "." or unparseable text; Save's validation
     * is what bounds it before the listener runs.
     */
    public float getDiscountPercentage() {
        float discount = 0;
        try {
            String amt = "";
            amt = edtDiscount.getEditText().getText().toString().trim();
            if (amt.length() > 0 && !amt.equalsIgnoreCase("."))
                discount = Float.parseFloat(amt);

        } catch (Exception ex) {
        }

        return discount;
    }

    /**
     * Null unless a code was passed to newInstance or fetched successfully.
     */
    public DiscountCode getDiscountCode() {
        return discountCode;
    }
}
