/*
 * Tests for the replacement screens, each driven from the main activity through the helpers
 * inherited from MovementTestCase, with the outcome checked on the server by status, validate and
 * deliveries. A test first sets up server state with untyped, agreement or delivered, then opens a
 * fragment from the menu and picks a plate. It waits until currentOperation reaches the expected
 * mode, because the vehicle lookup finishes later. It then enters readings, answers the km prompt
 * and goes through the marks screens with throughMarks, which returns either the out leg's
 * fragment or the screen that finish completes. Every test calls openMain before any setup helper
 * sends its own server request.
 */
package com.callalix.mcc.Fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.callalix.mcc.Activities.FragmentMainActivity;
import com.callalix.mcc.Enums.NrmSubtype;
import com.callalix.mcc.Models.MovementInfo;
import com.callalix.mcc.Models.OperationInfo;
import com.callalix.mcc.Network.Entities.Request.SaveDeliveryRequest;
import com.callalix.mcc.Network.Entities.Request.SaveMovementRequest;
import com.callalix.mcc.Network.Entities.Response.DeliveryItemResponse;
import com.callalix.mcc.Network.Entities.Response.ValidateOperationResponse;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.talsatix.crs.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Replacing the vehicle of an open agreement: in then out (modes 3, 4), a replacement delivered to the customer (13),
 * and the agreement's vehicle returned for that delivered replacement (14, 15), each from its menu entry.
 */
public class ReplacementTest extends MovementTestCase {

    @Test
    public void replacementInThenOut() throws Exception {
        FragmentMainActivity activity = openMain();
        // Books vehicle 2 at 8400 km and checks it out. The returned number is what the in screen
        // must fill into customer_ref once the hired vehicle is found.
        String agreementNo = untyped(2, "1002", 8400);
        ReplacementFragment in = menu(activity, R.id.action_replacement);
        pick(view(in, R.id.plate_no), "DXB-B-2002");
        // Readings are entered only after the screen reports mode 3; typing them earlier would
        // race the lookup.
        waitUntil("the hired vehicle", () -> in.currentOperation == 3);
        assertEquals(agreementNo, ((EditText) view(in, R.id.customer_ref)).getText().toString());
        readings(in, "8520", "1/2", null);
        // The prompt shows the entered reading minus the checkout reading: 8520 - 8400 = 120.
        assertEquals("KMs Difference: 120.0", CustodyAndDeliveryTest.kmQuestion(activity, in));
        // On the in leg the marks screens lead to a new ReplacementFragment for the out leg, not
        // to a finish screen, hence the cast.
        ReplacementFragment out = (ReplacementFragment) throughMarks(activity, in);

        // The out fragment is already in mode 4 before any plate is picked; currentOperation
        // reaches 4 only after the new vehicle is chosen below.
        assertEquals(4, out.current_mode);
        pick(view(out, R.id.plate_no), "DXB-C-3003");
        waitUntil("the new vehicle", () -> out.currentOperation == 4);
        choose(view(out, R.id.reasons), "Breakdown");
        finish(activity, throughMarks(activity, out));

        // Afterwards the returned vehicle 2 is idle and the replacement vehicle 3 is hired.
        assertEquals("IDL", status(2).getVehicle().getStatusId());
        assertEquals("HIR", status(3).getVehicle().getStatusId());
        // The replacement's movement carries the same agreement number, and its out km is 40110
        // rather than the 8520 entered for the returned car.
        ValidateOperationResponse replaced = validate("1003", 1, 2);
        assertEquals(agreementNo, replaced.getRefNo());
        assertEquals(40110f, replaced.getLastMovement().getOutDetail().getKm(), 0);
    }

