/*
 * Runs a vehicle replacement screen on top of VehicleSelectFragment, where mode 3 takes a vehicle
 * back in (check in) and mode 4 hands a replacement out (check out). Picking a vehicle from the
 * search list sends a server validation request. validateResponse then sets currentOperation to 3
 * or 4, refreshes titles and fields, locks or unlocks inputs through resetFields and fetches the
 * vehicle images. On Next, validateFields checks driver, odometer, fuel, location and reason.
 * fillData then copies screen values and the validated movement into movementInfo and
 * operationInfo before the parent's click handling runs. In check-out mode, replacement reasons
 * are fetched from the web service after a short delay and offered in a popup menu.
 */
package com.callalix.mcc.Fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.callalix.mcc.Adapters.VehicleSearchAdapter;
import com.callalix.mcc.DataBase.DatabaseManager;
import com.callalix.mcc.Dialogs.AlertDialogFragment;
import com.callalix.mcc.Models.MovementInfo;
import com.callalix.mcc.Models.ReplacementReason;
import com.callalix.mcc.Models.Vehicle;
import com.callalix.mcc.Models.VehicleLocation;
import com.callalix.mcc.Network.Entities.Request.ValidateOperationRequest;
import com.callalix.mcc.Network.Entities.Response.LoginResponse;
import com.callalix.mcc.Network.Entities.Response.ValidateOperationResponse;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebResponseList;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.talsatix.crs.Models.AppSettings;
import com.talsatix.crs.R;

