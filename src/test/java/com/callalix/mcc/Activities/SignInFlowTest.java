/*
 * Walks the app's sign-in screens end to end under Robolectric against the test server. It covers
 * sign-up by email, sign-in success and failure, the Saudi Arabia path, password recovery, account
 * setup, the home tiles and menu, password change and sign-out. Helpers wrap the repeated steps:
 * loginScreen opens the login screen from the entry screen, signInOn fills and submits it,
 * answered waits for pending server calls and the replies they trigger, and auth and serverProfile
 * read back the stored token and the server's view of the user.
 */
package com.callalix.mcc.Activities;

import android.app.Dialog;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.callalix.mcc.Fragments.AccountFragment;
import com.callalix.mcc.Fragments.AddVehicleFragment;
import com.callalix.mcc.Fragments.AgreementFragment;
import com.callalix.mcc.Fragments.CustodyFragment;
import com.callalix.mcc.Fragments.DeliveryCloseFragment;
import com.callalix.mcc.Fragments.DeliveryFragment;
import com.callalix.mcc.Fragments.GarageFragment;
import com.callalix.mcc.Fragments.HomeFragment;
import com.callalix.mcc.Fragments.NRMFragment;
import com.callalix.mcc.Fragments.ProfileFragment;
import com.callalix.mcc.Fragments.ReplaceDeliveryFragment;
import com.callalix.mcc.Fragments.ReplacementDeliveryCloseFragment;
import com.callalix.mcc.Fragments.ReplacementFragment;
import com.callalix.mcc.Models.UserProfile;
import com.callalix.mcc.Network.Entities.Request.RegistrationRequest;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.callalix.mcc.Utils.Constant;
import com.talsatix.crs.AppTestCase;
import com.talsatix.crs.Fragments.AgreementValidateAndSignFragment;
import com.talsatix.crs.Fragments.CreateContactsFragment;
import com.talsatix.crs.Fragments.DashboardFragment;
import com.talsatix.crs.Fragments.OpenAgreementFragment;
import com.talsatix.crs.Fragments.VehicleStatusFragment;
import com.talsatix.crs.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From the entry screen to the signed-in home, its tiles and menu, and back out. */
public class SignInFlowTest extends AppTestCase {

    /**
     * Reads the auth token the app saved; the failure tests expect it to be empty after a refused
     * sign-in.
     */
    private static String auth() {
        return AppUtils.getAuthToken(RuntimeEnvironment.getApplication());
    }

    /**
     * Fetches the profile synchronously with the stored token, so assertions reflect what the
     * server holds rather than what a screen shows.
     */
    private static UserProfile serverProfile() throws Exception {
        return WebServiceFactory.getInstance().getUserProfile(auth()).execute().body().getResult();
    }

