package dataTypes;

/**
 * Singleton holding the endpoints. The portal's base, the import base, the thermostat's address and
 * the internet probe's address are read once from the system properties pro1.portal, pro1.import,
 * pro1.thermostat and pro1.probe, which default to the production values; the getters build their
 * URLs from them.
 */
public class URLs {

    private static URLs ourInstance = new URLs();

    private final boolean isProduction;

    private final String portal = System.getProperty("pro1.portal", "https://ws5.backend-host.example");
    private final String importBase = System.getProperty("pro1.import", "https://import.backend-host.example");
    private final String thermostat = System.getProperty("pro1.thermostat", "192.168.10.1");
    private final String probe = System.getProperty("pro1.probe", "203.0.113.58");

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
        return portal + "/pro1/engagement";
    }

    public String getAutologinUrl() {
        return portal + "/pro1/engagement/#autologin/";
    }

    public String getNewStatUrl() {
        return importBase + "/api/device_import.api_v1";
    }

    /** Base URL of the thermostat's own HTTP API, e.g. http://192.168.10.1. */
    public String getThermostatUrl() {
        return "http://" + thermostat;
    }

    public String getThermostatAddress() {
        return thermostat;
    }

    /** Host that networkManager connects to on port 80 to tell whether the internet is reachable. */
    public String getProbeAddress() {
        return probe;
    }
    //endregion

    //region account services
    public String checkUserLogin() {
        return portal + "/pro1/api_users/sign_in";
    }

    public String resetPassword() {
        return portal + "/pro1/api/portal_user_password_reset";
    }

    public String getPremises() {
        return portal + "/pro1/api/premises.json";
    }
    /**
     * Format string for String.format with one %s argument, e.g. a tip id appended after "#tips/".
     */
    public String notificationEndpointFormat() {
        return portal + "/pro1/engagement#tips/%s";
    }

    public String getPassword() {
        return "PASSWORD_PLACEHOLDER";
    }

    //endregion
}
