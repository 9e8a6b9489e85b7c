package com.iot.tn.app;

import android.content.Context;
import android.text.TextUtils;

import com.iot.tn.app.user.UserManager;
import com.iot.tn.util.Preference;

/**
 * What the app and the switches agree on: MQTT payloads and topics, the broker, and the setup
 * messages sent to a new switch.
 */
public class Const {

    /**
     * The broker set under Preference.Key.MQTT_BROKER_URL, else the one of the user's domain.
     */
    public static String getMqttBrokerUrl(Context context) {
        String url = Preference.get(context).getString(Preference.Key.MQTT_BROKER_URL, null);
        if (!TextUtils.isEmpty(url)) return url;
        return "tcp://" + UserManager.getServerOfUser(context) + ":" + UserManager.getPortOfUser(context);
    }

    /**
     * Action n: 2k-1 turns switch k on, 2k turns it off; 97 and 98 ask for the status, 99 updates
     * the firmware and 100 resets the device.
     */
    public static String getMqttAction(int n) {
        return "{\"mqtt\":" + n + "}";
    }

    /**
     * Sets the state switch k takes at power-on (0 keep, 1 on, 2 off), as the device reports it.
     */
    public static String getMqttGetPowerState(int switchIndex, int state) {
        return "{\"po" + switchIndex + "\":" + state + "}";
    }

    /**
     * The topic the app publishes to and the device listens on.
     */
    public static String getTopicPub(String deviceId) {
        return "tn/" + deviceId + "/sub";
    }

    /**
     * The topic the device publishes on, made from the one it listens on.
     */
    public static String getTopicPubByTopicSub(String topicSub) {
        return topicSub.substring(0, topicSub.lastIndexOf('/')) + "/pub";
    }

    public static String getCmdAction(int n) {
        return "cmd" + n;
    }

    /**
     * The broker and topics a switch found by UDP is to use, in the form of the AP setting query.
     */
    public static String getConfigString(Context context, String topicSub) {
        return "cmd2?sub=" + topicSub
                + "&pub=" + getTopicPubByTopicSub(topicSub)
                + "&server=" + UserManager.getServerOfUser(context)
                + "&port=" + UserManager.getPortOfUser(context)
                + "&su=" + UserManager.getMqttAccess(context, 0)
                + "&sp=" + UserManager.getMqttAccess(context, 1);
    }
}
