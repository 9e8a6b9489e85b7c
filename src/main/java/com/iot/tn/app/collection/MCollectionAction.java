/*
 * One step of a collection: a device, one of its data points, and the value string to send to it.
 * Gson fills these objects from the server's collection data, while the detail screen builds new
 * ones from the user's dialog picks. The setters return this for chaining. getNameAction builds a
 * label from the data point's name, and for switch data it prefixes the action name that
 * SwitchData derives from the stored value.
 */
package com.iot.tn.app.collection;

import com.google.gson.annotations.SerializedName;
import com.iot.tn.app.device.Device;
import com.iot.tn.app.devicedata.DeviceData;
import com.iot.tn.app.switchdevice.SwitchData;

public class MCollectionAction {
    @SerializedName("id")
    private int id;

    @SerializedName("collection_id")
    private int collectionId;

    @SerializedName("device")
    private Device device;

    @SerializedName("device_data")
    private DeviceData deviceData;

    @SerializedName("value")
    private String value;

    public MCollectionAction() {
    }

    public int getId() {
        return id;
    }

    public MCollectionAction setId(int id) {
        this.id = id;
        return this;
    }

    public int getCollectionId() {
        return collectionId;
    }

    public MCollectionAction setCollectionId(int collectionId) {
        this.collectionId = collectionId;
        return this;
    }

    public String getValue() {
        return value;
    }

    public MCollectionAction setValue(String value) {
        this.value = value;
        return this;
    }

    public DeviceData getDeviceData() {
        return deviceData;
    }

    public MCollectionAction setDeviceData(DeviceData deviceData) {
        this.deviceData = deviceData;
        return this;
    }

    public Device getDevice() {
        return device;
    }

    public MCollectionAction setDevice(Device device) {
        this.device = device;
        return this;
    }

    /**
     * deviceData must be set before this is called; for any other data type the label is just the
     * data point's name.
     */
    public String getNameAction() {
        String name = deviceData.getName();
        if (deviceData instanceof SwitchData) {
            String action = ((SwitchData) deviceData).getActionNameFromMqtt(value);
            name = action + " " + name;
        }
        return name;
    }
}
