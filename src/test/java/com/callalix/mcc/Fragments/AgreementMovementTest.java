/*
 * Runs agreement check-out and check-in through the real screens against the test server, then
 * checks the server's vehicle status and last movement. Each test starts from openMain in @Before
 * and opens a movement screen with tile or open. It picks the vehicle with pickVehicle and walks
 * on through the inherited screen helpers; where a check-in needs an open agreement, agreement is
 * called first. Dialogs are answered by tag through answer, and server replies can be held with a
 * latch to test what happens while the app is away.
 */
package com.callalix.mcc.Fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.callalix.mcc.Activities.FragmentMainActivity;
import com.callalix.mcc.Models.MovementInfo;
import com.callalix.mcc.Models.Vehicle;
import com.callalix.mcc.Network.Entities.Request.VehicleSearchRequest;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.talsatix.crs.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Agreement check-out (mode 1) and check-in (mode 2) from the home tiles' screen through the accessories, interior
 * marks and notes screens to the server's saved movement.
 */
public class AgreementMovementTest extends MovementTestCase {

    /**
     * PLATE names the vehicle picked on every screen; FLEET is passed along with it to agreement
     * and validate.
     */
    static final String PLATE = "DXB-B-2002", FLEET = "1002";
    /**
     * Reassigned before each test, so tests never share a main screen.
     */
    FragmentMainActivity main;

    @Before
    public void signIn() throws Exception {
        main = openMain();
    }

    @Test
    public void checkOutSendsTheVehicleOut() throws Exception {
        AgreementFragment screen = tile(main, R.id.checkout_vehicle);
        pickVehicle(screen, PLATE);
        // With the vehicle not out, picking it sets operation 1, check-out, and the km field comes
        // prefilled with 8400.
        assertEquals(1, screen.currentOperation);
        assertEquals("8400", screen.mKm.getText().toString());
        screen.mCustomerName.setText("Walk-in Customer");
        screen.mCustomerRefNum.setText("AG-7001");
        RANotesFragment notes = (RANotesFragment) throughMarks(main, screen);
        // Tapping the terms link opens a WebView screen. Its URL is fetched again here, and the
        // page must contain the condition clause, so the link points at real terms text.
        click(view(notes, R.id.text_terms));
        String terms = shadowOf((WebView) view(top(main), R.id.webview)).getLastLoadedUrl();
        // The \A delimiter makes Scanner return the whole stream as one token.
        try (Scanner page = new Scanner(new URL(terms).openStream(), "UTF-8")) {
            assertTrue(terms, page.useDelimiter("\\A").next().contains("returns the vehicle in the condition received"));
        }
        ((BaseFragment) top(main)).popFragment();
        // Popping the terms page returns to the notes screen, where the terms box is then ticked
        // before finishing.
        settle();
        notes.acceptTerms.setChecked(true);
        finish(main, notes);

        // After check-out the vehicle is HIR, and its last movement keeps the typed reference and
        // the 8400 km out reading.
        assertEquals("HIR", status(2).getVehicle().getStatusId());
        MovementInfo out = validate(FLEET, 1, 2).getLastMovement();
        assertEquals("AG-7001", out.getRefNo());
        assertEquals(8400f, out.getOutDetail().getKm(), 0);
    }

    @Test
    public void checkInReturnsTheVehicleOfAnOpenAgreement() throws Exception {
        // An open agreement is created with 8400 km so the check-in screen has something to
        // return; its number comes back for the prefill check.
        String agreementNo = agreement(2, FLEET, 8400);
        AgreementFragment screen = tile(main, R.id.checkin_vehicle);
        pickVehicle(screen, PLATE);
        // With the vehicle out, picking it sets operation 2, check-in, and the reference field
        // shows the agreement's number.
        assertEquals(2, screen.currentOperation);
        assertEquals(agreementNo, screen.mCustomerRefNum.getText().toString());
        readings(screen, "8650", "1/2", "City Branch");
        finishCheckIn(throughMarks(main, screen));

        // Check-in makes the vehicle IDL again and stores the 8650 km typed at return.
        assertEquals("IDL", status(2).getVehicle().getStatusId());
        assertEquals(8650f, validate(FLEET, 1, 1).getVehicle().getkMs(), 0);
    }

    @Test
    public void aCheckInSavedWhileTheAppIsAwayStillAsksToCloseTheAgreement() throws Exception {
        agreement(2, FLEET, 8400);
        AgreementFragment screen = tile(main, R.id.checkin_vehicle);
        pickVehicle(screen, PLATE);
        readings(screen, "8650", "1/2", "City Branch");
        RANotesFragment notes = (RANotesFragment) throughMarks(main, screen);
        // Holding saveMovement keeps the reply back until the activity has saved its state.
        CountDownLatch reply = server.hold("saveMovement");
        click(notes.finishButton);
        // After onSaveInstanceState the fragment manager's state is saved, and an ordinary
        // fragment commit would throw. The reply arrives in that window, yet the close-agreement
        // question must still appear.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, new Bundle());
        reply.countDown();
        waitUntil("the close-agreement question", () -> main.getSupportFragmentManager().findFragmentByTag("confirmationAlert") != null);
        // Resuming brings the activity back so the dialog can be answered normally.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        answer(main, "confirmationAlert", DialogInterface.BUTTON_NEGATIVE);
        waitUntil("the home screen", () -> top(main) instanceof HomeFragment);
    }

