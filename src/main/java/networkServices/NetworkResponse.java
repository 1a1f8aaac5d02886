/*
 * Immutable pair of an HTTP status code and the response body as text, both fixed at construction
 * and read back through two getters.
 */
package networkServices;

/**
 * Status code and body of one HTTP exchange.
 */
public class NetworkResponse {
    private final int statusCode;
    private final String responseString;

    public NetworkResponse(int statusCode, String responseString) {
        this.statusCode = statusCode;
        this.responseString = responseString;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseString() {
        return responseString;
    }
}