    @Test
    public void replacementDeliveryOut() throws Exception {
        FragmentMainActivity activity = openMain();
        String agreementNo = agreement(2, "1002", 8400);
        book(1, 15230); // out with no pickup location: nothing to deliver to
        // Vehicle 1's booked movement is saved back unchanged to check it out, so a second open
        // agreement exists when the suggestions are read.
        SaveMovementRequest checkOut = new SaveMovementRequest();
        checkOut.setMovements(new ArrayList<>(Collections.singletonList(validate("1001", 1, 1).getLastMovement())));
        assertTrue(WebServiceFactory.getInstance().saveMovement(checkOut, token()).execute().body().isSuccess());
        ReplaceDeliveryFragment delivery = menu(activity, R.id.action_replace_delivery);
        // Typing "ag" suggests only the vehicle 2 agreement; the vehicle 1 agreement is left out.
        assertEquals(Collections.singletonList(agreementNo), CustodyAndDeliveryTest.suggestions(view(delivery, R.id.agreement_no), "ag"));
        pick(view(delivery, R.id.plate_no), "DXB-C-3003"); // the vehicle first, before there is a customer
        // Both conditions are needed: the mode is set before movementOperation is filled in.
        waitUntil("the replacement vehicle", () -> delivery.currentOperation == 13 && delivery.movementOperation != null);
        // Picking the vehicle with no agreement yet raises no detailAlert dialog.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("detailAlert"));
        pick(view(delivery, R.id.agreement_no), agreementNo);
        // Picking the agreement fills the customer name from it.
        assertEquals("Omar Haddad", ((EditText) view(delivery, R.id.customer_name)).getText().toString());
        pick(view(delivery, R.id.driver_name), "Khalid Agent");
        pick(view(delivery, R.id.geo_location), "Business Bay Tower");
        date(view(delivery, R.id.date), 0);
        ((EditText) view(delivery, R.id.vs_notes)).setText("Office 1201");
        finish(activity, throughMarks(activity, delivery));

        // A delivered replacement is in NRM status, not HIR, and the agreement lists exactly one
        // open delivery, for this plate.
        assertEquals("NRM", status(3).getVehicle().getStatusId());
        List<DeliveryItemResponse> open = deliveries(agreementNo);
        assertEquals(1, open.size());
        assertEquals("DXB-C-3003", open.get(0).getVehicle().getPlateNo());
    }

    @Test
    public void replacementDeliveryInThenOut() throws Exception {
        FragmentMainActivity activity = openMain();
        String agreementNo = untyped(2, "1002", 8400);
        // Vehicle 3 is first put on a replacement delivery for the agreement, which mode 14 then
        // closes.
        delivered(3, agreementNo);
        ReplacementDeliveryCloseFragment in = menu(activity, R.id.action_replacement_delivery_close);
        pick(view(in, R.id.plate_no), "DXB-B-2002");
        // Mode 14 is set before Next becomes usable, so the test waits for both.
        waitUntil("the delivered replacement", () -> in.currentOperation == 14 && view(in, R.id.vs_action_next).isEnabled());
        readings(in, "8610", "3/4", null);
        // 8610 - 8400 = 210, measured from the agreement's checkout reading.
        assertEquals("KMs Difference: 210.0", CustodyAndDeliveryTest.kmQuestion(activity, in));
        ReplacementDeliveryCloseFragment out = (ReplacementDeliveryCloseFragment) throughMarks(activity, in);

        // The out leg loads the delivered replacement in mode 15 and prefills its plate, so no
        // vehicle is picked here.
        waitUntil("the replacement's out movement", () -> out.currentOperation == 15);
        assertEquals("DXB-C-3003", ((EditText) view(out, R.id.plate_no)).getText().toString());
        choose(view(out, R.id.reasons), "Accident");
        finish(activity, throughMarks(activity, out));

        assertEquals("IDL", status(2).getVehicle().getStatusId());
        assertEquals("HIR", status(3).getVehicle().getStatusId());
        // Closing the delivery removes it from the agreement's open deliveries, and vehicle 3
        // becomes the hired car.
        assertTrue(deliveries(agreementNo).isEmpty());
        assertEquals(agreementNo, validate("1003", 1, 2).getRefNo());
    }

