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

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        server.reset();
    }

    /** Runs the main looper until the condition holds (server replies are posted to it). */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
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
}
