/*
 * Tests the background upload of queued images, which are rows with sync status 0 in the app's
 * DatabaseManager, each pointing at a file. The queue helper writes files into the cache directory
 * and inserts the rows. Each test then runs ImageSyncService and checks the server's stored blobs
 * and the rows' statuses. The database singleton and the server from AppTestCase are shared with
 * the app code under test, and the server is reset before each test.
 */
package com.callalix.mcc.Services;

import android.app.Notification;
import android.content.Intent;

import com.callalix.mcc.Activities.FragmentMainActivity;
import com.callalix.mcc.DataBase.DatabaseManager;
import com.callalix.mcc.Models.MarkImage;
import com.talsatix.crs.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ImageSyncTest extends AppTestCase {

    /**
     * The same singleton the service reads, so rows inserted here are the ones it uploads.
     */
    private final DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());

    /** Queues images as the screens do; a guid with a "missing" file has no file on disk. */
    private ArrayList<MarkImage> queue(String... guids) throws Exception {
        ArrayList<MarkImage> images = new ArrayList<>();
        for (String guid : guids) {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), guid + ".jpg");
            // For example, "missing_2" gets the path cacheDir/missing_2.jpg, but nothing is
            // written there. Other guids get a file holding the guid's UTF-8 bytes.
            if (!guid.startsWith("missing")) Files.write(file.toPath(), guid.getBytes(StandardCharsets.UTF_8));
            MarkImage image = new MarkImage();
            image.setGuid(guid);
            image.setImagePath(file.getPath());
            images.add(image);
        }
        // All rows are inserted in one call after the loop. The round-trip test expects them back
        // in this order.
        db.addMarkImage(images);
        return images;
    }

    @Test
    public void uploadsThePendingImagesWithTheSasTokenAndMarksThemSynced() throws Exception {
        // A session is needed; the second test shows that without one nothing is sent.
        signIn(ADMIN, ADMIN_PASSWORD);
        ArrayList<MarkImage> images = queue("sig_1", "missing_2");

        // started as the screens start it: a foreground service whose worker thread does the uploads
        ImageSyncService service = Robolectric.buildService(ImageSyncService.class, new Intent()).create().startCommand(0, 1).get();
        // Turns the main looper until no row is left with status 0.
        waitUntil("the uploads", () -> db.getImagesBySyncStatus(0).isEmpty());

        Notification shown = shadowOf(service).getLastForegroundNotification();
        // Tapping the foreground notification must open the signed-in host.
        assertEquals(FragmentMainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // The blob is named guid plus ".jpg" and holds the bytes queue wrote.
        assertArrayEquals("sig_1".getBytes(StandardCharsets.UTF_8), server.blob("sig_1.jpg"));
        assertFalse("the uploaded file is deleted", new File(images.get(0).getImagePath()).exists());
        // a file that is gone can never be uploaded, so its row is closed too
        assertNull(server.blob("missing_2.jpg"));
        // Both the uploaded row and the missing-file row end with status 1.
        assertEquals(2, db.getImagesBySyncStatus(1).size());
    }

    @Test
    public void withoutASessionNothingIsUploadedAndTheImagesStayPending() throws Exception {
        queue("sig_3");

        // handleIntent runs onHandleIntent directly on the test thread, so the asserts below need
        // no waiting.
        Robolectric.buildIntentService(ImageSyncService.class, new Intent()).create().handleIntent();

        assertNull(server.blob("sig_3.jpg"));
        assertEquals("sig_3", db.getImagesBySyncStatus(0).get(0).getGuid());
    }

    @Test
    public void syncStatusRoundTrip() throws Exception {
        queue("a", "b");
        ArrayList<MarkImage> pending = db.getImagesBySyncStatus(0);
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(pending.get(0).getGuid(), pending.get(1).getGuid()));

        // Status 1 is the synced state checked in the first test.
        db.updateImageStatusByID(pending.get(0).getId(), 1);

        assertEquals("b", db.getImagesBySyncStatus(0).get(0).getGuid());
        assertEquals(1, db.getImagesBySyncStatus(0).size());
        MarkImage done = db.getImagesBySyncStatus(1).get(0);
        assertEquals("a", done.getGuid());
        // Changing the status keeps the stored path.
        assertEquals(pending.get(0).getImagePath(), done.getImagePath());
    }
}
