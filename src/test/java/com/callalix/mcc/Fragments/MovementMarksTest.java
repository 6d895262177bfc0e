/*
 * Checks the marks and signature rules through a check-out and a check-in of vehicle 1, reading
 * the saved result back through the web service. A @Before signs in as admin, opens the main
 * activity and waits for home. checkOutScreen fills the agreement screen, and the tests walk
 * through accessories, interior marks and notes. Touch positions are given in diagram pixels:
 * onScreen maps them onto the view, tap and drag send down, move and up events, and markAt returns
 * the marker a tap selects. The activity controller is kept so that a test can recreate the
 * activity partway through the flow.
 */
package com.callalix.mcc.Fragments;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.callalix.mcc.Activities.FragmentMainActivity;
import com.callalix.mcc.Activities.SymbolDetailActivity;
import com.callalix.mcc.MCCApplication;
import com.callalix.mcc.Models.MarkDetail;
import com.callalix.mcc.Network.Entities.Request.IdRequest;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.extended.MarkerView;
import com.callalix.mcc.extended.SymbolMarker;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.talsatix.crs.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the movement screens rest on: damage marks are written as vectors the next movement's diagrams read back
 * (AppUtils.loadCheckout(Interior)Mrks), marks not yet saved outlive the screen being rebuilt (SymbolDeserializer),
 * and a signature pad gives a signature only once signed and not after Clear.
 */
public class MovementMarksTest extends MovementTestCase {

    static final String PLATE = "DXB-A-1001", FLEET = "1001";
    /**
     * Kept so a test can recreate the activity; main must be read again from it afterwards.
     */
    ActivityController<FragmentMainActivity> host;
    FragmentMainActivity main;

    @Before
    public void signIn() throws Exception {
        signIn(ADMIN, ADMIN_PASSWORD);
        host = Robolectric.buildActivity(FragmentMainActivity.class).setup();
        main = host.get();
        waitUntil("the home screen", () -> top(main) instanceof HomeFragment);
    }

    @Test
    public void marksPlacedAtCheckOutComeBackFixedOnTheCheckInDiagrams() throws Exception {
        AgreementFragment out = checkOutScreen();
        click(out.mNext);
        VehicleAccessoriesFragment accessories = (VehicleAccessoriesFragment) top(main);
        // Vehicle 1 already carries mark "1" at (40,150) before anything is placed; the info
        // button opens its detail text.
        assertEquals("1", markAt(accessories.markerView, 40, 150).getId());
        click(accessories.imgInfo);
        assertEquals("Small dent, rear bumper", ((TextView) started(SymbolDetailActivity.class).findViewById(R.id.info)).getText().toString());
        assertEquals(3, accessories.mListView.getCount());
        accessories.mListView.setItemChecked(1, true);
        // The tool at index 4, tapped at (300,150), is saved as mark type 6 with a single-point
        // vector.
        click(accessories.tools[4]);
        tap(accessories.markerView, 300, 150);
        click(accessories.mNext);
        VehicleMarkInteriorFragment interior = (VehicleMarkInteriorFragment) top(main);
        // The left-dent tool on the interior diagram is saved as mark type 5.
        click(interior.imgLdent);
        tap(interior.markerView, 100, 100);
        click(interior.mNext);
        finishNotes();

        IdRequest vehicle = new IdRequest();
        vehicle.setId(1);
        List<MarkDetail> marks = WebServiceFactory.getInstance().getVehicleMarkList(vehicle, token()).execute().body().getResult().getItems();
        // Three marks: the one that was already there plus the two placed here.
        assertEquals(3, marks.size());
        MarkDetail broken = marks.get(1), stain = marks.get(2);
        assertEquals(6, broken.getMarkTypeId());
        assertEquals("{\"X\":300,\"Y\":150}", broken.getVector());
        assertEquals(5, stain.getMarkTypeId());

        AgreementFragment in = AgreementMovementTest.tile(main, R.id.checkin_vehicle);
        AgreementMovementTest.pickVehicle(in, PLATE);
        readings(in, "15500", "Full", "Airport Branch");
        click(in.mNext);
        // At check-in the confirmation is accepted, which leads on to the accessories screen.
        AgreementMovementTest.answer(main, "confirmationAlert", DialogInterface.BUTTON_POSITIVE);
        accessories = (VehicleAccessoriesFragment) top(main);
        assertTrue("ticked at check-out", accessories.mListView.isItemChecked(1));
        assertFalse(accessories.mListView.isItemChecked(0));
        SymbolMarker shown = markAt(accessories.markerView, 300, 150);
        // The saved mark comes back at the same diagram position under its server id and cannot be
        // edited.
        assertEquals(broken.getId() + "", shown.getId());
        assertFalse(shown.isEditable());
        assertEquals("1", markAt(accessories.markerView, 40, 150).getId());
        click(accessories.mNext);
        interior = (VehicleMarkInteriorFragment) top(main);
        assertEquals(stain.getId() + "", markAt(interior.markerView, 100, 100).getId());
    }

