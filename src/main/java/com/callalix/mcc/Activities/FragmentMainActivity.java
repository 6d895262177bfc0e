package com.callalix.mcc.Activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import com.callalix.mcc.Dialogs.DialogHelper;
import com.callalix.mcc.Fragments.AccountFragment;
import com.callalix.mcc.Fragments.BaseFragment;
import com.callalix.mcc.Fragments.CustodyFragment;
import com.callalix.mcc.Fragments.DeliveryCloseFragment;
import com.callalix.mcc.Fragments.DeliveryFragment;
import com.callalix.mcc.Fragments.HomeFragment;
import com.callalix.mcc.Fragments.ReplaceDeliveryFragment;
import com.callalix.mcc.Fragments.ReplacementDeliveryCloseFragment;
import com.callalix.mcc.Fragments.ReplacementFragment;
import com.callalix.mcc.DataBase.DatabaseManager;
import com.callalix.mcc.MCCApplication;
import com.callalix.mcc.Network.Entities.Request.SyncRequest;
import com.callalix.mcc.Network.Entities.Response.SyncResponse;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.talsatix.crs.Fragments.AgreementValidateAndSignFragment;
import com.talsatix.crs.Fragments.VehicleStatusFragment;
import com.talsatix.crs.Models.AppSettings;
import com.talsatix.crs.Models.LocaleObject;
import com.talsatix.crs.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Signed-in host: the BaseFragment screens run in fragment_container, HomeFragment first. The
 * options menu opens the screens the home tiles do not offer.
 */
public class FragmentMainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_main);
        getSupportFragmentManager().addOnBackStackChangedListener(this::updateHomeButton);
        // HomeFragment reads the settings when its view is made, so it is added once the sync answers.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null)
            sync();
        updateHomeButton();
    }

    /**
     * Fetches the tenant's settings and locations and stores them; on failure the stored ones stay.
     */
    private void sync() {
        progressDialog(this, AppUtils.getLocalizeString(this, "Syncing", new LocaleObject().key_syncing), true);
        WebServiceFactory.getInstance().sync(new SyncRequest(), AppUtils.getAuthToken(this)).enqueue(new Callback<WebResponse<SyncResponse>>() {
            @Override
            public void onResponse(Call<WebResponse<SyncResponse>> call, Response<WebResponse<SyncResponse>> response) {
                if (isDestroyed())
                    return;
                progressDialog(FragmentMainActivity.this, "", false);
                if (response.code() == 401) {
                    relogin();
                    return;
                }
                WebResponse<SyncResponse> body = response.body();
                if (response.isSuccessful() && body != null && body.isSuccess() && body.getResult() != null) {
                    AppUtils.saveSettings(FragmentMainActivity.this, body.getResult().getSettings());
                    DatabaseManager.getInstance(FragmentMainActivity.this).addVehicleLocations(body.getResult().getLocations());
                    invalidateOptionsMenu();
                    showHome();
                } else
                    syncFailed(body != null && body.getError() != null ? body.getError().getMessage() : null);
            }

            @Override
            public void onFailure(Call<WebResponse<SyncResponse>> call, Throwable t) {
                if (isDestroyed())
                    return;
                progressDialog(FragmentMainActivity.this, "", false);
                syncFailed(null);
            }
        });
    }

    private void showHome() {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, new HomeFragment(), HomeFragment.class.getName()).commitAllowingStateLoss();
    }

    /**
     * The server's message, if any, follows the syncing error text; home opens with the stored settings.
     */
    private void syncFailed(String message) {
        String text = AppUtils.getLocalizeString(this, "SyncingError", new LocaleObject().key_syncing_error);
        AppUtils.showMessage(message != null ? text + "\n" + message : text, findViewById(R.id.fragment_container), Snackbar.LENGTH_LONG);
        showHome();
    }

    /**
     * Screens title themselves either on the action bar or with Activity.setTitle; once the action
     * bar's title is set it no longer follows the activity's, so it is passed on here.
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);
    }

    private void updateHomeButton() {
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        AppSettings settings = AppUtils.getSettings(this);
        boolean delivery = settings.isDeliveryAndCollectionMovementEnable();
        boolean replace = settings.isCanReplaceVehicle();
        menu.findItem(R.id.action_validate_sign).setVisible(settings.isTakeSignatureOnAgreementOpenedWebCreated());
        menu.findItem(R.id.action_delivery_out).setVisible(delivery);
        menu.findItem(R.id.action_delivery_close).setVisible(delivery);
        menu.findItem(R.id.action_replace_delivery).setVisible(delivery && replace);
        menu.findItem(R.id.action_replacement).setVisible(replace);
        menu.findItem(R.id.action_replacement_delivery_close).setVisible(delivery && replace);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_vehicle_status:
                return openScreen(VehicleStatusFragment.newInstance(), false);
            case R.id.action_validate_sign:
                return openScreen(AgreementValidateAndSignFragment.newInstance(), false);
            case R.id.action_account:
                return openScreen(AccountFragment.newInstance(), false);
            case R.id.action_custody_out:
                return openScreen(CustodyFragment.newInstance(9), true);
            case R.id.action_custody_in:
                return openScreen(CustodyFragment.newInstance(10), true);
            case R.id.action_delivery_out:
                return openScreen(DeliveryFragment.newInstance(11), true);
            case R.id.action_delivery_close:
                return openScreen(DeliveryCloseFragment.newInstance(12), true);
            case R.id.action_replace_delivery:
                return openScreen(ReplaceDeliveryFragment.newInstance(13), true);
            case R.id.action_replacement:
                return openScreen(ReplacementFragment.newInstance(3), true);
            case R.id.action_replacement_delivery_close:
                return openScreen(ReplacementDeliveryCloseFragment.newInstance(14), true);
            case R.id.action_reports:
                DialogHelper.showReportsDialog(this);
                return true;
            case R.id.action_sign_out:
                signOut();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Same transaction as BaseFragment.addFragment; a movement starts without the marks and
     * documents of a previous one, as from the home tiles.
     */
    private boolean openScreen(BaseFragment fragment, boolean movement) {
        BaseFragment.inMovement = movement;
        if (movement) {
            ((MCCApplication) getApplication()).removeAllSymbols();
            ((MCCApplication) getApplication()).clearDocuments();
        }
        String tag = fragment.getClass().getName();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
        return true;
    }

    @Override
    public void onBackPressed() {
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (top instanceof BaseFragment && ((BaseFragment) top).onBackPressed())
            return;
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        else
            super.onBackPressed();
    }

    /**
     * The server refused the session (HTTP 401): sign out and start again from the entry screen.
     */
    public void relogin() {
        AppUtils.showToastMessage(AppUtils.getLocalizeString(this, "SessionErrorMsg", "Session expired Please login again."), this);
        signOut();
    }

    private void signOut() {
        AppUtils.googleSignOut(this);
        AppUtils.saveAuth(this, null);
        startIntentNewTask(this, ExecutionActivity.class);
        finish();
    }
}
