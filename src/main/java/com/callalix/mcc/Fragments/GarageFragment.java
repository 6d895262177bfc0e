/*
 * Builds on VehicleSelectFragment for workshop out and in movements, with current_mode choosing
 * which. Picking a vehicle fills the vehicle fields and sends a validation request through
 * validateOperation. validateResponse then either sets currentOperation to 7 or 8 and unlocks
 * fields for that direction, or clears the selection and explains why. The Next button runs
 * validateFields, may ask to confirm the KM difference on check-in, then has fillData build
 * movementInfo and operationInfo before handing the click to the superclass. The supplier,
 * settings and calendar fields carry state between these steps.
 */
package com.callalix.mcc.Fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.android.material.snackbar.Snackbar;
import com.callalix.mcc.Adapters.VehicleSearchAdapter;
import com.callalix.mcc.Dialogs.AlertDialogFragment;
import com.callalix.mcc.Models.Contact;
import com.callalix.mcc.Models.MovementInfo;
import com.callalix.mcc.Models.OperationInfo;
import com.callalix.mcc.Network.Entities.Request.ValidateOperationRequest;
import com.callalix.mcc.Network.Entities.Response.ValidateOperationResponse;
import com.callalix.mcc.Utils.AppUtils;
import com.talsatix.crs.Adapters.ContactSearchAdapter;
import com.talsatix.crs.Enums.ContactType;
import com.talsatix.crs.Enums.SearchVehicleType;
import com.talsatix.crs.Models.AppSettings;
import com.talsatix.crs.R;

import java.util.Calendar;

/**
 * Workshop movement: mode 7 sends an idle vehicle out to a workshop (the supplier), mode 8 checks
 * it back in. The movement has type 3, the supplier as its contact and the PO number as its
 * reference; NotesFragment saves or closes it.
 */
public class GarageFragment extends VehicleSelectFragment implements AdapterView.OnItemClickListener {

    /**
     * Loaded in onCreateView. Its flags decide KM editability, whether a PO number is required,
     * the check-in KM rules and the confirmation popup.
     */
    AppSettings appSettings;
    /**
     * Set from a suggestion pick on check-out, or from the previous movement on check-in, and
     * saved as the movement's contact.
     */
    Contact supplier;
    /**
     * fillData turns this into the operation's date and time through
     * AppUtils.getSelectedDateAndTime.
     */
    Calendar calendar;

