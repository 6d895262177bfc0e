/*
 * Runs a vehicle replacement screen in one of two modes chosen by current_mode. In mode 14 the
 * user picks a vehicle by plate and the server validates the operation; the last delivery in the
 * list returned for the agreement is then fetched and saved through AppUtils. In the other mode
 * that saved delivery is read back and rebuilt into a permitted operation 15, and the vehicle's
 * marks, last movement and card images are downloaded. validateResponse is where both paths meet:
 * it sets currentOperation, which updateTitlesAndFields, resetFields, validateFields and fillData
 * all branch on. On Next, the fields are checked, optionally confirmed against the odometer,
 * copied into movementInfo by fillData and passed to the superclass click handler.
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
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.callalix.mcc.Adapters.VehicleSearchAdapter;
import com.callalix.mcc.DataBase.DatabaseManager;
import com.callalix.mcc.Dialogs.AlertDialogFragment;
import com.callalix.mcc.Enums.NrmSubtype;
import com.callalix.mcc.Models.DeliveryVehicleResponse;
import com.callalix.mcc.Models.MarkDetail;
import com.callalix.mcc.Models.MovementInfo;
import com.callalix.mcc.Models.ReplacementReason;
import com.callalix.mcc.Models.Vehicle;
import com.callalix.mcc.Models.VehicleLocation;
import com.callalix.mcc.Network.Entities.Request.DeliveryAgreementRequest;
import com.callalix.mcc.Network.Entities.Request.DeliveryFromIdRequest;
import com.callalix.mcc.Network.Entities.Request.IdRequest;
import com.callalix.mcc.Network.Entities.Request.ValidateOperationRequest;
import com.callalix.mcc.Network.Entities.Response.DeliveryItemResponse;
import com.callalix.mcc.Network.Entities.Response.LoginResponse;
import com.callalix.mcc.Network.Entities.Response.ValidateOperationResponse;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebResponseList;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.talsatix.crs.Models.AppSettings;
import com.talsatix.crs.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Extends the shared vehicle-selection screen and also receives item clicks from the plate search
 * dropdown used in mode 14.
 */
public class ReplacementDeliveryCloseFragment extends VehicleSelectFragment implements AdapterView.OnItemClickListener {
    /**
     * Created in onCreate with the current time and read by fillData through
     * AppUtils.getSelectedDateAndTime for the operation's date and time.
     */
    Calendar calendar;
    TextInputLayout vehiclestatusContainer, reasonContainer, replacementNotesContainer;
    /**
     * Set only from the reasons popup. fillData sends its id when it is non-null, while
     * validateFields checks the reason text field rather than this value.
     */
    ReplacementReason selectedReason;
    /**
     * Null until loadReplacementReasons succeeds. The delayed task in onViewCreated loads only
     * while it is null, and the reasons popup refuses to open when it is null or empty.
     */
    List<ReplacementReason> replacementReasons;
    /**
     * Created only in mode 14, where it feeds the plate dropdown; onItemClick reads the chosen
     * vehicle back from the list adapter.
     */
    VehicleSearchAdapter vehicleSearchAdapter;
    /**
     * Read only on the closing branch of fillData, where it becomes the movement's
     * service-replacement flag.
     */
    CheckBox isService;
    /**
     * Loaded in onCreateView so the switches are ready before onViewCreated, validateFields and
     * onClick read them.
     */
    AppSettings appSettings;
    /**
     * Hidden unless onViewCreated finds a stored movement that meets the agreement rule; its
     * checked state is sent by fillData only in operation 15.
     */
    CheckBox isPermanent;

