/*
 * Collects notes, customer and staff signatures and optional signatory ID attachments for a
 * vehicle movement, then submits the movement to the server. newInstance packs the mode and JSON
 * copies of the operation and movement into arguments, which onCreateView parses. onViewCreated
 * adapts labels and field visibility to current_mode. A finish tap fills an OperationInfo on a
 * worker thread and then runs saveMovement on the main thread. saveMovement queues local image
 * paths with fresh GUIDs into imagesToSync and picks a request shape and endpoint by current_mode;
 * after a successful reply, syncImages stores those images and starts ImageSyncService.
 */
package com.callalix.mcc.Fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.callalix.mcc.DataBase.DatabaseManager;
import com.callalix.mcc.Dialogs.AlertDialogFragment;
import com.callalix.mcc.Models.AccidentDto;
import com.callalix.mcc.Models.AccidentImage;
import com.callalix.mcc.Models.DeliveryVehicleResponse;
import com.callalix.mcc.Models.Document;
import com.callalix.mcc.Models.DocumentImage;
import com.callalix.mcc.Models.MarkDetail;
import com.callalix.mcc.Models.MarkImage;
import com.callalix.mcc.Models.MovementInfo;
import com.callalix.mcc.Models.OperationInfo;
import com.callalix.mcc.Network.Entities.Request.ReplacementRequest;
import com.callalix.mcc.Network.Entities.Request.SaveDeliveryRequest;
import com.callalix.mcc.Network.Entities.Request.SaveMovementRequest;
import com.callalix.mcc.Network.Entities.Response.SaveMovementResponse;
import com.callalix.mcc.Network.Entities.Response.ValidateOperationResponse;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Services.ImageSyncService;
import com.callalix.mcc.Utils.AppUtils;
import com.callalix.mcc.Utils.Util;
import com.callalix.mcc.extended.CaptureSignatureView;
import com.talsatix.crs.Activities.AttachmentActivity;
import com.talsatix.crs.Models.AppSettings;
import com.talsatix.crs.Models.CustodyMovementList;
import com.talsatix.crs.R;

import java.io.File;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment that hosts the signature and notes step; current_mode, read from arguments, drives
 * nearly every branch below.
 */
public class RANotesFragment extends BaseFragment implements View.OnClickListener {

    CaptureSignatureView customerSignatureView, staffSignatureView;
    Button finishButton, clearButton, clearButton2;
    Handler mHandler;
    /**
     * Filled only in saveMovement and read in syncImages; it is created in onViewCreated, so
     * saveMovement must not run before the view exists.
     */
    ArrayList<MarkImage> imagesToSync;
    /**
     * Set on each finish tap to either the in or the out detail of currentMovement, then written
     * from a worker thread before saveMovement runs.
     */
    OperationInfo info;
    CheckBox acceptTerms;
    EditText notes;
    TextInputLayout notesContainer;
    TextView customerSign, staffSign, attach_documents, documents_count, termsAndConditions;
    View attachment_layout;
    ScrollView mScroller;
    /**
     * Matches the result of AttachmentActivity in onActivityResult; other request codes leave the
     * attachment list untouched.
     */
    public final int DOCUMENT_REQUEST_CODE = 1011;
    /**
     * Attachments chosen on AttachmentActivity; the whole list is replaced on each OK result, and
     * each entry's URL is later used as a local file path.
     */
    ArrayList<DocumentImage> customerDocuments;

    MovementInfo currentMovement;
    ValidateOperationResponse currentOperation;
    AppSettings appSettings;
    /**
     * The operation and movement JSON are stored only when currentMovement is non-null; otherwise
     * onCreateView finds empty strings and leaves both fields null.
     */
    public static RANotesFragment newInstance(int currentMode, ValidateOperationResponse currentOperation, MovementInfo currentMovement) {
        RANotesFragment fragment = new RANotesFragment();
        Bundle args = new Bundle();
        args.putInt("current_mode", currentMode);
        if (currentMovement != null) {
            Gson gson = new GsonBuilder().create();
            args.putString("CurrentOperation",gson.toJson(currentOperation,ValidateOperationResponse.class));
            args.putString("CurrentMovementInfo",gson.toJson(currentMovement,MovementInfo.class));
        }

        fragment.setArguments(args);
        return fragment;
    }

