/*
 * Replacement of the vendor portal, which can't be had here: a small HTTP server on loopback that
 * keeps accounts (seeded from portal-data.json beside it), signs users in, resets passwords, lists
 * premises, imports devices through the API account, and serves plain pages for the web panel.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A loopback HTTP server that answers a few portal paths from an in-memory map of accounts, which
 * reset() loads from the JSON data file and which device imports extend without writing the file
 * back. Every request goes through the synchronized handle, which picks a branch by path and
 * method and turns JSON parse errors into 400 answers. Users are checked by HTTP Basic e-mail and
 * password against the map. The device import instead requires API_USER with the constructor's
 * password and reads its fields from an XML body.
 */
public class PortalServer {
    public static final String API_USER = "pro1_api";

    private final File dataFile;
    private final String apiPassword;
    private final HttpServer server;
    /** Accounts by e-mail, as JSON objects of the data file's form. */
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();

    /** Serves on host:port; the device import accepts API_USER with apiPassword. */
    public PortalServer(String host, int port, File dataFile, String apiPassword) throws IOException, JSONException {
        this.dataFile = dataFile;
        this.apiPassword = apiPassword;
        reset();
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Reloads the accounts from the data file, dropping what the app changed. */
    public synchronized void reset() throws IOException, JSONException {
        accounts.clear();
        tokens.clear();
        JSONArray list = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject account = list.getJSONObject(i);
            accounts.put(account.getString("email"), account);
        }
    }

    public synchronized JSONObject account(String email) {
        return accounts.get(email);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.equals("/pro1/api_users/sign_in")) {
                signIn(ex, method, body);
            } else if (path.equals("/pro1/api/portal_user_password_reset") && method.equals("POST")) {
                JSONObject request = new JSONObject(body);
                boolean known = accounts.containsKey(request.optString("email"));
                send(ex, known ? 200 : 404, "application/json", known ? "{\"status\":\"sent\"}" : "{\"error\":\"unknown e-mail\"}");
            } else if (path.equals("/pro1/api/premises.json") && method.equals("GET")) {
                JSONObject account = userFromAuth(ex);
                if (account == null) {
                    send(ex, 401, "application/json", "{\"error\":\"not signed in\"}");
                } else {
                    send(ex, 200, "application/json", account.getJSONArray("premises").toString());
                }
            } else if (path.equals("/api/device_import.api_v1") && method.equals("POST")) {
                deviceImport(ex, body);
            } else if (path.startsWith("/pro1/engagement") && method.equals("GET")) {
                send(ex, 200, "text/html", "<html><body><h1>Portal</h1><p>" + escape(ex.getRequestURI().toString())
                        + "</p></body></html>");
            } else {
                send(ex, 404, "text/plain", "not found: " + method + " " + path);
            }
        } catch (JSONException e) {
            send(ex, 400, "application/json", "{\"error\":" + JSONObject.quote(e.getMessage()) + "}");
        }
    }

    private void signIn(HttpExchange ex, String method, String body) throws IOException, JSONException {
        JSONObject account = userFromAuth(ex);
        if (account == null) {
            send(ex, 401, "application/json", "{\"error\":\"Invalid email or password.\"}");
            return;
        }
        if (method.equals("GET")) {
            JSONObject copy = new JSONObject(account.toString());
            copy.remove("password");
            send(ex, 200, "application/json", copy.toString());
            return;
        }
        String login = new JSONObject(body).getJSONObject("api_user").getString("login");
        if (!login.equals(account.getString("email"))) {
            send(ex, 401, "application/json", "{\"error\":\"Invalid email or password.\"}");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, login);
        JSONObject user = new JSONObject();
        user.put("authentication_token", token);
        user.put("first_name", account.getString("first_name"));
        user.put("last_name", account.getString("last_name"));
        send(ex, 200, "application/json", new JSONObject().put("portal_user", user).toString());
    }

    /** The account whose e-mail and password the Basic auth header names, or null. */
    private JSONObject userFromAuth(HttpExchange ex) {
        String[] credentials = basicAuth(ex);
        if (credentials == null) {
            return null;
        }
        JSONObject account = accounts.get(credentials[0]);
        if (account == null || !credentials[1].equals(account.optString("password", null))) {
            return null;
        }
        return account;
    }

    private static String[] basicAuth(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        return colon < 0 ? null : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    /**
     * A request with a portal_email creates that account with its premise; any other adds the
     * device to the premise it names.
     */
    private void deviceImport(HttpExchange ex, String body) throws IOException, JSONException {
        String[] credentials = basicAuth(ex);
        if (credentials == null || !credentials[0].equals(API_USER) || !credentials[1].equals(apiPassword)) {
            send(ex, 401, "application/xml", status("unauthorized"));
            return;
        }
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            send(ex, 400, "application/xml", status("malformed request"));
            return;
        }
        JSONObject device = new JSONObject();
        for (String field : new String[] {"serial_number", "device_display_name", "device_type", "xmpp_password",
                "contractor_name", "contractor_telephone"}) {
            device.put(field, text(doc, field));
        }
        if (device.getString("serial_number").isEmpty()) {
            send(ex, 422, "application/xml", status("no serial number"));
            return;
        }
        String email = text(doc, "portal_email");
        JSONObject premise;
        if (!email.isEmpty()) {
            JSONObject account = accounts.get(email);
            if (account == null) {
                account = new JSONObject().put("email", email).put("first_name", text(doc, "portal_first_name"))
                        .put("last_name", text(doc, "portal_last_name")).put("premises", new JSONArray());
                accounts.put(email, account);
            }
            premise = new JSONObject().put("premise_id", text(doc, "premise_id"))
                    .put("account_number", text(doc, "acct_no"))
                    .put("address", text(doc, "premise_addr1") + ", " + text(doc, "premise_city") + ", "
                            + text(doc, "premise_state") + " " + text(doc, "premise_zip"))
                    .put("devices", new JSONArray());
            account.getJSONArray("premises").put(premise);
        } else {
            premise = findPremise(text(doc, "premise_id"), text(doc, "acct_no"));
            if (premise == null) {
                send(ex, 422, "application/xml", status("unknown premise"));
                return;
            }
        }
        premise.getJSONArray("devices").put(device);
        send(ex, 200, "application/xml", status("OK"));
    }

    private JSONObject findPremise(String premiseId, String accountNumber) throws JSONException {
        for (JSONObject account : accounts.values()) {
            JSONArray premises = account.getJSONArray("premises");
            for (int i = 0; i < premises.length(); i++) {
                JSONObject premise = premises.getJSONObject(i);
                if (premise.getString("premise_id").equals(premiseId)
                        && premise.getString("account_number").equals(accountNumber)) {
                    return premise;
                }
            }
        }
        return null;
    }

    private static String text(Document doc, String tag) {
        NodeList nodes = doc.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static String status(String status) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><status>" + escape(status) + "</status></response>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