import java.util.Calendar;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReplacementFragment extends VehicleSelectFragment implements AdapterView.OnItemClickListener {

    TextInputLayout vehiclestatusContainer;
    TextInputLayout reasonContainer;
    TextInputLayout replacementNotesContainer;
    CheckBox isPermanent;
    CheckBox isService;

    /**
     * Created once per fragment instance; fillData stamps the operation date and time from it
     * through AppUtils.getSelectedDateAndTime.
     */
    Calendar calendar;
    VehicleSearchAdapter vehicleSearchAdapter;
    /**
     * Stays null until loadReplacementReasons succeeds. Null means "not loaded" both for the
     * delayed load in onViewCreated and for the empty check before the reasons popup opens.
     */
    List<ReplacementReason> replacementReasons;
    /**
     * Set from the reasons popup. While it is null, fillData writes no replacement reason id.
     */
    ReplacementReason selectedReason;
    AppSettings appSettings;

    /**
     * The mode travels in the arguments bundle under "current_mode". This class branches on
     * current_mode values 3 (check in) and 4 (check out).
     */
    public static ReplacementFragment newInstance(int mode) {
        ReplacementFragment frag= new ReplacementFragment();
        Bundle args= new Bundle();
        args.putInt("current_mode", mode);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs once per fragment instance while onCreateView can run again, so the
        // calendar outlives view recreation.
        calendar= Calendar.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The parent inflates the layout, which must contain every view looked up below.
        View view= super.onCreateView(inflater,container,savedInstanceState);

        vehiclestatusContainer= view.findViewById(R.id.vehiclestatusContainer);
        reasonContainer= view.findViewById(R.id.reasonsContainer);
        replacementNotesContainer= view.findViewById(R.id.replacementNotesContainer);
        isService= view.findViewById(R.id.isService);
        isPermanent= view.findViewById(R.id.isPermanent);

        // Read on each view creation. These settings gate the accident checkbox, km editing on
        // check-out, the km confirmation dialog and the zero-km check-in rule.
        appSettings = AppUtils.getSettings(getActivity());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCustomerRefNumInput.setHint(getlocalizeString("AgreementNo","Agreement Number"));
        reasonContainer.setHint(getlocalizeString("Reason","Reason"));
        replacementNotesContainer.setHint(getlocalizeString("Notes","Notes"));

        // The checkbox's own layout text is the fallback when no localized string exists.
        isService.setText(getlocalizeString("IsReplacementForService",isService.getText().toString()));
        isPermanent.setText(getlocalizeString("PermanentVehicle",isPermanent.getText().toString()));

        // Choosing a suggestion goes to onItemClick, which starts server validation of that
        // vehicle.
        mVehiclenumber.setOnItemClickListener(this);

        vehicleSearchAdapter= new VehicleSearchAdapter(getActivity(),true);
        mVehiclenumber.setAdapter(vehicleSearchAdapter);
        // When an operation is already set, for example after the view is recreated, the field
        // locking for it is applied again.
        if (currentOperation > 0) {
            resetFields();
        }

        mVehiclenumber.setOnFocusChangeListener(onFocusChangeListener);
        mDriverName.setOnFocusChangeListener(onFocusChangeListener);

        // Clicks on the reason field reach the reasons popup through the R.id.reasons case in
        // onClick.
        reasonContainer.getEditText().setOnClickListener(this);

        // The accident checkbox appears only in check-in mode with the accident module enabled.
        if (current_mode == 3 && appSettings.isAccidentModuleEnabled()){
            isAccident.setVisibility(View.VISIBLE);
        } else {
            isAccident.setVisibility(View.GONE);
        }


        if (current_mode==4){

            MovementInfo currentMovement = AppUtils.getMovementInfo(getActivity());

            // The permanent-vehicle option appears only when the stored movement is not a service
            // replacement and its agreement type is 3 or 4 (an agreement may have no type).
            if (currentMovement != null && !currentMovement.getServiceReplacement() && currentMovement.getAgreementType() != null){
                if (currentMovement.getAgreementType().intValue() == 3 || currentMovement.getAgreementType().intValue() == 4){
                    isPermanent.setVisibility(View.VISIBLE);
                }
            }
            // In check-out mode the vehicle search is limited to idle vehicles.
            vehicleSearchAdapter.inculdeOnlyIdle(true);
            mLocationInput.setHint(getlocalizeString("LocationOut","Branch Out"));

            // The reasons load runs 500 ms later and only if none are held yet, so a recreated
            // view with reasons in memory does not fetch them again.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (replacementReasons==null){
                        loadReplacementReasons();
                    }
                }
            },500);

        }

    }

    /**
     * With no network it shows a toast and returns, leaving replacementReasons null. On success
     * the items are kept. On a server-side error the message shown is the error message, or its
     * details when the message is empty, or a default text. A transport failure only hides the
     * progress indicator.
     */
    private void loadReplacementReasons() {

        if (!AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showToastMessage(AppUtils.getLocalizeString(getActivity(), "NetworkError", "Can't connect to network!"),getActivity());
            return;
        }

        showProgress();
        WebServiceFactory.getInstance().getReplacementReasons(AppUtils.getAuthToken(getActivity()))
                .enqueue(new Callback<WebResponse<WebResponseList<ReplacementReason>>>() {
                    @Override
                    public void onResponse(Call<WebResponse<WebResponseList<ReplacementReason>>> call, Response<WebResponse<WebResponseList<ReplacementReason>>> response) {
                        hideProgress();
                        if (response.isSuccessful() && response.body() != null) {
                            if (response.body().isSuccess() && response.body().getResult()!=null ) {
                                replacementReasons= response.body().getResult().getItems();
                            } else {
                                String message="Error in loading reason";
                                if (response.body().getError() != null) {
                                    message = response.body().getError().getMessage();
                                    if (message == null || message.length()<1) {
                                        message= response.body().getError().getDetails();
                                    }
                                }
                                // Any exception thrown while showing the toast is only logged.
                                try {
                                    Toast.makeText(getActivity(),message,Toast.LENGTH_LONG).show();
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            try {
                                Toast.makeText(getActivity(),"Error in loading reason",Toast.LENGTH_LONG).show();
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<WebResponse<WebResponseList<ReplacementReason>>> call, Throwable t) {
                        hideProgress();
                    }
                });
    }

    @Override
    protected void validateResponse(ValidateOperationResponse validateOperationResponse, int type) {
        // The parent handles the response first. The reason text then falls back to a localized
        // "not available" message when the server sends none.
        super.validateResponse(validateOperationResponse, type);

        String reason=  validateOperationResponse.getReason();
        if (reason==null || reason.length()<1) {
            reason=  getlocalizeString("VehicleNotAvailable","Selected vehicle is not available for this operation");
        }

        switch (type){

            case 3: // check in
                if (validateOperationResponse.isPermitted()){
                    isOperationPermitted= true;

                    // The operation state is set before updateTitlesAndFields and resetFields
                    // because both branch on currentOperation.
                    operationTitle= getTitle(3);
                    currentOperation= 3;
                    updateTitlesAndFields();
                    resetFields();

                    // Get Vehicle/Car images from Server to compare.
                    downloadVehicleCardImages(movementOperation.getVehicle());
                } else {
                    // On refusal the operation is cleared and Next is disabled. The alert then
                    // shows the server's reason.
                    currentOperation=0;
                    isOperationPermitted= false;
                    setTitle();
                    mNext.setText(getlocalizeString("Next","Next"));
                    mNext.setEnabled(isOperationPermitted);
                    AlertDialogFragment.newInstance(getlocalizeString("ValidationError", "Validation Error"),
                            reason,
                            getlocalizeString("Ok","Ok"), false)
                            .show(getFragmentManager(),"detailAlert");
                }

                break;
            case 4: // check out
                if (validateOperationResponse.isPermitted()){
                    isOperationPermitted= true;
                    operationTitle= getTitle(4);
                    currentOperation= 4;

                    // For CRS movements the stored local driver becomes the driver. resetFields
                    // then makes the driver name read-only, and fillData takes the driver id from
                    // it.
                    MovementInfo movement = AppUtils.getMovementInfo(getActivity());
                    if (movement.isCRS())
                        movementOperation.setDriver(movement.getLocalDriver());

                    updateTitlesAndFields();
                    resetFields();

                    // Get Vehicle/Car images from Server to compare.
                    downloadVehicleCardImages(movementOperation.getVehicle());
                } else {
                    currentOperation=0;
                    isOperationPermitted= false;
                    setTitle();
                    mNext.setText(getlocalizeString("Next","Next"));
                    mNext.setEnabled(isOperationPermitted);
                    AlertDialogFragment.newInstance(getlocalizeString("ValidationError", "Validation Error"),
                            reason,
                            getlocalizeString("Ok","Ok"), false)
                            .show(getFragmentManager(),"detailAlert");
                }

                break;

            // Any other type only shows the alert and leaves the operation state unchanged.
            default:
                AlertDialogFragment.newInstance(getlocalizeString("ValidationError", "Validation Error"),
                        reason,
                        getlocalizeString("Ok","Ok"), false)
                        .show(getFragmentManager(),"detailAlert");
                break;
        }

    }

    /**
     * First locks every field through lockFields, then re-enables selectively. Km is always
     * editable on check-in, and on check-out only when the settings allow it. The out km/fuel
     * container is shown only for check-in. The driver name is editable only when the movement has
     * no driver.
     */
    public void resetFields() {

        lockFields();

        View outContainer = mItemsContainer.findViewById(R.id.out_km_fuel_container);

        if (currentOperation == 3){
            setEditable(mKm,true);
            if (outContainer!=null) {
                outContainer.setVisibility(View.VISIBLE);
            }

        } else {
            setEditable(mKm,appSettings.isCanChangeKMOnAgreementOut());
            if (outContainer!=null) {
                outContainer.setVisibility(View.GONE);
            }
        }

        if (movementOperation.getDriver()!=null){
            setEditable(mDriverName,false);
        } else {
            setEditable(mDriverName,true);
        }

    }

    @Override
    protected void updateTitlesAndFields() {
        super.updateTitlesAndFields();

        // Check-out shows the vehicle's details and its own location. Check-in shows the out km
        // and fuel and defaults the location to the logged-in user's branch.
        if (currentOperation==4){
            updateVehicleInfo();
            updateLocationinfo();
        } else {
            showOutKMsAndFuel();
            selectUserLocationInfo();
        }

        updateCustomerInf();
        updateReferenceNo();

        if (movementOperation.getDriver()!=null){
            mDriverName.setText(""+movementOperation.getDriver().getName());
        } else {
            mDriverName.setText("");
        }
    }

    /**
     * Looks up the login location id in the local database only when it is positive. If no
     * matching location is found, the location field and selectedLocation are left as they were.
     */
    private void selectUserLocationInfo() {
        LoginResponse loginInfo = AppUtils.getLoginInfo(getActivity());
        if (loginInfo!=null && loginInfo.getLocationId()>0) {

            VehicleLocation userLocation = DatabaseManager.getInstance(getActivity().getApplicationContext())
                    .getLocationByID("" + loginInfo.getLocationId());

            if (userLocation!=null) {
                selectedLocation = userLocation;
                mLocationInput.getEditText().setText(userLocation.getName() + "");
            }
        }
    }

    /**
     * When the vehicle's location is found it becomes selectedLocation and the field is made
     * non-clickable. Otherwise the field is cleared and made clickable so a location can be
     * picked. Without a vehicle nothing changes.
     */
    @Override
    protected void updateLocationinfo() {
        Vehicle vehicle= movementOperation.getVehicle();

        if (vehicle!=null){
            VehicleLocation vehicleLocation= DatabaseManager.getInstance(getActivity().getApplicationContext())
                    .getLocationByID(""+vehicle.getLocationId());
            if (vehicleLocation!=null){
                selectedLocation= vehicleLocation;
                mLocationInput.getEditText().setText(vehicleLocation.getName()+"");
                mLocationInput.getEditText().setClickable(false);
            } else {
                mLocationInput.getEditText().setText("");
                mLocationInput.getEditText().setClickable(true);
            }
        }
    }

    /**
     * Builds the movement record from the screen. Check-out creates a new, incomplete movement
     * with out details. Check-in completes the last movement: it reuses that movement's id and
     * agreement, copies its out-side fields and adds the in details. Both branches share the km,
     * fuel and signature handling at the end.
     */
    private void fillData(){

        if (movementOperation.getContact()!=null) {
            movementInfo.setContactId("" + movementOperation.getContact().getId());
        }

        movementInfo.setMovementTypeId(1);

        movementInfo.setVehicleId(movementOperation.getVehicle().getId());
        movementInfo.setVehicle(movementOperation.getVehicle());

        if (currentOperation == 4){
            movementInfo.setOutDetail(operationInfo);
            movementInfo.setInDetail(null);
            movementInfo.setIsComplete(false);

            operationInfo.setOperationType("2");

            // Parses selectedLocation's id as an integer. validateFields has already required a
            // valid location before this runs.
            movementInfo.setOutDetail_LocationId(Integer.parseInt(selectedLocation.getId()));
            movementInfo.setPermanentVehicle(isPermanent.isChecked());
            operationInfo.setDateTime(""+AppUtils.getSelectedDateAndTime(calendar));

            if (selectedReason!=null){
                movementInfo.setReplacementReasonId(selectedReason.getId());
            }

            if (movementOperation.getDriver()!=null){
                movementInfo.setOutDetail_DriverId(movementOperation.getDriver().getId());
            } else if (selectedDriver!=null) {
                movementInfo.setOutDetail_DriverId(selectedDriver.getId());
            }

            // The geo location is attached only when it carries a web id.
            if (geoLocation.getWebID()!=null){
                movementInfo.setOutDetail_GeoLocation(geoLocation);
            }

            // Id 0 marks the out movement as a new record.
            movementInfo.setId(0);


        } else {

            movementInfo.setAgreementType(movementOperation.getAgreementType());
            movementInfo.setServiceReplacement(isService.isChecked());

            movementInfo.setInDetail(operationInfo);
            movementInfo.setOutDetail(null);
            movementInfo.setIsComplete(true);

            operationInfo.setOperationType("2");

            movementInfo.setContact(movementOperation.getContact());
            movementInfo.setRefNo(movementOperation.getRefNo());

            operationInfo.setDateTime(""+AppUtils.getSelectedDateAndTime(calendar));

            if (replacementNotesContainer.getEditText().getText().toString().trim().length()>0){
                operationInfo.setNotes(replacementNotesContainer.getEditText().getText().toString());
            }

            if (movementOperation.getLastMovement()!=null){
                movementInfo.setId(movementOperation.getLastMovement().getId());
                movementInfo.setAgreementId(movementOperation.getLastMovement().getAgreementId());
            }

            // A vehicle taken back in is recorded with status "IDL".
            movementInfo.setInDetail_VehicleStatusId("IDL");

            // The out-side fields come from the last movement, so the completed record holds both
            // halves of the trip.
            if (movementOperation.getLastMovement()!=null){
                MovementInfo outMovement= movementOperation.getLastMovement();

                movementInfo.setOutDetail_LocationId(outMovement.getOutDetail_LocationId());
                movementInfo.setOutDetail_DriverId(outMovement.getOutDetail_DriverId());
                movementInfo.setOutDetail_GeoLocation(outMovement.getOutDetail_GeoLocation());
            }

            movementInfo.setInDetail_LocationId(Integer.parseInt(selectedLocation.getId()));

            if (movementOperation.getDriver()!=null){
                movementInfo.setInDetail_DriverId(movementOperation.getDriver().getId());
                movementInfo.setCRS(true);
                movementInfo.setLocalDriver(movementOperation.getDriver());
            } else if (selectedDriver!=null) {
                movementInfo.setInDetail_DriverId(selectedDriver.getId());
            }

            if (geoLocation.getWebID()!=null){
                movementInfo.setInDetail_GeoLocation(geoLocation);
            }
        }

        // validateFields has already rejected an empty odometer before this parse.
        operationInfo.setKm(Float.parseFloat(mKm.getText().toString()));
        // The fuel level is the label's index in R.array.fuel_levels divided by 8; a label at
        // index 4 gives 4/8 = 0.5. A label missing from the array returns -1, and then no fuel
        // level is set.
        int fuelIndex= AppUtils.getIndexOf(getResources().getStringArray(R.array.fuel_levels),mFuel.getText().toString());
        if (fuelIndex>-1){
            operationInfo.setFuelLevel((float)fuelIndex/8);
        }

        operationInfo.setMobile(true);

        // Blanks both signatures on the last movement's detail: the out detail while that movement
        // is still open, otherwise the in detail. Exceptions here are only logged.
        if (movementOperation.getLastMovement()!=null && !movementOperation.getLastMovement().isComplete()) {
            try {
                movementOperation.getLastMovement().getOutDetail().setCustomerSignature("");
                movementOperation.getLastMovement().getOutDetail().setStaffSignature("");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                movementOperation.getLastMovement().getInDetail().setCustomerSignature("");
                movementOperation.getLastMovement().getInDetail().setStaffSignature("");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Clicks within 1000 ms of the last accepted click are dropped; a second tap 600 ms after
        // the first does nothing.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000)
            return;

        mLastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {

            case R.id.vs_action_next:
                if (validateFields()){
                    // For check-in with the confirmation setting on, the dialog shows entered km
                    // minus the vehicle's km; 12500 entered against 12380 stored shows 120.0.
                    // Confirm fills the data and continues with the parent's Next handling, while
                    // Cancel stops there.
                    if (appSettings.isKMConfirmationPopupOnCheckInEnabled() && currentOperation==3) {
                        try {
                            float difference = Float.valueOf(mKm.getText().toString()) - movementOperation.getVehicle().getkMs();
                            AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(getlocalizeString("PleaseVerifyKMs", "Please Verify KMs"),
                                    getlocalizeString("KMsDifference", "KMs Difference") + ": " + difference,
                                    getlocalizeString("confirm", "Confirm"),
                                    getlocalizeString("cancel", "Cancel"));

                            alertDialogFragment.setButtonsClickListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        validateKms(true);
                                        fillData();
                                        ReplacementFragment.super.onClick(v);
                                    } else {
                                        validateKms(false);
                                    }
                                }
                            });
                            alertDialogFragment.show(getFragmentManager(), "confirmationAlert");
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    } else if (!appSettings.isKMConfirmationPopupOnCheckInEnabled() || currentOperation!=3) {
                        // In all other cases the data is filled and the parent handles Next at
                        // once.
                        fillData();
                        super.onClick(v);
                    }
                }
                break;
            case R.id.reasons:
                // With no reasons loaded, a toast is shown and no popup opens.
                if (replacementReasons==null || replacementReasons.size()<1){
                    Toast.makeText(getActivity(),"Reasons not found",Toast.LENGTH_LONG).show();
                    return;
                }
                AppUtils.showOptionsList(reasonContainer.getEditText(), getReasonList(), getActivity(), new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        reasonContainer.getEditText().setText(item.getTitle());
                        try {
                            // The menu item id is used as an index into replacementReasons,
                            // matching the order from getReasonList. If the lookup fails, it is
                            // logged and the previous selectedReason stays.
                            selectedReason = replacementReasons.get(item.getItemId());
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        return true;
                    }
                });
                break;
            default:
                // Every other click is left to the parent.
                super.onClick(v);

        }

    }

    /**
     * Labels keep list order, so position i matches replacementReasons.get(i).
     */
    private String[] getReasonList() {
        String[] items= new String[replacementReasons.size()];

        for (int i=0; i < replacementReasons.size(); i++){
            items[i]= replacementReasons.get(i).getReason();
        }
        return items;
    }

    /**
     * Checks run in order, and the first failure shows a message and returns false. The driver is
     * checked only when its container is visible. On check-in the odometer must not fall below the
     * vehicle's km: with 12380 stored, 12379 is rejected. When the zero-km setting is on, 12380 is
     * rejected too.
     */
    private boolean validateFields() {

        if (mDriverContainer.getVisibility()==View.VISIBLE && !isValidDriverSelected()) {
            AppUtils.showMessage(getlocalizeString("DriverValidateMsg", "Driver is not selected Or invalid"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        }

        if (mKm.getText().toString().length() < 1) {
            AppUtils.showMessage(getlocalizeString("OdoValidateMsg","Please enter ODO value"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        } else {
            if (currentOperation == 3 && Float.valueOf(mKm.getText().toString()) < movementOperation.getVehicle().getkMs()){
                AppUtils.showMessage("ODO must be greater than "+movementOperation.getVehicle().getkMs(), mNext, Snackbar.LENGTH_LONG);
                return false;
            } else {
                if (currentOperation == 3 && appSettings.isDontAllowCheckInWith0km() && Float.valueOf(mKm.getText().toString()) - movementOperation.getVehicle().getkMs() == 0) {
                    AppUtils.showMessage("Can not Check-In with 0 KMs", mNext, Snackbar.LENGTH_LONG);
                    return false;
                }
            }
        }

        if (mFuel.getText().toString().length() < 1) {
            AppUtils.showMessage(getlocalizeString("FuelValidateMsg","Please select Fuel Level"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        }

        if (!isValidLocationSelected()) {
            AppUtils.showMessage(getlocalizeString("LocationValidateMsg","Location is not selected Or invalid"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        }

        // A reason is required only on check-out.
        if (reasonContainer.getEditText().getText().toString().length() < 1 && currentOperation==4) {
            AppUtils.showMessage("Please select a reason", mNext, Snackbar.LENGTH_SHORT);
            return false;
        }

        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The vehicle comes from the adapter by position, and a null result ends handling here.
        mSelectedVehicle = ((VehicleSearchAdapter ) parent.getAdapter()).getVehicleAt(position);

        if (mSelectedVehicle==null)
            return;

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
            // Movement type 1 matches the value fillData writes.
            request.setMovementTypeId(1);

            // set operation scope
            request.setOperationType(2);
            request.setMovementCategory(-1);

            // check type (checkout , check in)
            if (current_mode==3){
                request.setCheckType(2);
                validateOperation(request,3);
            } else {
                request.setCheckType(1);
                validateOperation(request,4);
            }
        } catch (Exception e){}
    }

    /**
     * Returns its argument unchanged.
     */
    private boolean validateKms(boolean isOkay) {
        if (isOkay){
            return true;
        } else {
            return false;
        }
    }
}
