/*
 * Shows the status of one vehicle, chosen either from a plate-number search or from a scanned QR
 * code, and lets a permitted user open the status change screen. Both entry points call
 * getVehicleDetails. It clears the form, posts a VehicleStatusRequest and, on success, stores the
 * result in vehicleStatusDetails and passes it to loadVehicleDetails to fill the fields.
 * loadVehicleDetails also sets showMenu and asks the activity to rebuild its options menu, so
 * onCreateOptionsMenu adds the change-status item only for a vehicle that qualifies. Results from
 * the scanner and from the change-status screen come back through onActivityResult, which reloads
 * the vehicle by the same path.
 */
package com.talsatix.crs.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.callalix.mcc.Fragments.BaseFragment;
import com.callalix.mcc.Fragments.FragmentIntentIntegrator;
import com.callalix.mcc.Models.DocumentImage;
import com.callalix.mcc.Models.Vehicle;
import com.callalix.mcc.Models.VehicleModel;
import com.callalix.mcc.Network.APIError;
import com.callalix.mcc.Network.Entities.Request.VehicleStatusRequest;
import com.callalix.mcc.Network.ErrorUtils;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.callalix.mcc.Utils.Util;
import com.talsatix.crs.Activities.AttachmentActivity;
import com.talsatix.crs.Activities.ChangeVehicleStatusActivity;
import com.talsatix.crs.Adapters.VehiclesSearchAdapter;
import com.talsatix.crs.Models.AppSettings;
import com.talsatix.crs.Models.VehicleDetails;
import com.talsatix.crs.Models.VehicleStatusDetails;
import com.talsatix.crs.R;

