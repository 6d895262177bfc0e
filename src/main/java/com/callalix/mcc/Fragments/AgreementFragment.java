/*
 * Runs agreement check-out (operation 1) and check-in (operation 2) for one vehicle, on top of
 * VehicleSelectFragment's shared form fields and state. A vehicle comes either from the plate or
 * fleet search lists or as JSON in the arguments. validateVehicleRequest then fills the vehicle
 * fields and asks the server whether the operation is allowed. validateResponse records the answer
 * in currentOperation and isOperationPermitted, then refills and locks or unlocks the inputs. When
 * Next is pressed, validateFields checks the form, an optional KM confirmation may follow, and
 * fillData copies the form into movementInfo and operationInfo before the superclass handles the
 * click.
 */
package com.callalix.mcc.Fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.callalix.mcc.Adapters.CustomerSearchAdapter;
import com.callalix.mcc.Adapters.VehicleSearchAdapter;
import com.callalix.mcc.DataBase.DatabaseManager;
import com.callalix.mcc.Dialogs.AlertDialogFragment;
import com.callalix.mcc.Models.Contact;
import com.callalix.mcc.Models.CustomerDocument;
import com.callalix.mcc.Models.MovementInfo;
import com.callalix.mcc.Models.Vehicle;
import com.callalix.mcc.Models.VehicleLocation;
import com.callalix.mcc.Network.Entities.Request.ValidateOperationRequest;
import com.callalix.mcc.Network.Entities.Response.LoginResponse;
import com.callalix.mcc.Network.Entities.Response.ValidateOperationResponse;
import com.callalix.mcc.Utils.AppUtils;
import com.callalix.mcc.Utils.Util;
import com.talsatix.crs.Enums.SearchVehicleType;
import com.talsatix.crs.Models.AppSettings;
import com.talsatix.crs.R;

import java.util.ArrayList;

/**
 * Fragment for Agreement Check-Out/Check-In.
 * the fragment contains various customizable elements,
 * determined by a passed mode Constant.
 */
public class AgreementFragment extends VehicleSelectFragment implements AdapterView.OnItemClickListener {


