/*
 * Shows the expected charges of an agreement that is about to be opened. It rebuilds the
 * agreement, advance, deposit, discount code and pickup location from Gson JSON in the arguments.
 * Shortly after the view is created, it adds one row per charge to the container and fills each
 * row from its charge. It then adds up the rows, the tax and the discount and writes the total
 * back into the agreement. The next button either moves on to the signature fragment or sends the
 * agreement to the server and then offers a vehicle check-out. Back replaces this screen with a
 * new charges fragment built from the current agreement.
 */
package com.talsatix.crs.Fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.callalix.mcc.Dialogs.AlertDialogFragment;
import com.callalix.mcc.Fragments.BaseFragment;
import com.callalix.mcc.Models.GeoLocation;
import com.callalix.mcc.Network.APIError;
import com.callalix.mcc.Network.Entities.Request.CreateOrUpdateAgreementRequest;
import com.callalix.mcc.Network.ErrorUtils;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.callalix.mcc.Utils.Util;
import com.talsatix.crs.Enums.AgreementRateType;
import com.talsatix.crs.Enums.ChargesCategories;
import com.talsatix.crs.Models.Advance;
import com.talsatix.crs.Models.Agreement;
import com.talsatix.crs.Models.AgreementCharges;
import com.talsatix.crs.Models.AppSettings;
import com.talsatix.crs.Models.Deposit;
import com.talsatix.crs.Models.DiscountCode;
import com.talsatix.crs.Models.RatesType;
import com.talsatix.crs.Models.Tariff;
import com.talsatix.crs.R;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Rows are kept in chargesViews at the same index as their charge in agreement.getCharges().
 * Checkbox tags carry that index, so check handlers, updateCharges and sumCharges can map a row
 * back to its charge.
 */
public class OpenAgreementExpectedChargesFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    TextView tax_percentage, tax_value, charges_rate_title, tvTotalCharges;
    EditText discount;
    Button btnSave;
    TextView discount_text;
    LinearLayout itemsContainer;
    LayoutInflater layoutInflater;
    /**
     * Decoded from the arguments in onCreateView. Its charges, tax, discount and total are
     * overwritten by sumCharges and calculateCharges, and the result is what gets saved or passed
     * on.
     */
    Agreement agreement;
    EditText edtAdvance, edtDeposit;
    View advanceLayout, depositLayout;
    Advance advance;
    Deposit deposit;
    AppSettings appSettings;
    DiscountCode discountCode;
    /**
     * isTaxInclusive is read once in onCreate. Nothing in this class assigns isAgreementClosing,
     * so it keeps false here, and that lets inflateChargesItemView show the discount layout.
     */
    boolean isTaxInclusive, isAgreementClosing;
    /**
     * Has one slot per charge in agreement.getCharges(). Slots stay null for charges applied on
     * closing and for categories that loadViews does not handle, and the readers skip those slots.
     */
    View[] chargesViews;
    /**
     * The pickup location and address are only carried through so that onBackPressed can hand them
     * to OpenAgreementChargesFragment.
     */
    GeoLocation pickupLocation;
    String pickupLocationAdress;

    /**
     * Each non-null object is written as Gson JSON under its own key, and null ones are left out.
     * onCreateView reads every key with a default of "", so an absent key leaves the matching
     * field null. The address is stored only when it is non-empty.
     */
    public static OpenAgreementExpectedChargesFragment newInstance(Agreement agreement, Advance advance, Deposit deposit, DiscountCode discountCode, GeoLocation pickupLocation, String pickupLocationAdress) {
        OpenAgreementExpectedChargesFragment fragment = new OpenAgreementExpectedChargesFragment();
        Bundle args = new Bundle();
        Gson gson = new GsonBuilder().create();

        if (agreement != null) {
            String jsonString = gson.toJson(agreement, Agreement.class);
            args.putString("agreement", jsonString);
        }
        if (advance != null) {
            String advanceJsonString = gson.toJson(advance, Advance.class);
            args.putString("advance", advanceJsonString);
        }
        if (deposit != null) {
            String depositJsonString = gson.toJson(deposit, Deposit.class);
            args.putString("deposit", depositJsonString);
        }
        if (discountCode != null) {
            String codeJsonString = gson.toJson(discountCode, DiscountCode.class);
            args.putString("code", codeJsonString);
        }
        if (pickupLocation != null) {
            String pickupLocationStr = gson.toJson(pickupLocation, GeoLocation.class);
            args.putString("pickupLocation", pickupLocationStr);
        }
        if (pickupLocationAdress != null && !pickupLocationAdress.isEmpty()) {
            args.putString("pickupLocationAdress", pickupLocationAdress);
        }
        fragment.setArguments(args);
        return fragment;
    }

    public OpenAgreementExpectedChargesFragment() {
        // Required empty public constructor
    }

    /**
     * Keeps the activity's inflater for building rows later and reads the tax-inclusive flag from
     * settings once. The settings object itself is read again in onViewCreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        isTaxInclusive = AppUtils.getSettings(getActivity()).isTaxInclusive();
    }

    /**
     * Binds the views and decodes the arguments. getArguments() is dereferenced directly, so the
     * fragment has to be created through newInstance. onViewCreated calls agreement methods
     * without a null check, so the "agreement" key must be present.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_charges_closing, container, false);
        itemsContainer = view.findViewById(R.id.itemsContainer);
        btnSave = view.findViewById(R.id.action_next);
        tax_percentage = view.findViewById(R.id.tax_percentage);
        charges_rate_title = view.findViewById(R.id.charges_rate);
        tax_value = view.findViewById(R.id.tax_value);
        tvTotalCharges = view.findViewById(R.id.total_charges);
        discount = view.findViewById(R.id.discount_value);
        discount_text = view.findViewById(R.id.discount_text);
        advanceLayout = view.findViewById(R.id.advance_layout);
        edtAdvance = view.findViewById(R.id.advance_value);
        depositLayout = view.findViewById(R.id.deposit_layout);
        edtDeposit = view.findViewById(R.id.deposit_value);
        // The raw agreement JSON is logged before it is parsed.
        String json = getArguments().getString("agreement", "");
        Gson gson = new GsonBuilder().create();
        Util.LogD("Json", "" + json);
        if (json.length() > 0) agreement = gson.fromJson(json, Agreement.class);
        String advanceJsonString = getArguments().getString("advance", "");
        if (advanceJsonString.length() > 0)
            advance = gson.fromJson(advanceJsonString, Advance.class);
        String depositJsonString = getArguments().getString("deposit", "");
        if (depositJsonString.length() > 0)
            deposit = gson.fromJson(depositJsonString, Deposit.class);
        String pickupLocationStr = getArguments().getString("pickupLocation", "");
        if (pickupLocationStr != null && pickupLocationStr.length() > 0) {
            pickupLocation = gson.fromJson(pickupLocationStr, GeoLocation.class);
        }
        String pickupLocationAdressStr = getArguments().getString("pickupLocationAdress", "");
        if (pickupLocationAdressStr != null && pickupLocationAdressStr.length() > 0) {
            pickupLocationAdress = pickupLocationAdressStr;
        }
        String codeJsonString = getArguments().getString("code", "");
        Util.LogE("Code", "code" + codeJsonString);
        if (codeJsonString.length() > 0) {
            discountCode = gson.fromJson(codeJsonString, DiscountCode.class);
        }
        return view;
    }

    /**
     * Sets the title and labels, fills in the advance and deposit amounts, and hides the deposit
     * row when deposits are disabled. The tax label reads "Tax: <percent>%" and gets "inclusive"
     * added when tax is inclusive.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Util.LogE("Code", "onViewCreated");
        getActivity().setTitle(getlocalizeString("ChargesDetail", getString(R.string.title_charges_detail)));
        btnSave.setOnClickListener(this);
        appSettings = AppUtils.getSettings(getActivity());
        if (isTaxInclusive) {
            tax_percentage.setText("" + (getlocalizeString("Tax", "Tax") + ": " + agreement.getTaxPercent()) + "% " + getlocalizeString("Inclusive", "inclusive"));
        } else {
            tax_percentage.setText("" + (getlocalizeString("Tax", "Tax") + ": " + agreement.getTaxPercent()) + "%");
        }
        discount_text.setText(getlocalizeString("Discount", "Discount"));
        if (advance != null) {
            edtAdvance.setText(advance.getAmount() + "");
        }
        if (deposit != null) {
            edtDeposit.setText(deposit.getAmount() + "");
        }
        if (!appSettings.isDepositsEnable()) {
            depositLayout.setVisibility(View.GONE);
        }
        AppUtils.setText(view.findViewById(R.id.charges_type), getlocalizeString("ChargesType", "Charges Type"));
        AppUtils.setText(charges_rate_title, getlocalizeString("Charges", "Charges"));
        // The button says "Next" only when a signature step follows, which matches the branch in
        // onClick.
        if (appSettings.isTakeSignatureOnAgreementOpening()) {
            AppUtils.setText(btnSave, getlocalizeString("Next", "Next"));
        }
        AppUtils.setText(view.findViewById(R.id.total_charges_text), getlocalizeString("TotalCharges", "Total Charges"));

        tax_value.setVisibility(View.VISIBLE);
        // A Handler created with no arguments posts to the current thread's looper, so loadViews
        // runs about 30 ms after onViewCreated has returned. By then the tax and discount rows
        // below have already been hidden.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadViews();
            }
        }, 30);

        // A tax percent of zero or less hides the tax row and its separator. loadViews still
        // writes the stored tax into tax_value.
        if (agreement.getTaxPercent() <= 0) {
            view.findViewById(R.id.taxlayout).setVisibility(View.GONE);
            view.findViewById(R.id.tax_sep).setVisibility(View.GONE);
        }
        // The discount row is always hidden. Its field is still filled by inflateChargesItemView
        // and still subtracted in sumCharges.
        view.findViewById(R.id.discountLayout).setVisibility(View.GONE);
        view.findViewById(R.id.discount_sep).setVisibility(View.GONE);
    }

    /**
     * Sizes chargesViews to the whole charge list but builds rows only for charges not applied on
     * closing. Each row is inserted just above the container's last eight children, so the fixed
     * bottom rows stay at the end and new rows keep list order. For example, with 2 rows and 8
     * fixed children (10 in all), the next row goes in at index 2. This placement needs the
     * container to hold at least eight children.
     */
    protected void loadViews() {
        ArrayList<AgreementCharges> charges = agreement.getCharges();
        if (charges != null) {
            chargesViews = new View[charges.size()];
            for (int i = 0; i < charges.size(); i++) {
                AgreementCharges charge = charges.get(i);
                if (!charge.isApplyOnClosing()) {
                    int chargeCat = charge.getChargesType().getChargesCategory();
                    // items are inserted above the last 8 fixed children of the container
                    if (chargeCat == ChargesCategories.RENTAL.getValue() || chargeCat == ChargesCategories.FUEL.getValue())
                        itemsContainer.addView(inflateChargesItemView(charge, i), itemsContainer.getChildCount() - 8);
                    else if (chargeCat == ChargesCategories.EXTRAS.getValue() || chargeCat == ChargesCategories.ACCESSORIES.getValue())
                        itemsContainer.addView(inflateOptionalChargesItemView(charge, i), itemsContainer.getChildCount() - 8);
                    else if (chargeCat == ChargesCategories.MILEAGE.getValue())
                        itemsContainer.addView(inflateMilageChargesItemView(charge, i), itemsContainer.getChildCount() - 8);
                    else if (chargeCat == ChargesCategories.PROTECTION.getValue())
                        itemsContainer.addView(inflateOptionalIncludeChargesItemView(charge, i), itemsContainer.getChildCount() - 8);
                }
            }
        }

        // The stored tax is shown as is; calculateCharges is not run here. updateCharges then puts
        // each charge's amount into its row, and sumCharges totals the rows.
        tax_value.setText("" + agreement.getTax());
        updateCharges();
        sumCharges();
    }

    /**
     * Builds a rental or fuel row. Its title is "name: rate rateType", using the first entry of
     * getRateTypes() when that list is present and getRateType() otherwise. The value starts at
     * "0" and is replaced by updateCharges. It is not clickable or long-clickable.
     */
    protected View inflateChargesItemView(AgreementCharges charge, int index) {
        View itemView = layoutInflater.inflate(R.layout.agreement_charges_item_closing, null, false);
        TextView textView = itemView.findViewById(R.id.title);
        EditText editText = itemView.findViewById(R.id.value);
        textView.setText(charge.getChargesType().getName());
        editText.setClickable(false);
        editText.setLongClickable(false);

        textView.setText(charge.getChargesType().getName());
        if (!charge.isApplyOnClosing()) {
            if (charge.getRateTypes() != null) {
                textView.setText(charge.getChargesType().getName() + ": " + charge.getRate() + " " + charge.getRateTypes().get(0).getName());
            } else
                textView.setText(charge.getChargesType().getName() + ": " + charge.getRate() + " " + charge.getRateType().getName());
        } else
            textView.setText(charge.getChargesType().getName());

        editText.setText("0");

        // The discount block appears only for rental rows not applied on closing, and only when
        // user-wise discounts are enabled in settings.
        if (charge.getChargesType().getChargesCategory() == ChargesCategories.RENTAL.getValue()
                && !charge.isApplyOnClosing() && appSettings.isUserWiseDiscountEnable()) {
            View discLayout = itemView.findViewById(R.id.apply_discount_layout);
            if (!isAgreementClosing) discLayout.setVisibility(View.VISIBLE);
            TextView discAppTitle = discLayout.findViewById(R.id.disc_apply_title);
            EditText discRentValue = discLayout.findViewById(R.id.discount_rent_value);
            TextView discRentTitle = discLayout.findViewById(R.id.disc_rent_title);
            EditText agrRentValue = discLayout.findViewById(R.id.agreed_rent_value);
            // The agreed rent is the rate minus the discount percent. For example, a rate of 100
            // with 10 percent gives 100 - 10 = 90.
            Double rent = charge.getRate();
            if (charge.getDiscountPercent() > 0) {
                rent = rent - ((rent * charge.getDiscountPercent()) / 100);
            }
            if (charge.getRateTypes() != null) {
                discRentTitle.setText(getlocalizeString("AgreedRent", "Agreed Rent") + ": " + rent + " " + charge.getRateTypes().get(0).getName());
            } else
                discRentTitle.setText(getlocalizeString("AgreedRent", "Agreed Rent") + ": " + rent + " " + charge.getRateType().getName());
            // Amounts are filled only for an accepted charge with a positive amount. For example,
            // charges of 200 at 10 percent give agreedCharge 180 and disc 20, shown as "-20.00"
            // and "180.00". The hidden discount field gets "20.00", which sumCharges subtracts
            // from the total. If several rental rows qualify, the last one built sets that field.
            if (charge.getCharges() > 0 && charge.isAccepted()) {
                Double agreedCharge = charge.getCharges();
                if (charge.getDiscountPercent() > 0) {
                    agreedCharge = agreedCharge - (agreedCharge * charge.getDiscountPercent()) / 100;
                    if (discAppTitle != null)
                        discAppTitle.setText("- " + (Math.round(charge.getDiscountPercent())) + "% discount applied");
                } else if (discAppTitle != null) {
                    discAppTitle.setText("");
                }
                Double disc = charge.getCharges() - agreedCharge;

                // With no discount, disc is 0 and shows as "0.00" with no minus sign.
                if (disc > 0) {
                    discRentValue.setText("-" + getFormatedValue(disc));
                } else {
                    discRentValue.setText("" + getFormatedValue(disc));
                }
                discount.setText("" + getFormatedValue(disc));
                agrRentValue.setText("" + getFormatedValue(agreedCharge));
            }
        }

        // The row is stored at its charge's index so updateCharges, sumCharges and
        // onCheckedChanged can find it.
        chargesViews[index] = itemView;
        return itemView;
    }

    /**
     * Builds an extras or accessories row. The checkbox shows whether the charge is accepted and
     * carries the charge index as its tag. The rate appears in the label only for accepted charges
     * not applied on closing.
     */
    protected View inflateOptionalChargesItemView(AgreementCharges charge, int index) {
        View itemView = layoutInflater.inflate(R.layout.agreement_include_charges_item_closing, null, false);
        CheckBox checkBox = itemView.findViewById(R.id.checkbox_title);
        TextView textView = itemView.findViewById(R.id.title);
        checkBox.setTag(index);
        EditText editText = itemView.findViewById(R.id.value);
        checkBox.setChecked(charge.isAccepted());
        editText.setText("0");
        editText.setClickable(false);
        editText.setLongClickable(false);
        checkBox.setText(charge.getChargesType().getName());
        // For a charge applied on closing, the checkbox is made INVISIBLE, so it still takes up
        // its space, and a plain text title is shown in its place.
        if (charge.isApplyOnClosing()) {
            checkBox.setVisibility(View.INVISIBLE);
            textView.setVisibility(View.VISIBLE);
            textView.setText(charge.getChargesType().getName());
        }
        if (!charge.isApplyOnClosing() && charge.isAccepted()) {
            if (charge.getRateTypes() != null) {
                checkBox.setText(charge.getChargesType().getName() + ": " + charge.getRate() + " " + charge.getRateTypes().get(0).getName());
            } else
                checkBox.setText(charge.getChargesType().getName() + ": " + charge.getRate() + " " + charge.getRateType().getName());
        } else
            checkBox.setText(charge.getChargesType().getName());
        chargesViews[index] = itemView;
        return itemView;
    }

    /**
     * Builds a protection row with an accept checkbox and an "included" checkbox, both tagged with
     * the charge index. The deductible field shows the excess rate, and the options block is
     * visible only for accepted charges.
     */
    protected View inflateOptionalIncludeChargesItemView(AgreementCharges charge, int index) {
        View itemView = layoutInflater.inflate(R.layout.agreement_include_options_charges_item_closing, null, false);
        CheckBox checkBox = itemView.findViewById(R.id.checkbox_title);
        CheckBox checkBoxIncluded = itemView.findViewById(R.id.checkbox_included);
        EditText editText = itemView.findViewById(R.id.value);
        EditText editTextSub = itemView.findViewById(R.id.sub_value);
        TextView includeTitle = itemView.findViewById(R.id.include_title);
        TextView subTitle = itemView.findViewById(R.id.sub_title);
        TextView subRateType = itemView.findViewById(R.id.sub_rate_type);
        includeTitle.setText("" + getlocalizeString("Included", "- Included"));
        subTitle.setText("" + getlocalizeString("Deductible", "- Deductible"));
        subRateType.setText("" + getlocalizeString("/Incident", "/Incident"));
        checkBox.setTag(index);
        checkBoxIncluded.setTag(index);
        checkBox.setChecked(charge.isAccepted());
        checkBoxIncluded.setChecked(charge.isIncluded());
        editText.setText("0");
        editText.setClickable(false);
        editText.setLongClickable(false);
        if (charge.isAccepted()) {
            itemView.findViewById(R.id.options_layout).setVisibility(View.VISIBLE);
        }
        checkBox.setText(charge.getChargesType().getName());
        editTextSub.setText("" + charge.getExcessRate());
        // The rate appears in the title only when the charge is accepted and not included. An
        // included charge shows just its name, because updateCharges sets its amount to 0.
        if (charge.isAccepted() && !charge.isIncluded()) {
            if (charge.getRateTypes() != null) {
                checkBox.setText(charge.getChargesType().getName() + ": " + charge.getRate() + " " + charge.getRateTypes().get(0).getName());
            } else
                checkBox.setText(charge.getChargesType().getName() + ": " + charge.getRate() + " " + charge.getRateType().getName());
        } else if (charge.isAccepted() && charge.isIncluded()) {
            checkBox.setText(charge.getChargesType().getName());
            editTextSub.setText("" + charge.getExcessRate());
        }
        // Tariffs are listed only when there are more than one. Each radio button's id equals its
        // tariff index, and the button matching getCheckedId() is checked. That tariff's excess
        // rate replaces the deductible value. The buttons are not clickable, so the choice is
        // shown but cannot be changed here.
        if (charge.getTariff() != null && charge.getTariff().size() > 1) {
            RadioGroup radioGroup = itemView.findViewById(R.id.tariff_grp);
            radioGroup.setVisibility(View.VISIBLE);
            for (int i = 0; i < charge.getTariff().size(); i++) {
                Tariff tariff = charge.getTariff().get(i);
                RadioButton radioButton = (RadioButton) layoutInflater.inflate(R.layout.tariff_item, null, false);
                radioButton.setClickable(false);
                radioButton.setId(i);
                radioGroup.addView(radioButton);
                if (charge.getCheckedId() == i) {
                    radioButton.setChecked(true);
                    editTextSub.setText("" + tariff.getExcessRate());
                }
                // An included tariff reads "Included, deducted: <excess>". Any other tariff shows
                // its rate followed by the charge's rate-type name in lower case, then the
                // deducted amount.
                radioButton.setText(tariff.isIncluded() ? getlocalizeString("Included", "included") + ", " + getlocalizeString("deducted", "deducted") + ": " + tariff.getExcessRate() : tariff.getRate() + charge.getRateType().getName().toLowerCase() + ", " + getlocalizeString("deducted", "deducted") + ": " + tariff.getExcessRate());
            }
        }

        chargesViews[index] = itemView;
        return itemView;
    }

    /**
     * Builds a mileage row. The title is the charge name, both rate labels use the first entry of
     * getRateTypes() when present, the allowed field shows the limit and the excess field shows
     * the excess rate per km. Only the "included" checkbox is tagged; this layout has no title
     * checkbox.
     */
    protected View inflateMilageChargesItemView(AgreementCharges charge, int index) {
        View itemView = layoutInflater.inflate(R.layout.agreement_mileage_charges_item_closing, null, false);
        TextView textView = itemView.findViewById(R.id.title);
        TextView textViewRate = itemView.findViewById(R.id.rate_type);
        TextView textViewRateSub = itemView.findViewById(R.id.sub_rate_type);

        CheckBox checkBoxIncluded = itemView.findViewById(R.id.checkbox_included);
        EditText editText = itemView.findViewById(R.id.value);
        EditText editTextSub = itemView.findViewById(R.id.sub_value);
        EditText editTextSub2 = itemView.findViewById(R.id.sub_value2);
        TextView includeTitle = itemView.findViewById(R.id.include_title);
        TextView subTitle = itemView.findViewById(R.id.sub_title);
        TextView subTitle2 = itemView.findViewById(R.id.sub_title2);
        TextView subRateType2 = itemView.findViewById(R.id.sub_rate_type2);
        includeTitle.setText("" + getlocalizeString("Included", "- Included"));
        subTitle.setText("" + getlocalizeString("Allowed", "- Allowed"));
        subTitle2.setText("" + getlocalizeString("Excess", "- Excess"));
        subRateType2.setText("" + getlocalizeString("/KM", "/KM"));
        checkBoxIncluded.setTag(index);
        textView.setText(charge.getChargesType().getName());
        if (charge.getRateTypes() != null) {
            textViewRate.setText(charge.getRateTypes().get(0).getName());
            textViewRateSub.setText(charge.getRateTypes().get(0).getName());
        } else {
            textViewRate.setText(charge.getRateType().getName());
            textViewRateSub.setText(charge.getRateType().getName());
        }
        editText.setClickable(false);
        editText.setLongClickable(false);
        editText.setText("0");
        checkBoxIncluded.setChecked(charge.isIncluded());
        editTextSub.setText("" + charge.getLimit());
        editTextSub2.setText("" + charge.getExcessRate());

        // A charge that is not included shows its rate in the title. An included one keeps the
        // plain name, and updateCharges shows its amount as 0.
        if (!charge.isIncluded()) {
            if (charge.getRateTypes() != null) {
                textView.setText(charge.getChargesType().getName() + ": " + charge.getRate() + " " + charge.getRateTypes().get(0).getName());
            } else
                textView.setText(charge.getChargesType().getName() + ": " + charge.getRate() + " " + charge.getRateType().getName());
        } else {
            editTextSub.setText("" + charge.getLimit());
            editTextSub2.setText("" + charge.getExcessRate());
        }
        // As with protection rows, tariffs appear only when there are several. The one at index
        // getCheckedId() is checked and overrides the limit and excess fields.
        if (charge.getTariff() != null && charge.getTariff().size() > 1) {
            RadioGroup radioGroup = itemView.findViewById(R.id.tariff_grp);
            radioGroup.setVisibility(View.VISIBLE);
            for (int i = 0; i < charge.getTariff().size(); i++) {
                Tariff tariff = charge.getTariff().get(i);
                RadioButton radioButton = (RadioButton) layoutInflater.inflate(R.layout.tariff_item, null, false);
                radioButton.setClickable(false);
                radioButton.setId(i);
                radioGroup.addView(radioButton);
                if (charge.getCheckedId() == i) {
                    radioButton.setChecked(true);
                    editTextSub.setText("" + tariff.getLimit());
                    editTextSub2.setText("" + tariff.getExcessRate());
                }
                // The label starts with the tariff's km limit and the lower-cased rate-type name.
                // An included tariff adds "included" and its excess per extra km; any other adds
                // "@rate" before the excess.
                String tarifText = tariff.getLimit() + " " + getlocalizeString("KMs", "KMs") + charge.getRateType().getName().toLowerCase() + " ";
                radioButton.setText(tariff.isIncluded() ? tarifText + getlocalizeString("Included", "included") + ", " + tariff.getExcessRate() + "/" + getlocalizeString("extraKM", "extra Km") : tarifText + "@" + tariff.getRate() + charge.getRateType().getName().toLowerCase() + ", " + tariff.getExcessRate() + "/" + getlocalizeString("extraKM", "extra Km"));
            }
        }
        chargesViews[index] = itemView;
        return itemView;
    }

    /**
     * Sends the agreement to the server as it stands, so the amounts and total written by
     * sumCharges are included. The advance and deposit are sent too. The temporary tariff card id
     * is used as the tariff card id when present, and the discount code id is sent only when it is
     * positive.
     */
    private void saveAgreement() {
        CreateOrUpdateAgreementRequest agreementRequest = new CreateOrUpdateAgreementRequest();

        if (agreement != null && agreement.getTempTariffCardId() != null) {
            agreementRequest.setTariffCardId(agreement.getTempTariffCardId());
        }

        agreementRequest.setAgreement(agreement);
        agreementRequest.setAdvance(advance);
        agreementRequest.setDeposit(deposit);
        if (discountCode != null && discountCode.getId() > 0) {
            agreementRequest.setDiscountAuthCodeId(discountCode.getId());
        }
        Call<WebResponse<Object>> call = WebServiceFactory.getInstance().createUpdateAgreement(agreementRequest, AppUtils.getAuthToken(getActivity()));
        // The progress indicator is shown before the call is queued and hidden first thing in both
        // callbacks. Retrofit on Android delivers these callbacks on the main thread.
        showProgress();
        call.enqueue(new Callback<WebResponse<Object>>() {
            @Override
            public void onResponse(Call<WebResponse<Object>> call, Response<WebResponse<Object>> response) {
                hideProgress();
                // A successful response shows the movement dialog. A server error shows its message
                // plus details, an HTTP error the parsed message, and a failure is logged and shown.
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().isSuccess()) {
                        showStartMovementDialog();
                    } else {
                        // The server's error message and details are joined with no separator
                        // between them.
                        AppUtils.showMessage(response.body().getError().getMessage() + response.body().getError().getDetails(), btnSave, Snackbar.LENGTH_LONG);
                    }
                } else {
                    // For an HTTP error, the parsed message is shown; if nothing can be parsed, a
                    // localized "Internal server error!" is shown instead.
                    APIError error = ErrorUtils.parseError(response);
                    AppUtils.showMessage(error != null && error.message() != null ? error.message() : getlocalizeString("InternalServerError", "Internal server error!"), btnSave, Snackbar.LENGTH_LONG);
                }

            }

            @Override
            public void onFailure(Call<WebResponse<Object>> call, Throwable t) {
                hideProgress();
                Util.LogE("Error", "" + t.getMessage());
                AppUtils.showMessage("Error: " + t.getMessage(), btnSave, Snackbar.LENGTH_LONG);

            }
        });
    }

    /**
     * Taps on the next button less than 500 ms after the last accepted one are ignored. The time
     * is kept in mLastClickTime, which is held outside this class.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_next:
                if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // With signature on opening enabled, the signature fragment gets the agreement,
                // advance, deposit and code, and saving is left to it. Otherwise the agreement is
                // saved from here.
                if (appSettings.isTakeSignatureOnAgreementOpening()) {
                    AgreementSignFragment agreementSignFragment = AgreementSignFragment.newInstance(agreement, advance, deposit, discountCode);
                    addFragment(agreementSignFragment, "" + agreementSignFragment.getClass().getName());
                } else {
                    saveAgreement();
                }
                break;
        }
    }

    /**
     * The tag holds the charge index set when the row was built. A button without a tag, or with a
     * non-numeric tag, would throw here. The charge is looked up by that index, and the button id
     * decides which checkbox rule applies.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int index = Integer.parseInt(buttonView.getTag().toString());
        AgreementCharges charge = agreement.getCharges().get(index);
        switch (buttonView.getId()) {
            // For protection and mileage rows, checking "included" disables the amount field and
            // unchecking enables it again. This matches updateCharges, which shows 0 for included
            // charges.
            case R.id.checkbox_included:
                if (charge != null) {
                    int chargeCat = charge.getChargesType().getChargesCategory();
                    if (chargeCat == ChargesCategories.PROTECTION.getValue() || chargeCat == ChargesCategories.MILEAGE.getValue()) {
                        View view = chargesViews[index];
                        if (isChecked) {
                            view.findViewById(R.id.value).setEnabled(false);
                        } else {
                            view.findViewById(R.id.value).setEnabled(true);
                        }
                    }
                }
                break;
            // Accepting a protection charge shows its options, and rejecting it hides them. The
            // amount field is switched only while "included" is unchecked. For extras and
            // accessories, the field simply follows the checkbox.
            case R.id.checkbox_title:
                if (charge != null) {
                    int chargeCat = charge.getChargesType().getChargesCategory();
                    if (chargeCat == ChargesCategories.PROTECTION.getValue()) {
                        View view = chargesViews[index];
                        if (view != null) {
                            View options = view.findViewById(R.id.options_layout);
                            CheckBox checkBoxIncluded = view.findViewById(R.id.checkbox_included);
                            if (isChecked) {
                                options.setVisibility(View.VISIBLE);
                                if (!checkBoxIncluded.isChecked()) view.findViewById(R.id.value).setEnabled(true);
                            } else {
                                options.setVisibility(View.GONE);
                                if (!checkBoxIncluded.isChecked()) view.findViewById(R.id.value).setEnabled(false);
                            }
                        }
                    } else if (chargeCat == ChargesCategories.EXTRAS.getValue() || chargeCat == ChargesCategories.ACCESSORIES.getValue()) {
                        View view = chargesViews[index];
                        if (isChecked) {
                            view.findViewById(R.id.value).setEnabled(true);
                        } else {
                            view.findViewById(R.id.value).setEnabled(false);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Recomputes each charge amount from its units and rate and then the tax. A rental charge with
     * a positive limit and excess rate keeps its stored amount and always counts toward the
     * taxable total. Weekly and monthly rates are turned into daily rates: a weekly rate of 700
     * over 3 units gives round(3 * 100) = 300, and a monthly rate of 900 over 10 units gives 300.
     * A fixed rate is used as the amount, and any other rate type is units times rate.
     */
    private void calculateCharges() {
        ArrayList<AgreementCharges> charges = agreement.getCharges();
        float totalCharges = 0f;
        for (int i = 0; i < charges.size(); i++) {
            AgreementCharges agreementCharges = charges.get(i);
            if (agreementCharges.getChargesType().getChargesCategory() == ChargesCategories.RENTAL.getValue()
                    && agreementCharges.getLimit() > 0 && agreementCharges.getExcessRate() > 0) {
                totalCharges += agreementCharges.getCharges();
            } else {
                if (agreementCharges.getRateTypeId() == AgreementRateType.DAILY.getValue()) {
                    Util.LogE("Rates " + agreementCharges.getUnits(), "" + agreementCharges.getRate());
                    Util.LogE("Charges " + agreementCharges.getChargesType().getName(), "" + agreementCharges.getUnits() * agreementCharges.getRate());
                    agreementCharges.setCharges(Math.round(agreementCharges.getUnits() * agreementCharges.getRate()));
                } else if (agreementCharges.getRateTypeId() == AgreementRateType.WEEKLY.getValue())
                    agreementCharges.setCharges(Math.round(agreementCharges.getUnits() * (agreementCharges.getRate() / 7f)));
                else if (agreementCharges.getRateTypeId() == AgreementRateType.MONTHLY.getValue())
                    agreementCharges.setCharges(Math.round(agreementCharges.getUnits() * (agreementCharges.getRate() / 30f)));
                else if (agreementCharges.getRateTypeId() == AgreementRateType.FIXED.getValue())
                    agreementCharges.setCharges(agreementCharges.getRate());
                else
                    agreementCharges.setCharges(agreementCharges.getUnits() * agreementCharges.getRate());
                // Only charges that are both taxable and accepted add to the taxable total, even
                // though every charge's amount was recomputed above.
                if (!agreementCharges.isTaxable() || !agreementCharges.isAccepted())
                    continue;
                totalCharges += agreementCharges.getCharges();
            }
        }
        // Inclusive tax is taken out of the total, so 105 at 5 percent gives 105 - 10500/105 = 5.
        // Exclusive tax is added on top, so 100 at 5 percent gives 5. The result is rounded to two
        // decimals for display, but it is stored in the agreement as an int, and only when the
        // percent is positive.
        float taxCharges;
        if (isTaxInclusive) {
            taxCharges = totalCharges - (totalCharges * 100) / (100 + agreement.getTaxPercent());
        } else {
            taxCharges = (totalCharges * agreement.getTaxPercent()) / 100;
        }
        taxCharges = Math.round(taxCharges * 100) / 100f;
        tax_value.setText("" + (taxCharges));
        if (agreement.getTaxPercent() > 0)
            agreement.setTax((int) taxCharges);
        updateCharges();
        sumCharges();
    }

    /**
     * Writes each charge's amount into its row. Accepted charges with a positive amount show that
     * amount, and every other row shows "0". Mileage and protection rows show 0 while "included"
     * is checked. Both of those layouts contain checkbox_included, which this lookup relies on.
     * sumCharges then copies these values back into the charges.
     */
    protected void updateCharges() {
        ArrayList<AgreementCharges> charges = agreement.getCharges();
        if (chargesViews != null && chargesViews.length > 0) {
            for (int i = 0; i < chargesViews.length; i++) {
                View view = chargesViews[i];
                if (view != null) {
                    AgreementCharges charge = charges.get(i);
                    int chargeCat = charge.getChargesType().getChargesCategory();
                    EditText editText = view.findViewById(R.id.value);
                    if (charge.isAccepted() && charge.getCharges() > 0) {
                        editText.setText("" + charge.getCharges());
                    } else {
                        editText.setText("0");
                    }
                    if (chargeCat == ChargesCategories.MILEAGE.getValue() || chargeCat == ChargesCategories.PROTECTION.getValue()) {
                        CheckBox checkBox = view.findViewById(R.id.checkbox_included);
                        if (checkBox.isChecked())
                            editText.setText("0");
                    }
                }

            }
        }
    }

    protected void sumCharges() {
        // With inclusive tax, the tax is already inside the row amounts, so the total starts at 0.
        // Otherwise it starts at the stored tax.
        float totalCharges = isTaxInclusive ? 0f : agreement.getTax();
        // Each row's value field is taken as the amount and written back into its charge, so
        // whatever the field shows becomes the charge. An empty field sets the charge to 0.
        // Indexes match agreement.getCharges(), and null slots are skipped. Without rows (no charge
        // list) only the tax and the discount count.
        for (int i = 0; chargesViews != null && i < chargesViews.length; i++) {
            View view = chargesViews[i];
            if (view != null) {
                EditText editText = view.findViewById(R.id.value);
                AgreementCharges agreementCharges = agreement.getCharges().get(i);
                if (editText.getText().toString().trim().length() > 0) {
                    totalCharges += Double.parseDouble(editText.getText().toString());
                    agreementCharges.setCharges(Double.parseDouble(editText.getText().toString()));
                } else {
                    agreementCharges.setCharges(0);
                }
            }
        }
        // A lone "." is skipped because Double.parseDouble would reject it.
        if (discount.getText().toString().length() > 0 && !discount.getText().toString().equalsIgnoreCase(".")) {
            totalCharges -= Double.parseDouble(discount.getText().toString());
            agreement.setDiscount(Float.parseFloat(discount.getText().toString()));
        }
        // Rounded to two decimals before display and storage. For example, exclusive tax of 10
        // with rows of 100 and 50 and a discount of 20 gives 10 + 150 - 20 = 140.
        totalCharges = Math.round(totalCharges * 100) / 100f;
        tvTotalCharges.setText("" + totalCharges);
        agreement.setTotalCharges(totalCharges);
    }

    /**
     * Shown after a successful save. Choosing check-out starts a movement for the agreement's
     * vehicle. Any other button pops all fragments.
     */
    public void showStartMovementDialog() {
        String title = getlocalizeString("agreementtitle", "Successfully Opened");
        String message = getlocalizeString("agreementmsg", "Do you want to check-out vehicle?");
        String positiveText = getlocalizeString("Checkout", "Check-out");
        String negativeText = getlocalizeString("Later", "Later");
        AlertDialogFragment fragment = AlertDialogFragment.newInstance(title, message, positiveText, negativeText);
        fragment.setButtonsClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    startMovement(agreement.getVehicle());
                } else {
                    popAllFragment();
                }
            }
        });
        fragment.show(getFragmentManager(), "confirmationAlert");
    }

    /**
     * The body is empty, so the watcher's call to it does nothing and only sumCharges changes the
     * total.
     */
    protected void calculateTax() {

    }

    /**
     * Pops this screen and pushes a new OpenAgreementChargesFragment built from the current
     * agreement, including any amounts sumCharges wrote into it, plus the pickup location and
     * address. The advance, deposit and discount code are not passed. Returning true marks the
     * back press as handled.
     */
    @Override
    public boolean onBackPressed() {
        popFragment();
        final OpenAgreementChargesFragment fragment = OpenAgreementChargesFragment.newInstance(agreement, pickupLocation, pickupLocationAdress);
        addFragment(fragment, fragment.getClass().getName());
        return true;
    }

    /**
     * After any edit to a watched field, it runs calculateTax and then recomputes the total with
     * sumCharges. The two callbacks before that are left empty.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            calculateTax();
            sumCharges();
        }
    };

    /**
     * For example, 180 becomes "180.00" and 7.5 becomes "7.50".
     */
    private String getFormatedValue(double value) {
        // The format uses Locale.US, so the decimal separator is always "." whatever the device
        // settings; sumCharges parses the discount field back with Double.parseDouble.
        return String.format(Locale.US, "%.2f", value);
    }
}
