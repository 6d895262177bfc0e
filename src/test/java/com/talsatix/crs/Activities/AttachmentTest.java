/*
 * Drives AttachmentActivity as opened from the notes screen. Photos are taken with
 * AppTestCase.takePhoto, which plays both the camera and the cropper. Removal goes through a
 * confirmation dialog, and the done menu hands the result back to the host. Other tests cover a
 * photo that cannot be decoded, a crop error, and leaving the screen while a photo is being
 * scaled.
 */
package com.talsatix.crs.Activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.callalix.mcc.Activities.FragmentMainActivity;
import com.callalix.mcc.Fragments.RANotesFragment;
import com.soundcloud.android.crop.Crop;
import com.talsatix.crs.AppTestCase;
import com.talsatix.crs.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AttachmentTest extends AppTestCase {

    @Test
    public void photosAddedAndRemovedOnTheGridGoBackToTheNotesScreen() throws Exception {
        FragmentMainActivity main = openMain();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        RANotesFragment notes = open(main, RANotesFragment.newInstance(1, null, null));
        click(notes.getView().findViewById(R.id.attach_documents));
        // started waits for the notes screen to launch AttachmentActivity and builds it from that
        // intent. Because it runs apart from the host, its result has to be passed back by hand
        // further down.
        AttachmentActivity attachments = started(AttachmentActivity.class);
        RecyclerView grid = attachments.findViewById(R.id.recycler_view);
        takePhoto(attachments, attachments.findViewById(R.id.camera_img));
        takePhoto(attachments, attachments.findViewById(R.id.camera_img));
        // Each takePhoto adds one cell, so two photos give 2.
        assertEquals(2, grid.getAdapter().getItemCount());

        click(grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.remove));
        // Removing asks for confirmation; the positive button confirms, taking the count from 2 to
        // 1.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(1, grid.getAdapter().getItemCount());
        shadowOf(attachments).clickMenuItem(R.id.action_done);

        assertTrue(attachments.isFinishing());
        String returned = shadowOf(attachments).getResultIntent().getStringExtra("ATTACHMENTS");
        // The string holds file URIs; it is used as the message so a failure shows what came back.
        assertTrue(returned, returned.contains("file://"));
        // The result is delivered to the host with the activity's own intent, code and data. After
        // that, the notes screen shows the one remaining attachment.
        shadowOf(main).receiveResult(attachments.getIntent(), shadowOf(attachments).getResultCode(), shadowOf(attachments).getResultIntent());
        assertEquals("1", ((TextView) notes.getView().findViewById(R.id.attachment_count)).getText().toString());
    }

    @Test
    public void aPhotoThatCannotBeScaledOrCroppedEndsInAMessage() throws Exception {
        FragmentMainActivity main = openMain();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        RANotesFragment notes = open(main, RANotesFragment.newInstance(1, null, null));
        click(notes.getView().findViewById(R.id.attach_documents));
        AttachmentActivity attachments = started(AttachmentActivity.class);
        takePhoto(attachments, attachments.findViewById(R.id.camera_img));

        // The camera answers OK without having written its picture, which decodes to nothing as on a device.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        click(attachments.findViewById(R.id.camera_img));
        // Unlike shoot in AppTestCase, nothing is written to the output file before the OK result
        // goes back.
        shadowOf(attachments).receiveResult(shadowOf(attachments).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // Scaling ends asynchronously, so the test waits for the toast instead of checking it at
        // once.
        waitUntil("the message", () -> "Error in image".equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog opened for the scaling must be dismissed on the failure path too.
        assertFalse("the spinner ends", ShadowDialog.getLatestDialog().isShowing());

        // A crop error carries its Throwable in the "error" extra; the toast shows that
        // Throwable's message.
        attachments.onActivityResult(Crop.REQUEST_CROP, Crop.RESULT_ERROR, new Intent().putExtra("error", new RuntimeException("Cannot crop")));
        assertEquals("Cannot crop", ShadowToast.getTextOfLatestToast());
        // Only the first photo remains, since neither failure added a cell.
        assertEquals(1, ((RecyclerView) attachments.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void leavingWhileAPhotoIsScaledLeavesNothingBehind() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Counted before the screen exists. After destroy the helper expects this same count, so
        // whatever callbacks the screen registers it must also remove.
        int registered = lifecycleCallbacks().size();
        // Built directly rather than from the notes screen, and taken through create, start and
        // resume by setup.
        ActivityController<AttachmentActivity> screen = Robolectric.buildActivity(AttachmentActivity.class).setup();
        leaveWhileAPhotoIsScaled(screen, screen.get().findViewById(R.id.camera_img), registered);
    }
}
