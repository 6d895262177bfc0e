/*
 * Lets the user pick a vehicle for one kind of movement, checks it with the server and then hands
 * the movement on to the next screen. The mode from the fragment arguments decides which fields
 * are shown and which request values go with a scanned vehicle. A picked or scanned vehicle goes
 * to validateOperation, and the server's answer lands in movementOperation through
 * validateResponse. The update methods copy that answer into the fields. showNextStep reads
 * currentOperation, movementOperation and movementInfo, so subclasses must set all three before
 * Next does anything.
 */
package com.callalix.mcc.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.integration.android.IntentIntegrator;
import com.callalix.mcc.DataBase.DatabaseManager;
import com.callalix.mcc.Enums.NrmSubtype;
import com.callalix.mcc.Models.Contact;
import com.callalix.mcc.Models.GeoLocation;
import com.callalix.mcc.Models.MarkDetail;
import com.callalix.mcc.Models.MovementInfo;
import com.callalix.mcc.Models.OperationInfo;
import com.callalix.mcc.Models.Vehicle;
import com.callalix.mcc.Models.VehicleLocation;
import com.callalix.mcc.Network.Entities.Request.ValidateOperationRequest;
import com.callalix.mcc.Network.Entities.Response.ValidateOperationResponse;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talsatix.crs.Adapters.ContactSearchAdapter;
import com.talsatix.crs.Enums.ContactType;
import com.talsatix.crs.Fragments.ServiceItemListFragment;
import com.talsatix.crs.R;

import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * First screen of every vehicle movement: the vehicle, the people and places on it, km and fuel.
 * Subclasses pick the vehicle and ask validateOperation whether their movement is allowed; the
 * answer comes back in validateResponse. On Next they fill movementInfo/operationInfo and call
 * onClick here, which opens the next step with (mode, operation, movement).
 */
