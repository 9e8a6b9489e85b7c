/*
 * Delivers MQTT events to activities as plain method calls. onCreate builds an MqttMessageReceiver
 * with this activity as its listener and registers its broadcast receiver and filter. onDestroy
 * unregisters it, so events arrive for the whole lifetime, including while paused. Every listener
 * method is empty, so subclasses override only the ones they handle, as AlarmLoopTimingActivity
 * does.
 */
package com.iot.tn.app.base;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;

import com.iot.tn.mqtt.MqttMessageReceiver;
import com.iot.tn.mqtt.ReceiverMsgListener;

public class BaseReceiverMsgActivity extends BaseActivity implements ReceiverMsgListener {

    protected BroadcastReceiver receiver;
    private MqttMessageReceiver mqttMessageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mqttMessageReceiver = new MqttMessageReceiver();
        // The listener is set before the receiver is created and registered.
        mqttMessageReceiver.setReceiverMsgListener(this);
        receiver = mqttMessageReceiver.createBroadcastReceiver();
        IntentFilter intentFilter = mqttMessageReceiver.createIntentFilter();
        registerReceiver(receiver, intentFilter);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver registered in onCreate is unregistered here, so it does not outlive the
        // activity.
        unregisterReceiver(receiver);

    }

    @Override
    public void onMsgPowerOnSwitch(String topic, int firmwareVersion, int[] statePowerOn) {

    }

    @Override
    public void onSetSuccessPowerState(String topic, int index) {

    }

    @Override
    public void onMsgFromDevice(String topic, int wifiLevel, int version) {

    }

    @Override
    public void onMsgFromDeviceData(String topic, String message) {

    }

    @Override
    public void onNetworkChange(boolean connected) {

    }

    @Override
    public void onChangeDeviceInRoom(String deviceId, String roomId) {

    }

    @Override
    public void onChangeRoomInfo() {

    }

    @Override
    public void onWifiNameConnected(String wifiName) {

    }

    @Override
    public void onChangeProfile() {

    }

    /**
     * Called when the device confirms a created loop; empty here.
     */
    @Override
    public void onSetSuccessCreateAlarmLoop(String topic, int index) {

    }

    @Override
    public void onCreateAlarmSuccessFromDevice(String topic, int index) {

    }

    @Override
    public void onDeleteAlarmSuccessFromDevice(String topic, int index) {

    }

    @Override
    public void onDeleteAlarmLoopSuccessFromDevice(String topic, int index) {

    }

    @Override
    public void onMqttConnectFinish(boolean isSuccess, String message) {

    }

    @Override
    public void onMqttConnecting(String message) {

    }

    @Override
    public void onDeviceListChange() {

    }


}
