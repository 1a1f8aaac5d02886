/*
 * Manages switching the device's Wi-Fi between an internet network and thermostat access points
 * whose SSIDs start with "tstat-". One eagerly built instance runs networkLoop on a single-thread
 * executor. Each pass probes an internet address and the thermostat address, records the first
 * connection that reached the internet as wanWifiInfo, and requests the network held in wantedStat
 * again. WifiReceiver turns scan broadcasts into a filtered list, connectToStat joins a stat, and
 * connectBackToNet returns to the WAN network and stops the loop. getInstance must run first,
 * because the loop, the scans and both connect methods need the context and WifiManager it sets.
 */
package networkServices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.solvalor.pro1wifi.AppDelegate;
import com.solvalor.pro1wifi.Application;

import dataTypes.URLs;
import dataTypes.statInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class networkManager {
    public static final String DEBUG_TAG = "networkManager";
    /**
     * Created when the class loads, so the constructor starts the network loop before any caller
     * has supplied a context; the loop does no work until getInstance sets c.
     */
    private static networkManager ourInstance = new networkManager();
    private static WifiManager mainWifi;
    /**
     * Rebuilt by WifiReceiver on each scan broadcast and null until the first one arrives, so
     * getStatNetworks can return null.
     */
    public static List<ScanResult> wifiFilteredList;
    /**
     * Keyed by SSID, so two access points with the same "tstat-" name keep only the last one seen;
     * insertion order sets the order of wifiFilteredList.
     */
    private static LinkedHashMap<String, ScanResult> scanResultMap = new LinkedHashMap<String, ScanResult>();
    private WifiReceiver receiverWifi;
    private Context c;
    private String currentSsid;
    /**
     * Overwritten on each loop pass by the thermostat probe, and by connectToStat with the result
     * of enableNetwork or reconnect; connectBackToNet reads it to decide whether to inspect the
     * current network.
     */
    public boolean isConnectedToStat;
    /**
     * The connection that first reached the internet probe; once set the loop never replaces it,
     * and connectBackToNet re-enables its network id.
     */
    public WifiInfo wanWifiInfo;
    public boolean isOnNet;
    /**
     * Counts loop passes with no wanted stat and no internet, and is reset to 0 when wanWifiInfo
     * is captured.
     */
    public int attemptsToConnectToInternet;

    public WifiInfo getOriginalWifiInfo() {
        return originalWifiInfo;
    }

    public void setOriginalWifiInfo(WifiInfo originalWifiInfo) {
        this.originalWifiInfo = originalWifiInfo;
    }

    private WifiInfo originalWifiInfo = null;
    /**
     * A single thread, so together with the isDone check in startLoop at most one networkLoop runs
     * at a time.
     */
    private ExecutorService exec = Executors.newSingleThreadExecutor();
    Future<Boolean> runningLoop = null;
    private int lastRequested = 0;

    public final String controlUrl = "https://portal.example/pro1/engagement";
    /**
     * A pass refreshes the connection info, probes both addresses, handles the stat, then sleeps
     * 10 s. With a stat wanted but another SSID current, a pass lasts about 2 + 2 + 9 + 10 = 23 s
     * plus the time connectToStat blocks. The loop ends only when keepLoop turns false, for
     * example on WAN capture or after a successful connectBackToNet.
     */
    private Runnable networkLoop = new Runnable() {
        @Override
        public void run() {
            boolean codeShown = false;
            int i = 0;
            StatStore s = StatStore.getInstance();
            // If the internet was already seen but no WAN is recorded, the current connection
            // becomes the WAN and the loop stops before polling; this check reads originalWifiInfo
            // as an earlier run or setOriginalWifiInfo left it.
            if (isOnNet && wanWifiInfo == null) {
                if(originalWifiInfo.getNetworkId() > -1) {
                    Log.d("API", "originalWifiInfo: " + originalWifiInfo.getSSID());
                    wanWifiInfo = originalWifiInfo;
                    attemptsToConnectToInternet = 0;
                    WifiManager wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
                    originalWifiInfo = wifiManager.getConnectionInfo();
                    setKeepLoop(false);
                }
            }
            while (isKeepLoop()) {
                // With no context a pass does nothing, and the loop keeps rechecking keepLoop
                // until getInstance sets c.
                if(c != null) {
                    WifiManager wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
                    originalWifiInfo = wifiManager.getConnectionInfo();
                    currentSsid = originalWifiInfo.getSSID();

                    // Each probe is a TCP connect to port 80 with a 2 s timeout, so a pass can
                    // block for about 4 s before any later step.
                    isOnNet = tryIp(URLs.getInstance().getProbeAddress());
                    isConnectedToStat = tryIp(URLs.getInstance().getThermostatAddress());

                    if (isOnNet && wanWifiInfo == null) {
                        // A network id of -1 means no saved network is current, so WAN capture
                        // waits for a pass with a valid id; capturing the WAN also ends the loop.
                        if(originalWifiInfo.getNetworkId() > -1) {
                            Log.d("API", "originalWifiInfo: " + originalWifiInfo.getSSID());
                            wanWifiInfo = originalWifiInfo;
                            attemptsToConnectToInternet = 0;
                            originalWifiInfo = wifiManager.getConnectionInfo();
                            setKeepLoop(false);
                        }
                    }

                    // While the stat answers, API.showCode is called on each pass until it returns
                    // true; after that the uuid is filled from StatStore once, and later passes
                    // call getModelName.
                    if (isConnectedToStat) {
                        i++;
                        statInfo info = statInfo.getInstance();
                        Log.d("API", "thump, thump... thump, thump...");
                        if (!codeShown) {
                            codeShown = API.showCode();

                            Log.d("API", "CodeShown: " + codeShown);
                        } else {
                            if (TextUtils.isEmpty(info.uuid)) {
                                info.uuid = s.getUuid();
                                Log.d("API", "UUID: " + info.uuid);

                            } else {
                                s.getModelName();
                                Log.d("API", "thump thump... ");
                            }
                        }
                        if (i >= 3)
                            i = 0;
                    }
                    // While a stat is wanted and the current SSID, without the quotes that
                    // WifiInfo adds, differs, a connection is requested again on each pass. The
                    // extra 9 s gives the association time before the next probe.
                    if (wantedStat != null) {
                        if (currentSsid != null && !currentSsid.replaceAll("\"", "").equals(wantedStat.SSID)) {
                            AppDelegate.myLog("network loop, attempting to connect to stat: " + wantedStat.SSID);
                            connectToStat(wantedStat);
                            try {
                                Thread.sleep(9000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Missing internet is counted only while no stat is wanted, so passes spent on
                    // a stat network are not counted.
                    if(wantedStat == null && !isOnNet) {
                        attemptsToConnectToInternet++;
                    }
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    /**
     * The stat network being sought, set by connectToStat and setWantedStat and cleared by
     * connectBackToNet; while it is non-null, both the loop and reachabilityReceiver keep steering
     * the device toward it.
     */
    private ScanResult wantedStat;
    boolean runOnce = false;

    /**
     * Handed to callers through getReachabilityReceiver. On a connectivity change, if the device
     * is on a network other than the wanted stat and that network is the recorded WAN, a stat
     * connection is requested again; any missing piece of state makes it return early.
     */
    private BroadcastReceiver reachabilityReceiver = new BroadcastReceiver () {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("conMan", "connectivity receiver");
            String action = intent.getAction();
            if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                Context appContext = Application.getAppContext();
                WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);

                WifiInfo info = wifiManager.getConnectionInfo();
                if (info == null) {
                    Log.d("conMan", "connectivity receiver info null");
                    return;
                }
                if (info.getSSID() == null) {
                    Log.d("conMan", "connectivity receiver info ssid null");
                    return;
                }
                if (wantedStat == null) {
                    Log.d("conMan", "connectivity receiver no wanted stat");
                    return;
                }
                String wantedSSID = wantedStat.SSID;
                if (wantedSSID == null) {
                    Log.d("conMan", "connectivity receiver no wanted ssid");
                    return;
                }
                Log.d("conMan", "scanresult capabilities " + wantedStat.capabilities);
                // Quotes are stripped from both sides because WifiInfo reports SSIDs wrapped in
                // quotes while ScanResult does not.
                wantedSSID = wantedSSID.replaceAll("\"", "");
                String infoSSID = info.getSSID().replaceAll("\"","");
                Log.d("conMan", "connectivity receiver - info ssid: " + infoSSID);
                if (!infoSSID.equals(wantedSSID)) {
                    if (wanWifiInfo != null) {
                        String wanSSID = wanWifiInfo.getSSID().replaceAll("\"", "");
                        if (infoSSID.equals(wanSSID) && wantedStat != null) {
                            AppDelegate.myLog("Receiver attempting to connect to stat: " + wantedStat.SSID);
                            connectToStat(wantedStat);
                        }
                    }
                    Log.d("conMan", "connectivity receiver - requesting connection");
                }
            }
        }
    };

    // Starts the background network loop as soon as the singleton is created
    private networkManager() {
        keepLoop = true;
        startLoop();
    }

    /**
     * The context argument is ignored and the application context is used instead. The first call
     * registers the scan receiver and starts a scan; later calls return the same instance without
     * scanning again.
     */
    public static networkManager getInstance(Context context) {
        if (ourInstance.c == null) {
            ourInstance.c = Application.getAppContext();
            ourInstance.receiverWifi = new WifiReceiver();
            ourInstance.c.registerReceiver(ourInstance.receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            mainWifi = (WifiManager) ourInstance.c.getSystemService(Context.WIFI_SERVICE);
            mainWifi.startScan();
        }
        return ourInstance;
    }
    /**
     * Registers the scan receiver again if stopScanningForNetworks removed it, then asks for a new
     * scan; results arrive later through WifiReceiver, not as a return value.
     */
    public void scanForNetworks() {
        if(receiverWifi == null) {
            receiverWifi = new WifiReceiver();
            c.registerReceiver(ourInstance.receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
        mainWifi.startScan();
    }
    /**
     * Setting receiverWifi to null lets scanForNetworks register a fresh receiver later.
     */
    public void stopScanningForNetworks() {
        if(receiverWifi != null) {
            c.unregisterReceiver(receiverWifi);
            receiverWifi = null;
        }
    }

    /**
     * Returns the SSID as WifiInfo reports it, quotes included, or null when Wi-Fi is not
     * connected or the SSID is empty.
     */
    public String getCurrentSsid(Context context) {
        String ssid = null;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (networkInfo.isConnected()) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null && !(connectionInfo.getSSID().equals(""))) {
                ssid = connectionInfo.getSSID();
            }
        }
        return ssid;
    }
    /**
     * An address counts as reachable when a TCP connection to port 80 completes within 2 s;
     * resolution failures, refusals and timeouts all yield false. The socket is closed when the
     * try-with-resources block ends.
     */
    public boolean tryIp(String ip) {
        boolean exists = false;
        try {
            InetAddress address = InetAddress.getByName(ip);
            SocketAddress sockaddr = new InetSocketAddress(address, 80);
            try (Socket sock = new Socket()) {
                int timeoutMs = 2000;   // 2 seconds
                sock.connect(sockaddr, timeoutMs);
                exists = true;
            }

        } catch(Exception e) {
        }
        if(exists) {
            Log.d("debug", ip + " is reachable");
        } else {
            Log.d("debug", ip + " is not reachable");
        }
        return exists;
    }
    public List<ScanResult> getStatNetworks() {
        return wifiFilteredList;
    }
    /**
     * The target is recorded first, so even if connecting fails, the loop and reachabilityReceiver
     * keep retrying it. A saved configuration with the same unquoted SSID is reused, otherwise a
     * new one is added. The network counts as secured only when its capabilities contain
     * WPA2-PSK-CCMP: "[WPA2-PSK-CCMP][ESS]" is secured, while "[ESS]" is open.
     */
    public void connectToStat(ScanResult scanResult) {
        AppDelegate.myLog("called networkManager.connectToStat with ssid: " +
                ((scanResult!= null)?scanResult.SSID:"<NULL>"));
        wantedStat = scanResult;
        boolean isSecure;
        if (scanResult.capabilities != null && scanResult.capabilities.contains("WPA2-PSK-CCMP")) {
            isSecure = true;
        } else {
            isSecure = false;
        }
        WifiManager wifi = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        if (networks == null) networks = new ArrayList<WifiConfiguration>();  // Wi-Fi is off
        String scanssid = scanResult.SSID.replaceAll("\"", "");
        for (WifiConfiguration wconfig : networks) {
            String wssid = wconfig.SSID.replaceAll("\"", "");
            if (wssid.equals(scanssid)) {
                Log.d("debug", "found wifi network with SSID " + scanResult.SSID);
                AppDelegate.myLog("found wifi network with SSID " + scanResult.SSID);
                boolean disconnected = false;
                // Retries disconnect every 1.5 s until WifiManager accepts it, blocking the
                // calling thread for as long as that takes.
                while (!disconnected) {
                    AppDelegate.myLog("disconnecting existing wifi network");
                    disconnected = wifi.disconnect();
                    if(disconnected) break;
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Passing true to enableNetwork disables the other saved networks so the device
                // attaches to this one; if that is refused, reconnect is tried, but
                // isConnectedToStat keeps the refused result.
                boolean connected = wifi.enableNetwork(wconfig.networkId, true);
                AppDelegate.myLog("connecting to wifi network " + wconfig.SSID);
                if (!connected) wifi.reconnect();
                this.isConnectedToStat = connected;
                Log.d("debug", "connected to wifi network: " + wconfig.SSID + "? " + connected );
                AppDelegate.myLog("Connected to stat?" + wconfig.SSID);
                return;
            }
        }
        AppDelegate.myLog("not found, time to configure network.");

        WifiConfiguration wc = new WifiConfiguration();
        // The SSID is wrapped in double quotes, so it is read as text rather than hex.
        wc.SSID = "\"" + scanResult.SSID + "\"";
        // Marked hidden so the device probes for this SSID actively even when it is not broadcast.
        wc.hiddenSSID = true;
        wc.status = WifiConfiguration.Status.ENABLED;
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

        if(isSecure) {
            // A fixed pre-shared key, quoted so it is read as a passphrase rather than as hex.
            wc.preSharedKey = "\"STAT_WIFI_PASSWORD\"";
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        } else {
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        // RSN is the only protocol allowed, for both the secured and the open case.
        wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

        AppDelegate.myLog("time to configure network, disconnecting current netwrok.");
        wifi.disconnect();

        // addNetwork returns -1 on failure; that id then goes to enableNetwork, which fails, so
        // the code falls back to reconnect.
        int res = wifi.addNetwork(wc);
        boolean b = wifi.enableNetwork(res, true);
        AppDelegate.myLog("enabled network " + wc.SSID + " connected? " + b);

        if(!b) {
            b = wifi.reconnect();
            AppDelegate.myLog("enabled network " + wc.SSID + " connected now? " + b);
        }
        Log.d("debug", "connected to wifi network: " + wc.SSID + "? " + b );
        this.isConnectedToStat = b;
    }
    /**
     * The current configuration is removed only when isConnectedToStat is set and the SSID,
     * lowercased and without quotes, is "tstat-" plus exactly four characters: "tstat-a1b2"
     * matches, "tstat-a1b2c" does not. The method returns true only when re-enabling the WAN
     * network succeeds, and that also stops the loop and the scan receiver; wantedStat is cleared
     * either way.
     */
    public boolean connectBackToNet() {
        AppDelegate.myLog("called networkManager.connectBackToNet");
        boolean isConnectedToOriginal = false;
        WifiInfo statWifiInfo = null;
        if(isConnectedToStat) {
            statWifiInfo = mainWifi.getConnectionInfo();
        }
        if(statWifiInfo != null && statWifiInfo.getSSID() != null) {
            String ssid = statWifiInfo.getSSID().trim().toLowerCase().replaceAll("\"", "");
            // [\\d\\D] matches any single character, newlines included.
            if(ssid.matches("tstat-[\\d\\D]{4}")) {
                mainWifi.disconnect();
                Log.d(DEBUG_TAG, "ssid " + ssid + " matches");
                // A network id below 0 is never removed.
                if (statWifiInfo.getNetworkId() > -1) {

                    if (mainWifi.removeNetwork(statWifiInfo.getNetworkId())) {
                        Log.d(DEBUG_TAG, "Removed network configuration for network with ssid: " + ssid + " ");

                        if (mainWifi.saveConfiguration()) {
                            Log.d(DEBUG_TAG, "Saved configuration.");
                        } else {
                            Log.d(DEBUG_TAG, "failed to save network configuration");
                        }
                    } else {
                        Log.d(DEBUG_TAG, "failed to remove network with ssid: " + ssid);
                    }
                }
            } else {
                Log.d(DEBUG_TAG, "ssid " + ssid + " does not match");
            }
        }
        if(wanWifiInfo != null) {
            // After enabling the WAN network the thread waits 4 s so it can reattach before the
            // result is returned.
            isConnectedToOriginal = mainWifi.enableNetwork(wanWifiInfo.getNetworkId(), true);
            Log.d(DEBUG_TAG, "isConnected to wan? " + isConnectedToOriginal);
            try {
                Thread.sleep(4000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        wantedStat = null;
        if(isConnectedToOriginal) {
            setKeepLoop(false);
            stopScanningForNetworks();
        }
        return isConnectedToOriginal;
    }
    /**
     * Volatile because the loop thread reads it while other threads call setKeepLoop.
     */
    private volatile boolean keepLoop;
    /**
     * Submits networkLoop only when there is no run yet or the last one has finished, so repeated
     * calls never start a second loop; keepLoop is reset so a loop stopped by setKeepLoop(false)
     * can run again.
     */
    public void startLoop() {
        if(runningLoop == null || runningLoop.isDone()) {
            keepLoop = true;
            // The Future comes from submitting a Runnable, so its value is null; only isDone is
            // used.
            runningLoop = (Future<Boolean>) exec.submit(networkLoop);
        }
    }

    public boolean isKeepLoop() {
        return keepLoop;
    }

    public void setKeepLoop(boolean keep) {
        this.keepLoop = keep;
    }

    public ScanResult getWantedStat() {
        return wantedStat;
    }

    public void setWantedStat(ScanResult wanted) {
        this.wantedStat = wanted;
    }

    public BroadcastReceiver getReachabilityReceiver() {
        return reachabilityReceiver;
    }

    /**
     * Static, so it reaches only the static fields; getInstance must set mainWifi before the first
     * scan broadcast arrives.
     */
    static class WifiReceiver extends BroadcastReceiver {
        private List<ScanResult> wifiList;

        public void onReceive(Context c, Intent intent) {
            Log.d(DEBUG_TAG, "Received wifi results");

            if(wifiFilteredList == null) {
                wifiFilteredList = new ArrayList<ScanResult>();
            } else {
                wifiFilteredList.clear();
            }
            wifiList = mainWifi.getScanResults();
            int size = wifiList.size();
            scanResultMap.clear();
            for(int i = 0; i < size; i++) {
                // The "tstat-" prefix check here is case-sensitive, unlike the lowercased match in
                // connectBackToNet.
                if(wifiList.get(i).SSID.startsWith("tstat-")) {
                    Log.d(DEBUG_TAG, "adding wifi with SSID " + wifiList.get(i).SSID + " to list");
                    scanResultMap.put(wifiList.get(i).SSID, wifiList.get(i));
                }
            }
            // The previous list was cleared above and a new list replaces it, so a caller still
            // holding the old list sees it empty rather than updated.
            wifiFilteredList = new ArrayList<ScanResult>(scanResultMap.values());
            // Listeners learn of new results through this broadcast and read them through
            // getStatNetworks.
            Intent i = new Intent(Application.STAT_NETWORKS_UPDATED_ACTION);
            Application.getAppContext().sendBroadcast(i);
        }
    }
}
