package com.talsatix.crs.Fragments;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callalix.mcc.Activities.FragmentMainActivity;
import com.callalix.mcc.Fragments.BaseFragment;
import com.callalix.mcc.Models.VehicleForObjectTypeOfModel;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.google.gson.Gson;
import com.talsatix.crs.Adapters.DashboardAgreementAdapter;
import com.talsatix.crs.Adapters.DashboardBookedAdapter;
import com.talsatix.crs.Adapters.DashboardVehicleAdapter;
import com.talsatix.crs.AppTestCase;
import com.talsatix.crs.Models.DashboardVehicle;
import com.talsatix.crs.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DashboardTest extends AppTestCase {

    @Test
    public void tilesCountTheFleetAndOpenTheirListsPagedByTheServersTotal() throws Exception {
        FragmentMainActivity main = openMain();
        addVehicles(main, 15);
        book(2, 8400);
        CloseAgreementTest.checkOut(book(1, 15230));
        shadowOf(main).clickMenuItem(R.id.action_account); // a screen that titles the action bar itself
        settle();
        ((BaseFragment) top(main)).popFragment();
        settle();
        click(main.findViewById(R.id.txt_reports));
        assertTrue(top(main) instanceof DashboardFragment);
        assertEquals("Dashboard", String.valueOf(main.getSupportActionBar().getTitle()));
        View tiles = top(main).getView();
        waitUntil("the counts", () -> count(tiles, R.id.total_val).equals("22"));
        assertEquals("1", count(tiles, R.id.hired_val));
        assertEquals("1", count(tiles, R.id.booked_val));
        assertEquals("17", count(tiles, R.id.idle_val));
        assertEquals("1", count(tiles, R.id.sale_val));
        assertEquals("1", count(tiles, R.id.loss_val));
        assertEquals("0", count(tiles, R.id.nrm_val));

        RecyclerView total = list(main, R.id.layout_total, "Total (20/22)");
        total.scrollToPosition(total.getAdapter().getItemCount() - 1);
        settle();
        waitUntil("the second page", () -> main.getTitle().toString().equals("Total (22/22)"));
        settle();
        assertEquals("no more pages", 22, total.getAdapter().getItemCount());
        back(main);

        RecyclerView hired = list(main, R.id.layout_hired, "Hired (1/1)");
        assertEquals("DXB-A-1001", ((DashboardAgreementAdapter) hired.getAdapter()).getItem(0).getPlateNo());
        assertEquals("Omar Haddad", ((DashboardAgreementAdapter) hired.getAdapter()).getItem(0).getCustomer().getName());
        click(hired.getChildAt(0).findViewById(R.id.customer));
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+971501112233", dial.getDataString());
        back(main);

        RecyclerView booked = list(main, R.id.layout_booked, "Booked (1/1)");
        assertEquals("DXB-B-2002", ((DashboardBookedAdapter) booked.getAdapter()).getItem(0).getPlateNo());
        back(main);
        list(main, R.id.layout_sale, "For Sale (1/1)");
    }

    @Test
    public void twentyVehiclesAreOnePageWithNoLoadingRow() throws Exception {
        FragmentMainActivity main = openMain();
        addVehicles(main, 13);
        RecyclerView total = totalList(main, "20", "Total (20/20)");
        assertEquals(20, total.getAdapter().getItemCount());
    }

    @Test
    public void aNextPageThatFailsIsAskedForAgainOnTheNextScroll() throws Exception {
        FragmentMainActivity main = openMain();
        addVehicles(main, 15);
        RecyclerView total = totalList(main, "22", "Total (20/22)");

        int toasts = ShadowToast.shownToastCount();
        server.failNext("getVehicleList", 500, "");
        toEnd(total);
        waitUntil("the server error", () -> ShadowToast.shownToastCount() == toasts + 1);
        assertEquals("Internal server error!", ShadowToast.getTextOfLatestToast());
        server.failNext("getVehicleList", 200, "{\"success\":true}"); // no result
        toEnd(total);
        waitUntil("the unreadable reply", () -> ShadowToast.shownToastCount() == toasts + 2);
        toEnd(total);
        waitUntil("the second page", () -> main.getTitle().toString().equals("Total (22/22)"));
    }

    @Test
    public void aReusedRowShowsNoMakeOrBranchOfItsLastVehicle() {
        DashboardVehicleAdapter adapter = new DashboardVehicleAdapter(RuntimeEnvironment.getApplication());
        adapter.setStatus("idl");
        adapter.add(new Gson().fromJson("{plateNo:'DXB-A-1001',model:{name:'Corolla',make:{name:'Toyota'}},location:{name:'Airport Branch'}}", DashboardVehicle.class));
        adapter.add(new Gson().fromJson("{plateNo:'DXB-T-3000'}", DashboardVehicle.class));
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.make_and_model)).getText().toString());
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.branch)).getText().toString());
    }

    private static void addVehicles(FragmentMainActivity main, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            VehicleForObjectTypeOfModel vehicle = new Gson().fromJson("{\"plateNo\":\"DXB-T-" + (3000 + i) + "\",\"model\":{\"id\":1},\"modelYear\":\"2024\"}",
                    VehicleForObjectTypeOfModel.class);
            assertTrue(WebServiceFactory.getInstance().saveVehicle(vehicle, AppUtils.getAuthToken(main)).execute().body().isSuccess());
        }
    }

    /** Opens the dashboard from home and its Total list once the tiles count that many vehicles. */
    private static RecyclerView totalList(FragmentMainActivity main, String vehicles, String title) {
        settle(); // home ignores taps in its first half second
        click(main.findViewById(R.id.txt_reports));
        waitUntil("the counts", () -> count(top(main).getView(), R.id.total_val).equals(vehicles));
        return list(main, R.id.layout_total, title);
    }

    /** Scrolls to the top and back to the last row, as a user asking for more does. */
    private static void toEnd(RecyclerView list) {
        list.scrollToPosition(0);
        settle();
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        settle();
    }

    private static String count(View tiles, int id) {
        return ((TextView) tiles.findViewById(id)).getText().toString();
    }

    /** Taps a tile of the dashboard on top and waits for the first page of its list, counted in the action bar's title. */
    private static RecyclerView list(FragmentMainActivity main, int tile, String title) {
        click(top(main).getView().findViewById(tile));
        waitUntil(title, () -> String.valueOf(main.getSupportActionBar().getTitle()).equals(title));
        return top(main).getView().findViewById(R.id.recycler_view);
    }

    private static void back(FragmentMainActivity main) {
        ((BaseFragment) top(main)).popFragment();
        settle();
        assertTrue(top(main) instanceof DashboardFragment);
    }
}
