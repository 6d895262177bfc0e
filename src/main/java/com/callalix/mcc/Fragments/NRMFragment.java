/*
 * Opens or closes non-revenue vehicle movements on top of VehicleSelectFragment's inherited views,
 * requests and handlers: mode 5 opens a movement of sub-type 4 to 7, and mode 6 closes one.
 * Picking a vehicle from the plate or fleet list, or scanning a QR code, sends a validation
 * request, and validateResponse then sets currentOperation to 5 or 6 and reshapes the form. The
 * sub-type in nrmSubType decides which driver, customer, location, value and km/fuel inputs are
 * shown. On Next, validateFields must pass and fillData builds the movement before the inherited
 * click handler sends it, with the shared calendar supplying its date and time.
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
import com.callalix.mcc.Adapters.VehicleSearchAdapter;
import com.callalix.mcc.DataBase.DatabaseManager;
import com.callalix.mcc.Dialogs.AlertDialogFragment;
import com.callalix.mcc.Models.Contact;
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
import com.talsatix.crs.Adapters.ContactSearchAdapter;
import com.talsatix.crs.Dialogs.DatePicker;
import com.talsatix.crs.Dialogs.TimePicker;
import com.talsatix.crs.Enums.ContactType;
import com.talsatix.crs.Enums.SearchVehicleType;
import com.talsatix.crs.Models.AppSettings;
import com.talsatix.crs.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Listens for item clicks on both the plate and the fleet autocomplete lists, so a vehicle picked
 * from either goes through the same onItemClick.
 */
public class NRMFragment extends VehicleSelectFragment implements AdapterView.OnItemClickListener {

    /**
     * Sub-type code from 4 to 7, matched to the four entries of getLocalisedNrmSubTypes at index
     * nrmSubType - 4. It starts at 4, the general type, until the user picks a type or a check-in
     * copies one from the last movement.
     */
    int         nrmSubType =4;
    /**
     * Input wrappers looked up in onCreateView; field1Container and field2Container hold the
     * per-day and per-km values that only the Staff Car type shows.
     */
    TextInputLayout   dateContainer,timeContainer,rDateContainer,rTimeContainer,notesContainer,vehiclestatusContainer,field1Container,field2Container;
    /**
     * One calendar shared by both date pickers and both time pickers; fillData reads it through
     * AppUtils.getSelectedDateAndTime, so the last pick of any picker becomes the operation time.
     */
    Calendar calendar;
    View kmFuelContainer,valuesLayout;

    /**
     * Customer chosen from the contact list, or taken from the last movement on a check-in; it is
     * the movement contact only for sub-type 6.
     */
    Contact             customer;

    /**
     * Settings read once in onCreateView and used afterwards for accident, km, check-in and
     * other-branch rules.
     */
    AppSettings         appSettings;

    /**
     * Stores checkMode under "current_mode"; this class compares current_mode with 5 for opening
     * and with 6 for closing, and any other value follows the closing branch in onViewCreated.
     */
    public static NRMFragment newInstance(int checkMode) {

        NRMFragment fragment = new NRMFragment();
        Bundle args = new Bundle();
        args.putInt("current_mode", checkMode);

        fragment.setArguments(args);
        return fragment;
    }

    public NRMFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the view exists, so the pickers and fillData start from the current time
        // when the user changes nothing.
        calendar = Calendar.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass inflates the layout, which is then searched for the extra containers this
        // screen needs.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        vehiclestatusContainer = view.findViewById(R.id.vehiclestatusContainer);

        valuesLayout = view.findViewById(R.id.valuesContainer);

        dateContainer   = view.findViewById(R.id.dateContainer);
        timeContainer   = view.findViewById(R.id.timeContainer);
        rDateContainer   = view.findViewById(R.id.return_dateContainer);
        rTimeContainer   = view.findViewById(R.id.return_timeContainer);
        field1Container   = view.findViewById(R.id.field1_container);
        field2Container   = view.findViewById(R.id.field2_container);

        kmFuelContainer = view.findViewById(R.id.km_fuel_container);

        notesContainer   = view.findViewById(R.id.notesContainer);

        // Loaded here, before onViewCreated uses appSettings on the check-in path.
        appSettings = AppUtils.getSettings(getActivity());

