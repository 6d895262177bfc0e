/*
 * Lets staff pick an open rental agreement from an autocomplete list, view it in a web dialog,
 * capture the customer's signature and submit it to the server. Choosing a suggestion fills the
 * customer, plate and start-date fields and stores the agreement in mSearchOpenAgreement. Finish
 * then saves the signature bitmap on a background thread and gives the agreement a signature guid,
 * and saveAgreement sends it from the main thread. markImage carries the saved file path and the
 * same guid, and is queued in the database for the image sync service only after a successful
 * save. Camera and storage permissions are requested when the view is created and checked again
 * before each finish.
 */
package com.talsatix.crs.Fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.callalix.mcc.DataBase.DatabaseManager;
import com.callalix.mcc.Fragments.BaseFragment;
import com.callalix.mcc.Models.MarkImage;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Services.ImageSyncService;
import com.callalix.mcc.Utils.AppUtils;
import com.callalix.mcc.Utils.Util;
import com.callalix.mcc.extended.CaptureSignatureView;
import com.talsatix.crs.Adapters.OpenAgreementSearchAdapter;
import com.talsatix.crs.Models.AgreementSignature;
import com.talsatix.crs.Models.SearchOpenAgreement;
import com.talsatix.crs.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AgreementValidateAndSignFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "AgreementValidateAndSig";
    /**
     * Customer signature pad. It is cleared on each new agreement selection and by the customer
     * clear button, and it must be non-empty before finish proceeds.
     */
    CaptureSignatureView capt;
    Button finishButton, clearButton;

    /**
     * Stays null until a suggestion is chosen, and a null value blocks finish. It is also the
     * request body that saveAgreement sends, carrying the signature guid set on the save thread.
     */
    SearchOpenAgreement mSearchOpenAgreement;
    AutoCompleteTextView searchAgreementTextView;

    EditText vehiclePlateNo, date, customerName;

    /**
     * Created in onViewCreated on the main looper. It delays the item listener and the dropdown,
     * and brings the save thread back to the main thread.
     */
    Handler mHandler;

    /**
     * Staff signature pad, wired in this class only to the staff clear button.
     */
    CaptureSignatureView staffCapt;

    Button staffClearButton;

    Button viewLinkOpenAgreement;

    /**
     * Built on the save thread and read later in the success callback. It holds the plain file
     * path and the same guid given to the agreement's signature.
     */
    MarkImage markImage;

    /**
     * The arguments Bundle is empty, and nothing in this class reads it.
     */
    public static AgreementValidateAndSignFragment newInstance() {
        AgreementValidateAndSignFragment fragment = new AgreementValidateAndSignFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public AgreementValidateAndSignFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_signature_agreement, container, false);
        // Views are kept in fields because onViewCreated and the later callbacks and listeners use
        // them.
        capt = view.findViewById(R.id.capture);
        finishButton = view.findViewById(R.id.ns_action_finish);
        clearButton = view.findViewById(R.id.ns_action_clearCustomer_sign);
        staffClearButton = view.findViewById(R.id.ns_action_clearStaff_sign);

        staffCapt = view.findViewById(R.id.capture2);
        searchAgreementTextView = view.findViewById(R.id.searchAgreementId);

        date = view.findViewById(R.id.dateId);
        customerName = view.findViewById(R.id.customerNameId);
        vehiclePlateNo = view.findViewById(R.id.vehiclePlateNoId);

        viewLinkOpenAgreement = view.findViewById(R.id.viewLinkOpenAgreementId);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        finishButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        staffClearButton.setOnClickListener(this);

        mHandler = new Handler(Looper.getMainLooper());

        getActivity().setTitle(getlocalizeString("RentalAgreementOpening", getString(R.string.title_agreement_opening)));

        // The adapter must be an OpenAgreementSearchAdapter, because the item listener and
        // showOpenAgreementsSuggestion both cast to it.
        OpenAgreementSearchAdapter adapter = new OpenAgreementSearchAdapter(getActivity());
        searchAgreementTextView.setAdapter(adapter);

        // Only when the box gains focus while empty is the full suggestion list shown, 400 ms
        // after filtering finishes. Typed text goes through the adapter's own filtering.
        View.OnFocusChangeListener focusChangeListener = ((v, hasFocus) -> {
            AutoCompleteTextView tv = (AutoCompleteTextView) v;
            if (hasFocus && tv.getText().length() < 1) {
                showOpenAgreementsSuggestion(tv, 400);
            }
        });
        searchAgreementTextView.setOnFocusChangeListener(focusChangeListener);
        searchAgreementTextView.setOnClickListener(this);

        // Item-click handling is attached 300 ms after view creation. Until it runs, choosing a
        // suggestion does not fill the form or set mSearchOpenAgreement.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                addListener();
            }
        }, 300);

        // The result is ignored here, and the check runs again on finish.
        requestPermission();
    }


    private void addListener() {
        // Each selection replaces the form contents and the link action, so the screen always
        // reflects the latest chosen agreement.
        searchAgreementTextView.setOnItemClickListener((adapterView, view, position, l) -> {

            OpenAgreementSearchAdapter adapter = (OpenAgreementSearchAdapter) adapterView.getAdapter();
            SearchOpenAgreement agreement = adapter.getAgreementAt(position);

            Log.d(TAG, "Selected Agreement Date: " + agreement.getStartDate());

            // Clears the customer signature so that one given for a previously selected agreement
            // is not submitted with the new one.
            capt.ClearCanvas();
            customerName.setText(agreement.getCustomer().getName());
            vehiclePlateNo.setText(agreement.getVehicle().getPlateNo());
            // The start date is shown as "dd/MM/yyyy HH:mm", built by formatting the same value
            // twice with the two patterns.
            date.setText(Util.getDatetime(agreement.getStartDate(), "dd/MM/yyyy") + " " +
                    Util.getDatetime(agreement.getStartDate(), "HH:mm"));

            mSearchOpenAgreement = agreement;
            // The id is narrowed with intValue() into the agreement id that the save request
            // carries.
            mSearchOpenAgreement.setAgreementId(agreement.getId().intValue());

            // The listener is replaced on every selection so it opens the latest agreement's view
            // URL. Before any selection the button has no listener.
            viewLinkOpenAgreement.setOnClickListener((view1)->{
                Log.d(TAG, "onItemClick: Link " + agreement.getViewUrl());

                // A full-screen dialog that touches outside cannot dismiss. Its image button
                // closes it.
                Dialog myDialog = new Dialog(getActivity(), R.style.Theme_Dialog_Width);
                myDialog.setContentView(R.layout.agreement_link_view);
                myDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
                myDialog.setCanceledOnTouchOutside(false);
                ImageButton btndone = myDialog.findViewById(R.id.btncancelcat);

                WebView webView = myDialog.findViewById(R.id.webview);
                // JavaScript is enabled so the agreement page renders in the embedded WebView.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.loadUrl(agreement.getViewUrl());
                btndone.setOnClickListener(view11 -> myDialog.dismiss());

                myDialog.show();
            });

            // The keyboard is hidden only if the search box still holds focus after the selection.
            if (searchAgreementTextView.hasFocus()) {
                AppUtils.hideKeyboardFrom(getActivity(), searchAgreementTextView);
            }
        });
    }

    /**
     * Runs the adapter's filter with the fixed query "suggest". Once filtering completes, it shows
     * the dropdown afterMilis later on the main handler. The view's adapter must be an
     * OpenAgreementSearchAdapter, or the cast throws.
     */
    public void showOpenAgreementsSuggestion(AutoCompleteTextView tv, int afterMilis) {

        OpenAgreementSearchAdapter adapter = (OpenAgreementSearchAdapter) tv.getAdapter();

        adapter.getFilter().filter("suggest", new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int i) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tv.showDropDown();
                    }
                }, afterMilis);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.ns_action_clearCustomer_sign:
                capt.ClearCanvas();
                break;
            case R.id.ns_action_clearStaff_sign:
                staffCapt.ClearCanvas();
                break;

            case R.id.ns_action_finish:

                // Finish taps within 1000 ms of the last accepted tap are ignored. For example,
                // with taps at 5000, 5600 and 6100 ms elapsed, the second is dropped and the third
                // is accepted, since 6100 − 5000 = 1100.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // If permissions are missing, a request is issued and this tap ends. The user must
                // tap again after granting them.
                if (!requestPermission())
                    return;

                // The signature is checked before the agreement, so with neither present only the
                // signature message appears.
                if (capt.isEpmty()) {
                    AppUtils.showMessage("Customer Signature is required", finishButton, Snackbar.LENGTH_SHORT);
                    return;
                }

                if (mSearchOpenAgreement == null) {
                    AppUtils.showMessage("Please select agreement", finishButton, Snackbar.LENGTH_SHORT);
                    return;
                }

                // The bitmap is written off the main thread. saveAgreement is then posted to the
                // main handler because it shows progress and touches views.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String path = capt.saveBitmapOnDisk();
                        markImage = new MarkImage();
                        markImage.setImagePath(path.replace("file://", ""));
                        // A random UUID with '-' replaced by '_'. The same string is given to both
                        // markImage and the agreement's signature.
                        String guid = UUID.randomUUID().toString().replace('-', '_');
                        markImage.setGuid(guid);
                        
                        AgreementSignature signature = new AgreementSignature();
                        signature.setGuid(guid);
                        mSearchOpenAgreement.setSignature(signature);

                        Util.LogE("Image Path", "" + path);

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

    /**
     * Sends the selected agreement, with its signature guid, as the request body. Only on a
     * successful result is the image queued in the database and the sync service started, then the
     * fragment stack is popped. The image is queued even when the screen was left meanwhile.
     */
    private void saveAgreement() {
        Call<WebResponse> request = WebServiceFactory.getInstance().saveAgreementSignature(mSearchOpenAgreement,
                AppUtils.getAuthToken(getActivity()));
        // The application context is taken up front so the database write and service start in the
        // callback do not depend on the fragment still being attached.
        final Context context = finishButton.getContext().getApplicationContext();

        showProgress();
        request.enqueue(new Callback<WebResponse>() {
            @Override
            public void onResponse(Call<WebResponse> call, Response<WebResponse> response) {

                try {
                    hideProgress();

                    // If the HTTP call fails or the body is null, the progress is hidden and the
                    // internal server error message is shown.
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().isSuccess()) {

                            ArrayList<MarkImage> markImages = new ArrayList<>();
                            markImages.add(markImage);
                            DatabaseManager.getInstance(context).addMarkImage(markImages);

                            Intent intent = new Intent(context, ImageSyncService.class);
                            // Started as a foreground service so it can begin from the background
                            // on newer API levels. It is started before the detach check, so the
                            // upload runs regardless.
                            ContextCompat.startForegroundService(context, intent);
                            // If the fragment has detached by now, the message and the fragment
                            // pop are skipped, but the image stays queued.
                            if (getActivity() == null) return;


                            AppUtils.showMessage("Agreement saved successfully!", finishButton, Snackbar.LENGTH_LONG);
                            popAllFragment();
                        } else {
                            // Error message and details are joined with no separator. If there is
                            // no error object, the localized internal server error text is shown
                            // instead.
                            AppUtils.showMessage(response.body().getError() != null ? response.body().getError().getMessage() + response.body().getError().getDetails()
                                    : getlocalizeString("InternalServerError", "Internal server error!"), finishButton, Snackbar.LENGTH_LONG);
                        }
                    } else
                        AppUtils.showMessage(getlocalizeString("InternalServerError", "Internal server error!"), finishButton, Snackbar.LENGTH_LONG);
                } catch (Exception ex) {
                    // An exception anywhere in handling is printed and otherwise ignored. It can
                    // happen after hideProgress or before it.
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<WebResponse> call, Throwable t) {
                // hideProgress and the message are guarded because the fragment may no longer be
                // attached when the failure arrives.
                try {
                    hideProgress();
                    AppUtils.showMessage(getlocalizeString("ConnectionTimeOut", "Connection time out!"), finishButton, Snackbar.LENGTH_SHORT);
                } catch (Exception ex) {
                }

                Util.LogE("Error", "" + t.getMessage());
            }
        });

    }

    /**
     * Request code passed with the permission request. No result handling checks it.
     */
    public final int PERMISSION_REQUEST_CODE = 1101;

    /**
     * Returns true when nothing is missing, otherwise asks for the missing permissions and returns
     * false. Below API 23 it returns true at once. Above API 29 write access is not checked. For
     * example, on API 31 with camera granted and read storage denied, only READ_EXTERNAL_STORAGE
     * is requested and the result is false.
     */
    private boolean requestPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        // This starting value is replaced in both branches below.
        int writePers = PackageManager.PERMISSION_GRANTED;

        int camPers = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA);
        int rdPers = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
            writePers = PackageManager.PERMISSION_GRANTED;
        else
            writePers = ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

        List<String> pList = new ArrayList<>();

        if (camPers != PackageManager.PERMISSION_GRANTED) {
            pList.add(Manifest.permission.CAMERA);
        }

        if (rdPers != PackageManager.PERMISSION_GRANTED) {
            pList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (writePers != PackageManager.PERMISSION_GRANTED) {
            pList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!pList.isEmpty()) {
            requestPermissions(pList.toArray(new String[pList.size()]), PERMISSION_REQUEST_CODE);
            return false;
        }

        return true;
    }

    /**
     * Only calls super, so granting permissions does not resume a blocked finish.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }


}
