/*
 * Wires MQTT events the same way as BaseReceiverMsgActivity, but for fragments. The receiver is
 * registered on the host activity in onCreate and removed in onDestroy, and all listener methods
 * are empty defaults.
 */
package com.iot.tn.app.base;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;

import com.iot.tn.mqtt.MqttMessageReceiver;
import com.iot.tn.mqtt.ReceiverMsgListener;

import java.util.Objects;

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
        // Needs an attached activity, because requireNonNull throws otherwise.
        Objects.requireNonNull(getActivity()).registerReceiver(receiver, intentFilter);
    }




    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The fragment must still be attached here too, or requireNonNull throws and the receiver
        // stays registered.
        Objects.requireNonNull(getActivity()).unregisterReceiver(receiver);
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
