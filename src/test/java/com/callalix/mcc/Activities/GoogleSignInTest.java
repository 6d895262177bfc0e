/*
 * Drives the Google button on the login and sign-up screens under Robolectric. Instead of running
 * Google's own screen, it feeds back a hand-built Google account. signInWithGoogle taps the
 * button, checks that Google's sign-in activity was requested, and returns an account carrying a
 * chosen ID token as that activity's result. Each test then checks which screen started and,
 * through profileEmail, which user the stored session belongs to on the server.
 */
package com.callalix.mcc.Activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.talsatix.crs.AppTestCase;
import com.talsatix.crs.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Google sign-in and sign-up: the button, Google's answer, the server's external login, the next screen. */
public class GoogleSignInTest extends AppTestCase {

    /** Taps the screen's Google button and answers as Google's sign-in activity does, with an account carrying this ID token. */
    private static void signInWithGoogle(LoginActivity screen, String idToken, String email) {
        click(screen.findViewById(R.id.googleSignInBtnId));
        // Reading the next started activity also removes it from the shadow's queue, so later
        // checks see only what the sign-in itself starts.
        Intent google = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", google.getComponent().getClassName());
        // The account carries the ID token and email passed in; the other identity fields are
        // fixed test values or null.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1", idToken, email, null, null, null, null, 0L, "1", Collections.emptySet());
        // The extra key is the one Google's sign-in result intent uses, so the screen's result
        // handling reads this account as if Google had returned it.
        shadowOf(screen).receiveResult(google, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
    }

    private static String profileEmail() throws Exception {
        // Asks the server for the profile using the auth token the app stored, so the returned
        // email shows which account the session belongs to. The call runs synchronously.
        return WebServiceFactory.getInstance().getUserProfile(AppUtils.getAuthToken(RuntimeEnvironment.getApplication())).execute().body().getResult().getEmailAddress();
    }

    @Test
    public void googleLoginSignsInTheLinkedUser() throws Exception {
        signInWithGoogle(Robolectric.buildActivity(LoginNewActivity.class).setup().get(), "google-token-admin", ADMIN);
        started(CompleteAccountSetupActivity.class); // Google's reply carries no profile flag
        assertEquals(ADMIN, profileEmail());
    }

    @Test
    public void googleSignUpCreatesTheUserFromTheIdToken() throws Exception {
        // Builds a three-part token whose middle part is the claims object encoded as unpadded
        // URL-safe Base64. The claims carry the same email as the account.
        String claims = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"email\":\"new.driver@fleet.test\"}".getBytes(StandardCharsets.UTF_8));
        signInWithGoogle(Robolectric.buildActivity(SignupNewActivity.class).setup().get(), "e30." + claims + ".sig", "new.driver@fleet.test");
        started(CompleteAccountSetupActivity.class);
        assertEquals("new.driver@fleet.test", profileEmail());
    }

    @Test
    public void googleLoginOfAnUnlinkedAccountShowsTheErrorAndSavesNothing() {
        LoginNewActivity login = Robolectric.buildActivity(LoginNewActivity.class).setup().get();
        signInWithGoogle(login, "google-token-stranger", "stranger@fleet.test");
        waitUntil("the error dialog", () -> login.getSupportFragmentManager().findFragmentByTag("error") != null);
        TextView message = ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("error")).getDialog().findViewById(android.R.id.message);
        assertEquals("This account is not registered, please sign up first", message.getText().toString());
        // Besides the dialog, the stored auth token stays empty and no further activity was
        // started, so the refused login leaves no session behind.
        assertEquals("", AppUtils.getAuthToken(login));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
