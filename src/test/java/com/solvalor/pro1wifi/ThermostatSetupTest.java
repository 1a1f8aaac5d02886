/*
 * Runs the thermostat search, the thermostat details screen, the return to the home network, and
 * the network manager, API and StatStore calls those screens depend on. Before each test the phone
 * is put on the saved network HomeNet with id HOME_ID; tests move it by calling Harness.phoneOn
 * with the id the app last enabled, as read from the Wi-Fi shadow. The activity, networkManager,
 * statInfo and StatStore are read through getInstance, so values the app sets on them are what the
 * assertions check. Most flows must wait until the network loop has recorded the home network
 * (wanWifiInfo) before joining a thermostat, because the later return to home enables that
 * recorded id.
 */
package com.solvalor.pro1wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import dataTypes.SsidInfo;
import dataTypes.TimeZone;
import dataTypes.statInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import networkServices.API;
import networkServices.StatStore;
import networkServices.networkManager;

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

/** J11, J12, J13 and J16 against the thermostat stand-in; Android's Wi-Fi is set as the phone's. */
@RunWith(RobolectricTestRunner.class)
public class ThermostatSetupTest {
    /**
     * The network id under which the phone is on HomeNet; tests compare the last enabled network
     * against it.
     */
    private static final int HOME_ID = 3;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Tests read fields on it, such as wanWifiInfo and the wanted thermostat, that the app's
     * network code sets.
     */
    private networkManager nm;

    @Before
    public void setUp() throws Exception {
        Harness.freshStart();
        nm = networkManager.getInstance(null);
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"HomeNet\"";
        Harness.wifi().addNetwork(home);
        // HomeNet is both saved and current, so the network loop can find the internet on it.
        Harness.phoneOn("HomeNet", HOME_ID);
    }

