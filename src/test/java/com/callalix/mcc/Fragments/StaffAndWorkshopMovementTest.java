/*
 * Tests for the staff (NRM) and workshop movements, opened from home tiles on NRMFragment or
 * GarageFragment, and for how saving copes with errors. The @Before method signs in once per test
 * and keeps the activity in main, which every helper here drives. Check-in tests first put a
 * vehicle out directly through the web service with sendOutOnNrm, then pick it on the screen and
 * walk through throughMarksToNotes. The results are read back with status and validate. The
 * save-error tests use server.failNext and server.hold to fail a named call or keep it waiting,
 * and then check the image upload queue in DatabaseManager.
 */
package com.callalix.mcc.Fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.callalix.mcc.Activities.FragmentMainActivity;
import com.callalix.mcc.DataBase.DatabaseManager;
import com.callalix.mcc.Models.Contact;
import com.callalix.mcc.Models.Document;
import com.callalix.mcc.Models.MovementInfo;
import com.callalix.mcc.Models.OperationInfo;
import com.callalix.mcc.Models.VoucherLine;
import com.callalix.mcc.Network.Entities.Request.NRMMovementRequest;
import com.callalix.mcc.Network.Entities.Response.ValidateOperationResponse;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.google.gson.Gson;
import com.talsatix.crs.Fragments.ServiceItemListFragment;
import com.talsatix.crs.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * NRM/staff movement out and in (modes 5 and 6) and workshop out and in (7 and 8), each from the screen its home tile
 * opens through the accessories, interior marks and notes screens to the server's saved movement.
 */
public class StaffAndWorkshopMovementTest extends MovementTestCase {

    /**
     * The plate and fleet code belong to the same vehicle that status(3) and sendOutOnNrm address
     * by id 3.
     */
    static final String PLATE = "DXB-C-3003", FLEET = "1003";
    /**
     * Replaced before every test by signIn.
     */
    FragmentMainActivity main;

    @Before
    public void signIn() throws Exception {
        main = openMain();
    }

    @Test
    public void nrmOutTakesAnIdleVehicleToItsDestination() throws Exception {
        NRMFragment screen = AgreementMovementTest.tile(main, R.id.checkout_vehicle_staff);
        choose(screen.nrm_type, "NRM/Staff Movement");
        AgreementMovementTest.pickVehicle(screen, PLATE);
        // Choosing the staff type and then an idle vehicle puts the screen into mode 5.
        assertEquals(5, screen.currentOperation);
        pick(screen.mDriverName, "Khalid Agent");
        choose(screen.mLocation, "Airport Branch");
        throughMarksToNotes(screen);

        assertEquals("NRM", status(3).getVehicle().getStatusId());
        // Subtype 4 and destination location 1, the same values sendOutOnNrm writes for an Airport
        // Branch movement.
        MovementInfo out = validate(FLEET, 2, 2).getLastMovement();
        assertEquals(4, (int) out.getMovementSubType());
        assertEquals(1, out.getInDetail_LocationId());
        assertEquals("Khalid Agent", out.getContact().getName());
    }

    @Test
    public void nrmInReturnsTheVehicleAtItsDestination() throws Exception {
        // Without this the vehicle would not be out on NRM; see the refusal test below.
        sendOutOnNrm();
        NRMFragment screen = AgreementMovementTest.tile(main, R.id.checkin_vehicle_staff);
        AgreementMovementTest.pickVehicle(screen, PLATE);
        assertEquals(6, screen.currentOperation);
        // The destination is prefilled from the open NRM movement.
        assertEquals("Airport Branch", screen.mLocation.getText().toString());
        // 40300 against sendOutOnNrm's out reading of 40110 gives the 190 checked in the
        // translated-prompt test.
        readings(screen, "40300", "1/4", null);
        throughMarksToNotes(screen);

        assertEquals("IDL", status(3).getVehicle().getStatusId());
        assertEquals("Airport Branch", status(3).getVehicle().getLocation().getName());
    }

    @Test
    public void workshopOutSendsAnIdleVehicleToTheSupplier() throws Exception {
        GarageFragment screen = AgreementMovementTest.tile(main, R.id.checkout_vehicle_workshop);
        AgreementMovementTest.pickVehicle(screen, PLATE);
        assertEquals(7, screen.currentOperation);
        pick(screen.mCustomerName, "Fast Fix Garage");
        screen.mCustomerRefNum.setText("PO-311");
        pick(screen.mDriverName, "Khalid Agent");
        throughMarksToNotes(screen);

        assertEquals("WRK", status(3).getVehicle().getStatusId());
        MovementInfo out = validate(FLEET, 3, 2).getLastMovement();
        // The customer reference typed on the screen is saved as the movement's refNo, and the
        // garage is saved as its contact.
        assertEquals("PO-311", out.getRefNo());
        assertEquals("Fast Fix Garage", out.getContact().getName());
    }