    @Test
    public void anAccidentOnTheReturnedVehicleIsSentWithItsDetails() throws Exception {
        FragmentMainActivity activity = openMain();
        agreement(2, "1002", 8400);
        ReplacementFragment in = menu(activity, R.id.action_replacement);
        pick(view(in, R.id.plate_no), "DXB-B-2002");
        waitUntil("the hired vehicle", () -> in.currentOperation == 3);
        // With the accident box checked, Next leads after the km confirmation to
        // AccidentDetailFragment instead of the marks.
        in.isAccident.setChecked(true);
        readings(in, "8520", "1/2", null);
        click(view(in, R.id.vs_action_next));
        AgreementMovementTest.answer(activity, "confirmationAlert", DialogInterface.BUTTON_POSITIVE);
        AccidentDetailFragment accident = (AccidentDetailFragment) top(activity);
        accident.FaultType.setSelection(1);
        accident.policeReportNo.setText("PR-99");
        click(accident.accidentImagesbutton);
        // The image button starts an activity for a result; returning RESULT_OK with a file URI
        // stands in for a taken photo.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(AgreementMovementTest.photo())));
        // Lets the delivered result be processed before Next is tapped.
        settle();
        click(accident.mNext);
        // Accessories screen, then interior marks, then the out leg's ReplacementFragment.
        click(view(top(activity), R.id.va_action_next));
        click(view(top(activity), R.id.vm_action_next));
        ReplacementFragment out = (ReplacementFragment) top(activity);
        pick(view(out, R.id.plate_no), "DXB-C-3003");
        waitUntil("the new vehicle", () -> out.currentOperation == 4);
        choose(view(out, R.id.reasons), "Breakdown");
        finish(activity, throughMarks(activity, out));

        // The returned vehicle's last movement is saved with the accident flag set.
        assertTrue(validate("1002", 1, 1).getLastMovement().getAccident());
        // Once the movement is sent, the stored accident photos and the police report number are
        // cleared.
        assertTrue("the sent accident's photos are no longer kept", AppUtils.getAccidentImages(RuntimeEnvironment.getApplication()).isEmpty());
        assertEquals("", AppUtils.getPoliceReportNo(RuntimeEnvironment.getApplication()));
    }

    /** An agreement opened without a type, as the opening screen may send it, with its vehicle checked out at km. */
    static String untyped(int vehicleId, String fleetCode, float km) throws Exception {
        // The returned agreement number comes from book; the checkout below does not change it.
        String agreementNo = book(vehicleId, km);
        SaveMovementRequest checkOut = new SaveMovementRequest();
        // The pending movement is resent exactly as validate returns it, with no type added, and
        // saveMovement checks the vehicle out.
        checkOut.setMovements(new ArrayList<>(Collections.singletonList(validate(fleetCode, 1, 1).getLastMovement())));
        assertTrue(WebServiceFactory.getInstance().saveMovement(checkOut, token()).execute().body().isSuccess());
        return agreementNo;
    }

    /** A replacement delivery of the vehicle for the agreement, sent out as the delivery screen's save does. */
    static void delivered(int vehicleId, String agreementNo) throws Exception {
        // The agreement id is always read from fleet code 1002, so agreementNo must belong to that
        // vehicle's agreement.
        int agreementId = validate("1002", 1, 2).getLastMovement().getAgreementId();
        MovementInfo delivery = new MovementInfo();
        delivery.setVehicleId(vehicleId);
        // Movement type 2 with the replacement-delivery subtype. The same agreement id is set both
        // as the agreement and as the NRM movement's agreement.
        delivery.setMovementTypeId(2);
        delivery.setMovementSubType(NrmSubtype.NRM_ReplacementDelivery.getValue());
        delivery.setAgreementId(agreementId);
        delivery.setNrmMovAgreementId(agreementId);
        delivery.setRefNo(agreementNo);
        OperationInfo out = new OperationInfo();
        // 40110 is the out reading the close test later expects on the replacement's movement.
        out.setKm(40110);
        delivery.setOutDetail(out);
        SaveDeliveryRequest request = new SaveDeliveryRequest();
        request.setDelivery(delivery);
        assertTrue(WebServiceFactory.getInstance().createOrUpdateDelivery(request, token()).execute().body().isSuccess());
    }
}
