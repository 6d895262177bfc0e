/*
 * Runs a vehicle delivery screen in two modes: an out step (operation 11), where an open delivery
 * agreement or a vehicle is chosen and sent out, and an in step (operation 12), which closes the
 * vehicle's last movement. Picking an agreement from search downloads the vehicle's last delivery
 * movement. It then builds a permitted validation response locally and passes it to
 * validateResponse, which switches mode, resets the fields and starts the mark and image
 * downloads. A QR scan instead searches the plate and asks the server to validate. On Next,
 * validateFields checks the form, fillData builds movementInfo and operationInfo from the form and
 * the shared calendar, and then the superclass click handling runs.
 */
package com.callalix.mcc.Fragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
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
import com.callalix.mcc.Models.MarkDetail;
import com.callalix.mcc.Models.MovementInfo;
import com.callalix.mcc.Models.OperationInfo;
import com.callalix.mcc.Models.Vehicle;
import com.callalix.mcc.Models.VehicleLocation;
import com.callalix.mcc.Network.Entities.Request.IdRequest;
import com.callalix.mcc.Network.Entities.Request.ValidateOperationRequest;
import com.callalix.mcc.Network.Entities.Request.VehicleSearchRequest;
import com.callalix.mcc.Network.Entities.Response.LoginResponse;
import com.callalix.mcc.Network.Entities.Response.ValidateOperationResponse;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebResponseList;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.callalix.mcc.Utils.Util;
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

/**
 * Extends the shared vehicle selection screen and handles item picks from both search fields. The
 * superclass owns most of the widgets and state used here, such as movementOperation,
 * mSelectedVehicle, currentOperation and nrmSubType.
 */
public class DeliveryFragment extends VehicleSelectFragment implements AdapterView.OnItemClickListener {

    TextInputLayout vehiclestatusContainer;
    View kmFuelContainer;
    TextInputLayout dateContainer, timeContainer, rDateContainer, rTimeContainer;
    TextInputLayout notesContainer;
    /**
     * Read once in onCreateView. resetFields uses it for the km lock on the out step, and onClick
     * and validateFields use it for the km confirmation and zero-km rules on check-in.
     */
    AppSettings appSettings;
    /**
     * Set from the agreement in changeDeliveryToSimpleMovement or from the last movement's contact
     * in updateDriverInfo, and cleared by resetVehicle outside check-in. fillData uses it as the
     * movement contact for agreement deliveries.
     */
    Contact customer;
    /**
     * Replaced by the agreement's pickup location when an agreement is chosen; its title is what
     * the geo location input shows.
     */
    GeoLocation pickUpLocation;
    /**
     * A single Calendar shared by the out and return date and time pickers. Whatever was picked
     * last in either pair is what fillData stamps as the operation date and time.
     */
    Calendar calendar;

