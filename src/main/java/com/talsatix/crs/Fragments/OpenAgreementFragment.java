/*
 * Runs one form that either opens a new rental agreement or closes an existing one, chosen by the
 * AgreementOperation passed to newInstance. When opening, the user picks a vehicle, customer,
 * driver and dates through search adapters. Next then runs validateFields,
 * fillAgreementDataForOpening builds a fresh Agreement, and loadTarrif asks the server for its
 * tariff before pushing OpenAgreementChargesFragment. When closing, an agreement found by number
 * is fetched with getAgreement and shown read-only by populateData. The user enters ODO In, fuel
 * and branch, then fillAgreementDataForClosing and calculateAgreementCharges push
 * CloseAgreementChargesFragment. The agreement, the picked contacts, the vehicle, the tariff card
 * and the two calendars are instance fields shared by all the listeners, so most methods act on
 * what an earlier pick or server reply left there.
 */
package com.talsatix.crs.Fragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.callalix.mcc.Adapters.VehicleSearchAdapter;
import com.callalix.mcc.DataBase.DatabaseManager;
import com.callalix.mcc.Dialogs.AlertDialogFragment;
import com.callalix.mcc.Fragments.BaseFragment;
import com.callalix.mcc.Models.Contact;
import com.callalix.mcc.Models.MovementInfo;
import com.callalix.mcc.Models.OperationInfo;
import com.callalix.mcc.Models.Vehicle;
import com.callalix.mcc.Models.VehicleLocation;
import com.callalix.mcc.Network.APIError;
import com.callalix.mcc.Network.Entities.Request.AgreementRequest;
import com.callalix.mcc.Network.Entities.Request.AgreementTarrifRequest;
import com.callalix.mcc.Network.Entities.Request.TariffRequest;
import com.callalix.mcc.Network.Entities.Response.LoginResponse;
import com.callalix.mcc.Network.ErrorUtils;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebResponseList;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.callalix.mcc.Utils.Util;
import com.talsatix.crs.Adapters.AgreementContactSearchAdapter;
import com.talsatix.crs.Adapters.AgreementSearchAdapter;
import com.talsatix.crs.Adapters.CustomerStaffSearchAdapter;
import com.talsatix.crs.Adapters.SaleOrderSearchAdapter;
import com.talsatix.crs.Dialogs.DatePicker;
import com.talsatix.crs.Dialogs.TimePicker;
import com.talsatix.crs.Enums.AgreementOperation;
import com.talsatix.crs.Enums.ContactType;
import com.talsatix.crs.Enums.SearchVehicleType;
import com.talsatix.crs.Models.Agreement;
import com.talsatix.crs.Models.AppSettings;
import com.talsatix.crs.Models.SearchAgreement;
import com.talsatix.crs.Models.TariffCard;
import com.talsatix.crs.Models.TariffGroup;
import com.talsatix.crs.Models.Voucher;
import com.talsatix.crs.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements View.OnClickListener itself, so a single onClick switch serves every clickable field
 * registered in onViewCreated and loadOutDetailsForClosing.
 */
public class OpenAgreementFragment extends BaseFragment implements View.OnClickListener {


    /**
     * Search fields backed by adapters. A pick from a drop-down is stored in the matching selected
     * field, and validateFields later checks that the typed text still equals that pick.
     */
    AutoCompleteTextView editText_agreementNo, editText_vehicle, editText_customer, editText_driver, editText_additional_driver, editText_sales_person;
    EditText editText_fuel_level, editText_kms, editText_date, editText_time;
    Button btnNext;
    TextInputLayout km_container, fuel_container, date_container, time_container, location_container, agreementNo_container, rdate_container, rtime_container;
    /**
     * Read from the OPERATION argument in onCreateView. OPEN or CLOSE decides which fields show,
     * which checks run and which request follows Next.
     */
    AgreementOperation agreementOperation;

    TextInputLayout agreemenTypeInput, totalDaysInput, hoursInput, makeAndModelInput, vehicleContainer;
    AppCompatCheckBox permanentVehicleCheckBox;
    LinearLayout daysAndHoursLayout, outDetail_container;
    /**
     * For OPEN, this is built by fillAgreementDataForOpening when Next is pressed. For CLOSE, it
     * is the server copy from getAgreement, edited in place by fillAgreementDataForClosing.
     */
    Agreement agreement;

    /**
     * calendar holds the out date-time and rcalendar the return date-time. Both start at the
     * moment onCreate runs and change only through the date and time pickers, so the date and time
     * fields only render them.
     */
    Calendar calendar, rcalendar;
    /**
     * Main-thread handler used for the delayed listener setup and the delayed vehicle drop-down.
     */
    Handler mHandler;
    /**
     * Agreement number given to the second newInstance. It is empty when none was passed, and
     * closing then waits for the user to search.
     */
    String agreementNo = "";
    /**
     * Tariff card chosen from the popup, taken from the customer's own card, or the default entry
     * added in getTariffCardsInBackground. The default entry's id is null, and a null id is never
     * sent to the server.
     */
    TariffCard tariffCard;
    Vehicle selectedVehicle;
    Contact selectedCustomer, selectedDriver, additionalDriver, salesPerson;
    TextInputLayout customerContainer, driverContainer, addDriverContainer;
    /**
     * Sale order picked in saleOrder. It is cleared whenever a customer is picked.
     */
    Voucher saleOderVoucher;
    AutoCompleteTextView saleOrder;
    RadioGroup radioGroup;
    /**
     * Set by the radio group and by updateRadioButtonsState. It stays 0 until one of them runs,
     * and fillAgreementDataForOpening copies it only when it is above 0.
     */
    int driverType;
    TextInputLayout notesInput, addNotesInput, saleOrderContainer, poContainer, fuelOutContainer, kmOutContainer, selectedTypeInput, salesPersonInput, tarriffCardInput;
    EditText edt_km_out, edt_fuel_out;
    /**
     * Branch In for closing. It is set by isValidLocationSelected during validation or by
     * updateLocationInfo, and read by fillAgreementDataForClosing.
     */
    VehicleLocation selectedLocation;
    /**
     * Replaced whole by each successful getTariffCardsInBackground reply, with a default entry at
     * index 0.
     */
    ArrayList<TariffCard> tariffCards;
    /**
     * Settings read once in onCreate. They decide which optional fields appear and which checks
     * validateFields and the Next button apply.
     */
    AppSettings appSettings;
    float taxPercentage;

