/*
 * Describes one device-sharing relation as Gson reads it from the server. It holds the shared
 * device's id and name, the other user's id, name and phone, and the device's MQTT topics. The
 * adapter uses the topics to unsubscribe after a share is cancelled. userId identifies the
 * recipient when the owner cancels.
 */
package com.iot.tn.app.deviceshare;

import com.google.gson.annotations.SerializedName;

public class DeviceShare {
    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    /**
     * Shown after userName in each row, joined by " - ".
     */
    @SerializedName("phone")
    private String userPhone;

    @SerializedName("user_name")
    private String userName;

    /**
     * Sent as the user to remove when the sharer cancels. When the recipient cancels, the
     * logged-in user's id is sent instead.
     */
    @SerializedName("user_id")
    private String userId;

    @SerializedName("type")
    private String type;

    /**
     * Both topics are passed to DeviceManager.doDeleteOnMqtt after a successful cancel.
     */
    @SerializedName("topicsub")
    private String topicSub;

    @SerializedName("topicpub")
    private String topicPub;

    public String getName() {
        return name;
    }

    public DeviceShare setName(String name) {
        this.name = name;
        return this;
    }


    public String getUserId() {
        return userId;
    }

    public DeviceShare setUserId(String userId) {
        this.userId = userId;
        return this;
    }


    public String getId() {
        return id;
    }

    public DeviceShare setId(String id) {
        this.id = id;
        return this;
    }

    public String getType() {
        return type;
    }

    public DeviceShare setType(String type) {
        this.type = type;
        return this;
    }

    public String getTopicSub() {
        return topicSub;
    }

    public DeviceShare setTopicSub(String topicSub) {
        this.topicSub = topicSub;
        return this;
    }

    public String getTopicPub() {
        return topicPub;
    }

    public DeviceShare setTopicPub(String topicPub) {
        this.topicPub = topicPub;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public DeviceShare setUserName(String userName) {
        this.userName = userName;
        return this;
    }


    public String getUserPhone() {
        return userPhone;
    }

    public DeviceShare setUserPhone(String userPhone) {
        this.userPhone = userPhone;
        return this;
    }
}
