/*
 * Holds one Wi-Fi access point read from JSON, where Gson fills id and mac and the ssid and rssi
 * keys fill name and level, and turns the raw RSSI into a 0-4 signal bar count.
 */
package com.iot.tn.app.finddevice;

import com.google.gson.annotations.SerializedName;

public class WifiAP {
    @SerializedName("id")
    private int id;
    @SerializedName("ssid")
    private String name;
    @SerializedName("rssi")
    private int level;
    @SerializedName("mac")
    private String mac;

    /**
     * Empty constructor for Gson. The setters return this so calls can be chained.
     */
    public WifiAP(){}

    public WifiAP(int id, String name, int level) {
        this.id = id;
        this.name = name;
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public WifiAP setId(int id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public WifiAP setName(String name) {
        this.name = name;
        return this;
    }

    public int getLevel() {
        // Maps dBm to bars: 0 stays 0, -51 or more is 4, -60 to -52 is 3, -70 to -61 is 2, and
        // anything lower is 1. Example: -65 returns 2.
        if (this.level == 0){
            return 0;
        }else if (this.level >= -51){
            return 4;
        }else if (this.level >= -60){
            return 3;
        }else if (this.level >= -70){
            return 2;
        }else {
            return 1;
        }
    }

    public WifiAP setLevel(int level) {
        this.level = level;
        return this;
    }

    public String getMac() {
        return mac;
    }

    public WifiAP setMac(String mac) {
        this.mac = mac;
        return this;
    }

}
