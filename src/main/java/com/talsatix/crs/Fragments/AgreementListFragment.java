/*
 * Shows a paged list of agreements in a RecyclerView and opens the dialer with a customer's mobile
 * number when that row's customer view is tapped. The first page is fetched once the activity is
 * created. After that, PaginationScrollListener calls loadMoreItems, which marks a load in
 * progress, advances currentPage and, 300 ms later on the main thread, fetches the next page by
 * skip count. The shared fields currentPage, TOTAL_PAGES, isLoading and isLastPage decide when a
 * loading footer is appended and when paging stops. removeLoading either settles a finished page
 * or rolls the page number back after a failure, and the title shows loaded versus total items.
 */
package com.talsatix.crs.Fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callalix.mcc.Fragments.BaseFragment;
import com.callalix.mcc.Network.Entities.Request.VehicleRequest;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebResponseList;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.callalix.mcc.Utils.PaginationScrollListener;
import com.talsatix.crs.Adapters.DashboardAgreementAdapter;
import com.talsatix.crs.Models.DashboardAgreement;
import com.talsatix.crs.R;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Must be created through newInstance, because onCreate reads its arguments without checking them
 * for null.
 */
public class AgreementListFragment extends BaseFragment implements View.OnClickListener {

    String status = "";
    /**
     * Base of the activity title; updateTitle appends the loaded and total counts to it.
     */
    String title = "";

    DashboardAgreementAdapter dashboardAgreementAdapter;
    RecyclerView recyclerView;
    LinearLayoutManager linearLayoutManager;
    Handler mHandler;

    /**
     * isLoading and isLastPage are read by the scroll listener's overrides, so they decide whether
     * another page may be requested.
     */
    private boolean isLoading = false;
    private boolean isLastPage = false;
    /**
     * Zero-based index of the last page, recomputed from the server's total count on the first
     * response.
     */
    private int TOTAL_PAGES = 1;
    /**
     * Page size sent as the max result count on every request, and the divisor when TOTAL_PAGES is
     * computed.
     */
    private int MAX_ITEM_PER_PAGE = 20;
    /**
     * Starts as the count passed to newInstance and is shown in the title until the first response
     * replaces it with the server total.
     */
    private int TOTAL_ITEMS = 20;
    private static final int PAGE_START = 0;
    /**
     * Zero-based index of the page most recently requested; loadMoreItems raises it and a failed
     * load lowers it again through removeLoading.
     */
    private int currentPage = PAGE_START;

    /**
     * Packs status, title and count into the arguments bundle that onCreate reads back under the
     * same keys.
     */
    public static AgreementListFragment newInstance(String status, String title, int count){
        AgreementListFragment agreementListFragment = new AgreementListFragment();
        Bundle args = new Bundle();
        args.putString("STATUS", status);
        args.putString("TITLE", title);
        args.putInt("COUNT", count);
        agreementListFragment.setArguments(args);
        return agreementListFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.status = getArguments().getString("STATUS", "");
        this.title = getArguments().getString("TITLE", "");
        // Without a COUNT entry getInt yields 0, so the title starts with a total of 0.
        this.TOTAL_ITEMS = getArguments().getInt("COUNT");
        // A main-looper handler, so the delayed page loads run on the UI thread where the adapter
        // is changed.
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the vehicle list layout; only its recycler_view is looked up.
        View view = inflater.inflate(R.layout.fragment_vehicle_list, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Order matters: the layout manager must exist before addScrollListener hands it to the
        // listener, and the adapter must be attached before loadAgreements fills it.
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(title);
        dashboardAgreementAdapter = new DashboardAgreementAdapter(getActivity());
        // Clicks inside rows come back to onClick below.
        dashboardAgreementAdapter.setOnclickListener(this);
        linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(dashboardAgreementAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        addScrollListener();
        loadAgreements();
    }

    @Override
    public void onClick(View v) {
        // Only taps on the customer view act; its tag carries the adapter position as text, so a
        // tag of "3" selects item 3.
        if(v.getId() == R.id.customer){
            try {
                // A missing or non-numeric tag throws here, and the catch below only prints the
                // trace.
                int position = Integer.parseInt(v.getTag().toString());
                DashboardAgreement dashboardAgreement = dashboardAgreementAdapter.getItem(position);
                // A null row, or a missing or empty number, leaves the tap without effect.
                if(dashboardAgreement != null && dashboardAgreement.getMobileNo() != null && dashboardAgreement.getMobileNo().length() > 0)
                {
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call itself.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + dashboardAgreement.getMobileNo()));
                    startActivity(intent);
                }
            }catch(Exception ex){ex.printStackTrace();}
        }
    }

