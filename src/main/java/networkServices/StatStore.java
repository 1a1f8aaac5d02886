/*
 * Reads and writes a thermostat's settings over its local HTTP API, scans for the Wi-Fi networks
 * it can see, hands it network credentials, and asks it to show a code. Every request goes to
 * URLs.getThermostatUrl(); settings pass through GetText and SetText, which POST a one-key JSON
 * body to /psmGet and /psmSet. The typed getters and setters wrap those two calls with fixed keys
 * and turn failures into empty strings or default values. getAllSsids keeps its filtered result in
 * the shared wifiArray, whether it is called directly or from the thread runWebServiceInBackground
 * starts; setActiveSsid and turnOnCode retry on transport errors, the first blocking its caller
 * and the second on its own executor thread, reporting through broadcast Intents.
 */
package networkServices;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.solvalor.pro1wifi.AppDelegate;
import com.solvalor.pro1wifi.Application;

import dataTypes.SsidInfo;
import dataTypes.URLs;
import dataTypes.TimeZone;
import dataTypes.WifiEncryptionType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eagerly created singleton whose only mutable state is wifiArray. Every method that makes a
 * request creates its own DefaultHttpClient, so no connection state carries over between calls.
 */
public class StatStore {
    private static final String TAG = "StatStore";
    private static StatStore ourInstance = new StatStore();

    /**
     * Keys of the thermostat's stored settings, sent as the "key" field of /psmGet and /psmSet
     * bodies. They are concatenated into the JSON text without escaping, so a key must contain no
     * quote or backslash if the body is to stay valid JSON.
     */
    public final String kUUID = "UUID";
    public final String kINSTALLERNAME = "installerName";
    public final String kINSTALLERPHONE = "installerPhone";
    public final String kTIMEZONEOFFSET = "timeZoneOffset";
    public final String kUSESDAYLIGHTSAVINGS = "usesDayLightSavings";  // YES or NO
    public final String kGPS = "gps";
    public final String kMODELNAME = "deviceType";
    public final String kSTREET = "street";
    public final String kCITY = "city";
    public final String kSTATE = "state";
    public final String kZIP = "zip";

    /**
     * Result of the latest scan, shared between the scanning thread and readers. It is null until
     * the first scan, and it stays unchanged when a request fails before the array is allocated.
     */
    public SsidInfo[] wifiArray = null;

    public static StatStore getInstance() {
        return ourInstance;
    }

    private StatStore() {

    }

