/*
 * Lets staff pick a new sub-status for a vehicle, with optional reason, contact, notes, staff
 * signature and documents, and sends it to the server. onCreate reads the vehicle, localises
 * labels and builds the allowed statuses; a watcher on the status field maps the chosen name back
 * to selectedStatus and shows the reason field, loading reasons the first time Not Ready is
 * chosen. onClick routes each control, the attachment screen's JSON list comes back through
 * onActivityResult, and the submit button validates before saveStatus. saveStatus posts the
 * request and, after a success, queues local attachments for upload before finishing.
 */
package com.talsatix.crs.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.callalix.mcc.DataBase.DatabaseManager;
import com.callalix.mcc.Models.DocumentImage;
import com.callalix.mcc.Models.MarkImage;
import com.callalix.mcc.Models.ReplacementReason;
import com.callalix.mcc.Models.VehicleStatus;
import com.callalix.mcc.Network.Entities.Request.ChangeStatusRequest;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebResponseList;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Services.ImageSyncService;
import com.callalix.mcc.Utils.AppUtils;
import com.talsatix.crs.Adapters.ContactSearchAdapter;
import com.talsatix.crs.Dialogs.SignatureDialog;
import com.talsatix.crs.Enums.ContactType;
import com.talsatix.crs.Models.AppSettings;
import com.talsatix.crs.Models.VehicleDetails;
import com.talsatix.crs.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Changes the sub-status of an idle vehicle (extra VEHICLE, VehicleDetails JSON). The statuses
 * offered are those the settings allow; a Not Ready status needs a reason. On success the result
 * is RESULT_OK with the vehicle's id under VEHICLE_ID.
 */
