/*
 * Remembers Wi-Fi passwords in Preference, each stored under its SSID as the key, and keeps the
 * most recently saved SSID under one fixed key.
 */
package com.iot.tn.app.finddevice;

import android.content.Context;

import com.iot.tn.util.Preference;

public class WifiUtil {

    private static final String KEY_LAST_WIFI_NAME = "com.iot.tn" + "_LAST_WIFI";

    public static void save(Context context, String ssid, String pass){
        Preference.save(context, ssid, pass);
        Preference.save(context, KEY_LAST_WIFI_NAME, ssid);
    }

    public static String getLastWifi(Context context){
        // Both getters return an empty string when nothing was saved.
        return Preference.get(context).getString(KEY_LAST_WIFI_NAME, "");
    }

    public static String getWifiPass(Context context, String ssid){
        return Preference.get(context).getString(ssid, "");
    }
}
