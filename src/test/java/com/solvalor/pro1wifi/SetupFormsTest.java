/*
 * Drives MainActivity under Robolectric from its first screen through sign-in, the new-user
 * details and the mailing address, reading what the screens save from
 * Application.getPreferences(). Each test builds a new activity with start(), after
 * Harness.freshStart() has run in setUp. openSignIn and openMailingAddress walk the screens in the
 * same order a user would, so later tests can begin at a deeper screen. The activity's controller
 * is kept so tests can take the activity through pause, stop, restart and resume.
 */
package com.solvalor.pro1wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J1 start, J4's empty-field dialog, J9 new user details and J10 mailing address. */
@RunWith(RobolectricTestRunner.class)
public class SetupFormsTest {
    /**
     * Kept so tests can drive the activity's lifecycle, not only read the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, ahead of any activity being built.
        Harness.freshStart();
    }

    private void start() {
        // setup() takes the activity through create, start and resume, so its first screen can be
        // waited for.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private SharedPreferences prefs() {
        return Application.getPreferences();
    }

    @Test
    public void startShowsLoginWithVersionForgetsOldStatsAndStoresPushId() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration home = new WifiConfiguration();
        // WifiConfiguration holds SSIDs in double quotes, as they are compared below.
        home.SSID = "\"HomeNet\"";
        WifiConfiguration stat = new WifiConfiguration();
        stat.SSID = "\"tstat-9F3C\"";
        wifi.addNetwork(home);
        // One ordinary and one thermostat network are saved, so the check at the end shows which
        // kind startup removes.
        wifi.addNetwork(stat);

        start();
        LoginFragment login = Harness.waitForScreen(activity, LoginFragment.class, 5000);
        assertEquals("Version: 1.0", ((TextView) login.getView().findViewById(R.id.versionText)).getText().toString());
        // The push id is stored after startup rather than during it, so the test waits before
        // reading it.
        Harness.waitFor("the push id", 5000,
                () -> !prefs().getString(Harness.string(R.string.gcm_registration_id), "").isEmpty());

        assertTrue(prefs().getString(Harness.string(R.string.gcm_registration_id), "").contains("com.solvalor.pro1wifi"));
        assertEquals(1, prefs().getInt(Harness.string(R.string.gcm_app_version), -1));
        // Only HomeNet is still saved: startup dropped the thermostat's network.
        assertEquals(1, wifi.getConfiguredNetworks().size());
        assertEquals("\"HomeNet\"", wifi.getConfiguredNetworks().get(0).SSID);
    }

    /**
     * From the login screen, its submit button opens the sign-in screen.
     */
    private SignInFragment openSignIn() {
        start();
        Harness.waitForScreen(activity, LoginFragment.class, 5000).getView()
                .findViewById(R.id.fragment_login_SubmitButton).performClick();
        return Harness.waitForScreen(activity, SignInFragment.class, 5000);
    }

    @Test
    public void signInWithAnEmptyFieldShowsTheRequiredFieldsDialog() {
        SignInFragment signIn = openSignIn();
        ((EditText) signIn.getView().findViewById(R.id.username)).setText("pat@home.example");
        // Only the username is filled, so the empty password must raise the dialog.
        signIn.getView().findViewById(R.id.signIn).performClick();

        assertEquals(Harness.string(R.string.error_missing_username_password), Harness.waitForDialog(2000));
        // Nothing is saved when a field is empty.
        assertFalse(prefs().contains("userName"));
    }