    Gson gson;
    /**
     * Generic list type for Gson, needed so the attachment JSON round-trips as
     * ArrayList<DocumentImage> rather than a list of raw maps.
     */
    Type typeOfList;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts empty so the first trip to the attachment screen sends an empty JSON array and
        // the count label can show 0.
        customerDocuments = new ArrayList<DocumentImage>();
        gson = new GsonBuilder().create();
        typeOfList = new TypeToken<ArrayList<DocumentImage>>(){}.getType();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v= inflater.inflate(R.layout.activity_notes_ra,container,false);

        v.findViewById(R.id.appbar).setVisibility(View.GONE);
        // Defaults to mode 1 when the argument is absent, which also enables the terms checks
        // below.
        current_mode = getArguments().getInt("current_mode", 1);
        customerSignatureView = v.findViewById(R.id.capture);
        staffSignatureView = v.findViewById(R.id.capture2);
        finishButton = v.findViewById(R.id.ns_action_finish);
        clearButton = v.findViewById(R.id.ns_action_clearpaint);
        clearButton2 = v.findViewById(R.id.ns_action_clearpaint2);
        mScroller = v.findViewById(R.id.scoller);
        notes = v.findViewById(R.id.notes);
        notesContainer = v.findViewById(R.id.notes_parent);
        customerSign = v.findViewById(R.id.cust_sign);
        staffSign = v.findViewById(R.id.staff_sign);
        attach_documents = v.findViewById(R.id.attach_documents);
        documents_count = v.findViewById(R.id.attachment_count);
        attachment_layout = v.findViewById(R.id.attachment_layout);
        termsAndConditions = v.findViewById(R.id.text_terms);
        acceptTerms = v.findViewById(R.id.checkboxTerm);

        String operation_json = getArguments().getString("CurrentOperation","");
        String currentmovement = getArguments().getString("CurrentMovementInfo","");
        Gson gson = new GsonBuilder().create();
        Util.LogE("Json",currentmovement+"");
        // An empty string means the key was never stored, so parsing is skipped and the field
        // stays null.
        if(operation_json.length() > 0)
            currentOperation = gson.fromJson(operation_json, ValidateOperationResponse.class);
        if(currentmovement.length() > 0)
            currentMovement= gson.fromJson(currentmovement, MovementInfo.class);

        appSettings = AppUtils.getSettings(getActivity());
        // Terms text and checkbox appear only when the setting is on and the mode is 1; onClick
        // repeats the same condition before blocking Finish.
        if(appSettings!=null && appSettings.isEnableTermsConditionsonAgreementCheckout() &&  current_mode == 1){
            termsAndConditions.setVisibility(View.VISIBLE);
            acceptTerms.setVisibility(View.VISIBLE);
        }

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle();


        AppUtils.setText(finishButton,getlocalizeString("Finish","Finish"));
        AppUtils.setText(clearButton,getlocalizeString("Clear","Clear"));
        AppUtils.setText(clearButton2,getlocalizeString("Clear","Clear"));
        AppUtils.setText(customerSign,getlocalizeString("CustomerSign","Customer Signatures"));
        AppUtils.setText(staffSign,getlocalizeString("StaffSign","Staff Signatures"));
        AppUtils.setText(attach_documents,getlocalizeString("AttachSignatoryID","Attach Signatory ID"));
        AppUtils.setTextHint(notesContainer, getlocalizeString("Notes","Notes"));

