/*
 * Mutable description of one Wi-Fi network from a scan, plus the password used to join it.
 */
package dataTypes;

public class SsidInfo {
    public String ssidName;
    public String ssidPassword;
    public String mac;
    public WifiEncryptionType encryption;
    public int channel;
    public int signalStrength;
    public int noise;
}