    @Test
    public void aVehicleAlreadyOutIsRefusedForAnotherCheckOut() throws Exception {
        agreement(2, FLEET, 8400);
        // Opens check-out mode directly with the already hired vehicle, bypassing the tile, so the
        // server's refusal is what has to stop it.
        AgreementFragment screen = open(main, AgreementFragment.newInstance(1, vehicle()));
        waitUntil("the refusal", () -> main.getSupportFragmentManager().findFragmentByTag("detailAlert") != null);
        DialogFragment alert = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("detailAlert");
        assertTrue(alert.getArguments().getString("message").contains("already out"));
        // The refusal leaves the operation at 0 and Next disabled. The click that follows must
        // leave the same screen on top and the vehicle still HIR.
        assertEquals(0, screen.currentOperation);
        assertFalse(screen.mNext.isEnabled());
        click(screen.mNext);
        assertTrue(top(main) instanceof AgreementFragment);
        assertEquals("HIR", status(2).getVehicle().getStatusId());
    }

    @Test
    public void anAccidentTickedOnCheckInIsRecordedWithTheMovement() throws Exception {
        agreement(2, FLEET, 8400);
        AgreementFragment screen = tile(main, R.id.checkin_vehicle);
        pickVehicle(screen, PLATE);
        // The accident box is shown on check-in. Ticking it makes Next ask for confirmation and
        // then open the accident details.
        assertEquals(View.VISIBLE, screen.isAccident.getVisibility());
        screen.isAccident.setChecked(true);
        readings(screen, "8500", "Full", "Airport Branch");
        click(screen.mNext);
        answer(main, "confirmationAlert", DialogInterface.BUTTON_POSITIVE);

        AccidentDetailFragment accident = (AccidentDetailFragment) top(main);
        // setSelection(1) picks the second entry of the fault type spinner.
        accident.FaultType.setSelection(1);
        accident.policeReportNo.setText("PR-99");
        click(accident.accidentImagesbutton);
        ShadowActivity shadow = Shadows.shadowOf(main);
        // Answers the activity that the images button started for a result with a file Uri to the
        // generated photo.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        settle();
        // That single result must attach exactly one image.
        assertEquals(1, accident.accidentImages.size());
        click(accident.mNext);
        // On the accident branch, accessories and interior marks are passed with Next alone before
        // the notes screen.
        click(((VehicleAccessoriesFragment) top(main)).mNext);
        click(((VehicleMarkInteriorFragment) top(main)).mNext);
        finishCheckIn(top(main));

        assertEquals("IDL", status(2).getVehicle().getStatusId());
        // The saved last movement is flagged as an accident.
        assertTrue(validate(FLEET, 1, 1).getLastMovement().getAccident());
    }

    @Test
    public void theCheckInKmPromptShowsTheDifferenceAlsoWhenTranslated() throws Exception {
        agreement(2, FLEET, 8400);
        AgreementFragment screen = tile(main, R.id.checkin_vehicle);
        pickVehicle(screen, PLATE);
        readings(screen, "8650", "1/2", "City Branch");
        // Only KMsDifference is translated, so the prompt's label comes from the saved strings.
        AppUtils.saveLanguageStrings(RuntimeEnvironment.getApplication(), new HashMap<>(Collections.singletonMap("KMsDifference", "KMs Difference")));
        click(screen.mNext);
        DialogFragment prompt = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("confirmationAlert");
        // 8650 typed minus the agreement's 8400 gives 250, printed as a float, so the message
        // reads 250.0 after the translated label and a colon.
        assertEquals("KMs Difference: 250.0", prompt.getArguments().getString("message"));
    }

    /** Finish on the check-in's notes screen, then Later on the question whether to close the agreement. */
    void finishCheckIn(Fragment notes) {
        click(((RANotesFragment) notes).finishButton);
        // Waiting for the tag covers the time the movement takes to save before the question
        // appears.
        waitUntil("the close-agreement question", () -> main.getSupportFragmentManager().findFragmentByTag("confirmationAlert") != null);
        answer(main, "confirmationAlert", DialogInterface.BUTTON_NEGATIVE);
        waitUntil("the home screen", () -> top(main) instanceof HomeFragment);
    }

    /** Taps a tile of the home screen and returns the screen it opens. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T tile(FragmentMainActivity main, int tile) {
        // Settling first lets the home screen's guard against quick repeat taps lapse, so this
        // click is not dropped.
        settle();
        click(view(top(main), tile));
        // Unchecked cast to the type the caller expects; if a different screen is on top, the call
        // site fails with ClassCastException.
        return (T) top(main);
    }

    /** Picks the vehicle on a movement screen and waits for the server's answer whether the movement may go on. */
    static void pickVehicle(VehicleSelectFragment screen, String plate) {
        pick(screen.mVehiclenumber, plate);
        // movementOperation stays null until the server has answered for the picked plate, so it
        // serves as the signal to stop waiting.
        waitUntil("the server's answer on " + plate, () -> screen.movementOperation != null);
        settle();
    }

    static void answer(FragmentMainActivity main, String tag, int button) {
        settle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        // Fails with the tag in the message when no dialog with that tag is attached.
        assertNotNull("dialog " + tag, dialog);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        settle();
    }

    static Vehicle vehicle() throws Exception {
        VehicleSearchRequest request = new VehicleSearchRequest();
        request.setPlateNo(PLATE);
        // Searches the server by plate and takes the first hit; an empty result throws instead of
        // returning null.
        return WebServiceFactory.getInstance().searchVehicle(request, token()).execute().body().getResult().getItems().get(0);
    }

    static File photo() throws Exception {
        // Writes a 40 by 30 JPEG at quality 90 into the cache dir, replacing any earlier file of
        // that name, so the accident flow has a real image to read.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "accident.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
