package com.callalix.mcc.Fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.callalix.mcc.Activities.ExecutionActivity;
import com.callalix.mcc.MCCApplication;
import com.callalix.mcc.Models.Vehicle;
import com.callalix.mcc.Network.Entities.Request.DeliveryFromIdRequest;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.talsatix.crs.Enums.AgreementOperation;
import com.talsatix.crs.Fragments.OpenAgreementFragment;
import com.talsatix.crs.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base of the screens hosted in the main activity's fragment_container: navigation on the back
 * stack, titles per operation mode, localized texts, the progress dialog and sign-out.
 */
public class BaseFragment extends Fragment {

    /**
     * False while the user is on a screen that is not part of a vehicle movement (reports, add
     * vehicle, add customer, web app).
     */
    public static boolean inMovement = true;

    protected int current_mode;
    protected long mLastClickTime;

    ProgressDialog progressDialog;

    public void addFragment(BaseFragment fragment, String tag) {
        if (getActivity() == null)
            return;
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    public void popFragment() {
        if (getActivity() != null)
            getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Back to the host's first screen: every fragment added with addFragment is removed.
     */
    public void popAllFragment() {
        if (getActivity() != null)
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    public void setTitle() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setTitle(getTitle(current_mode));
    }

    public String getTitle(int mode) {
        switch (mode) {
            case 1:
                return getlocalizeString("AgreementCheckOut", "Agreement Check-Out");
            case 2:
                return getlocalizeString("AgreementCheckIn", "Agreement Check-In");
            case 3:
                return getlocalizeString("ReplacementIn", "Replacement (In)");
            case 4:
            case 15:
                return getlocalizeString("ReplacementOut", "Replacement (Out)");
            case 5:
                return getlocalizeString("StaffCheckOut", "Staff Check-Out");
            case 6:
                return getlocalizeString("StaffCheckIn", "Staff Check-In");
            case 7:
                return getlocalizeString("WorkshopCheckOut", "Workshop Check-Out");
            case 8:
                return getlocalizeString("WorkshopCheckIn", "Workshop Check-In");
            case 9:
                return getlocalizeString("CustodyCheckOut", "Custody Check-Out");
            case 10:
                return getlocalizeString("CustodyCheckIn", "Custody Check-In");
            case 11:
                return getlocalizeString("DeliveryCheckOut", "Delivery Check-Out");
            case 12:
                return getlocalizeString("DeliveryCheckIn", "Delivery Check-In");
            case 13:
                return getlocalizeString("ReplacementDeliveryCheckOut", "Replacement Delivery Check-Out");
            case 14:
                return getlocalizeString("ReplacementDeliveryCheckIn", "Replacement Delivery Check-In");
            default:
                return getlocalizeString("Crs", "CRS");
        }
    }

    public String getlocalizeString(String key, String defaultValue) {
        if (getActivity() == null)
            return defaultValue;
        return AppUtils.getLocalizeString(getActivity(), key, defaultValue);
    }

    public void showProgress() {
        if (getActivity() == null)
            return;
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getlocalizeString("Processing", "Processing..."));
        }
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    public void hideProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showOperationStatusMsg(boolean success) {
        if (getActivity() == null)
            return;
        AppUtils.showToastMessage(success ? getlocalizeString("OperationSuccessMsg", "Operation completed successfully.")
                : getlocalizeString("OperationCancelMsg", "Operation was canceled."), getActivity());
    }

    public void isMovement(boolean movement) {
        inMovement = movement;
    }

    /**
     * Signs out (the stored token and login are cleared) and opens the start screen as a new
     * task, e.g. after the server answers HTTP 401.
     */
    public void reLogin() {
        Activity activity = getActivity();
        if (activity == null)
            return;
        AppUtils.showToastMessage(getlocalizeString("SessionErrorMsg", "Session expired Please login again."), activity);
        AppUtils.saveAuth(activity, null);
        Intent intent = new Intent(activity, ExecutionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        activity.finish();
    }

    /**
     * Check-out of the vehicle of a just-opened agreement: the agreement screens are left and the
     * check-out starts with that vehicle.
     */
    public void startMovement(Vehicle vehicle) {
        if (getActivity() == null)
            return;
        ((MCCApplication) getActivity().getApplication()).removeAllSymbols();
        ((MCCApplication) getActivity().getApplication()).clearDocuments();
        popAllFragment();
        AgreementFragment fragment = AgreementFragment.newInstance(1, vehicle);
        addFragment(fragment, fragment.getClass().getName());
    }

    /**
     * Leaves the movement screens and opens the closing of the agreement with this number.
     */
    public void closeAgreement(String refNo) {
        popAllFragment();
        OpenAgreementFragment fragment = OpenAgreementFragment.newInstance(AgreementOperation.CLOSE, refNo);
        addFragment(fragment, fragment.getClass().getName());
    }

    /**
     * Asks the server to e-mail the check card of a saved movement. Runs on after the screen is
     * left, so failures are shown as a toast.
     */
    public void emailCheckCard(long id) {
        if (getActivity() == null)
            return;
        final Context context = getActivity().getApplicationContext();
        WebServiceFactory.getInstance().emailCheckCard(new DeliveryFromIdRequest(id), AppUtils.getAuthToken(context)).enqueue(new Callback<WebResponse<Object>>() {
            @Override
            public void onResponse(Call<WebResponse<Object>> call, Response<WebResponse<Object>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess())
                    return;
                String message = AppUtils.getLocalizeString(context, "InternalServerError", "Internal server error!");
                if (response.body() != null && response.body().getError() != null && response.body().getError().getMessage() != null)
                    message = response.body().getError().getMessage();
                AppUtils.showToastMessage(message, context);
            }

            @Override
            public void onFailure(Call<WebResponse<Object>> call, Throwable t) {
                AppUtils.showToastMessage(AppUtils.getLocalizeString(context, "ConnectionTimeOut", "Connection time out!"), context);
            }
        });
    }

    /**
     * The host asks the visible screen first; true means the screen handled back itself.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Called when an upload finished; screens that show sync state refresh here.
     */
    public void onItemSynced() {
    }

    @Override
    public void onDestroy() {
        hideProgress();
        super.onDestroy();
    }
}