    /**
     * Goes from sign-up through the user details to the address screen, checking on the way when
     * Next may be shown.
     */
    private AddressFragment openMailingAddress() {
        SignInFragment signIn = openSignIn();
        signIn.getView().findViewById(R.id.signUp).performClick();
        View v = Harness.waitForScreen(activity, UserinfoFragment.class, 5000).getView();
        View next = v.findViewById(R.id.fragment_userinfo_mAddressButton);
        ((EditText) v.findViewById(R.id.fragment_userinfo_fname)).setText(" Ann ");
        ((EditText) v.findViewById(R.id.fragment_userinfo_lname)).setText("Lee");
        ((EditText) v.findViewById(R.id.fragment_userinfo_email)).setText("ann@home.example");
        // All three fields are filled, but Next stays hidden until the privacy box is checked.
        assertEquals(View.INVISIBLE, next.getVisibility());
        v.findViewById(R.id.privacyCheckBox).performClick();
        assertTrue(((CheckBox) v.findViewById(R.id.privacyCheckBox)).isChecked());
        assertEquals(View.VISIBLE, next.getVisibility());
        ((EditText) v.findViewById(R.id.fragment_userinfo_email)).setText("  ");
        assertEquals(View.INVISIBLE, next.getVisibility());
        ((EditText) v.findViewById(R.id.fragment_userinfo_email)).setText("ann@home.example");

        next.performClick();
        AddressFragment address = Harness.waitForScreen(activity, AddressFragment.class, 5000);
        // The first name typed as " Ann " is saved trimmed.
        assertEquals("Ann", prefs().getString("firstName", null));
        assertEquals("Lee", prefs().getString("lastName", null));
        assertEquals("ann@home.example", prefs().getString("email", null));
        return address;
    }

    @Test
    public void userDetailsNextNeedsEveryFieldAndTheBoxThenOpensTheMailingAddress() {
        AddressFragment address = openMailingAddress();
        // The title tells that this address screen is in its mailing-address role.
        assertEquals("Mailing Address",
                ((TextView) address.getView().findViewById(R.id.fragment_address_textview)).getText().toString());
    }

    @Test
    public void privacyButtonOpensThePolicyPageAndWhatWasTypedStays() {
        SignInFragment signIn = openSignIn();
        signIn.getView().findViewById(R.id.signUp).performClick();
        View v = Harness.waitForScreen(activity, UserinfoFragment.class, 5000).getView();
        ((EditText) v.findViewById(R.id.fragment_userinfo_fname)).setText("Ann");
        v.findViewById(R.id.privacyButton).performClick();
        // getNextStartedActivity returns the Intent the click started.
        android.content.Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://vendor.example/wifi-privacy-policy", started.getStringExtra("url"));
        // the policy page covers the app, then Back closes it
        controller.pause().stop();
        controller.restart().resume();
        assertEquals("Ann", ((EditText) v.findViewById(R.id.fragment_userinfo_fname)).getText().toString());
    }

    @Test
    public void mailingAddressRejectsABadZipThenSavesTheBillingAddressAndOpensTheSearch() {
        View v = openMailingAddress().getView();
        View next = v.findViewById(R.id.fragment_address_thermoButton);
        ((EditText) v.findViewById(R.id.fragment_address_street1)).setText("12 Elm Street");
        ((EditText) v.findViewById(R.id.fragment_address_city)).setText("Springfield");
        ((EditText) v.findViewById(R.id.fragment_address_state)).setText("IL");
        // Street, city and state are filled but the ZIP is empty, so Next is hidden; the second
        // street line is not required.
        assertEquals(View.INVISIBLE, next.getVisibility());
        ((EditText) v.findViewById(R.id.fragment_address_zip)).setText("6270");
        // Four digits are enough to show Next, so visibility only needs a non-empty ZIP and the
        // format is checked on the click.
        assertEquals(View.VISIBLE, next.getVisibility());

        next.performClick();
        assertEquals(Harness.string(R.string.error_invalid_zip), Harness.waitForDialog(2000));
        // A refused ZIP saves no part of the address.
        assertFalse(prefs().contains("billingzip"));

        ((EditText) v.findViewById(R.id.fragment_address_zip)).setText(" 62704 ");
        next.performClick();
        Harness.waitForScreen(activity, ThermoFragment.class, 5000);
        assertEquals("12 Elm Street", prefs().getString("billingstreet1", null));
        // The untouched second street line is saved as an empty string, not left out.
        assertEquals("", prefs().getString("billingstreet2", null));
        assertEquals("Springfield", prefs().getString("billingcity", null));
        assertEquals("IL", prefs().getString("billingstate", null));
        assertEquals("62704", prefs().getString("billingzip", null));
    }
}
