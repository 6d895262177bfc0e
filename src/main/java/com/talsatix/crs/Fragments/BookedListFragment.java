/*
 * Shows agreements in "BKD" status in a paged RecyclerView, with the title showing loaded and
 * total counts. onActivityCreated loads the first page. PaginationScrollListener calls
 * loadMoreItems near the list end, which sets isLoading, advances currentPage and, 300 ms later,
 * runs loadNextPageAgreements to fetch the next 20 rows after those already shown. removeLoading
 * clears isLoading and then either drops the loading footer or rolls currentPage back. TOTAL_ITEMS
 * starts from the COUNT argument and is replaced by the server total after the first page, and
 * TOTAL_PAGES is derived from it.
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
import com.talsatix.crs.Adapters.DashboardBookedAdapter;
import com.talsatix.crs.Models.DashboardBooked;
import com.talsatix.crs.R;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BookedListFragment extends BaseFragment {

    private static final int PAGE_START = 0;
    RecyclerView recyclerView;

    Handler mHandler;
    String status = "";
    /**
     * Base title from the TITLE argument. updateTitle appends the counts to it.
     */
    String title = "";

    DashboardBookedAdapter dashboardBookedAdapter;

    LinearLayoutManager linearLayoutManager;

    /**
     * count is the total shown in the title until the first response replaces it.
     */
    public static BookedListFragment newInstance(String status, String title, int count) {
        BookedListFragment fragment = new BookedListFragment();
        Bundle args = new Bundle();
        args.putString("STATUS", status);
        args.putString("TITLE", title);
        args.putInt("COUNT", count);

        fragment.setArguments(args);
        return fragment;
    }

    public BookedListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = getArguments().getString("STATUS", "");
        title = getArguments().getString("TITLE", "");

        // Missing COUNT gives 0, which is the default of getInt.
        TOTAL_ITEMS = getArguments().getInt("COUNT");

        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vehicle_list, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The plain title is shown until the first page arrives.
        getActivity().setTitle(title);

        dashboardBookedAdapter = new DashboardBookedAdapter(getActivity());

        linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(dashboardBookedAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        addScrollListener();

        loadAgreements();
    }

    /**
     * Counts exclude the footer here, because updateTitle always runs after the footer is removed
     * or before it is added. For example, with 20 loaded of 57 the title reads "Booked (20/57)".
     */
    private void updateTitle() {
        getActivity().setTitle(title + " (" + dashboardBookedAdapter.getItemCount() + "/" + TOTAL_ITEMS + ")");
    }

    private void addScrollListener() {
        recyclerView.addOnScrollListener(new PaginationScrollListener(linearLayoutManager) {
            @Override
            protected void loadMoreItems() {
                // isLoading is set at once so the listener does not fire again during the 300 ms
                // delay. The page index is advanced ahead of time and rolled back by
                // removeLoading(false).
                isLoading = true;
                currentPage++;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadNextPageAgreements();
                    }
                }, 300);
            }

            @Override
            public int getTotalPageCount() {
                // This is the index of the last page, not the page count.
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

    private boolean isLoading = false;
    private boolean isLastPage = false;
    /**
     * Page indices start at PAGE_START (0), so the last index is one less than the number of pages,
     * TOTAL_ITEMS / MAX_ITEM_PER_PAGE rounded up. For example, 57 items give pages 0, 1 and 2, and
     * 40 give pages 0 and 1.
     */
    private int TOTAL_PAGES = 1;

    /**
     * Page size used by both the first and the next-page requests.
     */
    private int MAX_ITEM_PER_PAGE = 20;
    private int TOTAL_ITEMS = 20;
    private int currentPage = PAGE_START;

    /**
     * Fetches the first page with no skip count and sets the totals from the response.
     */
    private void loadAgreements() {
        showProgress();

        VehicleRequest request = new VehicleRequest();
        request.setMaxResultCount(MAX_ITEM_PER_PAGE);
        request.setStatusId("BKD");


        Call<WebResponse<WebResponseList<DashboardBooked>>> req = WebServiceFactory.getInstance().getBookedVehicleList(request, AppUtils.getAuthToken(getActivity()));

        req.enqueue(new Callback<WebResponse<WebResponseList<DashboardBooked>>>() {
            @Override
            public void onResponse(Call<WebResponse<WebResponseList<DashboardBooked>>> call, Response<WebResponse<WebResponseList<DashboardBooked>>> response) {
                hideProgress();
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().isSuccess()) {
                            List<DashboardBooked> agreementList = response.body().getResult().getItems();
                            TOTAL_ITEMS = response.body().getResult().getTotalCount();
                            // Rounds up then subtracts one. For example, 21 items give (21 + 19) /
                            // 20 − 1 = 1, 20 give 0, and 0 give −1. Page 0 then counts as last in
                            // the 20 and 0 cases.
                            TOTAL_PAGES = (TOTAL_ITEMS + MAX_ITEM_PER_PAGE - 1) / MAX_ITEM_PER_PAGE - 1;
                            // An empty or null list leaves the adapter and title unchanged.
                            if (agreementList != null && agreementList.size() > 0) {

                                dashboardBookedAdapter.addAll(agreementList);
                                updateTitle();
                            }
                            // On page 0 this is true only when the total is 20 or less (TOTAL_PAGES
                            // 0). Otherwise a loading footer is added so scrolling can fetch more.
                            if (currentPage >= TOTAL_PAGES)
                                isLastPage = true;
                            else {
                                isLastPage = false;
                                dashboardBookedAdapter.addLoadingFooter();
                            }
                        } else {
                            // Message and details are joined with no separator. A null error
                            // object throws and is handled by the catch.
                            AppUtils.showToastMessage(response.body().getError().getMessage() + response.body().getError().getDetails(), getActivity());
                        }
                    } else
                        AppUtils.showToastMessage(getlocalizeString("InternalServerError", "Internal server error!"), getActivity());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // The message is shown only while the fragment is attached.
                    if (getActivity() != null) AppUtils.showToastMessage(getlocalizeString("InternalServerError", "Internal server error!"), getActivity());
                }
            }

            @Override
            public void onFailure(Call<WebResponse<WebResponseList<DashboardBooked>>> call, Throwable t) {
                try {
                    t.printStackTrace();
                    AppUtils.showToastMessage(getlocalizeString("ConnectionTimeOut", "Connection time out!"), getActivity());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Progress is hidden even if showing the message threw.
                hideProgress();
            }
        });
    }

    /**
     * Fetches the page that loadMoreItems already counted in currentPage. Every outcome ends in
     * removeLoading, unless the catch finds isLoading already cleared.
     */
    private void loadNextPageAgreements() {
        if (getActivity() == null)
            return;

        // Offline, no request is made and the page advance is rolled back.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showToastMessage("Can't connect to network!", getActivity());
            removeLoading(false);
            return;
        }


        VehicleRequest request = new VehicleRequest();
        // The minus one removes the loading footer from the count. For example, 20 rows plus the
        // footer give 21 − 1 = 20, so rows 20–39 are requested.
        request.setSkipCount(dashboardBookedAdapter.getItemCount() - 1);
        request.setMaxResultCount(MAX_ITEM_PER_PAGE);
        request.setStatusId("BKD");


        Call<WebResponse<WebResponseList<DashboardBooked>>> req = WebServiceFactory.getInstance().getBookedVehicleList(request, AppUtils.getAuthToken(getActivity()));

        req.enqueue(new Callback<WebResponse<WebResponseList<DashboardBooked>>>() {
            @Override
            public void onResponse(Call<WebResponse<WebResponseList<DashboardBooked>>> call, Response<WebResponse<WebResponseList<DashboardBooked>>> response) {

                try {
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().isSuccess()) {
                            List<DashboardBooked> bookedList = response.body().getResult().getItems();

                            // The footer is removed before the new rows are added, so it can be
                            // re-added after them at the end of the list.
                            removeLoading(true);

                            if (bookedList != null && bookedList.size() > 0) {

                                dashboardBookedAdapter.addAll(bookedList);
                                updateTitle();
                            }
                            // The footer returns only while currentPage differs from TOTAL_PAGES.
                            // With TOTAL_PAGES 2, it is re-added after page 1 but not after page
                            // 2, where removeLoading has set isLastPage.
                            if (currentPage != TOTAL_PAGES)
                                dashboardBookedAdapter.addLoadingFooter();

                        } else {
                            removeLoading(false);
                            AppUtils.showToastMessage(response.body().getError().getMessage() + response.body().getError().getDetails(), getActivity());
                        }
                    } else
                        removeLoading(false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A result that fails to parse rolls back too, unless the rollback was taken.
                    if (isLoading)
                        removeLoading(false);
                }
            }

            @Override
            public void onFailure(Call<WebResponse<WebResponseList<DashboardBooked>>> call, Throwable t) {
                // A failed call leaves the footer in place. Only the page index is rolled back and
                // isLoading cleared.
                removeLoading(false);
            }
        });
    }

    /**
     * On success it removes the footer and marks the last page once currentPage reaches
     * TOTAL_PAGES. On failure it steps currentPage back, clamped at 0. For example, a failed page
     * 1 returns to 0, so the next scroll asks for page 1 again with the same skip count.
     */
    private void removeLoading(boolean success) {
        try {
            isLoading = false;
            if (success) {
                dashboardBookedAdapter.removeLoadingFooter();

                if (currentPage >= TOTAL_PAGES)
                    isLastPage = true;
            } else {
                currentPage--;
                if (currentPage < 0) currentPage = 0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
