/*
 * Stand-in of the thermostat (a device, not rebuilt): a small HTTP server on port 80 of a loopback
 * address that answers the thermostat's local API as the app calls it. Its stored keys, front-panel
 * code and the Wi-Fi networks it sees come from thermostat-data.json beside it; its store and the
 * network it is given change as the app writes.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * An HTTP server that answers the app's local thermostat paths from a JSON object that reset()
 * loads. That object holds a key-value store, which psmGet and psmSet read and write, the networks
 * that /sys/scan lists, and the front-panel code that /dispCode checks. Posting a listed network
 * to /sys/network records it with its key, and GET /sys then reports status 2 if that key matches
 * the network's password, or a failure otherwise. The handler and the getters are synchronized on
 * the instance.
 */
public class ThermostatServer {
    private final File dataFile;
    private JSONObject data;
    /** The network that /sys/network gave it, with the key sent, or null. */
    private JSONObject joining;
    private String joiningKey;
    private boolean showingCode;

    public ThermostatServer(String host, int port, File dataFile) throws IOException, JSONException {
        this.dataFile = dataFile;
        reset();
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Reloads its data file and forgets any network it was given. */
    public synchronized void reset() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        joining = null;
        joiningKey = null;
        showingCode = false;
    }

    /** Whether its display shows its front-panel code, as /dispCode with "0000" asks. */
    public synchronized boolean isShowingCode() {
        return showingCode;
    }

    /** A stored value, as psmGet answers it, or null. */
    public synchronized String stored(String key) throws JSONException {
        return data.getJSONObject("store").optString(key, null);
    }

    public synchronized String joiningSsid() throws JSONException {
        return joining == null ? null : joining.getString("ssid");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            JSONObject store = data.getJSONObject("store");
            if (path.equals("/psmGet") && method.equals("POST")) {
                String key = new JSONObject(body).getString("key");
                if (store.has(key)) {
                    json(ex, 200, new JSONObject().put("value", store.getString(key)));
                } else {
                    json(ex, 404, new JSONObject().put("error", "no such key"));
                }
            } else if (path.equals("/psmSet") && method.equals("POST")) {
                JSONObject request = new JSONObject(body);
                store.put(request.getString("key"), request.getString("value"));
                json(ex, 200, new JSONObject().put("value", request.getString("value")));
            } else if (path.equals("/sys/scan") && method.equals("GET")) {
                JSONArray rows = new JSONArray();
                JSONArray networks = data.getJSONArray("networks");
                for (int i = 0; i < networks.length(); i++) {
                    JSONObject n = networks.getJSONObject(i);
                    rows.put(new JSONArray().put(n.getString("ssid")).put(n.getString("mac")).put(n.getInt("security"))
                            .put(n.getInt("channel")).put(n.getInt("signal")).put(n.getInt("noise")));
                }
                json(ex, 200, new JSONObject().put("networks", rows));
            } else if (path.equals("/sys/network") && method.equals("POST")) {
                JSONObject request = new JSONObject(body);
                JSONObject network = seen(request.getString("ssid"), request.getInt("security"));
                if (network == null) {
                    json(ex, 404, new JSONObject().put("success", false).put("error", "network not found"));
                } else {
                    joining = network;
                    joiningKey = request.optString("key", "");
                    json(ex, 200, new JSONObject().put("success", true));
                }
            } else if (path.equals("/sys") && method.equals("GET")) {
                json(ex, 200, new JSONObject().put("interface", "uap")
                        .put("connection", new JSONObject().put("station", station())));
            } else if (path.equals("/sys") && method.equals("POST")) {
                JSONObject station = new JSONObject(body).getJSONObject("connection").getJSONObject("station");
                if (station.optInt("configured", 1) == 0) {
                    joining = null;
                    joiningKey = null;
                }
                json(ex, 200, new JSONObject().put("success", true));
            } else if (path.equals("/dispCode") && method.equals("POST")) {
                String code = new JSONObject(body).getString("code");
                if (code.equals("0000")) {
                    showingCode = true;
                    json(ex, 200, new JSONObject().put("success", true));
                } else if (code.equals(data.getString("code"))) {
                    json(ex, 202, new JSONObject().put("success", true));
                } else {
                    json(ex, 403, new JSONObject().put("success", false));
                }
            } else if (path.equals("/provClientDone") && method.equals("POST")) {
                json(ex, 200, new JSONObject().put("success", true));
            } else {
                PortalServer.send(ex, 404, "text/plain", "not found: " + method + " " + path);
            }
        } catch (JSONException e) {
            PortalServer.send(ex, 400, "application/json", "{\"error\":" + JSONObject.quote(e.getMessage()) + "}");
        }
    }

    private JSONObject seen(String ssid, int security) throws JSONException {
        JSONArray networks = data.getJSONArray("networks");
        for (int i = 0; i < networks.length(); i++) {
            JSONObject n = networks.getJSONObject(i);
            if (n.getString("ssid").equals(ssid) && n.getInt("security") == security) {
                return n;
            }
        }
        return null;
    }

    /** Status 2 once it holds a network with its right key; else the failure its data gives. */
    private JSONObject station() throws JSONException {
        JSONObject station = new JSONObject();
        if (joining == null) {
            return station.put("configured", 0).put("status", 0);
        }
        station.put("configured", 1).put("ssid", joining.getString("ssid"));
        if (joining.has("failure")) {
            return station.put("status", 0).put("failure", joining.getString("failure"));
        }
        if (!joiningKey.equals(joining.optString("password", ""))) {
            return station.put("status", 0).put("failure", "auth_failed");
        }
        return station.put("status", 2);
    }

    private static void json(HttpExchange ex, int code, JSONObject body) throws IOException {
        PortalServer.send(ex, code, "application/json", body.toString());
    }
}
