package com.iot.tn.app.base;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;

import com.iot.tn.mqtt.MqttMessageReceiver;
import com.iot.tn.mqtt.ReceiverMsgListener;

import java.util.Objects;

/**
 * Same receiver wiring as BaseReceiverMsgActivity, but registered on the host activity. All
 * callbacks default to no-ops.
 */
public class BaseReceiverMsgFragment extends BaseFragment implements ReceiverMsgListener {
    protected BroadcastReceiver receiver;
    private MqttMessageReceiver mqttMessageReceiver;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mqttMessageReceiver = new MqttMessageReceiver();
        mqttMessageReceiver.setReceiverMsgListener(this);
        receiver = mqttMessageReceiver.createBroadcastReceiver();
        IntentFilter intentFilter = mqttMessageReceiver.createIntentFilter();
        // Requires the fragment to be attached at onCreate, otherwise requireNonNull throws.
        Objects.requireNonNull(getActivity()).registerReceiver(receiver, intentFilter);
    }




    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the same host activity. This relies on the fragment still being
        // attached here, otherwise it throws.
        Objects.requireNonNull(getActivity()).unregisterReceiver(receiver);
    }


    @Override
    public void onMsgPowerOnSwitch(String deviceTopic, int valuePowerOn, int[] listProfile) {

    }

    @Override
    public void onSetSuccessPowerState(String deviceTopic, int index) {

    }

    @Override
    public void onMsgFromDevice(String type, int index, int value) {

    }

    @Override
    public void onMsgFromDeviceData(String deviceType, String listValue) {

    }

    @Override
    public void onNetworkChange(boolean connected) {

    }

    @Override
    public void onChangeDeviceInRoom(String roomId, String deviceId) {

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
    public void onMqttConnectFinish(boolean mqttConnected, String wifiName) {

    }

    @Override
    public void onMqttConnecting(String wifiName) {

    }

    @Override
    public void onDeviceListChange() {

    }
}