    /** Lets the screen's server calls finish and their replies run, as a user waits for a screen to load. */
    private static void answered() {
        // Reaches the OkHttp dispatcher behind the app's Retrofit instance, whose running-call
        // count tells when requests have finished.
        okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) WebServiceFactory.getRetrofit().callFactory()).dispatcher();
        // A reply handler can start another call, so waiting for idle and then settling is
        // repeated. Three rounds cover chains of up to three calls; a longer chain could still be
        // running when this returns.
        for (int i = 0; i < 3; i++) {
            waitUntil("the server's answers", () -> calls.runningCallsCount() == 0);
            settle();
        }
    }

    /**
     * Sets the text of the EditText with the given id; a view of any other type fails with
     * ClassCastException.
     */
    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Builds the entry screen, taps its login button and returns the login screen that started.
     */
    private static LoginNewActivity loginScreen() {
        click(Robolectric.buildActivity(ExecutionActivity.class).setup().get().findViewById(R.id.goToLoginId));
        return started(LoginNewActivity.class);
    }

    /**
     * Generic over LoginActivity subtypes, so the same steps work on LoginNewActivity and on the
     * plain LoginActivity opened in Saudi Arabia. It always signs in as ADMIN.
     */
    private static <T extends LoginActivity> T signInOn(T login, String password) {
        login.loginEmailEt.getEditText().setText(ADMIN);
        login.loginPasswordEt.getEditText().setText(password);
        click(login.loginBtn);
        return login;
    }

    @Test
    public void signUpByEmailRegistersSignsInAndOpensAccountSetup() throws Exception {
        // Starts from the entry screen, as a new user would, and goes through the sign-up choice
        // to the email form.
        click(Robolectric.buildActivity(ExecutionActivity.class).setup().get().findViewById(R.id.goToSignUpId));
        SignupNewActivity choice = started(SignupNewActivity.class);
        click(choice.findViewById(R.id.signUpWithEmailBtnId));
        EmailPasswordActivity form = started(EmailPasswordActivity.class);
        form.signUpEmailEt.getEditText().setText("new.owner@fleet.test");
        form.signUpPasswordEt.getEditText().setText("Secret12 ");
        form.signUpRepeatPasswordEt.getEditText().setText("Secret12 ");
        ((CheckBox) form.findViewById(R.id.termsConditionCbId)).setChecked(true);
        click(form.signUpEmailBtn);

        // Sign-up ends on account setup, and the server's profile for the stored token carries the
        // new email, so registering also signed the user in.
        started(CompleteAccountSetupActivity.class);
        assertEquals("new.owner@fleet.test", serverProfile().getEmailAddress());
        // The language strings saved after sign-up contain the Next key, which shows the
        // translations were fetched as part of it.
        assertTrue(AppUtils.getLanguageStrings(RuntimeEnvironment.getApplication()).containsKey("Next"));
    }

    @Test
    public void signInFailuresWithoutAnErrorObjectShowTheGenericError() {
        // The next login call answers 502 with a plain-text body that holds no error object, so
        // the screen has to fall back to its generic message.
        server.failNext("login", 502, "502 Bad Gateway");
        LoginNewActivity login = signInOn(loginScreen(), ADMIN_PASSWORD);
        waitUntil("the error dialog", () -> login.getSupportFragmentManager().findFragmentByTag("error") != null);
        Dialog dialog = ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("error")).getDialog();
        assertEquals("Internal server error!", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // The second half covers the same fallback after email sign-up. There, the login call
        // answers 200 with success false and no error text, and the message shows as a snackbar on
        // the form instead of a dialog.
        click(Robolectric.buildActivity(ExecutionActivity.class).setup().get().findViewById(R.id.goToSignUpId));
        click(started(SignupNewActivity.class).findViewById(R.id.signUpWithEmailBtnId));
        EmailPasswordActivity form = started(EmailPasswordActivity.class);
        form.signUpEmailEt.getEditText().setText("other.owner@fleet.test");
        form.signUpPasswordEt.getEditText().setText("Secret12");
        form.signUpRepeatPasswordEt.getEditText().setText("Secret12");
        ((CheckBox) form.findViewById(R.id.termsConditionCbId)).setChecked(true);
        server.failNext("login", 200, "{\"success\":false}");
        click(form.signUpEmailBtn);
        waitUntil("the sign-in error", () -> "Internal server error!".equals(snackbarText(form)));
    }

    @Test
    public void signInStoresTheSessionAndOpensHome() throws Exception {
        signInOn(loginScreen(), ADMIN_PASSWORD);
        started(FragmentMainActivity.class);
        assertEquals("Sara Admin", serverProfile().getName());
    }

    @Test
    public void inSaudiArabiaBothButtonsOpenLoginWhichPicksTheTenantsServer() {
        // A SIM country of sa changes the entry screen: its sign-up button leads to LoginActivity
        // instead of the sign-up choice.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("sa");
        click(Robolectric.buildActivity(ExecutionActivity.class).setup().get().findViewById(R.id.goToSignUpId));
        signInOn(started(LoginActivity.class), ADMIN_PASSWORD);

        // After this sign-in the app's base URL has been switched to the speed server's.
        started(FragmentMainActivity.class);
        assertEquals(Constant.SPEED_BASE_URL, Constant.BASE_URL);
    }

    @Test
    public void wrongPasswordShowsTheErrorAndSavesNothing() {
        // The server refuses the wrong password. The dialog shows its message, no token is stored
        // and no next screen is started.
        LoginNewActivity login = signInOn(loginScreen(), "wrong-password");
        waitUntil("the error dialog", () -> login.getSupportFragmentManager().findFragmentByTag("error") != null);
        Dialog dialog = ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("error")).getDialog();
        assertEquals("Invalid user name or password", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("", auth());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordAsksForTheRecoveryMail() {
        // The recovery flow confirms with a snackbar whose text does not reveal whether the
        // address is registered.
        click(loginScreen().findViewById(R.id.forgotPasswordTxtId));
        ForgotPasswordActivity forgot = started(ForgotPasswordActivity.class);
        forgot.forgotPasswordEmailEt.getEditText().setText(ADMIN);
        click(forgot.forgotPasswordEmailBtn);
        waitUntil("the recovery message", () -> "Recovery email has been sent if registered in our system".equals(snackbarText(forgot)));
    }

    @Test
    public void accountSetupCompletesTheProfileAndOpensHome() throws Exception {
        // Registers the account straight through the API with an empty token, so the user exists
        // but has not completed setup when the screen opens.
        WebServiceFactory.getInstance().registerAccount(new RegistrationRequest("late@fleet.test", "Secret12", "AE", true), "").execute();
        signIn("late@fleet.test", "Secret12");
        // The setup screen is built directly rather than reached through sign-in, so the test
        // covers the setup form alone.
        CompleteAccountSetupActivity setup = Robolectric.buildActivity(CompleteAccountSetupActivity.class).setup().get();
        type(setup, R.id.companyName, "Late Cars");
        type(setup, R.id.contactNumber, "+971509998877");
        ((CheckBox) setup.findViewById(R.id.agreementCb)).setChecked(true);
        click(setup.findViewById(R.id.createMyAccountBtnId));

        started(FragmentMainActivity.class);
        // The result is checked on both sides: the local profile-status flag is set, and the
        // server holds the typed company name and number.
        assertTrue(AppUtils.getProfileStatus(setup));
        assertEquals("Late Cars", serverProfile().getCompanyName());
        assertEquals("+971509998877", serverProfile().getContactNo());
    }

    @Test
    public void homeTilesOpenTheirScreens() throws Exception {
        FragmentMainActivity main = openMain();
        // Each row pairs a tile's view id with the fragment class it must put on top. Paired
        // tiles, such as check-out and check-in, open the same fragment class.
        Object[][] tiles = {{R.id.add_vehicle, AddVehicleFragment.class}, {R.id.add_customer, CreateContactsFragment.class},
                {R.id.open_agreement, OpenAgreementFragment.class}, {R.id.checkout_vehicle, AgreementFragment.class},
                {R.id.checkin_vehicle, AgreementFragment.class}, {R.id.close_agreement, OpenAgreementFragment.class},
                {R.id.checkout_vehicle_staff, NRMFragment.class}, {R.id.checkin_vehicle_staff, NRMFragment.class},
                {R.id.checkout_vehicle_workshop, GarageFragment.class}, {R.id.checkin_vehicle_workshop, GarageFragment.class},
                {R.id.txt_reports, DashboardFragment.class}, {R.id.layout_car_rental_market, ProfileFragment.class}};
        settle(); // the tiles drop a click within 500 ms of the last one (here: of the clock's start)
        // After each tile, answered lets the new screen finish loading. Back and settle must then
        // return to HomeFragment before the next tile is tried, so every tap starts from home.
        for (Object[] tile : tiles) {
            click(top(main).getView().findViewById((Integer) tile[0]));
            answered();
            assertEquals(tile[1], top(main).getClass());
            main.onBackPressed();
            settle();
            assertTrue(top(main) instanceof HomeFragment);
        }
        // The speed web tile opens an activity instead of a fragment, and that activity's WebView
        // must load BASE_URL.
        click(top(main).getView().findViewById(R.id.layout_speed_web));
        assertEquals(Constant.BASE_URL, shadowOf(started(SpeedWebView.class).webView).getLastLoadedUrl());
    }

    @Test
    public void menuEntriesOpenTheirScreens() throws Exception {
        FragmentMainActivity main = openMain();
        // Same pattern for the options menu; clickMenuItem returns true only when the item was
        // handled.
        Object[][] entries = {{R.id.action_vehicle_status, VehicleStatusFragment.class}, {R.id.action_validate_sign, AgreementValidateAndSignFragment.class},
                {R.id.action_account, AccountFragment.class}, {R.id.action_custody_out, CustodyFragment.class}, {R.id.action_custody_in, CustodyFragment.class},
                {R.id.action_delivery_out, DeliveryFragment.class},
                {R.id.action_delivery_close, DeliveryCloseFragment.class}, {R.id.action_replace_delivery, ReplaceDeliveryFragment.class},
                {R.id.action_replacement, ReplacementFragment.class}, {R.id.action_replacement_delivery_close, ReplacementDeliveryCloseFragment.class}};
        for (Object[] entry : entries) {
            assertTrue(shadowOf(main).clickMenuItem((Integer) entry[0]));
            answered();
            assertEquals(entry[1], top(main).getClass());
            main.onBackPressed();
            settle();
            assertTrue(top(main) instanceof HomeFragment);
        }
        // Reports in the menu shows a dialog rather than a fragment, so it is checked apart from
        // the table.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_reports));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void changePasswordStoresTheNewOneAlsoWhenTheUserLeavesBeforeTheReply() throws Exception {
        FragmentMainActivity main = openMain();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_account));
        settle();
        click(top(main).getView().findViewById(R.id.layout_password));
        android.view.View screen = top(main).getView();
        ((com.google.android.material.textfield.TextInputLayout) screen.findViewById(R.id.current_password_container)).getEditText().setText(ADMIN_PASSWORD);
        ((com.google.android.material.textfield.TextInputLayout) screen.findViewById(R.id.new_password_container)).getEditText().setText("Changed12");
        ((com.google.android.material.textfield.TextInputLayout) screen.findViewById(R.id.confirm_new_password_container)).getEditText().setText("Changed12");
        // Holds the server's reply to changePassword until the latch is counted down, so the user
        // can leave while the request is in flight.
        java.util.concurrent.CountDownLatch reply = server.hold("changePassword");
        click(screen.findViewById(R.id.save));
        // The two pops leave the password screen and then the account screen, putting home back on
        // top before the reply arrives.
        main.getSupportFragmentManager().popBackStackImmediate();
        main.getSupportFragmentManager().popBackStackImmediate();
        // Releasing the reply only now makes its handler run after those screens are gone;
        // answered then lets it finish.
        reply.countDown();
        answered();

        assertTrue(top(main) instanceof HomeFragment);
        // Signing in with the new password proves the change reached the server, even though the
        // screen that sent it was closed.
        signIn(ADMIN, "Changed12");
    }

    @Test
    public void aTileTappedJustBeforeLeavingHomeOpensNothing() throws Exception {
        signIn(ADMIN, ADMIN_PASSWORD);
        // The controller is kept so the activity can be taken through pause, stop and destroy by
        // hand.
        org.robolectric.android.controller.ActivityController<FragmentMainActivity> host = Robolectric.buildActivity(FragmentMainActivity.class).setup();
        waitUntil("the home screen", () -> top(host.get()) instanceof HomeFragment);
        settle();
        // performClick only reports that a listener handled the tap. The later assertion shows the
        // tap starts nothing once its host is destroyed.
        assertTrue(top(host.get()).getView().findViewById(R.id.layout_speed_web).performClick());
        host.pause().stop().destroy();
        // Settling after destroy runs whatever the tap left queued, and none of it may start
        // SpeedWebView.
        settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void signOutClearsTheSessionAndReturnsToTheStart() throws Exception {
        FragmentMainActivity main = openMain();
        // Sign-out must return to the entry screen, finish the main activity and clear the stored
        // token.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_sign_out));
        started(ExecutionActivity.class);
        assertTrue(main.isFinishing());
        assertEquals("", auth());
    }
}
