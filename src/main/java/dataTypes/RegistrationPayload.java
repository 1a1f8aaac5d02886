/*
 * Mutable record of a registration response: status code, reason, message, and whether a retry
 * makes sense. The no-argument constructor fills in values for a response that has not completed,
 * and the copy constructor duplicates all four fields from another instance.
 */
package dataTypes;

public class RegistrationPayload {

    private int responseCode;
    private String responseReason;
    private String message;
    private boolean retryable;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getResponseReason() {
        return responseReason;
    }

    public void setResponseReason(String responseReason) {
        this.responseReason = responseReason;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public void setRetryable(boolean retryable) {
        this.retryable = retryable;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }


    /**
     * old must not be null. The two strings are shared with old, which is harmless because Java
     * Strings are immutable.
     */
    public RegistrationPayload(RegistrationPayload old){

        this.responseReason = old.getResponseReason();
        this.responseCode = old.getResponseCode();
        this.message = old.getMessage();
        this.retryable = old.isRetryable();

    }


    /**
     * Defaults describe an unfinished request: code 404, reason "not found", message "not
     * complete", retryable true.
     */
    public RegistrationPayload(){
        this.responseCode = 404;
        this.responseReason = "not found";
        this.message = "not complete";
        this.retryable = true;
    }
}