    /**
     * Stores the operation type in the arguments under current_mode, the same name as the mode
     * field that onViewCreated compares with 11.
     */
    public static DeliveryFragment newInstance(int operationType) {
        DeliveryFragment fragment = new DeliveryFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("current_mode", operationType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts at the current moment, so fillData stamps "now" unless a picker has changed it.
        calendar = Calendar.getInstance();
        // Gives pickUpLocation an object before any agreement replaces it.
        pickUpLocation = new GeoLocation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass inflates the layout, so it must contain every id looked up below.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        vehiclestatusContainer = view.findViewById(R.id.vehiclestatusContainer);
        agreementNumberContainer = view.findViewById(R.id.agreement_no_container);
        mAgreementNumber = view.findViewById(R.id.agreement_no);
        dateContainer = view.findViewById(R.id.dateContainer);
        timeContainer = view.findViewById(R.id.timeContainer);
        rDateContainer = view.findViewById(R.id.return_dateContainer);
        rTimeContainer = view.findViewById(R.id.return_timeContainer);
        kmFuelContainer = view.findViewById(R.id.km_fuel_container);
        notesContainer = view.findViewById(R.id.notesContainer);
        appSettings = AppUtils.getSettings(getActivity());
        // Starts in agreement delivery. Through updateNRMFields, this decides which search adapter
        // the plate field gets.
        nrmSubType = NrmSubtype.NRM_AgreementDelivery.getValue();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppUtils.setTextHint(mDriverContainer, getlocalizeString("Staff", "Staff Name"));
        agreementNumberContainer.setHint(getlocalizeString("AgreementNo", "Agreement Number"));
        mCustomerRefNumInput.setHint(getlocalizeString("ReferenceNumber", "Reference Number"));
        AppUtils.setTextHint(rDateContainer, getlocalizeString("ReturnDate", "Return Date"));
        AppUtils.setTextHint(rTimeContainer, getlocalizeString("Time", "Time"));
        nrmTypeContainer.setHint(getlocalizeString("DeliveryType", "Delivery Type"));
        notesContainer.setHint(getlocalizeString("Address", "Address"));
        // Both search fields send their picks to onItemClick here, which chooses the handler by
        // adapter type.
        mVehiclenumber.setOnItemClickListener(this);
        mAgreementNumber.setOnItemClickListener(this);
        // The nrm_type case in onClick opens its menu only while the field is clickable.
        nrm_type.setClickable(false);
        setEditable(mGeoLocation, false);

        // Out mode uses agreement search on both the plate and agreement fields, plus the out date
        // and time pickers. Any other mode is treated as check-in: it gets the return pickers and
        // prefills the location from the last movement.
        if (current_mode == 11) {
            currentOperation = 11;
            AppUtils.setTextHint(mLocationInput, getlocalizeString("LocationOut", "Branch Out"));
            mVehiclenumber.setAdapter(new SearchDeliveryAgreementAdapter(getActivity(), true, mVehiclenumber, SearchVehicleType.DELIVERY_OPEN));
            mAgreementNumber.setAdapter(new SearchDeliveryAgreementAdapter(getActivity(), false, mAgreementNumber, SearchVehicleType.DELIVERY_OPEN));
            dateContainer.getEditText().setOnClickListener(this);
            timeContainer.getEditText().setOnClickListener(this);
        } else {
            currentOperation = 12;
            mLocationInput.setHint(getlocalizeString("Location", "Location"));
            mVehiclenumber.setAdapter(new SearchDeliveryAgreementAdapter(getActivity(), true, mVehiclenumber, SearchVehicleType.DELIVERY_OPEN));
            rDateContainer.getEditText().setOnClickListener(this);
            rTimeContainer.getEditText().setOnClickListener(this);

            validateCheckinLocation();
            // The delivery type row is shown only when a last movement is already known.
            if(movementOperation != null && movementOperation.getLastMovement() != null) {
                nrmTypeContainer.setVisibility(View.VISIBLE);
            }
        }
        // Detaches the fleet watcher so that writing mVehicleFleet from a pick does not run it.
        mVehicleFleet.removeTextChangedListener(fleetTextWatcher);
        // Deferred by 10 ms on mHandler so it runs after this method and the superclass set-up
        // have finished with the views.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateNRMFields();
            }
        }, 10);

        mDriverName.setOnFocusChangeListener(onFocusChangeListener);
        mAgreementNumber.setOnFocusChangeListener(onAgreementFocusChangeListener);
        // The Next button is enabled from the start; the error branches of validateResponse
        // reapply this flag.
        isOperationPermitted = true;
        mNext.setEnabled(isOperationPermitted);
    }

    /**
     * This is driven by server validation or by the locally built response in
     * changeDeliveryToSimpleMovement. Check type 1 switches to the out operation (11), check type
     * 2 switches to check-in (12), and any other value rejects the vehicle. Any exception in here
     * drops the vehicle and shows the validation error, as a vehicle that cannot be matched does.
     */
    @Override
    protected void validateResponse(ValidateOperationResponse response, int nrmTypeId) {
        // The superclass handling runs first; the branches below then act on movementOperation as
        // it stands.
        super.validateResponse(response, nrmTypeId);
        try {
            String reason = response.getReason();
            // An empty or missing server reason falls back to the localized "not available" text
            // for any rejection alert.
            if (reason == null || reason.length() < 1) {
                reason = getlocalizeString("VehicleNotAvailable", "Selected vehicle is not available for this operation");
            }

            // The out branch resets the form and also fetches marks. The check-in branch fixes the
            // location from the last movement before refreshing the delivery fields, and it
            // fetches only card images.
            switch (response.getPermittedCheckType()) {
                case 1:
                    if (response.isPermitted()) {
                        operationTitle = getTitle(11);
                        currentOperation = 11;
                        // Titles and prefilled values go in before resetFields applies the edit
                        // locks for the new mode.
                        updateTitlesAndFields();
                        resetFields();
                        updateNRMFields();
                        downloadVehicleMarks();
                        downloadVehicleCardImages(movementOperation.getVehicle());
                    } else {
                        // On rejection the vehicle is cleared and currentOperation drops to 0, so
                        // neither mode's rules apply until another vehicle is validated.
                        resetVehicle();
                        currentOperation = 0;
                        setTitle();
                        mNext.setText(getlocalizeString("Next", "Next"));
                        mNext.setEnabled(isOperationPermitted);
                        AlertDialogFragment fragment = AlertDialogFragment.newInstance(getlocalizeString("ValidationError", "Validation Error"), reason, getlocalizeString("Ok", "Ok"), false);
                        fragment.show(getChildFragmentManager(), "detailAlert");
                    }

                    break;
                case 2:
                    if (response.isPermitted()) {
                        operationTitle = getTitle(12);
                        currentOperation = 12;
                        updateTitlesAndFields();
                        resetFields();

                        validateCheckinLocation();
                        updateNRMFields();
                        downloadVehicleCardImages(movementOperation.getVehicle());
                    } else {
                        resetVehicle();
                        currentOperation = 0;
                        setTitle();
                        mNext.setText(getlocalizeString("Next", "Next"));
                        mNext.setEnabled(isOperationPermitted);
                        AlertDialogFragment fragmentIn = AlertDialogFragment.newInstance(getlocalizeString("ValidationError", "Validation Error"), reason, getlocalizeString("Ok", "Ok"), false);
                        fragmentIn.show(getFragmentManager(), "detailAlert");
                    }
                    break;
                // Unknown check types clear the vehicle but leave currentOperation and the title
                // as they were.
                default:
                    resetVehicle();
                    AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(getlocalizeString("ValidationError", "Validation Error"), reason, getlocalizeString("Ok", "Ok"), false);
                    dialogFragment.show(getChildFragmentManager(), "detailAlert");
                    break;
            }
        } catch (Exception e) {
            // Any failure above, such as a null movementOperation reaching the image download,
            // ends the same way as an unmatched vehicle.
            showValidationError();
        }
    }

    /**
     * Clears the vehicle and shows the generic "not available" alert on the activity's fragment
     * manager. It is used for failed QR lookups and failed validation handling.
     */
    public void showValidationError() {
        resetVehicle();
        String reason = getlocalizeString("VehicleNotAvailable", "Selected vehicle is not available for this operation");
        AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(getlocalizeString("ValidationError", "Validation Error"), reason, getlocalizeString("Ok", "Ok"), false);
        dialogFragment.show(getActivity().getSupportFragmentManager(), "detailAlert");
    }

    /**
     * When the last movement names an in-location with an id above 0, that location is loaded from
     * the local database by its id as a string and fixed in the input. With no such id, the input
     * becomes clickable again. If the id is not found in the database, the input is left as it
     * was.
     */
    public void validateCheckinLocation() {
        if (movementOperation == null) {
            return;
        }
        MovementInfo movement = movementOperation.getLastMovement();
        if (movement != null && movement.getInDetail_LocationId() > 0) {
            VehicleLocation location = DatabaseManager.getInstance(getActivity().getApplicationContext()).getLocationByID(movement.getInDetail_LocationId() + "");
            if (location != null) {
                selectedLocation = location;
                mLocationInput.getEditText().setText("" + location.getName());
                mLocationInput.getEditText().setClickable(false);
            }
        } else {
            mLocationInput.getEditText().setClickable(true);
        }
    }

    /**
     * lockFields runs first, and the steps below reopen only what the current mode allows.
     */
    public void resetFields() {
        lockFields();
        View kmAndFuelView = mItemsContainer.findViewById(R.id.out_km_fuel_container);
        if (currentOperation == 12) {
            setEditable(mKm, true);
            // On check-in the out km and fuel panel is shown, except for sub type 7, which hides
            // it.
            if (kmAndFuelView != null && getNrmSubType() != 7) {
                kmAndFuelView.setVisibility(View.VISIBLE);
            } else if (kmAndFuelView != null) {
                kmAndFuelView.setVisibility(View.GONE);
            }

            // On check-in the out date and time are read-only, because updateCheckoutDate fills
            // them from the last movement.
            setEditable(dateContainer.getEditText(), false);
            setEditable(timeContainer.getEditText(), false);

            nrmTypeContainer.setVisibility(View.VISIBLE);
            setEditable(mCustomerRefNumInput.getEditText(), false);
            setEditable(mCustomerName, false);
        } else {
            nrm_type.setClickable(false);

            // The reference is editable only when movementOperation carries no reference.
            // changeDeliveryToSimpleMovement sets the reference to the agreement number, so an
            // agreement pick with a number locks it.
            if (movementOperation.getRefNo() == null) {
                setEditable(mCustomerRefNumInput.getEditText(), true);
            } else {
                setEditable(mCustomerRefNumInput.getEditText(), false);
            }

            // Whether the odometer can change on the out step comes from the app settings.
            setEditable(mKm, appSettings.getcanChangeKmOnNrmOut());
            if (kmAndFuelView != null) {
                kmAndFuelView.setVisibility(View.GONE);
            }
        }

        // On check-in the driver is locked when the last movement already has a contact; in every
        // other case it can be edited.
        if (currentOperation == 12 && movementOperation.getLastMovement() != null
                && movementOperation.getLastMovement().getContact() != null) {
            setEditable(mDriverName, false);
        } else {
            setEditable(mDriverName, true);
        }
    }

    @Override
    protected void updateTitlesAndFields() {
        super.updateTitlesAndFields();

        if (currentOperation == 11) {
            updateVehicleInfo();
            updateLocationinfo();
        } else {
            showOutKMsAndFuel();
            updateCheckoutDate();
        }
        showCustomerInfo();
        if (currentOperation == 12) {
            updateReferenceNo();
            if (movementOperation.getLastMovement() != null && movementOperation.getLastMovement().getMovementSubType() != null) {
                // Check-in takes its sub type from the last movement, so the form follows how the
                // vehicle went out.
                nrmSubType = movementOperation.getLastMovement().getMovementSubType();
                // Delivery sub types start at 8
                int index = movementOperation.getLastMovement().getMovementSubType() - 8;
                if (index > -1 && index < 2) {
                    nrm_type.setText(getLocalisedNrmSubTypeString(index));
                }
            }
            updateDriverInfo();
            updateCustomFields();
        }
    }

    /**
     * changeDeliveryToSimpleMovement sets customer before calling validateResponse. A vehicle
     * validated after a QR scan has none, and the field is left as it is. A null name shows as
     * the text "null".
     */
    private void showCustomerInfo() {
        if (customer != null)
            mCustomerName.setText(customer.getName() + "");
    }

    /**
     * For an agreement delivery the last movement's contact becomes the customer. Otherwise it
     * becomes the selected driver and the driver row is shown.
     */
    private void updateDriverInfo() {
        if (movementOperation == null)
            return;

        if (movementOperation.getLastMovement() != null && movementOperation.getLastMovement().getContact() != null) {

            if (getNrmSubType() == NrmSubtype.NRM_AgreementDelivery.getValue()) {
                mCustomerNameInput.setVisibility(View.VISIBLE);
                customer = movementOperation.getLastMovement().getContact();
                mCustomerName.setText(customer.getName() + "");
            } else {
                mDriverContainer.setVisibility(View.VISIBLE);
                selectedDriver = movementOperation.getLastMovement().getContact();
                mDriverName.setText(selectedDriver.getName() + "");
            }
        }
    }

    private void updateCustomFields() {
        if (movementOperation == null) {
            return;
        }
        if (movementOperation.getLastMovement() != null) {
            movementOperation.getLastMovement();
        }

    }

    /**
     * Splits the last movement's out date time into a "yyyy-MM-dd" date and an "HH:mm" time
     * through Util.getDatetime. A missing or empty value leaves both fields unchanged.
     */
    private void updateCheckoutDate() {
        OperationInfo out = null;
        if (movementOperation != null && movementOperation.getLastMovement() != null) {
            out = movementOperation.getLastMovement().getOutDetail();
        }

        if (out != null && out.getDateTime() != null && out.getDateTime().length() > 0) {
            String dt = out.getDateTime();
            dateContainer.getEditText().setText(Util.getDatetime(dt, "yyyy-MM-dd"));
            timeContainer.getEditText().setText(Util.getDatetime(dt, "HH:mm"));
        }
    }

    /**
     * Builds new movement and operation objects on every call, so each Next press starts from the
     * current form rather than from an earlier attempt.
     */
    private void fillData() {
        movementInfo = new MovementInfo();
        operationInfo = new OperationInfo();

        movementInfo.setVehicleId(movementOperation.getVehicle().getId());
        movementInfo.setRefNo(mCustomerRefNumInput.getEditText().getText().toString() + "");
        // The driver's display name is copied into its first name before it may be attached as the
        // contact.
        if (selectedDriver != null) {
            selectedDriver.setFirstName(selectedDriver.getName());
        }

        // Agreement deliveries record the customer as the contact; other sub types record the
        // selected driver.
        if (getNrmSubType() == NrmSubtype.NRM_AgreementDelivery.getValue()) {
            movementInfo.setContact(customer);
        } else {
            movementInfo.setContact(selectedDriver);
        }

        if (movementInfo.getContact() != null) {
            // The contact id is stored as a string copy of the contact's id.
            movementInfo.setContactId(movementInfo.getContact().getId() + "");
        }


        // The out step opens a new movement: operation type "1", not complete, no in detail, and
        // id 0.
        if (currentOperation == 11) {
            movementInfo.setOutDetail(operationInfo);
            movementInfo.setInDetail(null);
            movementInfo.setIsComplete(false);
            operationInfo.setOperationType("1");
            operationInfo.setDateTime(AppUtils.getSelectedDateAndTime(calendar) + "");

            movementInfo.setVehicle(movementOperation.getVehicle());

            Vehicle vehicle = movementOperation.getVehicle();
            if (vehicle != null) {
                // The vehicle's location id and the selected location id are parsed as integers,
                // so non-numeric ids throw here. The selected location becomes the in-location
                // even on the out step.
                movementInfo.setOutDetail_LocationId(Integer.parseInt(vehicle.getLocationId()));
            }

            movementInfo.setInDetail_LocationId(Integer.parseInt(selectedLocation.getId()));
            // Sub type 6 records no out driver. Otherwise the driver from movementOperation is
            // preferred over the one picked in the form.
            if (movementOperation.getDriver() != null && getNrmSubType() != 6) {
                movementInfo.setOutDetail_DriverId(movementOperation.getDriver().getId());
            } else if (selectedDriver != null && getNrmSubType() != 6) {
                movementInfo.setOutDetail_DriverId(selectedDriver.getId());
            }

            // The geo location is attached only when it has a web id, which validateFields
            // requires before this runs.
            if (geoLocation.getWebID() != null) {
                movementInfo.setOutDetail_GeoLocation(geoLocation);
            }

            movementInfo.setId(0);
        } else {
            movementInfo.setInDetail(operationInfo);
            movementInfo.setOutDetail(null);
            movementInfo.setIsComplete(true);
            operationInfo.setOperationType("3");
            operationInfo.setDateTime(AppUtils.getSelectedDateAndTime(calendar) + "");

            movementInfo.setVehicle(movementOperation.getVehicle());
            // This replaces the contact chosen above with the contact held by movementOperation.
            movementInfo.setContact(movementOperation.getContact());
            if(movementOperation.getLastMovement() != null) {
                movementInfo.setId(movementOperation.getLastMovement().getId());
            }
            movementInfo.setInDetail_VehicleStatusId("IDL");

            // The out location, driver and geo location are carried over from the last movement,
            // so the completed record keeps both legs.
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

            if (geoLocation.getWebID() != null) {
                movementInfo.setInDetail_GeoLocation(geoLocation);
            }
        }

        // Non-blank text in the address field is saved as the notes; otherwise the delivery type
        // label is saved.
        if (notesContainer.getEditText().getText().toString().trim().length() > 0) {
            operationInfo.setNotes(notesContainer.getEditText().getText().toString());
        } else {
            operationInfo.setNotes(nrm_type.getText().toString() + "");
        }


        // Sub type 7 takes km and fuel from the selected vehicle. Other sub types parse the km
        // field and map the fuel label's position in fuel_levels to eighths; for example, position
        // 4 gives 4 / 8 = 0.5. A label not found in the array leaves the fuel level unset.
        if (getNrmSubType() == 7) {
            operationInfo.setKm(mSelectedVehicle.getkMs());
            operationInfo.setFuelLevel(mSelectedVehicle.getFuelLevel());
        } else {
            operationInfo.setKm(Float.parseFloat(mKm.getText().toString()));
            int index = AppUtils.getIndexOf(getResources().getStringArray(R.array.fuel_levels), mFuel.getText().toString());
            if (index > -1) {
                operationInfo.setFuelLevel(index / 8F);
            }
        }

        // Movement type 2, with the current sub type as the movement sub type.
        movementInfo.setMovementTypeId(2);
        movementInfo.setMovementSubType(getNrmSubType());
        operationInfo.setMobile(true);

        // The signatures being blanked belong to the last movement held by movementOperation, not
        // to the new movementInfo. An incomplete movement has its out detail cleared, and any
        // other has its in detail cleared.
        if (movementOperation.getLastMovement() != null && movementOperation.getLastMovement().isComplete() == false) {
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

    /**
     * Taps within 1000 ms of the last accepted tap are ignored; for example, a second tap 600 ms
     * after the first does nothing. Ignored taps do not reset the timer.
     */
    @Override
    public void onClick(final View v) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {
            case R.id.date: {
                // Both date pickers and both time pickers write into the same calendar.
                showDatePicker(dateContainer.getEditText(), timeContainer.getEditText(), calendar);
                break;
            }
            case R.id.return_date: {
                showDatePicker(rDateContainer.getEditText(), rTimeContainer.getEditText(), calendar);
                break;
            }
            case R.id.time: {
                showTimePicker(timeContainer.getEditText(), calendar);
                break;
            }
            case R.id.return_time: {
                showTimePicker(rTimeContainer.getEditText(), calendar);
                break;
            }
            case R.id.vs_action_next: {
                // Nothing is built or submitted until every check in validateFields passes.
                if (!validateFields()) {
                    return;
                }
                // With the km confirmation setting on, a check-in first shows how far the entered
                // odometer is above the vehicle's km. For example, 1250 entered against 1200 shows
                // "KMs Difference: 50.0". The data is built and the superclass handling runs only
                // on Confirm.
                if (appSettings.isKMConfirmationPopupOnCheckInEnabled() && currentOperation == 12) {
                    try {
                        float kmDiff = Float.valueOf(mKm.getText().toString()) - movementOperation.getVehicle().getkMs();
                        AlertDialogFragment dFragment = AlertDialogFragment.newInstance(getlocalizeString("PleaseVerifyKMs", "Please Verify KMs"), getlocalizeString("KMsDifference", "KMs Difference") + ": " + kmDiff, getlocalizeString("confirm", "Confirm"), getlocalizeString("cancel", "Cancel"));
                        dFragment.setButtonsClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    validateKms(true);
                                    fillData();
                                    DeliveryFragment.super.onClick(v);
                                } else {
                                    validateKms(false);
                                }
                            }
                        });
                        dFragment.show(getFragmentManager(), "confirmationAlert");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (appSettings.isKMConfirmationPopupOnCheckInEnabled() && currentOperation == 12) {

                } else {
                    // Without the confirmation step, the data is built and the superclass then
                    // handles Next.
                    fillData();
                    super.onClick(v);
                }

                break;
            }
            case R.id.nrm_type: {
                if (nrm_type.isClickable()) {
                    // With no permitted types, a toast is shown and no menu opens.
                    if (getPermittedNrmSubTypes() == null) {
                        Toast.makeText(getActivity(), "You don't have permission to perform this operation!", Toast.LENGTH_LONG).show();
                        return;
                    }
                    AppUtils.showOptionsList(nrm_type, getPermittedNrmSubTypes(), getActivity(), new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            nrm_type.setText("" + item.getTitle());
                            // The chosen label's position plus 8 gives the sub type; for example,
                            // Replacement Delivery at position 1 gives 9. An unmatched label gives
                            // 8.
                            nrmSubType = getNrmSubTypeIndex(nrm_type.getText().toString()) + 8;
                            // Changing the type clears the vehicle, and updateNRMFields then swaps
                            // the plate field's adapter to match the new sub type.
                            resetVehicle();
                            updateNRMFields();
                            // Sub type 8 leaves an agreement adapter on the plate field, and sub
                            // type 9 puts a plain vehicle search there. The cast therefore targets
                            // the field that holds the agreement adapter for each case.
                            if (nrmSubType == NrmSubtype.NRM_AgreementDelivery.getValue()) {
                                SearchDeliveryAgreementAdapter adapter = (SearchDeliveryAgreementAdapter) mVehiclenumber.getAdapter();
                                adapter.setNrmSubType(nrmSubType);
                            } else {
                                SearchDeliveryAgreementAdapter adapter = (SearchDeliveryAgreementAdapter) mAgreementNumber.getAdapter();
                                adapter.setNrmSubType(nrmSubType);
                            }
                            return true;
                        }
                    });
                }
                break;
            }
            default: {
                super.onClick(v);
                break;
            }
        }
    }

    /**
     * Sub type 8 searches agreements by plate and hides the agreement number. Sub type 9 searches
     * vehicles by plate and shows the agreement number. Other values leave the layout unchanged.
     */
    private void updateNRMFields() {
        switch (getNrmSubType()) {
            case 8: {
                setSearchAdapterOnVehicle(true);
                vehicleLayout.setVisibility(View.VISIBLE);
                agreementNumberContainer.setVisibility(View.GONE);
                break;
            }
            case 9: {
                setSearchAdapterOnVehicle(false);
                vehicleLayout.setVisibility(View.VISIBLE);
                agreementNumberContainer.setVisibility(View.VISIBLE);
                break;
            }
        }

        // On the out step the address, customer, geo location and type chooser are locked, because
        // an agreement pick fills them.
        if (currentOperation == 11) {
            setEditable(notesContainer.getEditText(), false);
            setEditable(mCustomerName, false);
            setEditable(mGeoLocationInput.getEditText(), false);
            nrm_type.setClickable(false);
        }

        // A blank label under agreement delivery gets the first entry of the delivery_type array.
        if (getNrmSubType() == NrmSubtype.NRM_AgreementDelivery.getValue() && nrm_type.getText().toString().trim().length() < 1) {
            nrm_type.setText(getResources().getStringArray(R.array.delivery_type)[0]);
        }
    }

    /**
     * Always drops the selected vehicle. On check-in the displayed values stay, because they
     * describe the movement being closed.
     */
    private void resetVehicle() {
        mSelectedVehicle = null;

        if(currentOperation == 12){
            return;
        }

        // The plate watcher is detached while the plate is cleared so the clearing does not
        // trigger a search, and it is reattached afterwards.
        mVehiclenumber.removeTextChangedListener(plateTextWatcher);
        mVehiclenumber.setText("");
        mVehicleFleet.setText("");
        mMake.setText("");
        mModel.setText("");
        mFuel.setText("");
        mKm.setText("");
        mVehiclenumber.addTextChangedListener(plateTextWatcher);
        customer = null;
        mGeoLocationInput.getEditText().setText("");
        mCustomerNameInput.getEditText().setText("");
    }

    private int getNrmSubType() {
        return nrmSubType;
    }

    /**
     * The order matters: position 0 is agreement delivery (sub type 8) and position 1 is
     * replacement delivery (sub type 9), matching the minus 8 and plus 8 arithmetic used
     * elsewhere.
     */
    private String[] getLocalisedNrmSubTypes() {
        String[] types = new String[2];
        types[0] = getlocalizeString("NRM_AgreementDelivery", "Agreement Delivery");
        types[1] = getlocalizeString("NRM_ReplacementDelivery", "Replacement Delivery");
        return types;
    }

    /**
     * With the delivery and collection setting on, both labels are returned. With it off, the list
     * stays empty and null is returned, which the nrm_type click treats as having no permission.
     */
    private String[] getPermittedNrmSubTypes() {

        List<String> items = new ArrayList<>();
        String[] types = getLocalisedNrmSubTypes();
        AppSettings userSettings = AppUtils.getSettings(getActivity());

        if (userSettings.isDeliveryAndCollectionMovementEnable()) {
            items.add(types[0]);
        }
        if (userSettings.isDeliveryAndCollectionMovementEnable()) {
            items.add(types[1]);
        }

        if (items.size() > 0) {
            types = new String[items.size()];
            for (int i = 0; i < items.size(); i++) {
                types[i] = items.get(i);
            }
            return types;
        }
        return null;
    }

    /**
     * Matches the label against the localized names without regard to case. An unmatched label
     * returns 0, which callers treat as agreement delivery.
     */
    private int getNrmSubTypeIndex(String subType) {
        String[] types = getLocalisedNrmSubTypes();
        for (int i = 0; i < types.length; i++) {
            if (types[i].equalsIgnoreCase(subType)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Indexes outside 0 and 1 fall back to the agreement delivery label.
     */
    private String getLocalisedNrmSubTypeString(int index) {
        String value = getlocalizeString("NRM_AgreementDelivery", "Agreement Delivery");
        if (index > -1 && index < 2) {
            value = getLocalisedNrmSubTypes()[index];
        }
        return value;
    }


    /**
     * The dialog opens on the calendar's current day. A chosen date is written into the calendar
     * and shown as "yyyy-MM-dd", and the paired time field is rewritten in "h:mm a" from the
     * calendar's existing time.
     */
    private void showDatePicker(final EditText editText, final EditText editTextTime, final Calendar calendar) {
        DatePicker datePicker = new DatePicker();
        Bundle pickerArgs = new Bundle();
        pickerArgs.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));
        pickerArgs.putInt("month", calendar.get(Calendar.MONTH));
        pickerArgs.putInt("year", calendar.get(Calendar.YEAR));
        datePicker.setArguments(pickerArgs);

        datePicker.setCallBack(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(android.widget.DatePicker datePicker, int year, int month,
                                  int day) {
                calendar.set(Calendar.DAY_OF_MONTH, day);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.YEAR, year);
                String strDate = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
                editText.setText("" + strDate);
                String strTime = new SimpleDateFormat("h:mm a").format(calendar.getTime());
                editTextTime.setText("" + strTime);
            }
        });
        datePicker.show(getActivity().getSupportFragmentManager(), "DatePicker");
    }

    /**
     * The dialog opens on the calendar's hour of day and minute. A chosen time is stored and shown
     * in 12-hour form; for example, hour 14 and minute 5 show as "2:05 PM".
     */
    private void showTimePicker(final EditText editText, final Calendar calendar) {
        TimePicker timePicker = new TimePicker();
        Bundle pickerArgs = new Bundle();
        pickerArgs.putInt("hours", calendar.get(Calendar.HOUR_OF_DAY));
        pickerArgs.putInt("minutes", calendar.get(Calendar.MINUTE));
        timePicker.setArguments(pickerArgs);

        timePicker.setCallBack(new TimePickerDialog.OnTimeSetListener() {

            public void onTimeSet(android.widget.TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                String strTime = new SimpleDateFormat("h:mm a").format(calendar.getTime());
                editText.setText("" + strTime);
            }
        });
        timePicker.show(getActivity().getSupportFragmentManager(), "TimePicker");
    }

    /**
     * Checks run in order, and the first failure shows a snackbar and returns false. This keeps
     * fillData from parsing an empty or invalid km field.
     */
    private boolean validateFields() {
        // A delivery type is required only on the out step.
        if (nrm_type.getText().toString().length() < 1 && currentOperation == 11) {
            AppUtils.showMessage(getlocalizeString("DeliveryTypeValidateMsg", "Please select Delivery Type"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        } else if (mSelectedVehicle == null) {
            AppUtils.showMessage("Please select a valid Vehicle", mNext, Snackbar.LENGTH_SHORT);
            return false;
        } else if (mDriverContainer.getVisibility() == View.VISIBLE && !isValidDriverSelected()) {
            AppUtils.showMessage(getlocalizeString("DriverValidateMsg", "Driver is not selected Or invalid"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        } else if (mKm.getText().toString().length() < 1) {
            AppUtils.showMessage(getlocalizeString("OdoValidateMsg", "Please enter ODO value"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        } else {
            // The parsed value is discarded; this only confirms that the km text is a number.
            try {
                float km = Float.parseFloat(mKm.getText().toString());
            } catch (NumberFormatException exc) {
                AppUtils.showMessage(getlocalizeString("OdoValidValidateMsg", "Please enter a valid ODO value"), mNext, Snackbar.LENGTH_SHORT);
                return false;
            }
        }

        // On check-in the odometer may not fall below the vehicle's km. For example, with 1200 on
        // record, 1199 is rejected, and 1200 is rejected only when zero-km check-in is disallowed.
        if (currentOperation == 12) {
            if (Float.valueOf(mKm.getText().toString()) < movementOperation.getVehicle().getkMs()) {
                AppUtils.showMessage("ODO must be greater than " + movementOperation.getVehicle().getkMs(), mNext, Snackbar.LENGTH_LONG);
                return false;
            } else if (appSettings.isDontAllowCheckInWith0km() && Float.valueOf(mKm.getText().toString()) - movementOperation.getVehicle().getkMs() == 0) {
                AppUtils.showMessage("Can not Check-In with 0 KMs", mNext, Snackbar.LENGTH_LONG);
                return false;
            }

        }

        if (mFuel.getText().toString().length() < 1 && getNrmSubType() != 7) {
            AppUtils.showMessage(getlocalizeString("FuelValidateMsg", "Please select Fuel Level"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        } else if (dateContainer.getEditText().getText().toString().length() < 1) {

            AppUtils.showMessage(getlocalizeString("DatetimeValidateMsg", "Please select Date and Time"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        } else if (currentOperation == 11 && rDateContainer.getEditText().getText().toString().length() > 0
                && Util.getDateDiffInDays(dateContainer.getEditText().getText().toString(), rDateContainer.getEditText().getText().toString(), "yyyy-MM-dd", false) < 0) {
            AppUtils.showMessage(getlocalizeString("RdateValidateError", "Return Date can't be less than Date Out"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        } else if (geoLocation.getWebID() == null) {
            AppUtils.showMessage(getlocalizeString("LocationValidateMsg", "Location is not selected Or invalid"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        } else if (!isValidLocationSelected()) {
            AppUtils.showMessage(getlocalizeString("LocationValidateMsg", "Location is not selected Or invalid"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        } else if (currentOperation == 12 && !isCheckInAllowedFromOtherBranch()) {
            AppUtils.showMessage(getlocalizeString("CheckInDeniedMsg", "You are not allowed to check-in to this branch"), mNext, Snackbar.LENGTH_LONG);
            return false;
        }

        return true;
    }

    /**
     * When either the setting to view other branches or the setting to act on them is off, the
     * login's location must equal the selected location. A login with no location passes. The
     * Integer is unboxed, so the ids compare as numbers.
     */
    public boolean isCheckInAllowedFromOtherBranch() {
        AppSettings settings = AppUtils.getSettings(getActivity());
        LoginResponse loginfo = AppUtils.getLoginInfo(getActivity());
        if (!settings.isCanViewOtherBranchNrms() || !settings.isActionsAllowedOnOtherBranchNrms()) {
            if (loginfo.getLocationId() != null && loginfo.getLocationId() != Integer.parseInt(selectedLocation.getId())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getAdapter() instanceof SearchDeliveryAgreementAdapter) {
            popoulateAgreementAdapterView(parent, view, position, id);
        } else {
            popoulateVehicleAdapterView(parent, view, position, id);
        }
    }

    /**
     * The vehicle and its agreement are read from the same adapter position. Any exception while
     * filling the fields stops the process before the download starts.
     */
    private void popoulateAgreementAdapterView(AdapterView<?> parent, View view, int position, long id) {
        mSelectedVehicle = ((SearchDeliveryAgreementAdapter) parent.getAdapter()).getVehicleAt(position);
        Agreement deliveryVehicle = ((SearchDeliveryAgreementAdapter) parent.getAdapter()).getDeliveryVehicleAt(position);
        if (mSelectedVehicle != null && getActivity() != null) {
            try {
                mVehiclenumber.setText(mSelectedVehicle.getPlateNo() + "");
                mVehicleFleet.setText(mSelectedVehicle.getFleetCode() + "");
                mMake.setText(mSelectedVehicle.getMake() + "");
                mModel.setText(mSelectedVehicle.getModel() + "");
                if (mVehicleFleet.hasFocus()) {
                    AppUtils.hideKeyboardFrom(getActivity(), mVehicleFleet);
                }
                if (mVehiclenumber.hasFocus()) {
                    AppUtils.hideKeyboardFrom(getActivity(), mVehiclenumber);
                }
                downloadLastMovement(mSelectedVehicle.getId(), deliveryVehicle);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Sends the selected vehicle's id and shows progress, which is hidden on both outcomes. A
     * successful reply with a movement continues with that movement, and a successful reply
     * without one shows a toast. Network failure falls back to the agreement's own movements,
     * while an unsuccessful reply only hides the progress.
     */
    private void downloadLastMovement(int id, Agreement deliveryVehicle) {
        IdRequest request = new IdRequest();
        request.setId(mSelectedVehicle.getId());

        showProgress();
        Call<WebResponse<MovementInfo>> callResponse = WebServiceFactory.getInstance().getLastDeliveryMovement(request, AppUtils.getAuthToken(getActivity()));

        callResponse.enqueue(new Callback<WebResponse<MovementInfo>>() {
            @Override
            public void onResponse(Call<WebResponse<MovementInfo>> call, Response<WebResponse<MovementInfo>> response) {
                hideProgress();
                try {
                    WebResponse<MovementInfo> webResponse = response.body();
                    if (response.isSuccessful() && webResponse != null && webResponse.isSuccess()) {
                        if (webResponse.getResult() != null) {
                            MovementInfo movement = webResponse.getResult();
                            if (movement != null) {
                                changeDeliveryToSimpleMovement(deliveryVehicle, movement);
                            }
                        } else {
                            AppUtils.showToastMessage("no marks found", getContext());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<WebResponse<MovementInfo>> call, Throwable t) {
                hideProgress();
                changeDeliveryToSimpleMovement(deliveryVehicle, null);
            }

        });
    }

    /**
     * Only fills the vehicle fields; no movement download or validation starts from this path.
     */
    private void popoulateVehicleAdapterView(AdapterView<?> parent, View view, int position, long id) {
        mSelectedVehicle = ((VehicleSearchAdapter) parent.getAdapter()).getVehicleAt(position);
        if (mSelectedVehicle != null && getActivity() != null) {
            try {
                mVehiclenumber.setText(mSelectedVehicle.getPlateNo() + "");
                mVehicleFleet.setText(mSelectedVehicle.getFleetCode() + "");
                mMake.setText(mSelectedVehicle.getMake() + "");
                mModel.setText(mSelectedVehicle.getModel() + "");
                if (mVehicleFleet.hasFocus()) {
                    AppUtils.hideKeyboardFrom(getActivity(), mVehicleFleet);
                }
                if (mVehiclenumber.hasFocus()) {
                    AppUtils.hideKeyboardFrom(getActivity(), mVehiclenumber);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Saves the agreement, then builds a permitted response with check type 1 locally instead of
     * asking the server, so validateResponse takes the out branch. Without a downloaded movement,
     * the agreement's last listed movement is used.
     */
    private void changeDeliveryToSimpleMovement(Agreement deliveryVehicle, MovementInfo lastMoveInfo) {
        AppUtils.saveAgreement(getContext(), deliveryVehicle);
        movementOperation = new ValidateOperationResponse();
        if (lastMoveInfo == null) {
            movementOperation.setLastMovement(deliveryVehicle.getMovements().get(deliveryVehicle.getMovements().size() - 1));
        } else {
            movementOperation.setLastMovement(lastMoveInfo);
        }

        movementOperation.setVehicle(deliveryVehicle.getVehicle());
        movementOperation.setRefNo(deliveryVehicle.getAgreementNo());
        movementOperation.setContact(deliveryVehicle.getCustomer());
        customer = deliveryVehicle.getCustomer();
        movementOperation.setIsPermitted(true);
        movementOperation.setPermittedCheckType(1);
        movementOperation.setPermittedMovementTypeId(11);
        movementOperation.setReason("Permitted");
        // The pickup location's title goes into the geo location input, and the pickup address
        // goes into the field that onViewCreated labels Address. fillData later saves that address
        // as the notes.
        pickUpLocation = deliveryVehicle.getPickupLocation();
        mGeoLocationInput.getEditText().setText(pickUpLocation.getTitle());
        notesContainer.getEditText().setText(deliveryVehicle.getPickupLocationAddress());
        validateResponse(movementOperation, 11);
    }

    /**
     * Marks are stored on movementOperation's vehicle only when the list is non-empty. A failed
     * call only hides the progress indicator.
     */
    private void downloadVehicleMarks() {
        IdRequest request = new IdRequest();
        request.setId(mSelectedVehicle.getId());

        showProgress();
        Call<WebResponse<WebResponseList<MarkDetail>>> callResponse = WebServiceFactory.getInstance().getVehicleMarkList(request, AppUtils.getAuthToken(getActivity()));

        callResponse.enqueue(new Callback<WebResponse<WebResponseList<MarkDetail>>>() {
            @Override
            public void onResponse(Call<WebResponse<WebResponseList<MarkDetail>>> call, Response<WebResponse<WebResponseList<MarkDetail>>> response) {
                hideProgress();
                try {
                    WebResponse<WebResponseList<MarkDetail>> webResponse = response.body();
                    if (response.isSuccessful() && webResponse != null && webResponse.isSuccess()) {
                        if (webResponse.getResult() != null) {
                            ArrayList<MarkDetail> marks = webResponse.getResult().getItems();
                            if (marks != null && marks.size() > 0) {
                                movementOperation.getVehicle().setMarks(marks);
                            }
                        } else {
                            AppUtils.showToastMessage("no marks found", getContext());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<WebResponse<WebResponseList<MarkDetail>>> call, Throwable t) {
                hideProgress();
            }

        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (currentOperation == 11) {
            Vehicle vehicle = AppUtils.getVehicleFromQRCode(requestCode, resultCode, intent);
            if (vehicle != null) {
                mVehiclenumber.setText(vehicle.getPlateNo() + "");
                mMake.setText(vehicle.getMake() + "");
                mModel.setText(vehicle.getModel() + "");
                mYear.setText(vehicle.getModelYear() + "");
                mVehicleFleet.setText(vehicle.getFleetCode() + "");
                mSelectedVehicle = vehicle;
                if (getNrmSubType() == NrmSubtype.NRM_AgreementDelivery.getValue() && nrm_type.getText().toString().trim().length() < 1) {
                    nrm_type.setText(getResources().getStringArray(R.array.delivery_type)[0]);
                }

                searchQRCodeVehicle(vehicle.getPlateNo());
            } else {
                showValidationError();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
        Util.LogE("Delivery Fragment", "OnActivity Result...................");
    }

    /**
     * Swaps the focus listener and a new adapter together, so the field's focus handling matches
     * the kind of search it runs.
     */
    private void setSearchAdapterOnVehicle(boolean plateNo) {
        if (plateNo) {
            mVehiclenumber.setOnFocusChangeListener(onAgreementFocusChangeListener);
            mVehiclenumber.setAdapter(new SearchDeliveryAgreementAdapter(getActivity(), true, mVehiclenumber, SearchVehicleType.DELIVERY_OPEN));
        } else {
            mVehiclenumber.setOnFocusChangeListener(onFocusChangeListener);
            mVehiclenumber.setAdapter(new VehicleSearchAdapter(getActivity(), true, mVehiclenumber, SearchVehicleType.NRM_OPEN));
        }
    }


    /**
     * Searches the upper-cased plate with sub statuses chosen by sub type: 4, 5 and 7 send 1 and
     * 8; 6 sends 3; every other sub type, including 8 and 9, sends 1 and 7.
     */
    private void searchQRCodeVehicle(final String platenumber) {
        VehicleSearchRequest request = new VehicleSearchRequest();
        request.setPlateNo(platenumber.toUpperCase());
        List<Integer> subStatutes = new ArrayList<>();
        switch (getNrmSubType()) {
            case 4:
            case 5:
            case 7:
                subStatutes.add(new Integer(1));
                subStatutes.add(new Integer(8));
                break;
            case 6:
                subStatutes.add(new Integer(3));
                break;
            default:
                subStatutes.add(new Integer(1));
                subStatutes.add(new Integer(7));
                break;
        }
        if (subStatutes.size() > 0) {
            request.setSubStatuses(subStatutes);
        }

        showProgress();
        Call<WebResponse<WebResponseList<Vehicle>>> callResponse = WebServiceFactory.getInstance().searchVehicle(request, AppUtils.getAuthToken(getActivity()));

        callResponse.enqueue(new Callback<WebResponse<WebResponseList<Vehicle>>>() {
            @Override
            public void onResponse(Call<WebResponse<WebResponseList<Vehicle>>> call, Response<WebResponse<WebResponseList<Vehicle>>> response) {
                hideProgress();
                try {
                    WebResponse<WebResponseList<Vehicle>> webResponse = response.body();
                    if (response.isSuccessful() && webResponse != null && webResponse.isSuccess()) {
                        if (webResponse.getResult() != null) {
                            ArrayList<Vehicle> items = webResponse.getResult().getItems();
                            if (items != null && items.size() > 0) {
                                // The first result must match the scanned plate, ignoring case, or
                                // the vehicle is rejected.
                                if (items.get(0).getPlateNo().equalsIgnoreCase(platenumber)) {
                                    // The fields start at -1, and three are then overwritten,
                                    // leaving the operation type at -1. The server check uses the
                                    // scanned vehicle's fleet code and operation 11.
                                    ValidateOperationRequest request = new ValidateOperationRequest();
                                    request.setFleetCode(mSelectedVehicle.getFleetCode());
                                    request.setMovementTypeId(-1);
                                    request.setOperationType(-1);
                                    request.setCheckType(-1);
                                    request.setMovementCategory(-1);

                                    request.setMovementTypeId(2);
                                    request.setCheckType(1);
                                    request.setMovementCategory(2);
                                    validateOperation(request, 11);
                                } else {
                                    showValidationError();
                                }
                            } else{
                                showValidationError();
                            }
                        } else {
                            showValidationError();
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
     * Returns its argument unchanged. The km dialog calls it with true on Confirm and false on
     * Cancel.
     */
    private boolean validateKms(boolean valid) {

        return valid;
    }
}