    /**
     * Example: title "Open" with 20 items in the adapter and a total of 45 gives "Open (20/45)".
     */
    private void updateTitle(){
        getActivity().setTitle(title + " (" + dashboardAgreementAdapter.getItemCount() + "/" + TOTAL_ITEMS + ")");
    }

    private void addScrollListener(){
        // The overrides below give PaginationScrollListener the paging state, and loadMoreItems is
        // its hook for fetching more.
        recyclerView.addOnScrollListener(new PaginationScrollListener(linearLayoutManager) {
            @Override
            protected void loadMoreItems() {
                // Set at once, before the 300 ms delay, so isLoading already reports true while
                // the fetch is pending.
                isLoading = true;
                // The page counter moves first; removeLoading(false) undoes this step if the fetch
                // fails.
                currentPage += 1;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadNextPageAgreements();
                    }
                }, 300);
            }

            @Override
            public int getTotalPageCount() {
                return TOTAL_PAGES;
            }

            @Override
            public boolean isLastPage() {
                return isLastPage;
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });
    }

    private void loadAgreements() {

        // First page: no skip count is set, so the request starts from the beginning, and progress
        // stays visible until a callback hides it.
        showProgress();
        VehicleRequest request = new VehicleRequest();
        request.setMaxResultCount(MAX_ITEM_PER_PAGE);
        // The same status id as in the next-page request, so every page comes from the same
        // filtered list.
        request.setStatusId("HIR");

        Call<WebResponse<WebResponseList<DashboardAgreement>>> call = WebServiceFactory.getInstance().getAgreementList(request, AppUtils.getAuthToken(getActivity()));
        call.enqueue(new Callback<WebResponse<WebResponseList<DashboardAgreement>>>() {
            @Override
            public void onResponse(Call<WebResponse<WebResponseList<DashboardAgreement>>> call, Response<WebResponse<WebResponseList<DashboardAgreement>>> response) {

                // Progress is hidden before the body is read, so an exception below still leaves
                // it hidden.
                hideProgress();
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().isSuccess()) {
                            // getResult() is dereferenced without a check; a null result lands in
                            // the catch block with the generic server error.
                            List<DashboardAgreement> dashboardAgreements = response.body().getResult().getItems();
                            TOTAL_ITEMS = response.body().getResult().getTotalCount();
                            // The last page index: 45 items at 20 per page give pages 0 to 2, and
                            // up to 20 give 0.
                            TOTAL_PAGES = (TOTAL_ITEMS + MAX_ITEM_PER_PAGE - 1) / MAX_ITEM_PER_PAGE - 1;
                            // An empty page adds nothing and leaves the title unchanged.
                            if (dashboardAgreements != null && dashboardAgreements.size() > 0) {
                                dashboardAgreementAdapter.addAll(dashboardAgreements);
                                updateTitle();
                            }

                            // currentPage is 0 here. With up to 20 items TOTAL_PAGES is 0, so the
                            // list is marked last and no footer is added.
                            if (currentPage >= TOTAL_PAGES) {
                                isLastPage = true;
                            } else {
                                isLastPage = false;
                                // This footer stays until the next page succeeds and
                                // removeLoading(true) removes it.
                                dashboardAgreementAdapter.addLoadingFooter();
                            }
                        } else {
                            // Shows the server's error message followed directly by its details.
                            AppUtils.showToastMessage(response.body().getError().getMessage() + response.body().getError().getDetails(), getActivity());
                        }
                    } else
                        AppUtils.showToastMessage(getlocalizeString("InternalServerError", "Internal server error!"), getActivity());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // The activity check avoids showing a toast once the fragment is detached.
                    if (getActivity() != null) AppUtils.showToastMessage(getlocalizeString("InternalServerError", "Internal server error!"), getActivity());
                }
            }

            @Override
            public void onFailure(Call<WebResponse<WebResponseList<DashboardAgreement>>> call, Throwable t) {
                try{
                    // Any exception from showing the toast is caught, so hideProgress below still
                    // runs.
                    t.printStackTrace();
                    AppUtils.showToastMessage(getlocalizeString("ConnectionTimeOut", "Connection time out!"), getActivity());
                } catch(Exception ex){ex.printStackTrace();}
                hideProgress();
            }
        });
    }

    private void loadNextPageAgreements(){

        // A detached fragment drops the load without touching the paging state.
        if(getActivity() == null) {
            return;
        }

        // When offline, the page counter is rolled back and the footer is kept, so the next
        // attempt asks for the same page.
        if(!AppUtils.isNetworkAvailable(getActivity())){
            AppUtils.showToastMessage("Can't connect to network!", getActivity());
            removeLoading(false);
            return;
        }

        VehicleRequest request = new VehicleRequest();
        // The skip count is one less than the adapter's item count, so a count of 21 skips 20
        // records.
        request.setSkipCount(dashboardAgreementAdapter.getItemCount() - 1);
        request.setMaxResultCount(MAX_ITEM_PER_PAGE);
        request.setStatusId("HIR");

        Call<WebResponse<WebResponseList<DashboardAgreement>>> call = WebServiceFactory.getInstance().getAgreementList(request, AppUtils.getAuthToken(getActivity()));
        call.enqueue(new Callback<WebResponse<WebResponseList<DashboardAgreement>>>() {
            @Override
            public void onResponse(Call<WebResponse<WebResponseList<DashboardAgreement>>> call, Response<WebResponse<WebResponseList<DashboardAgreement>>> response) {
                try{
                    if(response.isSuccessful() && response.body() != null){
                        if(response.body().isSuccess()){
                            List<DashboardAgreement> dashboardAgreements = response.body().getResult().getItems();
                            // The footer is removed and isLoading cleared before the new rows are
                            // added, and isLastPage is set here when currentPage has reached
                            // TOTAL_PAGES.
                            removeLoading(true);
                            if(dashboardAgreements != null && dashboardAgreements.size() > 0){
                                dashboardAgreementAdapter.addAll(dashboardAgreements);
                                updateTitle();
                            }
                            // Trace with 45 items, TOTAL_PAGES 2: page 1 appends the footer again,
                            // while page 2 does not and has already been marked last.
                            if (currentPage != TOTAL_PAGES) dashboardAgreementAdapter.addLoadingFooter();
                        } else{
                            // A failure reported by the server rolls back the page counter and
                            // keeps the footer, then shows the error.
                            removeLoading(false);
                            AppUtils.showToastMessage(response.body().getError().getMessage() + response.body().getError().getDetails(), getActivity());
                        }
                    } else removeLoading(false);
                } catch(Exception ex){
                    ex.printStackTrace();
                    // A result that fails to parse rolls back too, unless the rollback was taken.
                    if(isLoading) removeLoading(false);
                }
            }

            @Override
            public void onFailure(Call<WebResponse<WebResponseList<DashboardAgreement>>> call, Throwable t) {
                // A network failure takes the same rollback as an unsuccessful response.
                removeLoading(false);
            }
        });
    }

    /**
     * Ends a page load either way by clearing isLoading. With true the page is settled: the footer
     * goes, and paging stops once currentPage reaches TOTAL_PAGES. With false the page is
     * abandoned: currentPage steps back, never below 0, so 2 becomes 1 and 0 stays 0, while the
     * footer remains for another try.
     */
    private void removeLoading(boolean removeFooter){
        try{
            isLoading = false;
            if(removeFooter){
                dashboardAgreementAdapter.removeLoadingFooter();
                if (currentPage >= TOTAL_PAGES) isLastPage = true;
            } else{
                currentPage = currentPage - 1;
                if(currentPage < 0) currentPage = 0;
            }
        } catch(Exception ex){ex.printStackTrace();}
    }
}
