/*
 * Converts between the Wi-Fi address forms Android reports and java.net.InetAddress. The device's
 * integer Wi-Fi IPv4 address becomes dotted text and then an InetAddress, bytes in a buffer become
 * an address, and colon-separated BSSID text becomes a byte array. Both address methods print the
 * stack trace and return null when InetAddress.getByName fails.
 */
package com.iot.tn.esp.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class EspNetUtil {
    public static InetAddress getLocalInetAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        String ip = formatIpAddress(wifiInfo.getIpAddress());
        InetAddress inetAddress = null;
        try {
            inetAddress = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return inetAddress;
    }

    private static String formatIpAddress(int ipAddress) {
        byte[] ip = intToByteArray(ipAddress);
        String ipText = "";
        for (int i = ip.length - 1; i >= 0; i--) {
            ipText += ip[i] & 0xFF;
            if (i > 0) {
                ipText += ".";
            }
        }
        return ipText;
    }

    private static byte[] intToByteArray(int a) {
        int size = 4;
        byte[] ret = new byte[size];
        for (int i = 0; i < size; i++) {
            ret[i] = (byte) ((a >>> (size - 1 - i) * 8) & 0xFF);
        }
        return ret;
    }

    /**
     * Reads len bytes starting at offset as unsigned decimals joined by dots, so four bytes give
     * an IPv4 literal; the caller must keep offset+len within buf.
     */
    public static InetAddress parseInetAddr(byte[] buf, int offset, int len) {
        StringBuilder ipaddr = new StringBuilder();
        for (int i = 0; i < len; i++) {
            ipaddr.append(Integer.toString(buf[offset + i] & 0xff));
            if (i != len - 1) {
                ipaddr.append('.');
            }
        }

        InetAddress inetAddr = null;
        try {
            inetAddr = InetAddress.getByName(ipaddr.toString());
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return inetAddr;
    }

    /* Parse bssid into byte array */
    public static byte[] parseBssid2bytes(final String bssid) {
        String[] bssidSplits = bssid.split(":");
        byte[] bssidBytes = new byte[bssidSplits.length];
        for (int i = 0; i < bssidSplits.length; i++) {
            // Each part is parsed in base 16 and then cast, so "AA:BB:CC:DD:EE:FF" yields six
            // bytes with 0xAA stored as -86. A part that is not hex throws NumberFormatException.
            bssidBytes[i] = (byte) Integer.parseInt(bssidSplits[i], 16);
        }
        return bssidBytes;
    }
}
