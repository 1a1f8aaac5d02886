/*
 * Robolectric tests of registering the thermostat found earlier: picking an existing premise,
 * choosing Other or a new premise, and sending a new address for a new user, each checked on
 * screen and in the accounts the portal server records. setUp fills statInfo as the thermostat
 * search and details would, with names holding an apostrophe, angle brackets, an ampersand and a
 * dollar sign. Tests that need a refusal set the serial number empty, and the last two tests call
 * registerStat directly for its response parsing and hashing.
 */
package com.solvalor.pro1wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import dataTypes.Address;
import dataTypes.RegistrationPayload;
import dataTypes.UserInfo;
import dataTypes.statInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import networkServices.registerStat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** J14 premises and J15 a new address, against the portal replacement's device import. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Harness.freshStart();
        // What the thermostat search and details left in statInfo.
        statInfo s = statInfo.getInstance();
        s.uuid = "TS-00A1B2C3";
        s.model = "T855W";
        // The installer and thermostat names hold &, $, a typographic apostrophe and angle
        // brackets, which the request must carry unchanged; the first test reads them back from
        // the device the portal stored.
        s.installerName = "Comfort Heating & Air $49";
        s.installerPhone = "555-0142";
        s.statName = "Ewa’s hall <upstairs>";
        s.frontPanelCode = "4821";
    }

    @After
    public void leave() {
        // hashItIsTheJavaStringHashWithoutSpaces never starts the activity, so controller stays
        // null there and nothing is torn down.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Waiting for the login screen lets later screens be pushed on top of it instead of racing
        // the activity's own first transaction.
        Harness.waitForScreen(activity, LoginFragment.class, 10000);
    }

    private View premises() {
        Harness.saveCredentials("pat@home.example", "warm-house-42");
        // The premises screen is opened directly, so credentials and the flipped-to-control flag
        // are set before the activity starts, and the screen gets empty arguments.
        Application.setHasFlippedToControl(true);
        start();
        PremisesFragment screen = new PremisesFragment();
        screen.setArguments(new Bundle());
        Harness.show(activity, screen);
        View v = Harness.waitForScreen(activity, PremisesFragment.class, 5000).getView();
        ListView list = v.findViewById(R.id.premiseList);
        // The adapter is set only once the premises have arrived, so a non-null adapter means the
        // list is loaded.
        Harness.waitFor("the premises", 10000, () -> list.getAdapter() != null);
        return v;
    }

    private static String rowText(ListView list, int position) {
        // Builds a fresh row through the adapter with no recycled view and reads the text it would
        // show.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    private static void click(ListView list, int position) {
        // performItemClick fires the list's item listener directly, with the position also passed
        // as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void pickingAPremiseRegistersTheThermostatThereAndOpensThePanel() throws Exception {
        ListView list = premises().findViewById(R.id.premiseList);
        // The account's two premises come from the portal; the third row, Other, is added by the
        // screen.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("12 Elm Street, Springfield, IL 62704", rowText(list, 0));
        assertEquals("Other", rowText(list, 2));

        click(list, 0);
        View web = Harness.waitForScreen(activity, WebFragment.class, 30000).getView().findViewById(R.id.fragment_wv);
        String url = ((ShadowWebView) shadowOf((android.webkit.WebView) web)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.3/pro1/engagement/#autologin/pat@home.example/"));

        // The first premise's first device must carry the serial number, the display name, the
        // front panel code as xmpp_password and the installer name from statInfo, special
        // characters intact.
        JSONObject device = Harness.portal.account("pat@home.example").getJSONArray("premises").getJSONObject(0)
                .getJSONArray("devices").getJSONObject(0);
        assertEquals("TS-00A1B2C3", device.getString("serial_number"));
        assertEquals("Ewa’s hall <upstairs>", device.getString("device_display_name"));
        assertEquals("4821", device.getString("xmpp_password"));
        assertEquals("Comfort Heating & Air $49", device.getString("contractor_name"));
        // Fails if any Android log message holds the request's xmpp_password tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("<xmpp_password>"));
        }
    }

    @Test
    public void aRefusedRegistrationShowsThePortalsMessageAndResetLeadsToLogin() throws Exception {
        // An empty serial number makes the portal refuse the import with a "no serial number"
        // status.
        statInfo.getInstance().uuid = "";
        View v = premises();
        click(v.findViewById(R.id.premiseList), 1);
        TextView error = v.findViewById(R.id.errorText);
        // On refusal the screen hides the list, shows the portal's status text, and the second
        // premise in the portal gains no device.
        Harness.waitFor("the error", 30000, () -> error.getVisibility() == View.VISIBLE);
        assertTrue(error.getText().toString().contains("no serial number"));
        assertEquals(View.GONE, v.findViewById(R.id.premiseList).getVisibility());
        assertEquals(0, Harness.portal.account("pat@home.example").getJSONArray("premises").getJSONObject(1)
                .getJSONArray("devices").length());

        // The reset button leads back to the login screen.
        v.findViewById(R.id.resetButton).performClick();
        Harness.waitForScreen(activity, LoginFragment.class, 5000);
    }

    @Test
    public void otherAndNewPremiseOpenTheThermostatLocation() {
        View v = premises();
        ListView list = v.findViewById(R.id.premiseList);
        // Row 2, Other, and the new-premise button both open the address screen in thermostat
        // mode, its button labelled Register Thermostat.
        click(list, 2);
        AddressFragment location = Harness.waitForScreen(activity, AddressFragment.class, 5000);
        assertEquals("Register Thermostat", ((TextView) location.getView().findViewById(R.id.fragment_address_thermoButton)).getText().toString());
        activity.getFragmentManager().popBackStack();
        Harness.waitForScreen(activity, PremisesFragment.class, 5000).getView().findViewById(R.id.new_premise_button).performClick();
        Harness.waitForScreen(activity, AddressFragment.class, 5000);
    }

    /** The thermostat location screen of a new user, as the way back to the home network opens it. */
    private View newUserLocation() {
        // The new user's names and billing address go into preferences and the same address into
        // statInfo.location, as earlier screens leave them; the last name holds a typographic
        // apostrophe and an ampersand.
        RuntimeEnvironment.getApplication().getSharedPreferences("pro1", Context.MODE_PRIVATE).edit()
                .putString("firstName", "Ann").putString("lastName", "O’Neil & Co").putString("email", "ann@home.example")
                .putString("billingstreet1", "9 Oak Ave").putString("billingstreet2", "")
                .putString("billingcity", "Dayton").putString("billingstate", "OH").putString("billingzip", "45402")
                .commit();
        Address location = statInfo.getInstance().location;
        location.street1 = "9 Oak Ave";
        location.street2 = "";
        location.city = "Dayton";
        location.state = "OH";
        location.zip = "45402";
        start();
        AddressFragment screen = new AddressFragment();
        Bundle args = new Bundle();
        // addressType thermostat with isNewUser true selects the new-user registration; the city
        // check confirms the screen filled in the stored location.
        args.putString("addressType", "thermostat");
        args.putBoolean("isNewUser", true);
        screen.setArguments(args);
        Harness.show(activity, screen);
        View v = Harness.waitForScreen(activity, AddressFragment.class, 5000).getView();
        assertEquals("Dayton", ((EditText) v.findViewById(R.id.fragment_address_city)).getText().toString());
        return v;
    }

    @Test
    public void registeringANewAddressCreatesTheAccountAndOpensThePanel() throws Exception {
        View v = newUserLocation();
        v.findViewById(R.id.fragment_address_thermoButton).performClick();
        // Creating the account, the premise and the device takes several portal calls, hence the
        // long wait; a new user lands on the plain engagement URL with no autologin part.
        View web = Harness.waitForScreen(activity, WebFragment.class, 40000).getView().findViewById(R.id.fragment_wv);
        assertEquals("http://127.0.0.3/pro1/engagement", shadowOf((android.webkit.WebView) web).getLastLoadedUrl());

        JSONObject account = Harness.portal.account("ann@home.example");
        assertEquals("O’Neil & Co", account.getString("last_name"));
        JSONArray premises = account.getJSONArray("premises");
        assertEquals(1, premises.length());
        assertEquals("9 Oak Ave, Dayton, OH 45402", premises.getJSONObject(0).getString("address"));
        // The account number is hashIt of the e-mail alone.
        assertEquals(new registerStat().hashIt("ann@home.example"), premises.getJSONObject(0).getString("account_number"));
        // a resend of the same address gives the same premise
        assertEquals(new registerStat().hashIt("ann@home.example", UserInfo.getInstance().stat.location),
                premises.getJSONObject(0).getString("premise_id"));
        assertEquals("TS-00A1B2C3", premises.getJSONObject(0).getJSONArray("devices").getJSONObject(0).getString("serial_number"));
    }

    @Test
    public void aRefusedNewAddressShowsTheStatusAndTheErrorDialog() throws Exception {
        statInfo.getInstance().uuid = "";
        View v = newUserLocation();
        v.findViewById(R.id.fragment_address_thermoButton).performClick();
        // A refusal gives both the registration-failed dialog and the portal's status on the
        // screen, and no account is created for this user.
        assertEquals(Harness.string(R.string.registration_failed_message), Harness.waitForDialog(30000));
        TextView status = v.findViewById(R.id.statusMessage);
        Harness.waitFor("the status", 5000, () -> status.getVisibility() == View.VISIBLE);
        assertEquals("no serial number", status.getText().toString());
        assertEquals(null, Harness.portal.account("ann@home.example"));

        // A refusal that comes after the screen was left still shows the error dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // reset clears the latest dialog, so waitForDialog below sees only a dialog raised by the
        // next attempt.
        ShadowAlertDialog.reset();
        CountDownLatch left = new CountDownLatch(1);
        // The answer waits on the latch until the screen has been popped, so the refusal arrives
        // after the screen is gone.
        Harness.withPortalAnswering(ex -> Harness.replyWhenOpen(left, ex, 200,
                "<response><status>no serial number</status></response>"), () -> {
            v.findViewById(R.id.fragment_address_thermoButton).performClick();
            activity.getFragmentManager().popBackStackImmediate();
            left.countDown();
            assertEquals(Harness.string(R.string.registration_failed_message), Harness.waitForDialog(30000));
        });
    }

    @Test
    public void sendRequestReadsOkRefusalsAndServerErrors() throws Exception {
        start();
        // Collects ERROR_MESSAGE_ACTION broadcasts sent while the three requests below run.
        List<Intent> errors = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, new IntentFilter(Application.ERROR_MESSAGE_ACTION));
        registerStat rs = new registerStat();

        // Status 200 with OK as the status text maps to code 200 and message success.
        Harness.withPortalAnswering(ex -> Harness.reply(ex, 200, "<response><status>OK</status></response>"), () -> {
            RegistrationPayload ok = rs.sendRequest("<device_import/>");
            assertEquals(200, ok.getResponseCode());
            assertEquals("success", ok.getMessage());
        });
        // A 200 whose status text is anything else maps to code 400, message fatal, that text as
        // the reason, and no retry.
        Harness.withPortalAnswering(ex -> Harness.reply(ex, 200, "<response><status>Premise is closed</status></response>"), () -> {
            RegistrationPayload refused = rs.sendRequest("<device_import/>");
            assertEquals(400, refused.getResponseCode());
            assertEquals("fatal", refused.getMessage());
            assertEquals("Premise is closed", refused.getResponseReason());
            assertFalse(refused.isRetryable());
        });
        // A 500 keeps its code and is marked retryable.
        Harness.withPortalAnswering(ex -> Harness.reply(ex, 500, "<response><status>Import queue down</status></response>"), () -> {
            RegistrationPayload failed = rs.sendRequest("<device_import/>");
            assertEquals(500, failed.getResponseCode());
            assertTrue(failed.isRetryable());
        });
        // Exactly one broadcast is awaited, from the server error; it carries the Registration
        // Error title and the 500 code, and a dialog shows as well.
        Harness.waitFor("the error broadcast", 5000, () -> errors.size() == 1);
        assertEquals("Registration Error", errors.get(0).getStringExtra("errorTitle"));
        assertEquals(500, errors.get(0).getIntExtra("responseCode", 0));
        assertNotNull(Harness.waitForDialog(2000));
    }

    @Test
    public void hashItIsTheJavaStringHashWithoutSpaces() {
        // hashIt drops spaces and returns String.hashCode in decimal: "ab" gives 97 × 31 + 98 =
        // 3105, and "a b" gives the same.
        registerStat rs = new registerStat();
        assertEquals("3105", rs.hashIt("ab"));
        assertEquals("3105", rs.hashIt("a b"));
        // With an address, the e-mail, street1, street2, city, state and zip are joined in that
        // order with no separators and spaces dropped before hashing.
        assertEquals(String.valueOf("ann@x.example9OakAveNADaytonOH45402".hashCode()),
                rs.hashIt("ann@x.example", address("9 Oak Ave", "NA", "Dayton", "OH", "45402")));
    }

    /**
     * Fills a new Address field by field for the hash check.
     */
    private static Address address(String street1, String street2, String city, String state, String zip) {
        Address a = new Address();
        a.street1 = street1;
        a.street2 = street2;
        a.city = city;
        a.state = state;
        a.zip = zip;
        return a;
    }
}
