/*
 * Wi-Fi security modes with the numeric ids that StatStore reads from scan rows and sends as the
 * security field to /sys/network.
 */
package dataTypes;

public enum WifiEncryptionType {
    WLAN_SECURITY_NONE(0),
    WLAN_SECURITY_WEP_OPEN(1),
    WLAN_SECURITY_WEP_SHARED(2),
    WLAN_SECURITY_WPA(3),
    WLAN_SECURITY_WPA2(4),
    WLAN_SECURITY_WPA_WPA2_MIXED(5),
    WLAN_SECURITY_EAP_TLS(6);

    public final int fId;

    private WifiEncryptionType(int id) {
        fId = id;
    }

    /**
     * Linear search by id; any id outside 0 to 6, such as 7, throws IllegalArgumentException
     * instead of returning null.
     */
    public static WifiEncryptionType forInt(int id) {
        for(WifiEncryptionType e : WifiEncryptionType.values()) {
            if(e.fId == id) {
                return e;
            }
        }
        throw new IllegalArgumentException("Invalid encryption id: " + id);
    }
}