    /**
     * Passes the mode through the fragment arguments, so the framework still has it when it
     * recreates the fragment.
     */
    public static ReplacementDeliveryCloseFragment newInstance(int mode) {
        ReplacementDeliveryCloseFragment replacement_frag = new ReplacementDeliveryCloseFragment();
        Bundle args = new Bundle();
        args.putInt("current_mode", mode);
        replacement_frag.setArguments(args);
        return replacement_frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken once per fragment instance; later calls to fillData reuse this same Calendar.
        calendar = Calendar.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass inflates the layout; the extra views used by this screen are looked up in
        // it here, so they must exist in that layout.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        vehiclestatusContainer = v.findViewById(R.id.vehiclestatusContainer);
        reasonContainer = v.findViewById(R.id.reasonsContainer);
        replacementNotesContainer = v.findViewById(R.id.replacementNotesContainer);
        isService = v.findViewById(R.id.isService);
        isPermanent = v.findViewById(R.id.isPermanent);
        appSettings = AppUtils.getSettings(getActivity());
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each label comes from the localisation lookup with an English fallback; the two checkbox
        // labels fall back to the text already set in the layout.
        mCustomerRefNumInput.setHint(getlocalizeString("AgreementNo", "Agreement Number"));
        reasonContainer.setHint(getlocalizeString("Reason", "Reason"));
        replacementNotesContainer.setHint(getlocalizeString("Notes", "Notes"));
        isService.setText(getlocalizeString("IsReplacementForService", isService.getText().toString()));
        isPermanent.setText(getlocalizeString("PermanentVehicle", isPermanent.getText().toString()));
        // Mode 14 starts from a plate search: a pick calls onItemClick, which asks the server to
        // validate the operation.
        if (current_mode == 14) {
            mVehiclenumber.setOnItemClickListener(this);
            vehicleSearchAdapter = new VehicleSearchAdapter(getActivity(), true);
            mVehiclenumber.setAdapter(vehicleSearchAdapter);
            mVehiclenumber.setOnFocusChangeListener(onFocusChangeListener);
            mDriverName.setOnFocusChangeListener(onFocusChangeListener);
        } else {
            // The other mode works from data stored on the device rather than from a search.
            MovementInfo movementInfo = AppUtils.getMovementInfo(getActivity());
            // Only a non-service replacement whose agreement type is 3 or 4 shows the checkbox; a
            // null agreement type keeps it hidden.
            if (movementInfo != null) {
                //show is Permanent check box
                if (!movementInfo.getServiceReplacement() && movementInfo.getAgreementType() != null &&
                        (movementInfo.getAgreementType().intValue() == 3 || movementInfo.getAgreementType().intValue() == 4)) {
                    isPermanent.setVisibility(View.VISIBLE);
                }
            }
            mLocationInput.setHint(getlocalizeString("LocationOut", "Branch Out"));
            // Runs half a second later on the handler. Both steps run only while
            // replacementReasons is still null, so a repeat of onViewCreated after a successful
            // load skips the rebuild.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (replacementReasons == null) {
                        loadReplacementReasons();
                        // Reads the delivery that getDeilvery saved in mode 14, so it depends on
                        // that save having happened on this device.
                        changeDeliveryToSimpleMovement();
                    }
                }
            }, 500);
        }


        if (currentOperation > 0) {
            // reset the view to donot Items in background
            resetFields();
        }
        // Clicks on the reason field are routed to this fragment's onClick, which opens the
        // reasons popup.
        reasonContainer.getEditText().setOnClickListener(this);
        //check if accident is enabled
        if (current_mode == 14 && appSettings.isAccidentModuleEnabled()) {
            // The accident checkbox appears only in mode 14 and only when the accident module is
            // enabled; in every other case it is hidden.
            isAccident.setVisibility(View.VISIBLE);
        } else {
            isAccident.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the marks of the selected vehicle by its id and stores them on that vehicle. It is
     * started from validateResponse in operation 15, after mSelectedVehicle has been set.
     */
    private void downloadVehicleMarks() {
        IdRequest request = new IdRequest();
        request.setId(mSelectedVehicle.getId());
        showProgress();
        WebServiceFactory.getInstance().getVehicleMarkList(request, AppUtils.getAuthToken(getActivity())).enqueue(new Callback<WebResponse<WebResponseList<MarkDetail>>>() {
            /**
             * Invoked for a received HTTP response.
             * <p>
             * Note: An HTTP response may still indicate an application-level failure such as a 404 or 500.
             * Call {@link Response#isSuccessful()} to determine if the response indicates success.
             */
            @Override
            public void onResponse(Call<WebResponse<WebResponseList<MarkDetail>>> call, Response<WebResponse<WebResponseList<MarkDetail>>> response) {
                // Progress is hidden first on every response, balancing the showProgress before
                // enqueue; onFailure does the same, so the spinner ends whatever the outcome.
                hideProgress();
                try {
                    if (response.isSuccessful()){
                        if (response.body() != null && response.body().isSuccess()) {
                            if (response.body().getResult() != null) {
                                ArrayList<MarkDetail> marks = response.body().getResult().getItems();
                                // An empty or missing list returns early, leaving any marks
                                // already on mSelectedVehicle as they were.
                                if (marks == null || marks.size() <=0) {
                                    return;
                                }
                                mSelectedVehicle.setMarks(marks);
                            } else {
                                AppUtils.showToastMessage("no marks found", getContext());
                            }

                        }
                    }
                } catch (Exception ex) {
                    // Any exception while reading the body is printed and the response is
                    // otherwise ignored.
                    ex.printStackTrace();
                }
            }

            /**
             * Invoked when a network exception occurred talking to the server or when an unexpected exception
             * occurred creating the request or processing the response.
             */
            @Override
            public void onFailure(Call<WebResponse<WebResponseList<MarkDetail>>> call, Throwable t) {
                hideProgress();
            }
        });
    }

    /**
     * Fetches the vehicle's last delivery movement and stores it on movementOperation, replacing
     * the movement rebuilt by changeDeliveryToSimpleMovement. fillData later reads its id,
     * agreement id and out-detail fields. Failed or unsuccessful responses leave the rebuilt
     * movement in place.
     */
    private void downloadLastMovement() {
        IdRequest request = new IdRequest();
        request.setId(mSelectedVehicle.getId());
        showProgress();
        WebServiceFactory.getInstance().getLastDeliveryMovement(request, AppUtils.getAuthToken(getActivity())).enqueue(new Callback<WebResponse<MovementInfo>>() {
            /**
             * Invoked for a received HTTP response.
             * <p>
             * Note: An HTTP response may still indicate an application-level failure such as a 404 or 500.
             * Call {@link Response#isSuccessful()} to determine if the response indicates success.
             */
            @Override
            public void onResponse(Call<WebResponse<MovementInfo>> call, Response<WebResponse<MovementInfo>> response) {
                hideProgress();
                try {
                    if (response.isSuccessful()){
                        if (response.body() != null && response.body().isSuccess()) {
                            if (response.body().getResult() != null) {
                                MovementInfo lastMovement = response.body().getResult();
                                if (lastMovement  == null) {
                                    return;
                                }
                                movementOperation.setLastMovement(lastMovement);
                            } else {
                                AppUtils.showToastMessage("no marks found", getContext());
                            }

                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            /**
             * Invoked when a network exception occurred talking to the server or when an unexpected exception
             * occurred creating the request or processing the response.
             */
            @Override
            public void onFailure(Call<WebResponse<MovementInfo>> call, Throwable t) {
                hideProgress();
            }
        });
    }

    /**
     * Looks up deliveries for the agreement number in movementOperation, using the
     * replacement-delivery subtype. A non-empty list permits the operation, saves the delivery id
     * and fetches that delivery. An empty list blocks Next and shows the validation alert. HTTP
     * failures and server-side failures change neither isOperationPermitted nor the Next button.
     */
    private void getDeilveryId() {
        if (movementOperation == null) {
            return;
        }
        DeliveryAgreementRequest request = new DeliveryAgreementRequest();
        request.setAgreementNo(movementOperation.getRefNo());
        request.setMovementSubType(NrmSubtype.NRM_ReplacementDelivery.getValue());
        showProgress();

        WebServiceFactory.getInstance().searchVehicleForDeliveryClosing(request, AppUtils.getAuthToken(getActivity())).enqueue(new Callback<WebResponse<WebResponseList<DeliveryItemResponse>>>() {
            @Override
            public void onResponse(Call<WebResponse<WebResponseList<DeliveryItemResponse>>> call, Response<WebResponse<WebResponseList<DeliveryItemResponse>>> response) {
                hideProgress();
                try {
                    if (response.isSuccessful()) {
                        if (response.body() != null && response.body().isSuccess()) {
                            if (response.body().getResult() != null) {
                                ArrayList<DeliveryItemResponse> items = response.body().getResult().getItems();
                                if (items != null && items.size() > 0) {
                                    // Takes the last item of the list; with three items it reads
                                    // index 2.
                                    int deliveryId = items.get(items.size() - 1).getDeliveryId();
                                    AppUtils.saveDeliveryId(getContext(), deliveryId);
                                    isOperationPermitted = true;
                                    getDeilvery(deliveryId);
                                } else {
                                    isOperationPermitted = false;
                                    showValidationError();
                                }
                                // Runs in both outcomes, so the Next button matches the result of
                                // the lookup.
                                mNext.setEnabled(isOperationPermitted);
                            } else {
                                AppUtils.showToastMessage("no marks found", getContext());
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<WebResponse<WebResponseList<DeliveryItemResponse>>> call, Throwable t) {
                hideProgress();
            }
        });
    }


    /**
     * Downloads the full delivery and saves it through AppUtils. That saved copy is what
     * changeDeliveryToSimpleMovement rebuilds in the other mode. A null result shows the
     * validation alert, and nothing is saved on failure.
     */
    private void getDeilvery(long deliveryId) {
        DeliveryFromIdRequest request = new DeliveryFromIdRequest();
        request.setId(deliveryId);
        showProgress();
        WebServiceFactory.getInstance().getDelivery(request, AppUtils.getAuthToken(getActivity())).enqueue(new Callback<WebResponse<DeliveryVehicleResponse>>() {
            @Override
            public void onResponse(Call<WebResponse<DeliveryVehicleResponse>> call, Response<WebResponse<DeliveryVehicleResponse>> response) {
                hideProgress();
                try {
                    if (response.isSuccessful()) {
                        if (response.body() != null && response.body().isSuccess()) {
                            if (response.body().getResult() != null) {
                                DeliveryVehicleResponse deliveryVehicleResponse = response.body().getResult();
                                if (deliveryVehicleResponse == null) {
                                    return;
                                }
                                AppUtils.saveOpenedDeliveryResponse(getContext(), deliveryVehicleResponse);

                            } else {
                                showValidationError();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<WebResponse<DeliveryVehicleResponse>> call, Throwable t) {
                hideProgress();
            }
        });
    }

    /**
     * Rebuilds the saved delivery into a ValidateOperationResponse and a selected vehicle, then
     * hands the result to validateResponse. It needs a saved delivery with a vehicle and a model,
     * because each is dereferenced without a null check.
     */
    private void changeDeliveryToSimpleMovement() {
        DeliveryVehicleResponse deliveryVehicleResponse = AppUtils.getOpenedDeliveryResponse(getContext());
        movementOperation = new ValidateOperationResponse();
        // The operation is marked permitted here with movement type 15, so no server validation
        // call is made before validateResponse.
        movementOperation.setIsPermitted(true);
        movementOperation.setPermittedCheckType(1);
        movementOperation.setPermittedMovementTypeId(15);
        movementOperation.setReason("Permitted");
        // The model name is read first because the delivery's vehicle holds the model as an
        // object. The model key is removed before parsing into Vehicle, and the name is set
        // afterwards through setModel.
        String modelName = deliveryVehicleResponse.getVehicle().getModel().getName();
        JsonObject vehicleJsonObj = convertToJsonObject(deliveryVehicleResponse.getVehicle());
        vehicleJsonObj.remove("model");
        Vehicle vehicle = gson.fromJson(vehicleJsonObj, Vehicle.class);
        vehicle.setModel(modelName);
        mSelectedVehicle = vehicle;
        mSelectedVehicle.setModel(modelName);
        movementOperation.setVehicle(vehicle);
        movementOperation.setRefNo(deliveryVehicleResponse.getRefNo());
        movementOperation.setContact(deliveryVehicleResponse.getContact());
        // The delivery itself is reshaped into a MovementInfo. nrmMovAgreement and vehicle are
        // dropped before parsing, and the converted vehicle is attached afterwards, so the last
        // movement and the selected vehicle share one Vehicle instance.
        JsonObject movementObj = convertToJsonObject(deliveryVehicleResponse);
        movementObj.remove("nrmMovAgreement");
        movementObj.remove("vehicle");
        MovementInfo movement = gson.fromJson(movementObj, MovementInfo.class);
        movement.setVehicle(vehicle);
        movementOperation.setLastMovement(movement);
        // Fills the visible vehicle fields directly, because this path does not go through the
        // plate dropdown.
        vehicleNumberContainer.getEditText().setText(mSelectedVehicle.getPlateNo());
        mMake.setText(mSelectedVehicle.getMake());
        mModel.setText(mSelectedVehicle.getModel());
        // Uses the same handler as a server validation, which switches the screen to operation 15
        // and starts the downloads.
        validateResponse(movementOperation, 15);
    }

    /**
     * Serialises the object to a Gson tree with default settings and casts it. The argument must
     * serialise to a JSON object: a null or a primitive gives a tree that is not a JsonObject, and
     * the cast then throws ClassCastException.
     */
    public static JsonObject convertToJsonObject(Object o) {
        return (JsonObject) new GsonBuilder().create().toJsonTree(o);
    }

    /**
     * Shows a non-cancelable alert with a fixed localised text; it is used when the delivery
     * lookup returns nothing.
     */
    public void showValidationError() {
        String reason = getlocalizeString("VehicleNotAvailable", "Selected vehicle is not available for this operation");
        AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(
                getlocalizeString("ValidationError", "Validation Error"),
                reason,
                getlocalizeString("Ok", "Ok"),
                false);
        alertDialogFragment.show(getActivity().getSupportFragmentManager(), "detailAlert");

    }

    /**
     * Loads the replacement reasons into replacementReasons for the popup. When the network is
     * unavailable it shows a toast and returns before showProgress, so no spinner is left open.
     */
    private void loadReplacementReasons() {
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showToastMessage(AppUtils.getLocalizeString(getActivity(), "NetworkError", "Can't connect to network!"), getActivity());
            return;
        }
        showProgress();
        WebServiceFactory.getInstance().getReplacementReasons(AppUtils.getAuthToken(getActivity())).enqueue(new Callback<WebResponse<WebResponseList<ReplacementReason>>>() {
            @Override
            public void onResponse(Call<WebResponse<WebResponseList<ReplacementReason>>> call, Response<WebResponse<WebResponseList<ReplacementReason>>> response) {
                hideProgress();
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().isSuccess() && response.body().getResult() != null) {
                        replacementReasons = response.body().getResult().getItems();
                    } else {
                        // The message is chosen in this order: the error's message, then its
                        // details when the message is null or empty, and otherwise this fixed
                        // text.
                        String message = "Error in loading reason";
                        if (response.body().getError() != null) {
                            message = response.body().getError().getMessage();
                            if (message == null || message.length() < 1) {
                                message = response.body().getError().getDetails();
                            }
                        }
                        // Toast creation is wrapped so a detached fragment, whose getActivity()
                        // can be null, only prints the exception.
                        try {
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    try {
                        Toast.makeText(getActivity(), "Error in loading reason", Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }


                }
            }

            @Override
            public void onFailure(Call<WebResponse<WebResponseList<ReplacementReason>>> call, Throwable t) {
                hideProgress();
            }
        });
    }

    /**
     * Handles the result of an operation check from the server or from
     * changeDeliveryToSimpleMovement. The superclass runs first; then this class picks the
     * operation by movement type and prepares the fields for it.
     */
    @Override
    protected void validateResponse(ValidateOperationResponse response, int movementType) {
        super.validateResponse(response, movementType);
        String reason = response.getReason();
        // A missing or empty reason falls back to the localised "not available" text used in the
        // alerts below.
        if (reason == null || reason.length() < 1) {
            reason = getlocalizeString("VehicleNotAvailable", "Selected vehicle is not available for this operation");
        }
        switch (movementType) {
            // A permitted 14 does not set isOperationPermitted here. getDeilveryId sets it once
            // the delivery lookup returns, and enables or disables Next to match.
            case 14:
                if (response.isPermitted()) {
                    operationTitle = getTitle(14);
                    currentOperation = 14;
                    updateTitlesAndFields();
                    resetFields();
                    getDeilveryId();
                    downloadVehicleCardImages(movementOperation.getVehicle());
                } else {
                    // A refusal clears the operation, restores the plain title and the Next label,
                    // and disables Next before the alert is shown.
                    currentOperation = 0;
                    isOperationPermitted = false;
                    setTitle();
                    mNext.setText(getlocalizeString("Next", "Next"));
                    mNext.setEnabled(isOperationPermitted);
                    AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(
                            getlocalizeString("ValidationError", "Validation Error"),
                            reason,
                            getlocalizeString("Ok", "Ok"),
                            false);
                    alertDialogFragment.show(getFragmentManager(), "detailAlert");
                }
                break;
            case 15:
                if (response.isPermitted()) {
                    isOperationPermitted = true;
                    operationTitle = getTitle(15);
                    currentOperation = 15;
                    // The stored movement info must exist here, since isCRS is called on it. When
                    // it is a CRS movement, its local driver becomes the operation's driver, which
                    // updateTitlesAndFields shows and resetFields then locks.
                    MovementInfo movementInfo = AppUtils.getMovementInfo(getActivity());
                    if (movementInfo.isCRS()) {
                        movementOperation.setDriver(movementInfo.getLocalDriver());
                    }
                    updateTitlesAndFields();
                    resetFields();
                    downloadVehicleCardImages(movementOperation.getVehicle());
                    // The three downloads run at the same time, and each one shows and hides
                    // progress on its own.
                    downloadVehicleMarks();
                    downloadLastMovement();
                } else {
                    currentOperation = 0;
                    isOperationPermitted = false;
                    setTitle();
                    mNext.setText(getlocalizeString("Next", "Next"));
                    mNext.setEnabled(isOperationPermitted);
                    AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(
                            getlocalizeString("ValidationError", "Validation Error"),
                            reason,
                            getlocalizeString("Ok", "Ok"),
                            false);
                    alertDialogFragment.show(getFragmentManager(), "detailAlert");
                }
                break;
            default:
                // Any other movement type only shows the alert and leaves currentOperation as it
                // was.
                AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(
                        getlocalizeString("ValidationError", "Validation Error"),
                        reason,
                        getlocalizeString("Ok", "Ok"),
                        false);
                alertDialogFragment.show(getFragmentManager(), "detailAlert");

        }
    }

    /**
     * Locks the inputs, then reopens only those the current operation allows. It runs after
     * updateTitlesAndFields in validateResponse, so the values it locks are already filled in.
     */
    public void resetFields() {

        // set editable fields
        lockFields();
        // The out-KM container may be missing from the items container, so each use of it is
        // guarded by a null check.
        View outKM_container = mItemsContainer.findViewById(R.id.out_km_fuel_container);

        if (currentOperation == 14) {
            // In operation 14 the odometer can always be edited; in other operations the
            // CanChangeKMOnAgreementOut setting decides.
            setEditable(mKm, true);
            //show KM out field
            if (outKM_container != null)
                outKM_container.setVisibility(View.VISIBLE);
        } else {
            setEditable(mKm, appSettings.isCanChangeKMOnAgreementOut());
            // hide outKm field
            if (outKM_container != null)
                outKM_container.setVisibility(View.GONE);
        }

        // A driver already set on the operation, such as the CRS local driver, cannot be edited;
        // otherwise the user must choose one.
        if (movementOperation.getDriver() != null) {
            setEditable(mDriverName, false);
        } else {
            setEditable(mDriverName, true);
        }
    }

    /**
     * Adds the operation-specific fields to the superclass titles. Operation 15 takes vehicle and
     * location from the vehicle itself; any other operation shows the out KMs and fuel and
     * defaults to the user's own location.
     */
    @Override
    protected void updateTitlesAndFields() {
        super.updateTitlesAndFields();
        if (currentOperation == 15) {
            updateVehicleInfo();
            updateLocationinfo();
        } else {
            showOutKMsAndFuel();
            selectUserLocationInfo();
        }
        updateCustomerInf();
        updateReferenceNo();

        if (movementOperation.getDriver() != null) {
            mDriverName.setText("" + movementOperation.getDriver().getName());
        } else {
            mDriverName.setText("");
        }
    }

    /**
     * Uses the logged-in user's location as the default. An id of 0 or less, or an id that is not
     * in the local database, leaves selectedLocation and the field unchanged.
     */
    private void selectUserLocationInfo() {
        LoginResponse loginResponse = AppUtils.getLoginInfo(getActivity());
        if (loginResponse != null && loginResponse.getLocationId() > 0) {
            VehicleLocation vl = DatabaseManager.getInstance(getActivity().getApplicationContext()).getLocationByID(loginResponse.getLocationId() + "");
            if (vl != null) {
                selectedLocation = vl;
                mLocationInput.getEditText().setText(selectedLocation.getName() + "");
            }
        }
    }

    /**
     * Sets the location from the vehicle's location id and locks the field when that id is found
     * locally. An unknown id clears the field and keeps it clickable so the user can pick one. A
     * null vehicle changes nothing.
     */
    @Override
    protected void updateLocationinfo() {
        Vehicle vehicle = movementOperation.getVehicle();
        if (vehicle != null) {
            VehicleLocation vl = DatabaseManager.getInstance(getActivity().getApplicationContext()).getLocationByID(vehicle.getLocationId() + "");
            //validate locatioin
            if (vl != null) {
                selectedLocation = vl;
                mLocationInput.getEditText().setText(selectedLocation.getName() + "");
                //lock location textbox
                mLocationInput.getEditText().setClickable(false);
            } else {
                mLocationInput.getEditText().setText("");
                mLocationInput.getEditText().setClickable(true);
            }
        }
    }

    /**
     * Copies the screen state into movementInfo and operationInfo before the superclass handles
     * Next. Operation 15 fills the out detail of a new, open movement. Any other operation
     * completes the last movement by filling its in detail. Both branches then add KM, fuel and
     * the mobile flag.
     */
    private void fillData() {
        if (movementOperation.getContact() != null) {
            movementInfo.setContactId(movementOperation.getContact().getId() + "");
        }
        movementInfo.setMovementTypeId(1);
        movementInfo.setVehicleId(movementOperation.getVehicle().getId());
        movementInfo.setVehicle(movementOperation.getVehicle());
        // In operation 15 the movement stays open, with only an out detail.
        if (currentOperation == 15) {
            movementInfo.setOutDetail(operationInfo);
            movementInfo.setInDetail(null);
            movementInfo.setIsComplete(false);
            operationInfo.setOperationType("2");
            // The location id must be numeric, or parseInt throws; validateFields has already
            // checked that a location is selected.
            movementInfo.setOutDetail_LocationId(Integer.parseInt(selectedLocation.getId()));
            movementInfo.setPermanentVehicle(isPermanent.isChecked());
            operationInfo.setDateTime(AppUtils.getSelectedDateAndTime(calendar) + "");
            if (selectedReason != null) {
                movementInfo.setReplacementReasonId(selectedReason.getId());
            }

            // A driver preset on the operation takes priority over the driver the user picked;
            // when neither exists, no driver id is set.
            if (movementOperation.getDriver() != null) {
                movementInfo.setOutDetail_DriverId(movementOperation.getDriver().getId());
            } else if (selectedDriver != null) {
                movementInfo.setOutDetail_DriverId(selectedDriver.getId());
            }
            // The geo location is attached only when it has a web id.
            if (geoLocation.getWebID() != null) {
                movementInfo.setOutDetail_GeoLocation(geoLocation);
            }
            movementInfo.setId(0); //for adding new record
            // start modidfing for replacement close
        } else {
            // This branch completes the movement: it gets an in detail, isComplete is true, and
            // the agreement data comes from movementOperation.
            movementInfo.setAgreementType(movementOperation.getAgreementType());
            movementInfo.setServiceReplacement(isService.isChecked());
            movementInfo.setInDetail(operationInfo);
            movementInfo.setOutDetail(null);
            movementInfo.setIsComplete(true);
            operationInfo.setOperationType("2");
            movementInfo.setContact(movementOperation.getContact());
            movementInfo.setRefNo(movementOperation.getRefNo());
            operationInfo.setDateTime(AppUtils.getSelectedDateAndTime(calendar) + "");
            // adding replacement notes
            if (replacementNotesContainer.getEditText().getText().toString().trim().length() > 0) {
                operationInfo.setNotes(replacementNotesContainer.getEditText().getText().toString());
            }
            if (movementOperation.getLastMovement() != null) {
                // The last movement's id is reused here, unlike the 0 used for a new record in
                // operation 15.
                movementInfo.setId(movementOperation.getLastMovement().getId());
                movementInfo.setAgreementId(movementOperation.getLastMovement().getAgreementId());
            }
            //add InDetails_VehicleStatus Codes
            movementInfo.setInDetail_VehicleStatusId("IDL");
            // The out-side fields are copied from the last movement, so the completed record keeps
            // its original out location, driver and geo location.
            if (movementOperation.getLastMovement() != null) {
                MovementInfo movement = movementOperation.getLastMovement();
                movementInfo.setOutDetail_LocationId(movement.getOutDetail_LocationId());
                movementInfo.setOutDetail_DriverId(movement.getOutDetail_DriverId());
                movementInfo.setOutDetail_GeoLocation(movement.getOutDetail_GeoLocation());
            }
            // The same numeric-id rule for the location applies here, this time for the in
            // location.
            movementInfo.setInDetail_LocationId(Integer.parseInt(selectedLocation.getId()));
            // A preset driver also marks the movement as CRS and stores that driver as its local
            // driver.
            if (movementOperation.getDriver() != null) {
                movementInfo.setInDetail_DriverId(movementOperation.getDriver().getId());
                movementInfo.setCRS(true);
                movementInfo.setLocalDriver(movementOperation.getDriver());
            } else if (selectedDriver != null) {
                movementInfo.setInDetail_DriverId(selectedDriver.getId());
            }
            if (geoLocation.getWebID() != null) {
                movementInfo.setInDetail_GeoLocation(geoLocation);
            }
        }
        // add km and fuel
        operationInfo.setKm(Float.parseFloat(mKm.getText().toString()));
        // The fuel level is the item's index in the fuel_levels array divided by 8. For example,
        // index 4 gives 0.5 and index 8 gives 1.0; text not found in the array gives -1 and leaves
        // the fuel level unset.
        int index = AppUtils.getIndexOf(getResources().getStringArray(R.array.fuel_levels), mFuel.getText().toString());
        if (index > -1) {
            operationInfo.setFuelLevel((float) index / 8);
        }
        operationInfo.setMobile(true);

        // set signatures to empty, so they will not be uploaded
        // to Web server
        if (movementOperation.getLastMovement() != null && !movementOperation.getLastMovement().isComplete()) {
            // When the last movement is still open, its out detail is blanked; otherwise its in
            // detail is.
            try {
                movementOperation.getLastMovement().getOutDetail().setCustomerSignature("");
                movementOperation.getLastMovement().getOutDetail().setStaffSignature("");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // This branch is also reached when there is no last movement. The NullPointerException
            // that follows is caught and printed, so fillData still finishes.
            try {
                movementOperation.getLastMovement().getInDetail().setCustomerSignature("");
                movementOperation.getLastMovement().getInDetail().setStaffSignature("");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Adds the reasons popup and a checked Next to the superclass click handling; every other view
     * id goes straight to the superclass.
     */
    @Override
    public void onClick(final View v) {

        //fix double click issue
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            // Clicks less than 1000 ms apart are dropped. A click at 5000 ms elapsed followed by
            // one at 5600 ms is ignored, while one at 6100 ms is handled.
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {
            case R.id.reasons:
                if (replacementReasons == null || replacementReasons.size() < 1) {
                    Toast.makeText(getActivity(), "Reasons not found", Toast.LENGTH_LONG).show();
                } else {
                    // The popup titles come from getReasonList, in the same order as
                    // replacementReasons.
                    AppUtils.showOptionsList(reasonContainer.getEditText(), getReasonList(), getActivity(), new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            reasonContainer.getEditText().setText(item.getTitle());
                            try {
                                // The menu item's id is used as the index into replacementReasons.
                                // An id outside the list is caught, leaving selectedReason as it
                                // was while the text field still shows the new title.
                                selectedReason = replacementReasons.get(item.getItemId());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return true;
                        }
                    });
                }

                break;
            case R.id.vs_action_next:
                // When validation fails, a snackbar explains why and nothing is filled or passed
                // on.
                if (!validateFields()) {
                    return;
                }
                //check for KMs Confirmation for replacement checkin
                if (appSettings.isKMConfirmationPopupOnCheckInEnabled() && currentOperation == 14){
                    try {
                        // The difference is the entered odometer minus the vehicle's stored kMs.
                        // Entering 12500 with 12350 stored shows "KMs Difference: 150.0".
                        float diffKMs= Float.valueOf(mKm.getText().toString()) - movementOperation.getVehicle().getkMs();
                        AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(
                                getlocalizeString("PleaseVerifyKMs", "Please Verify KMs"),
                                getlocalizeString("KMsDifference", "KMs Difference") + ": " + diffKMs,
                                getlocalizeString("confirm", "Confirm"),
                                getlocalizeString("cancel", "Cancel"));
                        alertDialogFragment.setButtonsClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only Confirm fills the data and passes the click on; Cancel
                                // leaves the screen as it is.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    validateKms(true);
                                    fillData();
                                    // The qualified super call reaches the superclass's onClick
                                    // from inside the listener, so the debounce and validation
                                    // above do not run again.
                                    ReplacementDeliveryCloseFragment.super.onClick(v);
                                }else{
                                    //confirmation was canceled by the user
                                    validateKms(false);
                                }
                            }
                        });
                        alertDialogFragment.show(getFragmentManager(), "confirmationAlert");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                else{
                    // KMs confirmation was not required
                    fillData();
                    // Without the popup, fillData runs first so the superclass handler receives a
                    // filled movementInfo.
                    super.onClick(v);
                }
                break;
            default:
                super.onClick(v);
        }
    }

    private boolean validateKms(boolean kmsStatus) {
        // this function is for verfying KMs differences during checkin replacement
        return kmsStatus;
    }

    /**
     * Builds the popup titles in list order, so title i belongs to replacementReasons.get(i). The
     * caller must check that the list is not null, as onClick does.
     */
    private String[] getReasonList() {
        String list[] = new String[replacementReasons.size()];
        for (int i = 0; i < replacementReasons.size(); i++) {
            list[i] = replacementReasons.get(i).getReason();
        }
        return list;

    }

    /**
     * Runs the checks in order and stops at the first failure with a snackbar: driver (only when
     * its container is visible), odometer present, operation 14 odometer rules, fuel, location,
     * and the reason for operation 15.
     */
    private boolean validateFields() {

        if (mDriverContainer.getVisibility() == View.VISIBLE) {
            if (!isValidDriverSelected()) {
                AppUtils.showMessage(getlocalizeString("DriverValidateMsg", "Driver is not selected Or invalid"), mNext, Snackbar.LENGTH_SHORT);
                return false;
            }
        }
        if (mKm.getText().toString().length() < 1) {
            AppUtils.showMessage(getlocalizeString("OdoValidateMsg", "Please enter ODO value"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        }
        if (currentOperation == 14) {
            // For operation 14 the reading may not be below the vehicle's kMs. With 12350 stored,
            // 12300 is rejected, 12350 is rejected only when DontAllowCheckInWith0km is on, and
            // 12351 passes.
            if (Float.valueOf(mKm.getText().toString()) < movementOperation.getVehicle().getkMs()) {
                AppUtils.showMessage("ODO must be greater than " + movementOperation.getVehicle().getkMs(), mNext, Snackbar.LENGTH_LONG);
                return false;
            }
            //check if checkIN with 0 km should be restricted
            if (appSettings.isDontAllowCheckInWith0km() && Float.valueOf(mKm.getText().toString()).floatValue() - movementOperation.getVehicle().getkMs() == 0){
                AppUtils.showMessage("Can not Check-In with 0 KMs", mNext, Snackbar.LENGTH_LONG);
                return false;
            }
        }
        if (mFuel.getText().toString().length() < 1) {
            AppUtils.showMessage(getlocalizeString("FuelValidateMsg", "Please select Fuel Level"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        }
        if (!isValidLocationSelected()) {
            AppUtils.showMessage(getlocalizeString("LocationValidateMsg", "Location is not selected Or invalid"), mNext, Snackbar.LENGTH_SHORT);
            return false;
        }
        // A reason is required only in operation 15; operation 14 never asks for one.
        if (reasonContainer.getEditText().getText().toString().length() < 1 && currentOperation == 15) {
            AppUtils.showMessage("Please select a reason", mNext, Snackbar.LENGTH_SHORT);
            return false;
        }

        return true;
    }

    /**
     * Handles a pick from the plate dropdown. It fills the vehicle fields, hides the keyboard and
     * asks the server to validate the operation; the result arrives in validateResponse under
     * movement type 14 or 15.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The vehicle is read from the adapter by position; a null vehicle stops here, before any
        // field changes.
        mSelectedVehicle = ((VehicleSearchAdapter) parent.getAdapter()).getVehicleAt(position);
        if (mSelectedVehicle == null) {
            return;
        }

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

            // Movement type, operation type and category are fixed; only the check type and the
            // expected movement type depend on the mode.
            ValidateOperationRequest request = new ValidateOperationRequest();
            request.setFleetCode(mSelectedVehicle.getFleetCode());
            request.setMovementTypeId(1);
            request.setOperationType(2);
            request.setMovementCategory(-1);
            if (current_mode == 14) {
                // validate for checkout

                request.setCheckType(2);
                // Validation runs asynchronously; any exception thrown while building the request
                // is swallowed by the empty catch below, and no request is sent.
                validateOperation(request, 14);
            } else {
                // validate for checkin
                request.setCheckType(1);

                validateOperation(request, 15);
            }
        } catch (Exception ex) {
        }
    }
}