    private Context context;
    /**
     * Vehicle decoded from the "vehicle" argument in onCreateView, or null when none was passed;
     * onViewCreated adopts it as the selection only if nothing is selected yet.
     */
    Vehicle inputVehicle = null;
    TextInputLayout vehiclestatusContainer;
    /**
     * Loaded in onCreateView; onViewCreated, resetFields, onClick and validateFields all read it
     * and all run after that point.
     */
    AppSettings appSettings;
    /**
     * One listener serves both customer fields; each field's adapter decides whether it searches
     * by name or by email, so the chosen Contact is read from whichever adapter fired.
     */
    AdapterView.OnItemClickListener onCustomerSelection = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Contact contact = ((CustomerSearchAdapter) adapterView.getAdapter()).getCustomerAt(i);
            updateCustomerInfo(contact);
            if (mCustomerName.hasFocus()) AppUtils.hideKeyboardFrom(getActivity(), mCustomerName);
            else if (mEmail.hasFocus()) AppUtils.hideKeyboardFrom(getActivity(), mEmail);
        }
    };

    /**
     * Stores only the mode, so onCreateView finds no "vehicle" key, its empty default skips
     * parsing, and inputVehicle stays null.
     */
    public static AgreementFragment newInstance(int mode) {
        AgreementFragment vsFragment = new AgreementFragment();
        Bundle args = new Bundle();
        args.putInt("current_mode", mode);
        vsFragment.setArguments(args);
        return vsFragment;
    }
    /**
     * The vehicle travels as a Gson JSON string because a Bundle cannot hold the object itself; a
     * null vehicle simply leaves the key out, which behaves like the one-argument factory.
     */
    public static AgreementFragment newInstance(int mode, Vehicle vehicle) {
        AgreementFragment vsFragment = new AgreementFragment();
        Bundle args = new Bundle();
        args.putInt("current_mode", mode);
        Gson gson = new GsonBuilder().create();
        if (vehicle != null) {
            args.putString("vehicle", gson.toJson(vehicle, Vehicle.class));
        }
        vsFragment.setArguments(args);
        return vsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        vehiclestatusContainer = view.findViewById(R.id.vehiclestatusContainer);
        // The empty default stands for "no vehicle"; getArguments() is always set by both
        // factories.
        String vehicleJson = getArguments().getString("vehicle", "");
        Gson gson = new GsonBuilder().create();
        if (vehicleJson.length() > 0) {
            inputVehicle = gson.fromJson(vehicleJson, Vehicle.class);
        }
        appSettings = AppUtils.getSettings(getActivity());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        validateDriver();
        mCustomerRefNumInput.setHint(getlocalizeString("AgreementNo", "Agreement Number"));
        mVehicleFleet.setOnItemClickListener(this);
        mVehiclenumber.setOnItemClickListener(this);

        // Mode 2 searches vehicles for check-in and any other mode searches for opening an
        // agreement; the boolean tells the plate adapter apart from the fleet adapter.
        if (current_mode == 2) {
            mVehiclenumber.setAdapter(new VehicleSearchAdapter(getActivity(), true, SearchVehicleType.AGREEMENT_CHECK_IN));
            mVehicleFleet.setAdapter(new VehicleSearchAdapter(getActivity(), false, SearchVehicleType.AGREEMENT_CHECK_IN));
        } else {
            mVehiclenumber.setAdapter(new VehicleSearchAdapter(getActivity(), true, SearchVehicleType.AGREEMENT_OPEN));
            mVehicleFleet.setAdapter(new VehicleSearchAdapter(getActivity(), false, SearchVehicleType.AGREEMENT_OPEN));
        }
        mCustomerName.setAdapter(new CustomerSearchAdapter(getActivity(), false));
        mEmail.setAdapter(new CustomerSearchAdapter(getActivity(), true));
        mCustomerName.setOnItemClickListener(onCustomerSelection);
        mEmail.setOnItemClickListener(onCustomerSelection);

        // A non-zero operation means one was already validated, for example when the view is
        // rebuilt, so the field locks are reapplied to match it.
        if (currentOperation > 0) resetFields();
        mVehicleFleet.setOnFocusChangeListener(onFocusChangeListener);
        mVehiclenumber.setOnFocusChangeListener(onFocusChangeListener);
        mDriverName.setOnFocusChangeListener(onFocusChangeListener);

        // A selection the user already made wins over the passed vehicle. The validation is posted
        // to mHandler rather than called directly, so it runs 500 ms after this method returns.
        if (mSelectedVehicle == null && inputVehicle != null) {
            mSelectedVehicle = inputVehicle;
            // validate the passed vehicle as if the user had selected it
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    validateVehicleRequest();
                }
            }, 500);
        }
        if (current_mode == 2) {
            updateLocationFields();

        }
        // The accident control shows only in check-in mode and only when the accident module
        // setting is on; in every other case it is hidden.
        if (current_mode == 2 && appSettings.isAccidentModuleEnabled()) {
            isAccident.setVisibility(View.VISIBLE);
        }
        else
            isAccident.setVisibility(View.GONE);

    }


    /**
     * Applies the server's verdict on the selected vehicle and decides between check-out and
     * check-in, whatever mode the fragment was opened in.
     */
    @Override
    protected void validateResponse(ValidateOperationResponse response, int type) {
        super.validateResponse(response, type);
        try {

            // Re-enabled on every response so a lock from an earlier check-out validation does not
            // carry over to a new vehicle.
            mLocationInput.getEditText().setClickable(true);
            if (response.isPermitted()) {
                isOperationPermitted = true;

                // A permitted check type of 1 means check-out; any other value is treated as
                // check-in (2).
                if (response.getPermittedCheckType() == 1) {
                    operationTitle = getTitle(1);
                    currentOperation = 1;
                } else {
                    operationTitle = getTitle(2);
                    currentOperation = 2;
                }

                //update the form fields again after current operation is confrimed.
                updateTitlesAndFields();
                resetFields();

                if (currentOperation == 2) updateLocationFields();

                // On check-out a location that was already filled in is locked, so the user cannot
                // change it.
                if (currentOperation == 1 && mLocationInput.getEditText().getText().length() > 0)
                    mLocationInput.getEditText().setClickable(false);

                downloadVehicleCardImages(movementOperation.getVehicle());
                validateDriver();
            } else {
                // On a refusal the state returns to "no operation" and Next is disabled; the
                // server's reason is shown, or a default text when the reason is null or empty.
                currentOperation = 0;
                isOperationPermitted = false;
                setTitle();
                mNext.setText(getlocalizeString("Next", "Next"));
                mNext.setEnabled(isOperationPermitted);
                String msg = response.getReason();
                if (msg == null || msg.length() < 1)
                    msg = getlocalizeString("VehicleNotAvailable", "Selected vehicle is not available for this operation");
                AlertDialogFragment dialogFragment =
                        AlertDialogFragment.newInstance(
                                getlocalizeString("ValidationError", "Validation Error"),
                                msg, getlocalizeString("Ok", "Ok"), false);
                dialogFragment.show(getFragmentManager(), "detailAlert");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An answer that cannot be applied leaves no operation, so Next stays disabled, and
            // the user is told.
            currentOperation = 0;
            isOperationPermitted = false;
            mNext.setEnabled(isOperationPermitted);
            AppUtils.showMessage(getlocalizeString("VehicleNotAvailable", "Selected vehicle is not available for this operation"), mNext, Snackbar.LENGTH_SHORT);
        }
    }
    /**
     * Reads the login and settings each time it is called, so it reflects the current branch
     * rules.
     */
    public void updateLocationFields() {
        AppSettings mAppSettings = AppUtils.getSettings(getActivity());
        LoginResponse loginResponse = AppUtils.getLoginInfo(getActivity());
        // lock the location to the user's branch unless other branch agreements can be viewed and acted on
        if (loginResponse.getLocationId() != null && (!mAppSettings.isCanViewOtherBranchAgreements() || !mAppSettings.isActionsAllowedOnOtherBranchAgreements())) {
            // The login's location id is turned into a string to search the locally stored
            // locations. If no match is found the text is left as it is, but the field is still
            // made unclickable on the next line.
            VehicleLocation location = AppUtils.searchLocationById(DatabaseManager.getInstance(getActivity().getApplicationContext()).getVehiclLocations(), loginResponse.getLocationId() + "");
            if (location != null) {
                mLocation.setText(location.getName() + "");
                AppUtils.setEditable(mLocation, false);
            }
            mLocation.setClickable(false);
        } else {
            mLocation.setClickable(true);
        }
    }

    /**
     * Starts from lockFields and then unlocks only what the current operation and the loaded
     * movementOperation allow.
     */
    public void resetFields() {
        lockFields();

        View outKm = mItemsContainer.findViewById(R.id.out_km_fuel_container);

        // Check-in always lets the odometer be edited and shows the out KM and fuel values for
        // comparison.
        if (currentOperation == 2) {
            setEditable(mKm, true);

            //show the container
            if (outKm != null)
                outKm.setVisibility(View.VISIBLE);
        } else {
            //if check out, km is uneditable if canChangeKMOnAgreementOut settings is false
            setEditable(mKm, appSettings.isCanChangeKMOnAgreementOut());
            // Customer fields unlock only when the operation brings no contact; an existing
            // contact keeps them locked.
            if (movementOperation.getContact() == null) {
                setEditable(mCustomeridInput.getEditText(), true);
                setEditable(mCustomerNameInput.getEditText(), true);
                setEditable(mEmail, true);
                scan_doc_type.setClickable(true);
            }
            if (movementOperation.getRefNo() == null) {
                setEditable(mCustomerRefNumInput.getEditText(), true);
            }
            if (movementOperation.getLastMovement() == null) {
                setEditable(mKm, true);
            }
            //hide the out KM and fuel container on check-out
            if (outKm != null)
                outKm.setVisibility(View.GONE);
        }

        // A driver supplied by the operation is fixed; otherwise the user must pick one.
        if (movementOperation.getDriver() != null) {
            setEditable(mDriverName, false);
        } else {
            setEditable(mDriverName, true);
        }

        updateCustomerDocsVisibility();
    }

    @Override
    protected void updateTitlesAndFields() {
        super.updateTitlesAndFields();

        // Check-out refills vehicle, location, customer and reference. Check-in refills customer
        // and reference and shows the outgoing KMs and fuel.
        if (currentOperation == 1) {
            updateVehicleInfo();
            updateLocationinfo();
            updateCustomerInf();
            updateReferenceNo();
        }
        if (currentOperation == 2) {
            updateCustomerInf();
            updateReferenceNo();
            showOutKMsAndFuel();
        }
        //set driver
        if (movementOperation.getDriver() != null) {
            mDriverName.setText(movementOperation.getDriver().getName() + "");
        } else {
            // The field is cleared when there is no driver, so text from an earlier vehicle is not
            // left behind.
            mDriverName.setText("");
        }
    }

    @Override
    public void onClick(final View view) {
        // Preventing multiple clicks, using threshold of 1 second
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        // The timestamp is updated before any handling, so every view's clicks share the
        // one-second window.
        mLastClickTime = SystemClock.elapsedRealtime();

        if (R.id.vs_action_next == view.getId()) {
            if (!validateFields()) {
                return;
            }
            // The confirmation path runs only for check-in with the popup setting on. Example:
            // 1250 entered against a vehicle reading of 1200 shows a difference of 50.0. Only
            // Confirm goes on to fillData and the superclass click; Cancel stops there. A KM value
            // that fails to parse ends in the catch, and the form is not submitted.
            if (appSettings.isKMConfirmationPopupOnCheckInEnabled() && currentOperation == 2)
                try {

                    final float diff = ((Float.valueOf(mKm.getText().toString())) - (movementOperation.getVehicle().getkMs()));
                    AlertDialogFragment f = AlertDialogFragment.newInstance(getlocalizeString("PleaseVerifyKMs", "Please Verify KMs"),
                            getlocalizeString("KMsDifference", "KMs Difference") + ": " + diff, getlocalizeString("confirm", "Confirm"),
                            getlocalizeString("cancel", "Cancel"));
                    f.setButtonsClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                validateKms(true);
                                fillData();
                                AgreementFragment.super.onClick(view);
                            } else validateKms(false);
                        }
                    });
                    f.show(getFragmentManager(), "confirmationAlert");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            else if (!appSettings.isKMConfirmationPopupOnCheckInEnabled() || currentOperation != 2) {
                fillData();
                super.onClick(view);
            }
        } else super.onClick(view);
    }

    @Override
    protected void updateVehicleInfo() {
        super.updateVehicleInfo();
    }

    /**
     * Builds the request body in movementInfo from the form. It runs only after validateFields has
     * passed, so the KM and fuel text are non-empty and a valid location is selected.
     */
    private void fillData() {
        if (movementOperation.getContact() != null) {
            movementInfo.setContactId(movementOperation.getContact().getId() + "");
        }
        movementInfo.setMovementTypeId(1);
        movementInfo.setVehicleId(movementOperation.getVehicle().getId());
        movementInfo.setRefNo(mCustomerRefNum.getText().toString());

        // Check-out fills the out detail, leaves the movement incomplete, and builds a new contact
        // from the form.
        if (currentOperation == 1) {

            movementInfo.setOutDetail(operationInfo);
            movementInfo.setInDetail(null);
            movementInfo.setIsComplete(false);

            // An unfinished earlier check-out is resumed by reusing its id and clearing its old
            // signatures. Otherwise id 0 marks a new movement, and the previous movement's
            // check-in signatures are cleared. A missing last movement or detail ends in the
            // catch, with nothing cleared.
            if (movementOperation.getLastMovement() != null && movementOperation.getLastMovement().isComplete() == false) {
                movementInfo.setId(movementOperation.getLastMovement().getId());
                //clear incomplete operation signatures
                try {
                    movementOperation.getLastMovement().getOutDetail().setCustomerSignature("");
                    movementOperation.getLastMovement().getOutDetail().setStaffSignature("");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                movementInfo.setId(0);
                //clear checked-in signatures of the last movement
                try {
                    movementOperation.getLastMovement().getInDetail().setCustomerSignature("");
                    movementOperation.getLastMovement().getInDetail().setStaffSignature("");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Check-out sends operation type "1" and check-in sends "3".
            operationInfo.setOperationType("1");
            Contact contact = new Contact();
            ArrayList<CustomerDocument> docs = new ArrayList<>();
            // A document is attached only when both the document type and the customer id are
            // longer than one character. The type number is its position in R.array.doc_type plus
            // 2; for example, the third entry (index 2) is sent as type 4.
            if (scan_doc_type.getText().length() > 1 && mCustomerId.getText().length() > 1) {
                CustomerDocument document = new CustomerDocument();
                int index = AppUtils.getIndexOf(getResources().getStringArray(R.array.doc_type), scan_doc_type.getText().toString());
                if (index > -1) {
                    document.setIdentityDocumentType(index + 2);
                    document.setDocumentNo(mCustomerId.getText().toString() + "");
                    docs.add(document);
                }
            }
            contact.setIdentityDocuments(docs);
            contact.setNationalId(mCustomerId.getText().toString());
            contact.setFirstName(mCustomerName.getText().toString());
            contact.setEmail(mEmail.getText().toString() + "");


            movementInfo.setOutDetail_LocationId(Integer.parseInt(selectedLocation.getId()));
            // The operation's own driver is preferred over the one the user picked; with neither,
            // no driver id is set.
            if (movementOperation.getDriver() != null)
                movementInfo.setOutDetail_DriverId(movementOperation.getDriver().getId());
            else if (selectedDriver != null) {
                movementInfo.setOutDetail_DriverId(selectedDriver.getId());
            }
            // The device location is sent only when it has a WebID.
            if (geoLocation.getWebID() != null) movementInfo.setOutDetail_GeoLocation(geoLocation);
            movementInfo.setContact(contact);
        } else {

            // Check-in completes the movement and keeps the contact already on record instead of
            // reading the form.
            movementInfo.setInDetail(operationInfo);
            movementInfo.setOutDetail(null);
            movementInfo.setIsComplete(true);

            movementInfo.setContact(movementOperation.getContact());

            if (movementOperation.getLastMovement() != null)
                movementInfo.setId(movementOperation.getLastMovement().getId());

            operationInfo.setOperationType("3");
            movementInfo.setInDetail_VehicleStatusId("IDL");
            // The out-side location, driver and geo location are copied from the last movement, so
            // the completed record still holds both ends of the trip.
            if (movementOperation.getLastMovement() != null) {
                MovementInfo lastMovemen = movementOperation.getLastMovement();
                movementInfo.setOutDetail_LocationId(lastMovemen.getOutDetail_LocationId());
                movementInfo.setOutDetail_DriverId(lastMovemen.getOutDetail_DriverId());
                movementInfo.setOutDetail_GeoLocation(lastMovemen.getOutDetail_GeoLocation());

            }
            movementInfo.setInDetail_LocationId(Integer.parseInt(selectedLocation.getId()));
            if (movementOperation.getDriver() != null)
                movementInfo.setInDetail_DriverId(movementOperation.getDriver().getId());
            else if (selectedDriver != null) {
                movementInfo.setInDetail_DriverId(selectedDriver.getId());
            }
            if (geoLocation.getWebID() != null) movementInfo.setInDetail_GeoLocation(geoLocation);
        }
        operationInfo.setKm(Float.parseFloat(mKm.getText().toString()));

        // Fuel level is the position in R.array.fuel_levels divided by 8; for example, index 4
        // gives 0.5. Text not found in the list leaves the fuel level unchanged.
        int index = AppUtils.getIndexOf(getResources().getStringArray(R.array.fuel_levels), mFuel.getText().toString());
        if (index > -1) {
            operationInfo.setFuelLevel((float) (index) / 8);
        }

        operationInfo.setMobile(true);


    }

    /**
     * Checks run in order and stop at the first failure, which is shown as a snackbar on the Next
     * button.
     */
    private boolean validateFields() {

        // On check-out, name and agreement number are required. Email is optional and is only
        // checked when it is longer than one character.
        if (currentOperation == 1) {
            if (mCustomerName.getText().toString().length() < 1) {
                AppUtils.showMessage(getlocalizeString("NameValidateMsg", "Please enter Customer name"), mNext, Snackbar.LENGTH_SHORT);
                return false;
            }
            if (mEmail.getText().toString().length() > 1 && !Util.isValidEmail(mEmail.getText().toString())) {
                AppUtils.showMessage(getlocalizeString("EmailValidateMsg", "Please enter a valid Email ID"), mNext, Snackbar.LENGTH_SHORT);
                return false;
            }
            if (mCustomerRefNum.getText().toString().length() < 1) {
                AppUtils.showMessage(getlocalizeString("AgreementValidateMsg", "Please enter Agreement number"), mNext, Snackbar.LENGTH_SHORT);
                return false;
            }
        }
        // A driver is required only while the driver container is visible.
        if (mDriverContainer.getVisibility() == View.VISIBLE && !isValidDriverSelected()) {
            AppUtils.showMessage(getlocalizeString("DriverValidateMsg", "Driver is not selected Or invalid"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        }
        if (mKm.getText().toString().length() < 1) {
            AppUtils.showMessage(getlocalizeString("OdoValidateMsg", "Please enter ODO value"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        }
        if (mFuel.getText().toString().length() < 1) {
            AppUtils.showMessage(getlocalizeString("FuelValidateMsg", "Please select Fuel Level"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        }
        if (!isValidLocationSelected()) {
            AppUtils.showMessage(getlocalizeString("LocationValidateMsg", "Location is not selected Or invalid"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        }

        // On check-in the odometer may not go backwards: 1190 against a recorded 1200 is rejected.
        // With the zero-KM setting on, 1200 against 1200 is also rejected, because the difference
        // is 0.
        if (currentOperation == 2) {
            if ((Float.valueOf(mKm.getText().toString()) < movementOperation.getVehicle().getkMs())) {
                AppUtils.showMessage("ODO must be greater than " + movementOperation.getVehicle().getkMs(), mNext, Snackbar.LENGTH_LONG);
                return false;
            }
            if (appSettings.isDontAllowCheckInWith0km() && (Float.valueOf(mKm.getText().toString()) - (movementOperation.getVehicle().getkMs()) == 0)) {
                AppUtils.showMessage("Can not Check-In with 0 KMs ", mNext, Snackbar.LENGTH_LONG);
                return false;
            }
        }
        return true;
    }

    /**
     * Handles picks from both vehicle search fields, whose adapters are set to
     * VehicleSearchAdapter in onViewCreated; any exception from the validation request is
     * swallowed here.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        mSelectedVehicle = ((VehicleSearchAdapter) adapterView.getAdapter()).getVehicleAt(i);
        if (mSelectedVehicle != null && getActivity() != null) {
            //validate the selected vehicle for the current operation
            try {
                validateVehicleRequest();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shows the chosen vehicle in the form, closes the keyboard on whichever vehicle field had
     * focus, and starts server validation.
     */
    private void validateVehicleRequest() {


        mVehiclenumber.setText(mSelectedVehicle.getPlateNo() + "");
        mVehicleFleet.setText(mSelectedVehicle.getFleetCode() + "");
        mMake.setText(mSelectedVehicle.getMake() + "");
        mModel.setText(mSelectedVehicle.getModel() + "");

        if (mVehicleFleet.hasFocus()) AppUtils.hideKeyboardFrom(getActivity(), mVehicleFleet);
        if (mVehiclenumber.hasFocus()) AppUtils.hideKeyboardFrom(getActivity(), mVehiclenumber);

        // Operation type and movement category are sent as -1; only the fleet code, movement type
        // 1 and the check type vary.
        ValidateOperationRequest request = new ValidateOperationRequest();
        request.setFleetCode(mSelectedVehicle.getFleetCode());
        request.setMovementTypeId(1);
        request.setOperationType(-1);
        request.setCheckType(-1);
        request.setMovementCategory(-1);

        // Mode 1 asks for check-out (1); every other mode asks for check-in (2). The same number
        // is passed as the validation type.
        if (current_mode == 1) {
            request.setCheckType(1);
            validateOperation(request, 1);
        } else
            //otherwise validate for check-in
            {
            request.setCheckType(2);
            validateOperation(request, 2);
        }


    }

    private boolean validateKms(boolean b) {

        return b;
    }

}
