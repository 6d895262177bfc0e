package com.talsatix.crs;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.callalix.mcc.Activities.FragmentMainActivity;
import com.callalix.mcc.Fragments.BaseFragment;
import com.callalix.mcc.Fragments.HomeFragment;
import com.callalix.mcc.Network.Entities.Request.LoginRequest;
import com.callalix.mcc.Network.Entities.Response.LoginResponse;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the stand-in server runs on this machine with its seed data, and the app's own
 * Retrofit client talks to it over HTTPS. Replies arrive on the main looper, which waitUntil keeps running.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final String ADMIN = "admin@demo.test";
    protected static final String ADMIN_PASSWORD = "Admin123";

    protected StandInServer server;

    // Retrofit posts replies to the main looper only on a Dalvik VM; on this JVM it would call back on OkHttp's
    // threads. Its platform is fixed when first used, so it is picked here as Android would.
    static {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        new retrofit2.Retrofit.Builder();
        System.setProperty("java.vm.name", vm);
    }

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        server.reset();
        // The snackbar queue is process-wide: one still showing when a test ended would hold back the next test's.
        java.lang.reflect.Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
    }

    /** Runs the main looper until the condition holds (server replies are posted to it). */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets posted and delayed work (e.g. the home tiles' 350 ms delay) run. */
    protected static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** Signs in through the app's WebService and stores the auth as the sign-in screens do. */
    protected static LoginResponse signIn(String email, String password) throws Exception {
        LoginRequest request = new LoginRequest();
        request.setUsernameOrEmailAddress(email);
        request.setPassword(password);
        request.setNewMethod(true);
        WebResponse<LoginResponse> reply = WebServiceFactory.getInstance().login(request).execute().body();
        assertTrue(reply != null && reply.isSuccess());
        AppUtils.saveAuth(RuntimeEnvironment.getApplication(), reply.getResult());
        // The sign-in screens also keep the language whose texts they loaded (English by default).
        com.talsatix.crs.Models.LanguageItem english = new com.talsatix.crs.Models.LanguageItem();
        english.setName("en");
        AppUtils.setCurrentLanguage(RuntimeEnvironment.getApplication(), english);
        return reply.getResult();
    }

    /** Signs in as the seeded admin and opens the signed-in host once its sync has answered. */
    protected static FragmentMainActivity openMain() throws Exception {
        signIn(ADMIN, ADMIN_PASSWORD);
        FragmentMainActivity activity = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
        waitUntil("the home screen", () -> top(activity) instanceof HomeFragment);
        return activity;
    }

    /** Opens a screen on the host as the app's screens do (BaseFragment.addFragment). */
    protected static <T extends BaseFragment> T open(FragmentMainActivity activity, T fragment) {
        ((BaseFragment) top(activity)).addFragment(fragment, fragment.getClass().getSimpleName());
        settle();
        return fragment;
    }

    protected static Fragment top(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected static void click(View view) {
        assertTrue("clickable " + view, view.performClick());
        settle();
    }

    /** Waits for the app to start an activity, checks it is the expected screen and runs it with its intent. */
    protected static <T extends android.app.Activity> T started(Class<T> screen) {
        org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        waitUntil(screen.getSimpleName(), () -> app.peekNextStartedActivity() != null);
        android.content.Intent intent = app.getNextStartedActivity();
        org.junit.Assert.assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The text of the snackbar shown on the activity, or null. */
    protected static String snackbarText(android.app.Activity activity) {
        settle();
        android.widget.TextView text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Types into an autocomplete field and taps the suggestion its adapter (searching the server) offers for the text. */
    protected static void pick(android.widget.AutoCompleteTextView field, String text) {
        field.requestFocus();
        field.setText(text);
        android.widget.ListAdapter adapter = field.getAdapter();
        ((android.widget.Filterable) adapter).getFilter().filter(text);
        int[] at = {-1};
        waitUntil("a suggestion " + text, () -> {
            for (int i = 0; i < adapter.getCount(); i++) if (text.equalsIgnoreCase(String.valueOf(adapter.getItem(i)))) at[0] = i;
            return at[0] >= 0;
        });
        android.widget.ListView list = new android.widget.ListView(field.getContext());
        list.setAdapter(adapter);
        field.getOnItemClickListener().onItemClick(list, null, at[0], at[0]);
        settle();
    }

    /** Taps the camera button and plays the camera: a picture is written where it was told to, and its result goes back. */
    private static void shoot(org.robolectric.shadows.ShadowActivity shadow, View cameraButton) throws java.io.IOException {
        click(cameraButton);
        android.content.Intent camera = shadow.getNextStartedActivityForResult().intent;
        android.net.Uri photo = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        try (java.io.OutputStream out = new java.io.FileOutputStream(photo.getPath())) {
            android.graphics.Bitmap.createBitmap(1200, 900, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadow.receiveResult(camera, android.app.Activity.RESULT_OK, null);
    }

    /** The Application's activity lifecycle callbacks. */
    protected static java.util.List<?> lifecycleCallbacks() {
        return org.robolectric.util.ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "mActivityLifecycleCallbacks");
    }

    /**
     * Takes a photo, then a second one and leaves the screen (finished, destroyed) while it is scaled: the spinner ends,
     * the lifecycle callbacks are back to the given count and no cropper starts for the screen that is gone.
     */
    protected static void leaveWhileAPhotoIsScaled(org.robolectric.android.controller.ActivityController<? extends android.app.Activity> screen,
                                                   View cameraButton, int callbacksBefore) throws Exception {
        takePhoto(screen.get(), cameraButton);
        org.robolectric.shadows.ShadowActivity shadow = shadowOf(screen.get());
        shoot(shadow, cameraButton);
        screen.get().finish();
        screen.pause().stop().destroy();
        org.junit.Assert.assertFalse("the spinner ends with the screen", org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        org.junit.Assert.assertEquals(callbacksBefore, lifecycleCallbacks().size());
        long scaled = System.currentTimeMillis() + 2000;
        waitUntil("the scaling", () -> System.currentTimeMillis() > scaled);
        org.junit.Assert.assertNull("no cropper for a screen that is gone", shadow.getNextStartedActivityForResult());
    }

    /** Taps the screen's camera button, then plays the camera and the cropper: a picture is written where the camera was told to, both results go back. */
    protected static void takePhoto(android.app.Activity screen, View cameraButton) throws java.io.IOException {
        // The device's media provider: below target R, starting the camera scans its file URI (here it gives the file URI back).
        android.content.ContentProvider media = new android.content.ContentProvider() {
            public boolean onCreate() { return true; }
            public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
                android.os.Bundle scanned = new android.os.Bundle();
                scanned.putParcelable(android.content.Intent.EXTRA_STREAM, android.net.Uri.fromFile(new java.io.File(arg)));
                return scanned;
            }
            public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(android.net.Uri u) { return null; }
            public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
            public int delete(android.net.Uri u, String s, String[] a) { return 0; }
            public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
        };
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        info.authority = android.provider.MediaStore.AUTHORITY;
        media.attachInfo(RuntimeEnvironment.getApplication(), info);
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(info.authority, media);
        org.robolectric.shadows.ShadowActivity shadow = shadowOf(screen);
        while (shadow.getNextStartedActivityForResult() != null) ; // drops the starts of earlier screens
        shoot(shadow, cameraButton);
        waitUntil("the cropper", () -> shadow.peekNextStartedActivityForResult() != null);
        android.content.Intent crop = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(crop, android.app.Activity.RESULT_OK, new android.content.Intent()
                .putExtra(android.provider.MediaStore.EXTRA_OUTPUT, (android.os.Parcelable) crop.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)));
        settle();
    }

    /** Taps the row with this text in the list of a shown popup (a popup menu or a drop-down). */
    @SuppressWarnings("unchecked")
    protected static void tap(String row) throws Exception {
        settle();
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        java.util.List<View> roots = (java.util.List<View>) views.get(global);
        for (int r = roots.size() - 1; r >= 0; r--) {
            java.util.ArrayDeque<View> todo = new java.util.ArrayDeque<>(java.util.Collections.singleton(roots.get(r)));
            while (!todo.isEmpty()) {
                View v = todo.pop();
                if (v instanceof android.widget.ListView && v.isShown()) {
                    android.widget.ListView list = (android.widget.ListView) v;
                    for (int i = 0; i < list.getCount(); i++)
                        if (row.equals(String.valueOf(list.getItemAtPosition(i)))) {
                            list.performItemClick(null, i, list.getItemIdAtPosition(i));
                            settle();
                            return;
                        }
                } else if (v instanceof android.view.ViewGroup)
                    for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) todo.push(((android.view.ViewGroup) v).getChildAt(i));
            }
        }
        org.junit.Assert.fail("no popup row " + row);
    }

    /** The latest dialog still showing, leaving progress dialogs out. */
    protected static android.app.Dialog shownDialog() {
        java.util.List<android.app.Dialog> all = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = all.size() - 1; i >= 0; i--)
            if (all.get(i).isShowing() && !(all.get(i) instanceof android.app.ProgressDialog)) return all.get(i);
        return null;
    }

    /** Opens an agreement as the opening screens send it (an Economy vehicle out at km, full tank, now, the tariff's charges) for the seeded customer; returns its number. */
    protected static String book(int vehicleId, float km) throws Exception {
        String token = AppUtils.getAuthToken(RuntimeEnvironment.getApplication());
        com.callalix.mcc.Models.OperationInfo out = new com.callalix.mcc.Models.OperationInfo();
        java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        out.setDateTime(utc.format(new java.util.Date()));
        out.setKm(km);
        out.setFuelLevel(1);
        com.callalix.mcc.Models.MovementInfo movement = new com.callalix.mcc.Models.MovementInfo();
        movement.setOutDetail(out);
        com.talsatix.crs.Models.Agreement agreement = new com.talsatix.crs.Models.Agreement();
        agreement.setMovements(new java.util.ArrayList<>(java.util.Collections.singletonList(movement)));
        agreement.setVehicleId(vehicleId);
        agreement.setCustomerId(201);
        agreement.setDriverId(201);
        agreement.setStatus(1);
        agreement.setStartDate(out.getDateTime());
        com.callalix.mcc.Network.Entities.Request.AgreementTarrifRequest tariff = new com.callalix.mcc.Network.Entities.Request.AgreementTarrifRequest();
        tariff.setTariffGroupId(1);
        tariff.setStartDateTime(out.getDateTime());
        agreement.setCharges(WebServiceFactory.getInstance().getAgreementWithTariff(tariff, token, "Abp.Localization.CultureName=en").execute().body().getResult().getCharges());
        com.callalix.mcc.Network.Entities.Request.CreateOrUpdateAgreementRequest request = new com.callalix.mcc.Network.Entities.Request.CreateOrUpdateAgreementRequest();
        request.setAgreement(agreement);
        WebResponse<Object> reply = WebServiceFactory.getInstance().createUpdateAgreement(request, token).execute().body();
        assertTrue(reply != null && reply.isSuccess());
        return String.valueOf(((java.util.Map<?, ?>) reply.getResult()).get("agreementNo"));
    }

    /** Draws a stroke on a signature pad (CaptureSignatureView) as a finger would. */
    protected static void sign(View pad) {
        long t = android.os.SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, 90, 50, 0));
        settle();
    }
}
