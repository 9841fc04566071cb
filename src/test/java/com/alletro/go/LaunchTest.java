/*
 * Drives the splash, host setup and login screens under Robolectric against a running server, and
 * reads each outcome from the next started intent, shared preferences or on-screen text. Splash
 * tests store serviceHost, accessToken, refreshToken and expiresOn before the activity exists;
 * routeFromSplash then runs the splash delay and returns the class of the screen it opened. Both
 * activities keep a static Retrofit client, and these are cleared before every test. TestSupport
 * supplies the server and dead URLs, real tokens, the preferences and the waiting helper.
 */
package com.alletro.go;

import static com.alletro.go.TestSupport.prefs;
import static com.alletro.go.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alletro.go.activity.HostSetupActivity;
import com.alletro.go.activity.LoginActivity;
import com.alletro.go.activity.MainActivity;
import com.alletro.go.activity.SplashActivity;
import com.alletro.go.fragments.ErrorFullPageDialogFragment;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Launch and route, host setup and sign in, against the Capture stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Runs before each test. Both clients are static fields, so they outlive a single test.
     * Without this, a test could reach the host an earlier test used, such as the dead URL from
     * the error-page test.
     */
    @Before
    public void forgetClients() {
        // The splash and setup screens keep the client built from the first host they saw.
        SplashActivity.retrofit = null;
        HostSetupActivity.retrofit = null;
    }

    // ---- SplashActivity ----

    @Test
    public void splashWithUnexpiredTokenAndHostUpOpensMain() throws Exception {
        // An expiry 600_000 ms (ten minutes) from now counts as unexpired, so the splash should go
        // straight to the main screen.
        prefs().edit().putString("serviceHost", TestSupport.serverUrl()).putString("accessToken", "any")
                .putLong("expiresOn", System.currentTimeMillis() + 600_000).commit();

        assertEquals(MainActivity.class, routeFromSplash());
    }

    @Test
    public void splashWithExpiredTokenRefreshesAndStoresTheUser() throws Exception {
        // Real tokens are fetched first so that the stored refresh token is one the server will
        // accept.
        JsonObject tokens = TestSupport.requestTokens("grant_type=password&username=" + TestSupport.EMAIL + "&password=" + TestSupport.PASSWORD);
        String oldRefresh = tokens.get("refresh_token").getAsString();
        // An expiresOn of 1000 ms after the epoch is long past, which forces the refresh path. The
        // access token "stale" must then be replaced.
        prefs().edit().putString("serviceHost", TestSupport.serverUrl()).putString("accessToken", "stale")
                .putString("refreshToken", oldRefresh).putLong("expiresOn", 1000).commit();

        assertEquals(MainActivity.class, routeFromSplash());
        assertNotEquals("stale", prefs().getString("accessToken", null));
        assertNotEquals(oldRefresh, prefs().getString("refreshToken", null));
        // 3000_000 ms is 50 minutes, so the refreshed expiry must lie at least that far ahead of
        // now.
        assertTrue(prefs().getLong("expiresOn", 0) > System.currentTimeMillis() + 3000_000);
        // The refresh must also store the user record, which is checked only by the email it
        // contains.
        assertTrue(prefs().getString("user", "").contains(TestSupport.EMAIL));
    }

    @Test
    public void splashWithRefusedRefreshOpensLogin() throws Exception {
        // The server does not know the refresh token "unknown", so the refresh fails. The test
        // expects the login screen in that case rather than an error page.
        prefs().edit().putString("serviceHost", TestSupport.serverUrl()).putString("accessToken", "stale")
                .putString("refreshToken", "unknown").putLong("expiresOn", 1000).commit();

        assertEquals(LoginActivity.class, routeFromSplash());
    }

    @Test
    public void splashWithoutRefreshTokenOpensLogin() throws Exception {
        // There is an access token but no refresh token and no expiresOn, so the splash cannot
        // renew and must send the user to log in.
        prefs().edit().putString("serviceHost", TestSupport.serverUrl()).putString("accessToken", "stale").commit();

        assertEquals(LoginActivity.class, routeFromSplash());
    }

    @Test
    public void splashShowsTheErrorPageWhenTheHostDoesNotAnswerWhileTheAppIsAway() throws Exception {
        // The token is unexpired, as in the first test, so the only difference from the route to
        // main is a host that does not answer.
        prefs().edit().putString("serviceHost", TestSupport.deadUrl()).putString("accessToken", "any")
                .putLong("expiresOn", System.currentTimeMillis() + 600_000).commit();
        // A controller is kept, unlike with setupActivity, so the test can drive pause, stop,
        // restart and resume itself.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The user leaves the app before the answer comes.
        controller.pause().saveInstanceState(new Bundle()).stop();

        // After onSaveInstanceState, a plain FragmentTransaction.commit throws. This checks that
        // the error page is still shown when the failure arrives while the app is away.
        waitFor("the error page", () -> splash.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ErrorFullPageDialogFragment);
        controller.restart().resume();
        // Coming back must not start another screen, so the error page stays the only outcome.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Back must remove the error page from the content container. Idling runs the queued
        // fragment work before the check.
        splash.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(splash.getSupportFragmentManager().findFragmentById(android.R.id.content));
    }

    /**
     * Creates the splash with whatever the test stored, then advances the main-looper clock three
     * seconds so the splash delay passes, then waits for a started activity. The wait uses
     * peekNextStartedActivity, which leaves the intent queued so that getNextStartedActivity can
     * still take it for the returned class. The splash must also be finishing, so Back cannot
     * return to it.
     */
    private static Class<?> routeFromSplash() throws ClassNotFoundException {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor("the next screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        assertTrue(splash.isFinishing());
        return Class.forName(shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- HostSetupActivity ----

    @Test
    public void hostSetupRefusesABlankOrBareHostWithoutARequest() {
        // A host made only of spaces must be refused before any client is built, so retrofit stays
        // null.
        HostSetupActivity setup = Robolectric.setupActivity(HostSetupActivity.class);
        TextView message = setup.findViewById(R.id.setupErrorMessage);
        ((TextView) setup.findViewById(R.id.hostIPText)).setText("   ");
        setup.findViewById(R.id.setupSubmitButton).performClick();

        assertEquals(View.VISIBLE, message.getVisibility());
        assertNull(HostSetupActivity.retrofit);

        // The message is hidden again so that the next VISIBLE check can only come from the second
        // click.
        message.setVisibility(View.GONE);
        ((TextView) setup.findViewById(R.id.hostIPText)).setText("127.0.0.1:8080");
        setup.findViewById(R.id.setupSubmitButton).performClick();

        assertEquals(View.VISIBLE, message.getVisibility());
        assertNull(HostSetupActivity.retrofit);
        assertNull(shadowOf(setup).getNextStartedActivity());
        assertNull(prefs().getString("serviceHost", null));
    }

    @Test
    public void hostSetupStoresAnAnsweringHostAndOpensLogin() throws Exception {
        // The full serverUrl is typed in. On success it must be stored unchanged under
        // serviceHost, the key the splash reads.
        HostSetupActivity setup = Robolectric.setupActivity(HostSetupActivity.class);
        ((TextView) setup.findViewById(R.id.hostIPText)).setText(TestSupport.serverUrl());
        setup.findViewById(R.id.setupSubmitButton).performClick();

        waitFor("the login screen", () -> shadowOf(setup).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertEquals(TestSupport.serverUrl(), prefs().getString("serviceHost", null));
    }

    @Test
    public void hostSetupSaysAHostThatDoesNotAnswerIsNotReachable() throws Exception {
        // With the dead host, the message must come to contain "not reachable" and no host may be
        // stored, so a later launch still begins at setup.
        HostSetupActivity setup = Robolectric.setupActivity(HostSetupActivity.class);
        ((TextView) setup.findViewById(R.id.hostIPText)).setText(TestSupport.deadUrl());
        setup.findViewById(R.id.setupSubmitButton).performClick();

        TextView message = setup.findViewById(R.id.setupErrorMessage);
        waitFor("the error text", () -> message.getText().toString().contains("not reachable"));
        assertEquals(View.VISIBLE, message.getVisibility());
        assertNull(prefs().getString("serviceHost", null));
    }

    // ---- LoginActivity ----

    @Test
    public void loginChecksItsFieldsBeforeSending() {
        // An empty email is tried first, then an email with no @. Each must set its own message on
        // loginErrorText and start nothing.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        TextView error = login.findViewById(R.id.loginErrorText);

        typeCredentials(login, "", "secret");
        assertEquals("You must enter values for both Email and Password.", error.getText().toString());

        typeCredentials(login, "operator.example.com", "secret");
        assertEquals("Email is not a proper Email Format.", error.getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void loginWithGoodCredentialsStoresTokensAndUserAndOpensMain() throws Exception {
        // Login reads the host from preferences, so the host is stored before the activity is
        // created.
        prefs().edit().putString("serviceHost", TestSupport.serverUrl()).commit();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        typeCredentials(login, TestSupport.EMAIL, TestSupport.PASSWORD);

        waitFor("the main menu", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(prefs().getString("accessToken", null) != null);
        assertTrue(prefs().getString("refreshToken", null) != null);
        // As after a refresh, the expiry must be at least 50 minutes ahead, and the user record
        // must carry the signed-in email.
        assertTrue(prefs().getLong("expiresOn", 0) > System.currentTimeMillis() + 3000_000);
        assertTrue(prefs().getString("user", "").contains(TestSupport.EMAIL));
    }

    @Test
    public void loginWithAWrongPasswordSaysSoAndStoresNothing() throws Exception {
        prefs().edit().putString("serviceHost", TestSupport.serverUrl()).commit();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        TextView error = login.findViewById(R.id.loginErrorText);
        typeCredentials(login, TestSupport.EMAIL, "wrong");

        // The error text only becomes visible once the server has answered. After that, no token
        // may be stored and no fragment may cover the content, so the failure is shown inline
        // rather than as an error page.
        waitFor("the error text", () -> error.getVisibility() == View.VISIBLE);
        assertEquals("The Email or Password is not correct.", error.getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(prefs().getString("accessToken", null));
        assertNull(login.getSupportFragmentManager().findFragmentById(android.R.id.content));
    }

    /**
     * Sets both fields and clicks login. Each call replaces the earlier text, so a second call in
     * the same test does not append.
     */
    private static void typeCredentials(Activity login, String email, String password) {
        ((TextView) login.findViewById(R.id.loginEmailText)).setText(email);
        ((TextView) login.findViewById(R.id.loginPasswordText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }
}
