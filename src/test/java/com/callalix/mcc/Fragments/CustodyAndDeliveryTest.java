/*
 * Runs the custody and delivery screens of the main activity end to end against the test server.
 * Each test opens a screen from the options menu and picks a vehicle by plate or by a simulated QR
 * scan. It waits for the server's validation to enable Next, fills the readings, walks the marks
 * screens with throughMarks and saves on the notes screen with finish. The outcome is then read
 * straight from the web service: the vehicle's status id, its open movement through validate with
 * checkType 2, and the agreement's open deliveries. kmQuestion and suggestions are shared helpers
 * for the check-in km prompt and for a search field's server-fed rows.
 */
package com.callalix.mcc.Fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.callalix.mcc.Activities.FragmentMainActivity;
import com.callalix.mcc.Network.Entities.Request.DeliveryFromIdRequest;
import com.callalix.mcc.Network.Entities.Response.ValidateOperationResponse;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.google.zxing.client.android.Intents;
import com.talsatix.crs.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Custody out (also replacing the vehicle) and in (modes 9, 10) and the deliveries (11, 12), each from its menu entry to the saved movement. */
public class CustodyAndDeliveryTest extends MovementTestCase {

    @Test
    public void custodyOutThenIn() throws Exception {
        FragmentMainActivity activity = openMain();
        CustodyFragment out = menu(activity, R.id.action_custody_out);
        pick(view(out, R.id.plate_no), "DXB-B-2002");
        // Next stays disabled until the server has validated the picked plate for this operation,
        // so readings are entered only once it turns on.
        waitUntil("custody out permitted", () -> view(out, R.id.vs_action_next).isEnabled());
        readings(out, "8450", "3/4", "City Branch");
        finish(activity, throughMarks(activity, out));

        // With checkType 2 the server answers with the open movement, so the custody out just
        // saved must show the km typed on the screen, 8450.
        ValidateOperationResponse open = validate("1002", 1, 2);
        assertTrue(open.getReason(), open.isPermitted());
        assertEquals(8450f, open.getLastMovement().getOutDetail().getKm(), 0);
        assertEquals("HIR", status(2).getVehicle().getStatusId());

        // The same activity is reused: finish has brought it back to home, and the menu now opens
        // the check-in screen.
        CustodyFragment in = menu(activity, R.id.action_custody_in);
        pick(view(in, R.id.plate_no), "DXB-B-2002");
        waitUntil("custody in permitted", () -> view(in, R.id.vs_action_next).isEnabled());
        readings(in, "8600", "1/2", "Airport Branch");
        finish(activity, throughMarks(activity, in));

        // Custody out moved vehicle 2 to status "HIR"; custody in is expected to set it to "IDL"
        // and close the movement, so validating it again is refused.
        assertEquals("IDL", status(2).getVehicle().getStatusId());
        assertTrue("no longer out", !validate("1002", 1, 2).isPermitted());
    }

    @Test
    public void custodyReplacingAHiredVehicleReturnsItAtItsOwnKm() throws Exception {
        FragmentMainActivity activity = openMain();
        // Vehicle 1 (fleet 1001) is booked and checked out at 15230 km before the custody screen
        // sees it.
        agreement(1, "1001", 15230);
        CustodyFragment out = menu(activity, R.id.action_custody_out);
        // The scan button starts an activity for result; the test answers that intent the way the
        // scanner would, with a QR payload of fleet code, plate, make, model and year lines.
        click(view(out, R.id.scan_qr));
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent()
                .putExtra(Intents.Scan.RESULT, "FT:1001\nRG:DXB-A-1001\nMK:Toyota\nMD:Corolla\nYR:2023").putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        // The wait needs both conditions: Next enabled and the screen in operation 9.
        waitUntil("custody out of the hired vehicle", () -> view(out, R.id.vs_action_next).isEnabled() && out.currentOperation == 9);
        out.isReplace.setChecked(true);
        // Picking the replacement from the search, rather than typing it, loads that vehicle's km
        // into the km field; the field shows it as float text, "40110.0".
        pick(view(out, R.id.new_vehicle_number), "DXB-C-3003");
        assertEquals("the new vehicle's km", "40110.0", ((TextView) view(out, R.id.km)).getText().toString());
        finish(activity, throughMarks(activity, out));

        assertEquals("HIR", status(3).getVehicle().getStatusId());
        // The replaced vehicle keeps the km it was checked out at, 15230, and not the
        // replacement's reading.
        assertEquals(15230f, validate("1001", 1, 1).getVehicle().getkMs(), 0);
    }

