/*
 * Holds one static MQTT client and turns its events into app-internal broadcasts. initMqtt must
 * run first: it builds a PahoMqtt whose callback updates the static isConnected flag and sends
 * MQTT_CONNECTING, MQTT_CONNECTED or MQTT_ACTION intents scoped to this package. publishMessage,
 * subscribe and unSubscribe forward to that client, and disconnect drops the flag without clearing
 * the client reference.
 */
package com.iot.tn.mqttnew;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.iot.tn.mqtt.MqttMessageServiceInit;

public class MqttManagerNew {
    public static final String TAG = MqttManagerNew.class.getSimpleName();
    private static PahoMqtt pahoMqtt;
    /**
     * Written only by the client callbacks and by disconnect, so it reflects the last reported
     * event rather than a live check of the connection.
     */
    private static boolean isConnected = false;

    public static void initMqtt(Context context) {
        Log.e(TAG, "mqtt initing...");
        // A new client is built when none exists or the last reported event was a failure, such as
        // a lost connection.
        if (pahoMqtt != null && isConnected()) {
            Log.e(TAG, "mqtt connected, not need connect again");
            return;
        }
        pahoMqtt = new PahoMqtt(context, new MqttCallback() {
            @Override
            public void onConnecting(String message) {
                notifyMqttConnecting(context, message);
            }

            @Override
            public void onConnected() {
                isConnected = true;
                notifyMqttConnectFinish(context, true, "");
            }

            @Override
            public void onConnectFail(Throwable e) {
                isConnected = false;
                notifyMqttConnectFinish(context, false, e.getMessage());
            }

            @Override
            public void onMessageArrived(String subTopic, byte[] payload) {
                // The payload bytes are decoded with the platform default charset before being
                // broadcast as text.
                setMessageNotification(context, subTopic, new String(payload));

            }
        });
    }

    public static PahoMqtt getPahoMqtt() {
        return pahoMqtt;
    }

    public static boolean isConnected() {
        return isConnected;
    }

    public static void disconnect() {
        if (pahoMqtt != null) {
            pahoMqtt.disconnect();
        }
        // Cleared at once, before the asynchronous disconnect finishes, so isConnected reads false
        // even if that disconnect later fails.
        isConnected = false;
    }

    private static void setMessageNotification(Context context, String topic, String msg) {
        MqttMessageServiceInit.saveLogIfNeed(context, topic, msg);
        Log.e("MqttMessageServiceInit", msg + " from " + topic);
        Intent intent = new Intent();
        // Together with setPackage this limits delivery to this app, and the flag lets the
        // broadcast reach its receivers even while the app is in the stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction("MQTT_ACTION");
        intent.setPackage(context.getPackageName());
        intent.putExtra("TOPIC", topic);
        intent.putExtra("MESSAGE", msg);
        context.sendBroadcast(intent);
    }

    private static void notifyMqttConnectFinish(Context context, boolean isSuccess, String message) {
        Intent intent = new Intent("MQTT_CONNECTED");
        intent.setPackage(context.getPackageName());
        intent.putExtra("KEY_MWTT_CONNECTING_STATE", isSuccess);
        intent.putExtra("KEY_MWTT_CONNECTING_MESSAGE", message);
        context.sendBroadcast(intent);
    }

    public static void notifyMqttConnecting(Context context, String message) {
        Intent intent = new Intent("MQTT_CONNECTING");
        intent.setPackage(context.getPackageName());
        intent.putExtra("KEY_MWTT_CONNECTING_MESSAGE", message);
        context.sendBroadcast(intent);
    }

    /**
     * Needs initMqtt to have run, since getPahoMqtt returns null until then; the result is always
     * an empty string, and publish errors are only logged inside PahoMqtt.
     */
    public static String publishMessage(Context context, final String pubTopic, String message) {
        getPahoMqtt().publishMessage(pubTopic, message.getBytes());
        return "";
    }

    public static String subscribe(String topicSub) {
        getPahoMqtt().subscribeToTopic(topicSub);
        return "";
    }

    public static String unSubscribe(String topicSub) {
        getPahoMqtt().unSubscribe(topicSub);
        return "";
    }
}
