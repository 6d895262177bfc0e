/*
 * Drives the closing of a rental agreement through the app's screens under Robolectric, then
 * checks the result directly on the server through the same web service the app uses. Each test
 * books an agreement with book, opens the closing form with openForm and enters ODO In with next.
 * It then reads the server back with search, agreement and summary, which all send the auth token
 * the signed-in app stored. checkOut and summary are package-visible because DashboardTest reuses
 * them to move a booked vehicle out and to read the fleet counts.
 */
package com.talsatix.crs.Fragments;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.callalix.mcc.Activities.FragmentMainActivity;
import com.callalix.mcc.Fragments.HomeFragment;
import com.callalix.mcc.Models.MovementInfo;
import com.callalix.mcc.Network.Entities.Request.AgreementRequest;
import com.callalix.mcc.Network.Entities.Request.SaveMovementRequest;
import com.callalix.mcc.Network.Entities.Request.VehicleSummaryRequest;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.talsatix.crs.AppTestCase;
import com.talsatix.crs.Models.Agreement;
import com.talsatix.crs.Models.SearchAgreement;
import com.talsatix.crs.Models.VehicleSummary;
import com.talsatix.crs.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CloseAgreementTest extends AppTestCase {

    @Test
    public void closesAfterTheOdoCheckAndTheAgreementIsNoLongerOpen() throws Exception {
        FragmentMainActivity main = openMain();
        // book returns the new agreement's number, and the 15230 it is given comes back as the
        // form's ODO Out, shown as "15230.0".
        String number = book(1, 15230);
        int id = search(number).get(0).getId();
        View form = openForm(main, number);
        assertEquals("DXB-A-1001", ((TextView) form.findViewById(R.id.vehicle)).getText().toString());
        assertEquals("15230.0", ((TextView) form.findViewById(R.id.km_out)).getText().toString());
        ((EditText) form.findViewById(R.id.kilometer)).setText("15100");
        // 15100 is below the ODO Out of 15230, so Next stops with a snackbar instead of moving on.
        click(form.findViewById(R.id.action_next));
        assertEquals("ODO In value can't be less than ODO Out", snackbarText(main));

        View charges = next(main, form, "15400");
        click(charges.findViewById(R.id.action_next));
        // Confirming the charges returns to home; waiting on the top fragment, not a fixed delay,
        // lets the save finish on its own schedule.
        waitUntil("the home screen", () -> top(main) instanceof HomeFragment);
        assertEquals("Operation completed successfully.", ShadowToast.getTextOfLatestToast());

        // A closed agreement drops out of the search by number, its status reads 2 and the summary
        // no longer counts its vehicle as booked.
        assertTrue("not open", search(number).isEmpty());
        assertEquals(2, (int) agreement(id).getStatus());
        assertEquals("the booking is released", 0, summary().getBooked());
    }

    @Test
    public void anAgreementWhoseVehicleIsStillOutIsNotClosed() throws Exception {
        FragmentMainActivity main = openMain();
        String number = book(1, 15230);
        // Moving the vehicle out before closing is what makes the server refuse the close below.
        checkOut(number);
        View charges = next(main, openForm(main, number), "15400");
        click(charges.findViewById(R.id.action_next));
        // Waits for any toast and then checks its text, since the refusal is the only toast this
        // test expects.
        waitUntil("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Check the vehicle in before closing the agreement", ShadowToast.getTextOfLatestToast());
        // After the refusal the charges screen stays on top, the agreement is still found and its
        // vehicle is still counted as hired.
        assertTrue(top(main) instanceof CloseAgreementChargesFragment);
        assertEquals(1, search(number).size());
        assertEquals(1, summary().getHired());
    }

    @Test
    public void odoInIsTypedWithTheOutSettingOffItsDistanceIsConfirmedAndAFailedCalculationIsReported() throws Exception {
        FragmentMainActivity main = openMain();
        HashMap<String, String> texts = new HashMap<>();
        texts.put("KMsDifference", "KMs Difference");
        // Saved language strings supply the label the distance dialog uses, so its message can be
        // compared exactly.
        AppUtils.saveLanguageStrings(RuntimeEnvironment.getApplication(), texts);
        // With changing KM on agreement out turned off, ODO In must still accept typing, which the
        // next assertion checks.
        assertFalse(AppUtils.getSettings(main).isCanChangeKMOnAgreementOut());
        View form = openForm(main, book(1, 15230));
        EditText odoIn = form.findViewById(R.id.kilometer);
        assertTrue("ODO In takes typing", odoIn.isFocusableInTouchMode());
        odoIn.setText("15400");
        // Only the charge calculation that follows the confirm dialog fails, with a 500 and an
        // empty body.
        server.failNext("calculateAgreementCharges", 500, "");
        click(form.findViewById(R.id.action_next));
        AlertDialog confirm = (AlertDialog) shownDialog();
        // The distance is ODO In minus ODO Out: 15400 − 15230 = 170.0.
        assertEquals("KMs Difference: 170.0", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        waitUntil("the error", () -> "Internal server error!".equals(snackbarText(main)));
        // After the failed calculation the closing form stays on top, so the user can try again.
        assertTrue(top(main) instanceof OpenAgreementFragment);
    }

    /** Opens the closing form from the home tile, picks the agreement and fills fuel and branch in. */
    private static View openForm(FragmentMainActivity main, String number) throws Exception {
        // Lets the home screen settle first; home drops tile taps made right after it starts.
        settle();
        click(main.findViewById(R.id.close_agreement));
        assertTrue(top(main) instanceof OpenAgreementFragment);
        View form = top(main).getView();
        pick(form.findViewById(R.id.agreement_no), number);
        // Waits until ODO Out has text, the sign that the picked agreement has loaded, before fuel
        // and branch are chosen.
        waitUntil("the agreement", () -> ((TextView) form.findViewById(R.id.km_out)).length() > 0);
        click(form.findViewById(R.id.fuel));
        tap("Full");
        click(form.findViewById(R.id.location));
        tap("Airport Branch");
        return form;
    }

    /** Enters ODO In, confirms the distance and waits for the closing charges. */
    private static View next(FragmentMainActivity main, View form, String odoIn) {
        ((EditText) form.findViewById(R.id.kilometer)).setText(odoIn);
        // A valid ODO In makes Next open a confirm dialog, and its positive button moves on to the
        // charges.
        click(form.findViewById(R.id.action_next));
        AlertDialog confirm = (AlertDialog) shownDialog();
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        // Settling after the charges screen appears lets its view finish loading before the caller
        // reads it.
        waitUntil("the closing charges", () -> top(main) instanceof CloseAgreementChargesFragment);
        settle();
        return top(main).getView();
    }

    /**
     * The token the app stored at sign-in, so these direct server calls act as the same user.
     */
    private static String token() {
        return AppUtils.getAuthToken(RuntimeEnvironment.getApplication());
    }

    /**
     * Searches agreements by number through the web service, synchronously; the tests read an
     * empty list as the agreement no longer being open.
     */
    private static ArrayList<SearchAgreement> search(String number) throws Exception {
        AgreementRequest request = new AgreementRequest();
        request.setAgreementNo(number);
        return WebServiceFactory.getInstance().searchAgreement(request, token()).execute().body().getResult().getItems();
    }

    /**
     * Fetches the full agreement by id, with its status and movements.
     */
    private static Agreement agreement(int id) throws Exception {
        AgreementRequest request = new AgreementRequest();
        request.setId(id);
        return WebServiceFactory.getInstance().getAgreementById(request, token()).execute().body().getResult();
    }

    /**
     * Reads the fleet counts, such as booked and hired, straight from the server.
     */
    static VehicleSummary summary() throws Exception {
        return WebServiceFactory.getInstance().getVehicleSummary(new VehicleSummaryRequest(), token()).execute().body().getResult();
    }

    /** Checks the agreement's vehicle out as the check-out screen saves it: the booked movement goes out. */
    static void checkOut(String number) throws Exception {
        // Takes the first movement of the agreement found by number and sends it as the only
        // movement; the assertion fails the test unless the server reports success.
        MovementInfo booked = agreement(search(number).get(0).getId()).getMovements().get(0);
        SaveMovementRequest request = new SaveMovementRequest();
        request.setMovements(new ArrayList<>(Collections.singletonList(booked)));
        assertTrue(WebServiceFactory.getInstance().saveMovement(request, token()).execute().body().isSuccess());
    }
}