public class ChangeVehicleStatusActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Sub-status codes, in the order of AppSettings' canChangeVehicleStatus* flags; the vehicle
     * lists query FOR_SALE and TOTAL_LOSS.
     */
    public static final int AVAILABLE = 1, NOT_READY = 2, FOR_SALE = 3, TOTAL_LOSS = 4,
            PENDING_CUSTOMER_DELIVERY = 5, PENDING_WORKSHOP_DELIVERY = 6, READY_TO_GO = 7;
    /**
     * Ties the attachment screen's result back in onActivityResult.
     */
    static final int REQUEST_ATTACHMENTS = 101;

    /**
     * Parsed from the VEHICLE extra; Gson gives null when the extra is missing, which the header
     * and addStatus allow for.
     */
    VehicleDetails vehicle;
    /**
     * Localised texts by key; getLocalizeString uses the given default when the map or the key is
     * absent.
     */
    HashMap<String, String> languageTexts;
    /**
     * Only the statuses offered to the user, filled once by loadStatuses.
     */
    ArrayList<VehicleStatus> statuses = new ArrayList<>();
    /**
     * Null until the server list arrives; tapping the reason field does nothing before then.
     */
    ArrayList<ReplacementReason> reasons;
    /**
     * Local files picked on the attachment screen, passed to it and back as JSON.
     */
    ArrayList<DocumentImage> attachments = new ArrayList<>();
    Gson gson = new GsonBuilder().create();
    /**
     * Lets Gson rebuild the generic list type, which a plain class literal loses to erasure.
     */
    Type attachmentsType = new TypeToken<ArrayList<DocumentImage>>() {}.getType();

    TextInputLayout statusContainer, reasonContainer, contactContainer, notesContainer;
    EditText status, reason;
    AutoCompleteTextView contact;
    TextView documents;
    ImageView signatureImage;
    Button changeStatus;

    /**
     * Set only by the status field's watcher; null when the text matches no offered status.
     */
    VehicleStatus selectedStatus;
    /**
     * Ids picked from the reason menu and the contact suggestions; null means none was chosen and
     * is sent as such.
     */
    Integer reasonId, contactId;
    /**
     * Base64 PNG from the signature pad; getBase64String gives null for an empty pad.
     */
    String staffSignature;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (AppUtils.isRTLLanguageSelected(this)) {
            AppUtils.forceRTLIfSupported(this);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_vehicle_status);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        languageTexts = AppUtils.getLanguageStrings(this);
        setTitle(getLocalizeString("ChangeStatus", "Change Status"));
        vehicle = gson.fromJson(getIntent().getStringExtra("VEHICLE"), VehicleDetails.class);

        statusContainer = findViewById(R.id.new_status_container);
        reasonContainer = findViewById(R.id.not_ready_reason_container);
        contactContainer = findViewById(R.id.status_contact_container);
        notesContainer = findViewById(R.id.status_notes_container);
        status = findViewById(R.id.new_status);
        reason = findViewById(R.id.not_ready_reason);
        contact = findViewById(R.id.status_contact);
        documents = findViewById(R.id.document);
        signatureImage = findViewById(R.id.staff_sign_image);
        changeStatus = findViewById(R.id.change_status);

        AppUtils.setTextHint(statusContainer, getLocalizeString("NewStatus", "New Status"));
        AppUtils.setTextHint(reasonContainer, getLocalizeString("NotReadyReason", "Not Ready Reason"));
        AppUtils.setTextHint(contactContainer, getLocalizeString("Contact", "Contact"));
        AppUtils.setTextHint(notesContainer, getLocalizeString("Notes", "Notes"));
        documents.setText(getLocalizeString("AttachDocuments", "Attach Documents"));
        ((TextView) findViewById(R.id.staff_sign)).setText(getLocalizeString("StaffSign", "Staff Signatures"));
        changeStatus.setText(getLocalizeString("ChangeStatus", "Change Status"));
        if (vehicle != null) {
            // Joins make and model with a space and leaves the make out when absent; example: make
            // A and model B give "A B".
            String model = vehicle.getModel() == null ? "" : (vehicle.getModel().getMake() != null ? vehicle.getModel().getMake().getName() + " " : "") + vehicle.getModel().getName();
            ((TextView) findViewById(R.id.vehicle_info)).setText(model + "\n" + getLocalizeString("Status", "Status") + ": " + (vehicle.getStatus() != null ? vehicle.getStatus() : ""));
        }

        // Fills statuses, which the status picker shows and the watcher below searches by name.
        loadStatuses();
        status.setOnClickListener(this);
        reason.setOnClickListener(this);
        documents.setOnClickListener(this);
        findViewById(R.id.staff_sign).setOnClickListener(this);
        changeStatus.setOnClickListener(this);

        // showVehicleStatusList writes the chosen name into the field; the choice is read back here.
        status.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Every change resolves the selection again from scratch; if two statuses shared a
            // name, the later one would win.
            public void afterTextChanged(Editable s) {
                selectedStatus = null;
                for (VehicleStatus vehicleStatus : statuses)
                    if (vehicleStatus.getName().equals(s.toString()))
                        selectedStatus = vehicleStatus;
                statusContainer.setErrorEnabled(false);
                // Only Not Ready shows the reason field; switching away hides it but keeps any
                // reasonId already picked, which saveStatus sends only for Not Ready.
                boolean notReady = selectedStatus != null && Integer.parseInt(selectedStatus.getId()) == NOT_READY;
                reasonContainer.setVisibility(notReady ? View.VISIBLE : View.GONE);
                // Reasons are fetched on the first Not Ready choice; a failed fetch leaves reasons
                // null, so the next Not Ready choice asks again.
                if (notReady && reasons == null)
                    loadReasons();
            }
        });

        contact.setAdapter(new ContactSearchAdapter(this, ContactType.VEHICLE_STATUS_CONTACT, contact));
        contact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The contact comes from the adapter at the clicked position, not from the text in
                // the field.
                contactId = ((ContactSearchAdapter) parent.getAdapter()).getContactAt(position).getId();
            }
        });
        contact.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing drops a picked contact; a new pick sets it again after this runs.
                contactId = null;
            }
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * The statuses the settings allow, without the vehicle's current one.
     */
    private void loadStatuses() {
        // Each flag adds at most one status, in code order, so the list follows the sub-status
        // numbering.
        AppSettings settings = AppUtils.getSettings(this);
        addStatus(settings.isCanChangeVehicleStatusAvailable(), AVAILABLE, "Available", "Available");
        addStatus(settings.isCanChangeVehicleStatusNotReady(), NOT_READY, "NotReady", "Not Ready");
        addStatus(settings.isCanChangeVehicleStatusForSale(), FOR_SALE, "ForSale", "For Sale");
        addStatus(settings.isCanChangeVehicleStatusTotalLoss(), TOTAL_LOSS, "TotalLoss", "Total Loss");
        addStatus(settings.isCanChangeVehicleStatusPendingCustomerDelivery(), PENDING_CUSTOMER_DELIVERY, "PendingCustomerDelivery", "Pending Customer Delivery");
        addStatus(settings.isCanChangeVehicleStatusPendingWorkshopDelivery(), PENDING_WORKSHOP_DELIVERY, "PendingWorkshopDelivery", "Pending Workshop Delivery");
        addStatus(settings.isCanChangeVehicleStatusReadyToGo(), READY_TO_GO, "ReadyToGo", "Ready To Go");
    }

    private void addStatus(boolean allowed, int subStatus, String key, String name) {
        // The vehicle's current sub-status is never offered; with no vehicle, every allowed status
        // is.
        if (allowed && (vehicle == null || vehicle.getSubStatus() != subStatus))
            statuses.add(new VehicleStatus("" + subStatus, getLocalizeString(key, name)));
    }

    public String getLocalizeString(String key, String defaultValue) {
        return (languageTexts == null || languageTexts.get(key) == null) ? defaultValue : languageTexts.get(key);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.new_status) {
            AppUtils.showVehicleStatusList(status, statuses, this);
        } else if (id == R.id.not_ready_reason) {
            // With reasons not loaded or empty, tapping the field does nothing.
            if (reasons == null || reasons.isEmpty())
                return;
            String[] names = new String[reasons.size()];
            for (int i = 0; i < names.length; i++)
                names[i] = reasons.get(i).getReason();
            AppUtils.showOptionsList(reason, names, this, new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    reason.setText(item.getTitle());
                    // The menu item id is used as an index into reasons, in the same order as
                    // names.
                    reasonId = reasons.get(item.getItemId()).getId();
                    reasonContainer.setErrorEnabled(false);
                    return true;
                }
            });
        } else if (id == R.id.document) {
            Intent intent = new Intent(this, AttachmentActivity.class);
            // The current attachments are sent along, and the returned list replaces them whole in
            // onActivityResult.
            intent.putExtra("ATTACHMENTS", gson.toJson(attachments, attachmentsType));
            startActivityForResult(intent, REQUEST_ATTACHMENTS);
        } else if (id == R.id.staff_sign) {
            final SignatureDialog dialog = SignatureDialog.newInstance();
            // Runs before the dialog closes, while the drawing is still on the canvas.
            dialog.setButtonsClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The preview and the stored Base64 come from the same pad; for an empty pad
                    // staffSignature becomes null while the preview shows the blank bitmap.
                    staffSignature = dialog.captureSignatureView.getBase64String();
                    signatureImage.setImageBitmap(dialog.captureSignatureView.getBitmap());
                    signatureImage.setVisibility(View.VISIBLE);
                }
            });
            dialog.show(getSupportFragmentManager(), "signature");
        } else if (id == R.id.change_status) {
            // Checks a status first, then a reason only for Not Ready; each error is cleared by
            // the watcher or the reason menu when that field changes.
            if (selectedStatus == null) {
                statusContainer.setError(getLocalizeString("PleaseSelectStatus", "Please select a status"));
                return;
            }
            if (Integer.parseInt(selectedStatus.getId()) == NOT_READY && reasonId == null) {
                reasonContainer.setError(getLocalizeString("PleaseSelectReason", "Please select a reason"));
                return;
            }
            saveStatus();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen or missing data keeps the previous list.
        if (requestCode == REQUEST_ATTACHMENTS && resultCode == RESULT_OK && data != null) {
            ArrayList<DocumentImage> list = gson.fromJson(data.getStringExtra("ATTACHMENTS"), attachmentsType);
            // A null list from Gson becomes empty so the isEmpty checks here and in saveStatus
            // hold.
            attachments = list != null ? list : new ArrayList<DocumentImage>();
            // Example: three attachments show as "Attach Documents (3)".
            documents.setText(getLocalizeString("AttachDocuments", "Attach Documents") + (attachments.isEmpty() ? "" : " (" + attachments.size() + ")"));
        }
    }

    private void loadReasons() {
        // Asynchronous; the callback only sets reasons, so the list can be opened from the next
        // tap on the reason field.
        WebServiceFactory.getInstance().getNotReadyReasons(AppUtils.getAuthToken(this)).enqueue(new Callback<WebResponse<WebResponseList<ReplacementReason>>>() {
            @Override
            public void onResponse(Call<WebResponse<WebResponseList<ReplacementReason>>> call, Response<WebResponse<WebResponseList<ReplacementReason>>> response) {
                // All four checks must pass; anything else, including a body with a false success
                // flag, goes to showError.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess() && response.body().getResult() != null)
                    reasons = response.body().getResult().getItems();
                else
                    showError(response);
            }

            @Override
            public void onFailure(Call<WebResponse<WebResponseList<ReplacementReason>>> call, Throwable t) {
                AppUtils.showMessage(getLocalizeString("ConnectionTimeOut", "Connection time out!"), changeStatus, Snackbar.LENGTH_SHORT);
            }
        });
    }

    private void saveStatus() {
        ChangeStatusRequest request = new ChangeStatusRequest();
        request.setVehicleId(vehicle.getId());
        request.setSubStatus(Integer.parseInt(selectedStatus.getId()));
        // The change is stamped with the time the button was pressed.
        request.setDateAndTime(AppUtils.getSelectedDateAndTime(Calendar.getInstance()));
        // The reason goes out only for Not Ready, even if one was picked during an earlier Not
        // Ready choice.
        if (Integer.parseInt(selectedStatus.getId()) == NOT_READY)
            request.setNotReadyReasonId(reasonId);
        // Null unless a suggestion was picked after the last edit to the contact field.
        request.setContactId(contactId);
        String notes = notesContainer.getEditText().getText().toString().trim();
        // Blank notes stay unset rather than being sent empty.
        if (notes.length() > 0)
            request.setNotes(notes);
        request.setStaffSignature(staffSignature);

        // Local images are sent as guid names and uploaded by the sync service after the save.
        final ArrayList<MarkImage> imagesToSync = new ArrayList<>();
        if (!attachments.isEmpty()) {
            ArrayList<DocumentImage> documentImages = new ArrayList<>();
            for (DocumentImage attachment : attachments) {
                // Dashes become underscores; one guid links the upload record and the document
                // entry the server receives.
                String uid = UUID.randomUUID().toString().replace('-', '_');
                MarkImage markImage = new MarkImage();
                markImage.setImagePath(attachment.getUrl().replace("file://", ""));
                markImage.setGuid(uid);
                imagesToSync.add(markImage);
                DocumentImage documentImage = new DocumentImage();
                documentImage.setGuid(uid);
                // The server receives only the guid and a .jpg name here; the file itself goes up
                // through the sync service.
                documentImage.setName(uid + ".jpg");
                documentImages.add(documentImage);
            }
            request.setDocuments(documentImages);
        }

        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getLocalizeString("Processing", "Processing..."));
        // Not cancelable, so the user cannot act again while the request runs.
        progress.setCancelable(false);
        progress.show();
        WebServiceFactory.getInstance().changeVehicleStatus(request, AppUtils.getAuthToken(this)).enqueue(new Callback<WebResponse<Object>>() {
            @Override
            public void onResponse(Call<WebResponse<Object>> call, Response<WebResponse<Object>> response) {
                progress.dismiss();
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // Upload records are stored and the sync service started only after the server
                    // accepts the change, so a failed save queues nothing.
                    if (!imagesToSync.isEmpty()) {
                        DatabaseManager.getInstance(getApplicationContext()).addMarkImage(imagesToSync);
                        ContextCompat.startForegroundService(ChangeVehicleStatusActivity.this, new Intent(ChangeVehicleStatusActivity.this, ImageSyncService.class));
                    }
                    Intent result = new Intent();
                    result.putExtra("VEHICLE_ID", vehicle.getId());
                    setResult(RESULT_OK, result);
                    finish();
                } else {
                    showError(response);
                }
            }

            @Override
            public void onFailure(Call<WebResponse<Object>> call, Throwable t) {
                // The dialog is dismissed on both callbacks, so the screen does not stay blocked.
                progress.dismiss();
                AppUtils.showMessage(getLocalizeString("ConnectionTimeOut", "Connection time out!"), changeStatus, Snackbar.LENGTH_SHORT);
            }
        });
    }

    /**
     * The server's message, or the session message on 401, or the generic server error.
     */
    private void showError(Response<? extends WebResponse<?>> response) {
        String message = getLocalizeString("InternalServerError", "Internal server error!");
        // A 401 takes precedence over any message in the body.
        if (response.code() == 401)
            message = getLocalizeString("SessionErrorMsg", "Session expired Please login again.");
        else if (response.body() != null && response.body().getError() != null && response.body().getError().getMessage() != null)
            message = response.body().getError().getMessage();
        AppUtils.showMessage(message, changeStatus, Snackbar.LENGTH_LONG);
    }
}
