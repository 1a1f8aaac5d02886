package com.solvalor.pro1wifi;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Robolectric's WifiManager, with disconnect accepted as a phone's Wi-Fi accepts it (Robolectric
 * leaves it to a system service that is not there, which refuses).
 */
@Implements(WifiManager.class)
public class PhoneWifi extends ShadowWifiManager {
    @Implementation
    protected boolean disconnect() {
        return true;
    }
}
