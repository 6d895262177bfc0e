/*
 * Drives the screen that closes an open delivery: the user picks a delivery vehicle from a search
 * adapter or scans a QR code, and the matching delivery is fetched from the web service.
 * changeDeliveryToSimpleMovement reshapes that delivery into a permitted ValidateOperationResponse
 * and feeds it to validateResponse, which fills and locks the form and loads the vehicle's marks.
 * On Next, validateFields checks the input, an optional popup confirms the km difference, and
 * fillData builds movementInfo and operationInfo before control passes to the base class click
 * handler. Most state (movementOperation, mSelectedVehicle, selectedLocation, currentOperation,
 * nrmSubType) is inherited from VehicleSelectFragment and shared by every method here.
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

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.callalix.mcc.Adapters.SearchAgreementDeliveryVehicleForClosingAdapter;
import com.callalix.mcc.DataBase.DatabaseManager;
import com.callalix.mcc.Dialogs.AlertDialogFragment;
import com.callalix.mcc.Enums.NrmSubtype;
import com.callalix.mcc.Models.Contact;
import com.callalix.mcc.Models.DeliveryVehicleResponse;
import com.callalix.mcc.Models.GeoLocation;
import com.callalix.mcc.Models.MarkDetail;
import com.callalix.mcc.Models.MovementInfo;
import com.callalix.mcc.Models.OperationInfo;
import com.callalix.mcc.Models.Vehicle;
import com.callalix.mcc.Models.VehicleForObjectTypeOfModel;
import com.callalix.mcc.Models.VehicleLocation;
import com.callalix.mcc.Network.Entities.Request.DeliveryFromIdRequest;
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
 * Extends the vehicle selection screen with delivery-closing rules and listens for suggestion
 * clicks from the plate search field.
 */
public class DeliveryCloseFragment extends VehicleSelectFragment implements AdapterView.OnItemClickListener {

    /**
     * Loaded in onCreateView; the Next handler and validateFields read its km-confirmation and
     * zero-km flags, so those must not run before the view exists.
     */
    AppSettings appSettings;
    /**
     * Customer from the fetched delivery's agreement, set in changeDeliveryToSimpleMovement and
     * cleared by resetVehicle outside operation 12; fillData sends it as the contact for agreement
     * deliveries.
     */
    Contact customer;
    /**
     * Shared by all four date and time pickers and read by fillData as the check-in time, so
     * whichever picker the user touched last decides that value.
     */
    Calendar calendar;
    /**
     * Pickup location taken from the delivery agreement; its title is shown in the geo-location
     * field.
     */
    GeoLocation pickUpLocation;

    /**
     * The argument bundle carries only current_mode set to 12.
     */
    public static DeliveryCloseFragment newInstance(int operationId) {
        DeliveryCloseFragment fragment = new DeliveryCloseFragment();
        Bundle b = new Bundle();
        b.putInt("current_mode", 12);
        fragment.setArguments(b);
        return fragment;
    }


    public DeliveryCloseFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts at the current time, so fillData sends the present moment when no picker is used.
        calendar = Calendar.getInstance();
        pickUpLocation = new GeoLocation();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Settings are read here rather than in onCreate, and are needed by every later validation
        // step.
        appSettings = AppUtils.getSettings(getActivity());

        return v;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Operation 12 is the code that the rest of this class tests for to apply the
        // delivery-close field rules.
        currentOperation = 12;
        AppUtils.setTextHint(mDriverContainer, getlocalizeString("Staff", "Staff Name"));
        agreementNumberContainer.setHint(getlocalizeString("AgreementNo", "Agreement Number"));
        nrmTypeContainer.setHint(getlocalizeString("Type", "Delivery Type"));
        notesContainer.setHint(getlocalizeString("Address", "Address"));
        mVehiclenumber.setOnItemClickListener(this);
        mLocationInput.setHint(getlocalizeString("Location", "Location"));
        // Suggestions come from the delivery-closing adapter, and onItemClick recognises this
        // adapter type to start the delivery lookup.
        mVehiclenumber.setAdapter(new SearchAgreementDeliveryVehicleForClosingAdapter(getActivity(), true, mVehiclenumber, SearchVehicleType.DELIVERY_CLOSE));
        rDateContainer.getEditText().setOnClickListener(this);
        rTimeContainer.getEditText().setOnClickListener(this);

        // Returns at once while movementOperation is still null, which is the case until a
        // delivery has been loaded.
        validateCheckinLocation();

        if (movementOperation != null) {
            if (movementOperation.getLastMovement() != null)
                nrmTypeContainer.setVisibility(View.VISIBLE);
        }


