/*
 * Tests for the vehicle admin screens (adding a vehicle, the user profile and vehicle status),
 * each opened from a home tile or a menu item on the main activity. Each saved result is checked
 * through the server or local storage rather than only on screen. search and getUserProfile call
 * the web service directly with the token stored at sign-in. changeStatusOf goes from the status
 * menu to ChangeVehicleStatusActivity, and the test passes that activity's result back to the main
 * activity by hand.
 */
package com.callalix.mcc.Fragments;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.callalix.mcc.Activities.FragmentMainActivity;
import com.callalix.mcc.Models.UserProfile;
import com.callalix.mcc.Models.Vehicle;
import com.callalix.mcc.Network.Entities.Request.VehicleSearchRequest;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.talsatix.crs.Activities.ChangeVehicleStatusActivity;
import com.talsatix.crs.AppTestCase;
import com.talsatix.crs.Models.AppSettings;
import com.talsatix.crs.R;
import com.talsatix.crs.Fragments.VehicleStatusFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a vehicle, editing the profile and changing a vehicle's status, each from its entry. */
public class VehicleAdminTest extends AppTestCase {

    private static String auth() {
        // The token stored for the signed-in user, used for the direct server calls below.
        return AppUtils.getAuthToken(RuntimeEnvironment.getApplication());
    }

    private static List<Vehicle> search(String plate) throws Exception {
        VehicleSearchRequest request = new VehicleSearchRequest();
        request.setPlateNo(plate);
        // Returns the page of items from the search result; an empty plate lists every vehicle.
        return WebServiceFactory.getInstance().searchVehicle(request, auth()).execute().body().getResult().getItems();
    }

    private static <T> T tile(FragmentMainActivity main, int id, Class<T> screen) {
        settle(); // the tiles drop a click within 500 ms of the last one (here: of the clock's start)
        click(top(main).getView().findViewById(id));
        // Fails here if the tile opened a different screen, so the cast below cannot fail.
        assertEquals(screen, top(main).getClass());
        return screen.cast(top(main));
    }

    private static String field(View screen, int container) {
        // The container must be a TextInputLayout; its text is read from the inner EditText.
        return ((TextInputLayout) screen.findViewById(container)).getEditText().getText().toString();
    }

    @Test
    public void addVehicleSavesItAndTheVehicleSearchFindsIt() throws Exception {
        FragmentMainActivity main = openMain();
        AddVehicleFragment add = tile(main, R.id.add_vehicle, AddVehicleFragment.class);
        // Typed in lower case; the saved plate is the upper-case form searched for below.
        add.plateNo.getEditText().setText("dxb-z-9009");
        pick(add.makeModelText, "Toyota Corolla");
        add.modelYear.getEditText().setText("2025");
        click(add.save);

        waitUntil("back on home", () -> top(main) instanceof HomeFragment);
        Vehicle saved = search("DXB-Z-9009").get(0);
        assertEquals("DXB-Z-9009", saved.getPlateNo());
        assertEquals("Corolla", saved.getModel());
        assertEquals("2025", saved.getModelYear());
        // Seven vehicles exist at the start (see the empty search in the next test), and the new
        // one gets fleet code 1008.
        assertEquals("1008", saved.getFleetCode());
    }

    @Test
    public void addVehicleWithoutPlateShowsTheMessageAndSavesNothing() throws Exception {
        FragmentMainActivity main = openMain();
        AddVehicleFragment add = tile(main, R.id.add_vehicle, AddVehicleFragment.class);
        pick(add.makeModelText, "Nissan Sunny");
        add.modelYear.getEditText().setText("2025");
        click(add.save);

        // A missing plate stops the save with a message and keeps the screen open.
        assertEquals("Please Enter Plate No", snackbarText(main));
        assertTrue(top(main) instanceof AddVehicleFragment);
        // An empty plate lists all vehicles; the count is still the starting seven.
        assertEquals(7, search("").size());
    }

