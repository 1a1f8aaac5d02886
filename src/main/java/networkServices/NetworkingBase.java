/*
 * Static HTTP helpers for subclasses: openURLConnection configures a connection and writes an
 * optional UTF-8 body, then getResponseFromConnection reads the status and the whole body into a
 * NetworkResponse. The calls go in that order, since the first returns the connection the second
 * consumes. closeCloseable closes each stream the other two open, and it only prints a close
 * failure instead of throwing it.
 */
package networkServices;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HttpURLConnection helpers shared by the API calls.
 */
public class NetworkingBase {

    /**
     * Used as both the connect and the read timeout, so a server that stays silent fails each
     * phase after 15 seconds instead of blocking the calling thread indefinitely.
     */
    private static final int TIMEOUT_MS = 15 * 1000;

    /**
     * Opens a connection with the given method and headers and, when body is not null, sends it.
     */
    protected static HttpURLConnection openURLConnection(String urlSpec, String body, Map<String, String> headers,
            String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlSpec).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // A null body skips the output stream entirely; setDoOutput has to be set before
        // getOutputStream, or the stream cannot be opened for writing.
        if (body != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body.getBytes("UTF-8"));
            } finally {
                closeCloseable(out);
            }
        }
        return connection;
    }

    /**
     * Reads the status code and the body; for an error status the body is the error stream.
     */
    protected static NetworkResponse getResponseFromConnection(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream on a 4xx or 5xx status, so those codes read
        // the error stream instead; that stream can be null when there is no error body, which
        // yields an empty string rather than an exception.
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            return new NetworkResponse(code, "");
        }
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            return new NetworkResponse(code, buf.toString("UTF-8"));
        } finally {
            closeCloseable(in);
        }
    }

    protected static void closeCloseable(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
