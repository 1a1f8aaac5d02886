/*
 * Eagerly created singleton holding one thermostat's setup data: identity, location, zone,
 * installer contact, scanned networks and model. Every field is public and starts null, except
 * location.
 */
package dataTypes;

public class statInfo {
    private static statInfo ourInstance = new statInfo();
    public String uuid;
    public Address location = new Address();
    public String gpsCoordinates;
    public String statName;
    public TimeZone timezone;
    public String installerName;
    public String installerPhone;
    public SsidInfo[] wifis;
    public String frontPanelCode;
    public String model;

    public static statInfo getInstance() {
        return ourInstance;
    }

    private statInfo() {
    }

}
