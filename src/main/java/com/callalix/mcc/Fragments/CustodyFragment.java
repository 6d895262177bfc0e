/*
 * Runs a custody screen: the user picks a vehicle, the server checks the pick, and a custody
 * movement is submitted. Picking a vehicle in onItemClick sends a ValidateOperationRequest through
 * validateOperation. validateResponse then turns the permitted check type into currentOperation 9
 * or 10, which enables Next and decides which fields apply. A Next click is debounced in onClick,
 * checked by validateFields, and turned by fillData into movementInfo and operationInfo before the
 * superclass handles it. Operation 9 writes an out detail and can swap in a replacement vehicle
 * from a second search box; operation 10 writes an in detail marked complete with status IDL.
 */
package com.callalix.mcc.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.callalix.mcc.Adapters.VehicleSearchAdapter;
import com.callalix.mcc.DataBase.DatabaseManager;
import com.callalix.mcc.Dialogs.AlertDialogFragment;
import com.callalix.mcc.Models.MovementInfo;
import com.callalix.mcc.Models.OperationInfo;
import com.callalix.mcc.Models.Vehicle;
import com.callalix.mcc.Models.VehicleLocation;
import com.callalix.mcc.Network.Entities.Request.ValidateOperationRequest;
import com.callalix.mcc.Network.Entities.Response.ValidateOperationResponse;
import com.callalix.mcc.Utils.AppUtils;
import com.talsatix.crs.Enums.SearchVehicleType;
import com.talsatix.crs.R;

import java.util.Calendar;

/**
 * Uses the inherited input views, selected vehicle, location, geoLocation and operation state of
 * VehicleSelectFragment, and adds the notes, replacement-vehicle and permanent-vehicle controls.
 */
public class CustodyFragment extends VehicleSelectFragment implements AdapterView.OnItemClickListener {

    TextInputLayout notesContainer;
    TextInputLayout newVehicleContainer;
    AutoCompleteTextView newVehicleNo;
    CheckBox isReplace;
    CheckBox isPermanent;
    /**
     * Set only by a pick from the newVehicleNo suggestions and cleared by resetVehicleInfo;
     * fillData uses it only while the replace box is checked.
     */
    Vehicle mNewSelectedVehicle;
    /**
     * fillData reads this calendar for the date and time of either operation, and nothing in this
     * class changes it after onCreate.
     */
    Calendar calendar;

