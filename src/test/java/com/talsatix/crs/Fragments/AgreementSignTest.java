/*
 * Tests the screen that validates and signs an agreement. Each test creates an open agreement
 * through the app's Retrofit service, opens the sign screen from the host's menu, picks that
 * agreement by its number in an autocomplete field and draws a signature. The first test checks
 * the required-signature message, then a save that returns home, queues the signature image for
 * upload, stores its guid on the agreement and starts ImageSyncService. The second covers the
 * full-size agreement dialog, a save the server rejects, and a save whose reply is held until
 * after the screen has been left.
 */
package com.talsatix.crs.Fragments;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.callalix.mcc.Activities.FragmentMainActivity;
import com.callalix.mcc.DataBase.DatabaseManager;
import com.callalix.mcc.Fragments.HomeFragment;
import com.callalix.mcc.Models.MarkImage;
import com.callalix.mcc.Network.Entities.Request.AgreementRequest;
import com.callalix.mcc.Network.Entities.Request.CreateOrUpdateAgreementRequest;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Services.ImageSyncService;
import com.callalix.mcc.Utils.AppUtils;
import com.google.gson.Gson;
import com.talsatix.crs.AppTestCase;
import com.talsatix.crs.Models.Agreement;
import com.talsatix.crs.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AgreementSignTest extends AppTestCase {

    /** Opens an agreement as the opening screens save it (no signature taken); returns its id. */
    private static int openAgreement(String token) throws Exception {
        Agreement agreement = new Agreement();
        agreement.setVehicleId(2);
        agreement.setCustomerId(201);
        agreement.setStartDate("2026-05-01T10:00:00");
        CreateOrUpdateAgreementRequest request = new CreateOrUpdateAgreementRequest();
        request.setAgreement(agreement);
        // The result is untyped, so it is read as a map and the id is taken through Number,
        // whatever numeric type the JSON reader produced.
        Map<?, ?> saved = (Map<?, ?>) WebServiceFactory.getInstance().createUpdateAgreement(request, token).execute().body().getResult();
        return ((Number) saved.get("id")).intValue();
    }

    /** Opens an agreement and the sign screen from the menu; returns the agreement's id as a request. */
    private static AgreementRequest openSignScreen(FragmentMainActivity main) throws Exception {
        AgreementRequest byId = new AgreementRequest();
        // Uses the token that signIn stored when openMain ran.
        byId.setId(openAgreement(AppUtils.getAuthToken(main)));
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The sign screen is opened from the host's options menu; settle lets the fragment
        // transaction finish.
        shadowOf(main).clickMenuItem(R.id.action_validate_sign);
        settle();
        return byId;
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void signsAnOpenAgreementAndQueuesTheSignatureForUpload() throws Exception {
        FragmentMainActivity main = openMain();
        String token = AppUtils.getAuthToken(main);
        AgreementRequest byId = openSignScreen(main);
        assertTrue(top(main) instanceof AgreementValidateAndSignFragment);
        View screen = top(main).getView();

        // Finishing before signing must stop with a validation snackbar.
        click(screen.findViewById(R.id.ns_action_finish));
        assertEquals("Customer Signature is required", snackbarText(main));
        // The screen searches by agreement number, not by id, so the number is read back from the
        // server.
        String agreementNo = WebServiceFactory.getInstance().getAgreementById(byId, token).execute().body().getResult().getAgreementNo();
        pick(screen.findViewById(R.id.searchAgreementId), agreementNo);
        // These names come from the server's seed data for customer 201 and vehicle 2.
        assertEquals("Omar Haddad", text(screen, R.id.customerNameId));
        assertEquals("DXB-B-2002", text(screen, R.id.vehiclePlateNoId));
        sign(screen.findViewById(R.id.capture));
        click(screen.findViewById(R.id.ns_action_finish));
        // Returning to home marks a successful save.
        waitUntil("the signature saved", () -> top(main) instanceof HomeFragment);

        List<MarkImage> queued = DatabaseManager.getInstance(main).getImagesBySyncStatus(0);
        // Exactly one pending row: the signature image, whose file must be on disk.
        assertEquals(1, queued.size());
        assertTrue(new File(queued.get(0).getImagePath()).exists());
        Agreement signed = WebServiceFactory.getInstance().getAgreementById(byId, token).execute().body().getResult();
        // The signature is read generically as JSON, so only its guid field is compared.
        assertEquals(queued.get(0).getGuid(), new Gson().toJsonTree(signed.getAgreementSignature()).getAsJsonObject().get("guid").getAsString());
        // Saving also starts the upload service for the queued image.
        assertEquals(ImageSyncService.class.getName(), shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void showsTheAgreementPageFullSizeTellsAFailedSaveAndQueuesASignatureSavedAfterLeaving() throws Exception {
        FragmentMainActivity main = openMain();
        String token = AppUtils.getAuthToken(main);
        AgreementRequest byId = openSignScreen(main);
        View screen = top(main).getView();
        pick(screen.findViewById(R.id.searchAgreementId), WebServiceFactory.getInstance().getAgreementById(byId, token).execute().body().getResult().getAgreementNo());

        click(screen.findViewById(R.id.viewLinkOpenAgreementId));
        Dialog link = shownDialog();
        // The agreement dialog must fill the screen in both width and height.
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, link.getWindow().getAttributes().width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, link.getWindow().getAttributes().height);
        link.dismiss();

        sign(screen.findViewById(R.id.capture));
        // The next saveAgreementSignature call answers HTTP 200 with success false, which the
        // screen reports as "Internal server error!".
        server.failNext("saveAgreementSignature", 200, "{\"success\":false}");
        click(screen.findViewById(R.id.ns_action_finish));
        waitUntil("the failure", () -> "Internal server error!".equals(snackbarText(main)));

        // The next reply is held until the latch is counted down.
        CountDownLatch late = server.hold("saveAgreementSignature");
        click(screen.findViewById(R.id.ns_action_finish));
        // A showing progress dialog means the save request has been sent.
        waitUntil("the save sent", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        // The sign screen is popped while the reply is still held.
        main.getSupportFragmentManager().popBackStackImmediate();
        // Releases the reply after the screen is gone; the signature must still be queued and the
        // service started.
        late.countDown();
        waitUntil("the signature queued", () -> DatabaseManager.getInstance(main).getImagesBySyncStatus(0).size() == 1);
        assertEquals(ImageSyncService.class.getName(), shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