    /**
     * Creates a fragment with no agreement number, so closing starts with an empty search field.
     */
    public static OpenAgreementFragment newInstance(AgreementOperation operation) {
        OpenAgreementFragment fragment = new OpenAgreementFragment();

        Bundle args = new Bundle();
        args.putSerializable("OPERATION", operation);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Also stores an agreement number. On CLOSE, onViewCreated puts it in the search field and
     * looks it up at once.
     */
    public static OpenAgreementFragment newInstance(AgreementOperation operation, String agreementNo) {
        OpenAgreementFragment fragment = new OpenAgreementFragment();

        Bundle args = new Bundle();
        args.putSerializable("OPERATION", operation);
        args.putString("AGREEMENT_NO", agreementNo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Creates the state that belongs to the fragment instance rather than its view: the
        // handler, both calendars, the empty tariff list and the settings. Because onCreate runs
        // once per instance, picked dates and loaded cards stay in place when only the view is
        // rebuilt.
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        calendar = Calendar.getInstance();
        rcalendar = Calendar.getInstance();
        tariffCards = new ArrayList<>();
        appSettings = AppUtils.getSettings(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Binds every view. The TextInputLayout containers are kept so their hints, their
        // visibility and their inner EditText can be reached later.
        View view = inflater.inflate(R.layout.fragment_open_agreement, container, false);
        vehicleContainer = view.findViewById(R.id.vehicle_container);
        customerContainer = view.findViewById(R.id.customer_container);
        driverContainer = view.findViewById(R.id.driver_container);
        addDriverContainer = view.findViewById(R.id.add_driver_container);
        kmOutContainer = view.findViewById(R.id.km_out_container);
        fuelOutContainer = view.findViewById(R.id.fuel_out_container);
        editText_agreementNo = view.findViewById(R.id.agreement_no);
        editText_vehicle = view.findViewById(R.id.vehicle);
        editText_customer = view.findViewById(R.id.customer);
        editText_driver = view.findViewById(R.id.driver);
        editText_additional_driver = view.findViewById(R.id.add_driver);
        editText_fuel_level = view.findViewById(R.id.fuel);
        editText_kms = view.findViewById(R.id.kilometer);
        editText_date = view.findViewById(R.id.date);
        editText_time = view.findViewById(R.id.time);
        btnNext = view.findViewById(R.id.action_next);
        agreementNo_container = view.findViewById(R.id.agreement_no_container);
        outDetail_container = view.findViewById(R.id.outDetail_container);
        location_container = view.findViewById(R.id.locationContainer);
        fuel_container = view.findViewById(R.id.fuelContainer);
        km_container = view.findViewById(R.id.kilometerContainer);
        date_container = view.findViewById(R.id.dateContainer);
        time_container = view.findViewById(R.id.timeContainer);
        rdate_container = view.findViewById(R.id.return_dateContainer);
        rtime_container = view.findViewById(R.id.return_timeContainer);
        edt_fuel_out = view.findViewById(R.id.fuel_out);
        edt_km_out = view.findViewById(R.id.km_out);


        agreemenTypeInput = view.findViewById(R.id.agreement_type_container);
        daysAndHoursLayout = view.findViewById(R.id.days_and_hours_container);
        totalDaysInput = view.findViewById(R.id.days_container);
        hoursInput = view.findViewById(R.id.hours_container);
        permanentVehicleCheckBox = view.findViewById(R.id.permanent_type);
        selectedTypeInput = view.findViewById(R.id.vehicle_type_container);
        makeAndModelInput = view.findViewById(R.id.make_and_model_container);
        tarriffCardInput = view.findViewById(R.id.tariff_card_container);
        salesPersonInput = view.findViewById(R.id.sales_person_container);
        editText_sales_person = view.findViewById(R.id.sales_person);
        notesInput = view.findViewById(R.id.notes_parent);
        addNotesInput = view.findViewById(R.id.add_notes_parent);
        saleOrderContainer = view.findViewById(R.id.sale_order_container);
        saleOrder = view.findViewById(R.id.sale_order);
        radioGroup = view.findViewById(R.id.radio_group);
        poContainer = view.findViewById(R.id.po_no_container);

        // Relies on the arguments set by newInstance. A missing AGREEMENT_NO gives an empty string
        // rather than null.
        agreementOperation = (AgreementOperation) getArguments().getSerializable("OPERATION");
        agreementNo = getArguments().getString("AGREEMENT_NO", "");

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Wires the form for the chosen operation. Click listeners are attached at once; the
        // item-click, radio and text listeners are attached 300 ms later through addListener.
        super.onViewCreated(view, savedInstanceState);

        if (agreementOperation == AgreementOperation.OPEN) {
            getActivity().setTitle(getlocalizeString("RentalAgreementOpening", getString(R.string.title_agreement_opening)));
        } else {
            getActivity().setTitle(getlocalizeString("RentalAgreementClosing", getString(R.string.title_agreement_closing)));
        }
        // Fields that open pickers take clicks instead of typing, and every one of them goes
        // through onClick.
        btnNext.setOnClickListener(this);
        agreemenTypeInput.getEditText().setOnClickListener(this);
        editText_fuel_level.setOnClickListener(this);
        editText_date.setOnClickListener(this);
        editText_time.setOnClickListener(this);
        rdate_container.getEditText().setOnClickListener(this);
        rtime_container.getEditText().setOnClickListener(this);
        tarriffCardInput.getEditText().setOnClickListener(this);
        loadLanguageStrings();


        if (agreementOperation == AgreementOperation.OPEN) {

            // The tariff card field shows only when cards are enabled and must be chosen
            // explicitly. While it is hidden, the date watcher never fetches cards.
            if (appSettings.isTariffCardEnable() && appSettings.isTariffCardExplicitSelection()) {
                tarriffCardInput.setVisibility(View.VISIBLE);
            } else {
                tarriffCardInput.setVisibility(View.GONE);
            }


            if (appSettings.isWeeklyMonthlyRental()) {
                agreemenTypeInput.setVisibility(View.VISIBLE);
            } else {
                agreemenTypeInput.setVisibility(View.GONE);
            }
            // Defaults the type to the first entry, which fillAgreementDataForOpening turns into
            // agreement type 1 (index 0 plus 1).
            agreemenTypeInput.getEditText().setText(getResources().getStringArray(R.array.agreement_type)[0]);

            // Vehicle search for opening is limited to idle vehicles.
            VehicleSearchAdapter adapter = new VehicleSearchAdapter(getActivity(), true, editText_vehicle, SearchVehicleType.AGREEMENT_OPEN);
            adapter.inculdeOnlyIdle(true);
            editText_vehicle.setAdapter(adapter);
            editText_driver.setAdapter(new AgreementContactSearchAdapter(getActivity(), ContactType.DRIVER, editText_driver));
            editText_additional_driver.setAdapter(new CustomerStaffSearchAdapter(getActivity(), ContactType.ADDITIONAL_DRIVER, editText_additional_driver));
            editText_customer.setAdapter(new AgreementContactSearchAdapter(getActivity(), ContactType.CUSTOMER, editText_customer));
            editText_sales_person.setAdapter(new AgreementContactSearchAdapter(getActivity(), ContactType.SALES_PERSON, editText_sales_person));

            // An empty vehicle field shows suggestions when it gains focus; see
            // showVehicleSuggestion.
            editText_vehicle.setOnFocusChangeListener(onFocusChangeListener);

            saleOrder.setAdapter(new SaleOrderSearchAdapter(getActivity(), saleOrder));

            // agreement and selectedCustomer are instance fields, so these checks pass only when
            // the view is rebuilt on a fragment that already holds them. Type 3 is what the third
            // agreement_type entry is stored as, which is the same entry that shows the checkbox
            // in the type menu.
            if (agreement != null && agreement.getAgreementType() != null && agreement.getAgreementType() == 3) {
                permanentVehicleCheckBox.setVisibility(View.VISIBLE);
            } else {
                permanentVehicleCheckBox.setVisibility(View.GONE);
            }

            // Restores the sale order filter and the tariff card for a customer picked before the
            // view was rebuilt.
            if (selectedCustomer != null) {
                ((SaleOrderSearchAdapter) saleOrder.getAdapter()).setContactId(selectedCustomer.getId());

                loadTariffCardFromCustomer(selectedCustomer);
            }


            // Only customers of contact category 2 get an order reference. They get a sale order
            // picker when sale orders are enabled, and a PO number field otherwise.
            if (selectedCustomer != null && selectedCustomer.getContactCategory() != null && selectedCustomer.getContactCategory() == 2) {
                if (appSettings.isSaleOrderEnabled()) {
                    saleOrderContainer.setVisibility(View.VISIBLE);
                } else {
                    poContainer.setVisibility(View.VISIBLE);
                }
            } else {
                saleOrderContainer.setVisibility(View.GONE);
                poContainer.setVisibility(View.GONE);
            }
        } else {

            // Closing shows the out details read-only and hides the fields that matter only when
            // opening.
            loadOutDetailsForClosing();

            selectedTypeInput.setVisibility(View.GONE);
            makeAndModelInput.setVisibility(View.GONE);
            radioGroup.setVisibility(View.GONE);
            salesPersonInput.setVisibility(View.GONE);
            notesInput.setVisibility(View.GONE);
            addNotesInput.setVisibility(View.GONE);
            // With a number passed in, the field is filled and the lookup starts right away. The
            // adapter is attached after setText, so this text change has no adapter to filter
            // against.
            if (agreementNo != null && agreementNo.length() > 0) {
                editText_agreementNo.setText(agreementNo);
                searchAgreementInBackground();
            }
            editText_agreementNo.setAdapter(new AgreementSearchAdapter(getActivity()));

            // If the user has a branch and either may not view or may not act on other branches'
            // agreements, Branch In is fixed to the user's own branch and made non-editable. The
            // branch is found in the local location table by its id as text.
            AppSettings appSettings = AppUtils.getSettings(getActivity());
            LoginResponse loginResponse = AppUtils.getLoginInfo(getActivity());
            if (loginResponse.getLocationId() != null && (!appSettings.isCanViewOtherBranchAgreements() || !appSettings.isActionsAllowedOnOtherBranchAgreements())) {
                DatabaseManager databaseManager = DatabaseManager.getInstance(getActivity().getApplicationContext());
                ArrayList<VehicleLocation> locations = databaseManager.getVehiclLocations();
                VehicleLocation location = AppUtils.searchLocationById(locations, loginResponse.getLocationId() + "");
                if (location != null) {
                    location_container.getEditText().setText(location.getName() + "");
                    AppUtils.setEditable(location_container.getEditText(), false);
                }
            }
        }

        // When opening, whether the ODO Out can be edited depends on a setting. When closing, the
        // ODO In is always typed by the user.
        setEditable(editText_kms, agreementOperation == AgreementOperation.CLOSE || appSettings.isCanChangeKMOnAgreementOut());

        // Listeners are attached 300 ms after the view is created, so text set before then does
        // not reach the watchers.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                addListener();
            }
        }, 300);
    }

