/*
 * Keeps one shared manager that watches wifi for networks whose SSID starts with "tstat-" and
 * switches the device between such a network and the normal internet wifi. A scan receiver
 * rebuilds the filtered list on each scan result, and a background loop on a single-thread
 * executor probes two fixed addresses on port 80 each pass. The loop records the first internet
 * wifi it sees, calls the API while the device-side address answers, and keeps rejoining the
 * network set by connectToStat until connectBackToNet clears it. The loop and callers share
 * wantedStat, isOnNet, isConnectedToStat and wanWifiInfo without locking; only keepLoop is
 * volatile. The loop does no work until getInstance has set the context.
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

public class networkManager2 {



    public static final String DEBUG_TAG = "networkManager";

    /**
     * Created when the class loads, and the constructor already submits the loop, so the loop
     * thread runs before any context exists.
     */
    private static networkManager2 ourInstance = new networkManager2();

    private Context c;

    private WifiReceiver receiverWifi;
    /**
     * Static because the static WifiReceiver reads it, so scan results can only be handled after
     * getInstance has set it.
     */
    private static WifiManager mainWifi;

    /**
     * Replaced on every scan broadcast and handed out as-is by getStatNetworks, so it is null
     * until the first scan result arrives.
     */
    public static List<ScanResult> wifiFilteredList;
    /**
     * Keyed by SSID, so several access points with one name collapse to the last one seen, while
     * insertion order of first appearance is kept.
     */
    private static LinkedHashMap<String, ScanResult> scanResultMap = new LinkedHashMap<String, ScanResult>();


    private WifiInfo originalWifiInfo = null;
    /**
     * Set by the loop the first time the outer address answers on a saved network;
     * connectBackToNet re-enables its network id.
     */
    public WifiInfo wanWifiInfo;
    private String workingWifi;

    public boolean isOnNet;
    public boolean isConnectedToStat;

    /**
     * One thread, so at most one loop pass runs at a time.
     */
    private ExecutorService exec = Executors.newSingleThreadExecutor();


    Future<Boolean> runningLoop = null;

    /**
     * Volatile because callers write it from their own thread while the loop thread reads it each
     * pass.
     */
    private volatile boolean keepLoop;

    /**
     * Counts passes with no wanted network where the outer address did not answer; reset to 0 when
     * the internet wifi is first recorded.
     */
    public int attemptsToConnectToInternet;

    public final String controlUrl = "https://service.example/pro1/engagement";

    private ScanResult wantedStat;

    private String currentSsid;



    private networkManager2() {
        keepLoop = true;
        startLoop();
    }

    public static networkManager2 getInstance(Context context) {
        // Only the first call sets things up; the context argument is not used, the application
        // context is, and later calls just return the instance.
        if (ourInstance.c == null) {
            ourInstance.c = Application.getAppContext();

            // create a wifi receiver for detecting new WiFi access points
            ourInstance.receiverWifi = new WifiReceiver();
            ourInstance.c.registerReceiver(ourInstance.receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            mainWifi = (WifiManager) ourInstance.c.getSystemService(Context.WIFI_SERVICE);
            mainWifi.startScan();
        }
        return ourInstance;
    }

    public void scanForNetworks() {
        // The receiver is null after stopScanningForNetworks, so it is registered again before the
        // scan to receive the result.
        if (receiverWifi == null) {
            receiverWifi = new WifiReceiver();
            c.registerReceiver(ourInstance.receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
        mainWifi.startScan();
    }

    public void stopScanningForNetworks() {
        // Guarded so a second call does not unregister an already removed receiver, which Android
        // rejects with an exception.
        if (receiverWifi != null) {
            c.unregisterReceiver(receiverWifi);
            receiverWifi = null;
        }
    }


    private Runnable networkLoop = new Runnable() {
        @Override
        public void run() {
            StatStore s = StatStore.getInstance();

            int count = 0;
            boolean codeShown = false;
            // setKeepLoop(false) ends the loop after the current pass; run then returns and the
            // future is done, which lets startLoop submit again.
            while (isKeepLoop()) {

                if (c != null) {
                    WifiManager wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
                    originalWifiInfo = wifiManager.getConnectionInfo();
                    currentSsid = originalWifiInfo.getSSID();

                    // Each probe can wait up to 2 s, so a pass where neither address answers takes
                    // about 4 s plus the 1 s pause.
                    isOnNet = tryIp("203.0.113.58");
                    isConnectedToStat = tryIp("192.168.10.1");

                    if (isOnNet) {
                        if (wanWifiInfo == null) {
                            // A network id of -1 means no saved network is connected, so the
                            // internet wifi is recorded only from a real configuration.
                            if (originalWifiInfo.getNetworkId() > -1) {
                                Log.d("API", "originalWifiInfo: " + originalWifiInfo.getSSID());
                                workingWifi = getCurrentSsid(c);
                                wanWifiInfo = originalWifiInfo;
                                attemptsToConnectToInternet = 0;

                                originalWifiInfo = wifiManager.getConnectionInfo();
                            }
                        }
                    }

                    if (isConnectedToStat) {
                        count++;
                        statInfo info = statInfo.getInstance();
                        Log.d("API", "thump, thump... thump, thump...");
                        // One step per pass: showCode until it returns true, then the uuid is
                        // fetched once into statInfo, then the model name on each later pass; for
                        // example pass 1 shows the code, pass 2 sets the uuid, pass 3 onward asks
                        // for the model name.
                        if (!codeShown) {
                            codeShown = API.showCode();
                            Log.d("API", "CodeShown: " + codeShown);
                        } else if (TextUtils.isEmpty(info.uuid)) {
                            info.uuid = s.getUuid();
                            Log.d("API", "UUID: " + info.uuid);
                        } else {
                            s.getModelName();
                            Log.d("API", "thump thump... ");
                        }

                        if (count >= 10) {
                            count = 0;
                        }
                    }

                    // This repeats on every pass while the current SSID, without the quotes that
                    // WifiInfo adds, differs from the wanted one, with a 9 s wait after each
                    // attempt for the switch to settle.
                    if (wantedStat != null && currentSsid != null && !currentSsid.replaceAll("\"", "").equals(wantedStat.SSID)) {
                        // try to connect to STAT
                        connectToStat(wantedStat);
                        try {
                            Thread.sleep(9000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Failed internet checks count as attempts only while no stat network is
                    // wanted.
                    if (wantedStat == null) {
                        if (!isOnNet) {
                            attemptsToConnectToInternet++;
                        }
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };



    /**
     * Returns the SSID as WifiInfo reports it, quotes included, or null when wifi is not connected
     * or the SSID is empty; only ssid leaves the method.
     */
    public String getCurrentSsid(Context context) {
        String ssid = null;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo.isConnected()) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null && !connectionInfo.getSSID().equals("")) {
                ssid = connectionInfo.getSSID();
            }

            WifiInfo info = wifiManager.getConnectionInfo();

            String textStatus = "";

            // This gives you all the rest of the information.
            textStatus += "\n\nWiFi Status: " + info.toString();
            info.getBSSID();
            info.getMacAddress();

            // This lists all of the configured networks that are available.

            List<ScanResult> results = wifiManager.getScanResults();
            int count = 1;
            String etWifiList = "";
            for (ScanResult result : results) {
                etWifiList += count++ + ". " + result.SSID + " : " + result.level + "\n" + result.BSSID + "\n" + result.capabilities + "\n" + "\n" + "=======================" + "\n";
            }


            List<WifiConfiguration> list;
            list = wifiManager.getConfiguredNetworks();
            if (list != null) {
                for (WifiConfiguration i : list) {
                    textStatus += "\n\n" + i.toString();
                }
            }
        }

        return ssid;
    }

    /**
     * Reachability means a TCP connect to port 80 succeeds within 2 s; any exception, such as an
     * unresolvable host, refusal or timeout, yields false.
     */
    public boolean tryIp(String ip) {
        boolean exists = false;
        try {
            InetAddress sock = InetAddress.getByName(ip);

            SocketAddress sockaddr = new InetSocketAddress(sock, 80);
            Socket sock2 = new Socket();
            int timeoutMs = 2000;

            try {
                sock2.connect(sockaddr, timeoutMs);
                exists = true;
            } finally {
                // Closed in finally so the socket is released whether the connect succeeds or
                // throws.
                sock2.close();
            }
        } catch (Exception e) {

        }

        if (exists) {
            Log.d("debug", ip + " is reachable");
        } else {
            Log.d("debug", ip + " is not reachable");
        }

        return exists;
    }

    public List<ScanResult> getStatNetworks() {
        return wifiFilteredList;
    }

    public void connectToStat(ScanResult scanResult) {
        AppDelegate.myLog("called networkManager.connectToStat");

        // Set before trying to join, so a failed join is retried by the loop on later passes.
        wantedStat = scanResult;

        WifiManager wifi = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        if (networks != null) {
            for (WifiConfiguration wconfig :  networks) {
                Log.d("debug", "looking for wifi network with SSID "+scanResult.SSID);
                // Saved configurations hold the SSID in quotes, so scan SSID tstat-ab12 matches
                // the stored value "tstat-ab12" with its quotes.
                if (wconfig.SSID.equals("\""+scanResult.SSID+"\"")) {
                    wifi.disconnect();

                    // Passing true asks Android to disable the other networks so the device joins
                    // this one; the flag set from it is replaced by the loop's probe on its next
                    // pass.
                    boolean connected = wifi.enableNetwork(wconfig.networkId, true);
                    isConnectedToStat = connected;
                    Log.d("debug", "connected to wifi network: "+wconfig.SSID+"? "+connected);
                    return;
                }
            }
        }

        // No saved configuration matched, so a WPA-PSK configuration with RSN and TKIP or CCMP
        // ciphers is built, with SSID and key quoted as the platform expects.
        WifiConfiguration wc = new WifiConfiguration();
        wc.SSID = "\"" + scanResult.SSID + "\"";
        wc.preSharedKey = "\"<stat-wifi-password>\"";
        wc.hiddenSSID = true;
        wc.status = WifiConfiguration.Status.ENABLED;
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

        wifi.disconnect();
        // addNetwork returns the new network id, or -1 if the configuration is refused, and that
        // id is passed straight to enableNetwork.
        int res = wifi.addNetwork(wc);
        boolean b = wifi.enableNetwork(res, true);
        Log.d("debug", "connected to wifi network: "+wc.SSID+"? "+b);
        isConnectedToStat = b;
    }

    public boolean connectBackToNet() {
        AppDelegate.myLog("called networkManager.connectBackToNet");
        boolean isConnected = false;


        WifiInfo statWifiInfo = null;
        // The current connection is read only when the device is believed to be on the stat
        // network.
        if (isConnectedToStat) {
            statWifiInfo = mainWifi.getConnectionInfo();
        }

        if (statWifiInfo != null && statWifiInfo.getSSID() != null) {
            // Quotes are dropped and case folded, so "TSTAT-AB12" becomes tstat-ab12, which
            // matches tstat- plus exactly four characters of any kind; tstat-ab123 does not match.
            String ssid = statWifiInfo.getSSID().trim().toLowerCase().replaceAll("\"", "");
            if (ssid.matches("tstat-[\\d\\D]{4}")) {
                mainWifi.disconnect();

                Log.d(DEBUG_TAG, "ssid " + ssid + " matches");
                // Only network ids of 0 and above are removed; saveConfiguration then makes the
                // removal persist.
                if (statWifiInfo.getNetworkId() > -1) {
                    if (mainWifi.removeNetwork(statWifiInfo.getNetworkId())) {
                        Log.d(DEBUG_TAG, "Removed network configuration for network with ssid: " + ssid + " ");
                        boolean resultSave = mainWifi.saveConfiguration();
                        if (resultSave) {
                            Log.d(DEBUG_TAG, "Saved configuration.");
                        } else {
                            Log.d(DEBUG_TAG, "failed to save network configuration");
                        }
                    } else {
                        Log.d(DEBUG_TAG, "failed to remove network with ssid: " + ssid);
                    }
                }
            } else {
                Log.d("networkManager", "ssid " + ssid + " does not match");
            }
        }


        // Without a recorded internet wifi isConnected stays false, so the loop and the scan
        // receiver are left running.
        if (wanWifiInfo != null) {
            isConnected = mainWifi.enableNetwork(wanWifiInfo.getNetworkId(), true);
            Log.d("networkManager", "isConnected to wan? " + isConnected);

            try {
                // Gives the switch back 4 s before the caller continues.
                Thread.sleep(4000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Cleared even when rejoining the internet failed, so the loop stops pulling the device
        // back to the stat.
        wantedStat = null;

        if (isConnected) {
            setKeepLoop(false);
            // stop scanning for stats
            // don't waste power
            stopScanningForNetworks();

        }

        return isConnected;
    }


    public void startLoop() {


        // Submits only when no loop was started or the last one finished; keepLoop is set first so
        // the new run does not exit at once.
        if (runningLoop == null || runningLoop.isDone()) {
            keepLoop = true;
            // submit of a Runnable returns a Future whose get yields null, so the cast only fixes
            // the declared type.
            runningLoop = (Future<Boolean>) exec.submit(networkLoop);
        }

    }

    public boolean isKeepLoop() {
        return keepLoop;
    }

    public void setKeepLoop(boolean keepLoop) {
        this.keepLoop = keepLoop;
    }

    public ScanResult getWantedStat() {
        return wantedStat;
    }


    /**
     * Static, so it holds no reference to the manager and works only through the static fields.
     */
    static class WifiReceiver extends BroadcastReceiver {

        // Receives wifi scan results and broadcasts the filtered list of stat networks.
        private List<ScanResult> wifiList;
        @Override
        public void onReceive(Context c, Intent intent) {
            Log.d(DEBUG_TAG, "Received wifi results");

            // A list handed out earlier by getStatNetworks is emptied here before the field gets a
            // new list below.
            if (wifiFilteredList == null) {
                wifiFilteredList = new ArrayList<>();
            } else {
                wifiFilteredList.clear();
            }
            wifiList = mainWifi.getScanResults();
            int size = wifiList.size();

            scanResultMap.clear();
            // put all wifi networks with SSID "tstat-*" in a hash map (to preserve order, but prevent
            // duplicates). As we add a wifi network, we add it with its SSID as the key.
            for (int i = 0; i < size; i++) {
                // The prefix check is case-sensitive and needs the exact text tstat- at the start
                // of the SSID.
                if (wifiList.get(i).SSID.startsWith("tstat-")) {
                    Log.d(DEBUG_TAG, "adding wifi with SSID " + wifiList.get(i).SSID + " to list");
                    scanResultMap.put(wifiList.get(i).SSID, wifiList.get(i));
                }
            }

            // take all the scan results from the hash map and put them in a list.
            wifiFilteredList = new ArrayList<>(scanResultMap.values());

            // broadcast an intent saying that a new list of stat networks is available.
            Intent i = new Intent(Application.STAT_NETWORKS_UPDATED_ACTION);
            // Sent after the field is replaced, so receivers that call getStatNetworks get the new
            // list.
            Application.getAppContext().sendBroadcast(i);
        }
    }

}