    AdapterView.OnItemClickListener onSupplierSelection = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            supplier = ((ContactSearchAdapter) adapterView.getAdapter()).getContactAt(i);
            // The keyboard is hidden only when the supplier field holds focus.
            if (mCustomerName.hasFocus()) AppUtils.hideKeyboardFrom(getActivity(), mCustomerName);
        }
    };

    public static GarageFragment newInstance(int mode) {
        GarageFragment fragment = new GarageFragment();
        Bundle args = new Bundle();
        // Only 7 and 8 are expected, and onViewCreated treats any mode other than 7 like 8.
        args.putInt("current_mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        calendar = Calendar.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // This runs before onViewCreated, whose resetFields call reads these settings on
        // check-out.
        appSettings = AppUtils.getSettings(getActivity());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppUtils.setTextHint(mDriverContainer, getlocalizeString("Staff", "Staff Name"));
        mCustomerNameInput.setHint(getlocalizeString("Supplier", "Workshop"));
        mCustomerRefNumInput.setHint(getlocalizeString("PONumber", "PO Number"));
        notesContainer.setHint(getlocalizeString("Notes", "Notes"));
        mVehiclenumber.setOnItemClickListener(this);

        // Mode 7 sends out idle vehicles to a workshop picked from the workshop contacts. Mode 8
        // takes any vehicle; the server finds its open workshop movement.
        if (current_mode == 7) {
            mLocationInput.setHint(getlocalizeString("LocationOut", "Branch Out"));
            mVehiclenumber.setAdapter(new VehicleSearchAdapter(getActivity(), true, mVehiclenumber, SearchVehicleType.NONE));
            ((VehicleSearchAdapter) mVehiclenumber.getAdapter()).inculdeOnlyIdle(true);
            mCustomerName.setAdapter(new ContactSearchAdapter(getActivity(), ContactType.WORKSHOP_CONTACT, mCustomerName));
            mCustomerName.setOnItemClickListener(onSupplierSelection);
            mCustomerName.setOnFocusChangeListener(onFocusChangeListener);
        } else {
            mVehiclenumber.setAdapter(new VehicleSearchAdapter(getActivity(), true));
        }
        // Fleet text is set from the picked vehicle in onItemClick, and fleetTextWatcher is
        // detached so those updates do not reach it.
        mVehicleFleet.removeTextChangedListener(fleetTextWatcher);
        mVehiclenumber.setOnFocusChangeListener(onFocusChangeListener);
        mDriverName.setOnFocusChangeListener(onFocusChangeListener);

        // A view rebuilt while an operation is already set, for example after returning from the
        // back stack, gets its field locks applied again.
        if (currentOperation > 0) resetFields();
    }

    @Override
    protected void validateResponse(ValidateOperationResponse response, int type) {
        super.validateResponse(response, type);
        // Check type 1 maps to operation 7 and 2 to 8, whatever mode was requested. For example, a
        // permitted answer with type 2 sets currentOperation to 8 and takes its title from
        // getTitle(8). Any other type, or a refusal, takes the else branch.
        int checkType = response.getPermittedCheckType();
        if (response.isPermitted() && (checkType == 1 || checkType == 2)) {
            isOperationPermitted = true;
            currentOperation = checkType == 1 ? 7 : 8;
            operationTitle = getTitle(currentOperation);
            updateTitlesAndFields();
            resetFields();
            // Card images are fetched only after the fields for the operation are in place.
            downloadVehicleCardImages(movementOperation.getVehicle());
        } else {
            // Clearing the vehicle makes validateFields stop Next even if the button were enabled
            // again.
            mSelectedVehicle = null;
            currentOperation = 0;
            isOperationPermitted = false;
            setTitle();
            mNext.setText(getlocalizeString("Next", "Next"));
            mNext.setEnabled(isOperationPermitted);
            String reason = response.getReason();
            // A null or empty reason falls back to the generic not-available text.
            if (reason == null || reason.length() < 1)
                reason = getlocalizeString("VehicleNotAvailable", "Selected vehicle is not available for this operation");
            AlertDialogFragment.newInstance(getlocalizeString("ValidationError", "Validation Error"), reason,
                    getlocalizeString("Ok", "Ok"), false).show(getFragmentManager(), "detailAlert");
        }
    }

    /**
     * Check-out takes the vehicle's readings and branch; check-in shows what it left with, its PO
     * number and its workshop.
     */
    @Override
    protected void updateTitlesAndFields() {
        super.updateTitlesAndFields();
        if (currentOperation == 7) {
            updateVehicleInfo();
            updateLocationinfo();
        } else {
            // Check-in shows the out readings and the saved PO number, and fills the workshop
            // field from the previous movement's contact, or from the operation's contact when
            // there is none.
            showOutKMsAndFuel();
            updateReferenceNo();
            MovementInfo last = movementOperation.getLastMovement();
            supplier = last != null ? last.getContact() : movementOperation.getContact();
            mCustomerName.setText(supplier != null ? supplier.getName() + "" : "");
        }
    }

    private void resetFields() {
        lockFields();
        // The out KM/fuel block is hidden only for check-out.
        View outKm = mItemsContainer.findViewById(R.id.out_km_fuel_container);
        if (currentOperation == 8) {
            // On check-in the odometer is always editable, while on check-out it depends on
            // isCanChangeKMOnWorkShopOut. Supplier and PO stay editable only on check-out.
            setEditable(mKm, true);
        } else {
            setEditable(mKm, appSettings.isCanChangeKMOnWorkShopOut());
            setEditable(mCustomerName, true);
            setEditable(mCustomerRefNum, true);
            outKm.setVisibility(View.GONE);
        }
        setEditable(mDriverName, true);
    }

    private boolean validateFields() {
        // Checks run in a fixed order; the first failure shows a snackbar on Next and returns
        // false.
        if (mSelectedVehicle == null || movementOperation == null) {
            AppUtils.showMessage(getlocalizeString("VehicleValidateMsg", "Please select a valid Vehicle"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        }
        // On check-out the field must still read the picked supplier's name, ignoring case: after
        // picking "Auto Care", "auto care" passes but "Auto Care 2" fails.
        if (currentOperation == 7 && (supplier == null || !mCustomerName.getText().toString().equalsIgnoreCase(supplier.getName()))) {
            AppUtils.showMessage(getlocalizeString("WorkshopValidateMsg", "Please select a Workshop"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        }
        // The PO number is required only on check-out, and only when the setting asks for it.
        if (currentOperation == 7 && appSettings.isPoMandatoryForWorkshopMovement() && mCustomerRefNum.getText().toString().trim().length() < 1) {
            AppUtils.showMessage(getlocalizeString("PoValidateMsg", "Please enter PO Number"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        }
        // The driver is checked only when its field is shown.
        if (mDriverContainer.getVisibility() == View.VISIBLE && !isValidDriverSelected()) {
            AppUtils.showMessage(getlocalizeString("DriverValidateMsg", "Driver is not selected Or invalid"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        }
        float km;
        try {
            // Empty or non-numeric ODO text ends up here.
            km = Float.parseFloat(mKm.getText().toString());
        } catch (NumberFormatException e) {
            AppUtils.showMessage(getlocalizeString("OdoValidateMsg", "Please enter ODO value"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        }
        // The check-in reading may not drop below the vehicle's stored kMs. With 12000 stored,
        // 11999 is rejected, 12000 passes here but fails the next check when
        // isDontAllowCheckInWith0km is set, and 12050 passes both.
        if (currentOperation == 8 && km < movementOperation.getVehicle().getkMs()) {
            AppUtils.showMessage("ODO must be greater than " + movementOperation.getVehicle().getkMs(), mNext, Snackbar.LENGTH_LONG);
            return false;
        }
        if (currentOperation == 8 && appSettings.isDontAllowCheckInWith0km() && km == movementOperation.getVehicle().getkMs()) {
            AppUtils.showMessage("Can not Check-In with 0 KMs", mNext, Snackbar.LENGTH_LONG);
            return false;
        }
        // Fuel only has to be non-empty here, and fillData maps it to a level.
        if (mFuel.getText().toString().length() < 1) {
            AppUtils.showMessage(getlocalizeString("FuelValidateMsg", "Please select Fuel Level"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        }
        // The location is checked last, and fillData relies on it when it parses the location id.
        if (!isValidLocationSelected()) {
            AppUtils.showMessage(getlocalizeString("LocationValidateMsg", "Location is not selected Or invalid"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    /**
     * Check-out opens a new movement (id 0) from the chosen branch; check-in completes the open
     * one under its id, keeping its out side, and returns the vehicle as idle.
     */
    private void fillData() {
        // Fresh objects on every call, so a retried or confirmed click never keeps values from an
        // earlier attempt.
        movementInfo = new MovementInfo();
        operationInfo = new OperationInfo();

        movementInfo.setMovementTypeId(3);
        // Workshop movements have no sub-type; NotesFragment still reads it as a number.
        movementInfo.setMovementSubType(0);
        movementInfo.setVehicleId(movementOperation.getVehicle().getId());
        movementInfo.setVehicle(movementOperation.getVehicle());
        movementInfo.setRefNo(mCustomerRefNum.getText().toString().trim());
        operationInfo.setDateTime(AppUtils.getSelectedDateAndTime(calendar));

        if (currentOperation == 7) {
            movementInfo.setOutDetail(operationInfo);
            movementInfo.setInDetail(null);
            movementInfo.setIsComplete(false);
            movementInfo.setId(0);
            operationInfo.setOperationType("1");
            movementInfo.setContact(supplier);
            // The location id is held as a string and parsed here; isValidLocationSelected ran in
            // validateFields first.
            movementInfo.setOutDetail_LocationId(Integer.parseInt(selectedLocation.getId()));
            if (selectedDriver != null)
                movementInfo.setOutDetail_DriverId(selectedDriver.getId());
        } else {
            movementInfo.setInDetail(operationInfo);
            movementInfo.setOutDetail(null);
            movementInfo.setIsComplete(true);
            operationInfo.setOperationType("3");
            movementInfo.setInDetail_VehicleStatusId("IDL");
            movementInfo.setContact(supplier);
            // The movement's id and its out location and driver come from the previous movement,
            // and stay unset when there is none.
            MovementInfo last = movementOperation.getLastMovement();
            if (last != null) {
                movementInfo.setId(last.getId());
                movementInfo.setOutDetail_LocationId(last.getOutDetail_LocationId());
                movementInfo.setOutDetail_DriverId(last.getOutDetail_DriverId());
            }
            movementInfo.setInDetail_LocationId(Integer.parseInt(selectedLocation.getId()));
            if (selectedDriver != null)
                movementInfo.setInDetail_DriverId(selectedDriver.getId());
        }
        // The contact id is sent as a string built from the contact's id.
        if (movementInfo.getContact() != null)
            movementInfo.setContactId(movementInfo.getContact().getId() + "");

        // Blank notes are left unset; other notes are stored untrimmed.
        if (notesContainer.getEditText().getText().toString().trim().length() > 0)
            operationInfo.setNotes(notesContainer.getEditText().getText().toString());
        // validateFields already proved this text parses.
        operationInfo.setKm(Float.parseFloat(mKm.getText().toString()));
        int index = AppUtils.getIndexOf(getResources().getStringArray(R.array.fuel_levels), mFuel.getText().toString());
        // The level is the position in fuel_levels divided by 8, so index 4 gives 0.5. Text not
        // found in the array (-1) leaves the level unset.
        if (index > -1)
            operationInfo.setFuelLevel(index / 8f);
        operationInfo.setMobile(true);
    }

    @Override
    public void onClick(final View v) {
        // Any click within 1000 ms of the previous one is dropped, including clicks meant for the
        // superclass; a second tap after 600 ms does nothing.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        // Clicks other than Next go straight to the superclass without validation or data filling.
        if (v.getId() != R.id.vs_action_next) {
            super.onClick(v);
            return;
        }
        if (!validateFields())
            return;
        if (appSettings.isKMConfirmationPopupOnCheckInEnabled() && currentOperation == 8) {
            // The difference is the entered reading minus the stored kMs: 12150 against 12000
            // shows "150.0".
            float diff = Float.parseFloat(mKm.getText().toString()) - movementOperation.getVehicle().getkMs();
            AlertDialogFragment f = AlertDialogFragment.newInstance(getlocalizeString("PleaseVerifyKMs", "Please Verify KMs"),
                    getlocalizeString("KMsDifference", "KMs Difference") + ": " + diff, getlocalizeString("confirm", "Confirm"),
                    getlocalizeString("cancel", "Cancel"));
            // Setting the listener before show makes the dialog non-cancelable. Only the confirm
            // button fills the data and continues, so cancel leaves the screen as it was.
            f.setButtonsClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // fillData runs at confirm time, so it reads the fields as they are then.
                        fillData();
                        GarageFragment.super.onClick(v);
                    }
                }
            });
            f.show(getFragmentManager(), "confirmationAlert");
        } else {
            fillData();
            super.onClick(v);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The adapter can return null for a row, and then nothing else happens.
        mSelectedVehicle = ((VehicleSearchAdapter) adapterView.getAdapter()).getVehicleAt(i);
        if (mSelectedVehicle == null || getActivity() == null)
            return;
        mVehiclenumber.setText(mSelectedVehicle.getPlateNo() + "");
        mVehicleFleet.setText(mSelectedVehicle.getFleetCode() + "");
        mMake.setText(mSelectedVehicle.getMake() + "");
        mModel.setText(mSelectedVehicle.getModel() + "");
        // The keyboard is hidden only when the plate field holds focus.
        if (mVehiclenumber.hasFocus()) AppUtils.hideKeyboardFrom(getActivity(), mVehiclenumber);

        // Workshop movements are type 3; the check type asks for out (1) or in (2).
        ValidateOperationRequest request = new ValidateOperationRequest();
        request.setFleetCode(mSelectedVehicle.getFleetCode());
        request.setMovementTypeId(3);
        request.setOperationType(-1);
        request.setMovementCategory(-1);
        // Mode 8 asks for check-in (2), and every other mode asks for check-out (1).
        request.setCheckType(current_mode == 8 ? 2 : 1);
        validateOperation(request, current_mode);
    }
}