    @Test
    public void aMarkNotYetSavedOutlivesTheScreenBeingRebuilt() throws Exception {
        click(checkOutScreen().mNext);
        VehicleAccessoriesFragment accessories = (VehicleAccessoriesFragment) top(main);
        click(accessories.tools[3]);
        // The tool at index 3 dragged from (100,60) to (200,60) draws a line. It is found again at
        // its midpoint (150,60), and its saved vector has From and To points.
        drag(accessories.markerView, 100, 60, 200, 60);
        // recreate gives a new activity instance, so main is replaced and the new top fragment is
        // read again.
        main = host.recreate().get();
        settle();
        accessories = (VehicleAccessoriesFragment) top(main);
        // The unsaved mark survives the rebuild and stays editable.
        assertTrue(markAt(accessories.markerView, 150, 60).isEditable());
        click(accessories.mNext);
        click(((VehicleMarkInteriorFragment) top(main)).mNext);
        finishNotes();

        MarkDetail scratch = validate(FLEET, 1, 2).getLastMovement().getOutMarks().get(0);
        assertEquals(4, scratch.getMarkTypeId());
        assertEquals("{\"From\":{\"X\":100,\"Y\":60},\"To\":{\"X\":200,\"Y\":60}}", scratch.getVector());
    }

    @Test
    public void onlyASignedPadGivesASignature() throws Exception {
        click(checkOutScreen().mNext);
        click(((VehicleAccessoriesFragment) top(main)).mNext);
        click(((VehicleMarkInteriorFragment) top(main)).mNext);
        RANotesFragment notes = (RANotesFragment) top(main);
        assertTrue(notes.customerSignatureView.isEpmty());
        sign(notes.customerSignatureView);
        sign(notes.staffSignatureView);
        assertFalse(notes.staffSignatureView.isEpmty());
        // This clear button empties only the staff pad; the customer pad keeps its signature.
        click(notes.clearButton2);
        assertTrue(notes.staffSignatureView.isEpmty());
        finishNotes();

        JsonObject detail = new Gson().toJsonTree(validate(FLEET, 1, 2).getLastMovement().getOutDetail()).getAsJsonObject();
        assertTrue(detail.get("customerSignature").getAsString().startsWith("iVBOR"));
        // Gson omits null fields by default, so the missing key means no staff signature was sent.
        // The customer signature is sent as a string beginning "iVBOR".
        assertFalse(detail.has("staffSignature"));
    }

    @Test
    public void aMarkWhoseDetailsTheAppNoLongerHoldsIsStillSent() throws Exception {
        VehicleMarkInteriorFragment interior = interiorScreen();
        click(interior.imgLdent);
        tap(interior.markerView, 100, 100);
        ((MCCApplication) main.getApplication()).removeAllSymbols(); // as a restarted process has them
        click(interior.mNext);
        finishNotes();

        assertEquals(5, validate(FLEET, 1, 2).getLastMovement().getOutMarks().get(0).getMarkTypeId());
    }

