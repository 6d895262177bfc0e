/*
 * Shows counts of vehicles by status, fetched from the vehicle summary service and kept in
 * vehicleSummary, so a recreated view reuses the data instead of fetching again. Each status tile
 * opens a list fragment for that status and passes its count. Taps are refused with a toast until
 * a summary has loaded and while no network is available. The booked tile is removed when the
 * settings turn it off. The screen also shows the tenant name and user name.
 */
package com.talsatix.crs.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalix.mcc.Fragments.BaseFragment;
import com.callalix.mcc.Network.Entities.Request.VehicleSummaryRequest;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.talsatix.crs.Models.AppSettings;
import com.talsatix.crs.Models.VehicleSummary;
import com.talsatix.crs.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DashboardFragment extends BaseFragment implements View.OnClickListener {

    AppSettings appSettings;
    TextView txtTotal;
    TextView txtHired;
    TextView txtNrm;
    TextView txtWorkshop;
    TextView txtSale;
    TextView txtLoss;
    TextView txtBooked;
    TextView txtIdle;
    LinearLayout allDataRowsLayout;
    TextView txtPass;
    TextView txtCompanyCode;
    /**
     * Null until the first successful response. It lives as long as the fragment instance, not the
     * view.
     */
    VehicleSummary vehicleSummary;


    public static DashboardFragment newInstance() {
        DashboardFragment fragment = new DashboardFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        appSettings = AppUtils.getSettings(this.getActivity());
        View view = inflater.inflate(R.layout.dashboard_fragment, container, false);

        txtTotal = view.findViewById(R.id.total_val);
        txtHired = view.findViewById(R.id.hired_val);
        txtNrm = view.findViewById(R.id.nrm_val);
        txtWorkshop = view.findViewById(R.id.workshop_val);
        txtSale = view.findViewById(R.id.sale_val);
        txtLoss = view.findViewById(R.id.loss_val);
        txtBooked = view.findViewById(R.id.booked_val);
        txtIdle = view.findViewById(R.id.idle_val);
        txtPass = view.findViewById(R.id.pass);
        txtCompanyCode = view.findViewById(R.id.company_code);
        allDataRowsLayout = view.findViewById(R.id.linear_layout_all_rows);

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Dashboard");
        view.findViewById(R.id.layout_total).setOnClickListener(this);
        view.findViewById(R.id.layout_hired).setOnClickListener(this);
        view.findViewById(R.id.layout_nrm).setOnClickListener(this);
        view.findViewById(R.id.layout_workshop).setOnClickListener(this);
        view.findViewById(R.id.layout_idle).setOnClickListener(this);
        view.findViewById(R.id.layout_sale).setOnClickListener(this);
        view.findViewById(R.id.layout_loss).setOnClickListener(this);
        view.findViewById(R.id.layout_booked).setOnClickListener(this);

        // A summary that has already loaded is redrawn at once with no network call.
        if ( vehicleSummary == null )
            loadVehicleSummary();
        else
            setupUIs(vehicleSummary);

        if (!appSettings.isShowBookedVehiclesInDashboard() ){
            // Only the booked tile is removed; txtBooked is still filled by setupUIs, just not
            // shown.
            allDataRowsLayout.removeView(view.findViewById(R.id.layout_booked));
        }

    }

    /**
     * With a null summary the counts keep their layout text, but the account line is still filled.
     */
    private void setupUIs(VehicleSummary vehicleSummary) {
        if ( vehicleSummary != null ){
            txtTotal.setText(""+vehicleSummary.getTotal());
            txtHired.setText(""+vehicleSummary.getHired());
            txtNrm.setText(""+vehicleSummary.getOnNrm());
            txtWorkshop.setText(""+vehicleSummary.getWorkShop());
            txtSale.setText(""+vehicleSummary.getForSale());
            txtLoss.setText(""+vehicleSummary.getTotalLoss());
            txtBooked.setText(""+vehicleSummary.getBooked());
            txtIdle.setText(""+vehicleSummary.getIdle());
        }

        //userName - CompanyCode
        txtCompanyCode.setText("Company Code: "+ AppUtils.getTenantName(getActivity()) + "\nEmail: "+
                AppUtils.getUserName(getActivity()));
        // A fixed placeholder is shown; no stored password is read.
        txtPass.setText("Password: <your Mobile App password>");
    }

    @Override
    public void onClick(View view) {

        // Tile taps need both a loaded summary and network, because each target fragment is given
        // a count from vehicleSummary.
        if ( vehicleSummary == null || !AppUtils.isNetworkAvailable(getActivity()) ) {
            AppUtils.showToastMessage("Can't connect to network!", getActivity());
            return;
        }

        // Hired opens an agreement list with status "Open" rather than a vehicle list. Sale and
        // loss share the "IDL" first argument and differ only in the second. Booked opens
        // BookedListFragment.
        switch (view.getId()){
            case R.id.layout_total:
                VehicleListFragment fragTotal = VehicleListFragment.newInstance("", "", "Total", vehicleSummary.getTotal());
                // The fragment's class name is used as its tag, so every vehicle list tile uses
                // the same tag.
                addFragment(fragTotal,fragTotal.getClass().getName());
                break;

            case R.id.layout_hired:
                AgreementListFragment fragHired = AgreementListFragment.newInstance("Open", "Hired", vehicleSummary.getHired());
                addFragment(fragHired,fragHired.getClass().getName());
                break;

            case R.id.layout_nrm:
                VehicleListFragment fragNRM = VehicleListFragment.newInstance("NRM", "nrm", "NRM", vehicleSummary.getOnNrm());
                addFragment(fragNRM,fragNRM.getClass().getName());
                break;

            case R.id.layout_workshop:
                VehicleListFragment fragWorkShop = VehicleListFragment.newInstance("WRK", "wrk", "Workshop", vehicleSummary.getWorkShop());
                addFragment(fragWorkShop,fragWorkShop.getClass().getName());
                break;

            case R.id.layout_idle:
                VehicleListFragment fragIdle = VehicleListFragment.newInstance("IDL", "idl", "Idle", vehicleSummary.getIdle());
                addFragment(fragIdle,fragIdle.getClass().getName());
                break;

            case R.id.layout_sale:
                VehicleListFragment fragSale = VehicleListFragment.newInstance("IDL", "sale", "For Sale", vehicleSummary.getForSale());
                addFragment(fragSale,fragSale.getClass().getName());
                break;

            case R.id.layout_loss:
                VehicleListFragment fragLoss = VehicleListFragment.newInstance("IDL", "loss", "Total Loss", vehicleSummary.getTotalLoss());
                addFragment(fragLoss,fragLoss.getClass().getName());
                break;

            case R.id.layout_booked:
                BookedListFragment fragBooked =  BookedListFragment.newInstance("BKD", "Booked", vehicleSummary.getBooked());
                addFragment(fragBooked,fragBooked.getClass().getName());
                break;
        }

    }

    private void loadVehicleSummary() {

        // The summary request is sent with no fields set; the auth token travels as a separate
        // argument.
        VehicleSummaryRequest request = new VehicleSummaryRequest();

        Call<WebResponse<VehicleSummary>> api = WebServiceFactory.getInstance().getVehicleSummary(request, AppUtils.getAuthToken(getActivity()));
        showProgress();
        api.enqueue(new Callback<WebResponse<VehicleSummary>>() {
            @Override
            public void onResponse(Call<WebResponse<VehicleSummary>> call, Response<WebResponse<VehicleSummary>> response) {
                // Any exception while handling the response is printed and otherwise ignored.
                try {
                    hideProgress();
                    // A failed HTTP status or a null body falls through with no message, leaving
                    // vehicleSummary unchanged.
                    if (response.isSuccessful() && response.body() != null)
                        if (response.body().isSuccess()) {

                            vehicleSummary = response.body().getResult();
                            setupUIs(vehicleSummary);
                        } else {
                            // Message and details are joined with no separator.
                            AppUtils.showToastMessage("" + response.body().getError().getMessage() +
                                    response.body().getError().getDetails(), getActivity());
                        }
                } catch ( Exception ex ){
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<WebResponse<VehicleSummary>> call, Throwable t) {
                try{
                    hideProgress();

                } catch (Exception ex){
                }
            }
        });
    }
}
