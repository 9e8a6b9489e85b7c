/*
 * Gson model of a signed-in account as returned by the server and stored in Preference. Besides
 * plain fields, it derives the MQTT broker host and port from the "domain" field, which must have
 * the form "host:port". It builds the avatar URL by prefixing the media_base_url string resource
 * to the stored relative path. The MQTT credentials come from static constants, not from the JSON.
 */
package com.iot.tn.app.user;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.iot.tn.R;
import com.iot.tn.app.base.App;
import com.iot.tn.util.ViewUtil;

public class User {

    private static final int ROLE_ADMIN = 1;
    private static final int ROLE_USER = 2;
    @SerializedName("domain")
    private String domain;
    @Expose
    @SerializedName("id")
    private String userId;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("phone")
    private String phone;
    @Expose
    @SerializedName("birthday")
    private Object birthDay;
    @Expose
    @SerializedName("timecreate")
    private String timeCreate;
    @Expose
    @SerializedName("timeupdate")
    private String timeUpdate;
    @Expose
    @SerializedName("avatar")
    private String avatar;
    @SerializedName("role_id")
    private int role;
    @Expose
    @SerializedName("token_id")
    private String token;

    private transient final static String SP = "MQTT_PASSWORD_PLACEHOLDER";
    private transient final static String SU = "MQTT_USER_PLACEHOLDER";

    /**
     * Splits "host:port" and returns the part at index. For example, "broker.example:1883" gives
     * "broker.example" for 0 and "1883" for 1. Any other shape, including an empty domain, no
     * colon, or more than one colon, shows a toast and returns "".
     */
    private String splitDomain(int index) {
        if (!TextUtils.isEmpty(domain)) {
            String strings[] = domain.split(":");
            if (strings.length == 2) {
                return strings[index];
            }
        }
        ViewUtil.MToast.toast(App.getContext(), "domain empty, please logout and login again");
        return "";
    }

    public String getServer() {
        return splitDomain(0);
    }

    public int getPort() {
        try {
            // An empty or non-numeric port part makes parseInt throw, and that case maps to 0.
            return Integer.parseInt(splitDomain(1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }


    public String getDomain() {
        return domain;
    }

    public User setDomain(String domain) {
        this.domain = domain;
        return this;
    }

    public int getRole() {
        return role;
    }

    public User setRole(int role) {
        this.role = role;
        return this;
    }

    public boolean isAdmin() {
        return role == ROLE_ADMIN;
    }

    public String getUserId() {
        return userId;
    }

    public User setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getName() {
        return name;
    }

    public User setName(String name) {
        this.name = name;
        return this;
    }

    public String getPhone() {
        return phone;
    }

    public User setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public Object getBirthDay() {
        return birthDay;
    }

    public User setBirthDay(Object birthDay) {
        this.birthDay = birthDay;
        return this;
    }

    public String getTimeCreate() {
        return timeCreate;
    }

    public User setTimeCreate(String timeCreate) {
        this.timeCreate = timeCreate;
        return this;
    }

    public String getTimeUpdate() {
        return timeUpdate;
    }

    public User setTimeUpdate(String timeUpdate) {
        this.timeUpdate = timeUpdate;
        return this;
    }

    public String getAvatar() {
        // Only the relative path is stored. The base URL is read from resources on every call.
        return App.getContext().getString(R.string.media_base_url) + avatar;
    }

    public User setAvatar(String avatar) {
        this.avatar = avatar;
        return this;
    }

    public String getToken() {
        return token;
    }

    public User setToken(String token) {
        this.token = token;
        return this;
    }

    /**
     * These values are the same for every user; UserManager.getMqttAccess picks one of the two by
     * type.
     */
    public String getPassMqttAccess() {
        return SP;
    }

    public String getUserMqttAccess() {
        return SU;
    }
}