    @Test
    public void selectingAMarkClearsTheStainTool() throws Exception {
        VehicleMarkInteriorFragment interior = interiorScreen();
        click(interior.imgLdent);
        tap(interior.markerView, 100, 100);
        click(interior.imgStain);
        // Selecting the placed mark is expected to deselect the stain tool.
        markAt(interior.markerView, 100, 100);
        assertFalse(interior.imgStain.isSelected());
    }

    @Test
    public void theInteriorMarksScreenOpensWithoutAnOperation() {
        // newInstance is given a null operation, and the screen must still reach the resumed
        // state.
        VehicleMarkInteriorFragment interior = open(main, VehicleMarkInteriorFragment.newInstance(1, null, null));
        assertTrue(interior.isResumed());
    }

    VehicleMarkInteriorFragment interiorScreen() {
        // Passes check-out and the accessories screen without changes.
        click(checkOutScreen().mNext);
        click(((VehicleAccessoriesFragment) top(main)).mNext);
        return (VehicleMarkInteriorFragment) top(main);
    }

    /**
     * Fills the check-out screen without pressing Next; callers press it themselves.
     */
    AgreementFragment checkOutScreen() {
        AgreementFragment screen = AgreementMovementTest.tile(main, R.id.checkout_vehicle);
        AgreementMovementTest.pickVehicle(screen, PLATE);
        screen.mCustomerName.setText("Walk-in Customer");
        screen.mCustomerRefNum.setText("AG-7002");
        return screen;
    }

    void finishNotes() {
        ((RANotesFragment) top(main)).acceptTerms.setChecked(true);
        finish(main, top(main));
    }

    // ---- touches on the diagrams (positions in diagram pixels) and the signature pad ----

    static float[] onScreen(MarkerView view, int x, int y) {
        int w = view.getWidth(), h = view.getHeight();
        // The mapping needs a laid-out view; with a zero size the scale would not be a number.
        assertTrue("laid out", w > 0 && h > 0);
        float dw = w, dh = h;
        // The private "diagram" bitmap is read by reflection. When it is null, the view's own size
        // is used, which gives scale 1 and no offset.
        Object diagram = org.robolectric.util.ReflectionHelpers.getField(view, "diagram");
        if (diagram != null) {
            dw = ((android.graphics.Bitmap) diagram).getWidth();
            dh = ((android.graphics.Bitmap) diagram).getHeight();
        }
        // The diagram is scaled to fit the view and centred. For example, an 800x400 view with a
        // 400x400 diagram gives s = min(2, 1) = 1 and a horizontal offset of (800 - 400) / 2 =
        // 200, so (40,150) maps to (240,150).
        float s = Math.min(w / dw, h / dh);
        return new float[]{(w - dw * s) / 2 + x * s, (h - dh * s) / 2 + y * s};
    }

    static void tap(MarkerView view, int x, int y) {
        // A tap is a drag whose start and end are the same point.
        drag(view, x, y, x, y);
    }

    static void drag(View view, float... xy) {
        // On a MarkerView, xy holds diagram pixels (truncated to int) and is mapped with onScreen;
        // on any other view it holds view coordinates as given.
        float[] from = view instanceof MarkerView ? onScreen((MarkerView) view, (int) xy[0], (int) xy[1]) : new float[]{xy[0], xy[1]};
        float[] to = view instanceof MarkerView ? onScreen((MarkerView) view, (int) xy[2], (int) xy[3]) : new float[]{xy[2], xy[3]};
        long t = SystemClock.uptimeMillis();
        // All three events share one down time and are stamped 0, 20 and 40 ms after it, with no
        // meta state; settle then runs the work the touch queued.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, to[0], to[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to[0], to[1], 0));
        settle();
    }

    /** The mark a tap at this diagram position selects. */
    static SymbolMarker markAt(MarkerView view, int x, int y) {
        tap(view, x, y);
        // The assertion fails when the tap selected no mark at that position.
        SymbolMarker marker = view.getSelectedMarker();
        assertNotNull("a mark at " + x + "," + y, marker);
        return marker;
    }
}
