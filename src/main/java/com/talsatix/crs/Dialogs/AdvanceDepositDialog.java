/*
 * Shows a full-screen dialog that collects how an advance and a deposit are paid, and turns the
 * entries into Advance and Deposit models. newInstance stores both amounts. onCreateDialog shows
 * only the sections whose amount is above zero, and onResume starts a billing-method fetch whose
 * reply starts a bank-account fetch. Picking a method from a popup calls updateAdvanceViews or
 * updateDepositViews, and field visibility then decides what validation requires. Save runs
 * validation, rebuilds the models in fillData, calls the listener from setButtonsClickListener and
 * dismisses, so that listener is where getAdvance and getDeposit hold the result.
 */
package com.talsatix.crs.Dialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.callalix.mcc.Network.APIError;
import com.callalix.mcc.Network.Entities.Request.BillingRequest;
import com.callalix.mcc.Network.ErrorUtils;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebResponseList;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.callalix.mcc.Utils.Util;
import com.talsatix.crs.Models.Advance;
import com.talsatix.crs.Models.AppSettings;
import com.talsatix.crs.Models.BankAccount;
import com.talsatix.crs.Models.BillingDetails;
import com.talsatix.crs.Models.BillingMethod;
import com.talsatix.crs.Models.Cheque;
import com.talsatix.crs.Models.CreditCard;
import com.talsatix.crs.Models.Deposit;
import com.talsatix.crs.R;
import com.whiteelephant.monthpicker.MonthPickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fragment itself is the click listener for every picker-style field, so onClick dispatches on
 * the clicked view's id. The save and cancel buttons get their own anonymous listeners instead.
 */
public class AdvanceDepositDialog extends AppCompatDialogFragment implements View.OnClickListener {

    /**
     * The two sections are shown or hidden once in onCreateDialog. Their visibility later decides
     * whether save validates a section and whether fillData rebuilds its model.
     */
    View advanceSection, depositSection;
    TextView advanceTitle, depositTitle;
    /**
     * Advance inputs. Apart from amount, payment method and notes, each is shown or hidden by
     * updateAdvanceViews, and validateAdvanceFields checks only the ones currently visible.
     */
    TextInputLayout amountInputText,paymentMethodInputText, transactionNoInputText, chequeNoInputText,
            detailsInputText, cardNoInputText, cardExpiryInputText, bankInputText, bankSelectionInputText,
            chequeDateInputText, notesInputText;

    /**
     * Deposit counterparts of the advance inputs, plus hold-for-days and the deposit expiry.
     * updateDepositViews toggles them and validateDepositFields checks them when visible.
     */
    TextInputLayout dep_amountInputText,dep_paymentTypeInputText, dep_transactionNoInputText, dep_chequeNoInputText,
            dep_detailsInputText, dep_cardNoInputText, dep_cardExpiryInputText, dep_bankInputText, dep_bankSelectionInputText,
            dep_chequeDateInputText, dep_notesInputText,dep_holdForDaysInputText,dep_expiryInpuText;

    /**
     * Set through setButtonsClickListener and called only from the save button, after fillData,
     * with the save button as the view.
     */
    View.OnClickListener clickListener;

    Button btn_save, btn_cancel;
    /**
     * Positions into the method and bank lists chosen in the popups. They start at 0, and fillData
     * checks them against the list sizes before use.
     */
    int selectedPaymentMethodIndex, selectedPaymentTypeIndex;
    int selectedAdvBankIndex, selectedDepBankIndex;
    /**
     * advanceBillingMethods stays null until a successful reply supplies an item list, and
     * onResume fetches again while it is null. depositBillingMethods is derived from it in the
     * same reply.
     */
    ArrayList<BillingMethod> advanceBillingMethods = null,depositBillingMethods = null;
    /**
     * Created empty in onCreate and refilled in place by loadBanksName, so the bank popups and
     * fillData all read this one list.
     */
    ArrayList<BankAccount> bankAccounts = null;
    ProgressDialog progressDialog;
    HashMap<String, String> languageTexts;
    /**
     * Each calendar starts at the moment onCreate runs and is overwritten by showDatePicker when
     * the user picks a date. fillData then formats the calendar, so any time of day it carries
     * comes from creation time.
     */
    Calendar calendarChequeDate, calendarDepChequeDate, calendarDepExpDate;
    AppSettings appSettings;

    /**
     * These start with only the amount set in onCreateDialog. On save, fillData replaces each with
     * a fresh instance for every visible section.
     */
    Advance advanceModel;
    Deposit depositModel;

    /**
     * Packs both amounts into the fragment arguments under "advance" and "deposit", which
     * onCreateDialog reads back. Fragment arguments are kept when the system recreates the
     * fragment.
     */
    public static AdvanceDepositDialog newInstance(float advance, float deposit) {
        AdvanceDepositDialog frag = new AdvanceDepositDialog();
        Bundle args = new Bundle();
        args.putFloat("advance", advance);
        args.putFloat("deposit", deposit);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Looks the key up in the map loaded in onCreate. It falls back to defValue when the map is
     * null or has no entry for the key, so calls made before onCreate get the default.
     */
    public String getLocalizeString(String key, String defValue){
        if (languageTexts != null){
            if(languageTexts.get(key) != null)
                return languageTexts.get(key);
        }
        return defValue;
    }

    /**
     * Returns the model fillData last built, so read it from the save listener. Before save it
     * holds only the amount from the arguments.
     */
    public Deposit getDeposit(){
        return depositModel;
    }

    public Advance getAdvance(){
        return advanceModel;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings are read here so that updateAdvanceViews, updateDepositViews and fillData can
        // check whether account selection is enabled.
        appSettings = AppUtils.getSettings(this.getActivity());
        bankAccounts = new ArrayList<>();
        advanceModel = new Advance();
        // The models must exist before onCreateDialog, which writes the argument amounts into
        // them.
        depositModel = new Deposit();

        calendarChequeDate = Calendar.getInstance();
        calendarDepChequeDate = Calendar.getInstance();
        calendarDepExpDate = Calendar.getInstance();
        // Loaded before the progress message is set, so getLocalizeString can find the localized
        // text.
        languageTexts = AppUtils.getLanguageStrings(getActivity());
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getLocalizeString("Processing","Processing..."));
        // Not cancelable, so the spinner stays until a network callback dismisses it.
        progressDialog.setCancelable(false);

        Util.LogE("AdvanceDepositDialog","onCreate");
    }

