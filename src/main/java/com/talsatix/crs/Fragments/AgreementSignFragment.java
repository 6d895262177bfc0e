/*
 * Collects a customer and a staff signature, saves both as images, and submits the agreement
 * together with any advance, deposit and discount code. newInstance passes these objects as JSON
 * strings in the arguments, and onCreateView turns them back into fields. A finish tap checks
 * permissions and both canvases, writes the bitmaps on a worker thread, links each image to the
 * agreement through a shared GUID, then posts saveAgreement back to the main thread. Once the
 * server accepts, the images are queued in the local database for ImageSyncService, and a dialog
 * offers check-out or leaving the screen.
 */
package com.talsatix.crs.Fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.callalix.mcc.DataBase.DatabaseManager;
import com.callalix.mcc.Dialogs.AlertDialogFragment;
import com.callalix.mcc.Fragments.BaseFragment;
import com.callalix.mcc.Models.MarkImage;
import com.callalix.mcc.Network.Entities.Request.CreateOrUpdateAgreementRequest;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Services.ImageSyncService;
import com.callalix.mcc.Utils.AppUtils;
import com.callalix.mcc.Utils.Util;
import com.callalix.mcc.extended.CaptureSignatureView;
import com.talsatix.crs.Models.Advance;
import com.talsatix.crs.Models.Agreement;
import com.talsatix.crs.Models.AgreementSignature;
import com.talsatix.crs.Models.Deposit;
import com.talsatix.crs.Models.DiscountCode;
import com.talsatix.crs.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AgreementSignFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Customer signature canvas; staffCapt below holds the staff one.
     */
    CaptureSignatureView capt;
    Button finishButton;
    Button clearButton;
    CaptureSignatureView staffCapt;
    Button staffClearButton;
    /**
     * Set by the finish thread before saveAgreement is posted, and read in its success branch.
     */
    MarkImage markImage;
    MarkImage staffMarkImage;
    Handler mHandler;
    /**
     * These four are read back from the arguments in onCreateView and stay null when newInstance
     * received null for them.
     */
    Agreement agreement;
    Advance advance;
    Deposit deposit;
    DiscountCode discountCode;

    /**
     * Each non-null object becomes a JSON string under its own key, and a null one is left out of
     * the bundle.
     */
    public static AgreementSignFragment newInstance(Agreement agr, Advance adv, Deposit dep, DiscountCode code) {
        AgreementSignFragment fragment = new AgreementSignFragment();
        Bundle args = new Bundle();
        Gson gsonObj = new GsonBuilder().create();
        if(agr != null) {
            String agreementJson = gsonObj.toJson(agr, Agreement.class);
            args.putString("agreement", agreementJson);
        }
        if(null!=adv)args.putString("advance",gsonObj.toJson(adv, Advance.class));
        if(null!= dep)args.putString("deposit",gsonObj.toJson(dep, Deposit.class));
        if(null!= code)args.putString("code",gsonObj.toJson(code, DiscountCode.class));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_signature, container, false);
        capt = view.findViewById(R.id.capture);
        finishButton = view.findViewById(R.id.ns_action_finish);
        clearButton = view.findViewById(R.id.ns_action_clearCustomer_sign);
        staffClearButton= view.findViewById(R.id.ns_action_clearStaff_sign);
        staffCapt = view.findViewById(R.id.capture2);

        String jsonagreement = getArguments().getString("agreement", "");
        Gson gsonObj = new GsonBuilder().create();
        Util.LogE("Json",""+jsonagreement);
        // An empty string means the key was absent, so the field keeps its null.
        if(jsonagreement.length() > 0){
            agreement = gsonObj.fromJson(jsonagreement, Agreement.class);
        }
        String jsonadvance = getArguments().getString("advance", "");
        Util.LogE("Advance",""+jsonadvance);
        if(jsonadvance.length() > 0){
            advance = gsonObj.fromJson(jsonadvance, Advance.class);
        }
        String jsondeposit = getArguments().getString("deposit", "");
        Util.LogE("Deposit",""+jsondeposit);
        if(jsondeposit.length() > 0){
            deposit = gsonObj.fromJson(jsondeposit, Deposit.class);
        }
        String jsoncode = getArguments().getString("code", "");
        Util.LogE("Code",""+jsoncode);
        if(jsoncode.length() > 0){
            discountCode = gsonObj.fromJson(jsoncode, DiscountCode.class);
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mHandler is created here and must exist before a finish tap posts back through it.
        finishButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        staffClearButton.setOnClickListener(this);
        mHandler = new Handler(Looper.getMainLooper());
        getActivity().setTitle(getlocalizeString("RentalAgreementOpening", getString(R.string.title_agreement_opening)));
        // Asks for missing permissions as soon as the screen shows; the returned flag is ignored
        // because finish checks again.
        requestPermission();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ns_action_clearCustomer_sign : {
                // ClearCanvas empties only the canvas it is called on, so the other signature
                // stays.
                capt.ClearCanvas();
                break;
            }
            case R.id.ns_action_clearStaff_sign:{
                staffCapt.ClearCanvas();
                break;
            }
            case R.id.ns_action_finish:{
                // Taps less than 1000 ms after the last accepted one are ignored: after a tap at
                // 5000 ms, one at 5600 ms is dropped but one at 6100 ms goes through.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // With a permission missing, a request is made and this tap ends without saving.
                if(!requestPermission()) return;
                // Both canvases must hold a signature; the customer is checked first, so with both
                // empty only the customer message shows.
                if(capt.isEpmty()){
                    AppUtils.showMessage("Customer Signature is required", finishButton, Snackbar.LENGTH_SHORT);
                    return;
                }
                if(staffCapt.isEpmty()){
                    AppUtils.showMessage("Staff Signature is required", finishButton, Snackbar.LENGTH_SHORT);
                    return;
                }
                // The bitmaps are written to disk off the main thread, and the work that follows
                // is posted back through mHandler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String path = capt.saveBitmapOnDisk();
                        markImage = new MarkImage();
                        markImage.setImagePath(path.replace("file://",""));
                        // A random UUID with hyphens turned into underscores; the same string tags
                        // the local image and the agreement's customer signature.
                        String customer_guid = UUID.randomUUID().toString().replace('-', '_');
                        markImage.setGuid(customer_guid);
                        AgreementSignature customerSign = new AgreementSignature();
                        customerSign.setGuid(customer_guid);
                        // Stored on the agreement before the request is built, so saveAgreement
                        // sends this GUID.
                        agreement.setAgreementSignature(customerSign);
                        Util.LogE("Image Path", ""+path);

                        // Same steps for the staff canvas, whose GUID goes into the agreement's
                        // user signature.
                        String path2 = staffCapt.saveBitmapOnDisk();
                        staffMarkImage = new MarkImage();
                        staffMarkImage.setImagePath(path2.replace("file://",""));
                        String staff_guid = UUID.randomUUID().toString().replace('-', '_');
                        staffMarkImage.setGuid(staff_guid);
                        AgreementSignature companySign = new AgreementSignature();
                        companySign.setGuid(staff_guid);
                        agreement.setUserSignature(companySign);
                        Util.LogE("Image Path2", ""+path2);

                        // saveAgreement shows progress and reads views, so it runs on the main
                        // looper.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                saveAgreement();
                            }
                        });
                    }
                }).start();
                break;
            }
        }
    }

    private void saveAgreement() {

        // By now the agreement already carries both signature GUIDs set by the finish thread.
        CreateOrUpdateAgreementRequest request = new CreateOrUpdateAgreementRequest();
        // When the agreement has a tempTariffCardId, it is sent as the request's tariff card id.
        if(agreement!=null&&agreement.getTempTariffCardId()!=null){
            request.setTariffCardId(agreement.getTempTariffCardId());
        }
        request.setAgreement(agreement);
        request.setAdvance(advance);
        request.setDeposit(deposit);
        // A discount code is sent only when its id is above zero; an id of 0 or below is left out.
        if(null!=discountCode&&discountCode.getId()>0)request.setDiscountAuthCodeId(discountCode.getId());


        Call<WebResponse<Object>> call = WebServiceFactory.getInstance().createUpdateAgreement(request, AppUtils.getAuthToken(getActivity()));
        // Taken before the call so the callback can still reach the database and start the service
        // after the fragment is gone.
        final Context context = finishButton.getContext().getApplicationContext();
        showProgress();
        call.enqueue(new Callback<WebResponse<Object>>() {
            @Override
            public void onResponse(Call<WebResponse<Object>> call, Response<WebResponse<Object>> response) {
                try{
                    // Progress is hidden first, so every branch below ends with it hidden.
                    hideProgress();
                    if(response.isSuccessful() && response.body() != null){
                        if(response.body().isSuccess()) {
                            // Images are stored locally only after the server accepts the
                            // agreement, customer first and then staff, also when the screen was
                            // left meanwhile. ImageSyncService uploads them later.
                            ArrayList<MarkImage> images = new ArrayList<>();
                            images.add(markImage);
                            images.add(staffMarkImage);
                            DatabaseManager.getInstance(context).addMarkImage(images);
                            Intent intent = new Intent(context, ImageSyncService.class);
                            // ContextCompat starts the service as a foreground service on versions
                            // that require it and as a plain service below them.
                            ContextCompat.startForegroundService(context, intent);
                            // The dialog appears only after the images are stored and the upload
                            // has been started.
                            showStartMovementDialog();
                        } else {
                            // A missing error object falls back to the generic server error
                            // message.
                            AppUtils.showMessage(response.body().getError() != null ? response.body().getError().getMessage() + response.body().getError().getDetails()
                                    : getlocalizeString("InternalServerError", "Internal server error!"), finishButton, Snackbar.LENGTH_LONG);
                        }
                    } else
                        AppUtils.showMessage(getlocalizeString("InternalServerError", "Internal server error!"), finishButton, Snackbar.LENGTH_LONG);
                } catch(Exception ex){ex.printStackTrace();}
            }

            @Override
            public void onFailure(Call<WebResponse<Object>> call, Throwable t) {
                try{
                    // A network failure is shown and logged. The user is left on the screen with
                    // the signatures intact.
                    hideProgress();
                    AppUtils.showMessage(getlocalizeString("ConnectionTimeOut", "Connection time out!"), finishButton, Snackbar.LENGTH_SHORT);
                } catch(Exception ex){}
                // Logging sits outside the try, so it runs even if showing the message throws.
                Util.LogE("Error", "" + t.getMessage());
            }
        });
    }

    /**
     * Check-out hands the agreement's vehicle to startMovement; any other button, including Later,
     * pops all fragments.
     */
    public void showStartMovementDialog() {
        try {
            AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(getlocalizeString("agreementtitle", "Successfully Opened"),
                    getlocalizeString("agreementmsg", "Do you want to check-out vehicle?"),
                    getlocalizeString("Checkout", "Check-out"), getlocalizeString("Later", "Later"));
            alertDialog.setButtonsClickListener(new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(which == AlertDialog.BUTTON_POSITIVE){
                        startMovement(agreement.getVehicle());
                    } else {
                        popAllFragment();
                    }
                }
            });
            // Any exception while building or showing the dialog is printed and the dialog is
            // skipped.
            alertDialog.show(getFragmentManager(), "confirmationAlert");
        }catch(Exception d){
            d.printStackTrace();
        }
    }

    /**
     * Request code sent with the permission request so its result can be matched.
     */
    public final int PERMISSION_REQUEST_CODE = 1101;

    /**
     * Returns true below Android M, where permissions are granted at install, or when none is
     * missing. Otherwise it requests every missing permission in one call and returns false.
     */
    private boolean requestPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // Camera and read-storage permissions are checked on every version from M up.
        int cameraPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        int readExternlStoragePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        // Above Q the write permission counts as granted and is never requested.
        int writeExternalStoragePermission = PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            writeExternalStoragePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (readExternlStoragePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            // Only the missing permissions are requested: with the camera granted and storage not,
            // only the storage entries are asked for.
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), PERMISSION_REQUEST_CODE);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