    @After
    public void leave() {
        // Tests that call API or StatStore directly never build an activity.
        if (controller != null) {
            // Each built activity is taken through pause, stop and destroy before the next test.
            controller.pause().stop().destroy();
        }
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Waits until the network loop has found the internet on the home network. */
    private void homeNetworkRecorded() {
        // The loop records the home network only after it has checked it, which may take up to a
        // minute.
        Harness.waitFor("the working network", 60000, () -> nm.wanWifiInfo != null);
    }

    @Test
    public void searchListsThermostatsJoinsThePickedOneAndGathersItsData() {
        // The scan holds two thermostats around an ordinary network, to show that only thermostats
        // are listed, in scan order.
        shadowOf(Harness.wifi()).setScanResults(Arrays.asList(Harness.statScan("tstat-9F3C"),
                org.robolectric.shadows.ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:09", "[WPA2]", -50, 2437),
                Harness.statScan("tstat-77AB")));
        start();
        homeNetworkRecorded();
        Harness.waitForScreen(activity, LoginFragment.class, 5000).getView()
                .findViewById(R.id.fragment_login_NewUserButton).performClick();
        SignInFragment signIn = Harness.waitForScreen(activity, SignInFragment.class, 5000);
        ((EditText) signIn.getView().findViewById(R.id.username)).setText("pat@home.example");
        ((EditText) signIn.getView().findViewById(R.id.password)).setText("warm-house-42");
        signIn.getView().findViewById(R.id.signIn).performClick();
        View v = Harness.waitForScreen(activity, ThermoFragment.class, 10000).getView();

        Spinner spinner = v.findViewById(R.id.stat_spinner);
        // Three entries: a header at position 0, then the two thermostats.
        Harness.waitFor("the thermostats", 15000, () -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 3);
        assertEquals("Available Thermostats", spinner.getItemAtPosition(0));
        assertEquals(Arrays.asList("tstat-9F3C", "tstat-77AB"),
                Arrays.asList(spinner.getItemAtPosition(1), spinner.getItemAtPosition(2)));
        View connect = v.findViewById(R.id.stat_connect_button);
        // Connect stays hidden while the header is selected.
        assertEquals(View.INVISIBLE, connect.getVisibility());
        spinner.setSelection(1);
        Harness.waitFor("Connect", 5000, () -> connect.getVisibility() == View.VISIBLE);
        // the app was away, then back, before Connect
        controller.pause().stop();
        controller.restart().resume();
        connect.performClick();

        // first of getLastEnabledNetwork() is the id the app enabled; its saved configuration
        // shows which SSID was joined.
        int statId = shadowOf(Harness.wifi()).getLastEnabledNetwork().first;
        WifiConfiguration joined = null;
        for (WifiConfiguration c : Harness.wifi().getConfiguredNetworks()) {
            if (c.networkId == statId) {
                joined = c;
            }
        }
        assertEquals("\"tstat-9F3C\"", joined.SSID);
        // Puts the phone on the thermostat under the id the app enabled, as if the join had
        // succeeded.
        Harness.phoneOn("tstat-9F3C", statId);
        TextView status = v.findViewById(R.id.statusText);
        // Gathering the thermostat's data takes twelve steps, so the details screen may take up to
        // a minute to appear.
        Harness.waitForScreen(activity, StatInfoFragment.class, 60000);

        assertTrue(status.getText().toString().startsWith("Step: 12/12"));
        statInfo s = statInfo.getInstance();
        assertEquals("TS-00A1B2C3", s.uuid);
        assertEquals("T855W", s.model);
        assertEquals("Comfort Heating & Air", s.installerName);
        assertEquals("555-0142", s.installerPhone);
        assertEquals("39.7817,-89.6501", s.gpsCoordinates);
        assertEquals(TimeZone.Central, s.timezone);
        assertEquals(4, s.wifis.length);
        // The networks kept on statInfo are the ones StatStore read from the thermostat.
        assertArrayEquals(s.wifis, StatStore.getInstance().wifiArray);
    }

    /** The phone on the thermostat's network with its data gathered, as the search leaves it. */
    private void onThermostat() {
        start();
        homeNetworkRecorded();
        ScanResult stat = Harness.statScan("tstat-9F3C");
        nm.connectToStat(stat);
        // The id comes from the enable that connectToStat made.
        Harness.phoneOn("tstat-9F3C", shadowOf(Harness.wifi()).getLastEnabledNetwork().first);
        statInfo.getInstance().wifis = StatStore.getInstance().getAllSsids();
        statInfo.getInstance().timezone = StatStore.getInstance().getTimeZoneOffset();
    }

    /** On the thermostat's network, the screen opened as the step before it opens it. */
    private View onThermostatShow(android.app.Fragment screen, boolean isNewUser) {
        onThermostat();
        return show(screen, isNewUser);
    }

    /**
     * Every screen here reads isNewUser from its arguments, which decides where it goes next.
     */
    private View show(android.app.Fragment screen, boolean isNewUser) {
        Bundle args = new Bundle();
        args.putBoolean("isNewUser", isNewUser);
        screen.setArguments(args);
        Harness.show(activity, screen);
        return Harness.waitForScreen(activity, screen.getClass(), 5000).getView();
    }

    private View statInfoScreen(boolean isNewUser) {
        return onThermostatShow(new StatInfoFragment(), isNewUser);
    }

    /**
     * Fills the code, picks a network by spinner position, types its password, then presses Next
     * once the screen shows it.
     */
    private void submit(View v, String code, int network, String password) {
        ((EditText) v.findViewById(R.id.thermCode)).setText(code);
        ((Spinner) v.findViewById(R.id.wifiSpinner)).setSelection(network);
        ((EditText) v.findViewById(R.id.wifiPassword)).setText(password);
        Harness.waitFor("Next", 2000, () -> v.findViewById(R.id.statInfoNextButton).getVisibility() == View.VISIBLE);
        v.findViewById(R.id.statInfoNextButton).performClick();
    }

    @Test
    public void detailsGiveTheThermostatTheHomeNetworkAndSaveItsTimeZone() throws Exception {
        // The screen shows before the thermostat has reported its networks, and lists them after.
        onThermostat();
        SsidInfo[] reported = statInfo.getInstance().wifis;
        // The networks are held back for three seconds so the screen opens before they exist.
        statInfo.getInstance().wifis = null;
        new Thread(() -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                return;
            }
            statInfo.getInstance().wifis = reported;
        }).start();
        View v = show(new StatInfoFragment(), false);
        // Still null, which proves the screen was shown before the networks arrived.
        assertNull(statInfo.getInstance().wifis);
        Spinner networks = v.findViewById(R.id.wifiSpinner);
        Harness.waitFor("the networks", 10000, () -> {
            // Idling the main looper one second per check lets the screen's delayed work run on
            // Robolectric's paused clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return networks.getAdapter() != null;
        });

