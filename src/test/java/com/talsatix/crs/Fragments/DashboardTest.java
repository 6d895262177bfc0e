/*
 * Covers the dashboard: its tiles show fleet counts read from the server, and each tile opens a
 * list whose title in the action bar reads "Name (loaded/total)". The tests add vehicles and
 * bookings straight through the web service and open the dashboard from home. They follow paging
 * by scrolling the last row into view, including pages that fail with a server error or an
 * unreadable reply and must load on a later scroll. The list helper waits on that title, back
 * returns to the dashboard between lists, and one test binds the vehicle adapter directly to check
 * that a reused row is cleared.
 */
package com.talsatix.crs.Fragments;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callalix.mcc.Activities.FragmentMainActivity;
import com.callalix.mcc.Fragments.BaseFragment;
import com.callalix.mcc.Models.VehicleForObjectTypeOfModel;
import com.callalix.mcc.Network.Entities.Request.VehicleSearchRequest;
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

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DashboardTest extends AppTestCase {

    @Test
    public void tilesCountTheFleetAndOpenTheirListsPagedByTheServersTotal() throws Exception {
        FragmentMainActivity main = openMain();
        // The fleet already on the server plus these 15 vehicles gives the total of 22 the tiles
        // show below.
        addVehicles(main, 15);
        book(2, 8400);
        // Of the two bookings one stays booked and the other is moved out with checkOut, giving
        // one hired vehicle.
        CloseAgreementTest.checkOut(book(1, 15230));
        shadowOf(main).clickMenuItem(R.id.action_account); // a screen that titles the action bar itself
        settle();
        ((BaseFragment) top(main)).popFragment();
        // Popping the account screen returns to home, whose reports tile opens the dashboard; the
        // title check then shows the dashboard sets its own title.
        settle();
        click(main.findViewById(R.id.txt_reports));
        assertTrue(top(main) instanceof DashboardFragment);
        assertEquals("Dashboard", String.valueOf(main.getSupportActionBar().getTitle()));
        View tiles = top(main).getView();
        // The counts arrive from the server after the dashboard opens, so the total tile is waited
        // on and the others are read once it shows.
        waitUntil("the counts", () -> count(tiles, R.id.total_val).equals("22"));
        assertEquals("1", count(tiles, R.id.hired_val));
        assertEquals("1", count(tiles, R.id.booked_val));
        assertEquals("17", count(tiles, R.id.idle_val));
        assertEquals("1", count(tiles, R.id.sale_val));
        assertEquals("1", count(tiles, R.id.loss_val));
        assertEquals("0", count(tiles, R.id.nrm_val));

        // The first page holds 20 of the 22 vehicles, so 20 rows make up a page.
        RecyclerView total = list(main, R.id.layout_total, "Total (20/22)");
        // Scrolling the last row into view asks for the next page; the title moves to 22/22 once
        // it arrives.
        total.scrollToPosition(total.getAdapter().getItemCount() - 1);
        settle();
        waitUntil("the second page", () -> main.getTitle().toString().equals("Total (22/22)"));
        settle();
        // After the last page the adapter holds exactly the 22 vehicles, with no extra loading
        // row.
        assertEquals("no more pages", 22, total.getAdapter().getItemCount());
        back(main);

        RecyclerView hired = list(main, R.id.layout_hired, "Hired (1/1)");
        assertEquals("DXB-A-1001", ((DashboardAgreementAdapter) hired.getAdapter()).getItem(0).getPlateNo());
        assertEquals("Omar Haddad", ((DashboardAgreementAdapter) hired.getAdapter()).getItem(0).getCustomer().getName());
        // Tapping the customer on a hired row starts a dial intent with the customer's phone
        // number.
        click(hired.getChildAt(0).findViewById(R.id.customer));
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+971501112233", dial.getDataString());
        back(main);

        RecyclerView booked = list(main, R.id.layout_booked, "Booked (1/1)");
        assertEquals("DXB-B-2002", ((DashboardBookedAdapter) booked.getAdapter()).getItem(0).getPlateNo());
        back(main);
        // The sale list is opened only to check its title count.
        list(main, R.id.layout_sale, "For Sale (1/1)");
    }

    @Test
    public void twentyVehiclesAreOnePageWithNoLoadingRow() throws Exception {
        FragmentMainActivity main = openMain();
        addVehicles(main, 13);
        // 20 vehicles in all fill one page exactly.
        RecyclerView total = totalList(main, "20", "Total (20/20)");
        // The item count equals the vehicle count, so no loading row is added when everything is
        // already loaded.
        assertEquals(20, total.getAdapter().getItemCount());
    }

    @Test
    public void aNextPageThatFailsIsAskedForAgainOnTheNextScroll() throws Exception {
        FragmentMainActivity main = openMain();
        addVehicles(main, 15);
        RecyclerView total = totalList(main, "22", "Total (20/22)");

        // The toast count beforehand, so each failure can be checked to add exactly one toast.
        int toasts = ShadowToast.shownToastCount();
        // The next-page request fails with a 500, reported as a toast.
        server.failNext("getVehicleList", 500, "");
        toEnd(total);
        waitUntil("the server error", () -> ShadowToast.shownToastCount() == toasts + 1);
        assertEquals("Internal server error!", ShadowToast.getTextOfLatestToast());
        server.failNext("getVehicleList", 200, "{\"success\":true}"); // no result
        // A success reply without a result also gets a toast of its own.
        toEnd(total);
        waitUntil("the unreadable reply", () -> ShadowToast.shownToastCount() == toasts + 2);
        // After two failed requests the third scroll loads the second page, so a failure does not
        // stop paging.
        toEnd(total);
        waitUntil("the second page", () -> main.getTitle().toString().equals("Total (22/22)"));
    }

    @Test
    public void aReusedRowShowsNoMakeOrBranchOfItsLastVehicle() {
        // The adapter is driven directly, without a RecyclerView, to test how it rebinds a single
        // row.
        DashboardVehicleAdapter adapter = new DashboardVehicleAdapter(RuntimeEnvironment.getApplication());
        adapter.setStatus("idl");
        adapter.add(new Gson().fromJson("{plateNo:'DXB-A-1001',model:{name:'Corolla',make:{name:'Toyota'}},location:{name:'Airport Branch'}}", DashboardVehicle.class));
        adapter.add(new Gson().fromJson("{plateNo:'DXB-T-3000'}", DashboardVehicle.class));
        // The one holder is bound first to a vehicle with make, model and branch, then to one with
        // none; the row must not keep the first vehicle's texts.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.make_and_model)).getText().toString());
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.branch)).getText().toString());
    }

    /**
     * Saves n vehicles with plates DXB-T-3000 onward, all on model 1, and asserts each save
     * succeeds.
     */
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
        // Waiting until the total tile shows the expected number confirms the saved vehicles are
        // counted before the list opens.
        waitUntil("the counts", () -> count(top(main).getView(), R.id.total_val).equals(vehicles));
        return list(main, R.id.layout_total, title);
    }

    /** Scrolls to the top and back to the last row, as a user asking for more does. */
    private static void toEnd(RecyclerView list) {
        // Scrolling to the top first makes the later scroll to the last row a fresh scroll, which
        // is what asks for the next page again.
        list.scrollToPosition(0);
        settle();
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        settle();
    }

    @Test
    public void bookedAndHiredListsFillWholePagesAndGetOverFailedLoads() throws Exception {
        FragmentMainActivity main = openMain();
        // Twenty new bookings, one per new vehicle, exactly fill the booked list's first page.
        List<String> numbers = bookNew(0, 20);
        settle(); // home ignores taps within 500 ms of its start
        click(main.findViewById(R.id.txt_reports));
        waitUntil("the counts", () -> count(top(main).getView(), R.id.booked_val).equals("20"));
        RecyclerView booked = list(main, R.id.layout_booked, "Booked (20/20)");
        assertEquals("20 bookings fill one page, no footer", 20, booked.getAdapter().getItemCount());
        back(main);

        // One more booking makes 21, one more than a page holds.
        numbers.addAll(bookNew(20, 1));
        // The first page of the booked list fails; the toast is checked and the dashboard is still
        // below the list, so back works.
        server.failNext("getBookedVehicleList", 500, "");
        click(top(main).getView().findViewById(R.id.layout_booked));
        waitUntil("the failed first page told", () -> "Internal server error!".equals(ShadowToast.getTextOfLatestToast()));
        back(main);
        // Reopening the booked list loads its first page, 20 of 21.
        RecyclerView more = list(main, R.id.layout_booked, "Booked (20/21)");
        server.failNext("getBookedVehicleList", 500, "");
        // The second page fails once with a 500 and then must load on a later scroll.
        nextPageAfterAFailedOne(more, main, "Booked (21/21)");
        back(main);

        // Checking every booking out turns all 21 into hired agreements.
        for (String number : numbers) CloseAgreementTest.checkOut(number);
        // An HTML body where JSON is expected is reported as a connection timeout toast.
        server.failNext("getAgreementList", 200, "<html>bad gateway</html>");
        click(top(main).getView().findViewById(R.id.layout_hired));
        waitUntil("the failed first page told", () -> "Connection time out!".equals(ShadowToast.getTextOfLatestToast()));
        back(main);
        RecyclerView hired = list(main, R.id.layout_hired, "Hired (20/21)");
        // A success reply without a result makes the hired list's second page fail once.
        server.failNext("getAgreementList", 200, "{\"success\":true}");
        nextPageAfterAFailedOne(hired, main, "Hired (21/21)");
    }

    /** Scrolls to the end of the list (its next page fails), then scrolls again until the page loads. */
    private static void nextPageAfterAFailedOne(RecyclerView rows, FragmentMainActivity main, String title) {
        // The first scroll to the end asks for the page that fails.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        settle();
        // The wait's condition scrolls again on each poll, so it keeps asking for the page until
        // the title shows it loaded.
        waitUntil(title, () -> {
            toEnd(rows);
            return String.valueOf(main.getSupportActionBar().getTitle()).equals(title);
        });
    }

    /** Adds vehicles DXB-P-4000 on (from the given number) and books each; returns the agreement numbers. */
    private static List<String> bookNew(int from, int count) throws Exception {
        String token = AppUtils.getAuthToken(RuntimeEnvironment.getApplication());
        List<String> numbers = new ArrayList<>();
        for (int i = from; i < from + count; i++) {
            // Plates start at DXB-P-4000 plus the index, so calls with from 0 and from 20 give
            // distinct plates.
            String plate = "DXB-P-" + (4000 + i);
            VehicleForObjectTypeOfModel vehicle = new Gson().fromJson("{\"plateNo\":\"" + plate + "\",\"model\":{\"id\":1},\"modelYear\":\"2024\"}",
                    VehicleForObjectTypeOfModel.class);
            assertTrue(WebServiceFactory.getInstance().saveVehicle(vehicle, token).execute().body().isSuccess());
            VehicleSearchRequest search = new VehicleSearchRequest();
            search.setPlateNo(plate);
            // The vehicle is searched by plate to get its id, which book takes along with 100;
            // each returned agreement number is collected.
            numbers.add(book(WebServiceFactory.getInstance().searchVehicle(search, token).execute().body().getResult().getItems().get(0).getId(), 100));
        }
        return numbers;
    }

    /**
     * Reads a tile's current text, the count as the screen shows it.
     */
    private static String count(View tiles, int id) {
        return ((TextView) tiles.findViewById(id)).getText().toString();
    }

    /** Taps a tile of the dashboard on top and waits for the first page of its list, counted in the action bar's title. */
    private static RecyclerView list(FragmentMainActivity main, int tile, String title) {
        // Returns the list only after the title shows the expected count, that is, after the first
        // page has arrived.
        click(top(main).getView().findViewById(tile));
        waitUntil(title, () -> String.valueOf(main.getSupportActionBar().getTitle()).equals(title));
        return top(main).getView().findViewById(R.id.recycler_view);
    }

    /**
     * Pops the list and asserts the dashboard is back on top for the next tile tap.
     */
    private static void back(FragmentMainActivity main) {
        ((BaseFragment) top(main)).popFragment();
        settle();
        assertTrue(top(main) instanceof DashboardFragment);
    }
}
