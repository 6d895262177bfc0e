/*
 * Runs a delivery screen on top of VehicleSelectFragment: the user picks a delivery type, a
 * vehicle (from search or a QR scan), an agreement, a geo location, date/time, odometer, fuel and
 * an address, then submits a movement. Picking or scanning a vehicle sends a
 * ValidateOperationRequest, and validateResponse either unlocks the form for operation 13 or
 * clears the vehicle and shows an alert. On Next, validateFields stops at the first failed check,
 * and fillData turns the form into movementInfo and operationInfo before the case falls through to
 * super.onClick. The methods share state through fields: calendar holds the picked date/time,
 * customer and pickUpLocation come from the chosen agreement, and nrmSubType and currentOperation
 * pick which fields show and which branch fillData takes.
 */
package com.callalix.mcc.Fragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.callalix.mcc.Adapters.SearchDeliveryAgreementAdapter;
import com.callalix.mcc.Adapters.VehicleSearchAdapter;
import com.callalix.mcc.DataBase.DatabaseManager;
import com.callalix.mcc.Dialogs.AlertDialogFragment;
import com.callalix.mcc.Enums.NrmSubtype;
import com.callalix.mcc.Models.Contact;
import com.callalix.mcc.Models.GeoLocation;
import com.callalix.mcc.Models.MovementInfo;
import com.callalix.mcc.Models.OperationInfo;
import com.callalix.mcc.Models.Vehicle;
import com.callalix.mcc.Models.VehicleLocation;
import com.callalix.mcc.Network.Entities.Request.ValidateOperationRequest;
import com.callalix.mcc.Network.Entities.Request.VehicleSearchRequest;
import com.callalix.mcc.Network.Entities.Response.LoginResponse;
import com.callalix.mcc.Network.Entities.Response.ValidateOperationResponse;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebResponseList;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.callalix.mcc.Utils.Util;
import com.talsatix.crs.Adapters.GeoLocationSearchAdapter;
import com.talsatix.crs.Dialogs.DatePicker;
import com.talsatix.crs.Dialogs.TimePicker;
import com.talsatix.crs.Enums.SearchVehicleType;
import com.talsatix.crs.Models.Agreement;
import com.talsatix.crs.Models.AppSettings;
import com.talsatix.crs.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReplaceDeliveryFragment extends VehicleSelectFragment implements AdapterView.OnItemClickListener {

    /**
     * Customer of the chosen agreement or of the last movement; resetVehicle sets it back to null,
     * and fillData sends it as the contact when the subtype is 6.
     */
    Contact customer;
    /**
     * Single calendar that every date and time picker writes into, and that fillData reads when it
     * stamps the operation date/time.
     */
    Calendar calendar;
    View kmFuelContainer;
    /**
     * Starts as an empty GeoLocation; validateFields rejects a typed geo location whose text
     * equals this title.
     */
    GeoLocation pickUpLocation;
    TextInputLayout dateContainer, timeContainer, rDateContainer, rTimeContainer, notesContainer, vehiclestatusContainer;
    AppSettings appSettings;

    public ReplaceDeliveryFragment() {
        // Required empty public constructor
    }

    /**
     * Puts the movement type into the arguments under the key "current_mode"; the instance is
     * created through the empty constructor so the system can recreate it.
     */
    public static ReplaceDeliveryFragment newInstance(int movementType) {

        ReplaceDeliveryFragment f = new ReplaceDeliveryFragment();
        Bundle args = new Bundle();
        args.putInt("current_mode", movementType);
        f.setArguments(args);
        return f;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        calendar = Calendar.getInstance();
        pickUpLocation = new GeoLocation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The parent inflates the layout, so every lookup below searches the view tree it
        // returned.
        View contentView = super.onCreateView(inflater, container, savedInstanceState);

        vehiclestatusContainer = contentView.findViewById(R.id.vehiclestatusContainer);

        agreementNumberContainer = contentView.findViewById(R.id.agreement_no_container);
        mAgreementNumber = contentView.findViewById(R.id.agreement_no);

        dateContainer = contentView.findViewById(R.id.dateContainer);
        timeContainer = contentView.findViewById(R.id.timeContainer);
        rDateContainer = contentView.findViewById(R.id.return_dateContainer);
        rTimeContainer = contentView.findViewById(R.id.return_timeContainer);
        kmFuelContainer = contentView.findViewById(R.id.km_fuel_container);
        notesContainer = contentView.findViewById(R.id.notesContainer);

        appSettings = AppUtils.getSettings(getActivity());

        // Each time the view is created, the subtype is reset to replacement delivery before any
        // user choice.
        nrmSubType = NrmSubtype.NRM_ReplacementDelivery.getValue();


        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppUtils.setTextHint(mDriverContainer, getlocalizeString("Staff", "Staff Name"));
        AppUtils.setTextHint(mDriverContainer, getlocalizeString("Staff", "Staff Name"));
        agreementNumberContainer.setHint(getlocalizeString("AgreementNo", "Agreement Number"));
        mCustomerRefNumInput.setHint(getlocalizeString("ReferenceNumber", "Reference Number"));

        rDateContainer.setHint(getlocalizeString("Date", "Date") + " " + getlocalizeString("/Day", "/Day"));
        rTimeContainer.setHint(getlocalizeString("Time", "Time") + " " + getlocalizeString("/KM", "/KM"));


        // Hints go through getlocalizeString, whose second argument is the fallback text.
        nrmTypeContainer.setHint(getlocalizeString("DeliveryType", "Delivery Type"));
        notesContainer.setHint(getlocalizeString("Address", "Address"));

        // set up the item click listeners for autocomplete textviews
        mVehiclenumber.setOnItemClickListener(this);
        mAgreementNumber.setOnItemClickListener(this);
        mGeoLocation.setOnItemClickListener(this);


        // The delivery type field starts locked, so its click in onClick does nothing until
        // something makes it clickable.
        nrm_type.setClickable(false);


        // Autocomplete adapters and date/time click handlers are only wired in mode 13; in other
        // modes these fields get no search adapter here.
        if (current_mode == 13) {

            currentOperation = 13;

            AppUtils.setTextHint(mLocationInput, getlocalizeString("LocationOut", "Branch Out"));

            // The vehicle search is limited to open vehicles and, through inculdeOnlyIdle, to idle
            // ones only.
            mVehiclenumber.setAdapter(new VehicleSearchAdapter(getActivity(), true, mVehiclenumber, SearchVehicleType.NRM_OPEN));
            ((VehicleSearchAdapter) mVehiclenumber.getAdapter()).inculdeOnlyIdle(true);

            // The agreement adapter needs the current subtype, and onClick passes it in again
            // whenever the user picks another delivery type.
            mAgreementNumber.setAdapter(new SearchDeliveryAgreementAdapter(getActivity(), false, mAgreementNumber, SearchVehicleType.DELIVERY_OPEN));
            ((SearchDeliveryAgreementAdapter) mAgreementNumber.getAdapter()).setNrmSubType(nrmSubType);

            mGeoLocation.setAdapter(new GeoLocationSearchAdapter(getActivity(), mGeoLocation));


            // Only the outbound date and time fields get click listeners here; onClick opens the
            // matching picker.
            dateContainer.getEditText().setOnClickListener(this);
            timeContainer.getEditText().setOnClickListener(this);
        }

        // remove the fleet TextWatcher
        mVehicleFleet.removeTextChangedListener(fleetTextWatcher);

        // Runs updateNRMFields about 10 ms later through mHandler instead of inline, once the rest
        // of this method has set up the views.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateNRMFields();
            }
        }, 10);

        mDriverName.setOnFocusChangeListener(onFocusChangeListener);
        mAgreementNumber.setOnFocusChangeListener(onAgreementFocusChangeListener);
        mGeoLocation.setOnFocusChangeListener(onFocusChangeListener);

        // Next is enabled from the start; whether it may go ahead is decided when validateFields
        // runs on click.
        isOperationPermitted = true;
        mNext.setEnabled(isOperationPermitted);
    }

    @Override
    protected void validateResponse(ValidateOperationResponse response, int responseMode) {

        super.validateResponse(response, responseMode);

        // Any exception thrown while applying the response drops the vehicle and shows the generic
        // alert.
        try {

            String reason = response.getReason();

            if (reason == null || reason.length() < 1) {
                reason = getlocalizeString("VehicleNotAvailable", "Selected vehicle is not available for this operation");
            }

            // Any check type other than 1 is refused at once, even when isPermitted is true.
            if (response.getPermittedCheckType() != 1) {
                resetVehicle();
                AlertDialogFragment.newInstance(getlocalizeString("ValidationError", "Validation Error"), reason, getlocalizeString("Ok", "Ok"), false)
                        .show(getChildFragmentManager(), "detailAlert");
                return;
            }

            // A permitted response switches the screen to operation 13, refreshes titles and
            // fields, locks the form through resetFields and loads the vehicle's card images.
            if (response.isPermitted()) {
                operationTitle = getTitle(13);
                currentOperation = 13;

                updateTitlesAndFields();

                resetFields();
                updateNRMFields();
                downloadVehicleCardImages(movementOperation.getVehicle());
            } else {

                // A refused response leaves operation mode (currentOperation 0) and resets the
                // title and the Next label before showing the server's reason.
                resetVehicle();
                currentOperation = 0;
                setTitle();
                mNext.setText(getlocalizeString("Next", "Next"));

                mNext.setEnabled(isOperationPermitted);

                AlertDialogFragment.newInstance(getlocalizeString("ValidationError", "Validation Error"), reason, getlocalizeString("Ok", "Ok"), false)
                        .show(getChildFragmentManager(), "detailAlert");
            }
        } catch (Exception e) {
            showValidationError();
        }

    }

    /**
     * Clears the vehicle and shows the generic not-available alert; unlike validateResponse it
     * uses the activity's fragment manager, so getActivity() must not be null.
     */
    public void showValidationError() {
        resetVehicle();
        String reason = getlocalizeString("VehicleNotAvailable", "Selected vehicle is not available for this operation");

        AlertDialogFragment.newInstance(getlocalizeString("ValidationError", "Validation Error"), reason, getlocalizeString("Ok", "Ok"), false)
                .show(getActivity().getSupportFragmentManager(), "detailAlert");
    }

    /**
     * Copies the check-in location of the last movement into the location field and locks it; with
     * no last movement, or an id of 0 or less, the field stays clickable.
     */
    public void validateCheckinLocation() {

        if (movementOperation == null) {
            return;
        }

        MovementInfo info = movementOperation.getLastMovement();
        if (info != null && info.getInDetail_LocationId() > 0) {
            // The id is turned into a string for the local database lookup; a null result leaves
            // the field as it was.
            VehicleLocation location = DatabaseManager.getInstance(getActivity().getApplicationContext()).getLocationByID(info.getInDetail_LocationId() + "");
            if (location != null) {
                selectedLocation = location;
                mLocationInput.getEditText().setText(location.getName() + "");
                mLocationInput.getEditText().setClickable(false);
            }

        } else {
            mLocationInput.getEditText().setClickable(true);
        }

    }

    /**
     * Locks the form after a permitted validation: customer name and delivery type cannot be
     * changed, the driver stays editable, and movementOperation must be set.
     */
    public void resetFields() {

        setEditable(mCustomerName, false);

        lockFields();
        View outKmFuelContainer = mItemsContainer.findViewById(R.id.out_km_fuel_container);

        nrm_type.setClickable(false);

        // The reference number can only be typed when the validated operation did not bring one.
        if (movementOperation.getRefNo() == null) {
            setEditable(mCustomerRefNumInput.getEditText(), true);
        } else {
            setEditable(mCustomerRefNumInput.getEditText(), false);
        }

        // Whether the odometer can be edited is set by a setting, not by the form.
        setEditable(mKm, appSettings.getcanChangeKmOnNrmOut());

        // The out km/fuel block is looked up inside mItemsContainer and may be missing, hence the
        // null check.
        if (outKmFuelContainer != null) {
            outKmFuelContainer.setVisibility(View.GONE);
        }

        setEditable(mDriverName, true);
    }

    @Override
    protected void updateTitlesAndFields() {

        super.updateTitlesAndFields();

        // In operation 13 the vehicle, location and customer are shown; any other mode shows the
        // out km/fuel and the checkout date instead.
        if (currentOperation == 13) {
            updateVehicleInfo();
            updateLocationinfo();
            showCustomerInfo();
        } else {
            showOutKMsAndFuel();
            updateCheckoutDate();
        }
    }

    private void showCustomerInfo() {
        // Without a picked agreement there is no customer yet and the field is left as it is; the
        // "" prefix only turns a null name into the text "null".
        if (customer != null)
            mCustomerName.setText("" + customer.getName());
    }

    /**
     * Fills the customer field for agreement deliveries and the driver field for other subtypes,
     * using the contact of the last movement; nothing changes if either is missing.
     */
    private void updateDriverInfo() {
        if (movementOperation == null) {
            return;
        }

        if (movementOperation.getLastMovement() != null && movementOperation.getLastMovement().getContact() != null) {

            if (getNrmSubType() == NrmSubtype.NRM_AgreementDelivery.getValue()) {
                mCustomerNameInput.setVisibility(View.VISIBLE);
                customer = movementOperation.getLastMovement().getContact();
                mCustomerName.setText("" + customer.getName());
            } else {
                mDriverContainer.setVisibility(View.VISIBLE);
                selectedDriver = movementOperation.getLastMovement().getContact();
                mDriverName.setText("" + selectedDriver.getName());
            }
        }
    }

    private void updateCustomFields() {
        if (movementOperation == null || movementOperation.getLastMovement() == null) {
            return;
        }

        MovementInfo movementInfo = movementOperation.getLastMovement();
        if (movementInfo != null) {

        }
    }

    /**
     * Splits the last movement's out date-time into the date field (yyyy-MM-dd) and the time field
     * (HH:mm); a null or empty value leaves both fields untouched.
     */
    private void updateCheckoutDate() {

        OperationInfo info = null;
        if (movementOperation != null && movementOperation.getLastMovement() != null) {
            info = movementOperation.getLastMovement().getOutDetail();
        }


        if (info != null && info.getDateTime() != null && info.getDateTime().length() > 0) {
            String actDate = info.getDateTime();

            dateContainer.getEditText().setText(Util.getDatetime(actDate, "yyyy-MM-dd"));
            timeContainer.getEditText().setText(Util.getDatetime(actDate, "HH:mm"));
        }
    }

    /**
     * Builds new movementInfo and operationInfo from the form. Operation 13 makes a new open
     * outbound movement; any other mode makes the inbound record that closes the last movement.
     * Call it only after validateFields passes, since it reads the vehicle, selectedLocation and
     * geoLocation without null checks.
     */
    private void fillData() {

        movementInfo = new MovementInfo();
        operationInfo = new OperationInfo();

        movementInfo.setVehicleId(movementOperation.getVehicle().getId());
        // The "" concatenation adds nothing to the string returned by toString.
        movementInfo.setRefNo(mCustomerRefNumInput.getEditText().getText().toString() + "");

        // The driver's first name is overwritten with the full display name before it is sent.
        if (selectedDriver != null) {
            selectedDriver.setFirstName(selectedDriver.getName());
        }

        // Subtype 6 sends the agreement customer as the contact; every other subtype sends the
        // selected driver.
        if (getNrmSubType() == 6) {
            movementInfo.setContact(customer);
        } else {
            movementInfo.setContact(selectedDriver);
        }

        if (movementInfo.getContact() != null) {
            movementInfo.setContactId(movementInfo.getContact().getId() + "");
        }

        // Outbound: id 0, incomplete, operation type "1". The out location is the vehicle's
        // location id and the in location is the selected location; both go through
        // Integer.parseInt and throw NumberFormatException on non-numeric ids.
        if (currentOperation == 13) {

            movementInfo.setOutDetail(operationInfo);
            movementInfo.setInDetail(null);

            movementInfo.setIsComplete(false);
            operationInfo.setOperationType("1");
            operationInfo.setDateTime(AppUtils.getSelectedDateAndTime(calendar) + "");
            movementInfo.setVehicle(movementOperation.getVehicle());

            Vehicle vehicle = movementOperation.getVehicle();
            if (vehicle != null) {
                movementInfo.setOutDetail_LocationId(Integer.parseInt(vehicle.getLocationId()));
            }

            movementInfo.setInDetail_LocationId(Integer.parseInt(selectedLocation.getId()));

            // A driver id is only set for subtypes other than 6; the driver on the validated
            // operation wins over the one picked in the form.
            if (movementOperation.getDriver() != null && getNrmSubType() != 6) {
                movementInfo.setOutDetail_DriverId(movementOperation.getDriver().getId());
            } else if (selectedDriver != null && getNrmSubType() != 6) {
                movementInfo.setOutDetail_DriverId(selectedDriver.getId());
            }

            // The geo location is attached only when it carries a web id.
            if (geoLocation.getWebID() != null)
                movementInfo.setOutDetail_GeoLocation(geoLocation);

            movementInfo.setId(0);
        } else {

            // Inbound: reuses the last movement's id, marks it complete with operation type "3"
            // and status "IDL", and copies the outbound location, driver and geo location from
            // that movement.
            movementInfo.setInDetail(operationInfo);
            movementInfo.setOutDetail(null);
            movementInfo.setIsComplete(true);
            operationInfo.setOperationType("3");

            operationInfo.setDateTime(AppUtils.getSelectedDateAndTime(calendar) + "");

            movementInfo.setVehicle(movementOperation.getVehicle());
            // This overwrites the contact chosen above with the operation's own contact.
            movementInfo.setContact(movementOperation.getContact());

            if (movementOperation.getLastMovement() != null) {
                movementInfo.setId(movementOperation.getLastMovement().getId());
            }

            movementInfo.setInDetail_VehicleStatusId("IDL");

            if (movementOperation.getLastMovement() != null) {
                MovementInfo lastMovement = movementOperation.getLastMovement();
                movementInfo.setOutDetail_LocationId(lastMovement.getOutDetail_LocationId());
                movementInfo.setOutDetail_DriverId(lastMovement.getOutDetail_DriverId());
                movementInfo.setOutDetail_GeoLocation(lastMovement.getOutDetail_GeoLocation());
            }

            movementInfo.setInDetail_LocationId(Integer.parseInt(selectedLocation.getId()));

            if (movementOperation.getDriver() != null) {
                movementInfo.setInDetail_DriverId(movementOperation.getDriver().getId());
            } else if (selectedDriver != null) {
                movementInfo.setInDetail_DriverId(selectedDriver.getId());
            }

            if (geoLocation.getWebID() != null)
                movementInfo.setInDetail_GeoLocation(geoLocation);
        }

        // The address text is stored as the notes; if it is blank, the delivery type label is
        // stored instead.
        if (notesContainer.getEditText().getText().toString().trim().length() > 0) {
            operationInfo.setNotes(notesContainer.getEditText().getText().toString() + "");
        } else {
            operationInfo.setNotes(nrm_type.getText().toString() + "");
        }


        // Agreement deliveries take km and fuel from the selected vehicle record; other subtypes
        // parse the typed odometer and look up the fuel label's position.
        if (getNrmSubType() == NrmSubtype.NRM_AgreementDelivery.getValue()) {
            operationInfo.setKm(mSelectedVehicle.getkMs());
            operationInfo.setFuelLevel(mSelectedVehicle.getFuelLevel());
        } else {
            operationInfo.setKm(Float.parseFloat(mKm.getText().toString()));
            int index = AppUtils.getIndexOf(getResources().getStringArray(R.array.fuel_levels), mFuel.getText().toString());
            if (index > -1) {
                // The fuel level is the label's index in R.array.fuel_levels divided by 8, so
                // index 4 gives 0.5 and index 8 gives 1.0; a label not in the array (-1) leaves
                // the fuel level unset.
                operationInfo.setFuelLevel(index / 8.0f);
            }
        }

        movementInfo.setMovementTypeId(2);
        movementInfo.setMovementSubType(getNrmSubType());

        operationInfo.setMobile(true);

        // Clears both signatures on the last movement: on its out detail while it is still open,
        // otherwise on its in detail; any exception is only printed.
        if (movementOperation.getLastMovement() != null && !movementOperation.getLastMovement().isComplete()) {
            try {
                if (movementOperation.getLastMovement().getOutDetail() != null) {
                    movementOperation.getLastMovement().getOutDetail().setCustomerSignature("");
                    movementOperation.getLastMovement().getOutDetail().setStaffSignature("");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (movementOperation.getLastMovement() != null && movementOperation.getLastMovement().getInDetail() != null) {
                    movementOperation.getLastMovement().getInDetail().setCustomerSignature("");
                    movementOperation.getLastMovement().getInDetail().setStaffSignature("");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks that come less than 1000 ms after the last accepted click are ignored, so a
        // double tap does not open two pickers or submit twice.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        switch (view.getId()) {
            case R.id.nrm_type:
                if (nrm_type.isClickable()) {

                    // A null options array means neither delivery subtype is allowed by the
                    // settings.
                    final String[] options = getPermittedNrmSubTypes();

                    if (options == null) {
                        Toast.makeText(getActivity(), "You don't have permission to perform this operation!", Toast.LENGTH_LONG).show();
                        return;
                    }

                    AppUtils.showOptionsList(nrm_type, options, getActivity(), new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            nrm_type.setText("" + item.getTitle());
                            // The subtype is the picked label's position plus 8, so the first
                            // label gives 8 and the second 9; a label that matches nothing counts
                            // as position 0 and gives 8.
                            nrmSubType = getNrmSubTypeIndex(item.getTitle() + "") + 8;

                            // Changing the type drops any chosen vehicle, updates which fields are
                            // visible and hands the new subtype to the agreement search.
                            resetVehicle();

                            updateNRMFields();
                            ((SearchDeliveryAgreementAdapter) mAgreementNumber.getAdapter())
                                    .setNrmSubType(nrmSubType);
                            return true;
                        }
                    });
                }
                break;
            case R.id.time:
                showTimePicker(timeContainer.getEditText(), calendar);
                break;
            case R.id.date:
                // Choosing a date also rewrites the paired time field from the same calendar.
                showDatePicker(dateContainer.getEditText(), timeContainer.getEditText(), calendar);
                break;

            // The return pickers are given the same calendar field as the outbound ones, so they
            // move the date and time that fillData sends.
            case R.id.return_time:
                showTimePicker(rTimeContainer.getEditText(), calendar);
                break;
            case R.id.return_date:
                showDatePicker(rDateContainer.getEditText(), rTimeContainer.getEditText(), calendar);
                break;
            // There is no break after fillData, so control falls into default and super.onClick
            // handles the Next click with the fresh movementInfo; if validation fails, the method
            // returns first.
            case R.id.vs_action_next:

                if (!validateFields()) {
                    return;
                }
                fillData();

            default:
                super.onClick(view);
                break;
        }
    }

    /**
     * Subtype 9 shows the agreement number field and subtype 8 hides it; both show the vehicle
     * block and lock the customer name, and other subtypes leave visibility alone.
     */
    private void updateNRMFields() {

        switch (getNrmSubType()) {

            case 9:
                setEditable(mCustomerName, false);
                vehicleLayout.setVisibility(View.VISIBLE);
                agreementNumberContainer.setVisibility(View.VISIBLE);
                break;
            case 8: {
                setEditable(mCustomerName, false);
                vehicleLayout.setVisibility(View.VISIBLE);
                agreementNumberContainer.setVisibility(View.GONE);
                break;
            }
        }

        // For replacement delivery with an empty label, the label defaults to element 1 of
        // R.array.delivery_type.
        if ((getNrmSubType() == NrmSubtype.NRM_ReplacementDelivery.getValue())
                && nrm_type.getText().toString().trim().length() < 1) {
            nrm_type.setText(getResources().getStringArray(R.array.delivery_type)[1]);
        }
    }

    /**
     * Clears the chosen vehicle and its fields, the customer, the geo location text and the
     * customer name.
     */
    private void resetVehicle() {
        mSelectedVehicle = null;
        // The plate watcher is removed while the plate text is cleared and added back afterwards,
        // so clearing it does not set off the watcher.
        mVehiclenumber.removeTextChangedListener(plateTextWatcher);
        mVehiclenumber.setText("");

        mVehicleFleet.setText("");

        mMake.setText("");
        mModel.setText("");
        mFuel.setText("");
        mKm.setText("");
        mVehiclenumber.addTextChangedListener(plateTextWatcher);

        customer = null;
        mGeoLocation.setText("");
        mCustomerNameInput.getEditText().setText("");
    }

    private int getNrmSubType() {
        return nrmSubType;
    }

    /**
     * Label order matters: getNrmSubTypeIndex and the +8 mapping in onClick depend on agreement
     * delivery being first and replacement delivery second.
     */
    private String[] getLocalisedNrmSubTypes() {

        return new String[]{getlocalizeString("NRM_AgreementDelivery", "Agreement Delivery"),
                getlocalizeString("NRM_ReplacementDelivery", "Replacement Delivery")};
    }

    private String[] getPermittedNrmSubTypes() {

        List<String> permittedNRMs = new ArrayList<>();

        String[] nrmSubTypes = getLocalisedNrmSubTypes();

        AppSettings speedSettings = AppUtils.getSettings(getActivity());


        // Both labels depend on the same setting, so the result has two entries or none, and none
        // makes the method return null.
        if (speedSettings.isDeliveryAndCollectionMovementEnable()) {
            permittedNRMs.add(nrmSubTypes[0]);
        }

        if (speedSettings.isDeliveryAndCollectionMovementEnable()) {
            permittedNRMs.add(nrmSubTypes[1]);
        }

        String[] permittedNRMString = null;

        if (permittedNRMs.size() > 0) {
            permittedNRMString = new String[permittedNRMs.size()];

            for (int i = 0; i < permittedNRMs.size(); i++) {
                permittedNRMString[i] = permittedNRMs.get(i);
            }
        }

        return permittedNRMString;
    }

    /**
     * Compares without case against the localised labels; with no match it returns 0, the
     * agreement delivery position.
     */
    private int getNrmSubTypeIndex(String type) {
        String[] nrmSubTypes = getLocalisedNrmSubTypes();

        for (int i = 0; i < nrmSubTypes.length; i++) {
            if (nrmSubTypes[i].equalsIgnoreCase(type)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Returns the label for index 0 or 1; any other index falls back to the agreement delivery
     * label.
     */
    private String getLocalisedNrmSubTypeString(int index) {
        String label = getlocalizeString("NRM_AgreementDelivery", "Agreement Delivery");

        if (index > -1 && index < 2) {
            label = getLocalisedNrmSubTypes()[index];
        }

        return label;
    }

    /**
     * The dialog opens on the calendar's current day, month and year; on confirm it writes those
     * parts into the shared calendar, shows the date as yyyy-MM-dd and rewrites the related time
     * field, e.g. "3:05 PM".
     */
    private void showDatePicker(final EditText targetView, final EditText relatedTimeView, final Calendar calendar) {

        final DatePicker datePicker = new DatePicker();
        Bundle args = new Bundle();
        args.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));
        args.putInt("month", calendar.get(Calendar.MONTH));
        args.putInt("year", calendar.get(Calendar.YEAR));
        datePicker.setArguments(args);
        datePicker.setCallBack(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(android.widget.DatePicker view, int year, int month, int day) {
                calendar.set(Calendar.DAY_OF_MONTH, day);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.YEAR, year);
                String dateString = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
                targetView.setText(dateString + "");

                String timeString = new SimpleDateFormat("h:mm a").format(calendar.getTime());
                relatedTimeView.setText(timeString);
            }
        });
        datePicker.show(getActivity().getSupportFragmentManager(), "DatePicker");
    }

    /**
     * Opens on the calendar's hour (0-23) and minute; on confirm it stores them in the shared
     * calendar and shows the time in 12-hour form, e.g. 15:05 becomes "3:05 PM".
     */
    private void showTimePicker(final EditText targetView, final Calendar calendar) {
        final TimePicker timePicker = new TimePicker();
        Bundle args = new Bundle();
        args.putInt("hours", calendar.get(Calendar.HOUR_OF_DAY));
        args.putInt("minutes", calendar.get(Calendar.MINUTE));
        timePicker.setArguments(args);
        timePicker.setCallBack(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(android.widget.TimePicker timePicker, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                String timeString = new SimpleDateFormat("h:mm a").format(calendar.getTime());
                targetView.setText(timeString);
            }
        });
        timePicker.show(getActivity().getSupportFragmentManager(), "TimePicker");
    }

    /**
     * Checks run in a fixed order and the first failure shows a Snackbar and returns false, so
     * only one problem is reported per click.
     */
    private boolean validateFields() {


        // A missing delivery type only counts in operation 13.
        if (nrm_type.getText().toString().length() < 1 && currentOperation == 13) {
            AppUtils.showMessage(getlocalizeString("DeliveryTypeValidateMsg", "Please select Delivery Type"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        } else if (mSelectedVehicle == null) {
            AppUtils.showMessage("Please select a valid Vehicle", mNext, Snackbar.LENGTH_SHORT);
            return false;
        } else if (mDriverContainer.getVisibility() == View.VISIBLE && !isValidDriverSelected()) {
            AppUtils.showMessage(getlocalizeString("DriverValidateMsg", "Driver is not selected Or invalid"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        } else if (mKm.getText().toString().length() < 1) {
            AppUtils.showMessage(getlocalizeString("OdoValidateMsg", "Please enter ODO value"), mNext, Snackbar
                    .LENGTH_SHORT);
            return false;
        } else {

            try {
                // The parse only checks that the odometer is a number; the value is parsed again
                // in fillData.
                Float.parseFloat(mKm.getText().toString());
            } catch (NumberFormatException ignore) {
                AppUtils.showMessage(getlocalizeString("OdoValidValidateMsg", "Please enter a valid ODO value"), mNext, Snackbar
                        .LENGTH_SHORT);
                return false;
            }

            // Subtype 7 may skip the fuel level.
            if (mFuel.getText().toString().length() < 1 && getNrmSubType() != 7) {
                AppUtils.showMessage(getlocalizeString("FuelValidateMsg", "Please select Fuel Level"), mNext, Snackbar.LENGTH_SHORT);
                return false;
            } else if (dateContainer.getEditText().getText().toString().length() < 1) {
                AppUtils.showMessage(getlocalizeString("DatetimeValidateMsg", "Please select Date and Time"), mNext, Snackbar.LENGTH_SHORT);
                return false;
            } else if (rDateContainer.getEditText().getText().toString().length() > 0
                    && Util.getDateDiffInDays(dateContainer.getEditText().getText().toString(), rDateContainer.getEditText().getText().toString(), "yyyy-MM-dd", false) < 0) {
                AppUtils.showMessage(getlocalizeString("RdateValidateError", "Return Date can't be less than Date Out"), mNext, Snackbar.LENGTH_SHORT);
                return false;
            } else if (geoLocation.getWebID() == null) {
                AppUtils.showMessage(getlocalizeString("LocationValidateMsg", "Location is not selected Or invalid"), mNext, Snackbar.LENGTH_SHORT);
                return false;
            } else if (!isValidLocationSelected()) {
                AppUtils.showMessage(getlocalizeString("LocationValidateMsg", "Location is not selected Or invalid"), mNext, Snackbar.LENGTH_SHORT);
                return false;
            } else if (notesContainer.getEditText().getText().toString().trim().isEmpty()) {
                AppUtils.showMessage(getlocalizeString("AdressValidatieMsg", "Address is not filled"), mNext, Snackbar.LENGTH_SHORT);
                return false;
            } else if (pickUpLocation.getTitle().equalsIgnoreCase(mGeoLocation.getText().toString())) {
                AppUtils.showMessage(getlocalizeString("LocationValidateMsg", "Location is not selected Or invalid"), mNext, Snackbar.LENGTH_SHORT);
                return false;
            }
        }
        return true;
    }


    /**
     * True when the settings allow both viewing and acting on other branches' NRMs, when the
     * logged-in user has no location, or when the user's location matches the selected location's
     * numeric id.
     */
    public boolean isCheckInAllowedFromOtherBranch() {

        AppSettings speedSettings = AppUtils.getSettings(getActivity());
        LoginResponse loginResponse = AppUtils.getLoginInfo(getActivity());

        return (speedSettings.isCanViewOtherBranchNrms() && speedSettings.isActionsAllowedOnOtherBranchNrms()) ||
                (loginResponse.getLocationId() == null) ||
                (loginResponse.getLocationId() == Integer.parseInt(selectedLocation.getId()));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {


        // Any adapter that is neither a geo location nor an agreement search is cast to
        // VehicleSearchAdapter.
        if (parent.getAdapter() instanceof GeoLocationSearchAdapter) {
            popoulateGeoLocationAdapterView(parent, itemView, position, id);
        } else if (parent.getAdapter() instanceof SearchDeliveryAgreementAdapter) {
            popoulateAgreementAdapterView(parent, itemView, position, id);
        } else {
            popoulateVehicleAdapterView(parent, itemView, position, id);
        }

    }

    /**
     * Stores the picked geo location and shows its title; any exception while updating the view is
     * swallowed.
     */
    private void popoulateGeoLocationAdapterView(AdapterView<?> parent, View itemView, int position, long id) {

        geoLocation = ((GeoLocationSearchAdapter) parent.getAdapter()).getGeoLocationAt(position);

        if (null != geoLocation && getActivity() != null) {
            try {
                mGeoLocation.setText(geoLocation.getTitle());
                if (mGeoLocation.hasFocus()) {
                    AppUtils.hideKeyboardFrom(getActivity(), mGeoLocation);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Saves the picked agreement through AppUtils and shows its customer; failures are ignored, so
     * customer may stay unchanged.
     */
    private void popoulateAgreementAdapterView(AdapterView<?> parent, View itemView, int position, long id) {
        Agreement agreement = ((SearchDeliveryAgreementAdapter) parent.getAdapter()).getDeliveryVehicleAt(position);
        if (null != agreement && getActivity() != null) {
            try {
                AppUtils.saveAgreement(getContext(), agreement);
                customer = agreement.getCustomer();

                showCustomerInfo();

            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Shows the picked vehicle and asks the server whether it may be used; validateResponse
     * receives the answer with mode 5.
     */
    private void popoulateVehicleAdapterView(AdapterView<?> parent, View itemView, int position, long id) {
        mSelectedVehicle = ((VehicleSearchAdapter) parent.getAdapter()).getVehicleAt(position);
        if (null != mSelectedVehicle && getActivity() != null) {
            try {
                mVehiclenumber.setText("" + mSelectedVehicle.getPlateNo());
                mVehicleFleet.setText("" + mSelectedVehicle.getFleetCode());
                mMake.setText("" + mSelectedVehicle.getMake());
                mModel.setText("" + mSelectedVehicle.getModel());

                if (mVehicleFleet.hasFocus()) {
                    AppUtils.hideKeyboardFrom(getActivity(), mVehicleFleet);
                }

                if (mVehiclenumber.hasFocus()) {
                    AppUtils.hideKeyboardFrom(getActivity(), mVehiclenumber);
                }

                ValidateOperationRequest request = new ValidateOperationRequest();
                request.setFleetCode(mSelectedVehicle.getFleetCode());
                request.setMovementTypeId(2);
                request.setOperationType(-1);
                request.setMovementCategory(2);
                request.setCheckType(-1);
                // The later setCheckType call wins, so the request goes out with check type 1,
                // movement type 2, category 2 and operation type -1.
                request.setCheckType(1);
                validateOperation(request, 5);

            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Builds a permitted response from an agreement without asking the server, using its first
     * movement as the last one; an empty movement list throws. Check type 1 and isPermitted true
     * take validateResponse into its permitted branch.
     */
    private void changeDeliveryToSimpleMovement(Agreement agreement) {
        movementOperation = new ValidateOperationResponse();
        movementOperation.setVehicle(agreement.getVehicle());
        movementOperation.setRefNo(agreement.getAgreementNo());
        movementOperation.setContact(agreement.getCustomer());

        movementOperation.setLastMovement(agreement.getMovements().get(0));

        movementOperation.setIsPermitted(true);
        movementOperation.setPermittedCheckType(1);
        movementOperation.setPermittedMovementTypeId(13);
        movementOperation.setReason("Permitted");

        pickUpLocation = agreement.getPickupLocation();

        // The geo location field shows the pickup title and the agreement's pickup address joined
        // by a space.
        mGeoLocation.setText(pickUpLocation.getTitle() + " " + agreement.getPickupLocationAddress());

        validateResponse(movementOperation, 13);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i) {

        // QR results are only handled here in operation 13; other modes pass the result to the
        // parent.
        if (currentOperation == 13) {

            Vehicle vehicle;
            // A null vehicle from the scan result shows the generic not-available alert.
            if ((vehicle = AppUtils.getVehicleFromQRCode(requestCode, resultCode, i)) != null) {

                mVehiclenumber.setText(vehicle.getPlateNo() + "");
                mMake.setText(vehicle.getMake() + "");
                mModel.setText(vehicle.getModel() + "");
                mYear.setText(vehicle.getModelYear() + "");
                mVehicleFleet.setText(vehicle.getFleetCode() + "");

                mSelectedVehicle = vehicle;

                if ((getNrmSubType() == NrmSubtype.NRM_ReplacementDelivery.getValue()) && nrm_type.getText().toString().trim().length() < 1) {
                    nrm_type.setText(getResources().getStringArray(R.array.delivery_type)[1]);
                }

                // The scanned plate is then checked with the server before the vehicle is
                // validated for the operation.
                searchQRCodeVehicle(vehicle.getPlateNo());

            } else {
                showValidationError();
            }


        } else {
            super.onActivityResult(requestCode, resultCode, i);
        }
        Util.LogE("Delivery Fragment", "OnActivity Result...................");
    }

    /**
     * Switches the plate field between agreement search and vehicle search, pairing each adapter
     * with its own focus listener.
     */
    private void setSearchAdapterOnVehicle(boolean isAgreement) {

        if (isAgreement) {
            mVehiclenumber.setOnFocusChangeListener(onAgreementFocusChangeListener);
            mVehiclenumber.setAdapter(new SearchDeliveryAgreementAdapter(getActivity(), true,
                    mVehiclenumber, SearchVehicleType.DELIVERY_OPEN));
        } else {
            mVehiclenumber.setOnFocusChangeListener(onFocusChangeListener);
            mVehiclenumber.setAdapter(new VehicleSearchAdapter(getActivity(), true, mVehiclenumber, SearchVehicleType.NRM_OPEN));
        }

    }

    /**
     * Looks up the scanned plate, upper-cased, with sub-statuses chosen by subtype: 4, 5 and 7 ask
     * for 1 and 8, 6 asks for 3, and all others ask for 1 and 7.
     */
    private void searchQRCodeVehicle(final String vehicleNo) {
        VehicleSearchRequest request = new VehicleSearchRequest();
        request.setPlateNo(vehicleNo.toUpperCase());

        List<Integer> subStatuses = new ArrayList<>();

        switch (getNrmSubType()) {
            case 4:
            case 5:
            case 7:
                subStatuses.add(new Integer(1));
                subStatuses.add(new Integer(8));
                break;
            case 6:
                subStatuses.add(new Integer(3));
                break;
            default:
                subStatuses.add(new Integer(1));
                subStatuses.add(new Integer(7));
                break;
        }

        if (subStatuses.size() > 0) {
            request.setSubStatuses(subStatuses);
        }


        showProgress();

        // The call is async, so the progress shown above is hidden in both onResponse and
        // onFailure.
        Call<WebResponse<WebResponseList<Vehicle>>> call = WebServiceFactory.getInstance().searchVehicle(request, AppUtils.getAuthToken(getActivity()));

        call.enqueue(new Callback<WebResponse<WebResponseList<Vehicle>>>() {
            @Override
            public void onResponse(Call<WebResponse<WebResponseList<Vehicle>>> call, Response<WebResponse<WebResponseList<Vehicle>>> response) {
                hideProgress();
                try {
                    if (response.isSuccessful()) {
                        if (response.body() != null && response.body().isSuccess()) {
                            ValidateOperationRequest request = new ValidateOperationRequest();
                            if (response.body().getResult() != null) {
                                ArrayList<Vehicle> vehicles = response.body().getResult().getItems();
                                // Only the first result counts, and its plate must match the
                                // scanned text without regard to case; otherwise the generic alert
                                // is shown.
                                if (vehicles != null && vehicles.size() > 0 && vehicles.get(0).getPlateNo().equalsIgnoreCase(vehicleNo)) {
                                    request.setFleetCode(mSelectedVehicle.getFleetCode());
                                    request.setMovementTypeId(-1);
                                    request.setOperationType(-1);
                                    request.setCheckType(-1);
                                    request.setMovementCategory(-1);

                                    // These override the -1 values set just above, so the request
                                    // goes with movement type 2, check type 1, category 2 and
                                    // operation type -1, and validateResponse gets mode 13.
                                    request.setMovementTypeId(2);
                                    request.setCheckType(1);
                                    request.setMovementCategory(2);
                                    validateOperation(request, 13);
                                } else {
                                    showValidationError();
                                }
                            } else {
                                showValidationError();
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<WebResponse<WebResponseList<Vehicle>>> call, Throwable t) {
                hideProgress();
            }
        });
    }

    /**
     * Returns its argument unchanged.
     */
    private boolean validateKms(boolean isValidated) {
        return isValidated;
    }

}