    /**
     * The mode goes in the "current_mode" argument; this class compares current_mode with 9 and 10
     * to choose search types and check types.
     */
    public static CustodyFragment newInstance(int mode) {
        CustodyFragment fragment = new CustodyFragment();
        Bundle args = new Bundle();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // The superclass inflates the layout, so the custody views are looked up in it here;
        // onViewCreated needs them to be non-null.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        notesContainer = view.findViewById(R.id.replacementNotesContainer);
        newVehicleContainer = view.findViewById(R.id.new_vehicle_number_container);
        newVehicleNo = view.findViewById(R.id.new_vehicle_number);
        isReplace = view.findViewById(R.id.isReplace);
        isPermanent = view.findViewById(R.id.isPermanent);


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each label comes from getlocalizeString, with the second argument as fallback text.
        mLocationInput.setHint(getlocalizeString("Location", "Branch"));
        mCustomerRefNumInput.setHint(getlocalizeString("AgreementNo", "Agreement No"));
        notesContainer.setHint(getlocalizeString("Notes", "Notes"));
        newVehicleContainer.setHint(getlocalizeString("NewVehicle", "New Vehicle"));
        isReplace.setText(getlocalizeString("ReplaceVehicle", "Replace Vehicle"));
        isPermanent.setText(getlocalizeString("PermanentVehicle", "Permanent Vehicle"));

        mVehiclenumber.setOnItemClickListener(this);
        // Mode 9 searches with CUSTODY_CLOSE and also enables the replacement search box, and both
        // boxes list idle vehicles only; any other mode searches with CUSTODY_OPEN only.
        if (current_mode == 9) {
            mVehiclenumber.setAdapter(new VehicleSearchAdapter(getActivity(), true, mVehiclenumber, SearchVehicleType.CUSTODY_CLOSE));
            ((VehicleSearchAdapter) mVehiclenumber.getAdapter()).inculdeOnlyIdle(true);

            newVehicleNo.setAdapter(new VehicleSearchAdapter(getActivity(), true, newVehicleNo, SearchVehicleType.AGREEMENT_OPEN));
            ((VehicleSearchAdapter) newVehicleNo.getAdapter()).inculdeOnlyIdle(true);
            newVehicleNo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A null result is still stored before returning, so validateFields will keep
                    // asking for a new vehicle.
                    mNewSelectedVehicle = ((VehicleSearchAdapter) newVehicleNo.getAdapter()).getVehicleAt(position);
                    if (mNewSelectedVehicle == null)
                        return;
                    // Make, model, km, fuel and location now describe the replacement, so the
                    // values submitted are the new vehicle's.
                    updateCustodyVehicleInfo(mNewSelectedVehicle);
                    if (newVehicleNo.hasFocus()) {
                        AppUtils.hideKeyboardFrom(getActivity(), newVehicleNo);
                    }
                }
            });
            newVehicleNo.setOnFocusChangeListener(onFocusChangeListener);
        } else {
            mVehiclenumber.setAdapter(new VehicleSearchAdapter(getActivity(), true, mVehiclenumber, SearchVehicleType.CUSTODY_OPEN));
        }

        // An operation that is already set, for example when the view is rebuilt, gets its km
        // field made editable again.
        if (currentOperation > 0) {
            resetFields();
        }

        mVehiclenumber.setOnFocusChangeListener(onFocusChangeListener);
        isReplace.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                showNewVehicle(b);
            }
        });
        // Applies the starting state of the replace box; when it is unchecked, resetVehicleInfo
        // clears make, model, fuel and km.
        showNewVehicle(isReplace.isChecked());
    }

    @Override
    protected void validateResponse(ValidateOperationResponse response, int checkType) {
        super.validateResponse(response, checkType);
        // A missing or empty reason falls back to the localized "not available" text, so the alert
        // always has a message.
        String errorMsg = "";
        try {
            errorMsg = response.getReason();
            if (errorMsg == null || errorMsg.length() < 1)
                errorMsg = getlocalizeString("VehicleNotAvailable", "Selected vehicle is not available for this operation");

            // Check type 1 leads to operation 9 and 2 to operation 10; any other value only shows
            // the reason and leaves currentOperation unchanged.
            switch (response.getPermittedCheckType()) {
                case 1: {
                    if (response.isPermitted()) {
                        isOperationPermitted = true;
                        operationTitle = getTitle(9);
                        currentOperation = 9;
                        updateTitlesAndFields();
                        resetFields();
                    } else {
                        // A denial clears the operation and disables Next until another vehicle is
                        // picked and permitted.
                        currentOperation = 0;
                        isOperationPermitted = false;
                        setTitle();
                        mNext.setText(getlocalizeString("Next", "Next"));
                        mNext.setEnabled(isOperationPermitted);
                        AlertDialogFragment fragment = AlertDialogFragment.newInstance(getlocalizeString("ValidationError", "Validation Error"), errorMsg, getlocalizeString("Ok", "Ok"), false);
                        fragment.show(getFragmentManager(), "detailAlert");
                    }
                    break;
                }
                case 2: {
                    if (response.isPermitted()) {
                        isOperationPermitted = true;
                        operationTitle = getTitle(10);
                        // currentOperation is set before updateTitlesAndFields because that method
                        // shows the out km and fuel only when it is already 10.
                        currentOperation = 10;
                        updateTitlesAndFields();
                        resetFields();
                    } else {
                        currentOperation = 0;
                        isOperationPermitted = false;
                        setTitle();
                        mNext.setText(getlocalizeString("Next", "Next"));
                        mNext.setEnabled(isOperationPermitted);
                        AlertDialogFragment fragment = AlertDialogFragment.newInstance(getlocalizeString("ValidationError", "Validation Error"), errorMsg, getlocalizeString("Ok", "Ok"), false);
                        fragment.show(getFragmentManager(), "detailAlert");
                    }
                    break;
                }
                default: {
                    // Unknown check types show the alert, but isOperationPermitted and Next are
                    // left as they were.
                    AlertDialogFragment fragment = AlertDialogFragment.newInstance(getlocalizeString("ValidationError", "Validation Error"), errorMsg, getlocalizeString("Ok", "Ok"), false);
                    fragment.show(getFragmentManager(), "detailAlert");
                }

            }
        } catch (Exception ex) {
            // An answer that cannot be applied leaves no operation, so Next stays disabled, and
            // the user is told.
            currentOperation = 0;
            isOperationPermitted = false;
            mNext.setEnabled(isOperationPermitted);
            AppUtils.showMessage(getlocalizeString("VehicleNotAvailable", "Selected vehicle is not available for this operation"), mNext, Snackbar.LENGTH_SHORT);
        }

    }

    /**
     * While a replacement is shown, the location field is not clickable; hiding it clears the
     * replacement data and reopens the location.
     */
    private void showNewVehicle(boolean show) {
        if (show) {
            newVehicleContainer.setVisibility(View.VISIBLE);
            isPermanent.setVisibility(View.VISIBLE);
            mLocationInput.getEditText().setClickable(false);
        } else {
            newVehicleContainer.setVisibility(View.GONE);
            isPermanent.setVisibility(View.GONE);
            resetVehicleInfo();
        }
    }

    /**
     * The km field is made editable in operation 10 and in every other case alike.
     */
    public void resetFields() {
        if (currentOperation == 10) {
            setEditable(mKm, true);
        } else {
            setEditable(mKm, true);
        }
    }

    @Override
    protected void updateTitlesAndFields() {
        super.updateTitlesAndFields();
        // A movementOperation held by the superclass replaces mSelectedVehicle with its own
        // vehicle, so fillData and the km check use that vehicle.
        if (movementOperation != null) {
            Vehicle vehicle = movementOperation.getVehicle();
            if (vehicle != null) {
                mSelectedVehicle = vehicle;
                mMake.setText(vehicle.getMake() + "");
                mModel.setText(vehicle.getModel() + "");
            }
            updateReferenceNo();
        }
        if (currentOperation == 10) {
            showOutKMsAndFuel();
        }
    }

    /**
     * Undoes what updateCustodyVehicleInfo filled in and makes the location clickable again.
     */
    private void resetVehicleInfo() {
        mMake.setText("");
        mModel.setText("");
        mFuel.setText("");
        mKm.setText("");
        newVehicleNo.setText("");
        mLocationInput.getEditText().setClickable(true);
        mNewSelectedVehicle = null;
    }

    private void updateCustodyVehicleInfo(Vehicle vehicle) {
        if (vehicle != null) {
            mMake.setText(vehicle.getMake() + "");
            mModel.setText(vehicle.getModel() + "");
            mKm.setText(vehicle.getkMs() + "");
            // Fuel is stored as a fraction and shown in eighths: 0.5 gives index 4, and 0.99
            // truncates to 7. An index outside the array leaves the fuel text unchanged.
            int fuel = (int) (vehicle.getFuelLevel() * 8.0f);
            String[] fuelLevels = getResources().getStringArray(R.array.fuel_levels);
            if (fuel > -1 && fuel < fuelLevels.length)
                mFuel.setText(fuelLevels[fuel] + "");

            DatabaseManager databaseManager = DatabaseManager.getInstance(getActivity().getApplicationContext());
            // The location is found in the local database by its id as a string; if no row
            // matches, the current location stays and remains editable.
            VehicleLocation location = databaseManager.getLocationByID(vehicle.getLocationId() + "");
            if (location != null) {
                selectedLocation = location;
                mLocationInput.getEditText().setText("" + location.getName());
                mLocationInput.getEditText().setClickable(false);
            }
        }
    }

    /**
     * Builds new objects on every call. movementOperation and geoLocation must be non-null, since
     * both are dereferenced without checks.
     */
    private void fillData() {

        movementInfo = new MovementInfo();
        operationInfo = new OperationInfo();

        if (movementOperation.getVehicle() != null) {
            movementInfo.setVehicleId(movementOperation.getVehicle().getId());
        }

        if (currentOperation == 9) {
            movementInfo.setRefNo(movementOperation.getRefNo());
            movementInfo.setOutDetail(operationInfo);
            movementInfo.setInDetail(null);
            movementInfo.setIsComplete(false);

            // Operation 9 sends type "4" and movement id 0, with the out detail holding this
            // operationInfo.
            operationInfo.setOperationType("4");
            operationInfo.setDateTime("" + AppUtils.getSelectedDateAndTime(calendar));

            if (isReplace.isChecked()) {
                movementInfo.setPermanentVehicle(isPermanent.isChecked());
                if (mNewSelectedVehicle != null) {
                    movementInfo.setVehicleId(mNewSelectedVehicle.getId());
                    // Location ids are parsed with Integer.parseInt, so a non-numeric id throws
                    // out of onClick before super.onClick runs.
                    movementInfo.setOutDetail_LocationId(Integer.parseInt(mNewSelectedVehicle.getLocationId()));
                }
            } else {
                if (mSelectedVehicle!=null){
                    movementInfo.setVehicleId(mSelectedVehicle.getId());
                    movementInfo.setOutDetail_LocationId(Integer.parseInt(mSelectedVehicle.getLocationId()));
                }
                // A chosen location overrides the picked vehicle's own location for the out
                // detail.
                if (selectedLocation != null)
                    movementInfo.setOutDetail_LocationId(Integer.parseInt(selectedLocation.getId()));
            }

            if (geoLocation.getWebID() != null) {
                movementInfo.setOutDetail_GeoLocation(geoLocation);
            }
            movementInfo.setId(0);
        } else {

            // Every currentOperation other than 9 takes this branch and writes the in detail.
            movementInfo.setInDetail(operationInfo);
            movementInfo.setOutDetail(null);
            movementInfo.setIsComplete(true); // when a vehicle is closed it will have a status IDL

            operationInfo.setOperationType("3");
            operationInfo.setDateTime("" + AppUtils.getSelectedDateAndTime(calendar));

            if (movementOperation.getLastMovement() != null) {
                // Reuses the id of the vehicle's last movement, whereas operation 9 sends 0.
                movementInfo.setId(movementOperation.getLastMovement().getId());
            }

            movementInfo.setInDetail_VehicleStatusId("IDL");
            if (selectedLocation != null)
                movementInfo.setInDetail_LocationId(Integer.parseInt(selectedLocation.getId()));

            if (geoLocation.getWebID() != null) {
                movementInfo.setInDetail_GeoLocation(geoLocation);
            }
        }

        // Notes are stored only when not blank after trimming, and are then stored untrimmed.
        if (notesContainer.getEditText().getText().toString().trim().length() > 0) {
            operationInfo.setNotes(notesContainer.getEditText().getText().toString());
        }
        // validateFields ensures the text is not empty, but non-numeric text throws
        // NumberFormatException here.
        operationInfo.setKm(Float.parseFloat(mKm.getText().toString()));

        String fuelLevels[] = getResources().getStringArray(R.array.fuel_levels);
        int idx = AppUtils.getIndexOf(fuelLevels, mFuel.getText().toString());
        if (idx > -1) {
            // The reverse of the display mapping: index 4 gives 0.5. Text that matches no level
            // leaves the fuel level unset.
            float fuelLevel = idx / 8.0f;
            operationInfo.setFuelLevel(fuelLevel);
        }

        // Both operations use movement type 1, the same value onItemClick sends for validation.
        movementInfo.setMovementTypeId(1);
        operationInfo.setMobile(true);

    }

    @Override public void onClick(View view) {
        // Do not perform multiple clicks
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        // For Next, the fields are checked and the objects filled before the superclass handles
        // the click; a failed check stops here without calling the superclass.
        if (view.getId() == R.id.vs_action_next) {

            if (!validateFields()) return;

            fillData();
            super.onClick(view);
        } else {
            super.onClick(view);
        }
    }

    private boolean validateFields() {
        // A new vehicle, picked from the suggestions, is required only when replacing during
        // operation 9.
        if (isReplace.isChecked() && (newVehicleNo.getText().toString().length() < 1 || mNewSelectedVehicle == null) && currentOperation == 9) {
            AppUtils.showMessage(getlocalizeString("PleaseSelectNewVehicle", "Please select new vehicle"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        }

        if (mKm.getText().toString().length() < 1) {
            AppUtils.showMessage(getlocalizeString("OdoValidateMsg", "Please enter ODO value"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        }
        // In operation 10 the odometer may not fall below the vehicle's recorded km: with 12000
        // recorded, 11999 is rejected and 12000 is accepted.
        if ((currentOperation == 10)) {
            if (Float.valueOf(mKm.getText().toString()) < movementOperation.getVehicle().getkMs()) {
                AppUtils.showMessage("ODO must be greater than " + movementOperation.getVehicle().getkMs(), mNext, Snackbar.LENGTH_LONG);
                return false;
            }
        }
        if (mFuel.getText().toString().length() < 1) {
            AppUtils.showMessage(getlocalizeString("FuelValidateMsg", "Please select Fuel Level"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        }
        // A hidden location input is not checked.
        if (mLocationInput.getVisibility() == View.VISIBLE && !isValidLocationSelected()) {
            AppUtils.showMessage(getlocalizeString("LocationValidateMsg", "Location is not selected Or invalid"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        }

        return true;
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The vehicle comes from the adapter that raised the event, which in this fragment is the
        // mVehiclenumber adapter.
        mSelectedVehicle = ((VehicleSearchAdapter) adapterView.getAdapter()).getVehicleAt(i);
        if (mSelectedVehicle == null)
            return;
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

            // -1 marks fields that stay unset; the mode branch below overwrites the ones it needs.
            ValidateOperationRequest request = new ValidateOperationRequest();
            request.setFleetCode(mSelectedVehicle.getFleetCode());
            request.setMovementTypeId(1);
            request.setOperationType(-1);
            request.setCheckType(-1);
            request.setMovementCategory(-1);
            // Mode 10 sends check type 2 with no operation type. Other modes uncheck replace,
            // which through its listener clears any replacement, and send operation type 4 with
            // check type 1. The answer arrives in validateResponse.
            if (current_mode == 10) {
                request.setCheckType(2);
                validateOperation(request, 2);
            } else {
                isReplace.setChecked(false);
                request.setOperationType(4);
                request.setCheckType(1);
                validateOperation(request, 1);
            }

        } catch (Exception ex) {
            // The picked vehicle was not sent for validation: no operation is left for it.
            currentOperation = 0;
            isOperationPermitted = false;
            mNext.setEnabled(isOperationPermitted);
            AppUtils.showMessage(getlocalizeString("VehicleNotAvailable", "Selected vehicle is not available for this operation"), mNext, Snackbar.LENGTH_SHORT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards the result; this fragment handles no request code of its own.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