    /**
     * Shows the sale order or PO field for a loaded agreement whose customer has category 2, by
     * the same rule used when opening. It does nothing while no agreement is loaded.
     */
    private void HandlePoAndSaleOrderForClosing() {

        if (agreement == null) return;

        if (agreement.getCustomer() != null && agreement.getCustomer().getContactCategory() != null && agreement.getCustomer().getContactCategory() == 2) {
            if (appSettings.isSaleOrderEnabled()) {
                saleOrderContainer.setVisibility(View.VISIBLE);
            } else {
                poContainer.setVisibility(View.VISIBLE);
            }
        } else {
            saleOrderContainer.setVisibility(View.GONE);
            poContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Attaches the listeners whose callbacks change the selection state. Each item-click listener
     * reads the picked object back from its adapter by position, stores it in the matching field,
     * and hides the keyboard if the field still has focus.
     */
    private void addListener() {
        editText_agreementNo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The drop-down holds only a search summary. getAgreement fetches the full
                // agreement and fills the form from it.
                SearchAgreement selectedAgreement = ((AgreementSearchAdapter) adapterView.getAdapter()).getAgreementAt(i);
                getAgreement(selectedAgreement.getId());


                if (editText_agreementNo.hasFocus()) {
                    AppUtils.hideKeyboardFrom(getActivity(), editText_agreementNo);
                }

            }
        });

        editText_vehicle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                selectedVehicle = ((VehicleSearchAdapter) adapterView.getAdapter()).getVehicleAt(i);
                // Fills ODO, fuel, vehicle type and make from the vehicle; see updateVehicleInfo.
                updateVehicleInfo(selectedVehicle);

