/*
 * Shows an agreement's charges as editable rows, takes advance and deposit amounts, and then
 * calculates expected charges, opens a signing screen or saves the agreement. The agreement,
 * pickup location and pickup address arrive as arguments and are read back in onCreateView.
 * onViewCreated calls loadViews, which builds one row per charge that is not applied on closing.
 * Every row, listener and array slot is keyed by the charge's position in agreement.getCharges(),
 * and this index ties the checkbox, radio and text listeners to validateFields and
 * fillChargesData. Text watchers and radio listeners keep the tariff choice and the typed numbers
 * in sync, and each side detaches the other while it writes so the two do not trigger each other.
 */
package com.talsatix.crs.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.callalix.mcc.Dialogs.AlertDialogFragment;
import com.callalix.mcc.Fragments.BaseFragment;
import com.callalix.mcc.Models.Contact;
import com.callalix.mcc.Models.GeoLocation;
import com.callalix.mcc.Network.APIError;
import com.callalix.mcc.Network.Entities.Request.CreateOrUpdateAgreementRequest;
import com.callalix.mcc.Network.ErrorUtils;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.callalix.mcc.Utils.Util;
import com.callalix.mcc.extended.CustomEditText;
import com.talsatix.crs.Adapters.GeoLocationSearchAdapter;
import com.talsatix.crs.Dialogs.AdvanceDepositDialog;
import com.talsatix.crs.Dialogs.ApplyDiscountDialog;
import com.talsatix.crs.Enums.AgreementChargesType;
import com.talsatix.crs.Enums.ChargesCategories;
import com.talsatix.crs.Models.Advance;
import com.talsatix.crs.Models.Agreement;
import com.talsatix.crs.Models.AgreementCharges;
import com.talsatix.crs.Models.AppSettings;
import com.talsatix.crs.Models.ChargesType;
import com.talsatix.crs.Models.Deposit;
import com.talsatix.crs.Models.DiscountCode;
import com.talsatix.crs.Models.RatesType;
import com.talsatix.crs.Models.Tariff;
import com.talsatix.crs.R;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the listener for its own views. Clicks cover save, split invoicing and the discount
 * title. Checkbox changes cover the accept and included boxes. Radio group changes cover tariff
 * choice, and item clicks cover the location suggestions.
 */
public class OpenAgreementChargesFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener {

    Button btnSave;

    LinearLayout itemsContainer;

    LayoutInflater layoutInflater;

    /**
     * Slot i holds the row built for charge i. It stays null for charges applied on closing and
     * for categories loadViews does not draw, and every loop over it skips those nulls.
     */
    View[] chargesViews;
    /**
     * Holds, per charge index, a tariff index that GenericTextWatcher deselected because the
     * fields stopped matching it. The value is -1 when nothing is remembered, so the tariff can be
     * reselected when the user types the old numbers back.
     */
    int[] checkedRadioIds;

    TextView tax_percentage;

    TextView advanceTitle, depositTitle;
    EditText advanceValue, depositValue;
    /**
     * Set by the discount dialog. Its id goes into the save request when positive, and the code is
     * passed on to the signing and expected-charges screens.
     */
    DiscountCode discountCode = null;

    Agreement agreement;

    boolean isTaxInclusive;
    AppSettings appSettings;
    View splitInvoicing;
    /**
     * Holds one tick per entry of splitInvoiceCharges. The split-invoicing dialog uses it as its
     * preselection and writes into it directly.
     */
    boolean[] checkedItems;
    /**
     * Holds the charges offered for split invoicing. loadViews rebuilds it from every charge
     * except the tolls and fines surcharges.
     */
    ArrayList<AgreementCharges> splitInvoiceCharges = new ArrayList<>();
    EditText location_address;
    /**
     * Comes from the arguments, or is replaced when a suggestion is picked in the location field.
     * validateFields needs it to be non-null for an accepted delivery row.
     */
    GeoLocation pickupLocation;
    String pickupLocationAdress;
    AutoCompleteTextView locationName;
    TextInputLayout pickupLocationContainer, locationAddressContainer;

