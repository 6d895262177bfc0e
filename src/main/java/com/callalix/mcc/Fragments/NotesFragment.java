/*
 * Collects a signature and optional notes to finish a vehicle movement, then sends the movement to
 * the server and queues its images for upload. newInstance stores the mode and JSON copies of the
 * operation and movement in the arguments, and onCreateView reads them back. On Finish, a
 * background thread writes the notes and signature onto the movement's in- or out-detail, and the
 * main thread then calls saveNRMMovement. That method gathers mark, document and accident images
 * into imagesToSync, picks an endpoint by mode, and on success calls syncImages, which stores the
 * images, starts ImageSyncService and closes the screens.
 */
package com.callalix.mcc.Fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.callalix.mcc.DataBase.DatabaseManager;
import com.callalix.mcc.Models.AccidentDto;
import com.callalix.mcc.Models.AccidentImage;
import com.callalix.mcc.Models.Document;
import com.callalix.mcc.Models.DocumentImage;
import com.callalix.mcc.Models.MarkDetail;
import com.callalix.mcc.Models.MarkImage;
import com.callalix.mcc.Models.MovementInfo;
import com.callalix.mcc.Models.OperationInfo;
import com.callalix.mcc.Network.Entities.Request.NRMMovementRequest;
import com.callalix.mcc.Network.Entities.Request.SaveMovementRequest;
import com.callalix.mcc.Network.Entities.Request.WorkshopMovementRequest;
import com.callalix.mcc.Network.Entities.Response.SaveMovementResponse;
import com.callalix.mcc.Network.Entities.Response.ValidateOperationResponse;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Services.ImageSyncService;
import com.callalix.mcc.Utils.AppUtils;
import com.callalix.mcc.Utils.Util;
import com.callalix.mcc.extended.CaptureSignatureView;
import com.talsatix.crs.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotesFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Drawing view whose content is read as a Base64 string and stored as the staff or customer
     * signature.
     */
    CaptureSignatureView capt;
    Button finishButton, clearButton;
    EditText notes;
    TextInputLayout notesContainer;
    MovementInfo currentMovement;
    ValidateOperationResponse currentOperation;
    /**
     * Main-looper handler that the background threads use to get back to the UI thread.
     */
    Handler mHandler;
    /**
     * The movement detail that receives the notes and signature, chosen again on each Finish
     * click.
     */
    OperationInfo info;
    /**
     * Local image files to upload, rebuilt on each save and handed to the database in syncImages.
     */
    ArrayList<MarkImage> imagesToSync;
    TextView staffSign;

    public static NotesFragment newInstance(int mode, ValidateOperationResponse currentOperation, MovementInfo currentMovement) {
        NotesFragment fragment = new NotesFragment();
        Bundle args = new Bundle();
        args.putInt("current_mode", mode);
        // Both JSON strings are stored only when a movement is given, so without one both fields
        // stay null after onCreateView.
        if (currentMovement != null) {
            Gson gson = new GsonBuilder().create();
            args.putString("CurrentOperation", gson.toJson(currentOperation, ValidateOperationResponse.class));
            args.putString("CurrentMovementInfo", gson.toJson(currentMovement, MovementInfo.class));
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_notes, container, false);
        view.findViewById(R.id.appbar).setVisibility(View.GONE);
        // Falls back to mode 1 when no mode argument is present.
        current_mode = getArguments().getInt("current_mode", 1);
        capt = view.findViewById(R.id.capture);
        finishButton = view.findViewById(R.id.ns_action_finish);
        clearButton = view.findViewById(R.id.ns_action_clearpaint);
        notes = view.findViewById(R.id.notes);
        notesContainer = view.findViewById(R.id.notes_parent);
        staffSign = view.findViewById(R.id.staff_sign);

        String json_op = getArguments().getString("CurrentOperation", "");
        String json_movement = getArguments().getString("CurrentMovementInfo", "");

        Gson gson = new GsonBuilder().create();
        Util.LogE("Json", json_movement + "");
        Util.LogE("Json", json_op + "");
        // An empty string means the argument was never stored, so the field keeps its null value.
        if (json_op.length() > 0)
            currentOperation = gson.fromJson(json_op, ValidateOperationResponse.class);
        if (json_movement.length() > 0)
            currentMovement = gson.fromJson(json_movement, MovementInfo.class);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle();
        AppUtils.setText(finishButton, getlocalizeString("Finish", "Finish"));
        AppUtils.setText(clearButton, getlocalizeString("Clear", "Clear"));

        // Movement subtype 6 switches the label to customer signatures, and the same test in
        // onClick decides which signature field gets the capture.
        if (currentMovement != null && currentMovement.getMovementSubType() == 6)
            AppUtils.setText(staffSign, getlocalizeString("CustomerSign", "Customer Signatures"));
        else
            AppUtils.setText(staffSign, getlocalizeString("StaffSign", "Staff Signatures"));

        AppUtils.setTextHint(notesContainer, getlocalizeString("Notes", "Notes"));
        // The notes field is hidden, but its text is still read on Finish.
        notesContainer.setVisibility(View.GONE);
        finishButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);

        mHandler = new Handler(Looper.getMainLooper());
        imagesToSync = new ArrayList<>();

        // Starting the click clock here means a Finish tap within 1000 ms of the view being
        // created is ignored as well.
        mLastClickTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ns_action_clearpaint:
                capt.ClearCanvas();
                break;
            case R.id.ns_action_finish:
                // mis-clicking prevention, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // Modes 2, 3, 14, 6 and 8 write to the in-detail and every other mode writes to
                // the out-detail, so mode 5 or 7 fills the out-detail and mode 6 fills the
                // in-detail.
                if(current_mode == 2 || current_mode == 3 || current_mode == 14 || current_mode == 6 || current_mode == 8)
                    info = currentMovement.getInDetail();
                else
                    info = currentMovement.getOutDetail();

                showProgress();
                // The signature encoding runs off the main thread, and saveNRMMovement is posted
                // back because it shows progress and starts the network call.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Blank or whitespace-only notes leave the detail's existing notes
                        // unchanged, while any other text is stored untrimmed.
                        if (notes.getText().toString().trim().length() > 0)
                            info.setNotes(notes.getText().toString() + "");

                        if (currentMovement != null && currentMovement.getMovementSubType() == 6)
                            info.setCustomerSignature(capt.getBase64String());
                        else
                            info.setStaffSignature(capt.getBase64String());

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                saveNRMMovement();
                            }
                        });
                    }
                }).start();
                break;
        }
    }

    /**
     * Builds the same image list as saveNRMMovement without accident images, and sends the whole
     * movement as a one-item SaveMovementRequest; on success it also goes on to syncImages.
     */
    private void saveMovement() {
        SaveMovementRequest request = new SaveMovementRequest();
        ArrayList<MovementInfo> infos = new ArrayList<>();
        ArrayList<MarkDetail> markDetails;
        imagesToSync.clear();

        // Only modes 6 and 8 read the in-marks; every other mode, including 2, 3 and 14, reads the
        // out-marks.
        if (current_mode == 6 || current_mode == 8)
            markDetails = currentMovement.getInMarks();
        else
            markDetails = currentMovement.getOutMarks();
        // loop throw images exists on marks
        if (markDetails != null && markDetails.size() > 0) {
            for (int i = 0; i < markDetails.size(); i++) {
                MarkDetail detail = markDetails.get(i);
                if (detail.getImages() != null && detail.getImages().size() > 0)
                    imagesToSync.addAll(detail.getImages());
            }
        }
        // loop throw images exists on documents
        if (current_mode == 5 || current_mode == 7) {
            // Each document file gets a fresh GUID with dashes turned into underscores, and that
            // GUID links the local upload entry to the DocumentImage record named GUID.jpg.
            ArrayList<Document> docs = AppUtils.getDocumentsImages(getActivity());
            ArrayList<DocumentImage> documentImages = new ArrayList<>();
            if (docs.size() > 0) {
                for (int i = 0; i < docs.size(); i++) {
                    Document doc = docs.get(i);
                    for (int x = 0; x < doc.getImages().size(); x++) {
                        String uid = UUID.randomUUID().toString().replace('-', '_');
                        MarkImage markImage = new MarkImage();
                        markImage.setImagePath(doc.getImages().get(x).replace("file://", ""));
                        markImage.setGuid(uid);
                        imagesToSync.add(markImage);

                        // For sync document images ui.
                        DocumentImage documentImage = new DocumentImage();
                        // The document type comes from the list position, so the first stored
                        // document is type 2 and the third is type 4.
                        documentImage.setDocumentType(i + 2);
                        documentImage.setGuid(uid);
                        documentImage.setName(uid + ".jpg");
                        documentImages.add(documentImage);
                    }
                }
            }
            // The movement's documents are replaced only when at least one image was found;
            // otherwise any list it already has is kept.
            if (documentImages.size() > 0)
                currentMovement.setDocuments(documentImages);
        }

        infos.add(currentMovement);
        request.setMovements(infos);
        Call<WebResponse<SaveMovementResponse>> call = WebServiceFactory
                .getInstance().saveMovement(request, AppUtils.getAuthToken(getActivity()));
        showProgress();
        call.enqueue(new Callback<WebResponse<SaveMovementResponse>>() {
            @Override
            public void onResponse(Call<WebResponse<SaveMovementResponse>> call, Response<WebResponse<SaveMovementResponse>> response) {
                hideProgress();

                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().isSuccess()) {
                        // Progress is shown again right after being hidden, and it stays up until
                        // the task posted by syncImages hides it.
                        showProgress();
                        syncImages();
                    } else {
                        AppUtils.showMessage("" + response.body().getError().getMessage(), finishButton, Snackbar.LENGTH_LONG);
                    }
                } else if (response.code() == 401) {
                    reLogin();
                } else {
                    AppUtils.showMessage(getlocalizeString("InternalServerError", "Internal server error!"), finishButton, Snackbar.LENGTH_LONG);
                }
            }

            @Override
            public void onFailure(Call<WebResponse<SaveMovementResponse>> call, Throwable t) {
                hideProgress();
                AppUtils.showMessage(getlocalizeString("ConnectionTimeOut", "Connection time out!"), finishButton, Snackbar.LENGTH_SHORT);
            }

        });
    }

    /**
     * Chooses the endpoint by mode: 5 saves and 6 closes an NRM movement, 7 saves a workshop
     * movement, and any other mode, for example 8, closes a workshop movement.
     */
    private void saveNRMMovement() {
        ArrayList<AccidentImage> accImages = new ArrayList<>();
        AccidentDto accidentDto = new AccidentDto();
        ArrayList<MarkDetail> markDetails;
        // The images are collected anew on every try, so a retry after a failed save queues
        // each image once.
        imagesToSync.clear();

        // The mark list follows the same rule as in saveMovement: modes 6 and 8 use the in-marks
        // and all others use the out-marks.
        if (current_mode == 6 || current_mode == 8)
            markDetails = currentMovement.getInMarks();
        else
            markDetails = currentMovement.getOutMarks();
        // loop through images exists on marks
        if (markDetails != null && markDetails.size() > 0) {
            for (int i = 0; i < markDetails.size(); i++) {
                MarkDetail detail = markDetails.get(i);
                if (detail.getImages() != null && detail.getImages().size() > 0)
                    imagesToSync.addAll(detail.getImages());
            }
        }
        // loop through images exists on documents
        if (current_mode == 5 || current_mode == 7) {
            // Document images are handled the same way as in saveMovement, each pairing a
            // MarkImage and a DocumentImage through one GUID.
            ArrayList<Document> docs = AppUtils.getDocumentsImages(getActivity());
            ArrayList<DocumentImage> documentImages = new ArrayList<>();
            if (docs.size() > 0) {
                for (int i = 0; i < docs.size(); i++) {
                    Document doc = docs.get(i);
                    for (int x = 0; x < doc.getImages().size(); x++) {
                        String uid = UUID.randomUUID().toString().replace('-', '_');
                        MarkImage markImage = new MarkImage();
                        markImage.setImagePath(doc.getImages().get(x).replace("file://", ""));
                        markImage.setGuid(uid);
                        imagesToSync.add(markImage);
                        // For sync document images ui.
                        DocumentImage documentImage = new DocumentImage();
                        documentImage.setDocumentType(i + 2);
                        documentImage.setGuid(uid);
                        documentImage.setName(uid + ".jpg");
                        documentImages.add(documentImage);
                    }
                }
            }
            if (documentImages.size() > 0)
                currentMovement.setDocuments(documentImages);
        }
        // loop through images exists on accident documents
        if (current_mode == 3 || current_mode == 14 || current_mode == 6) {
            accImages.addAll(AppUtils.getAccidentImages(getActivity()));
            accImages.addAll(AppUtils.getPoliceReportImages(getActivity()));
            if (accImages.size() > 0) {
                for (AccidentImage accidentImage : accImages) {
                    // Each accident image's local path goes into the upload queue, and its url is
                    // then set to null so the record sent to the server carries only the
                    // GUID-based name.
                    String pathImg = accidentImage.getUrl().replace("file://", "");
                    String uid = UUID.randomUUID().toString().replace('-', '_');
                    MarkImage markImage = new MarkImage();
                    markImage.setImagePath(pathImg);
                    markImage.setGuid(uid);
                    imagesToSync.add(markImage);

                    accidentImage.setName(uid + ".jpg");
                    accidentImage.setGuid(uid);
                    accidentImage.setUrl(null);
                }
                // The flag is set only when at least one image exists; otherwise it keeps the
                // value the movement arrived with.
                currentMovement.setAccident(true);
            }
        }
        showProgress();
        Call<WebResponse<ResponseBody>> call;
        // Mode 5 and mode 6 use an NRMMovementRequest, and every other mode uses a
        // WorkshopMovementRequest.
        if (current_mode == 5 || current_mode == 6) {
            NRMMovementRequest request = new NRMMovementRequest(currentMovement);
            if (current_mode == 5)
                call = WebServiceFactory.getInstance().saveNRMMovement(request, AppUtils.getAuthToken(getActivity()));
            else {
                // Accident info
                if (currentMovement.getAccident()) {
                    accidentDto.setMovementId(currentMovement.getId());
                    accidentDto.setVehicleId(currentMovement.getVehicleId());
                    accidentDto.setDocuments(accImages);
                    accidentDto.setInvoiceId(null);
                    accidentDto.setWhosFault(AppUtils.getWhosFault(getActivity()));
                    accidentDto.setPoliceReportNo(AppUtils.getPoliceReportNo(getActivity()));
                    // The police-report flag is set only when a report number is stored; an empty
                    // number leaves the DTO's default.
                    if (!AppUtils.getPoliceReportNo(getActivity()).isEmpty())
                        accidentDto.setPoliceReport(true);
                    // The accident time is the device's local time at sending, formatted with a
                    // 24-hour clock as year-month-day hours:minutes:seconds.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String accidentDate = formatter.format(new Date());
                    accidentDto.setAccidentDateTime(accidentDate);
                    request.setAccident(accidentDto);
                }

                call = WebServiceFactory.getInstance().closeNRMMovement(request, AppUtils.getAuthToken(getActivity()));
            }
        } else {
            WorkshopMovementRequest request = new WorkshopMovementRequest(currentMovement);
            if (current_mode == 7)
                call = WebServiceFactory.getInstance().saveWorkshopMovement(request, AppUtils.getAuthToken(getActivity()));
            else
                call = WebServiceFactory.getInstance().closeWorkshopMovement(request, AppUtils.getAuthToken(getActivity()));
        }
        call.enqueue(new Callback<WebResponse<ResponseBody>>() {
            @Override
            public void onResponse(Call<WebResponse<ResponseBody>> call, Response<WebResponse<ResponseBody>> response) {
                hideProgress();

                // A 2xx with isSuccess false shows the server's message, 401 goes to re-login, and
                // any other status gets a generic error, each while the screen is still shown.
                // Nothing is stored locally unless the server accepted the movement.
                if (response.isSuccessful() && response.body() != null) {
                    // Progress is shown again because syncImages hides it only after the upload
                    // service has started.
                    if (response.body().isSuccess()) {
                        showProgress();
                        syncImages();
                    } else if (getActivity() != null) {
                        AppUtils.showMessage("" + response.body().getError().getMessage(), finishButton, Snackbar.LENGTH_LONG);
                    }
                } else if (response.code() == 401) {
                    reLogin();
                } else if (getActivity() != null) {
                    AppUtils.showMessage(getlocalizeString("InternalServerError", "Internal server error!"), finishButton, Snackbar.LENGTH_LONG);
                }
            }

            @Override
            public void onFailure(Call<WebResponse<ResponseBody>> call, Throwable t) {
                hideProgress();
                if (getActivity() != null)
                    AppUtils.showMessage(getlocalizeString("ConnectionTimeOut", "Connection time out!"), finishButton, Snackbar.LENGTH_SHORT);
            }

        });
    }

    /**
     * Runs only after the server accepted the movement. The database write happens off the main
     * thread and before the service starts, so the queued images are stored by the time it runs.
     * Both use the application's context, so they happen even when the user has left the screen.
     */
    private void syncImages() {
        final Context context = finishButton.getContext().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The full list is written in one call, and accident data is cleared only for
                // accident movements, once their images are queued in the database.
                DatabaseManager.getInstance(context).addMarkImage(imagesToSync);
                if (currentMovement.getAccident())
                    AppUtils.clearAccidentInfo(context);

                mHandler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Starting the service.
                                Intent imageSyncIntent = new Intent(context, ImageSyncService.class);
                                // Starting foreground service.
                                ContextCompat.startForegroundService(context, imageSyncIntent);
                                // The service is already started at this point, so a fragment that
                                // is no longer attached skips only the UI steps.
                                if (getActivity() == null)
                                    return;
                                hideProgress();
                                // On success the status message is shown and all fragments are
                                // popped, which returns the user from this flow.
                                showOperationStatusMsg(true);
                                popAllFragment();
                            }
                        });
            }
        }).start();
    }
}