                if (editText_vehicle.hasFocus()) {

                    AppUtils.hideKeyboardFrom(getActivity(), editText_vehicle);
                }
            }
        });

        editText_customer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                selectedCustomer = ((AgreementContactSearchAdapter) adapterView.getAdapter()).getContactAt(i);
                // Sets the driver radio and the driver field from the customer's category before
                // the rest of the form reacts.
                updateRadioButtonsState(selectedCustomer);

                // Picking a customer drops any voucher chosen for an earlier customer. Otherwise
                // that voucher would still be sent with the agreement.
                saleOderVoucher = null;
                saleOrder.setText("");
                // Same category rule as in onViewCreated. Switching to a customer outside category
                // 2 hides both order fields again.
                if (selectedCustomer != null && selectedCustomer.getContactCategory() != null && selectedCustomer.getContactCategory() == 2) {
                    if (appSettings.isSaleOrderEnabled()) {
                        saleOrderContainer.setVisibility(View.VISIBLE);
                    } else {
                        poContainer.setVisibility(View.VISIBLE);
                    }

                } else {
                    saleOrderContainer.setVisibility(View.GONE);
                    poContainer.setVisibility(View.GONE);
                }
                ((SaleOrderSearchAdapter) saleOrder.getAdapter()).setContactId(selectedCustomer.getId());

                // Before this call, the sale order search is limited to this customer's orders.
                // This call then uses the customer's own tariff card if it is in the loaded list,
                // and locks the field.
                loadTariffCardFromCustomer(selectedCustomer);

                if (editText_customer.hasFocus()) {

                    AppUtils.hideKeyboardFrom(getActivity(), editText_customer);
                }

            }
        });

        editText_driver.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Stored as the driver only for opening. validateFields rejects it if the field
                // text is later changed away from this name.
                selectedDriver = ((AgreementContactSearchAdapter) adapterView.getAdapter()).getContactAt(i);


                if (editText_driver.hasFocus()) {

                    AppUtils.hideKeyboardFrom(getActivity(), editText_driver);
                }
            }
        });


        editText_additional_driver.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                additionalDriver = ((CustomerStaffSearchAdapter) adapterView.getAdapter()).getContactAt(i);


                if (editText_additional_driver.hasFocus()) {

                    AppUtils.hideKeyboardFrom(getActivity(), editText_additional_driver);
                }
            }
        });

        editText_sales_person.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                salesPerson = ((AgreementContactSearchAdapter) adapterView.getAdapter()).getContactAt(i);


                if (editText_sales_person.hasFocus()) {

                    AppUtils.hideKeyboardFrom(getActivity(), editText_sales_person);
                }
            }
        });

        saleOrder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The voucher is kept only until another customer is picked, which clears it.
                saleOderVoucher = ((SaleOrderSearchAdapter) parent.getAdapter()).getVoucherAt(position);


                if (saleOrder.hasFocus()) {

                    AppUtils.hideKeyboardFrom(getActivity(), saleOrder);
                }
            }
        });

        // Any change of driver kind clears the chosen driver and reconfigures the driver search
        // through setContactTypeId and setCompanyId, then records driverType.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = group.findViewById(checkedId);
                if (radioButton.isChecked()) {

                    // Clearing here stops a driver picked under the previous kind from being
                    // submitted under the new one. validateFields then asks for a driver again.
                    selectedDriver = null;
                    editText_driver.setText("");
                    AgreementContactSearchAdapter adapter = (AgreementContactSearchAdapter) editText_driver.getAdapter();

                    switch (checkedId) {
                        // Second option: driverType 2, with the search restricted to contact type
                        // 1 and to no company.
                        case R.id.radio2:

                            driverType = 2;
                            adapter.setContactTypeId(1);
                            adapter.setCompanyId(null);
                            break;

                        // The first option depends on the customer. For category 1 the customer is
                        // the driver (type 1) and the field is filled. For any other category it
                        // is a corporate driver (type 3) searched within that customer's company,
                        // and the field stays empty for a pick. With no customer yet it is type 1
                        // with an unrestricted search.
                        case R.id.radio1:
                            if (selectedCustomer != null && selectedCustomer.getContactCategory() != null) {
                                if (selectedCustomer.getContactCategory() == 1) {

                                    driverType = 1; //Driver
                                    selectedDriver = selectedCustomer;
                                    editText_driver.setText(selectedDriver.getName());
                                    adapter.setContactTypeId(null);
                                    adapter.setCompanyId(null);
                                } else {
                                    driverType = 3; //Corporate Driver
                                    adapter.setContactTypeId(null);
                                    adapter.setCompanyId(selectedCustomer.getId());
                                }
                            } else {
                                driverType = 1; //Driver
                                adapter.setContactTypeId(null);
                                adapter.setCompanyId(null);
                            }

                            break;
                        // Third option: driverType 4, with an unrestricted search.
                        case R.id.radio3:
                            driverType = 4;
                            adapter.setContactTypeId(null);
                            adapter.setCompanyId(null);
                            break;
                    }

                }
            }
        });

        // The date and time watchers matter only when opening, where they compute the rental
        // length and refresh the tariff cards.
        if (agreementOperation == AgreementOperation.OPEN) {

            date_container.getEditText().addTextChangedListener(dateTextChangeListener);
            rdate_container.getEditText().addTextChangedListener(dateTextChangeListener);
            time_container.getEditText().addTextChangedListener(timeTextChangeListener);
            rtime_container.getEditText().addTextChangedListener(timeTextChangeListener);
        }
    }

    /**
     * Puts the first radio button in the right mode for a newly picked customer and relabels it
     * Self or Corporate. The driver state is also set here directly, because setChecked(true) on a
     * button that is already checked does not raise the group's change callback. A null category
     * changes nothing.
     */
    private void updateRadioButtonsState(Contact selectedCustomer) {
        if (selectedCustomer.getContactCategory() != null) {
            if (selectedCustomer.getContactCategory() == 1) {

                driverType = 1; //Driver
                selectedDriver = selectedCustomer;
                editText_driver.setText(selectedDriver.getName());
                RadioButton radioButton = radioGroup.findViewById(R.id.radio1);
                radioButton.setText(getlocalizeString("Self", "Self"));
                radioButton.setChecked(true);
                ((AgreementContactSearchAdapter) editText_driver.getAdapter()).setContactTypeId(null);
                ((AgreementContactSearchAdapter) editText_driver.getAdapter()).setCompanyId(null);
            } else {
                driverType = 3; //Corporate Driver
                selectedDriver = null;
                editText_driver.setText("");
                RadioButton radioButton = radioGroup.findViewById(R.id.radio1);
                radioButton.setText(getlocalizeString("Corporate", "Corporate"));
                radioButton.setChecked(true);
                ((AgreementContactSearchAdapter) editText_driver.getAdapter()).setContactTypeId(null);
                ((AgreementContactSearchAdapter) editText_driver.getAdapter()).setCompanyId(selectedCustomer.getId());
            }
        }
    }

    /**
     * Looks for the loaded card whose id equals the customer's tariff card id. On a match, that
     * card is selected and shown, and the field is made non-clickable so the popup cannot replace
     * it. Otherwise the field stays clickable and the current choice is kept. This runs both when
     * a customer is picked and after each tariff list reply, so the customer's card is applied
     * whichever of the two arrives last.
     */
    private void loadTariffCardFromCustomer(Contact selectedCustomer) {

        if (selectedCustomer != null && selectedCustomer.getTariffCardId() != null && tariffCards != null) {
            for (TariffCard card : tariffCards) {
                if (card.getId() != null && card.getId().equals(selectedCustomer.getTariffCardId())) {
                    tariffCard = card;
                    tarriffCardInput.getEditText().setText(tariffCard.getName() + "");
                    tarriffCardInput.getEditText().setClickable(false);
                    return;
                }
            }
            tarriffCardInput.getEditText().setClickable(true);
        } else {
            tarriffCardInput.getEditText().setClickable(true);
        }
    }

    /**
     * Sets every hint and label from the localized string table, with the second argument as the
     * default text. It runs before loadOutDetailsForClosing, which then overrides some of these
     * hints for closing.
     */
    private void loadLanguageStrings() {
        AppUtils.setTextHint(agreementNo_container, getlocalizeString("AgreementNo", "Agreement No"));
        AppUtils.setTextHint(date_container, getlocalizeString("Date", "Date"));
        AppUtils.setTextHint(time_container, getlocalizeString("Time", "Time"));
        AppUtils.setTextHint(rdate_container, getlocalizeString("ReturnDate", "Return Date"));
        AppUtils.setTextHint(rtime_container, getlocalizeString("Time", "Time"));
        AppUtils.setTextHint(vehicleContainer, getlocalizeString("Vehicle", "Vehicle"));
        AppUtils.setTextHint(fuel_container, getlocalizeString("FuelLevel", "Fuel Level"));
        AppUtils.setTextHint(km_container, getlocalizeString("KMs", "ODO"));
        AppUtils.setTextHint(customerContainer, getlocalizeString("Customer", "Customer"));
        AppUtils.setTextHint(driverContainer, getlocalizeString("Driver", "Driver"));
        AppUtils.setTextHint(addDriverContainer, getlocalizeString("AdditionalDriver", "Additional Driver"));
        AppUtils.setTextHint(fuelOutContainer, getlocalizeString("FuelLevelOut", "Fuel Level Out"));
        AppUtils.setTextHint(kmOutContainer, getlocalizeString("KMOut", "ODO Out"));
        AppUtils.setTextHint(location_container, getlocalizeString("BranchIn", "Branch In"));
        AppUtils.setText(btnNext, getlocalizeString("Next", "Next"));

        AppUtils.setTextHint(agreemenTypeInput, getlocalizeString("Type", "Agreement Type"));
        permanentVehicleCheckBox.setText("" + getlocalizeString("PermanentVehicle", "Permanent Vehicle"));
        AppUtils.setTextHint(selectedTypeInput, getlocalizeString("Selected", "Selected") + " " + getlocalizeString("VehicleType", "Vehicle Type"));
        AppUtils.setTextHint(makeAndModelInput, getlocalizeString("MakeAndModel", "Make and Model"));

        AppUtils.setTextHint(saleOrderContainer, getlocalizeString("SaleOrder", "Sale Order"));
        AppUtils.setTextHint(tarriffCardInput, getlocalizeString("TariffCard", "Tariff Card"));

        AppUtils.setTextHint(poContainer, getlocalizeString("PONo", "PO No"));
        AppUtils.setTextHint(salesPersonInput, getlocalizeString("SalesPerson", "Sales Person"));
        AppUtils.setTextHint(addNotesInput, getlocalizeString("AdditionalNotes", "Additional Notes"));
        AppUtils.setTextHint(notesInput, getlocalizeString("NotesRental", "Notes"));
    }

    /**
     * Turns the form into the closing layout. The out details and the agreement number search are
     * shown, the fields copied from the agreement are made non-editable, and the fuel and ODO
     * hints switch to the In wording.
     */
    private void loadOutDetailsForClosing() {
        // In closing mode these fields are not editable but still send clicks to onClick. Only the
        // location field opens a picker there.
        editText_vehicle.setOnClickListener(this);
        editText_customer.setOnClickListener(this);
        editText_driver.setOnClickListener(this);
        location_container.getEditText().setOnClickListener(this);

        outDetail_container.setVisibility(View.VISIBLE);
        agreementNo_container.setVisibility(View.VISIBLE);
        DatabaseManager databaseManager = DatabaseManager.getInstance(getActivity().getApplicationContext());
        ArrayList<VehicleLocation> locations = databaseManager.getVehiclLocations();
        // Branch In appears only when there is more than one location. With exactly one,
        // isValidLocationSelected picks it without any input.
        if (locations.size() > 1) {
            location_container.setVisibility(View.VISIBLE);
        }

        // These fields only display the loaded agreement while closing.
        AppUtils.setEditable(agreemenTypeInput.getEditText(), false);
        AppUtils.setEditable(editText_vehicle, false);
        AppUtils.setEditable(editText_customer, false);
        AppUtils.setEditable(editText_driver, false);
        AppUtils.setEditable(editText_additional_driver, false);
        AppUtils.setEditable(editText_date, false);
        AppUtils.setEditable(editText_time, false);
        AppUtils.setEditable(saleOrder, false);
        AppUtils.setEditable(poContainer.getEditText(), false);

        AppUtils.setTextHint(fuel_container, getlocalizeString("FuelLevelIn", "Fuel Level In"));
        AppUtils.setTextHint(km_container, getlocalizeString("KMIn", "ODO In"));
        AppUtils.setTextHint(date_container, getlocalizeString("Date", "Date"));
        AppUtils.setTextHint(time_container, getlocalizeString("Time", "Time"));

    }


    /**
     * Runs after either date field changes. The figures come from calendar and rcalendar, not from
     * the field text.
     */
    TextWatcher dateTextChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // With both dates set, the rental length is shown and, if the tariff field is visible,
            // cards valid for that range are fetched.
            if (editText_date.getText().toString().length() > 0 && rdate_container.getEditText().getText().toString().length() > 0) {
                daysAndHoursLayout.setVisibility(View.VISIBLE);
                totalDaysInput.getEditText().setText(Util.getDateDiffInDays(calendar.getTime(), rcalendar.getTime()) + "");
                hoursInput.getEditText().setText(Util.getDateDiffInHour(calendar.getTime(), rcalendar.getTime()) + "");
                if (tarriffCardInput.getVisibility() == View.VISIBLE)
                    getTariffCardsInBackground(getSelectedDateAndTime(calendar), getSelectedDateAndTime(rcalendar));
            } else if (editText_date.getText().toString().length() > 0 && tarriffCardInput.getVisibility() == View.VISIBLE) {
                // With only the out date set, cards are fetched from that start with no end date.
                getTariffCardsInBackground(getSelectedDateAndTime(calendar), null);
            }

        }
    };

    /**
     * Recomputes the rental length when a time changes but does not refetch tariff cards. Because
     * showDatePicker also writes the time field, picking a date fires both watchers.
     */
    TextWatcher timeTextChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editText_date.getText().toString().length() > 0 && rdate_container.getEditText().getText().toString().length() > 0) {
                daysAndHoursLayout.setVisibility(View.VISIBLE);
                totalDaysInput.getEditText().setText(Util.getDateDiffInDays(calendar.getTime(), rcalendar.getTime()) + "");
                hoursInput.getEditText().setText(Util.getDateDiffInHour(calendar.getTime(), rcalendar.getTime()) + "");
            }

        }
    };

    /**
     * Used only on the vehicle field.
     */
    View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            AutoCompleteTextView tv = (AutoCompleteTextView) view;

            if (hasFocus) {
                // Gaining focus while empty opens the suggestion list after 400 ms.
                if (tv.getText().length() < 1) showVehicleSuggestion(tv, 400);
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Ignores any click within 500 ms of the last accepted one, so a double tap cannot, for
        // example, send two requests from Next.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 500L)
            return;
        mLastClickTime = SystemClock.elapsedRealtime();
        switch (v.getId()) {

            case R.id.tariff_card:
                // The chosen title is matched back to a card by name and the first match wins. If
                // none matches, tariffCard keeps its old value while the field shows the new
                // title.
                AppUtils.showTariffCardList(tarriffCardInput.getEditText(), tariffCards, getActivity(), new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        tarriffCardInput.getEditText().setText("" + item.getTitle());
                        for (TariffCard card : tariffCards) {
                            if (card.getName().equals(item.getTitle())) {
                                tariffCard = card;
                                break;
                            }
                        }

                        return true;
                    }
                });
                break;
            case R.id.action_next:

                // Nothing further happens unless every check in validateFields passes.
                if (!validateFields()) return;

                // With the KM confirmation setting on while closing, the ODO difference is shown
                // first, and only Confirm goes on to fillAgreementDataForClosing.
                if (appSettings.isKMConfirmationPopupOnCheckInEnabled() && agreementOperation == AgreementOperation.CLOSE) {

                    try {
                        // For example, ODO In 12500 and ODO Out 12380 show a difference of 120.0.
                        // If either value fails to parse, the exception is printed and no dialog
                        // appears.
                        float kmDifference = Float.valueOf(editText_kms.getText().toString()) - Float.valueOf(edt_km_out.getText().toString());

                        AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(getlocalizeString("PleaseVerifyKMs", "Please Verify KMs"), getlocalizeString("KMsDifference", "KMs Difference") + ": " + kmDifference, getlocalizeString("confirm", "Confirm"), getlocalizeString("cancel", "Cancel"));

                        alertDialogFragment.setButtonsClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        fillAgreementDataForClosing();
                                        break;
                                }

                            }
                        });
                        alertDialogFragment.show(getFragmentManager(), "confirmationAlert");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Opening builds the agreement and then requests its tariff. loadTarrif reads the
                // agreement just built, so this order is needed.
                if (agreementOperation == AgreementOperation.OPEN) {
                    fillAgreementDataForOpening();
                    loadTarrif();
                } else {

                    // Closing goes straight to the charges only when the confirmation dialog is
                    // off, because the dialog's Confirm button handles the other case.
                    if (!appSettings.isKMConfirmationPopupOnCheckInEnabled()) {
                        fillAgreementDataForClosing();
                    }
                }
                break;

            case R.id.agreement_type:

                AppUtils.showOptionsList(agreemenTypeInput.getEditText(), getResources().getStringArray(R.array.agreement_type), getActivity(), new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        agreemenTypeInput.getEditText().setText("" + item.getTitle());
                        // The third entry shows the permanent vehicle checkbox. Stored as index 2
                        // plus 1, it becomes agreement type 3, the same value onViewCreated
                        // checks.
                        if (item.getTitle().toString().equalsIgnoreCase(getResources().getStringArray(R.array.agreement_type)[2])) {
                            permanentVehicleCheckBox.setVisibility(View.VISIBLE);
                        } else {
                            permanentVehicleCheckBox.setVisibility(View.GONE);
                        }
                        return true;
                    }
                });

                break;

            // The out date and time edit calendar, and the return date and time edit rcalendar.
            case R.id.date:
                showDatePicker(editText_date, editText_time, calendar);

                break;
            case R.id.return_date:
                showDatePicker(rdate_container.getEditText(), rtime_container.getEditText(), rcalendar);
                break;

            case R.id.time:
                showTimePicker(editText_time, calendar);

                break;
            case R.id.return_time:
                showTimePicker(rtime_container.getEditText(), rcalendar);

                break;
            // Fuel is chosen from the fixed fuel_levels list. Its position becomes the level in
            // eighths when saved.
            case R.id.fuel:
                AppUtils.showOptionsList(editText_fuel_level, getResources().getStringArray(R.array.fuel_levels), getActivity());

                break;
            // Lists the locations from the local database for Branch In.
            case R.id.location:
                DatabaseManager databaseManager = DatabaseManager.getInstance(getActivity().getApplicationContext());
                ArrayList<VehicleLocation> locations = databaseManager.getVehiclLocations();
                AppUtils.showVehicleLocationList(location_container.getEditText(), locations, getActivity());

                break;

        }
    }

    /**
     * Fetches the full agreement by id, with vehicle, movements, customer, drivers and charges
     * included, stores it in agreement and fills the form through populateData. Server error
     * messages are shown as a toast, and transport failures go to a snackbar.
     */
    private void getAgreement(int id) {
        AgreementRequest request = new AgreementRequest();
        request.setIncludeVehicle(true);
        request.setIncludeMovements(true);
        request.setIncludeCustomer(true);
        request.setIncludeDriver(true);
        request.setIncludeAdditionalDriver(true);
        request.setIncludeCharges(true);
        request.setId(id);
        // The request object is built before this check, but nothing is sent without an activity,
        // which the auth token lookup needs.
        if (getActivity() == null) return;
        Call<WebResponse<Agreement>> call = WebServiceFactory.getInstance().getAgreementById(request, AppUtils.getAuthToken(getActivity()));

        showProgress();
        call.enqueue(new Callback<WebResponse<Agreement>>() {
            @Override
            public void onResponse(Call<WebResponse<Agreement>> call, Response<WebResponse<Agreement>> response) {

                hideProgress();
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().isSuccess()) {
                        // Each successful lookup replaces the previously loaded agreement, and
                        // this object is the one fillAgreementDataForClosing later edits.
                        agreement = response.body().getResult();
                        if (agreement != null) {
                            populateData(agreement);
                        }
                    } else {
                        AppUtils.showToastMessage("" + response.body().getError().getMessage(), getActivity());
                    }
                } else {
                    // For a non-2xx reply, the parsed server message is shown if there is one, and
                    // the localized default otherwise.
                    String msgError = getlocalizeString("AgreementError", "Error in getting Agreement");
                    APIError error = ErrorUtils.parseError(response);
                    String errorAlert = error != null && error.message() != null ? error.message() : msgError;
                    AppUtils.showToastMessage(errorAlert, getActivity());

                }
            }

            @Override
            public void onFailure(Call<WebResponse<Agreement>> call, Throwable t) {

                hideProgress();
                AppUtils.showMessage("Error: " + t.getMessage(), btnNext, Snackbar.LENGTH_LONG);

            }
        });
    }

    /**
     * Copies a loaded agreement into the form. Vehicle, type, contacts, PO number and sale order
     * are filled where present, and date, ODO, fuel and branch come from the movements.
     */
    private void populateData(Agreement agreement) {
        if (agreement.getVehicle() != null) {
            editText_vehicle.setText("" + agreement.getVehicle().getPlateNo());
        }
        if (agreement.getAgreementType() != null) {
            // Agreement types are stored starting at 1, so type 1 shows entry 0. A type of 0 or
            // less is skipped.
            int index = agreement.getAgreementType() - 1;
            if (index > -1) {
                agreemenTypeInput.getEditText().setText(getResources().getStringArray(R.array.agreement_type)[index]);
            }
        }
        if (agreement.getMovements() != null && agreement.getMovements().size() > 0) {

            // Only the last movement is used; its out detail fills the out values and its in
            // detail fills the In values.
            MovementInfo movement = agreement.getMovements().get(agreement.getMovements().size() - 1);
            if (movement.getOutDetail() != null) {
                String datetime = movement.getOutDetail().getDateTime();
                editText_date.setText(Util.getDatetime(datetime, "yyyy-MM-dd"));
                editText_time.setText(Util.getDatetime(datetime, "HH:mm"));
                edt_km_out.setText(movement.getOutDetail().getKm() + "");
                // Fuel is stored as a fraction and shown in eighths by truncation. For example,
                // 0.5 gives index 4 and 0.3 gives 2 (2.4 cut down). An index outside the array
                // leaves the field as it was.
                int index = (int) (movement.getOutDetail().getFuelLevel() * 8);
                String[] array = getResources().getStringArray(R.array.fuel_levels);
                if (index > -1 && index < array.length) {
                    edt_fuel_out.setText(array[index] + "");
                }
            }

            if (movement.getInDetail() != null) {
                // An ODO In of 0 counts as not yet recorded and leaves the field for the user to
                // fill.
                if (movement.getInDetail().getKm() > 0.0f) {
                    editText_kms.setText(movement.getInDetail().getKm() + "");
                }

                // Same eighths mapping as the out fuel, applied to Fuel In.
                int index = (int) (movement.getInDetail().getFuelLevel() * 8);
                String[] array = getResources().getStringArray(R.array.fuel_levels);
                if (index > -1 && index < array.length) {
                    editText_fuel_level.setText(array[index] + "");
                }
                // A location id of 0 or less leaves Branch In untouched.
                if (movement.getInDetail_LocationId() > 0) {
                    updateLocationInfo(movement.getInDetail_LocationId() + "");
                }
            }
            // When closing, the return date and time default to the time held in calendar; opening
            // clears them instead.
            if (agreementOperation == AgreementOperation.CLOSE) {
                rdate_container.getEditText().setText(Util.getStringFromDate(calendar.getTime(), "yyyy-MM-dd"));
                rtime_container.getEditText().setText(Util.getStringFromDate(calendar.getTime(), "HH:mm"));
            } else {
                rdate_container.getEditText().setText("");
                rtime_container.getEditText().setText("");
            }
        }
        if (agreement.getCustomer() != null) {
            editText_customer.setText("" + agreement.getCustomer().getName());
        }
        if (agreement.getDriver() != null) {
            editText_driver.setText("" + agreement.getDriver().getName());
        }
        if (agreement.getAdditionalDriver() != null) {
            editText_additional_driver.setText("" + agreement.getAdditionalDriver().getName());
        }
        if (agreement.getPoNo() != null && agreement.getPoNo().length() > 0) {
            poContainer.getEditText().setText("" + agreement.getPoNo());
        }
        // The sale order appears by voucher number only. saleOderVoucher is not set from it.
        if (agreement.getSaleOrder() != null) {
            saleOrder.setText("" + agreement.getSaleOrder().getVoucherNo());
        }
    }

    /**
     * Looks the id up in the local location table. An unknown id leaves both selectedLocation and
     * the field unchanged.
     */
    protected void updateLocationInfo(String locationId) {
        if (locationId != null) {
            DatabaseManager databaseManager = DatabaseManager.getInstance(getActivity().getApplicationContext());
            VehicleLocation location = databaseManager.getLocationByID(locationId + "");
            if (location != null) {
                selectedLocation = location;
                location_container.getEditText().setText(location.getName() + "");
            }
        }
    }

    /**
     * Asks the server for the tariff of the agreement just built. It sends the start and end
     * dates, the agreement type, both drivers, the vehicle's tariff group and the chosen card,
     * with a culture header carrying the current language name.
     */
    private void loadTarrif() {
        AgreementTarrifRequest request = new AgreementTarrifRequest();
        // Requires agreement and selectedVehicle to be set, which Next guarantees by calling
        // fillAgreementDataForOpening right before this method.
        request.setStartDateTime(agreement.getStartDate());
        request.setReturnDateTime(agreement.getEndDate());
        request.setDriver(selectedDriver);
        request.setTariffGroupId(selectedVehicle.getTariffGroupId());
        // The default card has a null id, so choosing it sends no card id.
        if (tariffCard != null && tariffCard.getId() != null)
            request.setTariffCardId((long) tariffCard.getId().intValue());
        if (agreement.getAgreementType() != null) {
            request.setAgreementType(agreement.getAgreementType().longValue());
        }
        // The additional driver is optional and is sent only when one was picked.
        if (additionalDriver != null)
            request.setAdditionalDriver(additionalDriver);

        Call<WebResponse<Agreement>> call = WebServiceFactory.getInstance().getAgreementWithTariff(request, AppUtils.getAuthToken(getActivity()), "Abp.Localization.CultureName=" + AppUtils.getCurrentLanguage(getActivity()).getName());
        showProgress();
        call.enqueue(new Callback<WebResponse<Agreement>>() {
            @Override
            public void onResponse(Call<WebResponse<Agreement>> call, Response<WebResponse<Agreement>> response) {

                hideProgress();

                if (response.isSuccessful() && response.body() != null) {

                    if (response.body().isSuccess()) {

                        // Only category, charges, tax percent, tax and total charges are copied
                        // from the reply. The rest of the locally built agreement is kept for
                        // OpenAgreementChargesFragment.
                        agreement.setAgreementCategory(response.body().getResult().getAgreementCategory());
                        agreement.setCharges(response.body().getResult().getCharges());
                        agreement.setTaxPercent(response.body().getResult().getTaxPercent());
                        agreement.setTax(response.body().getResult().getTax());
                        agreement.setTotalCharges(response.body().getResult().getTotalCharges());
                        OpenAgreementChargesFragment fragment = OpenAgreementChargesFragment.newInstance(agreement);
                        addFragment(fragment, fragment.getClass().getName());

                    } else {
                        // Shows the server's error message joined directly to its details text.
                        AppUtils.showMessage(response.body().getError().getMessage() + response.body().getError().getDetails(), btnNext, Snackbar.LENGTH_LONG);

                    }
                } else {
                    String msgError = AppUtils.getLocalizeString(getActivity(), "InternalServerError", "Internal server error!");
                    APIError error = ErrorUtils.parseError(response);
                    String errorAlert = error != null && error.message() != null ? error.message() : msgError;
                    AppUtils.showMessage(errorAlert + "", btnNext, Snackbar.LENGTH_LONG);
                }
            }

            @Override
            public void onFailure(Call<WebResponse<Agreement>> call, Throwable t) {
                hideProgress();
                t.printStackTrace();
                AppUtils.showMessage(t.getMessage() + "", btnNext, Snackbar.LENGTH_LONG);
            }
        });
    }

    /**
     * Runs the adapter's filter with the constraint suggest. Once filtering finishes, the
     * drop-down opens after afterMilis milliseconds, so it shows the filtered list. The field's
     * adapter must be a VehicleSearchAdapter.
     */
    public void showVehicleSuggestion(final AutoCompleteTextView tv, int afterMilis) {

        Filter.FilterListener listener = new Filter.FilterListener() {
            public void onFilterComplete(int count) {

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tv.showDropDown();
                    }
                }, afterMilis); // duration delayed

            }
        };

        VehicleSearchAdapter adapter = (VehicleSearchAdapter) tv.getAdapter();
        adapter.getFilter().filter("suggest", listener);
    }


    /**
     * Opens the date dialog seeded from the given calendar. On confirm, it writes the new day,
     * month and year into that calendar and keeps its time of day.
     */
    private void showDatePicker(final EditText editText, final EditText editTextTime, final Calendar calendar) {
        DatePicker datepiker = new DatePicker();
        final Bundle args = new Bundle();
        args.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));
        args.putInt("month", calendar.get(Calendar.MONTH));
        args.putInt("year", calendar.get(Calendar.YEAR));

        datepiker.setArguments(args);
        datepiker.setCallBack(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(android.widget.DatePicker view, int year, int month, int dayOfMonth) {
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.YEAR, year);
                Date date = calendar.getTime();
                String strDate = new SimpleDateFormat("yyyy-MM-dd").format(date);
                editText.setText("" + strDate);

                // The paired time field is rewritten too, so a time is filled even if the user
                // never opens the time picker. For example, a calendar at 14:05 shows 2:05 PM.
                date = calendar.getTime();
                strDate = new SimpleDateFormat("h:mm a").format(date);
                editTextTime.setText(strDate);
            }
        });
        datepiker.show(getActivity().getSupportFragmentManager(), "DatePicker");
    }

    /**
     * Seeds the dialog with the calendar's 24-hour time. On confirm, it sets the hour and minute
     * on that calendar, leaving the date and seconds as they were, and shows the time as h:mm a.
     */
    private void showTimePicker(final EditText editText, final Calendar calendar) {
        TimePicker timePicker = new TimePicker();
        Bundle args = new Bundle();
        args.putInt("hours", calendar.get(Calendar.HOUR_OF_DAY));
        args.putInt("minutes", calendar.get(Calendar.MINUTE));
        timePicker.setArguments(args);
        timePicker.setCallBack(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(android.widget.TimePicker view, int hourOfDay, int minute) {

                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                Date date = calendar.getTime();
                String strTime = new SimpleDateFormat("h:mm a").format(date);
                editText.setText(strTime);
            }
        });
        timePicker.show(getActivity().getSupportFragmentManager(), "TimePicker");
    }

    /**
     * Fills ODO, vehicle type, make and model, and fuel level from a picked vehicle. Fuel uses the
     * same eighths mapping as populateData, and a level outside the list leaves the field
     * unchanged. A null vehicle changes nothing.
     */
    protected void updateVehicleInfo(Vehicle vehicle) {
        if (vehicle != null) {
            editText_kms.setText("" + vehicle.getkMs());
            TariffGroup group = vehicle.getTariffGroup();
            if (group != null) {
                selectedTypeInput.getEditText().setText(group.getNormalizedTitle());
            }

            makeAndModelInput.getEditText().setText(vehicle.getMake() + " " + vehicle.getModel());

            int index = (int) (vehicle.getFuelLevel() * 8);
            String[] array = getResources().getStringArray(R.array.fuel_levels);
            if (index > -1 && index < array.length) {
                editText_fuel_level.setText(array[index] + "");
            }
        }

    }

    /**
     * Runs the checks in order and stops at the first failure, showing its message in a snackbar
     * under Next. Later steps rely on what passes here: for opening, the selected vehicle,
     * customer and driver are non-null, and for closing, selectedLocation is set.
     */
    private boolean validateFields() {
        if (editText_date.getText().toString().length() < 1 || editText_time.getText().toString().length() < 1) {

            AppUtils.showMessage(getlocalizeString("DatetimeValidateMsg", "Please select Date and Time"), btnNext, Snackbar.LENGTH_SHORT);
            return false;
        }
        // Closing needs a return date and time. Opening allows the return date to be left out.
        if (agreementOperation == AgreementOperation.CLOSE && (rdate_container.getEditText().getText().toString().length() < 1 || rtime_container.getEditText().getText().toString().length() < 1)) {
            AppUtils.showMessage(getlocalizeString("RdatetimeValidateMsg", "Please select Return Date and Time"), btnNext, Snackbar.LENGTH_SHORT);
            return false;
        }

        // Both dates are parsed with the yyyy-MM-dd pattern, so only their day parts are compared.
        if (agreementOperation == AgreementOperation.OPEN && rdate_container.getEditText().getText().toString().length() > 0 && Util.getDateDiffInDays(editText_date.getText().toString(), rdate_container.getEditText().getText().toString(), "yyyy-MM-dd", false) < 0) {
            AppUtils.showMessage(getlocalizeString("RdateValidateError", "Return Date can't be less than Date Out"), btnNext, Snackbar.LENGTH_SHORT);
            return false;
        }

        // For closing, the same day-level check applies to the return date.
        if (agreementOperation == AgreementOperation.CLOSE && Util.getDateDiffInDays(editText_date.getText().toString(), rdate_container.getEditText().getText().toString(), "yyyy-MM-dd", false) < 0) {
            AppUtils.showMessage(getlocalizeString("RdateValidateError", "Return Date can't be less than Date Out"), btnNext, Snackbar.LENGTH_SHORT);
            return false;
        }

        // Comparing the field with the picked plate, ignoring case, catches text edited after the
        // pick. The customer and driver checks follow the same pattern.
        if (agreementOperation == AgreementOperation.OPEN && (selectedVehicle == null || !editText_vehicle.getText().toString().equalsIgnoreCase(selectedVehicle.getPlateNo()))) {
            AppUtils.showMessage(getlocalizeString("VehicleValidateMsg", "Please select Vehicle"), btnNext, Snackbar.LENGTH_SHORT);
            return false;
        }

        if (agreementOperation == AgreementOperation.OPEN && (selectedCustomer == null || !editText_customer.getText().toString().equalsIgnoreCase(selectedCustomer.getName()))) {
            AppUtils.showMessage(getlocalizeString("CustomerValidateMsg", "Please select Customer"), btnNext, Snackbar.LENGTH_SHORT);
            return false;
        }

        // A sale order is required only when the setting forbids opening without one and the field
        // is shown. Both the text and a picked voucher must then be present.
        if (agreementOperation == AgreementOperation.OPEN && !appSettings.isCanOpenAgreementWithoutSaleOrder() && saleOrderContainer.getVisibility() == View.VISIBLE && (saleOrderContainer.getEditText().getText().toString().length() < 1 || saleOderVoucher == null)) {

            AppUtils.showMessage(getlocalizeString("SaleOrderValidationMsg", "Please select SaleOrder"), btnNext, Snackbar.LENGTH_SHORT);
            return false;
        }

        if (agreementOperation == AgreementOperation.OPEN && (selectedDriver == null || !editText_driver.getText().toString().equalsIgnoreCase(selectedDriver.getName()))) {
            AppUtils.showMessage(getlocalizeString("DriverValidationMsg", "Please select Driver"), btnNext, Snackbar.LENGTH_SHORT);
            return false;
        }

        // Fuel and ODO are required for both operations.
        if (editText_fuel_level.getText().toString().length() < 1) {
            AppUtils.showMessage(getlocalizeString("FuelValidateMsg", "Please select Fuel Level"), btnNext, Snackbar.LENGTH_SHORT);
            return false;
        }

        if (editText_kms.getText().toString().length() < 1) {
            AppUtils.showMessage(getlocalizeString("OdoValidateMsg", "Please enter ODO value"), btnNext, Snackbar.LENGTH_SHORT);
            return false;
        }

        // ODO In below ODO Out is rejected. For example, Out 12380 with In 12300 fails.
        if (agreementOperation == AgreementOperation.CLOSE && Float.parseFloat(edt_km_out.getText().toString()) > Float.parseFloat(editText_kms.getText().toString())) {
            AppUtils.showMessage(getlocalizeString("OdoValidateError", "ODO In value can't be less than ODO Out"), btnNext, Snackbar.LENGTH_SHORT);
            return false;
        }

        // This call also stores the chosen branch in selectedLocation for
        // fillAgreementDataForClosing.
        if (agreementOperation == AgreementOperation.CLOSE && !isValidLocationSelected()) {
            AppUtils.showMessage(getlocalizeString("LocationValidateMsg", "Location is not selected Or invalid"), btnNext, Snackbar.LENGTH_SHORT);
            return false;
        }

        // With the zero-KM setting on, equal ODO In and ODO Out (for example both 12380) block
        // closing.
        if (agreementOperation == AgreementOperation.CLOSE && appSettings.isDontAllowCheckInWith0km() && Float.valueOf(editText_kms.getText().toString()) - Float.valueOf(edt_km_out.getText().toString()) == 0) {
            AppUtils.showMessage("Can not close with 0 KMs ", btnNext, Snackbar.LENGTH_LONG);
            return false;
        }

        return true;
    }

    /**
     * With exactly one location, that location is selected whatever the field says. Otherwise the
     * field must hold text that AppUtils.searchLocation matches, and selectedLocation becomes that
     * match or null.
     */
    protected boolean isValidLocationSelected() {
        DatabaseManager databaseManager = DatabaseManager.getInstance(getActivity().getApplicationContext());
        ArrayList<VehicleLocation> locations = databaseManager.getVehiclLocations();
        if (locations.size() == 1) {
            selectedLocation = locations.get(0);
            return true;
        } else {
            if (location_container.getEditText().getText().length() < 1)
                return false;
            selectedLocation = AppUtils.searchLocation(locations, location_container.getEditText().getText().toString());
            return selectedLocation != null;
        }
    }

    /**
     * Builds a new Agreement from the form, replacing any earlier one. It holds one movement whose
     * out detail carries the typed ODO, the fuel level and the out date-time. It also carries the
     * picked contacts, vehicle, optional tariff card, sale order, PO number, sales person, notes
     * and dates. The selected customer, driver and vehicle must be non-null, which validateFields
     * checks.
     */
    private void fillAgreementDataForOpening() {

        agreement = new Agreement();
        // A driverType of 0 means no driver kind was chosen, and it is not sent.
        if (driverType > 0) {
            agreement.setDriverType(driverType);
        }
        agreement.setTaxPercent(taxPercentage);
        ArrayList<MovementInfo> list = new ArrayList<>();
        MovementInfo info = new MovementInfo();
        OperationInfo operationInfo = new OperationInfo();
        list.add(info);
        info.setOutDetail(operationInfo);
        operationInfo.setKm(Float.parseFloat(editText_kms.getText().toString()));
        // The fuel position becomes a fraction in eighths, the reverse of populateData: index 4
        // becomes 0.5. Text not found in the list leaves the level unset.
        int index = AppUtils.getIndexOf(getResources().getStringArray(R.array.fuel_levels), editText_fuel_level.getText().toString());
        if (index > -1) {
            operationInfo.setFuelLevel(index / 8.0f);
        }
        operationInfo.setDateTime(getSelectedDateAndTime(calendar));

        agreement.setMovements(list);

        // The type is stored as its list position plus 1.
        index = AppUtils.getIndexOf(getResources().getStringArray(R.array.agreement_type), agreemenTypeInput.getEditText().getText().toString());
        if (index > -1) {
            agreement.setAgreementType(index + 1);
        }
        agreement.setCustomerId(selectedCustomer.getId());
        agreement.setCustomer(selectedCustomer);
        agreement.setDriverId(selectedDriver.getId());
        agreement.setManualAgreementNo(null);
        // The default card has a null id and is not recorded.
        if (tariffCard != null && tariffCard.getId() != null)
            agreement.setTempTariffCardId(tariffCard.getId());
        if (saleOderVoucher != null) {
            agreement.setSaleOrderId((int) saleOderVoucher.getId());
            agreement.setSaleOrder(saleOderVoucher);
        }
        // The PO number is sent only while its field is visible, which happens for category 2
        // customers when sale orders are off.
        if (poContainer.getVisibility() == View.VISIBLE)
            agreement.setPoNo("" + poContainer.getEditText().getText().toString());
        if (salesPerson != null) {
            agreement.setSalesPerson(salesPerson);
            agreement.setSalesPersonId(salesPerson.getId());
        }
        // The permanent flag is set only while the checkbox is visible. A box checked under the
        // third type and then hidden by choosing another type is ignored.
        if (permanentVehicleCheckBox.getVisibility() == View.VISIBLE) {
            agreement.setPermanentVehicle(permanentVehicleCheckBox.isChecked());
        }
        agreement.setNotes(notesInput.getEditText().getText().toString());
        agreement.setNotes2(addNotesInput.getEditText().getText().toString());
        agreement.setVehicleId(selectedVehicle.getId());
        // Dates are sent as UTC text from getSelectedDateAndTime. The end date stays unset when no
        // return date was picked.
        agreement.setStartDate(getSelectedDateAndTime(calendar));
        if (rdate_container.getEditText().getText().length() > 0)
            agreement.setEndDate(getSelectedDateAndTime(rcalendar));
        agreement.setId(0);
        agreement.setStatus(1);
        agreement.setVehicle(selectedVehicle);
        if (additionalDriver != null) {
            agreement.setAdditionalDriverId(additionalDriver.getId());
            agreement.setAdditionalDriver(additionalDriver);
        }
    }


    /**
     * Writes the check-in values into the last movement of the loaded agreement, marks the
     * agreement for closing and asks the server for charges.
     */
    private void fillAgreementDataForClosing() {

        MovementInfo info = null;
        OperationInfo operationInfo = null;
        // With no movements, or a last movement without an in detail, only the operation flag is
        // set before the charge request.
        if (agreement.getMovements() != null && agreement.getMovements().size() > 0) {
            info = agreement.getMovements().get(agreement.getMovements().size() - 1);
        }
        if (info != null) {
            operationInfo = info.getInDetail();
            // selectedLocation was set by isValidLocationSelected during validation. Its id is
            // parsed into the integer that the movement stores.
            info.setInDetail_LocationId(Integer.parseInt(selectedLocation.getId()));
        }

        // The ODO In, the fuel in eighths and the return date-time from rcalendar go into the
        // movement's in detail.
        if (operationInfo != null) {
            operationInfo.setKm(Float.parseFloat(editText_kms.getText().toString()));
            int index = AppUtils.getIndexOf(getResources().getStringArray(R.array.fuel_levels), editText_fuel_level.getText().toString());
            if (index > -1) {
                operationInfo.setFuelLevel(index / 8.0f);
            }
            operationInfo.setDateTime(getSelectedDateAndTime(rcalendar));
        }
        // The operation flag travels with the agreement to the charge calculation and to
        // CloseAgreementChargesFragment.
        agreement.setAgreementOperation(AgreementOperation.CLOSE);
        calculateAgreementCharges();
    }

    /**
     * Formats the calendar's instant as yyyy-MM-dd'T'HH:mm:ss in UTC, without a zone suffix.
     */
    private String getSelectedDateAndTime(Calendar calendar) {
        Date date = calendar.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // Because of this, a local 14:00 on a device four hours ahead of UTC is written as 10:00.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(date);
    }

    /**
     * Sends the whole agreement for charge calculation.
     */
    private void calculateAgreementCharges() {
        Call<WebResponse<Agreement>> call = WebServiceFactory.getInstance().calculateAgreementCharges(agreement, AppUtils.getAuthToken(getActivity()));
        showProgress();
        call.enqueue(new Callback<WebResponse<Agreement>>() {
            @Override
            public void onResponse(Call<WebResponse<Agreement>> call, Response<WebResponse<Agreement>> response) {
                hideProgress();
                // The charges screen opens only on a successful result. On any failure the user
                // stays on this form and is shown the error.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // Only the charges and the discount are copied back before
                    // CloseAgreementChargesFragment is pushed.
                    agreement.setCharges(response.body().getResult().getCharges());
                    agreement.setDiscount(response.body().getResult().getDiscount());
                    CloseAgreementChargesFragment fragment = CloseAgreementChargesFragment.newInstance(agreement);
                    addFragment(fragment, fragment.getClass().getName());
                } else if (response.isSuccessful() && response.body() != null) {
                    AppUtils.showMessage(response.body().getError().getMessage() + response.body().getError().getDetails(), btnNext, Snackbar.LENGTH_LONG);
                } else {
                    String msgError = AppUtils.getLocalizeString(getActivity(), "InternalServerError", "Internal server error!");
                    APIError error = ErrorUtils.parseError(response);
                    String errorAlert = error != null && error.message() != null ? error.message() : msgError;
                    AppUtils.showMessage(errorAlert + "", btnNext, Snackbar.LENGTH_LONG);
                }
            }

            @Override
            public void onFailure(Call<WebResponse<Agreement>> call, Throwable t) {
                hideProgress();
                AppUtils.showMessage(t.getMessage() + "", btnNext, Snackbar.LENGTH_LONG);
            }
        });
    }

    /**
     * Looks the agreement up by the number passed in. No progress is shown, and failures or empty
     * results leave the form as it is.
     */
    private void searchAgreementInBackground() {
        AgreementRequest request = new AgreementRequest();
        request.setAgreementNo(agreementNo);
        final ArrayList<SearchAgreement> list = new ArrayList<>();
        // Without an attached activity no request is sent.
        if (getActivity() == null) return;
        Call<WebResponse<WebResponseList<SearchAgreement>>> call = WebServiceFactory.getInstance().searchAgreement(request, AppUtils.getAuthToken(getActivity()));
        try {

            call.enqueue(new Callback<WebResponse<WebResponseList<SearchAgreement>>>() {
                @Override
                public void onResponse(Call<WebResponse<WebResponseList<SearchAgreement>>> call, Response<WebResponse<WebResponseList<SearchAgreement>>> response) {
                    if (response.body() != null && response.body().getResult() != null) {

                        WebResponseList<SearchAgreement> result = response.body().getResult();

                        // Only the first result is used, and only if it has an id; getAgreement
                        // then loads it in full.
                        if (result.getItems() != null && result.getItems().size() > 0) {
                            SearchAgreement agreement = result.getItems().get(0);
                            if (agreement.getId() != null)
                                getAgreement(agreement.getId());
                        }
                    }
                }

                @Override
                public void onFailure(Call<WebResponse<WebResponseList<SearchAgreement>>> call, Throwable t) {
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Fetches the cards valid from sdate to edate, where edate may be null.
     */
    private void getTariffCardsInBackground(String sdate, String edate) {

        // Returns without a request if the fragment is no longer attached.
        if (getActivity() == null) return;

        TariffRequest request = new TariffRequest();
        request.setFromDate(sdate);
        request.setToDate(edate);

        Call<WebResponse<WebResponseList<TariffCard>>> call = WebServiceFactory.getInstance().getTariffCards(request, AppUtils.getAuthToken(getActivity()));
        showProgress();
        call.enqueue(new Callback<WebResponse<WebResponseList<TariffCard>>>() {
            @Override
            public void onResponse(Call<WebResponse<WebResponseList<TariffCard>>> call, Response<WebResponse<WebResponseList<TariffCard>>> response) {
                try {
                    hideProgress();
                    if (response.body() != null && response.body().getResult() != null) {
                        // The reply replaces tariffCards, so cards from an earlier date range are
                        // dropped.
                        tariffCards = response.body().getResult().getItems();
                        // The default entry with a null id goes to index 0. It is the entry
                        // selected when nothing else is chosen, and it sends no card id.
                        tariffCards.add(0, new TariffCard(null, getlocalizeString("DefaultTariff", "Default - Tariff")));
                        // The default is applied only while the field is empty, so an earlier
                        // manual choice stays on screen.
                        if (tarriffCardInput.getEditText().getText().toString().length() < 1) {
                            tariffCard = tariffCards.get(0);
                            tarriffCardInput.getEditText().setText(tariffCard.getName() + "");
                        }
                        // Re-applies the customer's own card against the new list, which may now
                        // contain it.
                        loadTariffCardFromCustomer(selectedCustomer);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<WebResponse<WebResponseList<TariffCard>>> call, Throwable t) {
                // Exceptions raised while hiding progress are caught and printed.
                try {
                    hideProgress();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Stops or restores focus from touch and keyboard without touching click listeners, so a field
     * made non-focusable still reacts to clicks.
     */
    protected void setEditable(EditText edittext, boolean enable) {
        edittext.setFocusableInTouchMode(enable);
        edittext.setFocusable(enable);
    }

}
