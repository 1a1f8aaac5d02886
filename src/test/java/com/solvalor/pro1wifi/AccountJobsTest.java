/*
 * Robolectric tests that drive MainActivity through saved-credential and typed sign-in, the web
 * panel, logout, log export and password reset, with the portal server started by Harness
 * answering each request. Every test begins with Harness.freshStart, so process-wide statics from
 * an earlier test do not carry over. Tests that need answers the portal does not give swap in
 * their own handler through Harness.withPortalAnswering. The last two tests call the API methods
 * directly to check how they treat refusals, empty bodies, missing fields and server errors.
 */
package com.solvalor.pro1wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import dataTypes.Premise;
import dataTypes.URLs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import networkServices.API;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** J2–J8 against the portal replacement, and the API branches they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Prefix of the panel URL after a sign-in; the tests expect the user name and then the
     * portal's authentication token to follow it, separated by a slash.
     */
    private static final String AUTOLOGIN = "http://127.0.0.3/pro1/engagement/#autologin/";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // freshStart first waits for the previous test's background tasks, so a sign-in still
        // running from the last test cannot finish inside this one.
        Harness.freshStart();
    }

    private void start(Intent intent) {
        // setup() runs the activity through create, start and resume; screens that open later,
        // after a background task answers, still need waitForScreen.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    private static SharedPreferences prefs() {
        return Application.getPreferences();
    }

    private WebView webPanel() {
        // Waits up to ten seconds for the WebFragment to be the resumed screen, since the panel
        // opens only after the sign-in task has answered.
        return Harness.waitForScreen(activity, WebFragment.class, 10000).getView().findViewById(R.id.fragment_wv);
    }

    private static String loaded(WebView wv) {
        // The shadow records the last URL passed to loadUrl, including javascript: URLs, so it
        // shows both page loads and script calls made on the WebView.
        return shadowOf(wv).getLastLoadedUrl();
    }

    @Test
    public void savedCredentialsSignInAndOpenTheAutologinPanel() {
        Harness.saveCredentials("pat@home.example", "warm-house-42");
        start(null);
        String url = loaded(webPanel());
        // The saved-credentials path signs in without any input; the test accepts any 32 lowercase
        // hex characters as the token, and the first name from the portal must be stored in
        // preferences.
        assertTrue(url, url.matches("\\Q" + AUTOLOGIN + "pat@home.example/\\E[0-9a-f]{32}"));
        assertEquals("Pat", prefs().getString("firstName", null));
    }

    @Test
    public void savedCredentialsThePortalRefusesLeadToSignIn() {
        // A refused saved password must not lose the user name: the sign-in screen comes up with
        // it already filled in.
        Harness.saveCredentials("pat@home.example", "wrong");
        start(null);
        SignInFragment signIn = Harness.waitForScreen(activity, SignInFragment.class, 10000);
        assertEquals("pat@home.example", ((EditText) signIn.getView().findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void tipFromANotificationOpensTheTipsPageAfterAutologin() {
        Harness.saveCredentials("pat@home.example", "warm-house-42");
        // The tip_id extra changes where the panel ends: after autologin the WebView's last load
        // is the tips page with that id, not the autologin URL.
        start(new Intent().putExtra("tip_id", "77"));
        assertEquals("http://127.0.0.3/pro1/engagement#tips/77", loaded(webPanel()));
    }

    /**
     * Both login-screen buttons lead to the sign-in screen; the button passed in decides what a
     * successful sign-in opens next, as signInWhenAddingAThermostatOpensTheSearch shows.
     */
    private SignInFragment signInScreen(int button) {
        start(null);
        Harness.waitForScreen(activity, LoginFragment.class, 5000).getView().findViewById(button).performClick();
        return Harness.waitForScreen(activity, SignInFragment.class, 5000);
    }

    private static void type(SignInFragment f, String user, String password) {
        ((EditText) f.getView().findViewById(R.id.username)).setText(user);
        ((EditText) f.getView().findViewById(R.id.password)).setText(password);
    }

    @Test
    public void signInSavesCredentialsAndOpensThePanelOrRefuses() {
        SignInFragment signIn = signInScreen(R.id.fragment_login_SubmitButton);
        type(signIn, "pat@home.example", "nope");
        signIn.getView().findViewById(R.id.signIn).performClick();
        // Even a refused sign-in stores what was typed: after the refusal dialog, the password
        // preference holds the rejected password.
        assertEquals(Harness.string(R.string.error_bad_username_password), Harness.waitForDialog(10000));
        assertEquals("nope", prefs().getString("password", null));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // The user name is typed with a space on each side; the saved name and the autologin URL
        // both hold it without them, so the sign-in trims it.
        type(signIn, " pat@home.example ", "warm-house-42");
        signIn.getView().findViewById(R.id.signIn).performClick();
        assertTrue(loaded(webPanel()).startsWith(AUTOLOGIN + "pat@home.example/"));
        assertEquals("pat@home.example", prefs().getString("userName", null));
        assertEquals("warm-house-42", prefs().getString("password", null));

        // Going back from the panel reopens the sign-in screen, with the password field refilled
        // from the saved preference.
        activity.getFragmentManager().popBackStack();
        signIn = Harness.waitForScreen(activity, SignInFragment.class, 5000);
        assertEquals("warm-house-42", ((EditText) signIn.getView().findViewById(R.id.password)).getText().toString());
    }

    /** Lets the sign-in's background task finish and its result reach the main thread. */
    private static void signInEnded() {
        // tasksEnded waits for the AsyncTask pool to drain; the idle afterwards runs the result
        // callback the task posted to the main looper.
        Harness.tasksEnded("the sign-in", 10000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void signInEndingAfterTheScreenOrTheAppWasLeftIsDroppedOrShownOnReturn() throws Exception {
        SignInFragment refused = signInScreen(R.id.fragment_login_SubmitButton);
        type(refused, "pat@home.example", "nope");
        CountDownLatch left = new CountDownLatch(1);
        // replyWhenOpen holds the 401 until the latch opens, so the screen is popped while the
        // request is still pending and the refusal arrives with no sign-in screen to show it on.
        Harness.withPortalAnswering(ex -> Harness.replyWhenOpen(left, ex, 401, "{}"), () -> {
            refused.getView().findViewById(R.id.signIn).performClick();
            activity.getFragmentManager().popBackStack();
            Harness.waitFor("the screen left", 5000, () -> !refused.isAdded());
            left.countDown();
            signInEnded();
        });
        // No dialog at all: a refusal that arrives after its screen was left is dropped, not shown
        // over another screen.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Harness.waitForScreen(activity, LoginFragment.class, 5000).getView()
                .findViewById(R.id.fragment_login_SubmitButton).performClick();
        SignInFragment signIn = Harness.waitForScreen(activity, SignInFragment.class, 5000);
        type(signIn, "pat@home.example", "warm-house-42");
        CountDownLatch away = new CountDownLatch(1);
        // This time the success arrives while the activity is paused and stopped with its state
        // saved, when fragment transactions cannot be committed; the panel is expected only after
        // restart and resume.
        Harness.withPortalAnswering(ex -> Harness.replyWhenOpen(away, ex, 200,
                "{\"portal_user\":{\"authentication_token\":\"t1\",\"first_name\":\"Pat\",\"last_name\":\"Lee\"}}"), () -> {
            signIn.getView().findViewById(R.id.signIn).performClick();
            controller.pause().saveInstanceState(new android.os.Bundle()).stop();
            away.countDown();
            signInEnded();
        });
        controller.restart().resume();
        // The exact token from the delayed reply, t1, follows the user name, so the late result
        // was kept and used once the activity came back.
        assertEquals(AUTOLOGIN + "pat@home.example/t1", loaded(webPanel()));
    }

    @Test
    public void signInWhenAddingAThermostatOpensTheSearch() {
        SignInFragment signIn = signInScreen(R.id.fragment_login_NewUserButton);
        type(signIn, "pat@home.example", "warm-house-42");
        signIn.getView().findViewById(R.id.signIn).performClick();
        // After the new-user button, a successful sign-in opens the thermostat search instead of
        // the web panel.
        Harness.waitForScreen(activity, ThermoFragment.class, 10000);
    }

    @Test
    public void forgotPasswordAsksThePortalToReset() {
        SignInFragment signIn = signInScreen(R.id.fragment_login_SubmitButton);
        View forgot = signIn.getView().findViewById(R.id.forgot);
        // With the user name empty, the bad-user-name dialog appears within two seconds.
        forgot.performClick();
        assertEquals(Harness.string(R.string.error_bad_username), Harness.waitForDialog(2000));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // An address the portal does not know gives the reset-failed dialog and a known one the
        // reset-sent message; the password field is empty in both cases.
        type(signIn, "nobody@home.example", "");
        forgot.performClick();
        assertEquals(Harness.string(R.string.error_password_reset_failed), Harness.waitForDialog(10000));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        type(signIn, "sam@home.example", "");
        forgot.performClick();
        assertEquals(Harness.string(R.string.reset_password_messgae), Harness.waitForDialog(10000));
    }

    /** Autologin to the panel, then its flip button back to a login screen. */
    private LoginFragment flipBackToLogin() {
        Harness.saveCredentials("pat@home.example", "warm-house-42");
        start(null);
        WebView wv = webPanel();
        // The flip button's first effect on the WebView is a javascript: call to
        // window.HtmlViewer.showHTML; only after that is the login screen awaited.
        Harness.current(activity).getView().findViewById(R.id.webviewFlipButton).performClick();
        assertTrue(loaded(wv).startsWith("javascript:window.HtmlViewer.showHTML("));
        return Harness.waitForScreen(activity, LoginFragment.class, 5000);
    }

    @Test
    public void logoutAsksThenRemovesTheSavedCredentials() {
        // The logout link is visible while credentials are saved; after the positive answer both
        // preferences are removed and the link is hidden.
        View link = flipBackToLogin().getView().findViewById(R.id.logoutLink);
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's handler runs through the main looper, so this wait idles it until the
        // dialog closes before the preferences are checked.
        Harness.waitFor("the dialog's answer", 2000, () -> !dialog.isShowing());

        assertFalse(prefs().contains("userName"));
        assertFalse(prefs().contains("password"));
        assertEquals(View.GONE, link.getVisibility());
    }

    @Test
    public void versionTextSendsTheLogWithThePasswordMasked() throws Exception {
        start(null);
        // The logged line carries the real import password; the exported attachment must show it
        // as asterisks and never in clear.
        AppDelegate.myLog("import account password " + URLs.getInstance().getPassword());
        Harness.waitForScreen(activity, LoginFragment.class, 5000).getView().findViewById(R.id.versionText).performClick();

        // Tapping the version text starts an ACTION_SEND intent whose EXTRA_STREAM points at a
        // file holding the log.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        String log = new String(Files.readAllBytes(new File(attached.getPath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("creating LoginFragment"));
        assertTrue(log.contains("import account password ***********"));
        assertFalse(log.contains(URLs.getInstance().getPassword()));
    }

    @Test
    public void logIsCutByItsFirstMegabytePastFiveMegabytes() throws Exception {
        start(null);
        File log = activity.getFileStreamPath("logFile.log");
        // Writes 5 × 1024 lines of 1023 bytes plus a newline, exactly 5 MiB (5,242,880 bytes), on
        // top of what the start already logged.
        byte[] line = new byte[1023];
        java.util.Arrays.fill(line, (byte) 'x');
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(log, true)) {
            for (int i = 0; i < 5 * 1024; i++) {
                out.write(line);
                out.write('\n');
            }
        }
        AppDelegate.myLog("after the cut");
        // Dropping the first megabyte leaves about 4 MiB (4,194,304 bytes) plus the new entry, so
        // the bound of 4 MiB + 2048 bytes fails if no cut happened.
        assertTrue("" + log.length(), log.length() < 4 * 1024 * 1024 + 2048);
        // The new entry is written after the cut and ends with "-- after the cut" and a newline.
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("-- after the cut\n"));
    }

    @Test
    public void webPanelHandsThePushIdOnceRetriesErrorsAndRegistersItsInterfaces() {
        Harness.saveCredentials("pat@home.example", "warm-house-42");
        start(null);
        WebView wv = webPanel();
        String pushKey = Harness.string(R.string.gcm_registration_id);
        // The push registration id is stored in the background; the test waits until it is in
        // preferences so onPageFinished has an id to hand over.
        Harness.waitFor("the push id", 5000, () -> !prefs().getString(pushKey, "").isEmpty());
        String pageUrl = loaded(wv);
        ShadowWebView page = shadowOf(wv);

        // The first onPageFinished calls cep.app.pushTokenUpdated() and sets the registered flag;
        // after about:blank, a second onPageFinished must load nothing more.
        page.getWebViewClient().onPageFinished(wv, pageUrl);
        assertEquals("javascript:cep.app.pushTokenUpdated()", loaded(wv));
        assertTrue(prefs().getBoolean(Harness.string(R.string.gcm_registered), false));
        wv.loadUrl("about:blank");
        page.getWebViewClient().onPageFinished(wv, pageUrl);
        assertEquals("the push id goes to the page once", "about:blank", loaded(wv));

        assertNotNull(page.getJavascriptInterface("HtmlViewer"));
        ((WebFragment.AndroidPushNotificationsJsInterface) page.getJavascriptInterface("AndroidPushNotificationsJsInterface"))
                .setNotificationPreference(true);
        assertTrue(prefs().getBoolean(Harness.string(R.string.gcm_enabled), false));

        // A load error brings up a dialog whose positive button reloads the failing URL;
        // about:blank is loaded first so the retry shows as a change in the last URL.
        page.getWebViewClient().onReceivedError(wv, -2, "host lookup", pageUrl);
        Harness.waitForDialog(2000);
        wv.loadUrl("about:blank");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.waitFor("the retry", 2000, () -> pageUrl.equals(loaded(wv)));
    }

    @Test
    public void checkLoginRefusesErrorsEmptyBodiesAndMissingFields() throws Exception {
        // A wrong password against the portal gives null.
        assertNull(API.checkLogin("pat@home.example", "wrong"));
        // Each body lacks something: empty, a user without last_name, and an object without
        // portal_user; every one must give null even with status 200.
        String[] bodies = {"", "{\"portal_user\":{\"authentication_token\":\"t\",\"first_name\":\"P\"}}", "{}"};
        for (String body : bodies) {
            Harness.withPortalAnswering(ex -> Harness.reply(ex, 200, body),
                    () -> assertNull(body, API.checkLogin("pat@home.example", "warm-house-42")));
        }
        // A 302 is a refusal too, whatever its body.
        Harness.withPortalAnswering(ex -> Harness.reply(ex, 302, "{\"portal_user\":{}}"),
                () -> assertNull(API.checkLogin("pat@home.example", "warm-house-42")));
        // None of the refused answers may leave a first name in preferences.
        assertNull(prefs().getString("firstName", null));
        // With the portal back, the correct password succeeds and the last name stored comes from
        // the portal's record.
        assertNotNull(API.checkLogin("pat@home.example", "warm-house-42"));
        assertEquals("Rivera", prefs().getString("lastName", null));
    }

    @Test
    public void listPremisesRetriesSixTimesInAll() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // The first five calls get 503 and the sixth 200, so listPremises must try six times to
        // return the single premise.
        Harness.withPortalAnswering(ex -> Harness.reply(ex, calls.incrementAndGet() < 6 ? 503 : 200,
                "[{\"premise_id\":\"P-9\",\"account_number\":\"A-9\",\"address\":\"1 Main St\"}]"), () -> {
            List<Premise> premises = API.listPremises("pat@home.example", "warm-house-42");
            assertEquals(1, premises.size());
            assertEquals("P-9", premises.get(0).getPremise_id());
        });
        // An empty 200 body is retried as well: the handler counts six calls in all, and the
        // result is an empty list rather than null.
        calls.set(0);
        Harness.withPortalAnswering(ex -> {
            calls.incrementAndGet();
            Harness.reply(ex, 200, "");
        }, () -> assertTrue(API.listPremises("pat@home.example", "warm-house-42").isEmpty()));
        assertEquals(6, calls.get());
        // Against the portal itself this account has two premises.
        assertEquals(2, API.listPremises("pat@home.example", "warm-house-42").size());
    }
}
