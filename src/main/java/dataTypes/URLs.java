package dataTypes;

/**
 * Singleton holding fixed endpoint strings; every getter returns a constant.
 */
public class URLs {

    private static URLs ourInstance = new URLs();

    private final boolean isProduction;

    public static URLs getInstance() {
        return ourInstance;
    }

    /**
     * isProduction is always true; none of the getters read it.
     */
    private URLs() {
        isProduction = true;
    }

    //region BaseURLs
    public String getControlUrl() {
        return "https://ws5.backend-host.example/pro1/engagement";
    }

    public String getAutologinUrl() {
        return "https://ws5.backend-host.example/pro1/engagement/#autologin/";
    }

    public String getNewStatUrl() {
        return "https://import.backend-host.example/api/device_import.api_v1";
    }
    //endregion

    //region account services
    public String checkUserLogin() {
        return "https://ws5.backend-host.example/pro1/api_users/sign_in";
    }

    public String resetPassword() {
        return "https://ws5.backend-host.example/pro1/api/portal_user_password_reset";
    }

    public String getPremises() {
        return "https://ws5.backend-host.example/pro1/api/premises.json";
    }
    /**
     * Format string for String.format with one %s argument, e.g. a tip id appended after "#tips/".
     */
    public String notificationEndpointFormat() {
        return "https://ws5.backend-host.example/pro1/engagement#tips/%s";
    }

    public String getPassword() {
        return "PASSWORD_PLACEHOLDER";
    }

    //endregion
}