        // In these eight modes the notes field is hidden, so the finish tap normally finds no text
        // and leaves the stored notes as they were.
        if (current_mode == 4 || current_mode == 15 || current_mode == 11
                || current_mode == 12 || current_mode == 13
                || current_mode == 14 || current_mode == 9 || current_mode == 10) {

            if (current_mode == 4 || current_mode == 15) {
                getActionBar().setTitle(getlocalizeString("Replacement", "Replacement"));
            }
            notesContainer.setVisibility(View.GONE);
        }

        finishButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        clearButton2.setOnClickListener(this);

        // Asks the scroller's ancestors not to intercept touch events, so strokes on the signature
        // views are not taken over by an outer scroll.
        mScroller.requestDisallowInterceptTouchEvent(true);
        mHandler = new Handler(Looper.getMainLooper());
        imagesToSync = new ArrayList<>();
        // Starting the timer here means a finish tap within 500 ms of the view being set up is
        // also ignored.
        mLastClickTime = SystemClock.elapsedRealtime();
        termsAndConditions.setOnClickListener(this);
        attach_documents.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ns_action_finish:
                // The terms check runs before the tap timer, so a rejected tap does not reset
                // mLastClickTime.
                if(!acceptTerms.isChecked() && appSettings != null && appSettings.isEnableTermsConditionsonAgreementCheckout() && current_mode == 1){
                    AppUtils.showMessage("Please Accept Terms & Conditions first", finishButton, Snackbar.LENGTH_SHORT);
                    return;
                }
                // ignore repeated taps within half a second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 500L) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // These seven modes write into the in detail and all others into the out detail;
                // mode 1, for example, fills getOutDetail. The mode set differs from the mark
                // selection in saveMovement, which uses only 2, 10 and 12, so mode 14 fills the in
                // detail but sends out marks.
                if (current_mode == 2 || current_mode == 3
                        || current_mode == 14
                        || current_mode == 6
                        || current_mode == 8
                        || current_mode == 10
                        || current_mode == 12) {

                    // Requires currentMovement, which exists only if newInstance received a
                    // non-null movement.
                    info = currentMovement.getInDetail();
                }else {
                    info = currentMovement.getOutDetail();
                }
                showProgress();
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Notes are set only when non-blank after trimming, but the untrimmed text
                        // is stored, so "  ok " is saved with its spaces.
                        if(notes.getText().toString().trim().length() > 0)
                            info.setNotes(""+notes.getText().toString());
                        info.setCustomerSignature(customerSignatureView.getBase64String() );
                        info.setStaffSignature(staffSignatureView.getBase64String());