    //region passthroughs
    public String getUuid() {
        // A timeout of -1 makes GetText set no connect or read timeout, so this waits as long as
        // the client defaults allow. If the body cannot be encoded, the empty string is returned.
        String retval = "";
        try {
            retval = GetText(kUUID, -1);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return retval;
    }

    public String getInstallerName() {
        String retval = "";
        try{
            retval = GetText(kINSTALLERNAME, -1);
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return retval;
    }

    public String getInstallerPhone() {
        String retval = "";
        try{
            retval = GetText(kINSTALLERPHONE, -1);
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return retval;
    }

    public TimeZone getTimeZoneOffset() {
        String storedValue = "";
        TimeZone retval;
        try{
            storedValue = GetText(kTIMEZONEOFFSET, -1);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The strings "-4" through "-10" map to the zone with that hour offset, the inverse of
        // setTimeZoneOffset. Anything else, including the empty string GetText returns on failure,
        // falls through to the device's own zone.
        if (storedValue.equals("-4")) {
            retval = TimeZone.Atlantic;
        } else if (storedValue.equals("-5")) {
            retval = TimeZone.Eastern;
        } else if (storedValue.equals("-6")) {
            retval = TimeZone.Central;
        } else if (storedValue.equals("-7")) {
            retval = TimeZone.Mountain;
        } else if (storedValue.equals("-8")) {
            retval = TimeZone.Pacific;
        } else if (storedValue.equals("-9")) {
            retval = TimeZone.Alaska;
        } else if (storedValue.equals("-10")) {
            retval = TimeZone.Hawaii;
        } else {
            java.util.TimeZone tzone = java.util.TimeZone.getDefault();
            int offset = tzone.getRawOffset();
            boolean dst = tzone.inDaylightTime(new Date());
            Log.d("Timezone", "offset == " + offset + " isdst? " + dst);
            // getRawOffset is in milliseconds and excludes daylight time. Integer division by
            // 3,600,000 gives whole hours, so -18,000,000 becomes -5, and getByOffset then
            // subtracts one more hour if the device is in daylight time now.
            retval = TimeZone.getByOffset(offset / 3600000, dst);
        }
        return retval;
    }

    public void setTimeZoneOffset(TimeZone tz) {
        // Relies on the declaration order of TimeZone: Atlantic has ordinal 0 and is stored as -4,
        // and Hawaii has ordinal 6 and is stored as -10, matching the strings getTimeZoneOffset
        // recognises.
        int val = tz.ordinal() + 4;
        val *= -1;
        try {
            SetText(kTIMEZONEOFFSET, val + "");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public boolean getUseDaylightSavings() {
        String storedValue = "";
        boolean retval = false;
        try {
            storedValue = GetText(kUSESDAYLIGHTSAVINGS, 2.0);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Only the exact text "YES" counts as true. "NO", an empty string from a failed or
        // timed-out request, or any other value yields false.
        retval = "YES".equals(storedValue);
        return retval;
    }

    public void setUseDaylightSavings(boolean useDst) {
        String value = "";
        if (useDst) value = "YES";
        else value = "NO";
        try {
            // SetText returns nothing and swallows transport errors, so the caller cannot tell
            // whether the write took effect.
            SetText(kUSESDAYLIGHTSAVINGS, value);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public String getGpsString() {
        String retval = "";
        try {
            // Getters that pass 2.0, here and for the address fields, give up after 2000 ms to
            // connect or between reads, and then return the empty string.
            retval = GetText(kGPS, 2.0);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return retval;
    }

    public String getModelName() {
        String retval = "";
        try{
            retval = GetText(kMODELNAME, -1);
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return retval;
    }

    public String getStreet() {
        String retval = "";
        try {
            retval = GetText(kSTREET, 2.0);
        }  catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return retval;
    }

    public String getCity() {
        String retval = "";
        try {
            retval = GetText(kCITY, 2.0);
        }  catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return retval;
    }

    public String getState() {
        String retval = "";
        try {
            retval = GetText(kSTATE, 2.0);
        }  catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return retval;
    }

    public String getZip() {
        String retval = "";
        try {
            retval = GetText(kZIP, 2.0);
        }  catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return retval;
    }

    //endregion



    public void runWebServiceInBackground(String url) {
        // Runs the scan off the calling thread. The url argument is not used; the networks found
        // are left in wifiArray.
        Thread t = new Thread(new Runnable() {
            public void run() {
                // The array this returns is discarded; readers must look at wifiArray, and nothing
                // signals when the thread has finished.
                getAllSsids();
            }
        });
        t.start();
    }

    /**
     * Posts {"key":key} to /psmGet and returns the reply's "value" string. Transport errors and a
     * missing or unparsable reply yield the empty string; only an UnsupportedEncodingException
     * from building the entity reaches the caller.
     */
    public String GetText(String key, double timeoutSecs) throws UnsupportedEncodingException {
        String data = "{\"key\":\"" + key + "\"}";

        HttpClient httpclient = new DefaultHttpClient();

        HttpParams httpParameters = httpclient.getParams();

        // A positive timeoutSecs becomes milliseconds for both the connect and socket timeouts, so
        // 2.0 gives 2000. Zero or a negative value leaves the client defaults.
        if(timeoutSecs > 0d) {
            HttpConnectionParams.setConnectionTimeout(httpParameters, (int) (1000 * timeoutSecs));
            HttpConnectionParams.setSoTimeout(httpParameters, (int) (1000 * timeoutSecs));
        }

        HttpPost httppost = new HttpPost(URLs.getInstance().getThermostatUrl() + "/psmGet");
        AppDelegate.myLog("calling " + URLs.getInstance().getThermostatUrl() + "/psmGet");
        StringEntity se = new StringEntity(data);
        httppost.setEntity(se);
        httppost.setHeader("Accept", "application/json");
        httppost.setHeader("Content-type", "application/json");
        String retVal;
        try {

            HttpResponse response = httpclient.execute(httppost);
            String temp = EntityUtils.toString(response.getEntity());

            AppDelegate.myLog("returned " + temp);

            JSONObject json = new JSONObject(temp);
            retVal = json.getString("value");

            if(retVal == null) {
                if(timeoutSecs > 0d) {
                    retVal = "";
                }else {
                    retVal = null;
                }
            }

        } catch (ClientProtocolException e) {
            Log.d("debug", "ClientProtocolException=" + e);
            retVal = "";
        } catch (java.io.IOException e) {
            Log.d("debug", "exception=" + e);
            retVal = "";
        } catch (JSONException e) {
            e.printStackTrace();
            retVal = "";
        }
        return retVal;
    }

    // sets the value data corresponding to key;
    public void SetText(String key, String Value) throws UnsupportedEncodingException {
        // Sends {"key":key,"value":Value} to /psmSet with no timeout set, so a silent thermostat
        // can block the caller as long as the client defaults allow. Like the key, Value is
        // inserted unescaped.
        String data = "{\"key\":\"" + key + "\",\"value\":\"" + Value + "\"}";

        HttpClient httpclient = new DefaultHttpClient();

        HttpPost httppost = new HttpPost(URLs.getInstance().getThermostatUrl() + "/psmSet");
        AppDelegate.myLog("calling " + URLs.getInstance().getThermostatUrl() + "/psmSet");
        StringEntity se = new StringEntity(data);
        httppost.setEntity(se);
        httppost.setHeader("Accept", "application/json");
        httppost.setHeader("Content-type", "application/json");

        try {
            HttpResponse response = httpclient.execute(httppost);

            String temp = EntityUtils.toString(response.getEntity());
            AppDelegate.myLog("responded with " + temp);
            JSONObject json = new JSONObject(temp);

            // The reply's "value" is only read to check the reply parses; the result is discarded.
            // A reply without it just logs a JSONException.
            json.getString("value");

        } catch (ClientProtocolException e) {

            Log.d("debug", "ClientProtocolException=" + e);

        } catch (java.io.IOException e) {
            Log.d("debug", "exception=" + e);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * Asks the thermostat to scan and returns the visible networks, or null if the request or the
     * JSON parsing fails.
     */
    public SsidInfo[] getAllSsids() {

        // Serialises scans on this StatStore, so a background scan and a direct call never
        // interleave their writes to wifiArray.
        synchronized (this) {
            SsidInfo[] retVal;
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(URLs.getInstance().getThermostatUrl() + "/sys/scan");
            AppDelegate.myLog("calling " + URLs.getInstance().getThermostatUrl() + "/sys/scan");
            httpget.setHeader("Accept", "application/json");
            httpget.setHeader("Content-type", "application/json");
            try {
                Log.d("debug - ssid", "----> want to list SSIDs");
                HttpResponse response = httpclient.execute(httpget);
                String sl = String.valueOf(response.getStatusLine());
                Log.d("debug - ssid", "<---- list SSIDs responce: " + sl);
                String temp = EntityUtils.toString(response.getEntity());
                Log.d("StatStore", temp);
                AppDelegate.myLog("responded with " + temp);
                JSONObject json = new JSONObject(temp);

                JSONArray jArray = json.getJSONArray("networks");
                List<String> ssids = new ArrayList<String>();
                // wifiArray is sized to the raw row count while the scan runs, and then holds the
                // filtered networks that are returned.
                wifiArray = new SsidInfo[jArray.length()];
                List<SsidInfo> networks = new ArrayList<SsidInfo>();

                Log.d("debug - ssid", "<---- " + jArray.length() +" ssid's found");
                for (int i = 0; i < jArray.length(); i++) {
                    // Each network is a positional array: name, MAC, encryption id, channel,
                    // signal strength, noise.
                    JSONArray row = jArray.getJSONArray(i);
                    SsidInfo info = new SsidInfo();
                    info.ssidName = row.getString(0);

                    // skip thermostat access points and duplicate names
                    if (!info.ssidName.startsWith("tstat") && !ssids.contains(info.ssidName)) {
                        // ssids records the names already kept, so the first row for a name wins.
                        // For example, rows "home", "tstat12", "home" yield a single entry for
                        // "home".
                        ssids.add(info.ssidName);
                        info.mac = row.getString(1);
                        // forInt throws IllegalArgumentException for an id outside 0 to 6. That
                        // exception is not caught here; it leaves the method with wifiArray
                        // holding the raw-sized array of nulls.
                        info.encryption = WifiEncryptionType.forInt(row.getInt(2));
                        info.channel = row.getInt(3);
                        info.signalStrength = row.getInt(4);
                        info.noise = row.getInt(5);
                        networks.add(info);
                    }
                }
                // The returned array and wifiArray are the same object, so a caller that changes
                // an element also changes the shared field.
                retVal = wifiArray = networks.toArray(new SsidInfo[networks.size()]);
            } catch (ClientProtocolException e) {

                Log.d("debug", "ClientProtocolException=" + e);
                // A JSON error inside the loop also lands here, leaving wifiArray as the raw-sized
                // array of nulls.
                retVal = null;
            } catch (java.io.IOException e) {
                Log.d("debug", "exception=" + e);
                retVal = null;
            } catch (JSONException e) {
                e.printStackTrace();
                retVal = null;
            }
            return retVal;
        }
    }  // getAllSsids

    /***
     *
     * @return the response body, or "error" after all retries failed
     */
    public String setActiveSsid(SsidInfo ssidInfo) throws UnsupportedEncodingException {
        // Posts the network's password, name and security id to /sys/network, with up to five
        // attempts. The first response of any HTTP status ends the loop, and its body is returned.
        int retries = 0;
        final int maxretries = 5;
        // JSONObject.quote escapes the name and password. String.valueOf turns a null into the
        // text "null", so a network without a password is sent with key "null". encryption must be
        // set, or reading fId throws NullPointerException.
        String data = "{\"key\":" + JSONObject.quote(String.valueOf(ssidInfo.ssidPassword)) + ",\"ssid\":" + JSONObject.quote(String.valueOf(ssidInfo.ssidName)) + ",\"security\":"
                + ssidInfo.encryption.fId + ",\"ip\":1}";  // hardcoded IP
        // same body with the password masked, for logging
        String logData = "{\"key\":\"***\",\"ssid\":" + JSONObject.quote(String.valueOf(ssidInfo.ssidName)) + ",\"security\":"
                + ssidInfo.encryption.fId + ",\"ip\":1}";
        Log.d("debug - setSsid", "sending json: " + logData);
        HttpClient httpclient = new DefaultHttpClient();

        HttpPost httppost = new HttpPost(URLs.getInstance().getThermostatUrl() + "/sys/network");
        AppDelegate.myLog("calling " + URLs.getInstance().getThermostatUrl() + "/sys/network with body " + logData);
        StringEntity se = new StringEntity(data);
        httppost.setEntity(se);
        httppost.setHeader("Accept", "application/json");
        httppost.setHeader("Content-type", "application/json");
        // Always overwritten: the loop runs at least once and sets either the response body or
        // "error".
        String retVal = "okay";
        // Used only after a failed attempt, to rejoin the thermostat's network before the next
        // try.
        networkManager nm = networkManager.getInstance(Application.getAppContext());

        do {
            try {
                HttpResponse response = httpclient.execute(httppost);

                String temp = EntityUtils.toString(response.getEntity());
                AppDelegate.myLog("responded with " + temp);
                Log.d("debug", "rsp=" + temp);
                retVal = temp;
                break;
            } catch (ClientProtocolException e) {
                AppDelegate.myLog("responded with Error" + e.getMessage());
                Log.d("debug", "ClientProtocolException=" + e);
                retVal = "error";

                // If networkManager reports that the device is not on the thermostat's network and
                // knows which one it wants, this reconnects and waits 5 s before the next attempt.
                if(nm.isConnectedToStat == false && nm.getWantedStat() != null) {
                    AppDelegate.myLog("CPE connecting to stat: " + nm.getWantedStat().SSID);
                    nm.connectToStat(nm.getWantedStat());
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }

            } catch (java.io.IOException e) {
                AppDelegate.myLog("responded with io error " + e.getMessage());
                Log.d("debug", "exception=" + e);
                retVal = "error";

                Log.d("debug", "nm.getWantedStat " + nm.getWantedStat());
                if(nm.isConnectedToStat == false && nm.getWantedStat() != null) {
                    AppDelegate.myLog("IOE connecting to stat: " + nm.getWantedStat().SSID);
                    nm.connectToStat(nm.getWantedStat());
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            // Pause between attempts; a successful attempt skips it through the break above. If
            // all five attempts fail and each triggers a reconnect, the call blocks for at least 5
            // × (5 + 1.5) = 32.5 s, so it belongs off the Android main thread.
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }while(++retries < maxretries);

        return retVal;
    }

    /**
     * Asks the thermostat to show a code on its display and reports the outcome through
     * broadcasts; the caller returns at once.
     */
    public void turnOnCode(final String code) {

        // Each call gets a fresh single-thread executor, so two calls can run at the same time.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Runnable run = new Runnable() {
            public void run() {
                // Counts down: the loop condition pre-decrements, so attempts run with retries 5,
                // 4, 3, 2, 1, and the last attempt is the one with retries == 1.
                int retries = 5;
                do {
                    String data = "{\"code\":\"0000\"}";
                    // Only exactly four digits are sent. A null, an empty string, or anything else
                    // such as "12a4" or "12345" is replaced by "0000".
                    if (!TextUtils.isEmpty(code) && code.matches("[0-9]{4}")) {
                        data = "{\"code\":\"" + code + "\"}";
                    }

                    HttpParams httpParameters = new BasicHttpParams();
                    // Each attempt builds a new client with a 3 s connect timeout and a 5 s read
                    // timeout.
                    int timeoutConnection = 3000;
                    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                    int timeoutSocket = 5000;
                    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                    HttpClient httpclient = new DefaultHttpClient(httpParameters);

                    HttpPost httppost = new HttpPost(URLs.getInstance().getThermostatUrl() + "/dispCode");
                    AppDelegate.myLog("sending statStore dispCode " + data);
                    try {
                        Log.d("API", "Data: " + data);
                        StringEntity se = new StringEntity(data);
                        httppost.setEntity(se);
                    } catch (UnsupportedEncodingException e) {
                        Log.d("debug", "unsupported encoding " + e);
                        AppDelegate.myLog("dispCode unspportedEncoding: " + e.getMessage());
                    }
                    // for JSON:

                    httppost.setHeader("Accept", "application/json");
                    httppost.setHeader("Content-type", "application/json");

                    // Execute HTTP Post Request
                    try {
                        Log.d("Tracer", "----> want to display code");
                        HttpResponse response = httpclient.execute(httppost);
                        AppDelegate.myLog("dispCode status: " + String.valueOf(response.getStatusLine()));
                        Log.d("Tracer", "<---- display code responded with " + response);
                        String temp = EntityUtils.toString(response.getEntity());
                        int rc = response.getStatusLine().getStatusCode();

                        Log.d("API", "unscrubbed display rc " + rc);


                        // Any HTTP response ends the loop through the break below, whatever its
                        // status; only 2xx counts as success. The success broadcast carries the
                        // status, and carries the code only when it was valid.
                        if (rc >= 200 && rc < 300) {
                            Intent i = new Intent(Application.STAT_SUCCESS_ACTION);
                            if (!TextUtils.isEmpty(code) && code.matches("[0-9]{4}")) {
                                i.putExtra("code", code);
                            }
                            i.putExtra("status", rc);
                            Log.d("API", " display rc " + rc);
                            Application.getAppContext().sendBroadcast(i);
                        } else {
                            // A non-2xx answer broadcasts failure only for a valid code, so a
                            // rejected "0000" request sends no broadcast at all.
                            if (!TextUtils.isEmpty(code) && code.matches("[0-9]{4}")) {
                                Log.d("API", " display rc " + rc);
                                Log.d("MESSAGE", "405");
                                Intent i = new Intent(Application.STAT_FAILURE_ACTION);
                                Application.getAppContext().sendBroadcast(i);
                            }
                        }

                        Log.d("debug", "rsp=" + temp);
                        break;
                    } catch (ClientProtocolException e) {

                        Log.d("debug", "ClientProtocolException=" + e.getMessage());
                        AppDelegate.myLog("ClientProtocolException: " + e.getMessage());
                        Log.d("MESSAGE", "414");
                        // Failure is broadcast once, on the final attempt. Protocol errors retry
                        // at once, without the 1.5 s pause that I/O errors get.
                        if (retries == 1) {
                            Intent i = new Intent(Application.STAT_FAILURE_ACTION);
                            Application.getAppContext().sendBroadcast(i);
                        }
                    } catch (IOException e) {
                        Log.d("debug", "exception=" + e.getMessage());
                        AppDelegate.myLog("IOException: " + e.getMessage());
                        Log.d("MESSAGE", "419");
                        if (retries == 1) {
                            Intent i = new Intent(Application.STAT_FAILURE_ACTION);
                            Application.getAppContext().sendBroadcast(i);
                        } else {
                            try {
                                Thread.sleep(1500);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                } while (--retries > 0);
            }
        };
        executor.execute(run);
        // shutdown lets the submitted task finish and then lets the executor's thread end.
        executor.shutdown();
    }


}
