/*
 * A Gson model of a room with its id, name and devices. Its id starts as "" when the JSON has
 * none, and setName returns the room so calls can chain.
 */
package com.iot.tn.app.room;

import com.google.gson.annotations.SerializedName;
import com.iot.tn.app.device.Device;

import java.util.ArrayList;
import java.util.List;

public class Room {
    @SerializedName("id")
    private String id = "";
    @SerializedName("name")
    private String name;
    @SerializedName("devices")
    private List<Device> deviceList;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Room setName(String name) {
        this.name = name;
        return this;
    }

    public List<Device> getDeviceList() {
        // When devices is missing, a new empty list comes back on each call, so anything added to
        // it is not kept in the room.
        return deviceList == null ? new ArrayList<>() : deviceList;
    }
}