    /**
     * Binds the fields of the inflated layout. It must run before anything touches them, which
     * onCreateDialog ensures by calling it right after inflation.
     */
    private void initViews(View rootView){
        advanceSection = rootView.findViewById(R.id.advanceSection);
        depositSection = rootView.findViewById(R.id.depositSection);
        advanceTitle = rootView.findViewById(R.id.advanceTitle);
        depositTitle= rootView.findViewById(R.id.depositTitle);
        amountInputText = rootView.findViewById(R.id.amountContainer);
        paymentMethodInputText = rootView.findViewById(R.id.paymentMethodContainer);
        transactionNoInputText = rootView.findViewById(R.id.transactionNoContainer);
        chequeNoInputText = rootView.findViewById(R.id.chequeNoContainer);
        detailsInputText = rootView.findViewById(R.id.detailsContainer);
        cardNoInputText = rootView.findViewById(R.id.lastDigitsContainer);
        cardExpiryInputText = rootView.findViewById(R.id.expiryContainer);
        bankInputText= rootView.findViewById(R.id.bankContainer);
        bankSelectionInputText = rootView.findViewById(R.id.bankSelectionContainer);
        chequeDateInputText = rootView.findViewById(R.id.chequeDateContainer);
        notesInputText= rootView.findViewById(R.id.advanceNotesContainer);

        // deposit inputs
        dep_amountInputText = rootView.findViewById(R.id.dep_amountContainer);
        dep_paymentTypeInputText = rootView.findViewById(R.id.dep_paymentTypeContainer);
        dep_transactionNoInputText = rootView.findViewById(R.id.dep_transactionNoContainer);
        dep_chequeNoInputText = rootView.findViewById(R.id.dep_chequeNoContainer);
        dep_detailsInputText = rootView.findViewById(R.id.dep_detailsContainer);
        dep_cardNoInputText = rootView.findViewById(R.id.dep_lastDigitsContainer);
        dep_cardExpiryInputText = rootView.findViewById(R.id.dep_expiryContainer);
        dep_bankInputText= rootView.findViewById(R.id.dep_bankContainer);
        dep_bankSelectionInputText = rootView.findViewById(R.id.sep_bankSelectionContainer);
        dep_chequeDateInputText = rootView.findViewById(R.id.dep_chequeDateContainer);
        dep_notesInputText= rootView.findViewById(R.id.dep_advanceNotesContainer);
        dep_holdForDaysInputText= rootView.findViewById(R.id.holdForDaysContainer);
        dep_expiryInpuText= rootView.findViewById(R.id.depositExpiryContainer);

        btn_save = rootView.findViewById(R.id.send);
        btn_cancel = rootView.findViewById(R.id.cancel);

        // Only fields that open a picker or popup get this listener. Typed fields do not, and
        // onClick tells the picker fields apart by view id.
        paymentMethodInputText.getEditText().setOnClickListener(this);
        cardExpiryInputText.getEditText().setOnClickListener(this);
        chequeDateInputText.getEditText().setOnClickListener(this);
        bankSelectionInputText.getEditText().setOnClickListener(this);
        dep_paymentTypeInputText.getEditText().setOnClickListener(this);
        dep_cardExpiryInputText.getEditText().setOnClickListener(this);
        dep_chequeDateInputText.getEditText().setOnClickListener(this);
        dep_expiryInpuText.getEditText().setOnClickListener(this);
        dep_bankSelectionInputText.getEditText().setOnClickListener(this);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // getFloat returns 0 for a missing key, which hides that section below.
        float advance = getArguments().getFloat("advance");
        float deposit = getArguments().getFloat("deposit");

        // The save handler checks these amounts, not the edited text, so a section whose argument
        // amount was 0 is never validated.
        advanceModel.setAmount(advance);
        depositModel.setAmount(deposit);

        //Build the dialog
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent because the AlertDialog supplies the window the view is placed
        // in.
        View rootView = inflater.inflate(R.layout.advance_deposit_dialog, null);

        initViews(rootView);

        // Float concatenation writes the value in Java's float text form, so 150 becomes "150.0".
        // The user may edit it, and fillData parses the edited text.
        amountInputText.getEditText().setText(advance + "");
        dep_amountInputText.getEditText().setText(deposit + "");

        // The fullscreen light theme makes the dialog fill the screen. The builder gets only the
        // custom view, with no title and no built-in buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Light_NoTitleBar_Fullscreen)
                .setView(rootView);

        // Only sections with a positive amount are shown. With both amounts at 0, neither section
        // shows, and save just calls the listener and dismisses, because fillData has nothing to
        // rebuild.
        if (advance > 0)
            advanceSection.setVisibility(View.VISIBLE);
        else
            advanceSection.setVisibility(View.GONE);

        if (deposit > 0)
            depositSection.setVisibility(View.VISIBLE);
        else
            depositSection.setVisibility(View.GONE);

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation stops at the first problem and returns without closing, which leaves
                // the error on that field.
                if (advanceModel.getAmount() > 0 && advanceSection.getVisibility() == View.VISIBLE){
                    if (!validateAdvanceFields())
                        return;

                    // Hides the soft keyboard through these fields' window token once the advance
                    // checks have passed.
                    clearFocus(detailsInputText.getEditText());
                    clearFocus(notesInputText.getEditText());
                }

                if (depositModel.getAmount() > 0 && depositSection.getVisibility() == View.VISIBLE) {
                    if (!validateDepositFields())
                        return;
                }

                // fillData runs before the listener so that the listener sees the rebuilt models
                // through getAdvance and getDeposit.
                fillData();

                if (clickListener != null)
                    clickListener.onClick(view);
                // The dialog is dismissed even when no listener was set, and the built models are
                // then never read.
                dismiss();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        Dialog dialog = builder.create();
        // Any exception while setting the background is printed, and the dialog is still returned
        // with its default background.
        try{
            // semi-transparent area around the dialog fragment
            ColorDrawable dw = new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.semi_transparent));
            InsetDrawable back = new InsetDrawable(dw, 0);
            dialog.getWindow().setBackgroundDrawable(back);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fetch repeats on each resume until a reply has filled advanceBillingMethods. A
        // failed reply, or one without items, is therefore retried the next time the dialog
        // returns to the foreground.
        if (advanceBillingMethods == null) {
            getBillingMethods();
        }
    }

    @Override
    public void onClick(View view) {
        // Each case opens a date picker, a month picker or a popup list. A popup opens only when
        // its list has at least one entry, so a tap does nothing while the lists are still loading
        // or empty.
        switch (view.getId()) {
            case R.id.chequeDate:
                // The shared calendar is passed so that the picked date is kept in
                // calendarChequeDate for fillData, not only in the text.
                showDatePicker(chequeDateInputText.getEditText(), calendarChequeDate);
                break;
            case R.id.cardExpiry:
                showMonthYearPicker(cardExpiryInputText.getEditText());
                break;
            case R.id.bankSelection:
                if (bankAccounts != null && bankAccounts.size() >= 1){
                    AppUtils.showOptionsList(bankSelectionInputText.getEditText(), getBankNames(bankAccounts)
                            , getActivity(), new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    // The handler uses the menu item id as the list position. This
                                    // relies on getBankNames producing labels in the same order as
                                    // bankAccounts.
                                    int idx = menuItem.getItemId();
                                    selectedAdvBankIndex = idx;
                                    bankSelectionInputText.getEditText().setText(""+menuItem.getTitle());
                                    return true;
                                }
                            });
                }
                break;
            case R.id.paymentMethod:
                if (advanceBillingMethods != null && advanceBillingMethods.size() >= 1) {
                    AppUtils.showOptionsList(paymentMethodInputText.getEditText(), getMethodsName(advanceBillingMethods), getActivity()
                            , new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    int idx = menuItem.getItemId();
                                    selectedPaymentMethodIndex = idx;
                                    paymentMethodInputText.getEditText().setText("" + menuItem.getTitle());
                                    // Shows the advance fields that match the chosen method, which
                                    // also changes what validateAdvanceFields will require.
                                    updateAdvanceViews(advanceBillingMethods.get(idx));
                                    return true;
                                }
                            });
                }
                break;
            case R.id.dep_chequeDate:
                showDatePicker(dep_chequeDateInputText.getEditText(), calendarDepChequeDate);
                break;
            case R.id.dep_cardExpiry:
                showMonthYearPicker(dep_cardExpiryInputText.getEditText());
                break;
            case R.id.dep_expiry:
                // Uses a full date rather than the month picker and stores it in
                // calendarDepExpDate, which fillData uses as the pre-authorization end date.
                showDatePicker(dep_expiryInpuText.getEditText(), calendarDepExpDate);
                break;
            case R.id.paymentType:
                if (depositBillingMethods != null && depositBillingMethods.size() >= 1) {
                    AppUtils.showOptionsList(dep_paymentTypeInputText.getEditText(), getMethodsName(depositBillingMethods), getActivity()
                            , new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    int idx = menuItem.getItemId();
                                    selectedPaymentTypeIndex = idx;
                                    dep_paymentTypeInputText.getEditText().setText("" + menuItem.getTitle());
                                    // Works like the advance popup, but the index points into
                                    // depositBillingMethods, whose last two entries are the extra
                                    // deposit kinds.
                                    updateDepositViews(depositBillingMethods.get(idx));
                                    return true;
                                }
                            });
                }
                break;
            case R.id.sep_bankSelection:
                if (bankAccounts != null && bankAccounts.size() >= 1){
                    AppUtils.showOptionsList(dep_bankSelectionInputText.getEditText(), getBankNames(bankAccounts)
                            , getActivity(), new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    int idx = menuItem.getItemId();
                                    selectedDepBankIndex = idx;
                                    dep_bankSelectionInputText.getEditText().setText(""+menuItem.getTitle());
                                    return true;
                                }
                            });
                }
                break;
            default:
                break;
        }
    }

    // billing type 2: card, 4: cheque, 5: bank account
    private void updateAdvanceViews(BillingMethod billingMethod){
        // Every optional field is hidden first, so switching methods never leaves fields from the
        // previous choice visible and required.
        transactionNoInputText.setVisibility(View.GONE);
        chequeNoInputText.setVisibility(View.GONE);
        detailsInputText.setVisibility(View.GONE);
        cardNoInputText.setVisibility(View.GONE);
        cardExpiryInputText.setVisibility(View.GONE);
        bankInputText.setVisibility(View.GONE);
        chequeDateInputText.setVisibility(View.GONE);
        bankSelectionInputText.setVisibility(View.GONE);

        if (billingMethod.getType() == 2){
            transactionNoInputText.setVisibility(View.VISIBLE);
            cardNoInputText.setVisibility(View.VISIBLE);
            cardExpiryInputText.setVisibility(View.VISIBLE);
        }else if (billingMethod.getType() == 4) {
            chequeNoInputText.setVisibility(View.VISIBLE);
            bankInputText.setVisibility(View.VISIBLE);
            chequeDateInputText.setVisibility(View.VISIBLE);
        }else if (billingMethod.getType() == 5) {
            // The account picker appears only when the settings enable accounts. The details field
            // is shown for this type either way.
            if (appSettings.isAccountsEnable())
                bankSelectionInputText.setVisibility(View.VISIBLE);

            detailsInputText.setVisibility(View.VISIBLE);
        }else{
            // Any other type code, including unknown ones, falls back to a free-text details
            // field.
            detailsInputText.setVisibility(View.VISIBLE);
        }
    }

    // voucher sub type 11: pre authorization, 12: regular billing method, 13: cheque deposit
    private void updateDepositViews(BillingMethod billingMethod){
        // Hides all optional deposit fields first. A subtype that matches none of the branches
        // below leaves them all hidden, so only amount, payment type and notes remain.
        dep_transactionNoInputText.setVisibility(View.GONE);
        dep_chequeNoInputText.setVisibility(View.GONE);
        dep_detailsInputText.setVisibility(View.GONE);
        dep_cardNoInputText.setVisibility(View.GONE);
        dep_cardExpiryInputText.setVisibility(View.GONE);
        dep_bankInputText.setVisibility(View.GONE);
        dep_chequeDateInputText.setVisibility(View.GONE);
        dep_holdForDaysInputText.setVisibility(View.GONE);
        dep_expiryInpuText.setVisibility(View.GONE);
        dep_bankSelectionInputText.setVisibility(View.GONE);

        // Pre-authorization asks for card data and a deposit expiry date but not for hold days.
        // This matches fillData, which skips hold days for subtype 11.
        if (billingMethod.getVoucherSubTypeId() == 11){
            dep_transactionNoInputText.setVisibility(View.VISIBLE);
            dep_cardNoInputText.setVisibility(View.VISIBLE);
            dep_cardExpiryInputText.setVisibility(View.VISIBLE);
            dep_expiryInpuText.setVisibility(View.VISIBLE);

        }else if (billingMethod.getVoucherSubTypeId() == 13) {
            dep_chequeNoInputText.setVisibility(View.VISIBLE);
            dep_bankInputText.setVisibility(View.VISIBLE);
            dep_chequeDateInputText.setVisibility(View.VISIBLE);
            dep_holdForDaysInputText.setVisibility(View.VISIBLE);

        }else if (billingMethod.getVoucherSubTypeId() == 12 && billingMethod.getType() == 2) {
            // Subtype 12 is split by the method's type. It mirrors updateAdvanceViews, with
            // hold-for-days added in each case.
            dep_transactionNoInputText.setVisibility(View.VISIBLE);
            dep_cardNoInputText.setVisibility(View.VISIBLE);
            dep_cardExpiryInputText.setVisibility(View.VISIBLE);
            dep_holdForDaysInputText.setVisibility(View.VISIBLE);

        }else if (billingMethod.getVoucherSubTypeId() == 12 && billingMethod.getType() == 4) {
            dep_chequeNoInputText.setVisibility(View.VISIBLE);
            dep_bankInputText.setVisibility(View.VISIBLE);
            dep_chequeDateInputText.setVisibility(View.VISIBLE);
            dep_holdForDaysInputText.setVisibility(View.VISIBLE);

        }else if (billingMethod.getVoucherSubTypeId() == 12 && billingMethod.getType() == 5) {
            // For type 5 the account picker depends on the settings, and no details field is
            // shown, unlike the advance side. fillData stores no notes for this case either.
            if (appSettings.isAccountsEnable())
                dep_bankSelectionInputText.setVisibility(View.VISIBLE);

            dep_holdForDaysInputText.setVisibility(View.VISIBLE);

        }else if (billingMethod.getVoucherSubTypeId() == 12){
            // Any other type under subtype 12 gets the details field plus hold days.
            dep_detailsInputText.setVisibility(View.VISIBLE);
            dep_holdForDaysInputText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns names in list order, so a popup position maps straight back to an index into the
     * same list.
     */
    public String[] getMethodsName(List<BillingMethod> methods){
        String s[] = new String[methods.size()];
        for(int i=0; i < methods.size(); i++){
            s[i] = methods.get(i).getName();
        }
        return s;
    }

    /**
     * Each label joins account number and bank name with a space. Labels follow the order of
     * bankAccounts, which the selection handlers index by position.
     */
    public String[] getBankNames(List<BankAccount> accounts){
        String s[] = new String[accounts.size()];
        for(int i=0; i < accounts.size(); i++){
            s[i] = accounts.get(i).getAccountNo() + " " + accounts.get(i).getBankName();
        }
        return s;
    }

    private void getBillingMethods() {
        // The spinner is shown only if it is not already up, and it stays until a callback
        // dismisses it. loadBanksName shows it again for the second request.
        if(!progressDialog.isShowing())
            progressDialog.show();

        BillingRequest request = new BillingRequest(1);
        // The request is enqueued, so the reply arrives later through the callback while the
        // dialog is already on screen.
        WebServiceFactory.getInstance().getBillingMethods(request, AppUtils.getAuthToken(getActivity()))
                .enqueue(new Callback<WebResponse<WebResponseList<BillingMethod>>>() {
                    @Override
                    public void onResponse(Call<WebResponse<WebResponseList<BillingMethod>>> call, Response<WebResponse<WebResponseList<BillingMethod>>> response) {
                        // A reply for a dialog that has gone meanwhile (e.g. the activity was
                        // recreated) is dropped; the new dialog fetches again when it resumes.
                        if (getActivity() == null) return;
                        try {
                            progressDialog.dismiss();
                            // Three outcomes are told apart: an HTTP success whose body flags
                            // success, an HTTP success whose body reports failure, and an HTTP
                            // error whose body is parsed by ErrorUtils.
                            if (response.isSuccessful() && response.body() != null) {
                                if (response.body().isSuccess()) {

                                    if (response.body().getResult() != null) {
                                        // call has been successful
                                        advanceBillingMethods = response.body().getResult().getItems();
                                        // Storing a non-null list stops onResume from fetching
                                        // again. A null item list leaves the field null, so the
                                        // next resume retries.
                                        if(advanceBillingMethods != null){

                                            // The deposit list is rebuilt from scratch on each
                                            // successful reply. It holds one entry per advance
                                            // method, followed by the two extra entries.
                                            depositBillingMethods = new ArrayList<>();

                                            for(BillingMethod bm: advanceBillingMethods){
                                                // Each entry goes through BillingMethod.copy, and
                                                // the result is marked subtype 12.
                                                // updateDepositViews and fillData then handle every
                                                // regular method by its type.
                                                BillingMethod copy = BillingMethod.copy(bm);
                                                copy.setVoucherSubTypeId(12);
                                                depositBillingMethods.add(copy);
                                            }

                                            // The two extra entries are built only from a
                                            // localized name and a number. They are appended after
                                            // the copied methods, so their popup positions are the
                                            // last two.
                                            depositBillingMethods.add(new BillingMethod(getLocalizeString("PreAuthorizationDeposit", "Pre Authorization"), 11));
                                            depositBillingMethods.add(new BillingMethod(getLocalizeString("ChequeDeposit", "Cheque Deposit"), 13));
                                        }
                                    }
                                }else {
                                    // The body's error message wins over its details. When neither
                                    // is present, the localized internal-server-error text is
                                    // shown.
                                    String message = AppUtils.getLocalizeString(getActivity(), "InternalServerError", "Internal server error!");
                                    if (response.body() != null && response.body().getError() != null && response.body().getError().getMessage() != null)
                                        message = response.body().getError().getMessage();
                                    else if (response.body() != null && response.body().getError() != null && response.body().getError().getDetails() != null)
                                        message = response.body().getError().getDetails();

                                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // For an HTTP error the body is parsed into an APIError, and its
                                // message replaces the default text only when present.
                                String message = AppUtils.getLocalizeString(getActivity(), "InternalServerError", "Internal server error!");
                                APIError error = ErrorUtils.parseError(response);
                                if (error != null && error.message() != null)
                                    message = error.message();

                                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // Bank accounts are requested after every reply, even an error one, but
                        // not after onFailure. A network failure therefore leaves both lists for
                        // the next resume, whose billing fetch leads to the bank fetch again.
                        loadBanksName();
                    }

                    @Override
                    public void onFailure(Call<WebResponse<WebResponseList<BillingMethod>>> call, Throwable t) {
                        // A network-level failure shows a fixed English message.
                        // advanceBillingMethods stays null, so onResume retries.
                        try {
                            progressDialog.dismiss();
                            Toast.makeText(getActivity(), "Error in getting billing Methods", Toast.LENGTH_LONG).show();
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                });
    }

    private void loadBanksName() {
        // Shown unconditionally, because the billing reply has just dismissed the spinner.
        progressDialog.show();
        WebServiceFactory.getInstance().getBankAccounts(AppUtils.getAuthToken(getActivity())).enqueue(new Callback<WebResponse<WebResponseList<BankAccount>>>() {
            @Override
            public void onResponse(Call<WebResponse<WebResponseList<BankAccount>>> call, Response<WebResponse<WebResponseList<BankAccount>>> response) {
                try {
                    progressDialog.dismiss();
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().isSuccess()) {
                            if (response.body().getResult() != null) {
                                // call has been successful
                                ArrayList<BankAccount> accounts = response.body().getResult().getItems();
                                // The shared list is replaced only when the reply holds at least
                                // one account. An empty or missing list keeps whatever was loaded
                                // before.
                                if (accounts != null && accounts.size() > 0) {
                                    bankAccounts.clear();
                                    bankAccounts.addAll(accounts);
                                }
                            }
                        }else {
                            String message = AppUtils.getLocalizeString(getActivity(), "InternalServerError", "Internal server error!");
                            // Unlike the billing call, only the error details are used here, not
                            // the message.
                            if (response.body() != null && response.body().getError() != null && response.body().getError().getDetails() != null)
                                message = response.body().getError().getDetails();

                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = AppUtils.getLocalizeString(getActivity(), "InternalServerError", "Internal server error!");
                        APIError error = ErrorUtils.parseError(response);
                        if (error != null && error.message() != null)
                            message = error.message();

                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<WebResponse<WebResponseList<BankAccount>>> call, Throwable t) {
                try {
                    progressDialog.dismiss();
                    // After a failure the bank list keeps its previous contents, so both bank
                    // popups do nothing if no accounts were ever loaded.
                    Toast.makeText(getActivity(), "Error in getting accounts", Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Rebuilds both models from the visible sections. It runs after the save handler has validated
     * those sections, and the amount parse throws on text that is not a number.
     */
    private void fillData(){

        if (advanceSection.getVisibility() == View.VISIBLE) {
            // A fresh Advance drops anything from an earlier save, so fields not set below stay at
            // their defaults.
            advanceModel = new Advance();
            float amount = Float.parseFloat(amountInputText.getEditText().getText().toString().trim());
            advanceModel.setAmount(amount);

            BillingDetails billingDetails = new BillingDetails();
            // The size check covers the default index 0 and an empty or missing list. When it
            // fails, billingDetails goes out empty and only amount and notes are filled.
            if (advanceBillingMethods != null && advanceBillingMethods.size() > selectedPaymentMethodIndex) {
                BillingMethod billingMethod = advanceBillingMethods.get(selectedPaymentMethodIndex);
                billingDetails.setBillingMethod(billingMethod);
                billingDetails.setBillingMethodId(billingMethod.getId());
                if (billingMethod.getType() == 2) {
                    CreditCard creditCard = new CreditCard();
                    creditCard.setTransactionNo(transactionNoInputText.getEditText().getText().toString());
                    creditCard.setCardNoLastDigits(cardNoInputText.getEditText().getText().toString());
                    // The expiry text is the year-month string from the month picker, turned into
                    // the end of that month.
                    creditCard.setExpiryDate(getEndOfMonthDateTimeString(cardExpiryInputText.getEditText().getText().toString()));
                    billingDetails.setCreditCard(creditCard);
                }
                else if (billingMethod.getType() == 4) {
                    Cheque cheque = new Cheque();
                    cheque.setChequeNo(chequeNoInputText.getEditText().getText().toString());
                    cheque.setBankName(bankInputText.getEditText().getText().toString());
                    // getStartDateAndTime moves the calendar to midnight, so this call also
                    // changes calendarChequeDate itself.
                    cheque.setChequeDate(getStartDateAndTime(calendarChequeDate));
                    cheque.setStatus(1);
                    billingDetails.setCheque(cheque);
                }else if (billingMethod.getType() == 5) {
                    // The bank account is attached only when accounts are enabled and the chosen
                    // index is in range. The details text is kept as notes either way.
                    if(appSettings.isAccountsEnable()) {
                        if (bankAccounts != null && bankAccounts.size() > selectedAdvBankIndex) {
                            billingDetails.setBankAccount(bankAccounts.get(selectedAdvBankIndex));
                            billingDetails.setBankAccountId(bankAccounts.get(selectedAdvBankIndex).getId());
                        }
                    }
                    billingDetails.setNotes(detailsInputText.getEditText().getText().toString());
                }
                else
                    billingDetails.setNotes(detailsInputText.getEditText().getText().toString());
            }

            advanceModel.setNotes(notesInputText.getEditText().getText().toString());
            advanceModel.setBillingDetail(billingDetails);
        }

        if (depositSection.getVisibility() == View.VISIBLE) {
            depositModel = new Deposit();
            // Every deposit gets the fixed type text "Deposit", whatever method was chosen.
            depositModel.setType("Deposit");

            float amount = Float.parseFloat(dep_amountInputText.getEditText().getText().toString().trim());
            depositModel.setAmount(amount);

            BillingDetails billingDetails = new BillingDetails();
            // As on the advance side, a failed range check leaves voucher subtype, dates and
            // billing details unset.
            if (depositBillingMethods != null && depositBillingMethods.size() > selectedPaymentTypeIndex) {
                BillingMethod billingMethod = depositBillingMethods.get(selectedPaymentTypeIndex);

                depositModel.setVoucherSubType(billingMethod);
                depositModel.setVoucherSubTypeId(billingMethod.getVoucherSubTypeId());

                // Entries whose id is zero or less leave billingMethodId unset.
                if (billingMethod.getId() > 0)
                    billingDetails.setBillingMethodId(billingMethod.getId());

                int holdForDays = 0;

                // Every subtype except 11 reads hold days, a field that validation has already
                // required to be non-empty.
                if (billingMethod.getVoucherSubTypeId() != 11) {
                    holdForDays = Integer.parseInt(dep_holdForDaysInputText.getEditText().getText().toString());

                    Calendar calendar = Calendar.getInstance();

                    // The deposit runs from now to hold days later, both written in UTC. With 3
                    // hold days, toDate is three calendar days after fromDate at the same local
                    // time.
                    depositModel.setFromDate(getSelectedDateAndTime(calendar) + "");

                    calendar.add(Calendar.DATE, holdForDays);

                    depositModel.setToDate(getSelectedDateAndTime(calendar) + "");
                }

                // Pre-authorization takes card data and ends at the date held in
                // calendarDepExpDate, at the time of day that calendar had when onCreate ran. It
                // sets no fromDate and no hold days.
                if (billingMethod.getVoucherSubTypeId() == 11) {

                    CreditCard creditCard = new CreditCard();
                    creditCard.setTransactionNo(dep_transactionNoInputText.getEditText().getText().toString());
                    creditCard.setCardNoLastDigits(dep_cardNoInputText.getEditText().getText().toString());
                    creditCard.setExpiryDate(getEndOfMonthDateTimeString(dep_cardExpiryInputText.getEditText().getText().toString()));
                    billingDetails.setCreditCard(creditCard);

                    depositModel.setToDate(getSelectedDateAndTime(calendarDepExpDate));

                } else if (billingMethod.getVoucherSubTypeId() == 13) {

                    Cheque cheque = new Cheque();
                    cheque.setChequeNo(dep_chequeNoInputText.getEditText().getText().toString());
                    cheque.setBankName(dep_bankInputText.getEditText().getText().toString());
                    cheque.setChequeDate(getStartDateAndTime(calendarDepChequeDate));
                    cheque.setStatus(1);
                    billingDetails.setCheque(cheque);

                    // holdForDays is stored only for subtypes 13 and 12.
                    depositModel.setHoldForDays(holdForDays);
                } else if (billingMethod.getVoucherSubTypeId() == 12) {

                    // A new BillingMethod carrying only the type is attached, not the list entry
                    // itself, so the method's id travels only through billingMethodId.
                    BillingMethod typeOnlyMethod = new BillingMethod();
                    typeOnlyMethod.setType(billingMethod.getType());

                    billingDetails.setBillingMethod(typeOnlyMethod);

                    depositModel.setHoldForDays(holdForDays);

                    if (billingMethod.getType() == 2) {
                        CreditCard creditCard = new CreditCard();
                        creditCard.setTransactionNo(dep_transactionNoInputText.getEditText().getText().toString());
                        creditCard.setCardNoLastDigits(dep_cardNoInputText.getEditText().getText().toString());
                        creditCard.setExpiryDate(getEndOfMonthDateTimeString(dep_cardExpiryInputText.getEditText().getText().toString()));
                        billingDetails.setCreditCard(creditCard);
                    } else if (billingMethod.getType() == 4) {
                        Cheque cheque = new Cheque();
                        cheque.setChequeNo(dep_chequeNoInputText.getEditText().getText().toString());
                        cheque.setBankName(dep_bankInputText.getEditText().getText().toString());
                        cheque.setChequeDate(getStartDateAndTime(calendarDepChequeDate));
                        cheque.setStatus(1);
                        billingDetails.setCheque(cheque);
                    } else if (billingMethod.getType() == 5) {
                        if (appSettings.isAccountsEnable()) {
                            // Uses the same in-range check as the advance side, with the deposit's
                            // own bank index.
                            if (bankAccounts != null && bankAccounts.size() > selectedDepBankIndex) {
                                billingDetails.setBankAccount(bankAccounts.get(selectedDepBankIndex));
                                billingDetails.setBankAccountId(bankAccounts.get(selectedDepBankIndex).getId());
                            }
                        }
                    } else
                        billingDetails.setNotes(dep_detailsInputText.getEditText().getText().toString());
                }
            }

            // The deposit's own notes are saved for every subtype, even when no method matched the
            // index.
            depositModel.setNotes(dep_notesInputText.getEditText().getText().toString());
            depositModel.setBillingDetail(billingDetails);
        }
    }

    /**
     * Replaces any previous listener. Only the save button calls it.
     */
    public void setButtonsClickListener(View.OnClickListener clickListener){
        this.clickListener = clickListener;
    }

    /**
     * Checks fields top to bottom and stops at the first failure, so only one field error is shown
     * at a time.
     */
    private boolean validateAdvanceFields(){
        if (!validateField("Please Enter",amountInputText, "Value")) {
            return false;
        }

        // An amount that does not parse stays 0, and the check below rejects it along with any
        // value under 1.
        float advanceAmount= 0;
        try{
            advanceAmount = Float.parseFloat(amountInputText.getEditText().getText().toString().trim());
        }catch (Exception ex){
            ex.printStackTrace();
        }
        if (advanceAmount < 1){
            Toast.makeText(getActivity(), "Advance amount value must be greater than 0", Toast.LENGTH_LONG).show();
            return false;
        }

        // The payment method must be picked for every advance. The later checks depend on which
        // fields that choice made visible.
        if (!validateField("Please Select",paymentMethodInputText, "Value")) {
            return false;
        }

        // An empty postfix is passed here, so the message ends with a space after the hint.
        if (bankSelectionInputText.getVisibility() == View.VISIBLE) {
            if (!validateField("Please Select", bankSelectionInputText, ""))
                return false;
        }

        if (detailsInputText.getVisibility() == View.VISIBLE) {
            if (!validateField("Please Enter",detailsInputText, "Value"))
                return false;
        }

        if (transactionNoInputText.getVisibility() == View.VISIBLE) {
            if (!validateField("Please Enter",transactionNoInputText, "Value"))
                return false;
        }

        if (cardNoInputText.getVisibility() == View.VISIBLE) {
            if (!validateField("Please Enter",cardNoInputText, "Value"))
                return false;
        }

        if (cardExpiryInputText.getVisibility() == View.VISIBLE) {
            if (!validateField("Please Enter", cardExpiryInputText, "Value"))
                return false;
        }

        if (chequeNoInputText.getVisibility() == View.VISIBLE) {
            if (!validateField("Please Enter", chequeNoInputText, "Value"))
                return false;
        }

        if (bankInputText.getVisibility() == View.VISIBLE) {
            if (!validateField("Please Enter",bankInputText, "Value"))
                return false;
        }

        if (chequeDateInputText.getVisibility() == View.VISIBLE) {
            if (!validateField("Please Enter",chequeDateInputText, "Value"))
                return false;
        }

        // Notes are never checked and may be empty.
        return true;
    }

    /**
     * Formats the calendar's instant in UTC with second precision and no zone suffix. The calendar
     * is not changed.
     */
    private String getSelectedDateAndTime(Calendar calendar){
        Date dt = calendar.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(dt);
    }

    /**
     * Sets the given calendar to local midnight of its day and returns that instant in UTC. On a
     * device at UTC+2, the result shows 22:00 of the previous day.
     */
    private String getStartDateAndTime(Calendar calendar){

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND,0);
        Date dt = calendar.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(dt);
    }

    /**
     * Expects year and month joined by a dash, as written by showMonthYearPicker. Text without a
     * dash throws on ss[1] before the try block.
     */
    private String getEndOfMonthDateTimeString(String dateText){
        String ss[] = dateText.split("-");
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, so the text month 02 becomes 1.
        calendar.set(Calendar.MONTH, Integer.parseInt(ss[1]) - 1);
        calendar.set(Calendar.YEAR, Integer.parseInt(ss[0]));
        // Day 1 is set before asking for the month's length. Otherwise a current day such as 31
        // could carry the date into the next month when the chosen month is shorter.
        calendar.set(Calendar.DATE, 1);
        // getActualMaximum gives the month's length for that year, for example 29 for month 02 of
        // a leap year and 30 for month 04.
        int day = calendar.getActualMaximum(Calendar.DATE);
        calendar.set(Calendar.DATE, day);
        // The local end-of-day time set here is what gets converted to UTC below.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 58);
        calendar.set(Calendar.SECOND, 0);

        // This text is returned only if the formatting below throws. Otherwise it is overwritten.
        dateText = dateText  + "-" + day + "T23:59:00";
        try {
            Date dt = calendar.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateText = sdf.format(dt);

            Util.LogE("END Date", ""+dateText);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateText;
    }

    /**
     * Follows the same sequence as validateAdvanceFields, extended with hold days and deposit
     * expiry.
     */
    private boolean validateDepositFields(){
        if (!validateField("Please Enter",dep_amountInputText, "Value")) {
            return false;
        }

        float depositAmount= 0;
        try{
            depositAmount = Float.parseFloat(dep_amountInputText.getEditText().getText().toString().trim());
        }catch (Exception ex){
            ex.printStackTrace();
        }
        if (depositAmount < 1){
            Toast.makeText(getActivity(), "Deposit amount value must be greater than 0", Toast.LENGTH_LONG).show();
            return false;
        }

        if (!validateField("Please Select",dep_paymentTypeInputText, "Value")) {
            return false;
        }

        if (dep_bankSelectionInputText.getVisibility() == View.VISIBLE) {
            if (!validateField("Please Select", dep_bankSelectionInputText, ""))
                return false;
        }

        if (dep_detailsInputText.getVisibility() == View.VISIBLE) {
            if (!validateField("Please Enter",dep_detailsInputText, "Value"))
                return false;
        }

        if (dep_transactionNoInputText.getVisibility() == View.VISIBLE) {
            if (!validateField("Please Enter",dep_transactionNoInputText, "Value"))
                return false;
        }

        if (dep_cardNoInputText.getVisibility() == View.VISIBLE) {
            if (!validateField("Please Enter",dep_cardNoInputText, "Value"))
                return false;
        }

        if (dep_cardExpiryInputText.getVisibility() == View.VISIBLE) {
            if (!validateField("Please Enter", dep_cardExpiryInputText, "Value"))
                return false;
        }

        if (dep_chequeNoInputText.getVisibility() == View.VISIBLE) {
            if (!validateField("Please Enter", dep_chequeNoInputText, "Value"))
                return false;
        }

        if (dep_bankInputText.getVisibility() == View.VISIBLE) {
            if (!validateField("Please Enter",dep_bankInputText, "Value"))
                return false;
        }

        if (dep_chequeDateInputText.getVisibility() == View.VISIBLE) {
            if (!validateField("Please Enter",dep_chequeDateInputText, "Value"))
                return false;
        }

        // Hold days only need to be non-empty here. fillData later parses them as a whole number.
        if (dep_holdForDaysInputText.getVisibility() == View.VISIBLE) {
            if (!validateField("Please Enter",dep_holdForDaysInputText, "Value"))
                return false;
        }

        if (dep_expiryInpuText.getVisibility() == View.VISIBLE) {
            if (!validateField("Please Enter",dep_expiryInpuText, "Value"))
                return false;
        }

        return true;
    }

    /**
     * Builds the error from prefix, hint and postfix joined by spaces. For example, "Please Enter"
     * with a hint of Amount and "Value" gives "Please Enter Amount Value".
     */
    private boolean validateField(String prefix,TextInputLayout textInputLayout, String postFix) {

        // Every checked field takes focus in turn, so after a full pass the last checked field
        // holds focus.
        textInputLayout.getEditText().requestFocus();

        String s = textInputLayout.getEditText().getText().toString().trim();

        if (s.isEmpty()) {
            String label = textInputLayout.getHint().toString();
            // A substring over the full length returns the whole label.
            String text = label.substring(0,label.length());
            textInputLayout.setError(prefix + " " + text + " " + postFix);
            requestFocus(textInputLayout.getEditText());
            return false;
        } else {
            // Turning the error off clears a message left by an earlier failed save.
            textInputLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Forces the soft keyboard to show for the activity window, but only if the view actually took
     * focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Hides the keyboard attached to the view's window. A null view is ignored.
     */
    private void clearFocus(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Opens at the current year and month and writes the choice as year-month text, which
     * getEndOfMonthDateTimeString later splits.
     */
    private void showMonthYearPicker(final EditText editText){

        Calendar c = Calendar.getInstance();
        MonthPickerDialog.Builder builder = new MonthPickerDialog.Builder(getActivity(), new MonthPickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(int selectedMonth, int selectedYear) {
                // The picker's month is zero-based, so adding 1 and formatting with %02d turns
                // month index 0 into 01.
                String s = String.format("%d-%02d", selectedYear, selectedMonth + 1);
                editText.setText(s);
            }
        }, c.get(Calendar.YEAR),  c.get(Calendar.MONTH));

        // Limits the selectable years to the range 2000 to 2040.
        builder.setYearRange(2000, 2040);
        builder.build().show();
    }

    /**
     * Opens a date picker seeded from the given calendar and writes the picked day back into that
     * same calendar, so later openings and fillData see the choice.
     */
    private void showDatePicker(final EditText editText, final Calendar calendar) {
        final DatePicker datePicker = new DatePicker();

        Bundle datePickerBundle = new Bundle();
        datePickerBundle.putInt("year", calendar.get(Calendar.YEAR));
        datePickerBundle.putInt("month", calendar.get(Calendar.MONTH));
        datePickerBundle.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));

        datePicker.setArguments(datePickerBundle);

        datePicker.setCallBack(new DatePickerDialog.OnDateSetListener(){
            @Override
            public void onDateSet(android.widget.DatePicker picker, int year, int month, int day) {
                // Only day, month and year change, and the time of day stays as it was.
                // getStartDateAndTime later resets it for cheque dates.
                calendar.set(Calendar.DAY_OF_MONTH, day);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.YEAR, year);
                Date dt = calendar.getTime();
                // The shown text uses the device's local zone and carries no time, while fillData
                // formats the calendar itself in UTC.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String s = sdf.format(dt);
                editText.setText("" + s);
            }
        });

        // Shown through the activity's fragment manager under the tag "DatePicker".
        datePicker.show(getActivity().getSupportFragmentManager(), "DatePicker");
    }
}
