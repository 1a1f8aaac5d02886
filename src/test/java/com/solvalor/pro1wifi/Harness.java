package com.solvalor.pro1wifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dataTypes.URLs;
import dataTypes.UserInfo;
import dataTypes.statInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import networkServices.API;
import networkServices.networkManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.PortalServer;
import stubs.ThermostatServer;

/**
 * Starts the stand-ins in stubs/ once, on the loopback addresses that the build's system properties
 * give the app, and puts the app's process-wide state back as a new process would have it.
 */
public final class Harness {
    public static PortalServer portal;
    public static ThermostatServer thermostat;

    private Harness() {
    }

    /** Saved credentials, as an earlier sign-in leaves them. */
    public static void saveCredentials(String user, String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences("pro1", Context.MODE_PRIVATE).edit()
                .putString("userName", user).putString("password", password).commit();
    }

    public static void freshStart() throws Exception {
        // What the last test's screens left running ends first, as before a process ends.
        tasksEnded("the last test's background tasks", 60000);
        if (portal == null) {
            startPortal();
            thermostat = new ThermostatServer(URLs.getInstance().getThermostatAddress(), 80,
                    new File("stubs/servers/thermostat-data.json"));
        }
        portal.reset();
        thermostat.reset();
        // Statics kept by the process the last test ran in.
        setStatic(Application.class, "prefs", null);
        setStatic(ThermoFragment.class, "me", null);
        AppDelegate.getInstance().context = RuntimeEnvironment.getApplication();
        Application.setHasFlippedToControl(false);
        // The network manager moves to this process's context, its loop running as after a start.
        networkManager nm = networkManager.getInstance(null);
        set(nm, "c", RuntimeEnvironment.getApplication());
        set(nm, "receiverWifi", null);
        setStatic(networkManager.class, "mainWifi", wifi());
        nm.scanForNetworks();
        nm.wanWifiInfo = null;
        nm.isOnNet = false;
        nm.isConnectedToStat = false;
        nm.setWantedStat(null);
        nm.setKeepLoop(true);
        nm.startLoop();
        networkManager.wifiFilteredList = null;
        statInfo s = statInfo.getInstance();
        s.uuid = s.gpsCoordinates = s.statName = s.installerName = s.installerPhone = s.frontPanelCode = s.model = null;
        s.timezone = null;
        s.wifis = null;
        s.location = new dataTypes.Address();
        UserInfo.getInstance().billingAddress = new dataTypes.Address();
    }

    /** Waits until the screens' background tasks have all ended. */
    public static void tasksEnded(String what, long timeoutMs) {
        java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(what, timeoutMs, () -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
    }

    /**
     * Runs the job with the portal's address answered by the given handler instead of the portal
     * replacement, for answers that the portal does not give.
     */
    public static void withPortalAnswering(com.sun.net.httpserver.HttpHandler handler, ThrowingRunnable job)
            throws Exception {
        portal.stop();
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(host(System.getProperty("pro1.portal")), 80), 0);
        server.createContext("/", handler);
        server.start();
        try {
            job.run();
        } finally {
            server.stop(0);
            startPortal();
        }
    }

    private static void startPortal() throws Exception {
        portal = new PortalServer(host(System.getProperty("pro1.portal")), 80,
                new File("stubs/servers/portal-data.json"), URLs.getInstance().getPassword());
    }

    /** Answers an exchange with the status and body given. */
    public static void reply(com.sun.net.httpserver.HttpExchange ex, int code, String body) throws java.io.IOException {
        ex.getRequestBody().readAllBytes();
        byte[] bytes = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** Answers once the latch opens, as a portal slower than the user would. */
    public static void replyWhenOpen(java.util.concurrent.CountDownLatch latch, com.sun.net.httpserver.HttpExchange ex,
            int code, String body) throws java.io.IOException {
        try {
            latch.await();
        } catch (InterruptedException e) {
            throw new java.io.IOException(e);
        }
        reply(ex, code, body);
    }

    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    private static String host(String url) {
        return url.replaceFirst("^https?://", "").replaceFirst("[:/].*$", "");
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds, letting background threads work meanwhile. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static Fragment current(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.main_activity);
    }

    public static <T extends Fragment> T waitForScreen(MainActivity activity, Class<T> type, long timeoutMs) {
        waitFor(type.getSimpleName(), timeoutMs, () -> type.isInstance(current(activity)) && current(activity).isResumed());
        return type.cast(current(activity));
    }

    /** The message of the newest dialog, once one shows. */
    public static String waitForDialog(long timeoutMs) {
        waitFor("a dialog", timeoutMs, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Puts the phone on the named Wi-Fi network, as Android would report it. */
    public static void phoneOn(String ssid, int networkId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(networkId);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    public static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** A thermostat's access point as a phone's Wi-Fi scan reports it. */
    public static android.net.wifi.ScanResult statScan(String ssid) {
        return org.robolectric.shadows.ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", "[ESS]", -40, 2412);
    }

    /** Opens the screen as the step before it would, on top of the current one. */
    public static void show(MainActivity activity, Fragment screen) {
        activity.getFragmentManager().beginTransaction().replace(R.id.main_activity, screen).addToBackStack(null).commit();
    }

    /** The visible texts of a view tree, one a line, as the screen shows them. */
    public static String visibleTexts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
