/*
 * Robolectric tests for the vehicle status screen: each opens the main activity, reaches the
 * screen through the action bar, and drives a lookup by typed plate or by a scanned QR code. The
 * helpers read form fields and the toolbar menu, and the tests wait for the asynchronous reply
 * before checking the shown vehicle and whether the status change action is offered. Two tests
 * cover failure paths: a QR code the screen refuses, and a reply that arrives after the user has
 * left.
 */
package com.talsatix.crs.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.callalix.mcc.Activities.FragmentMainActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.client.android.Intents;
import com.talsatix.crs.AppTestCase;
import com.talsatix.crs.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VehicleStatusTest extends AppTestCase {

    /**
     * Reads the text typed or shown in the edit box wrapped by the TextInputLayout with the given
     * id.
     */
    private static String field(View screen, int container) {
        return ((TextInputLayout) screen.findViewById(container)).getEditText().getText().toString();
    }

    /** The menu of the action bar the user sees. */
    private static Menu menu(Activity activity) {
        // Settles first so any menu update still queued on the main looper is applied before the
        // items are read.
        settle();
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }

    private static View openStatus(FragmentMainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_vehicle_status);
        settle();
        // Checks the top fragment before taking its view, so the tests never poke at another
        // screen's layout.
        assertTrue(top(main) instanceof VehicleStatusFragment);
        return top(main).getView();
    }

    @Test
    public void byPlateShowsTheVehicleAndOffersTheStatusChangeForAnIdleOne() throws Exception {
        FragmentMainActivity main = openMain();
        View screen = openStatus(main);

        pick(screen.findViewById(R.id.vehicle_number), "DXB-A-1001");
        // The lookup answers asynchronously; asserting before the status field fills would read
        // empty text.
        waitUntil("the status", () -> field(screen, R.id.status_container).length() > 0);

        assertEquals("Idle", field(screen, R.id.status_container));
        assertEquals("Toyota", field(screen, R.id.make_container));
        assertEquals("Corolla", field(screen, R.id.model_container));
        assertEquals("Airport Branch", field(screen, R.id.branch_container));
        assertEquals("2027-01-10", field(screen, R.id.registration_date_container));
        // A vehicle with no movement and no driver shows no contact section at all.
        assertEquals("no movement, no driver", View.GONE, screen.findViewById(R.id.contact_container).getVisibility());
        assertNotNull(menu(main).findItem(R.id.action_change_status));
    }

    @Test
    public void byQrCodeLooksUpTheFleetCodeTheScannerReturns() throws Exception {
        FragmentMainActivity main = openMain();
        View screen = openStatus(main);

        click(screen.findViewById(R.id.qrcode));
        // The QR button starts the scanner for a result; the test takes that request and answers
        // it itself through receiveResult.
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intents.Scan.ACTION, scan.getAction());
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent()
                .putExtra(Intents.Scan.RESULT, "FT:1004\nRG:DXB-D-4004\nMK:Nissan\nMD:Urvan\nYR:2021")
                .putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        waitUntil("the status", () -> field(screen, R.id.status_container).length() > 0);

        assertEquals("DXB-D-4004", ((TextView) screen.findViewById(R.id.vehicle_number)).getText().toString());
        assertEquals("Urvan", field(screen, R.id.model_container));
        assertEquals("Van", field(screen, R.id.fleet_type_container));
        // For this vehicle the status change item is left out of the menu entirely, not just
        // disabled.
        assertNull("sub-status 8 may not be changed", menu(main).findItem(R.id.action_change_status));
    }

    @Test
    public void aQrCodeWithoutANumericFleetCodeIsRefusedAndReleasesTheScreen() throws Exception {
        FragmentMainActivity main = openMain();
        View screen = openStatus(main);

        click(screen.findViewById(R.id.qrcode));
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent()
                .putExtra(Intents.Scan.RESULT, "FT:D4004\nRG:DXB-D-4004")
                .putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        settle();

        // The refused code must still close the progress dialog, or it would stay over the form.
        assertFalse("no progress left over the form", ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Validation Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReplyAfterTheUserLeftIsDropped() throws Exception {
        FragmentMainActivity main = openMain();
        View screen = openStatus(main);
        // The getVehicleStatus reply is held on this latch, so it can be released after the screen
        // is gone.
        CountDownLatch late = server.hold("getVehicleStatus");
        pick(screen.findViewById(R.id.vehicle_number), "DXB-A-1001");
        // Kept before the pop so the test can still watch this dialog once the fragment has left.
        Dialog progress = ShadowDialog.getLatestDialog();

        main.getSupportFragmentManager().popBackStackImmediate();
        late.countDown();
        // No assertion follows; the test passes if the late reply is handled after the fragment
        // was popped and the run settles without an error.
        waitUntil("the late reply", () -> !progress.isShowing());
        settle();
    }
}