import java.lang.reflect.Type;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link VehicleStatusFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class VehicleStatusFragment extends BaseFragment implements View.OnClickListener{


    /**
     * Read once in onCreate; its isCanChangeVehicleStatus flag is one of the conditions for
     * showing the change-status menu item.
     */
    AppSettings appSettings;

    TextInputLayout plateNoContainer;
    /**
     * Autocomplete field backed by VehiclesSearchAdapter; picking a suggestion loads that vehicle.
     */
    AutoCompleteTextView plateNo;

    TextInputLayout status;
    TextInputLayout fleetType;
    TextInputLayout ownership;
    TextInputLayout purchaseDate;
    TextInputLayout nextRegDate;
    TextInputLayout nextInsuranceDate;
    TextInputLayout contact;
    TextInputLayout agreementNo;
    TextInputLayout location;
    TextInputLayout make;
    TextInputLayout model;
    TextInputLayout startDate;

    Button changeStatus;
    /**
     * Hidden until the loaded vehicle has at least one document image; a click opens the
     * attachment viewer.
     */
    View attachmentView;

    /**
     * Last successful result, null until the first response arrives; the menu action and the
     * attachment click read it. resetDetails does not clear it, so it keeps the previous vehicle
     * until the next success.
     */
    VehicleStatusDetails vehicleStatusDetails;

    /**
     * Checked in onActivityResult, next to the scanner's IntentIntegrator.REQUEST_CODE, to tell
     * the two returning screens apart.
     */
    public static final int REQUEST_CODE_CHANGE_STATUS = 222;
    /**
     * Set by loadVehicleDetails and cleared by resetDetails; onCreateOptionsMenu reads it after
     * invalidateOptionsMenu is called.
     */
    boolean showMenu = false;

    public VehicleStatusFragment() {
        // Required empty public constructor
    }

    /**
     * The fragment takes no arguments, so the bundle is empty.
     */
    public static VehicleStatusFragment newInstance() {
        VehicleStatusFragment fragment = new VehicleStatusFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appSettings=AppUtils.getSettings(getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_vehicle_status, container, false);
        plateNoContainer = view.findViewById(R.id.vehicle_number_container);
        plateNo = view.findViewById(R.id.vehicle_number);
        status = view.findViewById(R.id.status_container);
        fleetType = view.findViewById(R.id.fleet_type_container);
        ownership = view.findViewById(R.id.ownership_container);
        purchaseDate = view.findViewById(R.id.purchase_date_container);
        nextRegDate = view.findViewById(R.id.registration_date_container);
        nextInsuranceDate = view.findViewById(R.id.insurance_date_container);
        contact = view.findViewById(R.id.contact_container);
        agreementNo = view.findViewById(R.id.agreement_no_container);
        changeStatus = view.findViewById(R.id.change_status);
        make = view.findViewById(R.id.make_container);
        model = view.findViewById(R.id.model_container);
        startDate = view.findViewById(R.id.agreement_date_container);
        location = view.findViewById(R.id.branch_container);
        attachmentView = view.findViewById(R.id.document);
        // Lets a long driver or customer name wrap over several lines.
        contact.getEditText().setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each label comes from getlocalizeString with a key and an English fallback text.
        getActivity().setTitle(getlocalizeString("VehicleStatus","Vehicle Status"));
        AppUtils.setTextHint(plateNoContainer,getlocalizeString("SearchVehiclePlate","Search Vehicle by Plate No"));
        AppUtils.setTextHint(make,getlocalizeString("Make","Make"));
        AppUtils.setTextHint(model,getlocalizeString("Model","Model"));
        AppUtils.setTextHint(status,getlocalizeString("Status","Status"));
        AppUtils.setTextHint(fleetType,getlocalizeString("FleetType","Fleet Type"));
        AppUtils.setTextHint(ownership,getlocalizeString("Ownership","Ownership"));
        AppUtils.setTextHint(purchaseDate,getlocalizeString("PurchaseDate","Purchase Date"));
        AppUtils.setTextHint(nextRegDate,getlocalizeString("NextRegistrationDate","Next Registration Date"));
        AppUtils.setTextHint(nextInsuranceDate,getlocalizeString("NextInsuranceDate","Next Insurance Date"));
        AppUtils.setTextHint(location,getlocalizeString("Location","Branch"));
        AppUtils.setTextHint(contact,getlocalizeString("CurrentDriver","Current Driver"));
        AppUtils.setTextHint(agreementNo,getlocalizeString("AgreementNo","Agreement #"));
        AppUtils.setTextHint(startDate,getlocalizeString("FromDate","From Date"));

        view.findViewById(R.id.qrcode).setOnClickListener(this);
        attachmentView.setOnClickListener(this);

        plateNo.setAdapter(new VehiclesSearchAdapter(getActivity(),true,plateNo));
        plateNo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Looks up the vehicle by list position and passes false, so the request uses the
                // vehicle id rather than a fleet code.
                Vehicle vehicle=((VehiclesSearchAdapter)adapterView.getAdapter()).getVehicleAt(i);
                if(plateNo.hasFocus()){
                    AppUtils.hideKeyboardFrom(getActivity(),plateNo);
                }
                getVehicleDetails(vehicle,false);
            }
        });

        // Attachments stay hidden until loadVehicleDetails finds document images.
        attachmentView.setVisibility(View.GONE);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    /**
     * Runs again after each invalidateOptionsMenu call; when showMenu is false nothing is
     * inflated, so the change-status item disappears.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater menuInflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if(showMenu){
            menuInflater.inflate(R.menu.menu_change_status_item, menu);
        }
        super.onCreateOptionsMenu(menu,menuInflater);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_change_status:
                // Sends the vehicle part of the last result to the change screen as JSON under
                // "VEHICLE". The item is inflated only after loadVehicleDetails set showMenu for a
                // non-null result, so vehicleStatusDetails is set when this runs.
                Intent intent=new Intent(getActivity(), ChangeVehicleStatusActivity.class);
                intent.putExtra("VEHICLE",new GsonBuilder().create().toJson(vehicleStatusDetails.getVehicle(), VehicleDetails.class));
                startActivityForResult(intent,REQUEST_CODE_CHANGE_STATUS);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing when the result or its vehicle is null, so the form stays as resetDetails left
     * it and the menu stays hidden. Each field is written only when its value is present; the rest
     * keep the empty text from resetDetails.
     */
    private void loadVehicleDetails(VehicleStatusDetails vehicleStatusDetails){
        if(vehicleStatusDetails!=null&&vehicleStatusDetails.getVehicle()!=null){

            VehicleDetails vehicle=vehicleStatusDetails.getVehicle();

            if(vehicle.getModel()!=null){
                VehicleModel carModel=vehicle.getModel();
                make.getEditText().setText(carModel.getMake()+"");
                model.getEditText().setText(carModel.getName()+"");
            }

            if(vehicle.getStatus()!=null){
                status.getEditText().setText(vehicle.getStatus());
            }

            if(vehicle.getVehicleType()!=null){
                fleetType.getEditText().setText(vehicle.getVehicleType());
            }

            if(vehicle.getOwnership()!=null){
                ownership.getEditText().setText(vehicle.getOwnership());
            }

            // Dates are written through Util.getDatetime with the "yyyy-MM-dd" pattern; an empty
            // string is skipped and the field stays blank.
            if(vehicle.getPurchaseDate()!=null&&vehicle.getPurchaseDate().length()>0){
                purchaseDate.getEditText().setText(""+ Util.getDatetime(vehicle.getPurchaseDate(),"yyyy-MM-dd"));
            }

            if(vehicle.getNextRegistrationDate()!=null&&vehicle.getNextRegistrationDate().length()>0){
                nextRegDate.getEditText().setText(""+Util.getDatetime(vehicle.getNextRegistrationDate(),"yyyy-MM-dd"));
            }

            if(vehicle.getNextInsuranceDate()!=null&&vehicle.getNextInsuranceDate().length()>0){
                nextInsuranceDate.getEditText().setText(""+Util.getDatetime(vehicle.getNextInsuranceDate(),"yyyy-MM-dd"));
            }

            if(vehicle.getLocation()!=null){
                location.getEditText().setText(vehicle.getLocation().getName()+"");
            }


            if(vehicleStatusDetails.getContactName()!=null){
                contact.getEditText().setText(""+vehicleStatusDetails.getContactName());
            }


            if(vehicleStatusDetails.getMovementNo()!=null){
                agreementNo.getEditText().setText(""+vehicleStatusDetails.getMovementNo());
            }


            if(vehicleStatusDetails.getStartDate()!=null&&vehicleStatusDetails.getStartDate().length()>0){
                startDate.getEditText().setText(""+Util.getDatetime(vehicleStatusDetails.getStartDate(),"yyyy-MM-dd"));
            }


            // Made visible again first because an earlier load with movement type 0 may have
            // hidden them.
            contact.setVisibility(View.VISIBLE);
            agreementNo.setVisibility(View.VISIBLE);
            startDate.setVisibility(View.VISIBLE);

            // Movement type picks the labels. Type 1 uses customer, agreement number and from-date
            // hints. Type 2 uses driver, movement number and out-date. Type 3 uses supplier,
            // movement number and out-date. Type 0 hides all three fields. Any other value keeps
            // whichever hints were set last, either in onViewCreated or by an earlier load.
            if(vehicleStatusDetails.getMovementTypeId()==1){

                AppUtils.setTextHint(contact,getlocalizeString("Customer","Current Customer"));
                AppUtils.setTextHint(agreementNo,getlocalizeString("AgreementNo","Agreement #"));
                AppUtils.setTextHint(startDate,getlocalizeString("FromDate","From Date"));

            }else if(vehicleStatusDetails.getMovementTypeId()==2){

                AppUtils.setTextHint(contact,getlocalizeString("CurrentDriver","Current Driver"));
                AppUtils.setTextHint(agreementNo,getlocalizeString("MovementNo","Movement #"));
                AppUtils.setTextHint(startDate,getlocalizeString("OutDate","Out Date"));


            }else if(vehicleStatusDetails.getMovementTypeId()==3){

                AppUtils.setTextHint(contact,getlocalizeString("Supplier","Current Supplier"));
                AppUtils.setTextHint(agreementNo,getlocalizeString("MovementNo","Movement #"));
                AppUtils.setTextHint(startDate,getlocalizeString("OutDate","Out Date"));

            }else if(vehicleStatusDetails.getMovementTypeId()==0){
                contact.setVisibility(View.GONE);
                agreementNo.setVisibility(View.GONE);
                startDate.setVisibility(View.GONE);
            }


            // Uses the same non-empty check as onClick, so the button is visible only when a click
            // on it would open the viewer.
            if(vehicle.getDocumentImages()!=null&&vehicle.getDocumentImages().size()>0){
                attachmentView.setVisibility(View.VISIBLE);
            }else{
                attachmentView.setVisibility(View.GONE);
            }

            // The item needs the permission, a status id ending in "IDL" (which already rules out
            // one ending in "DFL") and a sub status other than 8. For example, a status id of
            // "XIDL" with sub status 3 and the permission set gives true, while "XDFL" gives
            // false.
            if(appSettings.isCanChangeVehicleStatus()&&
                    !vehicle.getStatusId().endsWith("DFL")
                    &&vehicle.getStatusId().endsWith("IDL")
                    &&vehicle.getSubStatus()!=8){
                showMenu=true;
            }else{
                showMenu=false;
            }

            // Rebuilds the menu so onCreateOptionsMenu sees the new showMenu value.
            getActivity().invalidateOptionsMenu();

        }
    }

    /**
     * Clears the displayed values but keeps the plate field text, the movement hints, the field
     * visibility and vehicleStatusDetails. It also hides the attachment button and the menu item.
     */
    private void resetDetails(){
        status.getEditText().setText("");
        fleetType.getEditText().setText("");
        ownership.getEditText().setText("");
        purchaseDate.getEditText().setText("");
        nextRegDate.getEditText().setText("");
        nextInsuranceDate.getEditText().setText("");
        contact.getEditText().setText("");
        agreementNo.getEditText().setText("");
        location.getEditText().setText("");
        startDate.getEditText().setText("");
        make.getEditText().setText("");
        model.getEditText().setText("");

        showMenu=false;

        attachmentView.setVisibility(View.GONE);

        getActivity().invalidateOptionsMenu();
    }

    /*
    *
    * PAYLOAD:VehicleStatusRequest
    * RESPONSE:WebResponse<VehicleStatusDetails>
    *
    * */
    private void getVehicleDetails(Vehicle vehicle,boolean isQRCode) {

        // Clearing first means the previous vehicle's data is not shown while the new request runs
        // or after it fails.
        resetDetails();

        showProgress();

        VehicleStatusRequest vehicleStatusRequest = new VehicleStatusRequest();

        // A scanned fleet code string is parsed with Long.parseLong. For a list pick, the int id
        // is turned into text and back, so id 42 becomes 42L.
        if(isQRCode){
            vehicleStatusRequest.setFleetCode(Long.parseLong(vehicle.getFleetCode()));
        }else{
            vehicleStatusRequest.setVehicleId(Long.parseLong(vehicle.getId() + ""));
        }


        // The auth token goes with the request, and the callback runs when the call completes.
        WebServiceFactory.getInstance().getVehicleStatus(vehicleStatusRequest, AppUtils.getAuthToken(getActivity()))
                .enqueue(new Callback<WebResponse<VehicleStatusDetails>>() {
                    @Override
                    public void onResponse(Call<WebResponse<VehicleStatusDetails>> call, Response<WebResponse<VehicleStatusDetails>> response) {
                        // The progress indicator is hidden before branching, so every response
                        // outcome dismisses it, even after the user has left the screen.
                        hideProgress();
                        // Stops here if the fragment has been detached, since the code below needs
                        // the activity.
                        if (getActivity() == null)
                            return;

                        if (response.isSuccessful() && response.body() != null) {
                            // An HTTP success with a body can still report failure; the body's
                            // error message is then shown as a toast.
                            if (response.body().isSuccess()) {
                                vehicleStatusDetails = response.body().getResult();
                                loadVehicleDetails(vehicleStatusDetails);
                            } else {
                                AppUtils.showToastMessage("" + response.body().getError().getMessage(), getActivity());
                            }
                        } else {
                            // For a non-success status or an empty body, ErrorUtils parses the
                            // error from the response. Its message is used when present; otherwise
                            // the localized internal-server-error text is shown.
                            String defaultError = AppUtils.getLocalizeString(getActivity(), "InternalServerError", "Internal server error!");

                            APIError error = ErrorUtils.parseError(response);
                            String message = error != null && error.message() != null ? error.message() : defaultError;
                            AppUtils.showToastMessage("" + message, getActivity());
                        }

                    }

                    @Override
                    public void onFailure(Call<WebResponse<VehicleStatusDetails>> call, Throwable t) {
                        // On a network or conversion failure the stack trace is printed and the
                        // progress indicator hidden, with no message to the user; the form stays
                        // cleared.
                        t.printStackTrace();
                        hideProgress();
                    }
                });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.document:
                // Opens the viewer only when a result is loaded and has images.
                if(vehicleStatusDetails!=null){
                    // TypeToken supplies the generic ArrayList<DocumentImage> type, so Gson
                    // serializes the list elements as DocumentImage.
                    Type collectionType = new TypeToken<ArrayList<DocumentImage>>(){}.getType();
                    VehicleDetails vehicleDetails=vehicleStatusDetails.getVehicle();
                    if(vehicleDetails!=null&&vehicleDetails.getDocumentImages()!=null&&vehicleDetails.getDocumentImages().size()>0){
                        Intent intent=new Intent(getActivity(), AttachmentActivity.class);
                        Gson gson=new GsonBuilder().create();
                        intent.putExtra("TITLE","Vehicle Attachments");
                        intent.putExtra("ATTACHMENTS",gson.toJson(vehicleDetails.getDocumentImages(),collectionType));
                        // The viewer opens read-only under a fixed title.
                        intent.putExtra("IsReadOnly",true);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.qrcode:
                //Scan QR Code Now
                if (plateNo.hasFocus()) {
                    AppUtils.hideKeyboardFrom(getActivity(), plateNo);
                }
                scanQrCOdeNow();
                break;
        }
    }

    /**
     * Limits the scanner to QR codes, with an empty prompt, a beep, locked orientation and camera
     * id 0. FragmentIntentIntegrator is given this fragment, so the result arrives in this
     * fragment's onActivityResult under IntentIntegrator.REQUEST_CODE.
     */
    public void scanQrCOdeNow() {
        FragmentIntentIntegrator intentIntegrator = new FragmentIntentIntegrator(this);
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        intentIntegrator.setPrompt("");
        intentIntegrator.setBeepEnabled(true);
        intentIntegrator.setOrientationLocked(true);
        intentIntegrator.setCameraId(0);
        intentIntegrator.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result from either screen is ignored, and the form keeps its current
        // content.
        if(resultCode== Activity.RESULT_OK){
            if(requestCode==REQUEST_CODE_CHANGE_STATUS){
                if(data!=null){
                    // A missing extra gives 0, and a request with id 0 is still sent. The long is
                    // cast to int to build a Vehicle that has only its id set, so the reload shows
                    // the status after the change.
                    long vehicleId=data.getLongExtra("VEHICLE_ID",0);
                    Util.LogE("Vehicle Id",""+vehicleId);
                    Vehicle vehicle=new Vehicle();
                    vehicle.setId((int)vehicleId);
                    getVehicleDetails(vehicle,false);
                }
            }else if(requestCode==IntentIntegrator.REQUEST_CODE){
                try {

                    // Both the scanned text and its format name must be non-null before the text
                    // is used.
                    IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

                    if(scanningResult!=null){
                        if(scanningResult.getContents()!=null&&scanningResult.getFormatName()!=null){
                            String scanContent = scanningResult.getContents();
                            Util.LogE("BARCODE", scanContent+"");

                            // A null from parseQRCode means the text was not recognized, and
                            // nothing further happens. Otherwise the plate is put in the search
                            // field and the lookup uses the fleet code.
                            Vehicle vehicle= AppUtils.parseQRCode(scanContent);
                            if(vehicle!=null){
                                plateNo.setText(""+vehicle.getPlateNo());
                                getVehicleDetails(vehicle,true);
                            }

                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // A fleet code that is not a number fails before the request is sent, so the
                    // progress indicator shown for it is hidden here.
                    hideProgress();
                    AppUtils.showToastMessage(getlocalizeString("ValidationError", "Validation Error"), getActivity());
                }
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Hides the keyboard, then leaves the back handling to BaseFragment and returns its
        // answer.
        Util.hideKeyboard(getActivity());
        return super.onBackPressed();
    }
}