    @Test
    public void workshopInBringsTheVehicleBackWithItsServiceLinesDone() throws Exception {
        GarageFragment screen = AgreementMovementTest.tile(main, R.id.checkin_vehicle_workshop);
        // No setup call sends this vehicle to the workshop; it is already there when the test
        // starts, and the screen prefills the garage name.
        AgreementMovementTest.pickVehicle(screen, "DXB-G-7007");
        assertEquals(8, screen.currentOperation);
        assertEquals("Fast Fix Garage", screen.mCustomerName.getText().toString());
        pick(screen.mDriverName, "Khalid Agent");
        readings(screen, "52600", "Full", "City Branch");
        // The prompt label is taken from the saved language strings, so one entry is stored before
        // Next builds the message.
        AppUtils.saveLanguageStrings(RuntimeEnvironment.getApplication(), new HashMap<>(Collections.singletonMap("KMsDifference", "KMs Difference")));
        click(screen.mNext);
        DialogFragment prompt = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("confirmationAlert");
        // 52600 entered less 300 means the vehicle went out at 52300 km.
        assertEquals("KMs Difference: 300.0", prompt.getArguments().getString("message"));
        AgreementMovementTest.answer(main, "confirmationAlert", DialogInterface.BUTTON_POSITIVE);
        // On a workshop check-in, confirming the prompt opens the service lines before the
        // accessories.
        assertTrue("the service lines", top(main) instanceof ServiceItemListFragment);
        ListView lines = view(top(main), R.id.listviewcheckboxes);
        assertEquals(2, lines.getAdapter().getCount());
        ((CheckBox) lines.getAdapter().getView(0, null, lines).findViewById(R.id.checkbox)).setChecked(true);
        // The first Next leaves the service lines, the second leaves the accessories, and
        // vm_action_next leaves the interior marks.
        click(view(top(main), R.id.va_action_next));
        click(view(top(main), R.id.va_action_next));
        click(view(top(main), R.id.vm_action_next));
        NotesFragment notes = (NotesFragment) top(main);
        settle(); // Finish ignores taps in the screen's first second
        click(notes.finishButton);
        waitUntil("the home screen", () -> top(main) instanceof HomeFragment);

        assertEquals("IDL", status(7).getVehicle().getStatusId());
        ValidateOperationResponse back = validate("1007", 3, 1);
        // The vehicle's km is updated to the reading entered at check-in.
        assertEquals(52600f, back.getVehicle().getkMs(), 0);
        List<VoucherLine> done = back.getLastMovement().getVoucherLines();
        assertTrue(done.get(0).isDone());
        assertFalse(done.get(1).isDone());
    }

    @Test
    public void serviceItemsOpenedWithoutAnOperationGoOnToTheAccessories() {
        // Mode 8 with no operation still moves on to the accessories screen.
        ServiceItemListFragment items = open(main, ServiceItemListFragment.newInstance(8, null, null));
        click(view(items, R.id.va_action_next));
        assertTrue(top(main) instanceof VehicleAccessoriesFragment);
    }

    @Test
    public void theNrmInKmPromptShowsTheDifferenceAlsoWhenTranslated() throws Exception {
        sendOutOnNrm();
        NRMFragment screen = AgreementMovementTest.tile(main, R.id.checkin_vehicle_staff);
        AgreementMovementTest.pickVehicle(screen, PLATE);
        readings(screen, "40300", "1/4", null);
        AppUtils.saveLanguageStrings(RuntimeEnvironment.getApplication(), new HashMap<>(Collections.singletonMap("KMsDifference", "KMs Difference")));
        click(screen.mNext);
        DialogFragment prompt = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("confirmationAlert");
        // 40300 - 40110 = 190, with the label taken from the saved translation.
        assertEquals("KMs Difference: 190.0", prompt.getArguments().getString("message"));
    }

    @Test
    public void anNrmOutSavedAgainAfterAServerErrorQueuesItsDocumentImageOnce() throws Exception {
        NotesFragment notes = nrmOutNotesWithADocument();
        // Only the first saveNRMMovement call answers 500; the second Finish is sent normally.
        server.failNext("saveNRMMovement", 500, "");
        click(notes.finishButton);
        waitUntil("the error", () -> "Internal server error!".equals(snackbarText(main)));
        click(notes.finishButton);
        waitUntil("the home screen", () -> top(main) instanceof HomeFragment);
        // The failed attempt plus the retry leave one pending image, with sync status 0, for the
        // single document, not two.
        assertEquals(1, DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getImagesBySyncStatus(0).size());
    }

