/*
 * Stand-in for the ESP-Touch library's Wi-Fi helper: reads the connected Wi-Fi from WifiManager.
 */
package com.iot.tn.esp.demo_activity;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class EspWifiAdminSimple {
    private final Context context;

    public EspWifiAdminSimple(Context context) {
        this.context = context;
    }

    private WifiInfo getConnectedWifiInfo() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        return info == null || info.getNetworkId() == -1 && info.getBSSID() == null ? null : info;
    }

    /**
     * The SSID without its quotes, or null when no Wi-Fi is connected.
     */
    public String getWifiConnectedSsid() {
        WifiInfo info = getConnectedWifiInfo();
        if (info == null || info.getSSID() == null || info.getSSID().equals(WifiManager.UNKNOWN_SSID)) return null;
        String ssid = info.getSSID();
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) ssid = ssid.substring(1, ssid.length() - 1);
        return ssid;
    }

    public String getWifiConnectedBssid() {
        WifiInfo info = getConnectedWifiInfo();
        return info == null ? null : info.getBSSID();
    }

    /**
     * The SSID as it goes on the air: non-ASCII characters become '?'.
     */
    public String getWifiConnectedSsidAscii(String ssid) {
        return ssid == null ? null : ssid.replaceAll("[^\\x20-\\x7E]", "?");
    }
}