    @Test
    public void custodyReplacingNeedsTheNewVehiclePickedNotOnlyTyped() throws Exception {
        FragmentMainActivity activity = openMain();
        CustodyFragment out = menu(activity, R.id.action_custody_out);
        pick(view(out, R.id.plate_no), "DXB-B-2002");
        waitUntil("custody out permitted", () -> view(out, R.id.vs_action_next).isEnabled());
        readings(out, "8450", "3/4", "City Branch");
        out.isReplace.setChecked(true);
        ((TextView) view(out, R.id.new_vehicle_number)).setText("DXB-C-3003");
        click(view(out, R.id.vs_action_next));
        assertEquals("Please select new vehicle", snackbarText(activity));
        assertTrue(top(activity) instanceof CustodyFragment);
    }

    @Test
    public void deliveryOutThenClose() throws Exception {
        FragmentMainActivity activity = openMain();
        // A km of 0 books the agreement without checking it out. Its number is kept to query the
        // agreement's deliveries later.
        String agreementNo = agreement(2, "1002", 0);
        DeliveryFragment out = menu(activity, R.id.action_delivery_out);
        pick(view(out, R.id.plate_no), "DXB-B-2002");
        // The customer name is filled from the booked agreement after validation, so the wait also
        // requires it to be non-empty before it is read.
        waitUntil("the booked agreement", () -> view(out, R.id.vs_action_next).isEnabled() && out.currentOperation == 11
                && ((TextView) view(out, R.id.customer_name)).length() > 0);
        assertEquals("Omar Haddad", ((TextView) view(out, R.id.customer_name)).getText().toString());
        pick(view(out, R.id.driver_name), "Khalid Agent");
        // The date is today (offset 0 days) and the time 08:20.
        date(view(out, R.id.date), 0);
        time(view(out, R.id.time), 8, 20);
        finish(activity, throughMarks(activity, out));

        assertEquals("NRM", status(2).getVehicle().getStatusId());
        assertEquals(1, deliveries(agreementNo).size());
        // The saved delivery is fetched by the id of the agreement's single open delivery. Its
        // contact must be the agreement's customer, not the driver picked on the screen.
        DeliveryFromIdRequest delivery = new DeliveryFromIdRequest();
        delivery.setId((long) deliveries(agreementNo).get(0).getDeliveryId());
        assertEquals("the agreement's customer, not the staff driver", "Omar Haddad",
                WebServiceFactory.getInstance().getDelivery(delivery, token()).execute().body().getResult().getContact().getName());

        DeliveryCloseFragment close = menu(activity, R.id.action_delivery_close);
        AutoCompleteTextView plate = view(close, R.id.plate_no);
        // "b-2" matches one plate, because suggestions lowercases each row before the containment
        // check.
        assertEquals(Collections.singletonList("DXB-B-2002"), suggestions(plate, "b-2"));
        plate.setText("zz");
        // A text that matches nothing must empty the adapter rather than leave the rows of "b-2"
        // in place.
        waitUntil("no rows left for a text that matches nothing", () -> plate.getAdapter().getCount() == 0);
        // The next call to this search returns HTTP 500 with an empty body, and the screen is
        // expected to report it in a toast.
        server.failNext("searchVehicleForDeliveryClosing", 500, "");
        plate.setText("b-2");
        waitUntil("the failed search reported", () -> "Internal server error!".equals(ShadowToast.getTextOfLatestToast()));
        pick(plate, "DXB-B-2002");
        // Picking the plate loads the open delivery: operation 12 and a non-null validation
        // result.
        waitUntil("the open delivery", () -> close.currentOperation == 12 && close.movementOperation != null);
        // A null branch skips the location menu; only km and fuel are entered here.
        readings(close, "8420", "1/2", null);
        date(view(close, R.id.return_date), 0);
        time(view(close, R.id.return_time), 16, 20);
        // Next with 8420 km brings up a confirmation reporting a difference of 20.0. kmQuestion
        // cancels it, so throughMarks presses Next again and confirms.
        assertEquals("KMs Difference: 20.0", kmQuestion(activity, close));
        finish(activity, throughMarks(activity, close));

        assertEquals("BKD", status(2).getVehicle().getStatusId());
        // Closing removes the delivery from the agreement's open list, and the vehicle's status id
        // becomes "BKD".
        assertTrue(deliveries(agreementNo).isEmpty());
    }

