/*
 * Holds one data entry of a device as Gson reads it from the server, such as a switch, an alarm or
 * a looping alarm. The entry is tied to its device by deviceId and to its device's MQTT topics.
 * DeviceDataBuilder turns a plain DeviceData into the matching subclass by comparing getDataType()
 * with the DATA_TYPE_* constants. checkMsg filters incoming messages by topicPub and hands
 * matching ones to setStatusFromMsg, which subclasses override. Subclasses can report status
 * through onStatusChange.
 */
package com.iot.tn.app.devicedata;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.iot.tn.app.device.Device;

public class DeviceData {

    @SerializedName("id")
    private int id;

    @SerializedName("device_id")
    private String deviceId;

    @SerializedName("index")
    private int indexInDevice;

    @SerializedName("data_type")
    private String dataType;

    @SerializedName("value")
    private String value;

    @SerializedName("name")
    private String name;

    @SerializedName("topic")
    private String topic;

    @SerializedName("topicpub")
    private String topicPub;

    /**
     * Starts false and is only changed through setPending or by JSON parsing.
     */
    @SerializedName("pending")
    private boolean isPending = false;

    public DeviceData setOnStatusChange(OnStatusChange onStatusChange) {
        this.onStatusChange = onStatusChange;
        return this;
    }

    /**
     * Compares the message topic with topicPub, not topic, using Device.isSameTopic. A
     * non-matching message is dropped without reaching setStatusFromMsg.
     */
    public void checkMsg(String topic, String msg) {
        if (Device.isSameTopic(getTopicPub(), topic)) {
            setStatusFromMsg(msg);
        }
    }

    /**
     * Does nothing here. checkMsg calls it for each matching message, so a subclass must override
     * it to react.
     */
    public void setStatusFromMsg(String msg) {
        //for subclass
    }

    public String getTopicPub() {
        return topicPub;
    }

    public DeviceData setTopicPub(String topicPub) {
        this.topicPub = topicPub;
        return this;
    }

    public interface OnStatusChange {
        void onChange(int idInDevice, String msg);
    }

    /**
     * Transient, so Gson neither writes nor reads it. The JSON round trip in DeviceDataBuilder
     * therefore does not carry a listener over to the new subclass object.
     */
    protected transient OnStatusChange onStatusChange;

    public boolean isPending() {
        return isPending;
    }

    public DeviceData setPending(boolean pending) {
        isPending = pending;
        return this;
    }

    public String getTopic() {
        return topic;
    }

    public DeviceData setTopic(String topic) {
        this.topic = topic;
        return this;
    }

    public int getId() {
        return id;
    }

    public DeviceData setId(int id) {
        this.id = id;
        return this;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public DeviceData setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public String getName() {
        // Trims the stored field in place, so a later toJson or setName sees the trimmed value.
        if (name != null) {
            name = name.trim();
        }
        // A null, empty or all-blank name yields the fixed placeholder label. Callers that send
        // getName() to the server send that label, not an empty name.
        if (TextUtils.isEmpty(name)) {
            return "Chưa có tên";
        }
        return name;
    }

    public DeviceData setName(String name) {
        this.name = name;
        return this;
    }

    public String getDataType() {
        // Replaces a null type with "" and stores it, so this getter never returns null.
        if (TextUtils.isEmpty(dataType)) {
            dataType = "";
        }
        return dataType;
    }

    public DeviceData setDataType(String dataType) {
        this.dataType = dataType;
        return this;
    }

    public String getValue() {
        return value;
    }

    public DeviceData setValue(String value) {
        this.value = value;
        return this;
    }


    public int getIndexInDevice() {
        return indexInDevice;
    }

    public DeviceData setIndexInDevice(int indexInDevice) {
        this.indexInDevice = indexInDevice;
        return this;
    }


    //type
    public static final String DATA_TYPE_SWITCH = "switch";

    /**
     * Like the other type constants, it is matched case-insensitively, so "ALARM" and "alarm"
     * select the same subclass.
     */
    public static final String DATA_TYPE_ALARM = "alarm";

    public static final String DATA_TYPE_ALARM_LOOP = "alarm_loop";
}