        // Defers updateNRMFields by about 10 ms instead of calling it inline, so it runs after the
        // rest of this setup has finished.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateNRMFields();

            }
        }, 10);

        // Next starts enabled; the actual checks happen in validateFields when it is pressed.
        isOperationPermitted = true;
        mNext.setEnabled(isOperationPermitted);
    }

    /**
     * Takes one of three paths: a check type other than 2 rejects the vehicle with a dialog; a
     * permitted response switches to operation 12 and refreshes every field; otherwise the vehicle
     * is reset and the title falls back to operation 0. Any exception while doing this is
     * swallowed, so a failure leaves the form as it was.
     */
    @Override
    protected void validateResponse(ValidateOperationResponse response, int movementTypeId) {
        super.validateResponse(response, movementTypeId);
        try {

            // A null or empty reason is replaced by the localised "not available" message so that
            // the dialog never shows a blank body.
            String reason = response.getReason();
            if (reason == null || reason.length() < 1) {
                reason = getlocalizeString("VehicleNotAvailable", "Selected vehicle is not available for this operation");
            }

            if (response.getPermittedCheckType() != 2) {
                // While currentOperation is 12 this clears only mSelectedVehicle and leaves the
                // form text in place.
                resetVehicle();
                AlertDialogFragment nonRentalDialog = AlertDialogFragment.newInstance(getlocalizeString("ValidationError", "Validation Error"),
                        reason, getlocalizeString("Ok", "Ok"), false);
                nonRentalDialog.show(getChildFragmentManager(), "detailAlert");
            } else if (response.isPermitted()) {
                // Order matters: titles and fields are filled from movementOperation first,
                // resetFields then applies the edit locks, and updateNRMFields locks the
                // delivery-type fields.
                operationTitle = getTitle(12);
                currentOperation = 12;
                updateTitlesAndFields();
                resetFields();
                validateCheckinLocation();
                updateNRMFields();
                // Both downloads rely on movementOperation and mSelectedVehicle, which
                // changeDeliveryToSimpleMovement sets before it calls this method.
                downloadVehicleCardImages(movementOperation.getVehicle());
                downloadVehicleMarks();

            } else {
                // resetVehicle runs before currentOperation drops to 0, so it still sees the old
                // operation code when deciding whether to clear the form text.
                resetVehicle();
                currentOperation = 0;
                setTitle();
                mNext.setText(getlocalizeString("Next", "Next"));
                mNext.setEnabled(isOperationPermitted);
                AlertDialogFragment nonRentalDialog = AlertDialogFragment.newInstance(getlocalizeString("ValidationError", "Validation Error"),
                        reason, getlocalizeString("Ok", "Ok"), false);
                nonRentalDialog.show(getFragmentManager(), "detailAlert");
            }
        } catch (Exception e) {

        }
    }

    /**
     * Fetches damage marks for mSelectedVehicle and attaches them to that object; the caller must
     * have set mSelectedVehicle, because its id is read before the request is made.
     */
    private void downloadVehicleMarks() {
        IdRequest request = new IdRequest();
        request.setId(mSelectedVehicle.getId());
        showProgress();
        Call<WebResponse<WebResponseList<MarkDetail>>> call = WebServiceFactory.getInstance().getVehicleMarkList(request, AppUtils.getAuthToken(getActivity()));
        call.enqueue(new Callback<WebResponse<WebResponseList<MarkDetail>>>() {
            @Override
            public void onResponse(Call<WebResponse<WebResponseList<MarkDetail>>> call, Response<WebResponse<WebResponseList<MarkDetail>>> response) {
                hideProgress();
                try {
                    // A failed HTTP call, an empty body or an unsuccessful payload is ignored
                    // without any message; only a success with a null result shows the toast.
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        if (response.body().getResult() != null) {
                            ArrayList<MarkDetail> arrMark = response.body().getResult().getItems();
                            // An empty list leaves the vehicle's existing marks untouched rather
                            // than replacing them with nothing.
                            if (arrMark != null && arrMark.size() > 0) {
                                mSelectedVehicle.setMarks(arrMark);
                            }
                        } else {
                            AppUtils.showToastMessage("no marks found" , getContext());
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


    /**
     * Clears the selection and shows the generic "not available" alert on the activity's fragment
     * manager; used when a lookup returns nothing or the wrong vehicle.
     */
    public void showValidationError() {
        resetVehicle();
        String reason = getlocalizeString("VehicleNotAvailable", "Selected vehicle is not available for this operation");
        AlertDialogFragment nonRentalDialog = AlertDialogFragment.newInstance(getlocalizeString("ValidationError", "Validation Error"),
                reason, getlocalizeString("Ok", "Ok"), false);
        nonRentalDialog.show(getActivity().getSupportFragmentManager(), "detailAlert");
    }


    /**
     * Makes the check-in location follow the open movement: if the last movement already has an
     * in-location id above 0 and that id is found in the local database, it becomes
     * selectedLocation and the field stops being clickable. Otherwise the field stays clickable
     * for the user to choose.
     */
    public void validateCheckinLocation() {

        if (movementOperation == null)
            return;

        MovementInfo movementInfo = movementOperation.getLastMovement();

        if (movementInfo != null && movementInfo.getInDetail_LocationId() > 0) {

            // The location id is passed as a string because getLocationByID takes a string key;
            // for example id 14 is looked up as "14".
            VehicleLocation vehicleLocation = DatabaseManager.getInstance(getActivity().getApplicationContext()).getLocationByID("" + movementInfo.getInDetail_LocationId());

            if (vehicleLocation != null) {
                selectedLocation = vehicleLocation;
                mLocationInput.getEditText().setText("" + vehicleLocation.getName());
                // If the id is not found in the database, the field keeps whatever clickable state
                // it had before.
                mLocationInput.getEditText().setClickable(false);
            }

        } else {
            mLocationInput.getEditText().setClickable(true);
        }
    }

    /**
     * Starts from lockFields and then, for operation 12, reopens only the odometer while keeping
     * date, time, notes, geo location and customer read-only.
     */
    public void resetFields() {

        lockFields();
        View fuelContainer = mItemsContainer.findViewById(R.id.out_km_fuel_container);
        if (currentOperation == 12) {
            setEditable(mKm, true);
            // The fuel block is shown for every subtype except 11.
            if (fuelContainer != null && getNrmSubType() != 11) {
                fuelContainer.setVisibility(View.VISIBLE);
            } else {
                fuelContainer.setVisibility(View.GONE);
            }
            setEditable(dateContainer.getEditText(), false);
            setEditable(timeContainer.getEditText(), false);
            setEditable(notesContainer.getEditText(), false);
            setEditable(mGeoLocationInput.getEditText(), false);
            nrmTypeContainer.setVisibility(View.VISIBLE);
            setEditable(mCustomerName, false);

        }

    }

    @Override
    protected void updateTitlesAndFields() {
        super.updateTitlesAndFields();
        updateLocationinfo();
        showOutKMsAndFuel();
        updateCheckoutDate();
        // Reads customer.getName(), so customer must already be set, as it is by
        // changeDeliveryToSimpleMovement.
        showCustomerInfo();

        if (currentOperation == 12) {

            if (movementOperation.getLastMovement() != null && movementOperation.getLastMovement().getMovementSubType() != null) {
                // Subtypes 8 and 9 map to popup positions 0 and 1; for example subtype 9 gives
                // position 1, which shows the replacement-delivery label. Any other subtype is
                // still stored, but the label is left unchanged.
                nrmSubType = movementOperation.getLastMovement().getMovementSubType();
                int subtypePos = movementOperation.getLastMovement().getMovementSubType() - 8;
                if (subtypePos > -1 && subtypePos < 2)
                    nrm_type.setText(getLocalisedNrmSubTypeString(subtypePos));
            }

            updateDriverInfo();
            updateCustomFields();
        }
    }

    private void showCustomerInfo() {
        mCustomerName.setText("" + customer.getName());
    }

    /**
     * Fills the driver only for agreement deliveries and only when the last movement carries a
     * contact; in every other case the driver field keeps its current value.
     */
    private void updateDriverInfo() {

        if (movementOperation == null)
            return;

        if (movementOperation.getLastMovement() == null || movementOperation.getLastMovement().getContact() == null) {
            return;
        }
        if (getNrmSubType() == NrmSubtype.NRM_AgreementDelivery.getValue()) {
            selectedDriver = movementOperation.getLastMovement().getContact();
            mDriverName.setText("" + selectedDriver.getName());
        }

    }

    /**
     * Returns when no movement has been loaded; otherwise it reads the last movement but writes
     * nothing to the form.
     */
    private void updateCustomFields() {
        if (movementOperation == null) {
            return;
        }
        if (movementOperation.getLastMovement() != null) {
            movementOperation.getLastMovement();
        }
    }

    /**
     * Shows the date and time of the last movement's out detail, split into a "yyyy-MM-dd" date
     * and an "HH:mm" time by Util.getDatetime; nothing is written when there is no out detail or
     * its date string is empty.
     */
    private void updateCheckoutDate() {

        OperationInfo info = null;
        if (movementOperation != null && movementOperation.getLastMovement() != null) {
            info = movementOperation.getLastMovement().getOutDetail();
        }
        if (info != null) {

            if (info.getDateTime() != null && info.getDateTime().length() > 0) {
                String dateTime = info.getDateTime();
                dateContainer.getEditText().setText(Util.getDatetime(dateTime, "yyyy-MM-dd"));
                timeContainer.getEditText().setText(Util.getDatetime(dateTime, "HH:mm"));
            }
        }
    }


    /**
     * Builds the check-in record from screen state and the loaded delivery, creating fresh
     * movementInfo and operationInfo each time. It must run before the base onClick submits them.
     * It expects movementOperation with a vehicle and a non-null selectedLocation, because both
     * are read without null checks, and for subtypes other than 7 the odometer text must parse as
     * a float, which validateFields checks beforehand.
     */
    private void fillData() {

        movementInfo = new MovementInfo();
        operationInfo = new OperationInfo();

        //List vehicle
        movementInfo.setVehicleId(movementOperation.getVehicle().getId());


        if (selectedDriver != null) {
            // Copies the display name into the first name field of the selected driver before that
            // driver may be sent as the contact.
            selectedDriver.setFirstName(selectedDriver.getName());
        }

        //Driver
        if (getNrmSubType() == NrmSubtype.NRM_AgreementDelivery.getValue()) // For subtype 8 set customer otherwise selected driver on screen
            movementInfo.setContact(customer);
        else
            movementInfo.setContact(selectedDriver);

        // The contact id is sent as a string; for example contact id 57 becomes "57".
        if (movementInfo.getContact() != null)
            movementInfo.setContactId("" + movementInfo.getContact().getId());


        // The record is sent as a completed check-in: an in detail only and no out detail.
        movementInfo.setInDetail(operationInfo);
        movementInfo.setOutDetail(null);
        movementInfo.setIsComplete(true);


        operationInfo.setOperationType("3");
        operationInfo.setDateTime("" + AppUtils.getSelectedDateAndTime(calendar));

        movementInfo.setVehicle(movementOperation.getVehicle());
        // The movement's contact is sent only when the subtype gives none.
        if (movementInfo.getContact() == null)
            movementInfo.setContact(movementOperation.getContact());

        // Reusing the last movement's id makes this record refer to the open delivery movement
        // instead of starting a new one.
        if (movementOperation != null && movementOperation.getLastMovement() != null)
            movementInfo.setId(movementOperation.getLastMovement().getId());


        movementInfo.setInDetail_VehicleStatusId("IDL");

        // The out side is copied unchanged from the open movement, so only the in side reflects
        // what was entered on this screen.
        if (movementOperation != null && movementOperation.getLastMovement() != null) {
            MovementInfo movementInfoLast = movementOperation.getLastMovement();
            movementInfo.setOutDetail_LocationId(movementInfoLast.getOutDetail_LocationId());
            movementInfo.setOutDetail_DriverId(movementInfoLast.getOutDetail_DriverId());
            movementInfo.setOutDetail_GeoLocation(movementInfoLast.getOutDetail_GeoLocation());

        }

        movementInfo.setInDetail_LocationId(Integer.parseInt(selectedLocation.getId()));

        // A driver attached to movementOperation takes precedence over the driver picked on
        // screen.
        if (movementOperation != null && movementOperation.getDriver() != null) {
            movementInfo.setInDetail_DriverId(movementOperation.getDriver().getId());
        } else if (selectedDriver != null) {
            movementInfo.setInDetail_DriverId(selectedDriver.getId());
        }

        // The geo location is attached only when it has a web id.
        if (geoLocation.getWebID() != null) {
            movementInfo.setInDetail_GeoLocation(geoLocation);
        }

        // Blank notes fall back to the delivery-type label, so the notes field is never sent empty
        // when a type is shown.
        if (notesContainer.getEditText().getText().toString().trim().length() > 0)
            operationInfo.setNotes(notesContainer.getEditText().getText().toString());
        else
            operationInfo.setNotes("" + nrm_type.getText().toString());

        // Subtype 7 reuses the vehicle's stored km and fuel level; every other subtype takes them
        // from the form.
        if (getNrmSubType() == 7) {
            operationInfo.setKm(mSelectedVehicle.getkMs());
            operationInfo.setFuelLevel(mSelectedVehicle.getFuelLevel());
        } else {


            operationInfo.setKm(Float.parseFloat(mKm.getText().toString()));
            // The fuel level is the position of the chosen text in the fuel_levels array divided
            // by 8; for example position 4 gives 0.5, and text that is not found leaves the fuel
            // level unset.
            int fuelLevelIndex = AppUtils.getIndexOf(getResources().getStringArray(R.array.fuel_levels), mFuel.getText().toString());

            if (fuelLevelIndex > -1)
                operationInfo.setFuelLevel(fuelLevelIndex / 8.0f);
        }

        movementInfo.setMovementTypeId(2);
        movementInfo.setMovementSubType(getNrmSubType());
        operationInfo.setMobile(true);


        // Clears both signatures on the out detail of an incomplete last movement, or on the in
        // detail of a complete one; errors here are only logged so that the record built above is
        // kept.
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

    /**
     * Routes the delivery-type popup, the Next action and the four date and time fields; any other
     * view goes to the base handler.
     */
    @Override
    public void onClick(View v) {

        //prevent multiple clicks.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            // A second click within 1000 ms of the last accepted one is dropped; for example
            // clicks at 5000 ms and 5600 ms run only the first.
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {

            case R.id.nrm_type:

                if (nrm_type.isClickable()) {

                    // A null list means neither subtype is enabled in settings, so the popup is
                    // not opened.
                    if (getPermittedNrmSubTypes() == null) {
                        Toast.makeText(getActivity(), "You don't have permission to perform this operation!", Toast.LENGTH_LONG).show();
                        return;
                    }

                    AppUtils.showOptionsList(nrm_type, getPermittedNrmSubTypes(), getActivity(), new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            nrm_type.setText("" + item.getTitle());
                            // The chosen title is turned into a subtype by adding 8 to its
                            // position; for example "Replacement Delivery" at position 1 gives 9.
                            // The vehicle is reset and the adapter is given the new subtype so
                            // that later suggestions match it.
                            nrmSubType = 8+ getNrmSubTypeIndex("" + item.getTitle());
                            resetVehicle();
                            updateNRMFields();
                            ((SearchAgreementDeliveryVehicleForClosingAdapter) mVehiclenumber.getAdapter()).setNrmSubType(nrmSubType);
                            return true;
                        }
                    });
                }
                break;
            case R.id.vs_action_next:
                if (!validateFields()) {
                    return;
                }

                if (appSettings.isKMConfirmationPopupOnCheckInEnabled() && currentOperation == 12) {
                    try {
                        // The popup shows the entered odometer minus the vehicle's stored km; for
                        // example 1250 entered against 1200 shows 50. Only the positive button
                        // goes on to fillData and the base submit.
                        float kmsDiffrence = Float.valueOf(mKm.getText().toString()) - movementOperation.getVehicle().getkMs();
                        AlertDialogFragment confirmationAlert = AlertDialogFragment.newInstance(getlocalizeString("PleaseVerifyKMs", "Please Verify KMs"),
                                getlocalizeString("KMsDifference", "KMs Difference") + ": " + kmsDiffrence,
                                getlocalizeString("confirm", "Confirm"), getlocalizeString("cancel", "Cancel"));
                        confirmationAlert.setButtonsClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    validateKms(true);
                                    fillData();
                                    // Qualified super is needed because an unqualified call inside
                                    // the anonymous listener would not reach this fragment's base
                                    // class.
                                    DeliveryCloseFragment.super.onClick(v);
                                } else {
                                    validateKms(false);
                                }
                            }
                        });
                        confirmationAlert.show(getFragmentManager(), "confirmationAlert");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (!appSettings.isKMConfirmationPopupOnCheckInEnabled() || currentOperation != 12) {
                    fillData();
                    super.onClick(v);
                }
                break;
            case R.id.date:
                // Date pickers also rewrite the matching time field from the shared calendar.
                showDatePicker(dateContainer.getEditText(), timeContainer.getEditText(), calendar);
                break;
            case R.id.time:
                showTimePicker(timeContainer.getEditText(), calendar);
                break;
            case R.id.return_date:
                showDatePicker(rDateContainer.getEditText(), rTimeContainer.getEditText(), calendar);
                break;
            case R.id.return_time:
                showTimePicker(rTimeContainer.getEditText(), calendar);
                break;

            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Applies the agreement-delivery layout (vehicle search shown, agreement number hidden), locks
     * the delivery fields for operation 12, and defaults the type label to the first delivery_type
     * entry when it is blank.
     */
    private void updateNRMFields() {

        if (getNrmSubType() == NrmSubtype.NRM_AgreementDelivery.getValue()) {
            setSearchAdapterOnVehicle(true);
            vehicleLayout.setVisibility(View.VISIBLE);
            agreementNumberContainer.setVisibility(View.GONE);

        }
        if (currentOperation == 12) {
            setEditable(mDriverName, false);
            setEditable(mCustomerName, false);
            setEditable(notesContainer.getEditText(), false);
            setEditable(mGeoLocationInput.getEditText(), false);
            // Locked on both editability and clickability, so onClick's isClickable test stops the
            // type popup from opening.
            setEditable(nrm_type, false);
            nrm_type.setClickable(false);
        }


        if (getNrmSubType() == NrmSubtype.NRM_AgreementDelivery.getValue() && nrm_type.getText().toString().trim().length() < 1) {
            nrm_type.setText(getResources().getStringArray(R.array.delivery_type)[0]);
        }

    }

    /**
     * Always drops mSelectedVehicle; only outside operation 12 does it also clear the vehicle,
     * fuel, km, geo location and customer fields and forget the customer.
     */
    private void resetVehicle() {
        mSelectedVehicle = null;

        if (currentOperation == 12)
            return;

        // The plate watcher is detached while the field is emptied so that clearing the text does
        // not trigger it, and it is attached again afterwards.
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
     * Position 0 is agreement delivery and position 1 is replacement delivery; the +8 and -8
     * subtype mappings elsewhere depend on this order.
     */
    private String[] getLocalisedNrmSubTypes() {

        return new String[]{getlocalizeString("NRM_AgreementDelivery", "Agreement Delivery"),
                getlocalizeString("NRM_ReplacementDelivery", "Replacement Delivery")};
    }

    /**
     * Builds the popup choices from settings. Both entries depend on the same
     * delivery-and-collection flag, so the result holds either both labels or nothing.
     */
    private String[] getPermittedNrmSubTypes() {
        ArrayList<String> list = new ArrayList<String>();
        String[] localisedSubTypes = getLocalisedNrmSubTypes();
        AppSettings appSettings = AppUtils.getSettings(getActivity());
        if (appSettings.isDeliveryAndCollectionMovementEnable()) {
            list.add(localisedSubTypes[0]);
        }

        if (appSettings.isDeliveryAndCollectionMovementEnable()) {
            list.add(localisedSubTypes[1]);
        }

        if (list.size() > 0) {
            String[] permittedSubTypes = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                permittedSubTypes[i] = list.get(i);
            }
            return permittedSubTypes;
        }

        // No permitted subtypes; the caller shows a no-permission message
        return null;

    }

    /**
     * Compares labels ignoring case; a title that is not found returns 0, which the caller turns
     * into subtype 8.
     */
    private int getNrmSubTypeIndex(String key) {

        String[] nrmTypes = getLocalisedNrmSubTypes();

        for (int i = 0; i < nrmTypes.length; i++) {
            if (nrmTypes[i].equalsIgnoreCase(key))
                return i;
        }

        return 0;
    }

    /**
     * Positions outside 0 and 1 fall back to the agreement-delivery label.
     */
    private String getLocalisedNrmSubTypeString(int index) {

        String defaultType = getlocalizeString("NRM_AgreementDelivery", "Agreement Delivery");

        return index > -1 && index < 2 ? getLocalisedNrmSubTypes()[index] : defaultType;

    }


    /**
     * Opens a date dialog seeded from the calendar; on selection it writes the day, month and year
     * into that calendar and rewrites both fields. The time is rewritten as "h:mm a"; for example
     * 14:05 shows "2:05 PM".
     */
    private void showDatePicker(final EditText dateText, final EditText timeText, final Calendar calendar) {

        DatePicker datePicker = new DatePicker();
        Bundle args = new Bundle();
        args.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));
        args.putInt("month", calendar.get(Calendar.MONTH));
        args.putInt("year", calendar.get(Calendar.YEAR));
        datePicker.setArguments(args);
        datePicker.setCallBack(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.YEAR, year);

                String formatted = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
                dateText.setText("" + formatted);

                formatted = new SimpleDateFormat("h:mm a").format(calendar.getTime());
                timeText.setText(formatted);
            }
        });
        datePicker.show(getActivity().getSupportFragmentManager(), "DatePicker");
    }

    /**
     * Opens a time dialog seeded with the calendar's 24-hour hour and minute, stores the chosen
     * hour and minute back, and shows them as "h:mm a".
     */
    private void showTimePicker(final EditText timeText, final Calendar calendar) {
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
                String formatted = new SimpleDateFormat("h:mm a").format(calendar.getTime());
                timeText.setText("" + formatted);
            }
        });
        timePicker.show(getActivity().getSupportFragmentManager(), "TimePicker");
    }

    /**
     * Checks run in a fixed order and stop at the first failure, each showing a snackbar on Next:
     * delivery type (only for operation 11), vehicle, driver, odometer presence and format,
     * odometer against stored km, zero-km rule, fuel, return date and time, date order, location
     * and branch.
     */
    private boolean validateFields() {

        if (nrm_type.getText().toString().length() < 1 && currentOperation == 11) {
            AppUtils.showMessage(getlocalizeString("DeliveryTypeValidateMsg", "Please select Delivery Type"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        }

        if (mSelectedVehicle == null) {
            AppUtils.showMessage("Please select a valid Vehicle", mNext, Snackbar.LENGTH_SHORT);
            return false;
        } else if (mDriverContainer.getVisibility() == View.VISIBLE && !isValidDriverSelected()) {
            AppUtils.showMessage(getlocalizeString("DriverValidateMsg", "Driver is not selected Or invalid"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        } else if (mKm.getText().toString().length() < 1) {
            AppUtils.showMessage(getlocalizeString("OdoValidateMsg", "Please enter ODO value"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        } else {
            try {
                Float.parseFloat(mKm.getText().toString());
            } catch (NumberFormatException nfe) {
                AppUtils.showMessage(getlocalizeString("OdoValidValidateMsg", "Please enter a valid ODO value"), mNext, Snackbar.LENGTH_SHORT);
                return false;
            }
        }

        // Reads movementOperation's vehicle, which exists once a delivery has been loaded. An
        // odometer equal to the stored km passes this check, and the next check can reject it.
        if (Float.valueOf(mKm.getText().toString()) < movementOperation.getVehicle().getkMs()) {
            AppUtils.showMessage("ODO must be greater than " + movementOperation.getVehicle().getkMs(), mNext, Snackbar.LENGTH_LONG);
            return false;
        }
        // With the zero-km setting on, an entry equal to the stored km is refused; for example
        // 1200 against 1200 gives a difference of 0.
        if (appSettings.isDontAllowCheckInWith0km() && Float.valueOf(mKm.getText().toString()) - movementOperation.getVehicle().getkMs() == 0) {
            AppUtils.showMessage("Can not Check-In with 0 KMs", mNext, Snackbar.LENGTH_LONG);
            return false;
        }

        // Subtype 7 needs no fuel entry because fillData takes the fuel level from the vehicle for
        // it.
        if (mFuel.getText().toString().length() < 1 && getNrmSubType() != 7) {
            AppUtils.showMessage(getlocalizeString("FuelValidateMsg", "Please select Fuel Level"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        } else if (currentOperation == 12 && rDateContainer.getEditText().getText().toString().length() < 1) {
            AppUtils.showMessage(getlocalizeString("RdatetimeValidateMsg", "Please select Return Date and Time"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        } else if (currentOperation == 12 && rTimeContainer.getEditText().getText().toString().length() < 1) {
            AppUtils.showMessage(getlocalizeString("RdatetimeValidateMsg", "Please select Return Date and Time"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        } else {
            // A negative day difference means the return date is before the out date. On the same
            // day the return time must be at least one minute after the out time, so 10:00 out and
            // 10:00 return is refused.
            int daydiff = Util.getDateDiffInDays(dateContainer.getEditText().getText().toString(), rDateContainer.getEditText().getText().toString(), "yyyy-MM-dd", false);
            if (daydiff < 0) {
                AppUtils.showMessage(getlocalizeString("RdateValidateError", "Return Date can't be less than Date Out"), mNext, Snackbar.LENGTH_SHORT);
                return false;
            } else if (daydiff == 0) {
                if (Util.getDayDiffInMin(timeContainer.getEditText().getText().toString(), rTimeContainer.getEditText().getText().toString()) < 1) {
                    AppUtils.showMessage(getlocalizeString("RdateValidateError", "Return Date can't be less than Date Out"), mNext, Snackbar.LENGTH_SHORT);
                    return false;
                }
            }
        }

        if (!isValidLocationSelected()) {
            AppUtils.showMessage(getlocalizeString("LocationValidateMsg", "Location is not selected Or invalid"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        }

        if (currentOperation == 12 && !isCheckInAllowedFromOtherBranch()) {
            AppUtils.showMessage(getlocalizeString("CheckInDeniedMsg", "You are not allowed to check-in to this branch"), mNext, Snackbar.LENGTH_LONG);
            return false;
        }

        return true;
    }

    /**
     * Allows check-in anywhere when the user may both view and act on other branches' records.
     * Otherwise the login location must be unset or equal to the selected location id; for example
     * login location 3 allows "3" and refuses "5".
     */
    public boolean isCheckInAllowedFromOtherBranch() {
        AppSettings settings = AppUtils.getSettings(getActivity());
        LoginResponse info = AppUtils.getLoginInfo(getActivity());
        if (settings.isCanViewOtherBranchNrms() && settings.isActionsAllowedOnOtherBranchNrms()) {
            return true;
        } else if (info.getLocationId() == null || info.getLocationId() == Integer.parseInt(selectedLocation.getId())) {
            return true;
        }
        return false;
    }


    /**
     * Returns its argument unchanged.
     */
    private boolean validateKms(boolean valid) {
        return valid;
    }

    /**
     * Suggestions from the delivery-closing adapter start a delivery lookup; any other adapter
     * only fills the vehicle fields.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (parent.getAdapter() instanceof SearchAgreementDeliveryVehicleForClosingAdapter) {
            popoulateAgreementAdapterView(parent, view, position, id);
        } else {
            popoulateVehicleAdapterView(parent, view, position, id);
        }

    }


    /**
     * Converts the suggested vehicle into a Vehicle through a Gson tree, fills the plate, fleet,
     * make and model fields, and then fetches the delivery by its id. Errors while filling the
     * fields are swallowed, which also skips the fetch.
     */
    private void popoulateAgreementAdapterView(AdapterView<?> parent, View view, int position, long id) {
        long deliveryId = ((SearchAgreementDeliveryVehicleForClosingAdapter) parent.getAdapter()).getDeliveryVehicleAt(position).getDeliveryId();
        VehicleForObjectTypeOfModel vehicle = ((SearchAgreementDeliveryVehicleForClosingAdapter) parent.getAdapter()).getVehicleAt(position);
        JsonObject jsonObject = convertToJsonObject(vehicle);
        mSelectedVehicle = gson.fromJson(jsonObject, Vehicle.class);
        try {
            // When the copied make is blank, make and model are taken from the nested model
            // object; a missing nested object only logs a message.
            if (mSelectedVehicle.getMake().trim().isEmpty()) {
                mSelectedVehicle.setModel(vehicle.getModel().getName());
                mSelectedVehicle.setMake(vehicle.getModel().getMake().getName());
            }
        } catch (NullPointerException e) {
            Util.LogD("VEHICLE", "VEHCILE OBJECT CHANGED");
        }
        if (mSelectedVehicle != null && getActivity() != null) {
            try {
                mVehiclenumber.setText("" + mSelectedVehicle.getPlateNo());
                mVehicleFleet.setText("" + mSelectedVehicle.getFleetCode());
                mMake.setText("" + mSelectedVehicle.getMake());
                mModel.setText("" + mSelectedVehicle.getModel());
                if (mVehicleFleet.hasFocus())
                    AppUtils.hideKeyboardFrom(getActivity(), mVehicleFleet);
                if (mVehiclenumber.hasFocus())
                    AppUtils.hideKeyboardFrom(getActivity(), mVehiclenumber);

                getDelivery(deliveryId);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Loads one delivery by id; a successful response with a result is reshaped by
     * changeDeliveryToSimpleMovement, and a null result clears the selection with the validation
     * alert. A network failure only hides the progress indicator.
     */
    private void getDelivery(long id) {
        DeliveryFromIdRequest request = new DeliveryFromIdRequest(id);
        showProgress();
        Call<WebResponse<DeliveryVehicleResponse>> call = WebServiceFactory.getInstance().getDelivery(request, AppUtils.getAuthToken(getActivity()));

        call.enqueue(new Callback<WebResponse<DeliveryVehicleResponse>>() {
            @Override
            public void onResponse(Call<WebResponse<DeliveryVehicleResponse>> call, Response<WebResponse<DeliveryVehicleResponse>> response) {
                hideProgress();
                try {
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        if (response.body().getResult() != null) {
                            DeliveryVehicleResponse deliveryVehicleResponse = response.body().getResult();
                            changeDeliveryToSimpleMovement(deliveryVehicleResponse);
                        } else {
                            showValidationError();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<WebResponse<DeliveryVehicleResponse>> call, Throwable t) {
                hideProgress();
            }
        });
    }


    /**
     * Fills the vehicle fields from mSelectedVehicle as it stands and does nothing when no vehicle
     * is held.
     */
    private void popoulateVehicleAdapterView(AdapterView<?> parent, View view, int position, long id) {


        ((SearchAgreementDeliveryVehicleForClosingAdapter) parent.getAdapter()).getVehicleAt(position);

        if (mSelectedVehicle != null && getActivity() != null) {
            try {
                mVehiclenumber.setText("" + mSelectedVehicle.getPlateNo());
                mVehicleFleet.setText("" + mSelectedVehicle.getFleetCode());
                mMake.setText("" + mSelectedVehicle.getMake());
                mModel.setText("" + mSelectedVehicle.getModel());
                if (mVehicleFleet.hasFocus())
                    AppUtils.hideKeyboardFrom(getActivity(), mVehicleFleet);
                if (mVehiclenumber.hasFocus())
                    AppUtils.hideKeyboardFrom(getActivity(), mVehiclenumber);
            } catch (Exception e) {

            }
        }
    }


    /**
     * Gson's toJsonTree is cast to JsonObject, so the argument must serialise to a JSON object
     * rather than null, an array or a primitive.
     */
    public static JsonObject convertToJsonObject(Object o) {
        Gson gson = new GsonBuilder().create();
        return (JsonObject) gson.toJsonTree(o);
    }

    /**
     * Turns a delivery into the same shape a validation call returns: a permitted response with
     * check type 2, which sends validateResponse down its success path. The delivery is also saved
     * through AppUtils, and its vehicle, reference, contact and the agreement's customer and
     * pickup location are copied into this fragment.
     */
    private void changeDeliveryToSimpleMovement(DeliveryVehicleResponse deliveryVehicleResponse) {
        AppUtils.saveOpenedDeliveryResponse(getContext(), deliveryVehicleResponse);
        movementOperation = new ValidateOperationResponse();
        movementOperation.setIsPermitted(true);
        movementOperation.setPermittedCheckType(2);
        movementOperation.setPermittedMovementTypeId(12);
        movementOperation.setReason("Permitted");
        // The delivery vehicle's model is an object with a name, while Vehicle takes a model
        // string, so the key is removed before conversion and the name is set afterwards.
        String model = deliveryVehicleResponse.getVehicle().getModel().getName();
        JsonObject vehicleJson = convertToJsonObject(deliveryVehicleResponse.getVehicle());
        vehicleJson.remove("model");
        Vehicle vehicle = gson.fromJson(vehicleJson, Vehicle.class);
        vehicle.setModel(model);
        mSelectedVehicle = vehicle;
        mSelectedVehicle.setModel(model);
        movementOperation.setVehicle(vehicle);
        movementOperation.setRefNo(deliveryVehicleResponse.getRefNo());
        movementOperation.setContact(deliveryVehicleResponse.getContact());

        // The remaining delivery fields are mapped by name onto MovementInfo, which becomes the
        // last movement that fillData and the field updates read from.
        JsonObject deliveryJson = convertToJsonObject(deliveryVehicleResponse);
        deliveryJson.remove("nrmMovAgreement");
        deliveryJson.remove("vehicle");
        MovementInfo lastMovement = gson.fromJson(deliveryJson, MovementInfo.class);
        lastMovement.setVehicle(vehicle);

        movementOperation.setLastMovement(lastMovement);
        customer = deliveryVehicleResponse.getNrmMovAgreement().getCustomer();
        pickUpLocation = deliveryVehicleResponse.getNrmMovAgreement().getPickupLocation();
        // A missing pickup location leaves both the geo-location and address fields unchanged.
        try {
            mGeoLocationInput.getEditText().setText(pickUpLocation.getTitle());
            notesContainer.getEditText().setText(deliveryVehicleResponse.getNrmMovAgreement().getPickupLocationAddress());

        } catch (NullPointerException e) {

        }


        mMake.setText(mSelectedVehicle.getMake());
        mModel.setText(mSelectedVehicle.getModel());

        // Must come last, because validateResponse refreshes the whole form from the
        // movementOperation and customer set above.
        validateResponse(movementOperation, 11);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only operation 12 reads the result as a scanned QR code; other operations pass it to the
        // base class.
        if (currentOperation == 12) {
            Vehicle vehicle = AppUtils.getVehicleFromQRCode(requestCode, resultCode, data);
            if (vehicle != null) {
                mVehiclenumber.setText("" + vehicle.getPlateNo());
                mMake.setText("" + vehicle.getMake());
                mModel.setText("" + vehicle.getModel());
                mYear.setText("" + vehicle.getModelYear());
                mVehicleFleet.setText("" + vehicle.getFleetCode());
                // The scanned vehicle is held straight away because searchQRCodeVehicle reads its
                // fleet code when it builds the validation request.
                mSelectedVehicle = vehicle;
                if (getNrmSubType() == NrmSubtype.NRM_AgreementDelivery.getValue() && nrm_type.getText().toString().trim().length() < 1) {
                    nrm_type.setText(getResources().getStringArray(R.array.delivery_type)[0]);
                }
                searchQRCodeVehicle(vehicle.getPlateNo());
            } else {

                showValidationError();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
        Util.LogE("Delivery Fragment", "OnActivity Result...................");
    }

    /**
     * Only a true argument does anything: it installs the delivery-closing focus listener and a
     * fresh delivery-closing adapter on the plate field.
     */
    private void setSearchAdapterOnVehicle(boolean visible) {
        if (visible) {
            mVehiclenumber.setOnFocusChangeListener(onFocusChangeListenerForDeliveryClosing);
            mVehiclenumber.setAdapter(new SearchAgreementDeliveryVehicleForClosingAdapter(getActivity(), true, mVehiclenumber, SearchVehicleType.DELIVERY_CLOSE));
        }
    }

    /**
     * Searches for the plate in upper case, limited to sub statuses chosen by the subtype: 4, 5
     * and 7 use 1 and 8, subtype 6 uses 3, and all others use 1 and 7. The result is accepted only
     * when its first match has the same plate, ignoring case; any other result shows the
     * validation alert.
     */
    private void searchQRCodeVehicle(final String plateNo) {

        VehicleSearchRequest request = new VehicleSearchRequest();
        request.setPlateNo(plateNo.toUpperCase());
        List<Integer> subStatuses = new ArrayList<>();
        // vehicle sub statuses to search for, depending on the NRM subtype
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
        Call<WebResponse<WebResponseList<Vehicle>>> call = WebServiceFactory.getInstance().searchVehicle(request, AppUtils.getAuthToken(getActivity()));
        call.enqueue(new Callback<WebResponse<WebResponseList<Vehicle>>>() {
            @Override
            public void onResponse(Call<WebResponse<WebResponseList<Vehicle>>> call, Response<WebResponse<WebResponseList<Vehicle>>> response) {
                hideProgress();
                try {
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        if (response.body().getResult() != null) {
                            ArrayList<Vehicle> vehicleList = response.body().getResult().getItems();
                            if (vehicleList != null && vehicleList.size() > 0) {
                                if (!vehicleList.get(0).getPlateNo().equalsIgnoreCase(plateNo)) {
                                    showValidationError();
                                } else {
                                    ValidateOperationRequest request = new ValidateOperationRequest();
                                    request.setFleetCode(mSelectedVehicle.getFleetCode());
                                    // Each value starts at -1 and movement type, check type and
                                    // category are then set to 2, 1 and 2, so only the operation
                                    // type stays -1.
                                    request.setMovementTypeId(-1);
                                    request.setOperationType(-1);
                                    request.setCheckType(-1);
                                    request.setMovementCategory(-1);
                                    request.setMovementTypeId(2);
                                    request.setCheckType(1);
                                    request.setMovementCategory(2);
                                    validateOperation(request, 11);
                                }

                            } else {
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
}
