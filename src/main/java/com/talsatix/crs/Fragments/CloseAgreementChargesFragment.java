/*
 * Lets the user review and edit an agreement's charges before closing it, reusing the inherited
 * charges screen with the deposit and advance sections hidden. loadViews sizes chargesViews to the
 * agreement's charge list and adds rows for the known charge categories. Every later loop treats
 * chargesViews[i] as the row for charge i and skips null slots. Edits to the discount field, and
 * to rate fields whose charge applies on closing, lead to calculateTax, which writes the tax and
 * total to the agreement and the labels. Save sends the agreement to the close-agreement service
 * and, on success, shows a status message and pops all fragments.
 */
package com.talsatix.crs.Fragments;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.callalix.mcc.Network.APIError;
import com.callalix.mcc.Network.Entities.Request.CloseAgreementRequest;
import com.callalix.mcc.Network.ErrorUtils;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.talsatix.crs.Enums.AgreementChargesType;
import com.talsatix.crs.Enums.ChargesCategories;
import com.talsatix.crs.Models.Agreement;
import com.talsatix.crs.Models.AgreementCharges;
import com.talsatix.crs.Models.AppSettings;
import com.talsatix.crs.R;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CloseAgreementChargesFragment extends OpenAgreementExpectedChargesFragment {
    /**
     * Loaded in onCreate and read in onViewCreated and calculateTax, so both depend on onCreate
     * having run first.
     */
    AppSettings appSettings;

    /**
     * Serializes the agreement to JSON under the "agreement" key; a null agreement leaves the key
     * out, so the arguments bundle is empty.
     */
    public static CloseAgreementChargesFragment newInstance(Agreement agreement) {
        CloseAgreementChargesFragment fragment = new CloseAgreementChargesFragment();
        Bundle args = new Bundle();
        Gson gson = new GsonBuilder().create();
        if (agreement != null)
            args.putString("agreement", gson.toJson(agreement, Agreement.class));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appSettings = AppUtils.getSettings(getActivity());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Deposit and advance rows from the inherited layout are hidden because closing only edits
        // charges and discount.
        depositLayout.setVisibility(View.GONE);
        advanceLayout.setVisibility(View.GONE);

        AppUtils.setText(btnSave,getlocalizeString("Save","Save") );
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mis-clicking prevention, using threshold of 500 ms
                if (SystemClock.elapsedRealtime() - mLastClickTime < 500){
                    return;
                }
                // The timestamp moves only on an accepted click, so a burst of rapid taps is
                // measured from the first tap and sends a single close request.
                mLastClickTime = SystemClock.elapsedRealtime();

                closeAgreement();
            }
        });

        // The discount row is shown by default and hidden again only when the app settings enable
        // user-wise discounts.
        view.findViewById(R.id.discountLayout).setVisibility(View.VISIBLE);
        view.findViewById(R.id.discount_sep).setVisibility(View.VISIBLE);
        if (appSettings.isUserWiseDiscountEnable()) {
            view.findViewById(R.id.discountLayout).setVisibility(View.GONE);
            view.findViewById(R.id.discount_sep).setVisibility(View.GONE);
        }

        discount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A lone "." is skipped because Float.parseFloat would throw on it. An empty field
                // keeps the previous discount instead of resetting it to zero. calculateTax runs
                // after every edit either way.
                if ( discount.getText().toString().length() > 0 && !discount.getText().toString().equalsIgnoreCase(".") )
                    agreement.setDiscount(Float.parseFloat(discount.getText().toString()));
                calculateTax();
            }
        });
    }

    @Override
    protected void loadViews() {
        isAgreementClosing = true;
        ArrayList<AgreementCharges> charges = agreement.getCharges();
        if (charges != null) {
            chargesViews = new View[charges.size()];
            for (int i = 0; i < charges.size(); i++) {
                AgreementCharges charge = charges.get(i);
                // Each category picks a different inherited row layout. Charges in any other
                // category get no row. The index childCount - 8 puts the row above the last eight
                // children of the container; with 20 children, for example, it goes in at index
                // 12.
                int chargeCategory = charge.getChargesType().getChargesCategory();
                if (chargeCategory == ChargesCategories.RENTAL.getValue() || chargeCategory == ChargesCategories.FUEL.getValue())
                    itemsContainer.addView(inflateChargesItemView(charge, i), itemsContainer.getChildCount() - 8);
                else if (chargeCategory == ChargesCategories.EXTRAS.getValue() || chargeCategory == ChargesCategories.ACCESSORIES.getValue() || chargeCategory == ChargesCategories.OTHER.getValue())
                    itemsContainer.addView(inflateOptionalChargesItemView(charge, i), itemsContainer.getChildCount() - 8);
                else if (chargeCategory == ChargesCategories.MILEAGE.getValue())
                    itemsContainer.addView(inflateMilageChargesItemView(charge, i), itemsContainer.getChildCount() - 8);
                else if (chargeCategory == ChargesCategories.PROTECTION.getValue())
                    itemsContainer.addView(inflateOptionalIncludeChargesItemView(charge, i), itemsContainer.getChildCount() - 8);
            }
        }
        // Rate fields are filled here, before enableRateFields attaches textWatcher, so these
        // initial values do not fire the watcher.
        updateCharges();
        // String concatenation of the float shows a zero discount as "0.0".
        discount.setText(""+agreement.getDiscount());
        enableRateFields();
    }

    /**
     * Only rows whose charge isApplyOnClosing get the shared textWatcher and become clickable. The
     * row index must match the index in agreement.getCharges().
     */
    private void enableRateFields() {
        if (chargesViews != null && chargesViews.length>0) {
            for (int i = 0; i < chargesViews.length; i++) {
                if (chargesViews[i] != null && agreement.getCharges().get(i).isApplyOnClosing()) {
                    final EditText rate = chargesViews[i].findViewById(R.id.value);
                    rate.addTextChangedListener(textWatcher);
                    rate.setClickable(true);
                }
            }
        }
        discount.setClickable(true);
    }

    /**
     * Copies each row's text back into its charge, with a blank field stored as 0, and applies the
     * same discount rule as the discount watcher. It needs chargesViews to have been created by
     * loadViews.
     */
    @Override
    protected void sumCharges() {
        for (int i = 0; i < chargesViews.length; i++) {
            View chargeView = chargesViews[i];
            if (chargeView != null) {
                final EditText rate = chargeView.findViewById(R.id.value);
                AgreementCharges charges = agreement.getCharges().get(i);
                if ( rate.getText().toString().trim().length() > 0 )
                    charges.setCharges(Double.parseDouble(rate.getText().toString()));
                else
                    charges.setCharges(0);
            }
        }

        if ( discount.getText().toString().length() > 0 && !discount.getText().toString().equalsIgnoreCase(".") )
            agreement.setDiscount(Float.parseFloat(discount.getText().toString()));
    }


    /**
     * Shows a charge's amount only when it is accepted and positive. An accepted 50.0 shows
     * "50.0", while an unaccepted or zero charge shows "0". The charge objects themselves are not
     * changed.
     */
    @Override
    protected void updateCharges() {
        ArrayList<AgreementCharges> charges = agreement.getCharges();
        if (chargesViews != null && chargesViews.length>0) {
            for (int i = 0; i < chargesViews.length; i++) {
                View chargeView = chargesViews[i];
                if (chargeView != null) {
                    final AgreementCharges charge = charges.get(i);
                    int chargeCategory = charge.getChargesType().getChargesCategory();
                    final EditText rate = chargeView.findViewById(R.id.value);
                    if (charge.isAccepted() && charge.getCharges()>0) {
                        rate.setText(""+charge.getCharges());
                    } else {
                        rate.setText("0");
                    }
                }
            }
        }
    }


    /**
     * Works from the on-screen rate texts rather than the stored amounts. For example, a Rent row
     * of 100 with discount 10 and tax exclusive at 5% gives 90, tax 4.5 and total 94.5. Inclusive
     * at 5%, a row of 105 yields tax 5 and leaves the total at 105.
     */
    @Override
    protected void calculateTax() {
        float taxPercent;
        double total = 0;
        double tax = 0;

        ArrayList<AgreementCharges> charges = agreement.getCharges();
        for (int i = 0; i < chargesViews.length; i++) {
            View chargeView = chargesViews[i];
            if (chargeView != null) {
                final EditText rate = chargeView.findViewById(R.id.value);
                AgreementCharges charge = charges.get(i);
                if ( rate.getText().toString().trim().length() > 0 ) {
                    double chargesValue = Double.parseDouble(rate.getText().toString());
                    // Reset for every row because the toll/fine rule below may replace it for that
                    // row only.
                    taxPercent = agreement.getTaxPercent();

                    //Apply Discount only for base fare
                    if (charge.getChargesTypeId() == AgreementChargesType.Rent.getValue()){
                        // The discount is taken off each Rent row, so two Rent rows would each
                        // lose the full discount.
                        if ( agreement.getDiscount() > 0 ) {
                            chargesValue -= agreement.getDiscount();
                        }
                    }
                    total = total + chargesValue;

                    // check if tax on tolls/fines is enabled and customer is tax exempted
                    boolean taxOnTollOrFineForTaxExemption = appSettings.isTaxOnSalikOrFineForTaxExemptedCustomers();
                    // A tax-exempt agreement still taxes toll and fine surcharges when the setting
                    // is on, using the app-wide percent even if the agreement's own percent is 0.
                    boolean isTaxForTollOrFine =  (agreement.isTaxExempted() && taxOnTollOrFineForTaxExemption &&
                            (charge.getChargesTypeId() == AgreementChargesType.TollsSurcharge.getValue() || charge.getChargesTypeId() == AgreementChargesType.FinesSurcharge.getValue()));

                    // Rows that are not taxed keep whatever tax value they held before, because
                    // setTax is not called for them.
                    if (charge.isTaxable() && (agreement.getTaxPercent() > 0 || isTaxForTollOrFine)) {
                        if (isTaxForTollOrFine)
                            taxPercent = appSettings.getTaxPercent();

                        double taxValue =0;
                        if ( isTaxInclusive ){
                            double taxDenominator = 100 + taxPercent;
                            // Pulls the tax out of a gross amount: at 5%, 105 - 10500/105 = 5, and
                            // the total is not increased.
                            taxValue = chargesValue - ((chargesValue * 100)/taxDenominator);
                            // Rounds to two decimals: 4.567 becomes 456.7, then 457, then 4.57.
                            taxValue = Math.round(taxValue * 100);
                            taxValue = taxValue/100;
                        } else {
                            taxValue = (chargesValue * taxPercent)/100;
                            taxValue = Math.round(taxValue * 100);
                            taxValue = taxValue/100;
                            total += taxValue;
                        }

                        charge.setTax(taxValue);
                        tax += taxValue;
                    }
                }
            }
        }

        // The sums are rounded again because adding already-rounded doubles can leave tiny binary
        // remainders.
        tax = Math.round(tax * 100);
        tax = tax/100;
        total = Math.round(total * 100);
        total = total/100;
        agreement.setTax((float)tax);
        agreement.setTotalCharges((float) total);
        // Concatenating a double shows 94.5 rather than 94.50.
        tax_value.setText(""+tax);
        tvTotalCharges.setText(""+ total);
    }

    /**
     * Sends the agreement object as it stands, so its tax, total, discount and charges are
     * whatever the earlier handlers last wrote.
     */
    private void closeAgreement() {

        CloseAgreementRequest request = new CloseAgreementRequest();
        request.setAgreement(agreement);

        Call<WebResponse<Object>> api = WebServiceFactory.getInstance().closeAgreement(request, AppUtils.getAuthToken(getActivity()));
        showProgress();
        api.enqueue(new Callback<WebResponse<Object>>() {
            @Override
            public void onResponse(Call<WebResponse<Object>> call, Response<WebResponse<Object>> response) {
                hideProgress();
                // The else further down pairs with this outer if. An HTTP failure or empty body is
                // parsed by ErrorUtils, while a body with isSuccess false shows its own error
                // message.
                if (response.isSuccessful() && response.body() != null)
                    if (response.body().isSuccess()) {

                        showOperationStatusMsg(true);
                        popAllFragment();

                    } else {
                        AppUtils.showToastMessage("" + response.body().getError().getMessage(), getActivity());
                    }
                else {
                    APIError error = ErrorUtils.parseError(response);
                    // Falls back to a fixed text when the error body cannot be parsed or has no
                    // message.
                    AppUtils.showToastMessage(error != null && error.message() != null ? error.message() : "Error in getting Agreement", getActivity());
                }
            }

            @Override
            public void onFailure(Call<WebResponse<Object>> call, Throwable t) {
                hideProgress();
                // A network or conversion failure is shown as a short message tied to the Save
                // button.
                AppUtils.showMessage("Error: " + t.getMessage(), btnSave, Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
