/*
 * Application subclass that stores the static app context other classes fetch through
 * getAppContext, obtains the network manager, and removes saved Wi-Fi networks whose SSID matches
 * a "tstat-" pattern at startup. It also provides the lazily opened "pro1" preferences,
 * string-resource lookup for preference keys, a process-wide flag recording whether auto-login has
 * been attempted, and a keyboard-hiding helper.
 */
package com.solvalor.pro1wifi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import java.util.List;

import networkServices.networkManager;

public class Application extends android.app.Application {
    private static SharedPreferences prefs;
    private static boolean hasFlippedToControl = false;
    private static String token = null;
    public static final String NEW_USER_EXTRA = "isNewUser";
    public static final String RESPONSE_CODE_EXTRA = "responseCode";
    public static final String RESPONSE_REASON_EXTRA = "responseReason";
    public static final String ERROR_TITLE_EXTRA = "errorTitle";
    public static final String STAT_NETWORKS_UPDATED_ACTION = "com.solvalor.pro1wifi.STAT_NETWORKS_UPDATED";
    public static final String CONNECTION_UPDATE_ACTION = "com.solvalor.pro1wifi.CONNECTION_UPDATED";
    public static final String STAT_SUCCESS_ACTION = "com.solvalor.pro1wifi.STAT_SUCCESS";
    public static final String STAT_FAILURE_ACTION = "com.solvalor.pro1wifi.STAT_FAILURE";
    public static final String ERROR_MESSAGE_ACTION = "com.solvalor.pro1wifi.ERROR_MESSAGE";

    private static Context context;


    public static Context getAppContext() {
        return Application.context;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This must be set before anything calls getAppContext, including the AppDelegate
        // singleton, which captures the context only once.
        Application.context = getApplicationContext();

        networkManager.getInstance(Application.context);

        forgetOldStatNetworks();

        // Web content debugging is enabled only on API 19 or later, and only when the build is
        // marked debuggable.
        if (android.os.Build.VERSION.SDK_INT >= 19 &&
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true); //for devices running KitKat or greater- debugging web loading and stuff
        }
    }

    /**
     * Removes every configured network whose trimmed, lowercased, quote-free SSID is "tstat-"
     * followed by exactly four characters, where [\d\D] matches any character. For example,
     * "\"TSTAT-A1B2\"" becomes "tstat-a1b2" and is removed, while "tstat-a1b2c" is kept. A null
     * list from WifiManager is treated as empty.
     */
    public static void forgetOldStatNetworks() {
        WifiManager wifiManager = (WifiManager) getAppContext().getSystemService(Context.WIFI_SERVICE);

        List<WifiConfiguration> allNets = wifiManager.getConfiguredNetworks();
        int allNetsSize = allNets == null ? 0 : allNets.size();

        for (int i=0; i < allNetsSize; i++) {
            WifiConfiguration config = allNets.get(i);

            String unquotedSSID = config.SSID.trim().toLowerCase().replaceAll("\"", ""); // some strings may contain quotes

            if (unquotedSSID.matches("tstat-[\\d\\D]{4}")) {
                // Negative network ids are skipped, and the configuration is saved only after a
                // removal succeeds.
                if (config.networkId > -1 && wifiManager.removeNetwork(config.networkId)) { // this stat was forgotten
                    wifiManager.saveConfiguration(); // make sure removal took
                }
            }
        }
    }

    /**
     * Opened once and then cached; this relies on onCreate having already set the context.
     */
    public static SharedPreferences getPreferences() {
        if (prefs == null) {
            prefs = Application.context.getSharedPreferences("pro1", Activity.MODE_PRIVATE);
        }

        return prefs;
    }

    /** Returns the string resource with the given id, e.g. a preference key such as {@code R.string.username_pref}. */
    public static String getPrefKey(int id) {
        return Application.getAppContext().getString(id);
    }

    /**
     * The flag is static, so it survives fragment recreation but resets when the process restarts.
     */
    public static boolean isHasFlippedToControl() {
        return hasFlippedToControl;
    }

    public static void setHasFlippedToControl(boolean hasFlippedToControl) {
        Application.hasFlippedToControl = hasFlippedToControl;
    }

    /**
     * Does nothing when no activity is given or no view has focus, because the window token comes
     * from the focused view.
     */
    public static void hideSoftKeyboard(Activity activity) {

        if(activity == null)
            return;

        if(activity.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

}