public abstract class VehicleSelectFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The validated movement, 0 while no vehicle has been accepted. Passed on as the mode.
     */
    protected int currentOperation;
    /**
     * Nothing in this class sets this to true. Next stays disabled until it is set and then
     * onViewCreated or updateTitlesAndFields runs.
     */
    protected boolean isOperationPermitted;
    protected String operationTitle;
    /**
     * Starts as the value of NRM_AgreementDelivery. This class never reads it.
     */
    protected int nrmSubType = NrmSubtype.NRM_AgreementDelivery.getValue();

    /**
     * The server's answer for the vehicle. Each update method either returns or blanks its fields
     * while this is null.
     */
    protected ValidateOperationResponse movementOperation;
    /**
     * Replaced by a new empty object on every validateResponse, so anything filled before a new
     * validation is dropped.
     */
    protected MovementInfo movementInfo;
    protected OperationInfo operationInfo;
    /**
     * Cleared by VehicleTextWatcher as soon as the typed plate or fleet code stops matching it.
     */
    protected Vehicle mSelectedVehicle;
    /**
     * Set from the driver search, or by validateDriver from the operation's own driver.
     * isValidDriverSelected compares the shown name with it.
     */
    protected Contact selectedDriver;
    /**
     * Set by updateLocationinfo or isValidLocationSelected. isValidLocationSelected also resets it
     * to null when the typed name matches no branch.
     */
    protected VehicleLocation selectedLocation;
    /**
     * Starts empty so that a null getWebID() means no geo location was picked. updateLocationinfo
     * depends on this and would fail if the field were null.
     */
    protected GeoLocation geoLocation;

    protected Gson gson;
    protected Handler mHandler;

    protected View mItemsContainer, vehicleLayout;
    protected TextInputLayout vehicleNumberContainer, agreementNumberContainer, nrmTypeContainer, mCustomerRefNumInput, mCustomerNameInput,
            mCustomeridInput, mDriverContainer, mLocationInput, mGeoLocationInput, dateContainer, timeContainer, rDateContainer, rTimeContainer,
            notesContainer;
    protected AutoCompleteTextView mVehiclenumber, mVehicleFleet, mAgreementNumber, mCustomerName, mEmail, mDriverName, mGeoLocation;
    protected EditText mCustomerRefNum, mCustomerId, scan_doc_type, nrm_type, mLocation, mKm, mFuel;
    protected TextView mMake, mModel, mYear;
    protected CheckBox isAccident;
    protected Button mNext;
    /**
     * Filled and made visible only by showOutKMsAndFuel.
     */
    private EditText mOutKm, mOutFuel;
    private View emailContainer, docTypeContainer;

    /**
     * A selection field that gains focus while empty lists everything its adapter may offer.
     */
    protected View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Suggestions open only when the field gains focus while empty, so a field that
            // already has text keeps its own filtering.
            if (hasFocus && view instanceof AutoCompleteTextView && ((AutoCompleteTextView) view).getText().length() < 1)
                showSuggestions((AutoCompleteTextView) view);
        }
    };
    // The delivery agreement and delivery closing searches behave the same way.
    protected View.OnFocusChangeListener onAgreementFocusChangeListener = onFocusChangeListener;
    protected View.OnFocusChangeListener onFocusChangeListenerForDeliveryClosing = onFocusChangeListener;

    /**
     * Typing in the plate field drops a vehicle whose plate no longer matches, and emptying it
     * lists the vehicles again. Subclasses detach it while they clear the field themselves.
     */
    protected TextWatcher plateTextWatcher = new VehicleTextWatcher(true);
    /**
     * The same watcher class, but it compares against the vehicle's fleet code instead of its
     * plate.
     */
    protected TextWatcher fleetTextWatcher = new VehicleTextWatcher(false);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the mode stays at whatever BaseFragment holds. A missing key gives 0,
        // which matches none of the mode checks in onCreateView.
        if (getArguments() != null)
            current_mode = getArguments().getInt("current_mode", 0);
        gson = new GsonBuilder().create();
        mHandler = new Handler(Looper.getMainLooper());
        // Created here, before any view exists, so showNextStep and updateLocationinfo can be
        // called without null checks on these objects.
        geoLocation = new GeoLocation();
        movementInfo = new MovementInfo();
        operationInfo = new OperationInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_vehicle_select, container, false);
        mItemsContainer = view.findViewById(R.id.items_container);
        vehicleLayout = view.findViewById(R.id.vehicle_layout);
        vehicleNumberContainer = view.findViewById(R.id.vehicle_number_container);
        agreementNumberContainer = view.findViewById(R.id.agreement_no_container);
        nrmTypeContainer = view.findViewById(R.id.nrm_type_container);
        mCustomerRefNumInput = view.findViewById(R.id.customer_ref_container);
        mCustomerNameInput = view.findViewById(R.id.customer_name_container);
        mCustomeridInput = view.findViewById(R.id.customer_id_container);
        mDriverContainer = view.findViewById(R.id.driver_container);
        mLocationInput = view.findViewById(R.id.location_container);
        mGeoLocationInput = view.findViewById(R.id.geo_location_container);
        dateContainer = view.findViewById(R.id.dateContainer);
        timeContainer = view.findViewById(R.id.timeContainer);
        rDateContainer = view.findViewById(R.id.return_dateContainer);
        rTimeContainer = view.findViewById(R.id.return_timeContainer);
        notesContainer = view.findViewById(R.id.notesContainer);
        emailContainer = view.findViewById(R.id.customer_email_container);
        docTypeContainer = view.findViewById(R.id.doc_type_container);

        mVehiclenumber = view.findViewById(R.id.plate_no);
        mVehicleFleet = view.findViewById(R.id.fleet_code);
        mAgreementNumber = view.findViewById(R.id.agreement_no);
        mCustomerName = view.findViewById(R.id.customer_name);
        mEmail = view.findViewById(R.id.customer_email);
        mDriverName = view.findViewById(R.id.driver_name);
        mGeoLocation = view.findViewById(R.id.geo_location);
        mCustomerRefNum = view.findViewById(R.id.customer_ref);
        mCustomerId = view.findViewById(R.id.customer_id);
        scan_doc_type = view.findViewById(R.id.doc_type);
        nrm_type = view.findViewById(R.id.nrm_type);
        mLocation = view.findViewById(R.id.location);
        mKm = view.findViewById(R.id.km);
        mFuel = view.findViewById(R.id.fuel);
        mOutKm = view.findViewById(R.id.out_km);
        mOutFuel = view.findViewById(R.id.out_fuel);
        mMake = view.findViewById(R.id.make);
        mModel = view.findViewById(R.id.model);
        mYear = view.findViewById(R.id.model_year);
        isAccident = view.findViewById(R.id.isAccident);
        mNext = view.findViewById(R.id.vs_action_next);

        // The listeners share onClick, which branches on the view id.
        mNext.setOnClickListener(this);
        nrm_type.setOnClickListener(this);
        mFuel.setOnClickListener(this);
        mLocation.setOnClickListener(this);
        scan_doc_type.setOnClickListener(this);
        view.findViewById(R.id.scan_qr).setOnClickListener(this);
        // The watchers are attached only after both vehicle fields have been found, because they
        // read mVehiclenumber and mVehicleFleet.
        mVehiclenumber.addTextChangedListener(plateTextWatcher);
        mVehicleFleet.addTextChangedListener(fleetTextWatcher);

        // Staff movements name the staff member who drives; agreement-type movements show a driver
        // only when the operation brings one (validateDriver).
        mDriverName.setAdapter(new ContactSearchAdapter(getActivity(), ContactType.DRIVER, mDriverName));
        mDriverName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
                selectedDriver = ((ContactSearchAdapter) adapterView.getAdapter()).getContactAt(i);
                // The keyboard is hidden only when the driver field still has focus after the
                // pick.
                if (mDriverName.hasFocus()) AppUtils.hideKeyboardFrom(getActivity(), mDriverName);
            }
        });

        // Modes 11 to 13 count as delivery, and modes 5 to 8 plus delivery count as staff. For
        // example, mode 5 shows driver, notes and NRM type but no geo location or dates. Mode 12
        // shows driver, notes, geo location and both date rows but no NRM type, because only 5, 11
        // and 13 show it.
        int m = current_mode;
        boolean delivery = m >= 11 && m <= 13;
        boolean staff = (m >= 5 && m <= 8) || delivery;
        show(emailContainer, m == 1 || m == 2);
        show(mDriverContainer, staff);
        show(nrmTypeContainer, m == 5 || m == 11 || m == 13);
        show(mGeoLocationInput, delivery);
        show(view.findViewById(R.id.date_time_container), delivery);
        show(view.findViewById(R.id.return_date_time_container), delivery);
        show(notesContainer, staff);
        show(view.findViewById(R.id.reasonsContainer), m == 4 || m == 15);
        show(view.findViewById(R.id.replacementNotesContainer), m == 3 || m == 4 || m == 9 || m == 10 || m == 14 || m == 15);
        show(view.findViewById(R.id.isService), m == 3 || m == 14);
        show(view.findViewById(R.id.isReplace), m == 9);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle();
        AppUtils.setTextHint(vehicleNumberContainer, getlocalizeString("PlateNo", "Plate No"));
        AppUtils.setTextHint(view.findViewById(R.id.fleet_container), getlocalizeString("FleetCode", "Fleet Code"));
        AppUtils.setTextHint(mCustomerNameInput, getlocalizeString("CustomerName", "Customer Name"));
        AppUtils.setTextHint((TextInputLayout) emailContainer, getlocalizeString("Email", "Email"));
        AppUtils.setTextHint(mDriverContainer, getlocalizeString("Driver", "Driver"));
        AppUtils.setTextHint(mLocationInput, getlocalizeString("Location", "Location"));
        AppUtils.setTextHint(mGeoLocationInput, getlocalizeString("GeoLocation", "Geo Location"));
        AppUtils.setTextHint(view.findViewById(R.id.km_container), getlocalizeString("ODO", "ODO"));
        AppUtils.setTextHint(view.findViewById(R.id.fuel_container), getlocalizeString("Fuel", "Fuel"));
        AppUtils.setText(isAccident, getlocalizeString("Accident", "Accident"));
        mNext.setText(getlocalizeString("Next", "Next"));
        // Uses the flag as it stands when the view is built, so Next usually starts disabled.
        mNext.setEnabled(isOperationPermitted);
    }

    /**
     * Asks the server whether the request's vehicle may take the movement; a server answer goes
     * to validateResponse with the given type, anything else is shown as a message.
     */
    protected void validateOperation(ValidateOperationRequest request, final int type) {
        // Without an activity there is no auth token and nowhere to show progress, so no request
        // is made.
        if (getActivity() == null)
            return;
        showProgress();
        WebServiceFactory.getInstance().validateOperation(request, AppUtils.getAuthToken(getActivity())).enqueue(new Callback<WebResponse<ValidateOperationResponse>>() {
            @Override
            public void onResponse(Call<WebResponse<ValidateOperationResponse>> call, Response<WebResponse<ValidateOperationResponse>> response) {
                // The progress indicator is hidden first in both callbacks, so it closes on every
                // outcome.
                hideProgress();
                // The fragment may have been detached while the call was in flight. In that case
                // the answer is dropped.
                if (getActivity() == null)
                    return;
                // Counts as a success only when the HTTP call succeeded, a body arrived, the body
                // reports success and it carries a result.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess() && response.body().getResult() != null) {
                    validateResponse(response.body().getResult(), type);
                } else if (response.code() == 401) {
                    reLogin();
                } else {
                    // The generic text is used unless the body carries its own error message.
                    String message = getlocalizeString("InternalServerError", "Internal server error!");
                    if (response.body() != null && response.body().getError() != null && response.body().getError().getMessage() != null)
                        message = response.body().getError().getMessage();
                    AppUtils.showMessage(message, mNext, Snackbar.LENGTH_LONG);
                }
            }

            @Override
            public void onFailure(Call<WebResponse<ValidateOperationResponse>> call, Throwable t) {
                hideProgress();
                if (getActivity() != null)
                    AppUtils.showMessage(getlocalizeString("ConnectionTimeOut", "Connection time out!"), mNext, Snackbar.LENGTH_SHORT);
            }
        });
    }

    /**
     * Keeps the answer as the current operation with an empty movement to fill. Subclasses then
     * switch to the permitted movement or show the refusal.
     */
    protected void validateResponse(ValidateOperationResponse response, int type) {
        // The type argument is not used here. Subclasses overriding this receive the mode that
        // onActivityResult passed in.
        movementOperation = response;
        movementInfo = new MovementInfo();
        operationInfo = new OperationInfo();
    }

    /**
     * Title of the validated operation and the Next button, which is enabled while the operation
     * is permitted.
     */
    protected void updateTitlesAndFields() {
        // The title is set only when there is both a title and an action bar. The Next button is
        // refreshed either way.
        if (operationTitle != null && getActionBar() != null)
            getActionBar().setTitle(operationTitle);
        mNext.setText(getlocalizeString("Next", "Next"));
        mNext.setEnabled(isOperationPermitted);
    }

    /**
     * The operation's vehicle as it leaves: make, model, year and its recorded km and fuel.
     */
    protected void updateVehicleInfo() {
        if (movementOperation == null || movementOperation.getVehicle() == null)
            return;
        Vehicle vehicle = movementOperation.getVehicle();
        mMake.setText(text(vehicle.getMake()));
        mModel.setText(text(vehicle.getModel()));
        mYear.setText(text(vehicle.getModelYear()));
        // km and fuel are shown through kmText and fuelText, so 1200.0 shows as "1200" and a fuel
        // level becomes an entry of the fuel_levels array.
        mKm.setText(kmText(vehicle.getkMs()));
        mFuel.setText(fuelText(vehicle.getFuelLevel()));
    }

    /**
     * The branch the operation's vehicle stands at. A delivery also takes the geo location of its
     * last movement when none was picked.
     */
    protected void updateLocationinfo() {
        if (movementOperation == null || getActivity() == null)
            return;
        Vehicle vehicle = movementOperation.getVehicle();
        if (vehicle != null && vehicle.getLocationId() != null) {
            // The branch is looked up in the local database by id. If none is found, the location
            // text and selectedLocation stay as they were.
            VehicleLocation location = DatabaseManager.getInstance(getActivity().getApplicationContext()).getLocationByID(vehicle.getLocationId());
            if (location != null) {
                selectedLocation = location;
                mLocation.setText(location.getName() + "");
            }
        }
        MovementInfo last = movementOperation.getLastMovement();
        // The last movement's out geo location is copied only when the geo field is visible
        // (delivery modes) and no geo location with a web id was chosen yet. Text the user typed
        // is not overwritten.
        if (mGeoLocationInput.getVisibility() == View.VISIBLE && geoLocation.getWebID() == null
                && last != null && last.getOutDetail_GeoLocation() != null) {
            geoLocation = last.getOutDetail_GeoLocation();
            if (mGeoLocation.getText().length() < 1)
                mGeoLocation.setText(text(geoLocation.getTitle()), false);
        }
    }

    /**
     * The km and fuel the vehicle left with on the movement being checked in.
     */
    protected void showOutKMsAndFuel() {
        // The whole path down to the last movement's out detail must exist. Otherwise the out km
        // and fuel row stays hidden.
        if (movementOperation == null || movementOperation.getLastMovement() == null || movementOperation.getLastMovement().getOutDetail() == null)
            return;
        OperationInfo out = movementOperation.getLastMovement().getOutDetail();
        mOutKm.setText(kmText(out.getKm()));
        mOutFuel.setText(fuelText(out.getFuelLevel()));
        mItemsContainer.findViewById(R.id.out_km_fuel_container).setVisibility(View.VISIBLE);
    }

    /**
     * Without an operation or a contact, both customer fields are cleared rather than left as they
     * were.
     */
    protected void updateCustomerInf() {
        Contact contact = movementOperation == null ? null : movementOperation.getContact();
        mCustomerName.setText(contact == null ? "" : text(contact.getName()), false);
        mEmail.setText(contact == null ? "" : text(contact.getEmail()), false);
    }

    /**
     * A customer picked from the search becomes the operation's customer.
     */
    protected void updateCustomerInfo(Contact contact) {
        // A null contact leaves the fields and the operation's contact unchanged.
        if (contact == null)
            return;
        mCustomerName.setText(text(contact.getName()), false);
        mEmail.setText(text(contact.getEmail()), false);
        // Storing the contact before updateCustomerDocsVisibility runs makes that method see a
        // known customer, so the document fields are hidden.
        if (movementOperation != null)
            movementOperation.setContact(contact);
        updateCustomerDocsVisibility();
    }

    /**
     * The identity document is asked for only on a check-out whose customer is not on file yet.
     */
    protected void updateCustomerDocsVisibility() {
        // For example, currentOperation 1 with no contact shows the document type and id fields,
        // while currentOperation 1 with a contact, or any other operation, hides them.
        boolean newCustomer = currentOperation == 1 && movementOperation != null && movementOperation.getContact() == null;
        show(docTypeContainer, newCustomer);
        show(mCustomeridInput, newCustomer);
    }

    protected void updateReferenceNo() {
        mCustomerRefNum.setText(movementOperation == null ? "" : text(movementOperation.getRefNo()));
    }

    /**
     * The driver field shows only when the operation brings its own driver, who is then the
     * selected one.
     */
    protected void validateDriver() {
        // When there is no driver, the field is hidden but any earlier selectedDriver is kept.
        Contact driver = movementOperation == null ? null : movementOperation.getDriver();
        show(mDriverContainer, driver != null);
        if (driver != null) {
            selectedDriver = driver;
            mDriverName.setText(text(driver.getName()), false);
        }
    }

    /**
     * Everything the user may type is locked; subclasses reopen what their operation allows.
     */
    protected void lockFields() {
        // Location and fuel are not covered here. Clicks on the location picker and the document
        // type picker check isClickable, so turning clickable off is what disables those pickers.
        setEditable(mCustomerRefNum, false);
        setEditable(mCustomerName, false);
        setEditable(mEmail, false);
        setEditable(mCustomerId, false);
        setEditable(mKm, false);
        setEditable(mDriverName, false);
        scan_doc_type.setClickable(false);
        nrm_type.setClickable(false);
    }

    protected void setEditable(EditText editText, boolean editable) {
        AppUtils.setEditable(editText, editable);
    }

    /**
     * The shown name must still be the picked driver's (or the operation's own driver's).
     */
    protected boolean isValidDriverSelected() {
        String name = mDriverName.getText().toString();
        // The comparison ignores case. The operation's own driver is checked first, so a name that
        // matches it is valid even when selectedDriver is null or another contact.
        if (movementOperation != null && movementOperation.getDriver() != null && name.equalsIgnoreCase(movementOperation.getDriver().getName()))
            return true;
        return selectedDriver != null && name.equalsIgnoreCase(selectedDriver.getName());
    }

    /**
     * The shown location must name a known branch; it becomes selectedLocation.
     */
    protected boolean isValidLocationSelected() {
        String name = mLocation.getText().toString();
        if (selectedLocation != null && name.equalsIgnoreCase(selectedLocation.getName()))
            return true;
        // An empty name, or a detached fragment, resets selectedLocation to null. Otherwise the
        // typed name is searched among the locally stored locations.
        selectedLocation = name.length() < 1 || getActivity() == null ? null
                : AppUtils.searchLocation(DatabaseManager.getInstance(getActivity().getApplicationContext()).getVehiclLocations(), name);
        return selectedLocation != null;
    }

    /**
     * Fetches the vehicle's check-card diagram and the photos of its earlier marks into the image
     * cache, so the marks screens can show them for comparison.
     */
    protected void downloadVehicleCardImages(Vehicle vehicle) {
        // The image loader is initialised in the application's onCreate. If it is not ready,
        // nothing is fetched.
        if (vehicle == null || !ImageLoader.getInstance().isInited())
            return;
        ImageLoader loader = ImageLoader.getInstance();
        if (vehicle.getTariffGroup() != null && vehicle.getTariffGroup().getInteriorDiagramName() != null
                && vehicle.getTariffGroup().getInteriorDiagramName().length() > 0)
            loader.loadImage(AppUtils.getImageUrlFromName(vehicle.getTariffGroup().getInteriorDiagramName()), null);
        if (vehicle.getMarks() == null)
            return;
        for (MarkDetail mark : vehicle.getMarks()) {
            // Marks without images are skipped, and so are images without a URL.
            if (mark.getImages() == null)
                continue;
            for (int i = 0; i < mark.getImages().size(); i++) {
                if (mark.getImages().get(i).getImageURL() != null)
                    loader.loadImage(mark.getImages().get(i).getImageURL(), null);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.vs_action_next:
                showNextStep();
                break;
            case R.id.fuel:
                AppUtils.showOptionsList(mFuel, getResources().getStringArray(R.array.fuel_levels), getActivity());
                break;
            case R.id.location:
                // The location list opens only while the field is clickable, which lockFields and
                // subclasses control.
                if (mLocation.isClickable())
                    AppUtils.showVehicleLocationList(mLocation, DatabaseManager.getInstance(getActivity().getApplicationContext()).getVehiclLocations(), getActivity());
                break;
            case R.id.doc_type:
                if (scan_doc_type.isClickable())
                    AppUtils.showOptionsList(scan_doc_type, getResources().getStringArray(R.array.doc_type), getActivity());
                break;
            case R.id.scan_qr:
                // The scanner is limited to QR codes and a locked orientation. Its result comes
                // back through onActivityResult.
                FragmentIntentIntegrator integrator = new FragmentIntentIntegrator(this);
                integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                integrator.setPrompt("");
                integrator.setBeepEnabled(true);
                integrator.setOrientationLocked(true);
                integrator.setCameraId(0);
                integrator.initiateScan();
                break;
        }
    }

    /**
     * The movement the subclass filled goes on to the accident screen when the accident box is
     * ticked, to the service items when the last movement has voucher lines, else to the
     * accessories. A side without a date is stamped now.
     */
    private void showNextStep() {
        // currentOperation is 0 until a vehicle has been accepted, so Next does nothing before
        // that.
        if (currentOperation == 0 || movementOperation == null || movementInfo == null)
            return;
        // The in detail is used when present, otherwise the out detail. Only that one side gets
        // the current date and time if it has none.
        OperationInfo detail = movementInfo.getInDetail() != null ? movementInfo.getInDetail() : movementInfo.getOutDetail();
        if (detail != null && detail.getDateTime() == null)
            detail.setDateTime(AppUtils.getSelectedDateAndTime(Calendar.getInstance()));

        MovementInfo last = movementOperation.getLastMovement();
        BaseFragment next;
        // The accident box counts only while it is visible, so a ticked but hidden box is ignored.
        if (isAccident.getVisibility() == View.VISIBLE && isAccident.isChecked())
            next = AccidentDetailFragment.newInstance(currentOperation, movementOperation, movementInfo);
        else if (last != null && last.getVoucherLines() != null && last.getVoucherLines().size() > 0)
            next = ServiceItemListFragment.newInstance(currentOperation, movementOperation, movementInfo);
        else
            next = VehicleAccessoriesFragment.newInstance(currentOperation, movementOperation, movementInfo);
        // The class name is used as the tag for the added fragment.
        addFragment(next, next.getClass().getName());
    }

    /**
     * A scanned vehicle is shown and validated for this screen's movement, as a picked one is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that hold no vehicle, including unrelated request codes, go to the superclass.
        Vehicle vehicle = AppUtils.getVehicleFromQRCode(requestCode, resultCode, data);
        if (vehicle == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // setText with false fills the vehicle fields without opening their suggestion lists.
        mVehiclenumber.setText(text(vehicle.getPlateNo()), false);
        mVehicleFleet.setText(text(vehicle.getFleetCode()), false);
        mMake.setText(text(vehicle.getMake()));
        mModel.setText(text(vehicle.getModel()));
        mYear.setText(text(vehicle.getModelYear()));
        mSelectedVehicle = vehicle;

        // The mode is turned into request codes. For example, mode 12 gives movement type 2,
        // category 2, operation type -1 and check type 2. Mode 7 gives movement type 3, category
        // -1, operation type -1 and check type 1.
        int m = current_mode;
        boolean nrm = m == 5 || m == 6 || (m >= 11 && m <= 13);
        ValidateOperationRequest request = new ValidateOperationRequest();
        request.setFleetCode(vehicle.getFleetCode());
        request.setMovementTypeId(nrm ? 2 : (m == 7 || m == 8) ? 3 : 1);
        request.setMovementCategory(nrm ? 2 : -1);
        request.setOperationType(m == 9 ? 4 : (m == 3 || m == 4 || m == 14 || m == 15) ? 2 : -1);
        boolean checkIn = m == 2 || m == 3 || m == 6 || m == 8 || m == 10 || m == 12 || m == 14;
        request.setCheckType(checkIn ? 2 : 1);
        // The mode is passed as the type, so validateResponse learns which screen asked.
        validateOperation(request, m);
    }

    private void showSuggestions(final AutoCompleteTextView field) {
        // Only fields whose adapter can filter get suggestions.
        if (!(field.getAdapter() instanceof Filterable))
            return;
        ((Filterable) field.getAdapter()).getFilter().filter("suggest", new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                // Filtering finishes later, so the field is checked again. It must still have
                // focus and be attached to a window before its dropdown is shown.
                if (count > 0 && field.hasFocus() && field.getWindowToken() != null)
                    field.showDropDown();
            }
        });
    }

    /**
     * Shared by the plate and fleet fields. The flag picks which vehicle value and which field it
     * uses.
     */
    private class VehicleTextWatcher implements TextWatcher {
        private final boolean plate;

        VehicleTextWatcher(boolean plate) {
            this.plate = plate;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The comparison ignores case. With a selected plate of ABC123, typing abc123 keeps
            // the vehicle, while ABC12 clears it. With no vehicle selected, nothing is cleared.
            String value = mSelectedVehicle == null ? null : plate ? mSelectedVehicle.getPlateNo() : mSelectedVehicle.getFleetCode();
            if (value != null && !s.toString().equalsIgnoreCase(value))
                mSelectedVehicle = null;
            AutoCompleteTextView field = plate ? mVehiclenumber : mVehicleFleet;
            // Suggestions open when the text is emptied, but only for the field that has focus.
            // This keeps a clear done in code from opening a dropdown.
            if (s.length() < 1 && field != null && field.hasFocus())
                showSuggestions(field);
        }
    }

    /**
     * GONE rather than INVISIBLE, so hidden fields take no space in the layout.
     */
    private static void show(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Turns null into an empty string, so setText never shows the word null.
     */
    private static String text(String s) {
        return s == null ? "" : s;
    }

    private static String kmText(float km) {
        // Whole numbers lose their decimal part, so 1500.0 becomes "1500" while 1500.5 stays
        // "1500.5".
        return km == (long) km ? String.valueOf((long) km) : String.valueOf(km);
    }

    private String fuelText(float level) {
        String[] levels = getResources().getStringArray(R.array.fuel_levels);
        // The level is scaled by 8 and truncated to an index into fuel_levels. For example, 0.5
        // gives index 4 and 0.3 gives 2. An index outside the array gives an empty string.
        int index = (int) (level * 8);
        return index > -1 && index < levels.length ? levels[index] : "";
    }
}
