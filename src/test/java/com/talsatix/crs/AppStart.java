/*
 * Runs the app under Robolectric for one launch and saves an image of it. It resolves the launcher
 * activity through the package manager instead of naming a class, builds that activity with the
 * same launch intent, idles the main looper, then draws the decor view into an ARGB bitmap and
 * writes it out as a PNG. The server must be running first because the launched screen may call
 * it.
 */
package com.talsatix.crs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): Robolectric is the app's host here. Starts the stand-in server, launches the
 * manifest's launcher activity as Android would and writes a PNG of its first screen to target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer.start();
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // The first launcher match is taken; a manifest without one throws here.
        ResolveInfo info = context.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(context, info.activityInfo.name);
        // asSubclass throws ClassCastException if the resolved name is not an Activity.
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        // Runs posted work so the first screen's content is in place before drawing.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // createBitmap throws if the laid-out decor view has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if target does not exist, the stream
        // throws FileNotFoundException.
        File out = new File("target/first-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("First screen of " + info.activityInfo.name + " written to " + out.getAbsolutePath());
    }
}