    @Test
    public void deliveryOutOfAScannedVehicle() throws Exception {
        FragmentMainActivity activity = openMain();
        agreement(2, "1002", 0);
        DeliveryFragment out = menu(activity, R.id.action_delivery_out);
        click(view(out, R.id.scan_qr));
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent()
                .putExtra(Intents.Scan.RESULT, "FT:1002\nRG:DXB-B-2002\nMK:Kia\nMD:Sportage\nYR:2024").putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        waitUntil("the scanned vehicle permitted", () -> out.movementOperation != null && out.movementOperation.isPermitted());
        // settle drains pending work so that a detailAlert, if one were raised, would be present;
        // none is expected for the scanned vehicle.
        settle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("detailAlert"));
        assertEquals(11, out.currentOperation);
        assertEquals("DXB-B-2002", ((TextView) view(out, R.id.plate_no)).getText().toString());
        // The customer reference comes from the agreement and cannot take focus.
        assertFalse("the agreement's reference is locked", view(out, R.id.customer_ref).isFocusable());
    }

    @Test
    public void custodyInOfAVehicleNotOutIsRefused() throws Exception {
        FragmentMainActivity activity = openMain();
        CustodyFragment in = menu(activity, R.id.action_custody_in);
        pick(view(in, R.id.plate_no), "DXB-A-1001");
        // Vehicle 1 is not out, so custody in is refused. The refusal arrives as a dialog fragment
        // tagged "detailAlert", with the reason in its "message" argument.
        waitUntil("the refusal", () -> activity.getSupportFragmentManager().findFragmentByTag("detailAlert") != null);
        DialogFragment alert = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("detailAlert");
        assertTrue(alert.getArguments().getString("message").contains("is not out"));
        // Without a permitted validation the screen stays in operation 0 and Next stays off.
        assertEquals(0, in.currentOperation);
        assertFalse(view(in, R.id.vs_action_next).isEnabled());
        assertEquals("IDL", status(1).getVehicle().getStatusId());
    }

    @Test
    public void aRefusalArrivingWhileTheAppIsAwayIsStillReported() throws Exception {
        signIn(ADMIN, ADMIN_PASSWORD);
        // The activity is built through its own controller rather than openMain, so the test can
        // pause and stop it later.
        ActivityController<FragmentMainActivity> host = Robolectric.buildActivity(FragmentMainActivity.class).setup();
        waitUntil("the home screen", () -> top(host.get()) instanceof HomeFragment);
        CustodyFragment in = menu(host.get(), R.id.action_custody_in);
        // hold keeps the server's validateOperation reply until the latch counts down, so the
        // answer lands after the activity has saved its state and stopped.
        CountDownLatch reply = server.hold("validateOperation");
        pick(view(in, R.id.plate_no), "DXB-A-1001");
        host.pause().saveInstanceState(new Bundle()).stop();
        reply.countDown();
        // The refusal must still reach the user once the reply is released, here as this snackbar
        // text.
        waitUntil("the message", () -> "Selected vehicle is not available for this operation".equals(snackbarText(host.get())));
        assertFalse(view(in, R.id.vs_action_next).isEnabled());
    }

    @Test
    public void custodyOutSearchListsOnlyIdleVehiclesAndCustodyInAll() throws Exception {
        FragmentMainActivity activity = openMain();
        // Vehicle 2 is checked out at 8400 km, so the custody out search must leave it out.
        agreement(2, "1002", 8400);
        CustodyFragment out = menu(activity, R.id.action_custody_out);
        assertEquals(Arrays.asList("DXB-A-1001", "DXB-C-3003", "DXB-D-4004", "DXB-E-5005", "DXB-F-6006"), suggestions(view(out, R.id.plate_no), "dxb"));
        CustodyFragment in = menu(activity, R.id.action_custody_in);
        // For the same text, custody in lists seven rows, including the vehicle that is out.
        assertEquals(7, suggestions(view(in, R.id.plate_no), "dxb").size());
        assertEquals(Collections.singletonList("DXB-B-2002"), suggestions(view(in, R.id.plate_no), "b-2"));
    }

    /** Next on a check-in screen with the difference label translated: the km question's text, answered Cancel. */
    static String kmQuestion(FragmentMainActivity activity, Fragment screen) {
        // The label key "KMsDifference" is given a translation before Next, so the prompt shows
        // "KMs Difference" rather than the key.
        HashMap<String, String> texts = new HashMap<>();
        texts.put("KMsDifference", "KMs Difference");
        AppUtils.saveLanguageStrings(RuntimeEnvironment.getApplication(), texts);
        click(view(screen, R.id.vs_action_next));
        DialogFragment question = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("confirmationAlert");
        String text = question.getArguments().getString("message");
        ((AlertDialog) question.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        return text;
    }

    /** Types into a search field and returns the rows its adapter lists from the server for the text. */
    static List<String> suggestions(AutoCompleteTextView field, String text) {
        // The field takes focus before the text is set, as it would when a user types in it.
        field.requestFocus();
        field.setText(text);
        List<String> rows = new ArrayList<>();
        // Polls until the adapter has rows and every row contains the text. Rows are cleared and
        // read again on each poll, so rows left from an earlier text fail the check until the
        // server's answer replaces them. The text must be lowercase: "dxb" matches "DXB-A-1001"
        // only after the row is lowercased. Because an empty adapter never passes, a search
        // expected to find nothing needs its own wait.
        waitUntil("rows for " + text, () -> {
            rows.clear();
            for (int i = 0; i < field.getAdapter().getCount(); i++) rows.add(String.valueOf(field.getAdapter().getItem(i)));
            return !rows.isEmpty() && rows.stream().allMatch(row -> row.toLowerCase().contains(text));
        });
        return rows;
    }
}