        // The current network is written on a connectivity change, so one is sent by hand.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TextView current = v.findViewById(R.id.networkTextView);
        Harness.waitFor("the current network", 5000, () -> current.getText().length() > 0);
        assertEquals("Current network: \"tstat-9F3C\"", current.getText().toString());
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < networks.getCount(); i++) {
            names.add(networks.getItemAtPosition(i));
        }
        // The four reported networks are listed in the order the thermostat gave them.
        assertEquals(Arrays.asList("HomeNet", "OldRouter", "Neighbors", "CoffeeShop"), names);
        // The spinner opens on the time zone read from the thermostat.
        assertEquals(2, ((Spinner) v.findViewById(R.id.timezoneSpinner)).getSelectedItemPosition());

        ((Spinner) v.findViewById(R.id.timezoneSpinner)).setSelection(3);
        ((CheckBox) v.findViewById(R.id.DSTtimezone)).setChecked(false);
        // Position 3 with the box cleared writes -7 and NO to the thermostat; both are read back
        // from it.
        Harness.waitFor("the time zone", 5000, () -> "-7".equals(stored("timeZoneOffset")) && "NO".equals(stored("usesDayLightSavings")));
        ((CheckBox) v.findViewById(R.id.DSTtimezone)).setChecked(true);
        Harness.waitFor("daylight saving", 5000, () -> "YES".equals(stored("usesDayLightSavings")));
        assertTrue(StatStore.getInstance().getUseDaylightSavings());

        // Back on this screen does not leave it.
        activity.onBackPressed();
        assertTrue(Harness.current(activity) instanceof StatInfoFragment);

        v.findViewById(R.id.stat_help_button).performClick();
        assertEquals(WebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ((EditText) v.findViewById(R.id.statinfo_stat_name)).setText(" Hall ");
        // Position 0 is HomeNet, which the thermostat is then told to join.
        submit(v, "4821", 0, "sunny-porch-19");
        Harness.waitForScreen(activity, SwitchToNetFragment.class, 40000);
        assertEquals("HomeNet", Harness.thermostat.joiningSsid());
        assertEquals("Hall", statInfo.getInstance().statName);
        assertEquals("4821", statInfo.getInstance().frontPanelCode);
    }

    /**
     * The checked exception becomes an AssertionError so the call can run inside a waitFor
     * condition.
     */
    private static String stored(String key) {
        try {
            return Harness.thermostat.stored(key);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void dismissed(String expected) {
        assertEquals(expected, Harness.waitForDialog(30000));
        // Resetting after the dismiss keeps this dialog from being taken as the next one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowAlertDialog.reset();
    }

    @Test
    public void detailsShowWhyTheThermostatRefusedACodeOrANetwork() {
        View v = statInfoScreen(false);
        ((EditText) v.findViewById(R.id.statinfo_stat_name)).setText("Hall");
        // A wrong code is refused with the thermostat's own message.
        submit(v, "1111", 0, "sunny-porch-19");
        dismissed("The access code you entered is incorrect.  Please try again.");

        submit(v, "4821", 0, "wrong-password");
        dismissed(Harness.string(R.string.invalid_password));
        // After a refused password the code field is cleared, so each submit types it again.
        assertEquals("", ((EditText) v.findViewById(R.id.thermCode)).getText().toString());

        // Position 1 is OldRouter, refused for its address assignment rather than its password.
        submit(v, "4821", 1, "old-router-pw");
        dismissed(Harness.string(R.string.invalid_dhcp));

        // An empty password gets the same message as a wrong one, and the screen stays.
        submit(v, "4821", 0, "");
        dismissed(Harness.string(R.string.invalid_password));
        assertTrue(Harness.current(activity) instanceof StatInfoFragment);
    }

    /**
     * Opens the switch-back screen on the thermostat, waits until the app enables the recorded
     * home network, then puts the phone on it.
     */
    private View backToHomeScreen(boolean isNewUser) {
        View v = onThermostatShow(new SwitchToNetFragment(), isNewUser);
        Harness.waitFor("the home network asked for", 10000,
                () -> shadowOf(Harness.wifi()).getLastEnabledNetwork().first == nm.wanWifiInfo.getNetworkId());
        Harness.phoneOn("HomeNet", HOME_ID);
        return v;
    }

    @Test
    public void backOnTheHomeNetworkNextOpensThePremisesForAnExistingUser() {
        View v = backToHomeScreen(false);
        View next = v.findViewById(R.id.stn_nextButton);
        Harness.waitFor("Next", 15000, () -> next.getVisibility() == View.VISIBLE);
        assertTrue(((TextView) v.findViewById(R.id.ssidView)).getText().toString().contains("HomeNet"));
        // Back home, the app no longer wants a thermostat.
        assertNull(nm.getWantedStat());
        next.performClick();
        Harness.waitForScreen(activity, PremisesFragment.class, 5000);
    }

    @Test
    public void backOnTheHomeNetworkANewUserMovesOnToTheThermostatLocation() {
        backToHomeScreen(true);
        // For a new user, the connectivity change alone moves on, with no Next press.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AddressFragment location = Harness.waitForScreen(activity, AddressFragment.class, 15000);
        assertEquals(Harness.string(R.string.fragment_address_location_title),
                ((TextView) location.getView().findViewById(R.id.fragment_address_textview)).getText().toString());
    }

    @Test
    public void networkManagerRecordsTheHomeNetworkAndKeepsThePhoneOnTheWantedThermostat() {
        statInfoScreen(false);
        // The home network recorded by the loop carries the phone's HOME_ID.
        assertEquals(HOME_ID, nm.wanWifiInfo.getNetworkId());
        // The wanted thermostat is set once the thermostat shows its code.
        Harness.waitFor("the code shown", 10000, () -> Harness.thermostat.isShowingCode());
        ScanResult stat = nm.getWantedStat();
        int statId = shadowOf(Harness.wifi()).getLastEnabledNetwork().first;
        Harness.wifi().enableNetwork(HOME_ID, true);
        Harness.phoneOn("HomeNet", HOME_ID);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Leaving the thermostat for home makes the app enable the thermostat again on the
        // connectivity change.
        Harness.waitFor("the thermostat rejoined", 5000,
                () -> shadowOf(Harness.wifi()).getLastEnabledNetwork().first == statId);

        controller.pause();
        // Pausing clears the wanted thermostat and enables home; resuming restores both the wanted
        // thermostat and its network.
        assertNull(nm.getWantedStat());
        assertEquals(HOME_ID, (int) shadowOf(Harness.wifi()).getLastEnabledNetwork().first);
        controller.resume();
        assertEquals(stat, nm.getWantedStat());
        assertEquals(statId, (int) shadowOf(Harness.wifi()).getLastEnabledNetwork().first);

        // With the loop running again, as the login screen starts it, a pass leaves the phone on
        // the wanted thermostat alone.
        Harness.phoneOn("tstat-9F3C", statId);
        // This marks HOME_ID as last enabled, so an enable by the loop would show as a different
        // id.
        Harness.wifi().enableNetwork(HOME_ID, true);
        nm.startLoop();
        // A baseline, so passes from before startLoop are not counted.
        int passes = loopPasses();
        Harness.waitFor("two passes of the loop", 40000, () -> loopPasses() >= passes + 2);
        assertEquals(HOME_ID, (int) shadowOf(Harness.wifi()).getLastEnabledNetwork().first);
    }

    /**
     * Counts loop passes by the heartbeat lines each pass writes to the API log tag.
     */
    private static int loopPasses() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("API")) {
            n += item.msg.startsWith("thump, thump") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void checkStatStatusReportsOtherFailuresAndStopsWhenAsked() throws Exception {
        SsidInfo cafe = null;
        for (SsidInfo s : StatStore.getInstance().getAllSsids()) {
            if (s.ssidName.equals("CoffeeShop")) {
                cafe = s;
            }
        }
        // An empty password on a secured network makes the thermostat fail to join it.
        cafe.ssidPassword = "";
        assertTrue(StatStore.getInstance().setActiveSsid(cafe).contains("success"));
        // With verifying on, checkStatStatus keeps asking until the thermostat reports the
        // failure.
        API.setKeepVerifyingStatStatus(true);
        assertEquals(API.STATUS_OTHER_ERROR, API.checkStatStatus(0));
        assertNull("the failed network is forgotten", Harness.thermostat.joiningSsid());

        API.setKeepVerifyingStatStatus(false);
        // With verifying off, the check returns incomplete without waiting for an outcome.
        assertEquals(API.STATUS_INCOMPLETE, API.checkStatStatus(0));
    }

    @Test
    public void turnOnCodeBroadcastsSuccessWithTheCodeOrFailure() throws Exception {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.solvalor.pro1wifi.STAT_SUCCESS");
        filter.addAction("com.solvalor.pro1wifi.STAT_FAILURE");
        // One receiver catches both outcomes, so their count and order can be checked.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        StatStore.getInstance().turnOnCode("4821");
        // The answer arrives as a broadcast from another thread, so the test waits for it.
        Harness.waitFor("the answer", 10000, () -> received.size() == 1);
        assertEquals("com.solvalor.pro1wifi.STAT_SUCCESS", received.get(0).getAction());
        assertEquals("4821", received.get(0).getStringExtra("code"));
        assertEquals(202, received.get(0).getIntExtra("status", 0));

        StatStore.getInstance().turnOnCode(null);
        Harness.waitFor("the answer", 10000, () -> received.size() == 2);
        // With a null code, the broadcast carries no code extra.
        assertFalse(received.get(1).hasExtra("code"));

        StatStore.getInstance().turnOnCode("9999");
        Harness.waitFor("the answer", 10000, () -> received.size() == 3);
        // A refused code is broadcast as failure.
        assertEquals("com.solvalor.pro1wifi.STAT_FAILURE", received.get(2).getAction());
    }
}
