/*
 * Shows a paged, scrolling list of dashboard vehicles for one status, fetched from the vehicle
 * list web service. The factory method packs the status id, status, title and a starting count
 * into the arguments, which onCreate reads back. onActivityCreated then wires the adapter and the
 * scroll listener and fetches the first page. Further pages load when the listener calls
 * loadMoreItems, which raises currentPage and, after a short delay on the main thread, calls
 * loadNextPageVehicles. The fields isLoading, isLastPage, currentPage, TOTAL_PAGES and TOTAL_ITEMS
 * are shared by these paths, and removeLoading settles them when each further page's request ends.
 */
package com.talsatix.crs.Fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.talsatix.crs.Activities.ChangeVehicleStatusActivity;
import com.talsatix.crs.Adapters.DashboardVehicleAdapter;
import com.talsatix.crs.Models.DashboardVehicle;
import com.talsatix.crs.R;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VehicleListFragment extends BaseFragment {
    DashboardVehicleAdapter dashboardVehicleAdapter;
    LinearLayoutManager linearLayoutManager;
    RecyclerView recyclerView;
    /**
     * Filter values taken from the arguments; getString with a default gives an empty string when
     * an argument is missing, so the equalsIgnoreCase calls on status below never see null.
     */
    String statusId = "";
    String status = "";
    String title = "";
    /**
     * Main-thread handler that delays each further page load.
     */
    Handler mHandler;

    /**
     * True from the moment a further page is asked for until removeLoading runs; the scroll
     * listener reads it through isLoading().
     */
    private boolean isLoading = false;
    private boolean isLastPage = false;
    /**
     * Once the first page has arrived, holds the last zero-based page index rather than a count of
     * pages; it starts at 1 until then.
     */
    private int TOTAL_PAGES = 1;
    private int MAX_ITEM_PER_PAGE = 20;
    /**
     * Total vehicle count shown after the slash in the title: replaced by the COUNT argument in
     * onCreate, then by the server's total after the first page.
     */
    private int TOTAL_ITEMS = 20;
    /**
     * Zero-based index of the page most recently asked for; it moves up before a further request
     * and back down if that request fails.
     */
    private int currentPage = PAGE_START;
    private static final int PAGE_START = 0;

    /**
     * onCreate reads the arguments back under these same keys, so the keys in both places must
     * match.
     */
    public static VehicleListFragment newInstance(String statusId, String status, String title, int count) {
        VehicleListFragment fragment = new VehicleListFragment();
        Bundle args = new Bundle();
        args.putString("STATUS_ID", statusId);
        args.putString("STATUS", status);
        args.putString("TITLE", title);
        args.putInt("COUNT", count);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the fragment to have been built by newInstance; without arguments getArguments()
        // returns null and these calls throw.
        statusId = getArguments().getString("STATUS_ID", "");
        status = getArguments().getString("STATUS", "");
        title = getArguments().getString("TITLE", "");
        // getInt with no default gives 0 when COUNT is absent.
        TOTAL_ITEMS = getArguments().getInt("COUNT");
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_vehicle_list, container, false);
        // Kept for onActivityCreated, which sets the recycler up once the activity exists.
        recyclerView = view.findViewById(R.id.recycler_view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Plain title for now; updateTitle adds the counts once items arrive.
        getActivity().setTitle(title);
        dashboardVehicleAdapter = new DashboardVehicleAdapter(getActivity());
        dashboardVehicleAdapter.setStatus(status);
        linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(dashboardVehicleAdapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The listener is added before the first load starts, while currentPage is still 0.
        addScrollListener();
        loadVehicles();
    }

    private void updateTitle() {
        // For a title of Sold, with 20 items loaded and 45 in total, this gives Sold (20/45).
        getActivity().setTitle(title + " (" + dashboardVehicleAdapter.getItemCount() + "/" + TOTAL_ITEMS + ")");
    }

    private void addScrollListener() {
        recyclerView.addOnScrollListener(new PaginationScrollListener(linearLayoutManager) {
            @Override
            protected void loadMoreItems() {
                // isLoading is set and the page index raised at once, before the 300 ms wait, so
                // the listener sees a load in progress during the wait; removeLoading undoes the
                // raise if the load fails.
                isLoading = true;
                currentPage += 1;
                // The delayed call runs on the main thread; loadNextPageVehicles checks for a
                // missing activity first, since the fragment may have been detached during the
                // wait.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadNextPageVehicles();
                    }
                }, 300);
            }

            @Override
            public int getTotalPageCount() {
                // Returns the last page index computed after the first page, not a count.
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

    private void loadVehicles() {
        // The progress indicator is hidden in both callbacks, so it clears whether the call
        // answers or fails.
        showProgress();
        VehicleRequest request = new VehicleRequest();
        // No skip count is set here, unlike in the next-page request.
        request.setMaxResultCount(MAX_ITEM_PER_PAGE);
        request.setStatusId(statusId);
        // For the sale and loss statuses the request also carries an empty sub-status list and one
        // sub-status constant; any other status filters by statusId alone.
        if (status.equalsIgnoreCase("sale")) {
            request.setSubStatuses(new ArrayList<>());
            request.setSubStatus(ChangeVehicleStatusActivity.FOR_SALE);
        } else if (status.equalsIgnoreCase("loss")) {
            request.setSubStatuses(new ArrayList<>());
            request.setSubStatus(ChangeVehicleStatusActivity.TOTAL_LOSS);
        }
        WebServiceFactory.getInstance().getVehicleList(request, AppUtils.getAuthToken(getActivity()))
                .enqueue(new Callback<WebResponse<WebResponseList<DashboardVehicle>>>() {
                    @Override
                    public void onResponse(Call<WebResponse<WebResponseList<DashboardVehicle>>> call, Response<WebResponse<WebResponseList<DashboardVehicle>>> response) {
                        hideProgress();
                        try {
                            // A non-success HTTP status or an empty body does nothing beyond
                            // hiding the progress; only a body flagged unsuccessful shows its
                            // error text.
                            if (response.isSuccessful() && response.body() != null) {
                                if (response.body().isSuccess()) {
                                    List<DashboardVehicle> vehicles = response.body().getResult().getItems();
                                    // The server total replaces the COUNT argument, so the title
                                    // shows the latest total.
                                    TOTAL_ITEMS = response.body().getResult().getTotalCount();
                                    // The last zero-based page index: the ceiling of the page
                                    // count less one. For example, 45 items give 2, so pages 0, 1
                                    // and 2 are fetched, and 40 items give 1. Up to 20 items give 0
                                    // or less, so the first page is also the last.
                                    TOTAL_PAGES = (TOTAL_ITEMS + MAX_ITEM_PER_PAGE - 1) / MAX_ITEM_PER_PAGE - 1;
                                    if (vehicles != null && vehicles.size() > 0) {
                                        dashboardVehicleAdapter.addAll(vehicles);
                                        updateTitle();
                                    }
                                    // currentPage is 0 here, so the first page is the last when
                                    // TOTAL_PAGES is 0 or less; with 45 items TOTAL_PAGES is 2, so
                                    // isLastPage stays false and a loading footer is added.
                                    if (currentPage >= TOTAL_PAGES)
                                        isLastPage = true;
                                    else {
                                        isLastPage = false;
                                        dashboardVehicleAdapter.addLoadingFooter();
                                    }
                                } else {
                                    AppUtils.showToastMessage(response.body().getError().getMessage() + response.body().getError().getDetails(), getActivity());
                                }
                            }
                        } catch (Exception e) {
                            // Any exception, such as one from a missing result, is only logged;
                            // the list stays as it was and no footer is added.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<WebResponse<WebResponseList<DashboardVehicle>>> call, Throwable t) {
                        // A failed first call only hides the progress, leaving the list empty; no
                        // retry is made here.
                        hideProgress();
                    }
                });
    }

    private void loadNextPageVehicles() {
        // A detached fragment has no activity to check the network or show toasts with, so the
        // load is dropped.
        if (getActivity() == null)
            return;

        if (!AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showToastMessage("Can't connect to network!", getActivity());
            // removeLoading(false) clears isLoading and steps currentPage back, so a later scroll
            // asks for the same page again.
            removeLoading(false);
            return;
        }

        VehicleRequest request = new VehicleRequest();
        // The adapter's item count less one is sent as the skip count; for example, an item count
        // of 21 gives a skip of 20.
        request.setSkipCount(dashboardVehicleAdapter.getItemCount() - 1);
        request.setMaxResultCount(MAX_ITEM_PER_PAGE);
        request.setStatusId(statusId);
        if (status.equalsIgnoreCase("sale")) {
            request.setSubStatuses(new ArrayList<>());
            request.setSubStatus(ChangeVehicleStatusActivity.FOR_SALE);
        } else if (status.equalsIgnoreCase("loss")) {
            request.setSubStatuses(new ArrayList<>());
            request.setSubStatus(ChangeVehicleStatusActivity.TOTAL_LOSS);
        }
        WebServiceFactory.getInstance().getVehicleList(request, AppUtils.getAuthToken(getActivity()))
                .enqueue(new Callback<WebResponse<WebResponseList<DashboardVehicle>>>() {
                    @Override
                    public void onResponse(Call<WebResponse<WebResponseList<DashboardVehicle>>> call, Response<WebResponse<WebResponseList<DashboardVehicle>>> response) {
                        // The user may have left the list while the page was loading.
                        if (getActivity() == null)
                            return;
                        try {
                            if (response.isSuccessful() && response.body() != null) {
                                if (response.body().isSuccess()) {
                                    List<DashboardVehicle> vehicles = response.body().getResult().getItems();
                                    // The footer is removed before the new items are added, and
                                    // removeLoading(true) also marks the last page once
                                    // currentPage has reached TOTAL_PAGES.
                                    removeLoading(true);
                                    if (vehicles != null && vehicles.size() > 0) {
                                        dashboardVehicleAdapter.addAll(vehicles);
                                        updateTitle();
                                    }
                                    //Add Loading Item at the end of List if there is Pending items to download!
                                    if (currentPage != TOTAL_PAGES)
                                        dashboardVehicleAdapter.addLoadingFooter();

                                } else {
                                    // A body flagged unsuccessful ends the load and shows the
                                    // server's message and details joined together.
                                    removeLoading(false);
                                    AppUtils.showToastMessage(response.body().getError().getMessage() + response.body().getError().getDetails(), getActivity());
                                }
                            } else {
                                removeLoading(false);
                                // The text comes from getlocalizeString under the
                                // InternalServerError key, with English text as the second
                                // argument.
                                AppUtils.showToastMessage(getlocalizeString("InternalServerError", "Internal server error!"), getActivity());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A reply that could not be read ends the load too, unless a branch
                            // above already ended it.
                            if (isLoading)
                                removeLoading(false);
                            AppUtils.showToastMessage(getlocalizeString("InternalServerError", "Internal server error!"), getActivity());
                        }
                    }

                    @Override
                    public void onFailure(Call<WebResponse<WebResponseList<DashboardVehicle>>> call, Throwable t) {
                        // A transport failure steps the page back without a toast.
                        removeLoading(false);
                    }
                });
    }

    /**
     * Ends a further page load. On success it removes the footer and may set isLastPage; on
     * failure it undoes the page raise from loadMoreItems, floored at 0, so 2 becomes 1 and 0
     * stays 0.
     */
    private void removeLoading(boolean wasSuccessful) {
        try {
            // Cleared first, so it is already false if removeLoadingFooter throws and the
            // exception is only logged.
            isLoading = false;
            if (wasSuccessful) {
                //Remove Loading Item
                dashboardVehicleAdapter.removeLoadingFooter();
                if (currentPage >= TOTAL_PAGES) isLastPage = true;
            } else {
                currentPage -= 1;
                if (currentPage < 0)
                    currentPage = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