        // The accident option is shown only when closing with the accident module enabled;
        // onViewCreated applies the same rule again on its check-in branch.
        if(current_mode == 6 && appSettings.isAccidentModuleEnabled()){
            isAccident.setVisibility(View.VISIBLE);
        }else {
            isAccident.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Labels come from getlocalizeString, whose second argument is used as the English
        // fallback text.
        AppUtils.setTextHint(mDriverContainer,getlocalizeString("Staff","Staff Name"));
        mCustomerRefNumInput.setHint(getlocalizeString("ReferenceNumber","Reference Number"));

        field1Container.setHint(getlocalizeString("Value","Value")+" "+getlocalizeString("/Day","/Day"));
        field2Container.setHint(getlocalizeString("Value","Value")+" "+getlocalizeString("/KM","/KM"));

        nrmTypeContainer.setHint(getlocalizeString("Type","NRM Type"));

        notesContainer.setHint(getlocalizeString("Notes","Notes"));

        // Both vehicle lists report to this fragment's onItemClick, which starts validation.
        mVehicleFleet.setOnItemClickListener(this);
        mVehiclenumber.setOnItemClickListener(this);

        // Mode 5 opens a movement: the location becomes the destination, and the plate list is
        // limited by sub-type and to idle vehicles.
        if (current_mode == 5) {
            currentOperation = 5;

            mLocationInput.setHint(getlocalizeString("LocationTo","Destination Location"));

            // Initialize Vehicle Number AutoComplete
            mVehiclenumber.setAdapter(new VehicleSearchAdapter(getActivity(),true, mVehiclenumber,SearchVehicleType.NRM_OPEN));

            // Initialize Customer Name AutoComplete
            mCustomerName.setAdapter(new ContactSearchAdapter(getActivity(), ContactType.CUSTOMER, mCustomerName));

            // Selecting a customer only stores the contact; isValidCustomerSelected checks it
            // later against the typed name.
            mCustomerName.setOnItemClickListener(onCustomerSelection);

            ((VehicleSearchAdapter)mVehiclenumber.getAdapter()).setNrmType(getNRMType());
            ((VehicleSearchAdapter)mVehiclenumber.getAdapter()).inculdeOnlyIdle(true);

        } else {
            // Any mode other than 5 is handled as a check-in, using a plain vehicle search without
            // the sub-type filter.
            currentOperation = 6;

            mLocationInput.setHint(getlocalizeString("Location","Location"));

            // Initialize Vehicle Number AutoComplete
            mVehiclenumber.setAdapter(new VehicleSearchAdapter(getActivity(),true));

            // Fills and locks the location when the last movement already names where the car
            // returns to.
            validateCheckinLocation();

            if(appSettings.isAccidentModuleEnabled()){
                isAccident.setVisibility(View.VISIBLE);
            }else {
                isAccident.setVisibility(View.GONE);
            }

            // The type selector is shown on a check-in only when an open movement is loaded.
            if(movementOperation !=null && movementOperation.getLastMovement() !=null)
            nrmTypeContainer.setVisibility(View.VISIBLE);


        }

        // Removes the inherited fleet text watcher, so only a list selection through onItemClick
        // acts on the fleet field.
        mVehicleFleet.removeTextChangedListener(fleetTextWatcher);

        // Field visibility for the sub-type is applied 100 ms later through the handler, after the
        // setup above has finished.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateNRMFields();
            }
        },100);

        mVehiclenumber.setOnFocusChangeListener(onFocusChangeListener);
        mDriverName.setOnFocusChangeListener(onFocusChangeListener);

        // Next stays enabled from the start; validateFields decides on the click whether the form
        // can be sent.
        isOperationPermitted = true;
        mNext.setEnabled(isOperationPermitted);



    }

    @Override
    protected void validateResponse(ValidateOperationResponse  operationResponse, int op)
    {
        // Lets the superclass process the answer before this screen switches between opening and
        // closing layouts.
        super.validateResponse(operationResponse, op);

        try {
            // An empty or missing reason is replaced with the generic not-available message before
            // any alert uses it.
            String reason = operationResponse.getReason();
            if (reason==null || reason.length()<1)
            {
                reason = getlocalizeString("VehicleNotAvailable","Selected vehicle is not available for this operation");
            }
            // The server's permitted check type sets the flow: 1 opens a movement (operation 5), 2
            // closes one (operation 6), and any other value rejects the vehicle.
            switch (operationResponse.getPermittedCheckType())
            {
                case 1:
                    // Check Out

                    if (operationResponse.isPermitted()) {
                        // get operation title for the requested operation
                        operationTitle = getTitle(5);

                        // currentOperation has to be set before updateTitlesAndFields, resetFields
                        // and updateNRMFields, since each of them branches on it.
                        currentOperation = 5;

                        updateTitlesAndFields();

                        resetFields();

                        updateNRMFields();

                        // Card images are loaded only after a permitted answer, for the vehicle
                        // held by movementOperation.
                        downloadVehicleCardImages(movementOperation.getVehicle());

                    } else {

                        // A refusal clears the vehicle and sets currentOperation to 0, neither
                        // opening nor closing, so the title and the Next label return to their
                        // neutral state.
                        resetVehicle();

                        currentOperation = 0;
                        setTitle();
                        mNext.setText(getlocalizeString("Next","Next"));
                        mNext.setEnabled(isOperationPermitted);

                        AlertDialogFragment fragment = AlertDialogFragment.newInstance(
                                getlocalizeString("ValidationError","Validation Error"),
                                reason,
                                getlocalizeString("Ok","Ok"),
                                false
                        );

                        fragment.show(getFragmentManager(), "detailAlert");
                    }

                    break;
                case 2:
                    // Check-In

                    if (operationResponse.isPermitted()) {
                        // get operation title for the requested operation
                        operationTitle = getTitle(6);

                        currentOperation = 6;

                        updateTitlesAndFields();

                        resetFields();

                        // On check-in, validateCheckinLocation runs after resetFields so the
                        // location taken from the last movement is not cleared.
                        validateCheckinLocation();

                        updateNRMFields();

                        downloadVehicleCardImages(movementOperation.getVehicle());

                    } else {

                        resetVehicle();

                        currentOperation = 0;
                        setTitle();
                        mNext.setText(getlocalizeString("Next","Next"));
                        mNext.setEnabled(isOperationPermitted);

                        AlertDialogFragment fragment = AlertDialogFragment.newInstance(
                                getlocalizeString("ValidationError","Validation Error"),
                                reason,
                                getlocalizeString("Ok","Ok"),
                                false
                        );

                        fragment.show(getFragmentManager(), "detailAlert");
                    }
                    break;

                default:
                    // An unknown check type only drops the vehicle and shows the reason;
                    // currentOperation and the title stay as they were.
                    resetVehicle();

                    AlertDialogFragment fragment = AlertDialogFragment.newInstance(
                            getlocalizeString("ValidationError","Validation Error"),
                            reason,
                            getlocalizeString("Ok","Ok"),
                            false
                    );

                    fragment.show(getFragmentManager(), "detailAlert");
                    break;

            }
        }catch (Exception e){
            // An answer that cannot be applied drops the vehicle, so Next asks for a valid one,
            // and the user is told; a message, as showing a dialog may be what failed.
            resetVehicle();
            AppUtils.showMessage(getlocalizeString("VehicleNotAvailable","Selected vehicle is not available for this operation"), mNext, Snackbar.LENGTH_SHORT);
        }
    }

    public void showValidationError()
    {
        // Drops the chosen vehicle, then explains with the generic not-available message; used
        // when a lookup or a request cannot go ahead.
        resetVehicle();

        String reason = getlocalizeString("VehicleNotAvailable","Selected vehicle is not available for this operation");

        AlertDialogFragment fragment = AlertDialogFragment.newInstance(
                getlocalizeString("ValidationError","Validation Error"),
                reason,
                getlocalizeString("Ok","Ok"),
                false
        );

        fragment.show(getFragmentManager(), "detailAlert");
    }

    public void validateCheckinLocation()
    {
        // Nothing is loaded yet, so the location field is left as it is.
        if (movementOperation==null)
            return;

        MovementInfo movement = movementOperation.getLastMovement();

        // A stored destination id above 0 means the car has a known return location, which is
        // looked up in the local database by its id as text.
        if(movement !=null && movement.getInDetail_LocationId()>0) {

            VehicleLocation location = DatabaseManager.getInstance(getActivity().getApplicationContext()).getLocationByID(movement.getInDetail_LocationId() + "");

            // If the id is not in the local database, the field keeps its current text and
            // clickability.
            if (location != null) {
                selectedLocation = location;
                mLocationInput.getEditText().setText(selectedLocation.getName() + "");

                // The destination from the opening movement cannot be changed through the picker.
                mLocationInput.getEditText().setClickable(false);
            }
        }else {
            mLocationInput.getEditText().setClickable(true);
        }
    }

    public void resetFields() {

        // lockFields runs first, and the lines below then unlock only the inputs allowed for the
        // current operation.
        lockFields();

        View out_km_fuel_container = mItemsContainer.findViewById(R.id.out_km_fuel_container);

        // Check-in: the odometer is editable and the opening km/fuel values are shown for every
        // type except NRT (7), which records no km/fuel of its own.
        if (currentOperation == 6) {
            setEditable(mKm,true);

            if(out_km_fuel_container!=null && getNRMType()!= 7)
                out_km_fuel_container.setVisibility(View.VISIBLE);
            else
                out_km_fuel_container.setVisibility(View.GONE);

            nrmTypeContainer.setVisibility(View.VISIBLE);

            // Reference number and customer come from the opening movement and stay read-only when
            // closing.
            setEditable(mCustomerRefNumInput.getEditText(),false);
            setEditable(mCustomerName,false);

        } else {

            // Opening: the type selector is active and the reference is editable only if the
            // loaded movement has no reference of its own.
            nrm_type.setClickable(true);

            if(movementOperation.getRefNo()==null)
                setEditable(mCustomerRefNumInput.getEditText(),true);
            else
                setEditable(mCustomerRefNumInput.getEditText(),false);

            // Whether the opening odometer can be edited is a setting; when it is locked, the
            // vehicle's current km is kept.
            setEditable(mKm,appSettings.getcanChangeKmOnNrmOut());

            setEditable(mCustomerName,true);
            if(out_km_fuel_container!=null)
                out_km_fuel_container.setVisibility(View.GONE);
        }

        // The driver is locked on a check-in only when the last movement names a contact;
        // otherwise it can be entered.
        if(currentOperation == 6
                && movementOperation.getLastMovement()!=null
                && movementOperation.getLastMovement().getContact()!=null) {
            setEditable(mDriverName, false);
        } else {
            setEditable(mDriverName, true);
        }
    }

    @Override
    protected void updateTitlesAndFields() {

        super.updateTitlesAndFields();

        // When opening, vehicle and location details are refreshed; in any other operation the
        // opening km and fuel are shown instead.
        if (currentOperation == 5) {
            updateVehicleInfo();
            updateLocationinfo();

        }
        else {

            showOutKMsAndFuel();

        }

        // On check-in the screen is filled from the last movement: reference, sub-type, contact
        // and custom values.
        if (currentOperation == 6) {

            updateReferenceNo();


            if(movementOperation.getLastMovement()!=null && movementOperation.getLastMovement().getMovementSubType() !=null) {
                // The stored sub-type replaces the user's choice, so the closing form matches how
                // the movement was opened.
                nrmSubType = movementOperation.getLastMovement().getMovementSubType();

                // The index into the localized names is the sub-type minus 4; for example sub-type
                // 6 gives index 2, "Sold Car Customer Movement". Values outside 4 to 7 leave the
                // type text unchanged.
                int index = nrmSubType - 4;
                if (index > -1 && index < 4) {
                    nrm_type.setText(getLocalisedNrmSubTypeString(index));
                }
            }

            // Called after nrmSubType is updated above, because the sub-type decides whether the
            // contact goes to the customer or the driver field.
            updateDriverInfo();

            updateCustomFields();



        }
    }

    private void updateDriverInfo() {

        if (movementOperation == null) return;

        // With no contact on the last movement, neither field is filled.
        if (movementOperation.getLastMovement()!=null  && movementOperation.getLastMovement().getContact() !=null) {

            // For sold-car movements the contact is a customer; for every other sub-type it is the
            // staff driver.
            if(getNRMType()==6){
                mCustomerNameInput.setVisibility(View.VISIBLE);

                customer = movementOperation.getLastMovement().getContact();

                mCustomerName.setText(customer.getName() + "");

            }else {
                mDriverContainer.setVisibility(View.VISIBLE);

                selectedDriver = movementOperation.getLastMovement().getContact();

                // The "" prefix turns a null name into the text "null" rather than throwing.
                mDriverName.setText("" + selectedDriver.getName());
            }


        }
    }

    /* copies the custom values of the last movement and locks them */
    private void updateCustomFields() {

        if (movementOperation == null) return;

        if (movementOperation.getLastMovement()!=null  ) {

            MovementInfo movementInfo = movementOperation.getLastMovement();

            // A null value leaves the field's current text in place; the field is still locked
            // below.
            if(movementInfo.getValueField1()!=null){
                field1Container.getEditText().setText(movementInfo.getValueField1()+"");
            }

            if(movementInfo.getValueField2()!=null){
                field2Container.getEditText().setText(movementInfo.getValueField2()+"");
            }

            setEditable(field1Container.getEditText(),false);
            setEditable(field2Container.getEditText(),false);
        }




    }

    private void updateCheckoutDate() {

        OperationInfo detail = null;
        if (movementOperation!=null && movementOperation.getLastMovement() != null)
            detail = movementOperation.getLastMovement().getOutDetail();

        if (detail != null && detail.getDateTime() != null && detail.getDateTime().length() > 0) {

            String checkOutDateTime = detail.getDateTime();

            dateContainer.getEditText().setText(Util.getDatetime(checkOutDateTime, "yyyy-MM-dd"));
            timeContainer.getEditText().setText(Util.getDatetime(checkOutDateTime, "HH:mm"));

        }
    }




    private void fillData() {

        // Fresh objects on every call, so nothing from an earlier attempt carries over;
        // operationInfo is attached as the out detail when opening or the in detail when closing.
        movementInfo = new MovementInfo();

        operationInfo = new OperationInfo();

        movementInfo.setVehicleId(movementOperation.getVehicle().getId());
        // The "" suffix means an empty reference is sent as an empty string.
        movementInfo.setRefNo(mCustomerRefNumInput.getEditText().getText().toString()+"");

        // The driver's first name is overwritten with the full name shown in the list before the
        // driver is attached.
        if(selectedDriver!=null)
            selectedDriver.setFirstName(selectedDriver.getName());

        // The movement contact follows the sub-type: customer for sold-car (6), driver for all
        // others. The check-in branch later replaces it with movementOperation's contact.
        if(getNRMType()==6)
            movementInfo.setContact(customer);
        else
            movementInfo.setContact(selectedDriver);

        // The contact id is sent as text, for example 42 becomes "42"; with no contact, no id is
        // set.
        if(movementInfo.getContact()!=null)
            movementInfo.setContactId(movementInfo.getContact().getId()+"");

        // Opening: operation type "1", marked incomplete, id 0 so a new movement is created,
        // starting from the vehicle's current location and heading to the selected location.
        if (currentOperation == 5) {
            movementInfo.setOutDetail(operationInfo);
            movementInfo.setInDetail(null);
            movementInfo.setIsComplete(false);
            operationInfo.setOperationType("1");
            operationInfo.setDateTime(AppUtils.getSelectedDateAndTime(calendar) + "");

            movementInfo.setVehicle(movementOperation.getVehicle());

            Vehicle vehicle = movementOperation.getVehicle();

            // The vehicle's location id is text and is parsed here; a non-numeric id throws
            // NumberFormatException out of fillData.
            if(vehicle !=null)
                movementInfo.setOutDetail_LocationId(Integer.parseInt(vehicle.getLocationId()));

            movementInfo.setInDetail_LocationId(Integer.parseInt((selectedLocation.getId())));

            // No driver id is set for sold-car movements, since their contact is a customer; the
            // movement's own driver wins over the one picked in the form.
            if (movementOperation.getDriver() != null && getNRMType()!= 6) {
                movementInfo.setOutDetail_DriverId(movementOperation.getDriver().getId());
            } else if (selectedDriver != null && getNRMType()!= 6) {
                movementInfo.setOutDetail_DriverId(selectedDriver.getId());
            }

            // The device location is attached only if it has a web id.
            if (geoLocation.getWebID() != null) {
                movementInfo.setOutDetail_GeoLocation(geoLocation);
            }

            movementInfo.setId(0);

            // The per-day and per-km values are sent only while the value section is visible
            // (Staff Car) and not blank; otherwise they stay unset.
            String f1Value = field1Container.getEditText().getText().toString().trim();
            if(valuesLayout.getVisibility()==View.VISIBLE && f1Value.length()>0)
                movementInfo.setValueField1(f1Value);

            String f2Value = field2Container.getEditText().getText().toString().trim();
            if(valuesLayout.getVisibility()==View.VISIBLE && f2Value.length()>0)
                movementInfo.setValueField2(f2Value);

        } else {

            // Closing: operation type "3", marked complete, reusing the last movement's id so that
            // record is updated, with the vehicle set to status "IDL".
            movementInfo.setInDetail(operationInfo);
            movementInfo.setOutDetail(null);
            movementInfo.setIsComplete(true);
            operationInfo.setOperationType("3");

            operationInfo.setDateTime(AppUtils.getSelectedDateAndTime(calendar) + "");

            movementInfo.setVehicle(movementOperation.getVehicle());
            movementInfo.setContact(movementOperation.getContact());

            if (movementOperation.getLastMovement() != null) {
                movementInfo.setId(movementOperation.getLastMovement().getId());
            }
            movementInfo.setInDetail_VehicleStatusId("IDL");

            if (movementOperation.getLastMovement() != null) {
                MovementInfo lastMovement = movementOperation.getLastMovement();
                // The opening side is copied from the last movement, so the closing record also
                // carries the original start location, driver and position.
                movementInfo.setOutDetail_LocationId(lastMovement.getOutDetail_LocationId());
                movementInfo.setOutDetail_DriverId(lastMovement.getOutDetail_DriverId());
                movementInfo.setOutDetail_GeoLocation(lastMovement.getOutDetail_GeoLocation());
            }

            // The return location is the one selected, or the one validateCheckinLocation filled
            // in.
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

        // Blank notes fall back to the sub-type name, so every operation has a note.
        if(notesContainer.getEditText().getText().toString().trim().length()>0)
            operationInfo.setNotes(notesContainer.getEditText().getText().toString());
        else
            operationInfo.setNotes(nrm_type.getText().toString()+"");

        // NRT hides the km/fuel inputs, so the vehicle's own km and fuel values are sent
        // unchanged.
        if (getNRMType()==7) {
            operationInfo.setKm(mSelectedVehicle.getkMs());
            operationInfo.setFuelLevel(mSelectedVehicle.getFuelLevel());
        } else {
            // Other types parse the odometer text, which validateFields has already checked.
            operationInfo.setKm(Float.parseFloat(mKm.getText().toString()));

            // The fuel level is the position of the chosen label in R.array.fuel_levels divided by
            // 8; for example position 4 gives 0.5. A label not found in the array leaves the fuel
            // level unset.
            int index = AppUtils.getIndexOf(getResources().getStringArray(R.array.fuel_levels), mFuel.getText().toString());
            if (index > -1) {
                operationInfo.setFuelLevel(index / 8f);
            }
        }

        // Movement type 2 is the same value sent as movementTypeId in the validation requests.
        movementInfo.setMovementTypeId(2);

        movementInfo.setMovementSubType(getNRMType());


        operationInfo.setMobile(true);

        // Blanks the signatures held on the last movement: on its out detail while it is still
        // open, otherwise on its in detail.
        if(movementOperation.getLastMovement()!=null
                && !movementOperation.getLastMovement().isComplete()
        ){
            try {
                if (movementOperation.getLastMovement().getOutDetail() != null) {
                    movementOperation.getLastMovement().getOutDetail().setCustomerSignature("");
                    movementOperation.getLastMovement().getOutDetail().setStaffSignature("");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            try {
                if (movementOperation.getLastMovement()!=null &&
                        movementOperation.getLastMovement().getInDetail() != null) {
                    movementOperation.getLastMovement().getInDetail().setCustomerSignature("");
                    movementOperation.getLastMovement().getInDetail().setStaffSignature("");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks less than 1000 ms after the last accepted one are ignored, so a double tap cannot
        // open two pickers or send twice.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {

            case R.id.date:
                // Both date fields write into the same shared calendar; choosing a date also
                // rewrites the paired time field from it.
                showDatePicker(dateContainer.getEditText(), timeContainer.getEditText(), calendar);
                break;

            case R.id.return_date:
                showDatePicker(rDateContainer.getEditText(), rTimeContainer.getEditText(), calendar);
                break;

            case R.id.return_time:
                showTimePicker(rTimeContainer.getEditText(), calendar);
                break;

            case R.id.time:
                showTimePicker(timeContainer.getEditText(), calendar);
                break;

            case R.id.nrm_type:

                // The selector is clickable only while opening; resetFields and updateNRMFields
                // set that.
                if(nrm_type.isClickable()) {
                    // A null list means the user has none of the four open permissions.
                    if(getPermittedNrmSubTypes()==null){
                        Toast.makeText(getActivity(),"You don't have permission to perform this operation!",Toast.LENGTH_LONG).show();
                        return;
                    }

                    AppUtils.showOptionsList(nrm_type, getPermittedNrmSubTypes(), getActivity(), new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            nrm_type.setText(item.getTitle() + "");

                            // The chosen title is matched against the full localized list, not the
                            // filtered menu, so the code stays right when some types are hidden;
                            // for example "Staff Car" gives index 1 and sub-type 5. A title that
                            // matches nothing gives 0, so sub-type 4.
                            nrmSubType = getNrmSubTypeIndex("" + item.getTitle())+4;
                            ((VehicleSearchAdapter)mVehiclenumber.getAdapter()).setNrmType(nrmSubType);

                            // A new sub-type can change which vehicles qualify, so the current
                            // vehicle is dropped and the fields are rebuilt.
                            resetVehicle();

                            updateNRMFields();
                            return true;
                        }
                    });
                }

                break;

            case R.id.vs_action_next:

                // Nothing is built or sent until every field rule passes.
                if (!validateFields()) {
                    return;
                }

                // When the setting is on and closing, the km difference is shown for confirmation,
                // and fillData and the inherited send run only on the positive button; the outer v
                // is used because the lambda runs after this method returns.
                if(appSettings.isKMConfirmationPopupOnCheckInEnabled() && currentOperation == 6) {
                    try {
                        // For example 12,350 entered against a vehicle at 12,200 shows a
                        // difference of 150.0.
                        float kmDifference = Float.valueOf(mKm.getText().toString()) - movementOperation.getVehicle().getkMs();

                        AlertDialogFragment fragment = AlertDialogFragment.newInstance(
                                getlocalizeString("PleaseVerifyKMs", "Please Verify KMs"),
                                getlocalizeString("KMsDifference", "KMs Difference") + ": " + kmDifference,
                                getlocalizeString("confirm", "Confirm"),
                                getlocalizeString("cancel", "Cancel")
                        );

                        fragment.setButtonsClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    validateKms(true);
                                    fillData();
                                    NRMFragment.super.onClick(v);
                                } else {
                                    validateKms(false);
                                }
                            }
                        });

                        fragment.show(getFragmentManager(), "confirmationAlert");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }else if(appSettings.isKMConfirmationPopupOnCheckInEnabled()
                        && currentOperation == 6){

                }else {
                    // With no confirmation step, the movement is built and handed straight to the
                    // superclass, which sends it.
                    fillData();
                    super.onClick(v);
                }

                break;

            default:
                // All other clicks, such as inherited buttons, go to the superclass.
                super.onClick(v);
                break;

        }
    }

    private void updateNRMFields() {

        // One case per sub-type sets which inputs show: driver for 4, 5 and 7, customer only for
        // 6, location only for 4, values only for 5, km/fuel for every type except 7.
        switch (getNRMType()){
            case 4: //NRM/Staff Movement

                mDriverContainer.setVisibility(View.VISIBLE);
                mCustomerNameInput.setVisibility(View.GONE);
                mLocationInput.setVisibility(View.VISIBLE);
                valuesLayout.setVisibility(View.GONE);
                kmFuelContainer.setVisibility(View.VISIBLE);

                // Types without a customer field drop any chosen customer, so fillData cannot pick
                // up a stale one.
                mCustomerName.setText("");
                customer =null;
                break;

            case 5: // Staff Car

                mDriverContainer.setVisibility(View.VISIBLE);
                mCustomerNameInput.setVisibility(View.GONE);
                mLocationInput.setVisibility(View.GONE);
                valuesLayout.setVisibility(View.VISIBLE);
                kmFuelContainer.setVisibility(View.VISIBLE);

                mCustomerName.setText("");
                customer =null;
                break;

            case 6: //Sold Car Customer Movement

                mDriverContainer.setVisibility(View.GONE);
                mCustomerNameInput.setVisibility(View.VISIBLE);
                mLocationInput.setVisibility(View.GONE);
                valuesLayout.setVisibility(View.GONE);
                kmFuelContainer.setVisibility(View.VISIBLE);
                break;

            case 7: //NRT

                mDriverContainer.setVisibility(View.VISIBLE);
                mCustomerNameInput.setVisibility(View.GONE);
                mLocationInput.setVisibility(View.GONE);
                valuesLayout.setVisibility(View.GONE);
                kmFuelContainer.setVisibility(View.GONE);

                mCustomerName.setText("");
                customer =null;

                break;
        }

        // On check-in, contact and type come from the opening movement and are locked whatever the
        // sub-type.
        if(currentOperation == 6){
            setEditable(mDriverName,false);
            setEditable(mCustomerName,false);
            setEditable(nrm_type,false);
            nrm_type.setClickable(false);
        }
    }

    private void resetVehicle() {

        // The selection is always cleared, so validateFields rejects Next until a new vehicle is
        // chosen.
        mSelectedVehicle = null;

        // On check-in the vehicle text stays on screen, only the selection is removed.
        if(currentOperation == 6)   return;

        // The plate watcher is detached while the fields are cleared and re-attached after, so
        // clearing does not set off its handling.
        mVehiclenumber.removeTextChangedListener(plateTextWatcher);

        mVehiclenumber.setText("");
        mVehicleFleet.setText("");
        mMake.setText("");
        mModel.setText("");
        mFuel.setText("");
        mKm.setText("");

        mVehiclenumber.addTextChangedListener(plateTextWatcher);
    }

    private int getNRMType(){
        return nrmSubType;
    }

    /**
     * Order fixes the mapping index = sub-type - 4, used by getNrmSubTypeIndex and
     * getLocalisedNrmSubTypeString.
     */
    private String[] getLocalisedNrmSubTypes(){
        return new String[]{
               getlocalizeString("NRM_General","NRM/Staff Movement"),
                getlocalizeString("NRM_StaffCar","Staff Car"),
               getlocalizeString("NRM_SoldCarCustomerMovement","Sold Car Customer Movement"),
               getlocalizeString("NRM_NRT","NRT")
        };
    }

    /**
     * Builds the menu of types the settings allow, in list order, for example only "Staff Car" and
     * "NRT" when just those two are enabled.
     */
    private String[] getPermittedNrmSubTypes(){

        List<String> subTypes = new ArrayList<>();

        String[] localisedSubTypes = getLocalisedNrmSubTypes();

        AppSettings appSettings = AppUtils.getSettings(getActivity());

        if(appSettings.isCanOpenNrmGeneral()){
            subTypes.add(localisedSubTypes[0]);
        }

        if(appSettings.isCanOpenNrmStaffCar()){
            subTypes.add(localisedSubTypes[1]);
        }

        if(appSettings.isCanOpenNrmSoldCarCustomerMovement()){
            subTypes.add(localisedSubTypes[2]);
        }

        if(appSettings.isCanOpenNrmNRT()){
            subTypes.add(localisedSubTypes[3]);
        }

        // Returns null rather than an empty array, which onClick treats as no permission.
        if(subTypes.size()>0) {
            String[] types = new String[subTypes.size()];

            for (int i = 0; i < subTypes.size(); i++)
                types[i] = subTypes.get(i);

            return types;
        }else{
            return null;
        }

    }

    /**
     * Comparison ignores case; an unknown name returns 0, the general type.
     */
    private int getNrmSubTypeIndex(String s){
        String[] nrmSubTypes = getLocalisedNrmSubTypes();

        for(int i=0;i<nrmSubTypes.length;i++){
            if (nrmSubTypes[i].equalsIgnoreCase(s)) return i;
        }
        return 0;
    }

    private String getLocalisedNrmSubTypeString(int index){
        String defaultType = getlocalizeString("NRM_General","NRM/Staff Movement");

        // Indexes outside 0 to 3 fall back to the general type name.
        if(index> -1 && index<4){
            return getLocalisedNrmSubTypes()[index];
        }else{
            return defaultType;
        }
    }