                        // saveMovement touches views and enqueues a network call, so it is posted
                        // back to the main looper once the signatures are read.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                saveMovement();

                            }
                        });

                    }
                }).start();
                break;
            case R.id.ns_action_clearpaint:
                customerSignatureView.ClearCanvas();
                break;
            case R.id.ns_action_clearpaint2:
                staffSignatureView.ClearCanvas();
                break;
            case R.id.attach_documents:
                // The attachment screen receives the current list as JSON plus the label text as
                // its title, and returns the edited list through onActivityResult.
                Intent intent_doc = new Intent(getActivity(), AttachmentActivity.class);
                Gson gson = new GsonBuilder().create();
                intent_doc.putExtra("TITLE",""+attach_documents.getText().toString());
                intent_doc.putExtra("ATTACHMENTS",gson.toJson(customerDocuments,typeOfList));
                startActivityForResult(intent_doc, DOCUMENT_REQUEST_CODE);
                break;
            case R.id.text_terms:
                WebViewFragment termsFragment = WebViewFragment.newInstance("", 11);
                addFragment(termsFragment, termsFragment.getClass().getName());
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with the document request code replaces the list, and an empty
        // ATTACHMENTS string keeps the previous one.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == DOCUMENT_REQUEST_CODE) {
                String data_str = data.getStringExtra("ATTACHMENTS");
                Util.LogE("Json",""+data_str);
                Gson gson = new GsonBuilder().create();
                if(data_str.length() > 0)
                    customerDocuments = gson.fromJson(data_str, typeOfList);
            }
        }

        // The count label is refreshed after every result, including cancellations, from whichever
        // list is current.
        try {
            documents_count.setText(""+customerDocuments.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the movement list, image queue, document list and optional accident record, then
     * chooses one of seven calls by current_mode and handles the reply. Images are queued in
     * imagesToSync with GUIDs that are also the names sent to the server, so the upload service
     * can match files to records.
     */
    private void saveMovement() {
        SaveMovementRequest request = new SaveMovementRequest();
        ArrayList<MovementInfo> movements = new ArrayList<>();
        ArrayList<AccidentImage> accidentImages = new ArrayList<>();
        AccidentDto accidentDto = new AccidentDto();

        // In modes 4 and 15 the stored in-movement goes first in the list, so index 0 is that
        // movement and currentMovement becomes index 1. Its contact and ref no are copied onto
        // currentMovement, and its driver and agreement type are cleared before sending.
        if ((current_mode == 4 || current_mode == 15) && AppUtils.getMovementInfo(getActivity()) != null ) {
            MovementInfo inmovement = AppUtils.getMovementInfo(getActivity());
            inmovement.setLocalDriver(null);
            inmovement.setAgreementType(null);
            movements.add(inmovement);
            currentMovement.setContact(inmovement.getContact());
            // The contact id is copied only when currentMovement has none; a null or empty id
            // takes the id of the in-movement's contact, if one exists.
            if (currentMovement.getContactId() == null || currentMovement.getContactId().length() < 1){
                if (inmovement.getContact() != null){
                    currentMovement.setContactId(inmovement.getContact().getId() + "");
                }
            }
            currentMovement.setRefNo(inmovement.getRefNo());
            ArrayList<MarkDetail> markDetailList = inmovement.getInMarks();
            if (markDetailList != null && markDetailList.size() > 0) {
                for (int i = 0; i < markDetailList.size(); i++) {
                    MarkDetail mark = markDetailList.get(i);
                    if (mark.getImages() != null && mark.getImages().size() > 0) {
                        imagesToSync.addAll(mark.getImages());
                    }
                }
            }

        }

        ArrayList<MarkDetail> markDetailList;
        // Modes 2, 10 and 12 send in marks and every other mode sends out marks. The images of
        // each mark with any images go to the upload queue.
        if (current_mode == 2 || current_mode == 10 || current_mode == 12) {
            markDetailList = currentMovement.getInMarks();
        }else
            markDetailList = currentMovement.getOutMarks();

        if (markDetailList != null && markDetailList.size() > 0) {
            for (int i = 0; i < markDetailList.size(); i++) {
                MarkDetail mark = markDetailList.get(i);
                if (mark.getImages() != null && mark.getImages().size() > 0) {
                    imagesToSync.addAll(mark.getImages());
                }
            }
        }
        ArrayList<DocumentImage> documentList = new ArrayList<>();


        if (current_mode == 2 || current_mode == 4 || current_mode == 15){
            accidentImages.addAll(AppUtils.getAccidentImages(getActivity()));
            accidentImages.addAll(AppUtils.getPoliceReportImages(getActivity()));
            if (accidentImages.size() > 0) {
                for (int i = 0; i < accidentImages.size(); i++) {
                    AccidentImage accidentImage = accidentImages.get(i);
                    String path = accidentImage.getUrl().replace("file://", "");
                    String guid = UUID.randomUUID().toString().replace('-', '_');
                    MarkImage markImage = new MarkImage();
                    markImage.setImagePath(path);
                    markImage.setGuid(guid);
                    imagesToSync.add(markImage);

                    accidentImage.setName(guid + ".jpg");
                    accidentImage.setGuid(guid);
                    accidentImage.setUrl(null);
                }
                // In mode 2 the flag goes on currentMovement; in modes 4 and 15 it goes on the
                // in-movement at index 0, which is where the later check reads it.
                if (current_mode == 2)
                    currentMovement.setAccident(true);
                else
                    movements.get(0).setAccident(true);
            }

        }

        // Stored document images are sent only in modes 1, 4, 9 and 15. The outer index sets the
        // type, so the first stored document gives type 2 and the third gives type 4. Every image
        // in a document gets its own GUID and entry.
        if (current_mode == 1 || current_mode == 4 || current_mode == 9 || current_mode == 15){
            ArrayList<Document> documentsImages = AppUtils.getDocumentsImages(getActivity());
            if (documentsImages.size() > 0){
                for (int i = 0; i < documentsImages.size(); i++) {
                    Document doc = documentsImages.get(i);
                    for (int j = 0; j < doc.getImages().size(); j++) {
                        String guid = UUID.randomUUID().toString().replace('-', '_');
                        MarkImage markImage = new MarkImage();
                        markImage.setImagePath(doc.getImages().get(j).replace("file://", ""));
                        markImage.setGuid(guid);
                        imagesToSync.add(markImage);

                        DocumentImage documentImage = new DocumentImage();
                        documentImage.setDocumentType(i+2);
                        documentImage.setGuid(guid);
                        documentImage.setName(guid + ".jpg");
                        documentList.add(documentImage);
                    }

                }
            }
        }

        String guidPrefix= null;
        // Uses the same mode set as the mark selection, so modes 2, 10 and 12 tag attachments
        // "SignatoryID_Checkin_" and all others "SignatoryID_Checkout_".
        if (current_mode == 2 || current_mode == 10 || current_mode == 12)
            guidPrefix = "SignatoryID_Checkin_";
        else
            guidPrefix = "SignatoryID_Checkout_";

        // Each signatory attachment becomes a type 5 document named prefix + GUID + ".jpg", such
        // as "SignatoryID_Checkout_" followed by the underscored UUID. Its local path is queued
        // under the same GUID.
        if (customerDocuments != null && customerDocuments.size() > 0){
            for (DocumentImage document : customerDocuments) {
                DocumentImage documentImage = new DocumentImage();
                String guid = ""+guidPrefix + UUID.randomUUID().toString().replace('-', '_');
                documentImage.setDocumentType(5);
                documentImage.setGuid(guid);
                documentImage.setUrl(null);
                documentImage.setName(guid + ".jpg");
                documentList.add(documentImage);

                MarkImage markImage = new MarkImage();
                markImage.setImagePath(document.getUrl().replace("file://", ""));
                markImage.setGuid(guid);
                imagesToSync.add(markImage);
            }
        }
        // Documents are replaced only when something was collected, so an empty list leaves any
        // documents already on currentMovement.
        if (documentList.size() > 0) {
            currentMovement.setDocuments(documentList);
        }

        movements.add(currentMovement);

        // Accident ids come from the movement that carries the flag: currentMovement in mode 2,
        // the in-movement in modes 4 and 15.
        if (current_mode == 2){
            accidentDto.setMovementId(currentMovement.getId());
            accidentDto.setVehicleId(currentMovement.getVehicleId());
        }else if (current_mode == 4 || current_mode == 15) {
            accidentDto.setMovementId(movements.get(0).getId());
            accidentDto.setVehicleId(movements.get(0).getVehicleId());
        }

        // The accident flag is read where it was set above: index 0 is currentMovement except for
        // the in-movement of modes 4 and 15.
        if (movements.get(0).getAccident()){

            // A police report counts as present when its number is non-empty. The accident time is
            // the device's local time in 24-hour "yyyy-MM-dd HH:mm:ss" form.
            accidentDto.setDocuments(accidentImages);
            accidentDto.setInvoiceId(null);
            accidentDto.setWhosFault(AppUtils.getWhosFault(getActivity()));
            accidentDto.setPoliceReportNo(AppUtils.getPoliceReportNo(getActivity()));
            if (!AppUtils.getPoliceReportNo(getActivity()).isEmpty())
                accidentDto.setPoliceReport(true);

            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String reportDate = df.format(new Date());
            accidentDto.setAccidentDateTime(reportDate);

            request.setAccident(accidentDto);
        }

        request.setMovements(movements);

        Call<WebResponse<SaveMovementResponse>> call;
        // Replacement call: a service replacement flag on the in-movement takes precedence over a
        // permanent-vehicle flag on the out-movement. Whichever flag is moved onto the request is
        // set to null on its movement.
        if (current_mode == 4 || current_mode == 15){
            ReplacementRequest replacementRequest = new ReplacementRequest();
            MovementInfo inMovement = movements.get(0);
            if (inMovement.getServiceReplacement()){
                replacementRequest.setReplacementForService(true);
                inMovement.setServiceReplacement(null);
            }else if (currentMovement.getPermanentVehicle()){
                replacementRequest.setPermanentVehicle(true);
                currentMovement.setPermanentVehicle(null);
            }

            // Attachments are queued a second time for the in-movement, with the Checkin prefix
            // and fresh GUIDs. In modes 4 and 15 each file is therefore uploaded twice, once as a
            // Checkout document on the out-movement and once as a Checkin copy here.
            if (customerDocuments != null && customerDocuments.size() > 0){
                ArrayList<DocumentImage> _documentList = new ArrayList<>();
                int counter = 0;
                for (DocumentImage document : customerDocuments) {
                    DocumentImage documentImage = new DocumentImage();
                    String guid = "SignatoryID_Checkin_" + UUID.randomUUID().toString().replace('-', '_');
                    documentImage.setDocumentType(5);
                    documentImage.setGuid(guid);
                    documentImage.setUrl(null);
                    documentImage.setName(guid + ".jpg");
                    _documentList.add(documentImage);

                    String path = document.getUrl().replace("file://", "");
                    Util.LogE("path", guid);
                    try {
                        counter ++;
                        // Each attachment is copied to a new file named from a counter starting at
                        // 1. If creation returns null or the copy throws, the original path is
                        // queued instead.
                        File f= Util.createImageFile(""+counter);
                        File original= new File(path);

                        if(f != null){
                            Util.copy(original, f);
                            path = f.getAbsolutePath().replace("file://","");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Util.LogE("path_", path);

                    MarkImage markImage = new MarkImage();
                    markImage.setImagePath(path);
                    markImage.setGuid(guid);
                    imagesToSync.add(markImage);
                }
                if (_documentList.size() > 0) {
                    inMovement.setDocuments(_documentList);
                }
            }


            // The delivery movement id is attached only in mode 15, and only when one is stored.
            if (AppUtils.getDeliveryId(getContext()) != null && current_mode == 15){
                replacementRequest.setDeliveryMovementId(AppUtils.getDeliveryId(getContext()));
            }
            replacementRequest.setInMovement(inMovement);
            currentMovement.setAgreementId(inMovement.getAgreementId());
            // The out-movement takes the in-movement's agreement id and an empty in detail before
            // both are sent as one replacement.
            currentMovement.setInDetail(new OperationInfo());
            replacementRequest.setOutMovement(currentMovement);
            replacementRequest.setAgreementId(inMovement.getAgreementId());
            replacementRequest.setAccident(accidentDto);
            call = WebServiceFactory.getInstance().saveReplacementMovement(replacementRequest, AppUtils.getAuthToken(getActivity()));
        }else if (current_mode == 10){
            // Mode 10 sends only currentMovement as a custody record; the assembled request with
            // its accident data is not used for this call.
            SaveMovementRequest custodyRequest = new SaveMovementRequest();
            custodyRequest.setCustody(currentMovement);
            call = WebServiceFactory.getInstance().saveCustodyMovement(custodyRequest, AppUtils.getAuthToken(getActivity()));
        }else if (current_mode == 9){
            SaveMovementRequest custodyRequest = new SaveMovementRequest();
            custodyRequest.setCustody(currentMovement);

            // Closing custody in mode 9 adds the operation's last movement as the in side when the
            // operation and that movement exist.
            if (currentOperation != null && currentOperation.getLastMovement() != null){
                MovementInfo inmovement = currentOperation.getLastMovement();
                CustodyMovementList cml = new CustodyMovementList();
                cml.setInMovementId(inmovement.getId());
                cml.setInMovement(inmovement);
                custodyRequest.setCustodyList(cml);
            }
            call = WebServiceFactory.getInstance().closeCustodyMovement(custodyRequest, AppUtils.getAuthToken(getActivity()));
        }else if (current_mode == 11){

            SaveDeliveryRequest deliveryRequest = new SaveDeliveryRequest();
            // Mode 11 builds a new in detail whose notes hold the stored agreement's pickup
            // address, and ties the movement to that agreement and pickup location.
            OperationInfo info = new OperationInfo();
            info.setNotes(AppUtils.getAgreement(getContext()).getPickupLocationAddress());
            currentMovement.setRefNo(AppUtils.getAgreement(getContext()).getAgreementNo());
            currentMovement.setNrmMovAgreementId(AppUtils.getAgreement(getContext()).getId());
            currentMovement.setInDetail_GeoLocationId(AppUtils.getAgreement(getContext()).getPickupLocation().getId());
            currentMovement.setInDetail(info);
            deliveryRequest.setDelivery(currentMovement);
            call = WebServiceFactory.getInstance().createOrUpdateDelivery(deliveryRequest, AppUtils.getAuthToken(getActivity()));
        }
         else if (current_mode == 13){
            SaveDeliveryRequest deliveryRequest = new SaveDeliveryRequest();
            // Without a stored in-movement, index 0 here is currentMovement itself, so these two
            // lines set its own vehicle fields again. The in location is copied from the out
            // location.
            request.getMovements().get(0).setVehicle(currentMovement.getVehicle());
            request.getMovements().get(0).setVehicleId(currentMovement.getVehicleId());
            OperationInfo info = new OperationInfo();
            info.setNotes(AppUtils.getAgreement(getContext()).getPickupLocationAddress());
            currentMovement.setRefNo(AppUtils.getAgreement(getContext()).getAgreementNo());
            currentMovement.setAgreementId(AppUtils.getAgreement(getContext()).getId());
            currentMovement.setNrmMovAgreementId(AppUtils.getAgreement(getContext()).getId());
            currentMovement.setInDetail_GeoLocationId(AppUtils.getAgreement(getContext()).getPickupLocation().getId());
            currentMovement.setInDetail_GeoLocation(currentMovement.getOutDetail_GeoLocation());
            currentMovement.setInDetail(info);
            deliveryRequest.setDelivery(currentMovement);
            call = WebServiceFactory.getInstance().createOrUpdateDelivery(deliveryRequest, AppUtils.getAuthToken(getActivity()));
        }else if (current_mode == 12){
            // Mode 12 sends the stored open delivery response, updated with the in detail,
            // checklist, marks and completion state of currentMovement.
            DeliveryVehicleResponse deliveryVehicleResponse = AppUtils.getOpenedDeliveryResponse(getContext());
            deliveryVehicleResponse.setInDetail(currentMovement.getInDetail());
            deliveryVehicleResponse.setInCheckList(currentMovement.getInCheckList());
            deliveryVehicleResponse.setInMarks(currentMovement.getInMarks());
            deliveryVehicleResponse.setIsComplete(currentMovement.isComplete());
            call = WebServiceFactory.getInstance().closeDeliveryMovement(deliveryVehicleResponse, AppUtils.getAuthToken(getActivity()));
        }else{
            call = WebServiceFactory.getInstance().saveMovement(request, AppUtils.getAuthToken(getActivity()));
        }
        // Logs the generic request, which is the body actually sent only in the final saveMovement
        // branch.
        Log.d("an_id", gson.toJson(request));
        showProgress();
        call.enqueue(new Callback<WebResponse<SaveMovementResponse>>() {
            @Override
            public void onResponse(Call<WebResponse<SaveMovementResponse>> call, @NonNull Response<WebResponse<SaveMovementResponse>> response) {
                hideProgress();
                // A successful body runs the image sync with the accident flag read from index 0,
                // then calls emailCheckCard once for each movement id in the result.
                if (response.isSuccessful() && response.body() != null){
                    if (response.body().isSuccess()){

                        showProgress();
                        syncImages(movements.get(0).getAccident());
                        if (response.body().getResult() != null && response.body().getResult().getMovementIds() != null){
                            ArrayList<Long> movementIds = response.body().getResult().getMovementIds();
                            for (int i = 0; i < movementIds.size(); i++) {
                                emailCheckCard(movementIds.get(i).longValue());
                            }
                        }

                    }else{
                        AppUtils.showMessage(""+response.body().getError().getMessage(), finishButton, Snackbar.LENGTH_LONG);
                    }
                }else {
                    // A 401 triggers reLogin; any other HTTP failure or empty body shows a generic
                    // server error.
                    if (response.code() == 401){
                        reLogin();
                    }else {
                        AppUtils.showMessage(getlocalizeString("InternalServerError","Internal server error!"), finishButton, Snackbar.LENGTH_LONG);
                    }
                }
            }

            @Override
            public void onFailure(Call<WebResponse<SaveMovementResponse>> call, Throwable t) {
                hideProgress();
                // Every transport failure shows the time-out message, whatever the cause.
                AppUtils.showMessage(getlocalizeString("ConnectionTimeOut","Connection time out!"), finishButton, Snackbar.LENGTH_SHORT);
            }
        });
    }

    /**
     * Writes the queued images to the database off the main thread, then posts the service start
     * and navigation back to the main looper. It needs an attached activity for both the database
     * context and the service intent.
     */
    private void syncImages(final boolean accident) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Images are queued in the database only after the server has accepted the
                // movement. The upload service is started afterwards on the main thread. Accident
                // info is cleared only after a successful save of a movement flagged as accident.
                DatabaseManager.getInstance(getActivity().getApplicationContext()).addMarkImage(imagesToSync);
                if (accident)
                    AppUtils.clearAccidentInfo(getContext());

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getActivity(), ImageSyncService.class);
                        ContextCompat.startForegroundService(getActivity(), intent);
                        hideProgress();
                        // Only mode 2 with agreement closing allowed asks the user about closing
                        // the agreement. Every other mode reports success and pops all fragments.
                        if(current_mode == 2 && appSettings != null && appSettings.isCanCloseAgreement())
                           showCloseAgreementDialog();
                        else {
                            showOperationStatusMsg(true);
                            popAllFragment();

                        }
                    }
                });

            }
        }).start();

    }

    /**
     * Shows a two-button dialog after a successful save. Returns without showing anything when the
     * fragment is detached, and exceptions while showing it are only printed.
     */
    public void showCloseAgreementDialog(){
        if(getActivity()==null)
            return;

        try {
            AlertDialogFragment fragment = AlertDialogFragment
                    .newInstance(getlocalizeString("checkinttitle","Successfully Checked in"),
                            getlocalizeString("agreementclosemsg","Do you want to close agreement?"),
                            getlocalizeString("CloseAgreement","Close-Agreement"),
                            getlocalizeString("Later","Later"));
            fragment.setButtonsClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The positive button closes the agreement by the movement's ref no. Any other
                    // button reports success and pops all fragments, the same as when no dialog is
                    // shown.
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            closeAgreement(currentMovement.getRefNo());
                            break;
                        default:
                            showOperationStatusMsg(true);
                            popAllFragment();
                            break;
                    }
                }
            });

            // Committed allowing state loss, so a reply that arrives while the app is in the
            // background still leaves the question waiting for the user.
            getActivity().getSupportFragmentManager().beginTransaction().add(fragment, "confirmationAlert").commitAllowingStateLoss();



        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
