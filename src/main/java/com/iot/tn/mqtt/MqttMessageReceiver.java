/*
 * Routes broadcasts sent within the app to one ReceiverMsgListener. The filter from
 * createIntentFilter and the receiver from createBroadcastReceiver are registered as a pair. The
 * receiver matches each action string and forwards that intent's extras to the listener. MQTT
 * payloads go through checkMsg, which parses JSON keys into the listener's device callbacks. The
 * listener field is read each time a broadcast is delivered, so it can be set or replaced after
 * registration; while it is null, events are dropped.
 */
package com.iot.tn.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.iot.tn.app.device.Device;
import com.iot.tn.app.device.DeviceManager;
import com.iot.tn.mqttnew.MqttManagerNew;
import com.iot.tn.util.Preference;

import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MqttMessageReceiver {

    /**
     * The single destination for every event; it is checked for null before each call instead of
     * being required up front.
     */
    private ReceiverMsgListener receiverMsgListener;

    /**
     * Returns this so the listener can be set in the same expression that creates the receiver.
     */
    public MqttMessageReceiver setReceiverMsgListener(ReceiverMsgListener receiverMsgListener) {
        this.receiverMsgListener = receiverMsgListener;
        return this;
    }

    /**
     * Nhận dữ liệu từ service
     */
    public BroadcastReceiver createBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action checks are not chained with else, so every branch is tested for each
                // intent. The checks from ACTION_CHANGE_PROFILE onward dereference the action, so
                // an intent without one throws NullPointerException there.
                String action = intent.getAction();
                if (Objects.equals(intent.getAction(), "MQTT_CONNECTED")) {
                    if (receiverMsgListener != null) {
                        boolean state = intent.getBooleanExtra("KEY_MWTT_CONNECTING_STATE", false);
                        String msg = intent.getStringExtra("KEY_MWTT_CONNECTING_MESSAGE");
                        receiverMsgListener.onMqttConnectFinish(state, msg);
                    }
                }
                if (Objects.equals(intent.getAction(), "MQTT_CONNECTING")) {
                    if (receiverMsgListener != null) {
                        String msg = intent.getStringExtra("KEY_MWTT_CONNECTING_MESSAGE");
                        receiverMsgListener.onMqttConnecting(msg);
                    }
                }
                if (Objects.equals(intent.getAction(), "MQTT_ACTION")) {
                    String msg = intent.getStringExtra("MESSAGE");
                    String topic = intent.getStringExtra("TOPIC");
                    // A payload reaches checkMsg only when both the topic and the message are
                    // non-empty.
                    if (!TextUtils.isEmpty(topic) && !TextUtils.isEmpty(msg)) {
                        checkMsg(context, topic, msg);
                    }
                }
                if (Objects.equals(intent.getAction(), WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    // Only a connected Wi-Fi state is reported; the SSID is passed exactly as
                    // WifiManager returns it, which on Android is usually wrapped in quotes.
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (info != null && info.isConnected()) {
                        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        //noinspection ConstantConditions
                        String name = wifiMgr.getConnectionInfo().getSSID();
                        if (receiverMsgListener != null) {
                            receiverMsgListener.onWifiNameConnected(name);
                        }
                    }
                }
                if (Objects.equals(intent.getAction(), "CHANGE_LIST_DEVICE_ACTION")) {
                    if (receiverMsgListener != null) {
                        receiverMsgListener.onDeviceListChange();
                    }
                }
                if (Objects.requireNonNull(intent.getAction()).equalsIgnoreCase("ACTION_CHANGE_PROFILE")) {
                    if (receiverMsgListener != null) {
                        receiverMsgListener.onChangeProfile();
                    }
                }

                if (action.equalsIgnoreCase("ACTION_CHANGE_ROOM_INFO")) {
                    if (receiverMsgListener != null) {
                        receiverMsgListener.onChangeRoomInfo();
                    }
                }

                if (action.equalsIgnoreCase("ACTION_CHANGE_DEVICE_IN_ROOM")) {
                    String deviceId = intent.getStringExtra("DEVICE_ID");
                    String roomId = intent.getStringExtra("ROOM_ID");
                    if (receiverMsgListener != null) {
                        receiverMsgListener.onChangeDeviceInRoom(deviceId, roomId);
                    }
                }

                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    ConnectivityManager cm =
                            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    // A missing active network counts as disconnected, as does any state other
                    // than CONNECTED, such as CONNECTING.
                    boolean isConnected = activeNetwork != null &&
                            activeNetwork.getState() == NetworkInfo.State.CONNECTED;

                    if (receiverMsgListener != null) {
                        receiverMsgListener.onNetworkChange(isConnected);
                    }
                }
            }
        };
    }

    /**
     * Lists every action the receiver above handles; removing an action here stops it being
     * delivered even though its branch remains in onReceive.
     */
    public IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("MQTT_ACTION");
        filter.addAction("MQTT_CONNECTED");
        filter.addAction("MQTT_CONNECTING");
        filter.addAction("CHANGE_LIST_DEVICE_ACTION");
        filter.addAction("ACTION_CHANGE_PROFILE");
        filter.addAction("ACTION_CHANGE_DEVICE_IN_ROOM");
        filter.addAction("ACTION_CHANGE_ROOM_INFO");
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        return filter;
    }

    /**
     * Returns def only when the key is absent; a present value that is not an int throws
     * JSONException, which checkMsg catches.
     */
    private int getIntIfHas(JSONObject jsonObject, String key, int def) throws JSONException {
        return jsonObject.has(key) ? jsonObject.getInt(key) : def;
    }

    /**
     * Xử lý tin nhắn mqtt nhận về
     */
    public void checkMsg(Context context, String topic, String message) {
        List<Device> deviceList = Preference.getDeviceList(context);
        // A negative index means no saved device uses this topic.
        int index = DeviceManager.getIndexDeviceWithTopic(deviceList, topic);
        if (index < 0) {
            // Unsubscribing makes the broker stop sending for a topic that no saved device owns.
            // This happens before the listener check, so it runs even when no listener is set.
            MqttManagerNew.unSubscribe(topic);
            Log.e("Mqtt", String.format("No device with topic, unsubscribe topic:%s", topic));
            return;
        }
        if (receiverMsgListener == null) {
            Log.e("Mqtt", "receiverMsgListener null");
            return;
        }
        try {
            // The keys are independent, so one message can fire several callbacks in the order
            // below. Text that is not JSON is only logged. A JSONException partway through skips
            // the later keys, but callbacks that already ran are not undone.
            JSONObject jsonMessage = new JSONObject(message);
            // The raw message text is passed on unparsed, leaving the listener to read the "mqtt"
            // value itself.
            if (jsonMessage.has("mqtt")) receiverMsgListener.onMsgFromDeviceData(topic, message);
            if (jsonMessage.has("wificurrent")) {
                int level = jsonMessage.getInt("wificurrent");
                // Worked example: {"wificurrent":3,"version":2,"po1":1} calls
                // onMsgFromDevice(topic, 3, 2) and onMsgPowerOnSwitch(topic, 2, [1,0,0,0]). The
                // version and the po1 to po4 values fall back to 0 when absent.
                int version = getIntIfHas(jsonMessage, "version", 0);
                int p1 = getIntIfHas(jsonMessage, "po1", 0);
                int p2 = getIntIfHas(jsonMessage, "po2", 0);
                int p3 = getIntIfHas(jsonMessage, "po3", 0);
                int p4 = getIntIfHas(jsonMessage, "po4", 0);
                //update level wifi
                receiverMsgListener.onMsgFromDevice(topic, level, version);
                //update power
                receiverMsgListener.onMsgPowerOnSwitch(topic, version, new int[]{p1, p2, p3, p4});
            }

            // Each of the remaining keys carries one int id, read with getInt and forwarded with
            // the topic. Note that "sw" maps to the alarm-loop callback, and "sw_po" maps to the
            // power-state callback.
            if (jsonMessage.has("alarm")) {
                int updateAlarmId = jsonMessage.getInt("alarm");
                receiverMsgListener.onCreateAlarmSuccessFromDevice(topic, updateAlarmId);
            }

            if (jsonMessage.has("del_alarm")) {
                int deleteAlarmId = jsonMessage.getInt("del_alarm");
                receiverMsgListener.onDeleteAlarmSuccessFromDevice(topic, deleteAlarmId);
            }

            if (jsonMessage.has("sw_po")) {
                int po = jsonMessage.getInt("sw_po");
                receiverMsgListener.onSetSuccessPowerState(topic, po);
            }

            if (jsonMessage.has("sw")) {
                int loopId = jsonMessage.getInt("sw");
                receiverMsgListener.onSetSuccessCreateAlarmLoop(topic, loopId);
            }

            if (jsonMessage.has("del_lt")) {
                int deleteAlarmId = jsonMessage.getInt("del_lt");
                receiverMsgListener.onDeleteAlarmLoopSuccessFromDevice(topic, deleteAlarmId);
            }
        } catch (JSONException e) {
            Log.e("JSON ERROR", e.getMessage());
        }
    }
}