private void showDatePicker(final EditText editText, final EditText editTextTime,  final Calendar calendar) {

    DatePicker dialog = new DatePicker();

    Bundle args = new Bundle();
    // The picker starts at the shared calendar's date.
    args.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));
    args.putInt("month", calendar.get(Calendar.MONTH));
    args.putInt("year", calendar.get(Calendar.YEAR));

    dialog.setArguments(args);

    dialog.setCallBack(new DatePickerDialog.OnDateSetListener() {


        public void onDateSet(android.widget.DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {

            // Only day, month and year change; the hour and minute already in the calendar are
            // kept.
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.YEAR, year);

            String dateFormat = "yyyy-MM-dd";
            Date myDate = calendar.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            String myDateString = sdf.format(myDate);

            // The date is written as yyyy-MM-dd, for example 2-digit month and day as in
            // "…-03-07".
            editText.setText(myDateString + "");

            myDate = calendar.getTime();
            // The time field is refreshed in 12-hour form from the same calendar, for example
            // 14:05 shows as "2:05 PM".
            sdf = new SimpleDateFormat("h:mm a");
            myDateString = sdf.format(myDate);


            editTextTime.setText(myDateString + "");
        }
    });

    dialog.show(getActivity().getSupportFragmentManager(), "DatePicker");
}


    private void showTimePicker(final EditText editText, final Calendar calendar ) {

        TimePicker dialog = new TimePicker();

        Bundle args = new Bundle();
        // The picker starts at the calendar's hour of day (0 to 23) and minute.
        args.putInt("hours", calendar.get(Calendar.HOUR_OF_DAY));
        args.putInt("minutes", calendar.get(Calendar.MINUTE));

        dialog.setArguments(args);

        dialog.setCallBack(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(android.widget.TimePicker view, int hourOfDay, int minute) {

                // Only hour and minute change, so a date picked earlier is kept.
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);

                Date myDate = calendar.getTime();
                String dateFormat = "h:mm a";
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                String myDateString = sdf.format(myDate);

                editText.setText(myDateString + "");
            }
        });

        dialog.show(getActivity().getSupportFragmentManager(), "TimePicker");

    }


    private boolean validateFields() {

        // A sub-type name is required only when opening; on check-in it comes from the last
        // movement.
        if (nrm_type.getText().toString().length() < 1 && currentOperation == 5) {
            AppUtils.showMessage(getlocalizeString("NrmTypeValidateMsg","Please select NRM Type"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        }

        // mSelectedVehicle is set only by a list selection or a QR scan, and resetVehicle clears
        // it.
        if (mSelectedVehicle == null) {
            AppUtils.showMessage("Please select a valid Vehicle", mNext, Snackbar.LENGTH_SHORT);
            return false;
        }

        // Driver and customer are checked only while their fields are visible, which follows the
        // sub-type.
        if (mDriverContainer.getVisibility() == View.VISIBLE && !isValidDriverSelected()) {
            AppUtils.showMessage(getlocalizeString("DriverValidateMsg","Driver is not selected Or invalid"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        }

        if (mCustomerNameInput.getVisibility() == View.VISIBLE && !isValidCustomerSelected() && currentOperation == 5 ) {
            AppUtils.showMessage(getlocalizeString("NameValidateMsg","Please enter Customer name"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        }

        // Every type except NRT needs a numeric odometer; for NRT an empty or unparsable value is
        // accepted here.
        if ( mKm.getText().toString().length() < 1 && getNRMType()!=7) {
            AppUtils.showMessage(getlocalizeString("OdoValidateMsg","Please enter ODO value"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        } else {
            try {
                float km = Float.parseFloat(mKm.getText().toString());

            } catch (NumberFormatException ne) {
                if(getNRMType()!=7) {
                    AppUtils.showMessage(getlocalizeString("OdoValidValidateMsg","Please enter a valid ODO value"), mNext, Snackbar.LENGTH_SHORT);
                    return false;
                }
            }
        }

        // On check-in the odometer must be a number, must not be below the vehicle's km and, when
        // the setting is on, must differ from it: with 12,000 on the vehicle, 11,990 fails, and
        // 12,000 fails only under the zero-km setting.
        if(currentOperation == 6)
        {
            try {
                float km = Float.parseFloat(mKm.getText().toString());

            } catch (NumberFormatException ne) {
                AppUtils.showMessage("ODO must be Decimal ", mNext, Snackbar.LENGTH_LONG);
                return false;

            }
            if (Float.valueOf(mKm.getText().toString()) < movementOperation.getVehicle().getkMs()) {
                AppUtils.showMessage("ODO must be greater than " + movementOperation.getVehicle().getkMs(), mNext, Snackbar.LENGTH_LONG);
                return false;

            }
            if(appSettings.isDontAllowCheckInWith0km()) {
                if (Float.valueOf(mKm.getText().toString()) - movementOperation.getVehicle().getkMs() == 0) {
                    AppUtils.showMessage("Can not Check-In with 0 KMs", mNext, Snackbar.LENGTH_LONG);
                    return false;
                }
            }
        }

        // A fuel level is required except for NRT, whose fuel is taken from the vehicle.
        if (mFuel.getText().toString().length() < 1  && getNRMType()!=7) {
            AppUtils.showMessage(getlocalizeString("FuelValidateMsg","Please select Fuel Level"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        }

        if (!isValidLocationSelected()) {
            AppUtils.showMessage(getlocalizeString("LocationValidateMsg","Location is not selected Or invalid"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        }

        // The branch rule is checked last and only on check-in.
        if(currentOperation == 6 && !isCheckInAllowedFromOtherBranch()){
            AppUtils.showMessage(getlocalizeString("CheckInDeniedMsg","You are not allowed to check-in to this branch"), mNext, Snackbar.LENGTH_LONG);
            return false;
        }

        return true;
    }

    protected boolean isValidCustomerSelected()
    {
        // The customer counts as chosen only while the typed name still matches the selected
        // contact, ignoring case; editing the text after choosing fails this check.
        if(customer ==null) return false;

        if (mCustomerName.getText().toString().equalsIgnoreCase(customer.getName())) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isCheckInAllowedFromOtherBranch(){
        AppSettings appSettings =AppUtils.getSettings(getActivity());
        LoginResponse   loginResponse = AppUtils.getLoginInfo(getActivity());

        // Allowed when the user may both see and act on other branches' movements, when the login
        // has no location, or when the login location equals the selected location's id parsed as
        // a number.
        return (
                appSettings.isCanViewOtherBranchNrms()
                        && appSettings.isActionsAllowedOnOtherBranchNrms() )

                || loginResponse.getLocationId() == null
                || loginResponse.getLocationId() == Integer.parseInt(selectedLocation.getId());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        // The adapter returns the vehicle at the clicked row; the method stops if there is none or
        // the fragment is detached.
        mSelectedVehicle = ((VehicleSearchAdapter) adapterView.getAdapter()).getVehicleAt(index);

        if (mSelectedVehicle == null || getActivity() == null) {
            return;
        }

        try {

            // The plate and fleet fields are both filled, whichever list was used.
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

            // Movement type 2 and category 2 are fixed; operation type stays -1 and check type is
            // set below from the mode.
            ValidateOperationRequest requestModel = new ValidateOperationRequest();
            requestModel.setFleetCode(mSelectedVehicle.getFleetCode());
            requestModel.setMovementTypeId(2);
            requestModel.setOperationType(-1);
            requestModel.setMovementCategory(2);
            requestModel.setCheckType(-1);


            // A screen in mode 6 asks whether the car can be checked in (2); any other mode asks
            // whether it can be checked out (1).
            if (current_mode == 6) {

                requestModel.setCheckType(2);


                validateOperation(requestModel, 6);
            } else {

                requestModel.setCheckType(1);

                validateOperation(requestModel, 5);

            }

        } catch (Exception e) {
            // The vehicle was not sent for validation, so it is dropped and the user is told.
            showValidationError();
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // QR results are read only while opening; in any other operation, including 0 after a
        // refusal, the result goes to the superclass.
        if (currentOperation == 5) {

            Vehicle result = AppUtils.getVehicleFromQRCode(requestCode,resultCode,data);

            // A scan that yields no vehicle drops the selection and shows the not-available alert.
            if(result!=null){

                mVehiclenumber.setText(result.getPlateNo()+"");
                mMake.setText(result.getMake()+"");
                mModel.setText(result.getModel()+"");
                mYear.setText(result.getModelYear()+"");
                mVehicleFleet.setText(result.getFleetCode()+"");

                // The scanned vehicle is selected at once, but it is validated only after the
                // server search below confirms it.
                mSelectedVehicle = result;

                // For the general type with no type text yet, the first entry of R.array.nrm_type
                // is filled in so the type check in validateFields passes.
                if(getNRMType()==4){
                    if(nrm_type.getText().toString().trim().length()<1) {
                        nrm_type.setText(getResources().getStringArray(R.array.nrm_type)[0]);
                    }
                }

                searchQRCodeVehicle(result.getPlateNo());

            }else {
                showValidationError();
            }
        }else {
            super.onActivityResult(requestCode,resultCode,data);

        }

        Util.LogE("NRM Fragment", "OnActivity Result...................");
    }

    private void searchQRCodeVehicle(String plateNo){
        VehicleSearchRequest requestModel   =   new VehicleSearchRequest();

        // The plate is upper-cased for the search, and the search is limited to vehicles in status
        // "IDL" for the "opennrm" source.
        requestModel.setPlateNo(plateNo.toUpperCase()+"");

        requestModel.setStatusId("IDL");
        requestModel.setSource("opennrm");

        List<Integer> list = new ArrayList<>();

        // The allowed sub-statuses depend on the NRM type: 1 and 8 for types 4, 5 and 7, 3 for
        // type 6, and 1 and 7 for any other value.
        switch (getNRMType()){
            case 4:    //NRM/Staff Movement
            case 5:    //Staff Car
            case 7:    //NRT
                list.add(new Integer(1));
                list.add(new Integer(8));

                break;

            case 6:    //Sold Car Customer Movement

                list.add(new Integer(3));

                break;

            default:

                list.add(new Integer(1));
                list.add(new Integer(7));

                break;

        }

        requestModel.setSubStatuses(list);

        // The progress indicator is hidden in both callbacks.
        showProgress();

        WebServiceFactory.getInstance()
                .searchVehicle(requestModel, AppUtils.getAuthToken(getActivity()))
                .enqueue(new Callback<WebResponse<WebResponseList<Vehicle>>>() {
                    @Override
                    public void onResponse(Call<WebResponse<WebResponseList<Vehicle>>> call, Response<WebResponse<WebResponseList<Vehicle>>> response) {
                        hideProgress();

                        try{
                            // A failed or unsuccessful response is ignored and leaves the scanned
                            // vehicle selected; an empty result or a different first plate shows
                            // the not-available alert.
                            if(response.isSuccessful() && response.body()!=null && response.body().isSuccess()){
                                WebResponse<WebResponseList<Vehicle>>resposeObject =   response.body();

                                if(resposeObject.getResult()!=null) {
                                    ArrayList<Vehicle> vehicleList = resposeObject.getResult().getItems();

                                    // Only the first result is checked, and its plate must equal
                                    // the scanned one ignoring case.
                                    if(vehicleList!=null && vehicleList.size()>0 && vehicleList.get(0).getPlateNo().equalsIgnoreCase(plateNo)){
                                        final ValidateOperationRequest requestModel = new ValidateOperationRequest();
                                        // The request uses the fleet code of the scanned vehicle.
                                        // After the overrides below it asks for a check-out (check
                                        // type 1) with movement type 2 and category 2, and the
                                        // operation type stays -1.
                                        requestModel.setFleetCode(mSelectedVehicle.getFleetCode());
                                        requestModel.setMovementTypeId(-1);
                                        requestModel.setOperationType(-1);
                                        requestModel.setCheckType(-1);
                                        requestModel.setMovementCategory(-1);

                                        requestModel.setMovementTypeId(2);
                                        requestModel.setCheckType(1);
                                        requestModel.setMovementCategory(2);

                                        validateOperation(requestModel,5);
                                    }else {
                                        showValidationError();
                                    }
                                }else{
                                    showValidationError();
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(Call<WebResponse<WebResponseList<Vehicle>>> call, Throwable t) {
                        // A network failure only removes the progress indicator; no message is
                        // shown and the scanned vehicle stays selected.
                        hideProgress();
                    }
                });
    }

    private boolean validateKms(boolean valid) {
        return valid;
    }

    /**
     * Handles a pick from the customer list by storing the contact; typing alone never sets
     * customer.
     */
    AdapterView.OnItemClickListener onCustomerSelection = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            customer = ((ContactSearchAdapter) adapterView.getAdapter()).getContactAt(i);


            // The keyboard is hidden only if the customer field still has focus.
            if (mCustomerName.hasFocus()) {
                AppUtils.hideKeyboardFrom(getActivity(), mCustomerName);
            }
        }
    };


}