    /**
     * Writes nothing into outState and does not call super. The fragment rebuilds its data from
     * its arguments in onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Stores the agreement as Gson JSON under the key "agreement". A null agreement leaves the key
     * out, and onCreateView then reads the default empty string and parses nothing.
     */
    public static OpenAgreementChargesFragment newInstance(Agreement agreement) {
        OpenAgreementChargesFragment fragment = new OpenAgreementChargesFragment();
        Bundle bundle = new Bundle();
        if (agreement != null) {
            Gson gson = new GsonBuilder().create();
            bundle.putString("agreement", gson.toJson(agreement, Agreement.class));
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Works like the one-argument factory, and also stores the pickup location as JSON and the
     * address as plain text. An empty or null address is not stored, so onCreateView leaves
     * pickupLocationAdress null.
     */
    public static OpenAgreementChargesFragment newInstance(Agreement agreement, GeoLocation pickupLocation, String pickupLocationAdress) {
        OpenAgreementChargesFragment fragment = new OpenAgreementChargesFragment();
        Bundle bundle = new Bundle();
        Gson gson = new GsonBuilder().create();
        if (agreement != null) {
            bundle.putString("agreement", gson.toJson(agreement, Agreement.class));
        }
        if (pickupLocation != null) {
            bundle.putString("pickupLocation", gson.toJson(pickupLocation, GeoLocation.class));
        }
        if (pickupLocationAdress != null && !pickupLocationAdress.isEmpty()) {
            bundle.putString("pickupLocationAdress", pickupLocationAdress);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Reads the tax-inclusive setting once per instance. The tax label in onViewCreated uses that
     * stored value.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layoutInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        isTaxInclusive = AppUtils.getSettings(getActivity()).isTaxInclusive();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_charges, container, false);

        itemsContainer = rootView.findViewById(R.id.itemsContainer);
        btnSave = rootView.findViewById(R.id.action_next);
        tax_percentage = rootView.findViewById(R.id.tax_percentage);

        advanceTitle = rootView.findViewById(R.id.advance_text);
        advanceValue = rootView.findViewById(R.id.advance_value);

        depositTitle = rootView.findViewById(R.id.deposit_text);
        depositValue = rootView.findViewById(R.id.deposit_value);

        splitInvoicing = rootView.findViewById(R.id.split_invoicing);

        // Uses an empty string as the default, so a missing key and an empty value both skip
        // parsing in the length checks below.
        String json = getArguments().getString("agreement", "");

        Gson gson = new GsonBuilder().create();
        Util.LogD("Json", json + "");
        // Parses only while no agreement is held. An agreement already on the instance is kept
        // when the view is rebuilt, for example when the fragment comes back from the back stack.
        if (json.length() > 0 && agreement == null) {
            agreement = gson.fromJson(json, Agreement.class);
        }

        json = getArguments().getString("pickupLocation", "");
        if (json.length() > 0) {
            pickupLocation = gson.fromJson(json, GeoLocation.class);
        }

        json = getArguments().getString("pickupLocationAdress", "");
        if (json.length() > 0) {
            pickupLocationAdress = json;
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity().setTitle(getlocalizeString("ChargesDetail", getString(R.string.title_charges_detail)));
        btnSave.setOnClickListener(this);

        // The button reads "Next" when more screens follow: a signature is taken on opening, or an
        // end date is set, which leads to the expected-charges screen. Otherwise it reads "Save",
        // because onClick then saves directly.
        appSettings = AppUtils.getSettings(getActivity());
        if (appSettings.isTakeSignatureOnAgreementOpening()) {
            btnSave.setText(getlocalizeString("Next", "Next"));
        } else if (agreement.getEndDate() != null && agreement.getEndDate().length() > 1) {
            btnSave.setText(getlocalizeString("Next", "Next"));
        } else {
            btnSave.setText(getlocalizeString("Save", "Save"));
        }

        AppUtils.setText(view.findViewById(R.id.charges_type), getlocalizeString("ChargesType", "Charges Type"));
        AppUtils.setText(view.findViewById(R.id.charges_rate), getlocalizeString("Rate", "Rate"));

        // Builds the tax label from the agreement's tax percent and appends the localized
        // "inclusive" word only when the tax-inclusive setting is on.
        if (isTaxInclusive) {
            tax_percentage.setText(getlocalizeString("Tax", "Tax") + ": " + (agreement.getTaxPercent()) + "% " + getlocalizeString("Inclusive", "inclusive"));
        } else {
            tax_percentage.setText(getlocalizeString("Tax", "Tax") + ": " + (agreement.getTaxPercent()) + "%");
        }

        // Must run after appSettings is assigned above, because loadViews checks the
        // delivery-and-collection setting while it builds rows.
        loadViews();

        // A tax percent of zero or below hides both the tax row and its separator.
        if (agreement.getTaxPercent() <= 0) {
            View mainLayout = view.findViewById(R.id.taxlayout);
            mainLayout.setVisibility(View.GONE);
            mainLayout = view.findViewById(R.id.tax_sep);
            mainLayout.setVisibility(View.GONE);
        }

        if (!appSettings.isDepositsEnable()) {
            View mainLayout = view.findViewById(R.id.deposit_layout);
            if (mainLayout != null) {
                mainLayout.setVisibility(View.GONE);
            }
        }

        Contact contact = agreement.getCustomer();

        // Split invoicing is offered only when the customer exists and has contact category 2. For
        // any other customer the view is hidden and gets no click listener.
        if (contact != null && contact.getContactCategory() == 2) {
            splitInvoicing.setVisibility(View.VISIBLE);
            splitInvoicing.setOnClickListener(this);
        } else {
            splitInvoicing.setVisibility(View.GONE);
        }
        // Sized after loadViews has filled splitInvoiceCharges. The null check keeps ticks made
        // earlier when the view is rebuilt on the same instance.
        if (checkedItems == null)
            checkedItems = new boolean[splitInvoiceCharges.size()];

    }

    /**
     * Walks the agreement's charges by index. It records the split-invoice candidates, adds a row
     * for each charge that is not applied on closing, picked by charge category, and sets each
     * charge's rate type id. A closing charge gets only the rate type id, so its chargesViews slot
     * stays null.
     */
    private void loadViews() {

        ArrayList<AgreementCharges> items = agreement.getCharges();
        splitInvoiceCharges.clear();
        itemsContainer.clearDisappearingChildren();
        if (items != null) {
             // Both arrays are recreated on every call, so rows from an earlier view never answer
             // for the new one.
             chargesViews = new View[items.size()];
             checkedRadioIds = new int[items.size()];
            for (int i = 0; i < items.size(); i++) {
                AgreementCharges charges = items.get(i);
                // Tolls and fines surcharges are never offered on their own. When their base
                // charges are ticked in the split dialog, updateChargesByTypeId flags them
                // instead. The contains check keeps a charge from being listed twice.
                if (!(charges.getChargesTypeId() == AgreementChargesType.TollsSurcharge.getValue() || charges.getChargesTypeId() == AgreementChargesType.FinesSurcharge.getValue())) {
                    if (!splitInvoiceCharges.contains(charges)) {
                        splitInvoiceCharges.add(charges);
                    }
                }
                // Starts every charge with no remembered tariff.
                checkedRadioIds[i] = -1;
                // Charges applied on closing get no row here, so validateFields and
                // fillChargesData never touch them.
                if (!charges.isApplyOnClosing()) {

                    int chargesCategory = charges.getChargesType().getChargesCategory();
                    if (chargesCategory == ChargesCategories.RENTAL.getValue() || chargesCategory == ChargesCategories.FUEL.getValue()) {
                        View v = inflateChargesItemView(charges, i);
                        // Inserts each row six children before the end of the container, so the
                        // six fixed trailing children stay last. For example, with eight children
                        // the new row goes in at position 2.
                        itemsContainer.addView(v, (itemsContainer.getChildCount() - 6));
                    } else if (chargesCategory == ChargesCategories.EXTRAS.getValue() || chargesCategory == ChargesCategories.ACCESSORIES.getValue()) {
                        // A charge with type id 26 gets the delivery row, with location and
                        // address fields, only while the delivery-and-collection setting is on.
                        // Otherwise it is shown like any other optional extra.
                        if (charges.getChargesTypeId() == 26 && appSettings.isDeliveryAndCollectionMovementEnable()) {
                            View v = inflateDeliveryAndCollectionChargesItemView(charges, i);
                            itemsContainer.addView(v, (itemsContainer.getChildCount() - 6));
                        } else {
                            View v = inflateOptionalChargesItemView(charges, i);
                            itemsContainer.addView(v, (itemsContainer.getChildCount() - 6));
                        }
                    } else if (chargesCategory == ChargesCategories.MILEAGE.getValue()) {
                        View v = inflateMilageChargesItemView(charges, i);
                        itemsContainer.addView(v, (itemsContainer.getChildCount() - 6));
                    } else if (chargesCategory == ChargesCategories.PROTECTION.getValue()) {
                        View v = inflateOptionalIncludeChargesItemView(charges, i);
                        itemsContainer.addView(v, (itemsContainer.getChildCount() - 6));
                    }

                    // Uses the first entry of the rate type list when the list is non-empty, and
                    // falls back to the single rate type otherwise. The same choice is made for
                    // closing charges in the other branch.
                    ArrayList<RatesType> list = charges.getRateTypes();
                    if (list != null && list.size() > 0) {
                        charges.setRateTypeId(list.get(0).getId());
                    } else {
                        charges.setRateTypeId(charges.getRateType().getId());
                    }
                } else {

                    ArrayList<RatesType> list = charges.getRateTypes();
                    if (list != null && list.size() > 0) {
                        charges.setRateTypeId(list.get(0).getId());
                    } else {
                        charges.setRateTypeId(charges.getRateType().getId());
                    }
                }
            }
        }
    }

    /**
     * Builds a rental or fuel row with a title, a rate type label and a value field. For rental
     * charges, when user-wise discount is enabled, it also wires the discount row.
     */
    private View inflateChargesItemView(AgreementCharges charges, final int index) {
        View chargesView = layoutInflater.inflate(R.layout.agreement_charges_item, null, false);
        TextView title = chargesView.findViewById(R.id.title);
        TextView rate = chargesView.findViewById(R.id.rate_type);
        title.setText(charges.getChargesType().getName());
        if (charges.getRateTypes() != null) {
            rate.setText(charges.getRateTypes().get(0).getName());
        } else {
            rate.setText(charges.getRateType().getName());
        }

        final EditText value = chargesView.findViewById(R.id.value);
        // A rate of zero or less leaves the field blank. A blank field makes fillChargesData keep
        // the charge's old rate.
        if (charges.getRate() > 0) {
            value.setText(charges.getRate() + "");
        }

        int chargesCategory = charges.getChargesType().getChargesCategory();
        // A rental charge with both a positive limit and a positive excess rate has its value
        // field made non-clickable and non-long-clickable.
        if (chargesCategory == ChargesCategories.RENTAL.getValue() && charges.getLimit() > 0 && charges.getExcessRate() > 0) {
            //Set value to be not edited
            value.setClickable(false);
            value.setLongClickable(false);
        }

        // The field's tag carries the charge index that RentTextWatcher uses to find the charge.
        // The rate text is set above, before the watcher is attached, so filling the field in does
        // not trigger it.
        if (chargesCategory == ChargesCategories.RENTAL.getValue() && !charges.isApplyOnClosing() && appSettings.isUserWiseDiscountEnable()) {
            value.setTag(index);
            RentTextWatcher textWatcher = new RentTextWatcher(value);
            // From here on, every edit of the rent reruns updateApplyDiscount, which shows, hides
            // or recalculates the discount row.
            value.addTextChangedListener(textWatcher);
            if (charges.getRate() > 0) {
                updateApplyDiscount(charges, chargesView, index);
            }
            Util.LogE("TextWatcher", "setting");
        }

        // Filled only at the end of the method, so any listener fired while the row is being built
        // still finds a null slot for this index.
        chargesViews[index] = chargesView;
        return chargesView;
    }

    /**
     * Builds an extras or accessories row whose checkbox carries the charge index in its tag. An
     * already accepted charge starts with its value field disabled.
     */
    private View inflateOptionalChargesItemView(AgreementCharges charges, int chargesItemIndex) {
        View chargesView = layoutInflater.inflate(R.layout.agreement_include_charges_item, null, false);
        TextView title = chargesView.findViewById(R.id.title);
        CheckBox accept = chargesView.findViewById(R.id.checkbox_title);
        EditText value = chargesView.findViewById(R.id.value);
         accept.setTag(chargesItemIndex);
        TextView rate = chargesView.findViewById(R.id.rate_type);
        title.setText(charges.getChargesType().getName());
        if (charges.getRateTypes() != null) {
            rate.setText(charges.getRateTypes().get(0).getName());
        } else {
            rate.setText(charges.getRateType().getName());
        }
        accept.setChecked(charges.isAccepted());
        if (charges.isAccepted()) {
            value.setEnabled(false);
        }
        if (charges.getRate() > 0) {
            value.setText(charges.getRate() + "");
        }
        // The listener is attached after setChecked, so setting the initial state does not run
        // onCheckedChanged.
        accept.setOnCheckedChangeListener(OpenAgreementChargesFragment.this);
        chargesViews[chargesItemIndex] = chargesView;
        return chargesView;
    }

    /**
     * Builds the delivery row. The location views are kept in fragment fields, so they always
     * refer to the last delivery row built. The value field and the location fields are enabled or
     * shown only while the charge is accepted.
     */
    private View inflateDeliveryAndCollectionChargesItemView(AgreementCharges charges, int chargesItemIndex) {
        View chargesView = layoutInflater.inflate(R.layout.delivery_collection_item, null, false);
        TextView title = chargesView.findViewById(R.id.title);
        CheckBox accept = chargesView.findViewById(R.id.checkbox_title);
        EditText value = chargesView.findViewById(R.id.value);
        location_address = chargesView.findViewById(R.id.address);
        locationName = chargesView.findViewById(R.id.location_name);
        locationAddressContainer = chargesView.findViewById(R.id.address_container);
        pickupLocationContainer = chargesView.findViewById(R.id.location_nameContainer);
        locationName.setAdapter(new GeoLocationSearchAdapter(getActivity(), locationName));

        if (charges.isAccepted()) {
            value.setEnabled(true);
            pickupLocationContainer.setVisibility(View.VISIBLE);
            locationAddressContainer.setVisibility(View.VISIBLE);
        } else {
            value.setEnabled(false);
            pickupLocationContainer.setVisibility(View.GONE);
            locationAddressContainer.setVisibility(View.GONE);
        }
        accept.setTag(chargesItemIndex);
        TextView rate = chargesView.findViewById(R.id.rate_type);
        title.setText(charges.getChargesType().getName());
        if (charges.getRateTypes() != null) {
            rate.setText(charges.getRateTypes().get(0).getName());
        } else {
            rate.setText(charges.getRateType().getName());
        }
        accept.setChecked(charges.isAccepted());
        if (charges.getRate() > 0) {
            value.setText(charges.getRate() + "");
        }
        accept.setOnCheckedChangeListener(OpenAgreementChargesFragment.this);
        locationName.setOnItemClickListener(this);
        // Prefills the location name and address from the values passed in the arguments or picked
        // earlier.
        if (pickupLocation != null) {
            locationName.setText(pickupLocation.getTitle());

        }
        if (pickupLocationAdress != null && !pickupLocationAdress.isEmpty()) {
            location_address.setText(pickupLocationAdress);

        }

        chargesViews[chargesItemIndex] = chargesView;
        return chargesView;
    }

    /**
     * Takes the picked suggestion from GeoLocationSearchAdapter by its position and stores it as
     * the pickup location. It then hides the keyboard if the location field still has focus.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        GeoLocationSearchAdapter adapter = (GeoLocationSearchAdapter) parent.getAdapter();
        pickupLocation = adapter.getGeoLocationAt(position);

        if (locationName.hasFocus()) {
            AppUtils.hideKeyboardFrom(getActivity(), locationName);
        }
    }

    /**
     * Builds a protection row with accept and included boxes, a rate field and a deductible field.
     * When there is more than one tariff, it adds a radio group with one button per tariff. The
     * rate, deductible, checkboxes and group all carry the charge index as their tag.
     */
    private View inflateOptionalIncludeChargesItemView(AgreementCharges charges, int index) {
        View chargesView = layoutInflater.inflate(R.layout.agreement_include_options_charges_item, null, false);

        CheckBox accept = chargesView.findViewById(R.id.checkbox_title);
        TextView title = chargesView.findViewById(R.id.title);
        CheckBox included = chargesView.findViewById(R.id.checkbox_included);
        EditText value = chargesView.findViewById(R.id.value);
        EditText sub_value = chargesView.findViewById(R.id.sub_value);
        TextView rate = chargesView.findViewById(R.id.rate_type);

        TextView include_title = chargesView.findViewById(R.id.include_title);
        TextView sub_title = chargesView.findViewById(R.id.sub_title);
        TextView sub_title_rate = chargesView.findViewById(R.id.sub_rate_type);

        include_title.setText(getlocalizeString("Included", "- Included"));
        sub_title.setText(getlocalizeString("Deductible", "- Deductible"));
        sub_title_rate.setText(getlocalizeString("/Incident", "/Incident"));

        accept.setTag(index);
         title.setText(charges.getChargesType().getName());
        if (charges.getRateTypes() != null) {
            rate.setText(charges.getRateTypes().get(0).getName());
        } else {
            rate.setText(charges.getRateType().getName());
        }

        accept.setChecked(charges.isAccepted());
        included.setChecked(charges.isIncluded());

        // An included charge has nothing to price, so its rate field starts disabled.
        if (charges.isIncluded()) {
            value.setEnabled(false);
        }

        if (charges.isAccepted()) {
            chargesView.findViewById(R.id.options_layout).setVisibility(View.VISIBLE);
        }

        if (charges.getRate() > 0) {
            value.setText(charges.getRate() + "");
        }
        // Accepted and not included shows an empty deductible and an editable rate. Accepted and
        // included shows the charge's excess rate as the deductible.
        if (charges.isAccepted() && !charges.isIncluded()) {
            sub_value.setText("");
            value.setEnabled(true);
        } else if (charges.isAccepted() && charges.isIncluded()) {
            sub_value.setText(charges.getExcessRate() + "");
        }

        accept.setOnCheckedChangeListener(OpenAgreementChargesFragment.this);
        included.setTag(index);
        included.setOnCheckedChangeListener(OpenAgreementChargesFragment.this);
        value.setTag(index);
        sub_value.setTag(index);


        // The radio group appears only with two or more tariffs, and a single tariff shows no
        // choice.
        if (charges.getTariff() != null && charges.getTariff().size() > 1) {
            RadioGroup group = chargesView.findViewById(R.id.tariff_grp);
            group.setVisibility(View.VISIBLE);
            for (int i = 0; i < charges.getTariff().size(); i++) {
                Tariff tariff = charges.getTariff().get(i);
                RadioButton button = (RadioButton) layoutInflater.inflate(R.layout.tariff_item, null, false);
                group.addView(button);
                // Each button id is the tariff's position in the list, so a checked id can be used
                // directly as an index into charges.getTariff().
                button.setId(i);
                button.setChecked(tariff.isIncluded());
                // An included tariff reads as the localized "included, deducted:" followed by its
                // excess rate. Any other tariff shows its rate, then the lower-cased rate type
                // name, then ", deducted:" and the excess rate.
                String tariffTitle = (tariff.isIncluded() ? getlocalizeString("Included", "included") + ", " + getlocalizeString("deducted", "deducted") + ": " + tariff.getExcessRate() : tariff.getRate() + rate.getText().toString().toLowerCase() + ", " + getlocalizeString("deducted", "deducted") + ": " + tariff.getExcessRate());
                button.setText(tariffTitle);
            }
            // The group listener is attached before the saved choice is restored below. Because
            // chargesViews[index] is still null at that point, the radio handler it triggers
            // returns before it changes any field.
            group.setTag(index);
            group.setOnCheckedChangeListener(OpenAgreementChargesFragment.this);

            // The saved checked id has three cases. A value of -2 or less keeps the defaults set
            // from each tariff's isIncluded. A value of -1 clears the group. Zero or more selects
            // that tariff and shows its excess rate as the deductible.
            int checkedId = charges.getCheckedId();
            if (checkedId > -2) {
                if (checkedId > -1) {
                    sub_value.setText("" + charges.getTariff().get(checkedId).getExcessRate());
                    ((RadioButton) group.findViewById(checkedId)).setChecked(true);
                } else {
                    group.clearCheck();
                }

            }

            //add text watchers to keep the tariff selection in sync with the edit fields
            GenericTextWatcher valueTextWatcher= new GenericTextWatcher(value);
            // Attached last, so the texts set while building do not trigger them. After this,
            // editing the rate or deductible can deselect or reselect a tariff in
            // GenericTextWatcher.
            GenericTextWatcher sub_valueTextWatcher= new GenericTextWatcher(sub_value);
            value.addTextChangedListener(valueTextWatcher);
            sub_value.addTextChangedListener(sub_valueTextWatcher);

        }

        chargesViews[index] = chargesView;

        return chargesView;
    }

    /**
     * Builds a mileage row with no accept box. The row has an included box, a rate field, an
     * allowed-distance field and an excess-per-km field, plus tariff radio buttons when there is
     * more than one tariff.
     */
    private View inflateMilageChargesItemView(AgreementCharges charges, int index) {
        View chargesView = layoutInflater.inflate(R.layout.agreement_mileage_charges_item, null, false);

        TextView title = chargesView.findViewById(R.id.title);
        TextView rate = chargesView.findViewById(R.id.rate_type);
        TextView sub_rate = chargesView.findViewById(R.id.sub_rate_type);
        CheckBox included = chargesView.findViewById(R.id.checkbox_included);
        EditText value = chargesView.findViewById(R.id.value);
        EditText sub_value = chargesView.findViewById(R.id.sub_value);
        EditText sub_value2 = chargesView.findViewById(R.id.sub_value2);

        TextView include_title = chargesView.findViewById(R.id.include_title);
        TextView sub_title = chargesView.findViewById(R.id.sub_title);
        TextView sub_title2 = chargesView.findViewById(R.id.sub_title2);
        TextView sub_rate2 = chargesView.findViewById(R.id.sub_rate_type2);

        include_title.setText(getlocalizeString("Included", "- Included"));
        sub_title.setText(getlocalizeString("Allowed", "- Allowed"));
        sub_title2.setText(getlocalizeString("Excess", "- Excess"));
        sub_rate2.setText(getlocalizeString("/KM", "/KM"));

        // The included box's tag is the charge index, which onCheckedChanged needs to find the
        // charge.
        included.setTag(index);

        title.setText(charges.getChargesType().getName());
        RatesType ratesType;
        if (charges.getRateTypes() != null) {
            ratesType = charges.getRateTypes().get(0);
        } else {
            ratesType = charges.getRateType();
        }
        rate.setText(ratesType.getName());
        sub_rate.setText(ratesType.getName());
        included.setChecked(charges.isIncluded());

        if (charges.isIncluded()) {
            value.setEnabled(false);
        }
        if (charges.getRate() > 0) {
            value.setText(charges.getRate() + "");
        }

        // Only an included charge shows its limit and excess rate. A non-included row leaves both
        // fields as the layout provides them.
        if (charges.isIncluded()) {
            try {
                sub_value.setText(charges.getLimit() + "");

                sub_value2.setText(charges.getExcessRate() + "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        included.setOnCheckedChangeListener(OpenAgreementChargesFragment.this);
        value.setTag(index);
        sub_value.setTag(index);
        sub_value2.setTag(index);

        // As for protection rows, each button id equals the tariff's list index, and the group is
        // shown only for two or more tariffs.
        if (charges.getTariff() != null && charges.getTariff().size() > 1) {
            RadioGroup group = chargesView.findViewById(R.id.tariff_grp);
            group.setVisibility(View.VISIBLE);
            for (int i = 0; i < charges.getTariff().size(); i++) {
                Tariff tariff = charges.getTariff().get(i);
                RadioButton button = (RadioButton) layoutInflater.inflate(R.layout.tariff_item, null, false);
                button.setId(i);
                group.addView(button);
                button.setChecked(tariff.isIncluded());
                // The title starts with the limit, the localized "KMs" and the lower-cased rate
                // type name. Included tariffs then add "included" and the excess per extra km.
                // Others add "@", the rate and the rate type name, then the excess per extra km.
                String tariffTitle = tariff.getLimit() + " " + getlocalizeString("KMs", "KMs") + ratesType.getName().toLowerCase() + " ";
                tariffTitle += tariff.isIncluded() ? getlocalizeString("Included", "included") + ", " + tariff.getExcessRate() + "/" + getlocalizeString("extraKM", "extra Km") : "@" + tariff.getRate() + ratesType.getName().toLowerCase() + ", " + tariff.getExcessRate() + "/" + getlocalizeString("extraKM", "extra Km");
                button.setText(tariffTitle);
            }
            group.setTag(index);
            group.setOnCheckedChangeListener(OpenAgreementChargesFragment.this);

            // Restores a saved tariff the same way as protection rows, except that a chosen tariff
            // fills both the allowed-distance and the excess fields.
            int checkedId = charges.getCheckedId();
            if (checkedId > -2 ) {
                if (checkedId > -1) {
                    sub_value.setText("" + charges.getTariff().get(checkedId).getLimit());
                    sub_value2.setText("" + charges.getTariff().get(checkedId).getExcessRate());
                    ((RadioButton) group.findViewById(checkedId)).setChecked(true);
                } else {
                    group.clearCheck();
                }

            }


            // Watches all three fields, because a mileage tariff matches only when its limit, its
            // excess and, if not included, its rate all agree with the fields.
            GenericTextWatcher valueTextWatcher= new GenericTextWatcher(value);
            GenericTextWatcher sub_valueTextWatcher= new GenericTextWatcher(sub_value);
            value.addTextChangedListener(valueTextWatcher);
            sub_value.addTextChangedListener(sub_valueTextWatcher);

            GenericTextWatcher sub_value2TextWatcher= new GenericTextWatcher(sub_value2);
            sub_value2.addTextChangedListener(sub_value2TextWatcher);

        }

        chargesViews[index] = chargesView;

        return chargesView;
    }

    /**
     * Checks each built row in index order and stops at the first problem with a snackbar. A
     * mandatory charge fails when its value field is empty or holds only a dot. An accepted
     * delivery charge fails without a picked location or a usable address.
     */
    private boolean validateFields() {
        ArrayList<AgreementCharges> charges = agreement.getCharges();

        // Rows whose slot is null were never shown, so they are not validated.
        if (chargesViews != null && chargesViews.length > 0) {

            for (int i = 0; i < chargesViews.length; i++) {
                View child = chargesViews[i];
                if (null == child) {
                    continue;
                }

                EditText value = child.findViewById(R.id.value);
                CheckBox accept = child.findViewById(R.id.checkbox_title);

                if (charges.get(i).isMandatory() && value != null &&
                        (value.getText().toString().length() < 1 || value.getText().toString().trim().equalsIgnoreCase("."))) {
                    AppUtils.showMessage("Please enter " + charges.get(i).getChargesType().getName() + " value", btnSave, Snackbar.LENGTH_SHORT);
                    return false;
                }


                // When charge type 26 is ticked on a delivery row (delivery and collection on),
                // both a chosen location and a non-empty address are needed.
                if (charges.get(i).getChargesType().getId() == 26 && accept.isChecked() && appSettings.isDeliveryAndCollectionMovementEnable()) {
                    // The address is checked only when the address view exists. A missing pickup
                    // location fails on its own.
                    if (pickupLocation == null || (location_address != null &&
                            (location_address.getText().toString().length() < 1 || location_address.getText().toString().trim().equalsIgnoreCase(".")))) {
                        AppUtils.showMessage("Please enter all " + charges.get(i).getChargesType().getName() + " details", btnSave, Snackbar.LENGTH_SHORT);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Copies the edited rows back into the agreement's charges in place. Empty fields, and fields
     * holding only ".", leave the old numbers as they were.
     */
    private void fillChargesData() {
        // Relies on items and chargesViews sharing indexes, which loadViews sets up.
        ArrayList<AgreementCharges> items = agreement.getCharges();

        if (chargesViews != null && chargesViews.length > 0) {

            for (int i = 0; i < chargesViews.length; i++) {
                View itemView = chargesViews[i];
                if (null == itemView) {
                    continue;
                }
                AgreementCharges item = items.get(i);
                int chargesCategory = item.getChargesType().getChargesCategory();
                EditText value = itemView.findViewById(R.id.value);
                // Rental and fuel charges are always marked accepted, because they have no accept
                // box.
                if (chargesCategory == ChargesCategories.RENTAL.getValue() || chargesCategory == ChargesCategories.FUEL.getValue()) {
                    if (value.getText().toString().length() > 0 && !value.getText().toString().equalsIgnoreCase("."))
                        item.setRate(Double.parseDouble(value.getText().toString()));
                    item.setAccepted(true);
                } else if (chargesCategory == ChargesCategories.EXTRAS.getValue() || chargesCategory == ChargesCategories.ACCESSORIES.getValue()) {
                    CheckBox accept = itemView.findViewById(R.id.checkbox_title);
                    item.setAccepted(accept.isChecked());
                    if (value.getText().toString().length() > 0 && !value.getText().toString().equalsIgnoreCase("."))
                        item.setRate(Double.parseDouble(value.getText().toString()));
                    if (item.getChargesTypeId() == 26 && accept.isChecked() && appSettings.isDeliveryAndCollectionMovementEnable())
                        fillLocationIfValid();
                } else if (chargesCategory == ChargesCategories.MILEAGE.getValue()) {

                    CheckBox included = itemView.findViewById(R.id.checkbox_included);
                    EditText sub_value2 = itemView.findViewById(R.id.sub_value2);
                    EditText sub_value = itemView.findViewById(R.id.sub_value);
                    // An included mileage charge takes its limit and excess from the sub fields
                    // and keeps its rate. A non-included one takes only the rate. Either way the
                    // charge is accepted.
                    item.setIncluded(included.isChecked());
                    if (!included.isChecked() && value.getText().toString().length() > 0 && !value.getText().toString().equalsIgnoreCase(".")) {
                        item.setRate(Double.parseDouble(value.getText().toString()));
                    } else if (included.isChecked()) {
                        if (sub_value2.getText().toString().length() > 0 && !sub_value2.getText().toString().equalsIgnoreCase("."))
                            item.setExcessRate(Double.parseDouble(sub_value2.getText().toString()));
                        if (sub_value.getText().toString().length() > 0 && !sub_value.getText().toString().equalsIgnoreCase("."))
                            item.setLimit(Double.parseDouble(sub_value.getText().toString()));
                    }
                    item.setAccepted(true);
                    // Stores the checked tariff index, or -1 when none is checked. The next row
                    // build uses it to restore or clear the group.
                    RadioGroup group = itemView.findViewById(R.id.tariff_grp);
                    if (group != null) {
                        int checkedId = group.getCheckedRadioButtonId();
                        item.setCheckedId(checkedId);
                    }
                } else if (chargesCategory == ChargesCategories.PROTECTION.getValue()) {
                    CheckBox accept = itemView.findViewById(R.id.checkbox_title);
                    CheckBox included = itemView.findViewById(R.id.checkbox_included);
                    EditText sub_value = itemView.findViewById(R.id.sub_value);
                    item.setAccepted(accept.isChecked());
                    item.setIncluded(included.isChecked());
                    if (accept.isChecked() && !included.isChecked()) {
                        if (value.getText().toString().length() > 0 && !value.getText().toString().equalsIgnoreCase("."))
                            item.setRate(Double.parseDouble(value.getText().toString()));
                    } else if (accept.isChecked() && included.isChecked()) {
                        if (sub_value.getText().toString().length() > 0 && !sub_value.getText().toString().equalsIgnoreCase("."))
                            item.setExcessRate(Double.parseDouble(sub_value.getText().toString()));
                    }

                    RadioGroup group = itemView.findViewById(R.id.tariff_grp);
                    if (group != null) {
                        int checkedId = group.getCheckedRadioButtonId();
                        item.setCheckedId(checkedId);
                    }

                }

            }
        }
    }

    /**
     * Sends the agreement together with the advance, the deposit, and the optional tariff card and
     * discount ids in a single create-or-update request. A progress indicator stays up until
     * either callback runs.
     */
    private void saveAgreement(Advance advance, Deposit deposit) {
        CreateOrUpdateAgreementRequest entity = new CreateOrUpdateAgreementRequest();
        // The temporary tariff card id is sent only when it is set.
        if (agreement != null && agreement.getTempTariffCardId() != null) {
            entity.setTariffCardId(agreement.getTempTariffCardId());
        }
        entity.setAgreement(agreement);
        entity.setAdvance(advance);
        entity.setDeposit(deposit);

        // A discount code with an id of zero or below is not sent.
        if (discountCode != null && discountCode.getId() > 0) {
            entity.setDiscountAuthCodeId(discountCode.getId());
        }

        Call<WebResponse<Object>> call = WebServiceFactory.getInstance().createUpdateAgreement(entity, AppUtils.getAuthToken(getActivity()));
        showProgress();
        call.enqueue(new Callback<WebResponse<Object>>() {
            @Override
            public void onResponse(Call<WebResponse<Object>> call, Response<WebResponse<Object>> response) {
                hideProgress();
                if (response.isSuccessful() && response.body() != null) {
                    // On success the user is asked about check-out. A server error, an HTTP error
                    // and a transport failure each show a message.
                    if (response.body().isSuccess()) {
                        showStartMovementDialog();
                    } else {

                        AppUtils.showMessage(response.body().getError().getMessage() + response.body().getError().getDetails(), btnSave, Snackbar.LENGTH_LONG);

                    }
                } else {
                    // For an HTTP error, the parsed server message is shown when present, and the
                    // localized internal-error text otherwise.
                    APIError error = ErrorUtils.parseError(response);
                    AppUtils.showMessage(error != null && error.message() != null ? error.message() : getlocalizeString("InternalServerError", "Internal server error!"), btnSave, Snackbar.LENGTH_LONG);
                }
            }

            @Override
            public void onFailure(Call<WebResponse<Object>> call, Throwable t) {
                hideProgress();
                Util.LogE("Error", t.getMessage() + "");
                AppUtils.showMessage("Error: " + t.getMessage(), btnSave, Snackbar.LENGTH_LONG);
            }
        });
    }

    /**
     * Handles three kinds of click. Next or Save validates and commits, the split-invoicing view
     * opens the charge picker, and a discount title opens the discount dialog for the charge whose
     * index is in its tag.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_next: {
                // Ignores a second tap within 500 ms of the last accepted one, so one double tap
                // sends only one request.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
                    return;
                } else {
                    mLastClickTime = SystemClock.elapsedRealtime();
                }
                // Validation runs before fillChargesData, so rejected input never reaches the
                // agreement.
                if (!validateFields())
                    return;
                fillChargesData();
                final float advanceVal = getAdvanceValue();
                final float depositVal = getDepositValue();
                // When the setting requires an advance, an advance of zero stops here, and so does
                // a blank or unparsable one, which getAdvanceValue reads as 0.
                if (appSettings != null && appSettings.isAdvancePaymentRequired() && advanceVal <= 0) {
                    AppUtils.showMessage("Please enter Advance amount", btnSave, Snackbar.LENGTH_SHORT);
                    return;
                }
                // Either a positive advance or a positive deposit opens the confirmation dialog.
                // It is not cancelable, so the flow continues only through its button.
                if (advanceVal > 0 || depositVal > 0) {
                    clearFocus(advanceValue);
                    clearFocus(depositValue);
                    final AdvanceDepositDialog advanceDepositDialog = AdvanceDepositDialog.newInstance(advanceVal, depositVal);
                    advanceDepositDialog.setCancelable(false);
                    advanceDepositDialog.setButtonsClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Gson gson = new GsonBuilder().create();
                            Advance advance = null;
                            Deposit deposit = null;
                            // Creates an advance or deposit only for a positive amount and dates
                            // it with the agreement's start date. A zero amount passes null on.
                            if (advanceVal > 0) {
                                advance = advanceDepositDialog.getAdvance();
                                advance.setDate(agreement.getStartDate());
                            }
                            if (depositVal > 0) {
                                deposit = advanceDepositDialog.getDeposit();
                                deposit.setDate(agreement.getStartDate());
                            }

                            // With an end date set, the server calculates the charges first and
                            // the expected-charges screen follows. Without one, the signature
                            // screen opens when the setting asks for it, and otherwise the
                            // agreement is saved at once.
                            if (agreement.getEndDate() != null && agreement.getEndDate().length() > 1) {
                                calculateAgreementCharges(advance, deposit);
                            } else {
                                if (appSettings.isTakeSignatureOnAgreementOpening()) {
                                    AgreementSignFragment agreementSignFragment = AgreementSignFragment.newInstance(agreement, advance, deposit, discountCode);
                                    addFragment(agreementSignFragment, "" + agreementSignFragment.getClass().getName());


                                } else {
                                    saveAgreement(advance, deposit);
                                }
                            }
                        }
                    });
                    advanceDepositDialog.show(getFragmentManager(), "AdvanceDeposit");

                } else {
                    // Uses the same three-way choice as inside the dialog, with no advance and no
                    // deposit.
                    if (agreement.getEndDate() != null && agreement.getEndDate().length() > 1) {
                        calculateAgreementCharges(null, null);
                    } else {
                        if (appSettings.isTakeSignatureOnAgreementOpening()) {
                            AgreementSignFragment agreementSignFragment = AgreementSignFragment.newInstance(agreement, null, null, discountCode);
                            addFragment(agreementSignFragment, "" + agreementSignFragment.getClass().getName());
                        } else {
                            saveAgreement(null, null);
                        }
                    }
                }

            }
            break;
            case R.id.split_invoicing: {
                showChargesListAlert();
            }
            break;

            case R.id.disc_apply_title: {
                // The tag was set in updateApplyDiscount to the charge index. The charge's rate is
                // refreshed from the value field before the dialog opens.
                final int chargesIndex = (int) v.getTag();
                final AgreementCharges charges = agreement.getCharges().get(chargesIndex);
                final View rootView = chargesViews[chargesIndex];

                if (rootView != null) {
                    EditText value = rootView.findViewById(R.id.value);
                    charges.setRate(Double.parseDouble(value.getText().toString()));
                }

                String title = charges.getChargesType().getName();
                if (charges.getRateTypes() != null) {
                    title += charges.getRateTypes().get(0).getName();
                } else {
                    title += charges.getRateType().getName();
                }

                // The dialog title is the charge type name followed directly by the rate type
                // name.
                final ApplyDiscountDialog applyDiscountDialog = ApplyDiscountDialog.newInstance(charges, discountCode, title);
                applyDiscountDialog.setButtonsClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        float discountPer = applyDiscountDialog.getDiscountPercentage();

                        // The code from the dialog replaces the fragment-wide discount code, so
                        // the last discount applied on any row is the one that gets sent.
                        discountCode = applyDiscountDialog.getDiscountCode();
                        charges.setDiscountPercent(discountPer);
                        // The discount row of the charge the dialog was opened for.
                        updateDiscount(charges, rootView.findViewById(R.id.apply_discount_layout));
                        Util.hideKeyboard(getActivity());
                    }
                });
                applyDiscountDialog.show(getFragmentManager(), "applyDiscountDialog");

            }


        }
    }

    /**
     * Copies the address text and the picked location into the agreement without checking them.
     * The checks happen in validateFields, which onClick runs first.
     */
    private void fillLocationIfValid() {
        pickupLocationAdress = location_address.getText().toString();

        agreement.setPickupLocation(pickupLocation);
        agreement.setPickupLocationAddress(pickupLocationAdress);
    }

    /**
     * Does nothing when there are no split-invoice candidates. Otherwise it shows a multi-choice
     * list preselected from checkedItems.
     */
    private void showChargesListAlert() {
        String[] chargesNames = getChargesNames(splitInvoiceCharges);
        if (chargesNames == null) {
            return;
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(AppUtils.getLocalizeString(getActivity(), "SplitInvoicing", "Split Invoicing"));
        // Ticks are written straight into checkedItems. After Cancel they still show as the
        // preselection next time, but they reach the charges only through OK.
        alert.setMultiChoiceItems(chargesNames, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                try {
                    checkedItems[which] = isChecked;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        alert.setCancelable(false);
        alert.setPositiveButton(AppUtils.getLocalizeString(getActivity(), "Ok", "Ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // On OK every candidate's invoice-to-driver flag is set from its tick.
                for (int i = 0; i < checkedItems.length; i++) {
                    AgreementCharges charges = splitInvoiceCharges.get(i);
                    charges.setInvoiceToDriver(checkedItems[i]);
                    // Tolls pass the flag on to the tolls surcharge, and a charge of type id 8
                    // passes it on to the fines surcharge. These are the two types that loadViews
                    // keeps out of the list.
                    if (charges.getChargesTypeId() == AgreementChargesType.TOLLS.getValue()) {
                        updateChargesByTypeId(AgreementChargesType.TollsSurcharge.getValue(), charges.isInvoiceToDriver());

                    } else if (charges.getChargesTypeId() == 8) {

                        updateChargesByTypeId(AgreementChargesType.FinesSurcharge.getValue(), charges.isInvoiceToDriver());
                    }
                }
            }
        });
        alert.setNegativeButton(AppUtils.getLocalizeString(getActivity(), "Cancel", "Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Util.LogE("Charges", checkedItems.toString() + "");
            }
        });

        alert.create().show();
    }

    /**
     * Updates only the first charge with the given type id, and does nothing when none matches.
     */
    private void updateChargesByTypeId(int id, boolean isInvoiceToDriver) {
        ArrayList<AgreementCharges> list = agreement.getCharges();
        for (AgreementCharges item : list) {
            if (item.getChargesTypeId() == id) {
                item.setInvoiceToDriver(isInvoiceToDriver);
                break;
            }
        }
    }

    /**
     * Returns null for a null or empty list, which showChargesListAlert takes as a reason to show
     * nothing.
     */
    private String[] getChargesNames(ArrayList<AgreementCharges> list) {
        if (list != null && list.size() > 0) {
            String[] items = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {

                ChargesType chargesType = list.get(i).getChargesType();
                if (chargesType != null) {
                    items[i] = chargesType.getName();
                } else {
                    // A charge without a type is labelled with its position. For example, the
                    // third entry becomes "Charges 2".
                    items[i] = "Charges " + i;
                }
            }

            return items;
        }
        return null;
    }

    /**
     * A blank field, or text that is not a number, gives 0. For example "abc" gives 0 and "12.5"
     * gives 12.5.
     */
    private float getAdvanceValue() {
        if (advanceValue.getText().toString().length() > 0) {
            try {
                return Float.parseFloat(advanceValue.getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Uses the same rule as getAdvanceValue, applied to the deposit field.
     */
    private float getDepositValue() {
        if (depositValue.getText().toString().length() > 0) {
            try {
                return Float.parseFloat(depositValue.getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Sends the edited agreement for charge calculation. On success it hands the returned
     * agreement to the expected-charges screen along with the advance, deposit, discount and
     * pickup details.
     */
    private void calculateAgreementCharges(final Advance advance, final Deposit deposit) {
        Call<WebResponse<Agreement>> call = WebServiceFactory.getInstance().calculateAgreementCharges(agreement, AppUtils.getAuthToken(getActivity()));
        showProgress();
        call.enqueue(new Callback<WebResponse<Agreement>>() {
            @Override
            public void onResponse(Call<WebResponse<Agreement>> call, Response<WebResponse<Agreement>> response) {
                hideProgress();
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().isSuccess()) {
                        // Keeps the locally held temporary tariff card id and puts it on the
                        // returned agreement, because the returned agreement replaces this one.
                        Integer tempTariffCardId = agreement.getTempTariffCardId();
                        agreement = response.body().getResult();
                        agreement.setTempTariffCardId(tempTariffCardId);
                        // This screen is popped before the next one is added, so going back from
                        // expected charges skips it.
                        popFragment();
                        OpenAgreementExpectedChargesFragment agreementExpectedChargesFragment = OpenAgreementExpectedChargesFragment.newInstance(agreement, advance, deposit, discountCode, pickupLocation, pickupLocationAdress);
                        addFragment(agreementExpectedChargesFragment, "" + agreementExpectedChargesFragment.getClass().getName());
                    } else {
                        AppUtils.showMessage(response.body().getError().getMessage() + response.body().getError().getDetails(), btnSave, Snackbar.LENGTH_LONG);
                    }
                } else {
                    APIError error = ErrorUtils.parseError(response);
                    AppUtils.showMessage(error != null && error.message() != null ? error.message() : getlocalizeString("InternalServerError", "Internal server error!"), btnSave, Snackbar.LENGTH_LONG);
                }
            }

            @Override
            public void onFailure(Call<WebResponse<Agreement>> call, Throwable t) {
                hideProgress();
                AppUtils.showMessage("Error: " + t.getMessage(), btnSave, Snackbar.LENGTH_LONG);
            }
        });
    }

    /**
     * Reads the charge index from the checkbox tag, so every checkbox wired to this listener must
     * have its tag set.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag is parsed from its string form, so any object whose text is an integer works.
        final int index = Integer.parseInt(buttonView.getTag().toString());
        final AgreementCharges charges = agreement.getCharges().get(index);
        switch (buttonView.getId()) {
            case R.id.checkbox_title: {
                if (charges != null) {
                    int chargesCategory = charges.getChargesType().getChargesCategory();
                    if (chargesCategory == ChargesCategories.PROTECTION.getValue()) {
                        View mainLayout = chargesViews[index];

                        if (mainLayout != null) {
                            View optionsLayout = mainLayout.findViewById(R.id.options_layout);
                            CheckBox included = mainLayout.findViewById(R.id.checkbox_included);
                            if (isChecked) {
                                optionsLayout.setVisibility(View.VISIBLE);
                                // Checking the accept box shows the options. A non-included charge
                                // becomes editable. An included charge has its deductible reset to
                                // the charge's excess rate, with its watchers removed while the
                                // text is set and then added again.
                                if (!included.isChecked()) {
                                    mainLayout.findViewById(R.id.value).setEnabled(true);
                                }else{
                                    EditText sub_value = mainLayout.findViewById(R.id.sub_value);
                                    ((CustomEditText) sub_value).clearTextChangedListeners();
                                    sub_value.setText(charges.getExcessRate()+"");
                                    GenericTextWatcher sub_valueTextWatcher= new GenericTextWatcher(sub_value);
                                    sub_value.addTextChangedListener(sub_valueTextWatcher);

                                }
                            } else {
                                optionsLayout.setVisibility(View.GONE);
                                if (!included.isChecked()) {
                                    mainLayout.findViewById(R.id.value).setEnabled(false);
                                }

                            }
                        }


                    } else if (chargesCategory == ChargesCategories.EXTRAS.getValue() || chargesCategory == ChargesCategories.ACCESSORIES.getValue()) {
                        View mainLayout = chargesViews[index];
                        // Ticking or unticking a delivery row also shows or hides the location and
                        // address fields.
                        if (charges.getChargesTypeId() == 26 && appSettings.isDeliveryAndCollectionMovementEnable()) {
                            if (isChecked){
                                showDeliveryLocationView(true);
                            }else {
                                showDeliveryLocationView(false);
                            }
                        }
                        if (isChecked) {
                            mainLayout.findViewById(R.id.value).setEnabled(true);
                        } else {
                            mainLayout.findViewById(R.id.value).setEnabled(false);
                        }
                    }
                }
            }
            break;

            case R.id.checkbox_included: {
                if (charges != null) {
                    int chargesCategory = charges.getChargesType().getChargesCategory();
                    if (chargesCategory == ChargesCategories.PROTECTION.getValue() || chargesCategory == ChargesCategories.MILEAGE.getValue()) {
                        View mainLayout = chargesViews[index];
                        // The rate field's watchers are removed while its text changes, so setting
                        // "0" does not run GenericTextWatcher and alter the tariff choice.
                        EditText value = mainLayout.findViewById(R.id.value);
                        ((CustomEditText) value).clearTextChangedListeners();
                        if (isChecked) {
                            value.setEnabled(false);
                            // Included means no separate rate, so the field shows 0 and is locked.
                            value.setText("0");
                        } else {
                            value.setEnabled(true);

                        }
                        //Again add text watcher
                        GenericTextWatcher valueTextWatcher = new GenericTextWatcher(value);
                        value.addTextChangedListener(valueTextWatcher);

                        // With two or more tariffs the radio group follows the included box. The
                        // group's listener is detached while it changes, so the tariff values do
                        // not overwrite the fields.
                        if (charges.getTariff() != null && charges.getTariff().size() >= 2) {
                            RadioGroup grp = mainLayout.findViewById(R.id.tariff_grp);
                            // Unticking included clears any tariff choice and returns at once.
                            if (!isChecked) {
                                grp.setOnCheckedChangeListener(null);
                                grp.clearCheck();
                                grp.setOnCheckedChangeListener(OpenAgreementChargesFragment.this);
                                return;
                            } else {
                                EditText sub_value2 = null;

                                // Text values are prefixed with "0" before parsing, so an empty
                                // field parses as 0. For example "" gives 0, "15" gives 15 and
                                // ".5" gives 0.5.
                                EditText sub_value = mainLayout.findViewById(R.id.sub_value);
                                int index_of_tariff = -1;
                                if (chargesCategory == ChargesCategories.MILEAGE.getValue()) {
                                    sub_value2 = mainLayout.findViewById(R.id.sub_value2);
                                    if (sub_value2 != null)
                                        index_of_tariff = AppUtils.serachTariffByRate(charges.getTariff(), Float.parseFloat("0" + sub_value2.getText().toString()), Float.parseFloat("0" + sub_value.getText().toString()), true);
                                } else {
                                    // For protection, only the deductible is used to look for a
                                    // matching tariff index. An index of -1 means no match.
                                    index_of_tariff = AppUtils.serachTariffByRate(charges.getTariff(), Float.parseFloat("0" + sub_value.getText().toString()), 0, false);
                                }
                                Tariff tariff = null;
                                if (index_of_tariff != -1) {
                                    tariff = charges.getTariff().get(index_of_tariff);
                                }


                                if (isChecked) {
                                    // The group is checked only when the matching tariff is itself
                                    // an included one. Otherwise the group is left cleared.
                                    grp.setOnCheckedChangeListener(null);

                                    if (tariff != null && tariff.isIncluded()) {
                                        ((RadioButton) grp.findViewById(index_of_tariff)).setChecked(true);
                                    } else {
                                        grp.clearCheck();
                                    }
                                    grp.setOnCheckedChangeListener(OpenAgreementChargesFragment.this);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * The containers are assigned only when a delivery row is built, so without one this does
     * nothing.
     */
    private void showDeliveryLocationView(boolean isChecked) {

        if (pickupLocationContainer != null && locationAddressContainer != null) {

        if (isChecked) {
            pickupLocationContainer.setVisibility(View.VISIBLE);
            locationAddressContainer.setVisibility(View.VISIBLE);
        } else {
            pickupLocationContainer.setVisibility(View.GONE);
            locationAddressContainer.setVisibility(View.GONE);
        }

        }
    }

    /**
     * Copies the picked tariff's numbers into the row. Its rate goes into the rate field, and is 0
     * with the field locked for included tariffs. Its excess goes into the deductible or excess
     * field, and for mileage its limit goes into the allowed field. The included box is set to
     * match.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        try {
            Util.LogE("checcc", checkedId + "");
            int chargesIndex = (Integer) group.getTag();
            AgreementCharges charges = agreement.getCharges().get(chargesIndex);
            // The checked id is used directly as the tariff index. A cleared group reports -1, the
            // lookup then throws, and the catch block ends the call with nothing changed.
            Tariff tariff = charges.getTariff().get(checkedId);
            // An explicit choice replaces any tariff that GenericTextWatcher remembered.
            checkedRadioIds[chargesIndex]=-1;
            View mainLayout = chargesViews[chargesIndex];
            // Returns here while the row is still being built, because its slot is filled only at
            // the end of the inflate method.
            if (mainLayout == null) {
                return;
            }

            //common view
            EditText value = mainLayout.findViewById(R.id.value);
            CheckBox included = mainLayout.findViewById(R.id.checkbox_included);

            //mileages view
            EditText sub_value2 = null;
            EditText sub_value = null;

            int chargesCategory = charges.getChargesType().getChargesCategory();
            if (chargesCategory == ChargesCategories.MILEAGE.getValue()) {
                sub_value = mainLayout.findViewById(R.id.sub_value);
                sub_value2 = mainLayout.findViewById(R.id.sub_value2);
            } else {
                // For protection rows the deductible field stands in for the excess field, so a
                // single variable handles both layouts.
                sub_value2 = mainLayout.findViewById(R.id.sub_value);
            }


            ((CustomEditText) value).clearTextChangedListeners();
            ((CustomEditText) sub_value2).clearTextChangedListeners();
            if (sub_value != null) {
                ((CustomEditText) sub_value).clearTextChangedListeners();
                sub_value.setText("" + tariff.getLimit());
            }
            sub_value2.setText("" + tariff.getExcessRate());


            // Detached so that setting the included box here does not run the checkbox handler,
            // which would reset the rate field and the group again.
            included.setOnCheckedChangeListener(null);
            if (tariff.isIncluded()) {
                value.setEnabled(false);
                value.setText("0");
                included.setChecked(true);
            } else {
                value.setText("" + tariff.getRate());
                value.setEnabled(true);
                included.setChecked(false);
            }


            //Again add text watchers
            GenericTextWatcher valueTextWatcher = new GenericTextWatcher(value);
            GenericTextWatcher sub_value2TextWatcher = new GenericTextWatcher(sub_value2);
            value.addTextChangedListener(valueTextWatcher);
            sub_value2.addTextChangedListener(sub_value2TextWatcher);

            if (sub_value != null) {
                GenericTextWatcher sub_valueTextWatcher = new GenericTextWatcher(sub_value);
                sub_value.addTextChangedListener(sub_valueTextWatcher);

            }

            included.setOnCheckedChangeListener(OpenAgreementChargesFragment.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After a successful save, asks whether to check out the vehicle. The positive button starts a
     * movement for the agreement's vehicle, and the other button pops every fragment.
     */
    public void showStartMovementDialog() {
        final AlertDialogFragment confirmationAlert = AlertDialogFragment.newInstance(getlocalizeString("agreementtitle", "Successfully Opened"), getlocalizeString("agreementmsg", "Do you want to check-out vehicle?"), getlocalizeString("Checkout", "Check-out"), getlocalizeString("Later", "Later"));
        confirmationAlert.setButtonsClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    startMovement(agreement.getVehicle());
                } else {
                    popAllFragment();
                }
            }
        });
        confirmationAlert.show(getFragmentManager(), "confirmationAlert");
    }

    /**
     * Keeps a row's tariff radio choice in step with hand edits. When the fields stop matching the
     * chosen tariff, the choice is cleared and remembered in checkedRadioIds. When they match it
     * again, it is reselected.
     */
    class GenericTextWatcher implements TextWatcher {

        View view;

        public GenericTextWatcher(View view) {
            this.view = view;
        }

        public void afterTextChanged(android.text.Editable s) {
            // Relies on the watched field's tag holding the charge index, which every inflate
            // method sets before adding a watcher.
            int index = (Integer) view.getTag();
            View chargesView = chargesViews[index];

            if (chargesView == null) {
                return;
            }
            ArrayList<AgreementCharges> items = agreement.getCharges();
            AgreementCharges charges = items.get(index);
            int chargesCategory = charges.getChargesType().getChargesCategory();

            RadioGroup tariffGroup = chargesView.findViewById(R.id.tariff_grp);
            // Rows whose layout has no tariff group need no syncing.
            if(tariffGroup==null){
                return;
            }
            EditText value = chargesView.findViewById(R.id.value);
            EditText sub_value = chargesView.findViewById(R.id.sub_value);
            if (chargesCategory == ChargesCategories.MILEAGE.getValue()) {
                EditText sub_value2 = chargesView.findViewById(R.id.sub_value2);

                    // With nothing checked, it falls back to the tariff remembered earlier. That
                    // lets typing the old numbers back reselect it.
                    int selectedId=tariffGroup.getCheckedRadioButtonId();
                if(selectedId==-1){
                    selectedId = checkedRadioIds[index];
                }
                    if (selectedId > -1) {
                        Tariff tariff = charges.getTariff().get(selectedId);
                        if (tariff == null) {
                            return;
                        }
                        tariffGroup.setOnCheckedChangeListener(null);
                    // An included mileage tariff is compared on limit and excess only, since its
                    // rate field holds 0. For example, a tariff with limit 200 stays selected
                    // while the fields read 200, is cleared at 250, and comes back at 200.
                    if (tariff.isIncluded()) {

                        if (tariff.getLimit() != Float.parseFloat("0" + sub_value.getText().toString())
                            || tariff.getExcessRate() != Float.parseFloat("0" + sub_value2.getText().toString())) {
                            tariffGroup.clearCheck();

                            //store checked ID to recover it when user go back to previous values
                            checkedRadioIds[index]=selectedId;
                        } else {
                            ((RadioButton) tariffGroup.findViewById(selectedId)).setChecked(true);

                            //this time around checked ID is set, so clear it
                            checkedRadioIds[index]=-1;
                        }

                    } else {

                        // A priced mileage tariff must also match the rate field before it stays
                        // selected.
                        if (tariff.getLimit() != Float.parseFloat("0" + sub_value.getText().toString())
                            || tariff.getExcessRate() != Float.parseFloat("0" + sub_value2.getText().toString())
                            || tariff.getRate() != Float.parseFloat("0" + value.getText().toString())) {

                            tariffGroup.clearCheck();
                            checkedRadioIds[index]=selectedId;
                        } else {
                            ((RadioButton) tariffGroup.findViewById(selectedId)).setChecked(true);
                            checkedRadioIds[index]=-1;
                        }
                    }

                    // The group listener comes back only after the selection changes above, so
                    // those changes never rewrite the fields.
                    tariffGroup.setOnCheckedChangeListener(OpenAgreementChargesFragment.this);
                }
            } else if (chargesCategory == ChargesCategories.PROTECTION.getValue()) {
                // Protection rows compare only the deductible against the tariff's excess rate,
                // and also the rate when the tariff is not included.
                int selectedId = tariffGroup.getCheckedRadioButtonId();
                if (selectedId == -1) {
                    selectedId = checkedRadioIds[index];
                }
                if (selectedId > -1) {
                    Tariff tariff = charges.getTariff().get(selectedId);
                    if (tariff == null) {
                        return;
                    }
                    tariffGroup.setOnCheckedChangeListener(null);
                    if (tariff.isIncluded()) {

                        if (tariff.getExcessRate() != Float.parseFloat("0" + sub_value.getText().toString())) {
                            tariffGroup.clearCheck();

                            //store checked ID to recover it when user go back to previous values
                            checkedRadioIds[index]=selectedId;

                        } else {
                            ((RadioButton) tariffGroup.findViewById(selectedId)).setChecked(true);

                            checkedRadioIds[index]=-1;
                        }
                    } else {

                        if (tariff.getExcessRate() != Float.parseFloat("0" + sub_value.getText().toString())
                                || tariff.getRate() != Float.parseFloat("0" + value.getText().toString())) {

                            tariffGroup.clearCheck();
                            checkedRadioIds[index]=selectedId;

                        } else {
                            ((RadioButton) tariffGroup.findViewById(selectedId)).setChecked(true);

                            checkedRadioIds[index]=-1;
                        }
                    }
                    tariffGroup.setOnCheckedChangeListener(OpenAgreementChargesFragment.this);
                }

            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Only hides the soft keyboard for the window that holds the view. Focus itself is left where
     * it is.
     */
    private void clearFocus(View v) {
        if (v != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Holds the discount layout of the most recently refreshed rental row.
     */
    View discountView;

    /**
     * Shows the charge's rate less its discount percent, rounded by AppUtils.roundDouble, and
     * labels the title with the percent or "Apply". For example, a rate of 100 with a 15 percent
     * discount shows 85.
     */
    private void updateDiscount(AgreementCharges charges, View discountLayout) {

        if (discountLayout == null) {
            return;
        }
        Double rate = charges.getRate();
        TextView accept_title = discountLayout.findViewById(R.id.disc_apply_title);
        // A discount of zero or less leaves the rate unchanged and offers "Apply" again.
        if (charges.getDiscountPercent() > 0) {
            rate -= (rate * charges.getDiscountPercent() / 100);
            rate = AppUtils.roundDouble(rate);
            if (accept_title != null)
                accept_title.setText("- " + charges.getDiscountPercent() + "% discount applied");
        } else {
            if (accept_title != null)
                accept_title.setText("- Apply");
        }


        // Expects the given layout to contain the discounted-rent field.
        EditText edValue = discountLayout.findViewById(R.id.disc_rent_value);
        edValue.setText("" + rate);
    }

    /**
     * Refreshes a rental row's discount area from the typed rent. A positive rent is written to
     * the charge, the discounted value is shown, and the title is wired to open the discount
     * dialog for this index. A blank, dot-only or unparsable rent counts as 0 and hides the area.
     */
    private void updateApplyDiscount(AgreementCharges charges, View itemViewRoot, int index) {
        int chargesCategory = charges.getChargesType().getChargesCategory();

        EditText value = itemViewRoot.findViewById(R.id.value);
        TextView rate = itemViewRoot.findViewById(R.id.disc_rent_rate_type);
        if (chargesCategory == ChargesCategories.RENTAL.getValue() && value != null) {
            if (charges.getRateTypes() != null) {
                rate.setText(charges.getRateTypes().get(0).getName());
            } else {
                rate.setText(charges.getRateType().getName());
            }
            // Starts at 0, so any parse failure falls through to hiding the discount area.
            Double rent = 0d;
            try {
                String strRate = value.getText().toString();
                if (strRate != null && strRate.length() > 0 && !strRate.equalsIgnoreCase(".")) {
                    rent = Double.parseDouble(strRate);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The field is replaced on every call, so it holds the latest row's discount layout.
            discountView = itemViewRoot.findViewById(R.id.apply_discount_layout);
            // This is the only place the charge's rate changes while typing. fillChargesData later
            // sets it again from the same field.
            if (rent > 0 && discountView != null) {
                discountView.setVisibility(View.VISIBLE);
                charges.setRate(rent);
                updateDiscount(charges, discountView);
                discountView.findViewById(R.id.disc_apply_title).setTag(index);
                discountView.findViewById(R.id.disc_apply_title).setOnClickListener(this);
            } else {
                if (discountView != null) {
                    discountView.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Tied to one rental value field through its index tag, and reruns the discount refresh after
     * each edit.
     */
    class RentTextWatcher implements TextWatcher {

        View view;

        public RentTextWatcher(View view) {
            this.view = view;
        }

        public void afterTextChanged(android.text.Editable s) {
            Util.LogE("TextChanges", "" + s.toString());

            int index = (Integer) view.getTag();
            View chargesView = chargesViews[index];

            if (chargesView == null) {
                return;
            }
            ArrayList<AgreementCharges> items = agreement.getCharges();
            AgreementCharges charges = items.get(index);

            // Passes the stored row instead of the edited field, because updateApplyDiscount looks
            // up both the value and the discount views inside the row.
            updateApplyDiscount(charges, chargesView, index);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

    }


}