    @Test
    public void editProfileSavesItOnTheServer() throws Exception {
        FragmentMainActivity main = openMain();
        AppSettings settings = AppUtils.getSettings(main);
        // Profile updates must be allowed in the settings for the fields to be editable and Save
        // to show.
        settings.setUpdateProfile(true);
        AppUtils.saveSettings(main, settings);
        ProfileFragment profile = tile(main, R.id.layout_car_rental_market, ProfileFragment.class);
        // The profile loads after the screen opens, so the test waits for the name before editing
        // it.
        waitUntil("the profile", () -> "Sara Admin".equals(profile.name.getEditText().getText().toString()));
        profile.name.getEditText().setText("Sara Manager");
        profile.contactNo.getEditText().setText("+971500000099");
        click(profile.save);

        waitUntil("back on home", () -> top(main) instanceof HomeFragment);
        UserProfile saved = WebServiceFactory.getInstance().getUserProfile(auth()).execute().body().getResult();
        assertEquals("Sara Manager", saved.getName());
        assertEquals("+971500000099", saved.getContactNo());
        // A field not edited keeps its value on the server.
        assertEquals("Demo Rentals", saved.getCompanyName());
        // The locally stored profile is updated as well as the server's copy.
        assertEquals("Sara Manager", AppUtils.getUserProfileData(main).getName());
    }

    @Test
    public void profileIsReadOnlyUnlessTheSettingsAllowUpdates() throws Exception {
        ProfileFragment profile = tile(openMain(), R.id.layout_car_rental_market, ProfileFragment.class);
        waitUntil("the profile", () -> "Sara Admin".equals(profile.name.getEditText().getText().toString()));
        assertFalse(profile.name.getEditText().isEnabled());
        assertEquals(View.GONE, profile.save.getVisibility());
    }

    private static ChangeVehicleStatusActivity changeStatusOf(FragmentMainActivity main, String plate) {
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_vehicle_status));
        settle();
        View screen = top(main).getView();
        pick(screen.findViewById(R.id.vehicle_number), plate);
        // The change-status menu item is used only after the vehicle's current status has loaded.
        waitUntil("the status", () -> field(screen, R.id.status_container).length() > 0);
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_change_status));
        // Returns the activity the menu item started.
        return started(ChangeVehicleStatusActivity.class);
    }

    @Test
    public void changeStatusSavesItAndTheStatusScreenShowsIt() throws Exception {
        FragmentMainActivity main = openMain();
        ChangeVehicleStatusActivity change = changeStatusOf(main, "DXB-B-2002");
        ((EditText) change.findViewById(R.id.new_status)).setText("For Sale");
        ((TextInputLayout) change.findViewById(R.id.status_notes_container)).getEditText().setText("Fleet renewal");
        click(change.findViewById(R.id.change_status));

        waitUntil("the change", change::isFinishing);
        // The finished activity's result code and intent are delivered to the main activity by
        // hand, which makes the status screen reload.
        shadowOf(main).receiveResult(change.getIntent(), shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
        View screen = top(main).getView();
        assertTrue(top(main) instanceof VehicleStatusFragment);
        // The new status is shown together with the vehicle's state.
        waitUntil("the new status", () -> "Idle - For Sale".equals(field(screen, R.id.status_container)));
    }

    @Test
    public void notReadyNeedsAReason() throws Exception {
        ChangeVehicleStatusActivity change = changeStatusOf(openMain(), "DXB-B-2002");
        ((EditText) change.findViewById(R.id.new_status)).setText("Not Ready");
        click(change.findViewById(R.id.change_status));

        // Not Ready with no reason sets an error on the reason field, and the activity does not
        // finish.
        assertEquals("Please select a reason", String.valueOf(((TextInputLayout) change.findViewById(R.id.not_ready_reason_container)).getError()));
        assertFalse(change.isFinishing());
    }
}