    @Test
    public void anNrmOutSavedAfterTheUserLeftTheNotesStillQueuesItsImages() throws Exception {
        NotesFragment notes = nrmOutNotesWithADocument();
        // The saveNRMMovement reply is held until the latch is counted down.
        CountDownLatch reply = server.hold("saveNRMMovement");
        click(notes.finishButton);
        // Reads OkHttp's dispatcher from Retrofit's call factory, so the test can wait until the
        // request is actually in flight.
        okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) WebServiceFactory.getRetrofit().callFactory()).dispatcher();
        waitUntil("the save sent", () -> calls.runningCallsCount() > 0);
        // Leaves the notes screen while the save is pending. The image must still be queued when
        // the reply then arrives.
        main.getSupportFragmentManager().popBackStackImmediate();
        reply.countDown();
        waitUntil("the image queued", () -> !DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getImagesBySyncStatus(0).isEmpty());
    }

    @Test
    public void anNrmRefusalArrivingWhileTheAppIsAwayIsStillReported() throws Exception {
        // Built directly instead of through openMain so the test can pause and stop this activity
        // itself.
        ActivityController<FragmentMainActivity> host = Robolectric.buildActivity(FragmentMainActivity.class).setup();
        waitUntil("the home screen", () -> top(host.get()) instanceof HomeFragment);
        NRMFragment screen = AgreementMovementTest.tile(host.get(), R.id.checkin_vehicle_staff);
        CountDownLatch reply = server.hold("validateOperation");
        pick(screen.mVehiclenumber, PLATE);
        // The activity is paused, saves its state and stops before the held validation reply is
        // released.
        host.pause().saveInstanceState(new Bundle()).stop();
        reply.countDown();
        // No vehicle was sent out first, so the server refuses the check-in. The refusal's message
        // must still reach the snackbar.
        waitUntil("the message", () -> "Selected vehicle is not available for this operation".equals(snackbarText(host.get())));
    }

    /** An NRM staff movement out through the marks to its notes screen, with a scanned identity document to upload. */
    NotesFragment nrmOutNotesWithADocument() {
        NRMFragment screen = AgreementMovementTest.tile(main, R.id.checkout_vehicle_staff);
        // One licence document with one image path is stored before the movement, so its image is
        // queued when the movement is saved.
        AppUtils.saveDocumetImages(RuntimeEnvironment.getApplication(), new Gson().toJson(Collections.singletonList(
                new Document("Licence", new ArrayList<>(Collections.singletonList("file:///data/licence.jpg"))))));
        choose(screen.nrm_type, "NRM/Staff Movement");
        AgreementMovementTest.pickVehicle(screen, PLATE);
        pick(screen.mDriverName, "Khalid Agent");
        choose(screen.mLocation, "Airport Branch");
        NotesFragment notes = (NotesFragment) throughMarks(main, screen);
        // The caller taps Finish itself, which lets tests fail or hold the save first.
        settle(); // Finish ignores taps in the screen's first second
        return notes;
    }

    /** Next (confirming the check-in km prompt), the accessories and interior marks, then Finish on the notes screen. */
    void throughMarksToNotes(VehicleSelectFragment screen) {
        NotesFragment notes = (NotesFragment) throughMarks(main, screen);
        settle(); // Finish ignores taps in the screen's first second
        click(notes.finishButton);
        // Reaching the home screen means the save finished.
        waitUntil("the home screen", () -> top(main) instanceof HomeFragment);
    }

    /** Sends the vehicle out on an NRM staff movement to the Airport Branch, as the app's out screen does. */
    static void sendOutOnNrm() throws Exception {
        MovementInfo movement = new MovementInfo();
        movement.setId(0);
        movement.setMovementTypeId(2);
        // Type 2 with subtype 4, moving vehicle 3 from location 2 to location 1.
        movement.setMovementSubType(4);
        movement.setVehicleId(3);
        movement.setOutDetail_LocationId(2);
        movement.setInDetail_LocationId(1);
        // Contact 102 is the driver the in screen then finds on the movement.
        movement.setContact(new Gson().fromJson("{id:102,name:'Khalid Agent'}", Contact.class));
        OperationInfo out = new OperationInfo();
        // 40110 is the out reading that the check-in km differences are measured from.
        out.setKm(40110);
        out.setFuelLevel(0.5f);
        movement.setOutDetail(out);
        assertTrue(WebServiceFactory.getInstance().saveNRMMovement(new NRMMovementRequest(movement), token()).execute().body().isSuccess());
    }
}
