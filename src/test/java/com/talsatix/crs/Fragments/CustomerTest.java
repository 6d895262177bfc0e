/*
 * Exercises adding a contact with identity documents: the contact form opens the documents screen,
 * whose pages take a photo and a document number, and the result is handed back to the form, which
 * saves the contact and queues the photos for upload. The documents screen is also started on its
 * own from a JSON extra, to test blank documents, undecodable photos, crop errors and leaving
 * while a photo is scaled. Document pages are DocumentDetailsFragment instances looked up in the
 * screen's fragment manager, by document name with tab or the first one with firstPage. Camera and
 * storage permissions are granted before any photo is taken.
 */
package com.talsatix.crs.Fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.callalix.mcc.Activities.FragmentMainActivity;
import com.callalix.mcc.DataBase.DatabaseManager;
import com.callalix.mcc.Fragments.HomeFragment;
import com.callalix.mcc.Models.Contact;
import com.callalix.mcc.Models.MarkImage;
import com.callalix.mcc.Services.ImageSyncService;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.soundcloud.android.crop.Crop;
import com.talsatix.crs.Activities.DocumentTabsActivity;
import com.talsatix.crs.Adapters.ContactSearchAdapter;
import com.talsatix.crs.AppTestCase;
import com.talsatix.crs.Enums.ContactType;
import com.talsatix.crs.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CustomerTest extends AppTestCase {

    /**
     * Used both as the number typed on the national ID page and as the value expected in the found
     * contact's JSON.
     */
    private static final String NATIONAL_ID = "784-1990-7654321-2";

    /**
     * Looks a page up by its document's name among all fragments the documents screen holds, and
     * fails the test when no page carries that name.
     */
    private static DocumentDetailsFragment tab(DocumentTabsActivity docs, String name) {
        for (Fragment f : docs.getSupportFragmentManager().getFragments())
            if (f instanceof DocumentDetailsFragment && name.equals(((DocumentDetailsFragment) f).getContactDocument().getName()))
                return (DocumentDetailsFragment) f;
        throw new AssertionError("no tab " + name);
    }

    /** The documents screen for documents given as JSON, with the camera allowed; its first page is shown. */
    private static ActivityController<DocumentTabsActivity> documents(String json) {
        // Granting camera and storage up front keeps the photo button from asking for permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentTabsActivity.class).putExtra("CONTACT_DOCUMENTS", json);
        // setup() takes the activity through create, start and resume, so its pages exist once
        // settle returns.
        ActivityController<DocumentTabsActivity> screen = Robolectric.buildActivity(DocumentTabsActivity.class, intent).setup();
        settle();
        return screen;
    }

    /**
     * Returns the first document page in the fragment manager's order, and fails the test when
     * there is none.
     */
    private static DocumentDetailsFragment firstPage(DocumentTabsActivity docs) {
        for (Fragment f : docs.getSupportFragmentManager().getFragments())
            if (f instanceof DocumentDetailsFragment) return (DocumentDetailsFragment) f;
        throw new AssertionError("no page");
    }

    @Test
    public void addsACustomerWithANationalIdThatTheContactSearchThenFinds() throws Exception {
        FragmentMainActivity main = openMain();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        settle(); // the tiles drop a click within 500 ms of the clock's start
        click(main.findViewById(R.id.add_customer));
        assertTrue(top(main) instanceof CreateContactsFragment);
        View form = top(main).getView();
        ((EditText) form.findViewById(R.id.first_name)).setText("Layla");
        ((EditText) form.findViewById(R.id.email)).setText("layla@example.test");
        click(form.findViewById(R.id.vs_action_next));
        // Without a last name Next stops at once, with a snackbar naming the field.
        assertEquals("Please enter Last Name", snackbarText(main));
        ((EditText) form.findViewById(R.id.last_name)).setText("Nasser");

        click(form.findViewById(R.id.document));
        // The documents screen starts as a new activity; started hands it back so its tabs and
        // pages can be driven directly.
        DocumentTabsActivity docs = started(DocumentTabsActivity.class);
        ((TabLayout) docs.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        // Selecting the second tab and settling creates its page before tab looks it up by name.
        settle();
        DocumentDetailsFragment nationalId = tab(docs, "National ID");
        takePhoto(docs, nationalId.getView().findViewById(R.id.camera_img));
        assertEquals(1, nationalId.getContactDocument().getImages().size());
        shadowOf(docs).clickMenuItem(R.id.action_done);
        // Done will not finish while a document has an image but no number, and its alert names
        // that document.
        assertFalse("an image needs its document number", docs.isFinishing());
        TextView alert = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Please enter Document No for National ID", alert.getText().toString());
        ((EditText) nationalId.getView().findViewById(R.id.doc_no)).setText(NATIONAL_ID);
        ((EditText) tab(docs, "Passport").getView().findViewById(R.id.doc_no)).setText("P1234567");
        shadowOf(docs).clickMenuItem(R.id.action_done);
        // With both numbers filled in, Done finishes the documents screen.
        assertTrue(docs.isFinishing());
        // The finished screen's result code and intent are fed back to the main activity, as the
        // framework would deliver them, so the form receives the documents.
        shadowOf(main).receiveResult(docs.getIntent(), shadowOf(docs).getResultCode(), shadowOf(docs).getResultIntent());

        click(form.findViewById(R.id.vs_action_next));
        waitUntil("the customer saved", () -> top(main) instanceof HomeFragment);

        // Exactly one image waits with sync status 0, its file is on disk, and the image sync
        // service was started to upload it.
        List<MarkImage> queued = DatabaseManager.getInstance(main).getImagesBySyncStatus(0);
        assertEquals(1, queued.size());
        assertTrue(new File(queued.get(0).getImagePath()).exists());
        Intent service = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(ImageSyncService.class.getName(), service.getComponent().getClassName());

        // A fresh customer search adapter filters by first name; the wait polls until the
        // asynchronous filter has results.
        ContactSearchAdapter search = new ContactSearchAdapter(main, ContactType.CUSTOMER, null);
        search.getFilter().filter("Layla");
        waitUntil("the customer found", () -> search.getCount() > 0);
        Contact found = search.getContactAt(0);
        assertEquals("Layla Nasser", found.getName());
        // Gson turns the found contact into JSON, so fields are checked by their serialized names.
        JsonObject json = new Gson().toJsonTree(found).getAsJsonObject();
        assertEquals(NATIONAL_ID, json.get("nationalId").getAsString());
        // The passport has a number but no photo; its serialized form is compared exactly, so any
        // extra field would fail the check.
        assertEquals("a passport without a photo keeps its type", "{\"identityDocumentType\":2,\"documentNo\":\"P1234567\"}",
                json.getAsJsonArray("identityDocuments").get(0).toString());
    }

    @Test
    public void aStaffMemberSavedWithADocumentPhotoQueuesItThoughTheFormIsTappedMeanwhile() throws Exception {
        FragmentMainActivity main = openMain();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The form opens directly for a driver contact instead of through the home tile.
        View form = open(main, CreateContactsFragment.newInstance(ContactType.DRIVER)).getView();
        ((EditText) form.findViewById(R.id.first_name)).setText("Omar");
        ((EditText) form.findViewById(R.id.last_name)).setText("Haddad");
        click(form.findViewById(R.id.document));
        DocumentTabsActivity docs = started(DocumentTabsActivity.class);
        DocumentDetailsFragment passport = tab(docs, "Passport");
        takePhoto(docs, passport.getView().findViewById(R.id.camera_img));
        ((EditText) passport.getView().findViewById(R.id.doc_no)).setText("P7654321");
        shadowOf(docs).clickMenuItem(R.id.action_done);
        shadowOf(main).receiveResult(docs.getIntent(), shadowOf(docs).getResultCode(), shadowOf(docs).getResultIntent());

        // hold keeps the server's reply to the staff save until the latch is counted down, so the
        // gender field is tapped while the save is still in flight.
        CountDownLatch reply = server.hold("createUpdateStaff");
        click(form.findViewById(R.id.vs_action_next));
        click(form.findViewById(R.id.gender));
        // Releasing the reply lets the save finish; the tap made in the meantime must not stop the
        // photo from being queued and the sync service from starting.
        reply.countDown();
        waitUntil("the staff saved", () -> top(main) instanceof HomeFragment);

        assertEquals(1, DatabaseManager.getInstance(main).getImagesBySyncStatus(0).size());
        assertEquals(ImageSyncService.class.getName(), shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void missingDocumentsOpenBlankAndAPhotoThatCannotBeScaledOrCroppedEndsInAMessage() throws Exception {
        // An empty JSON object gives the screen no documents, yet its first page still opens,
        // blank.
        DocumentTabsActivity docs = documents("{}").get();
        DocumentDetailsFragment page = firstPage(docs);
        takePhoto(docs, page.getView().findViewById(R.id.camera_img));
        assertEquals(1, page.getContactDocument().getImages().size());

        // The camera answers OK without having written its picture, which decodes to nothing as on a device.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The tap starts the camera for a result, which is answered with RESULT_OK and no data.
        click(page.getView().findViewById(R.id.camera_img));
        shadowOf(docs).receiveResult(shadowOf(docs).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        waitUntil("the message", () -> "Error in image".equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog shown while the picture is scaled must be dismissed once the error
        // is reported.
        assertFalse("the spinner ends", ShadowDialog.getLatestDialog().isShowing());

        // A crop error delivered to the activity shows the exception's message as a toast and adds
        // no image, so the count stays 1.
        docs.onActivityResult(Crop.REQUEST_CROP, Crop.RESULT_ERROR, new Intent().putExtra("error", new RuntimeException("Cannot crop")));
        assertEquals("Cannot crop", ShadowToast.getTextOfLatestToast());
        assertEquals(1, page.getContactDocument().getImages().size());
    }

    @Test
    public void leavingTheDocumentsWhileAPhotoIsScaledLeavesNothingBehind() throws Exception {
        // Counts the lifecycle callbacks registered before the screen opens; the claim that
        // leaving leaves nothing behind is measured against this number.
        int registered = lifecycleCallbacks().size();
        ActivityController<DocumentTabsActivity> screen = documents("{}");
        leaveWhileAPhotoIsScaled(screen, firstPage(screen.get()).getView().findViewById(R.id.camera_img), registered);
    }
}
