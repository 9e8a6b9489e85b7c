/*
 * Callback contract for MQTT-related events: device status and data messages, alarm-loop and
 * power-state confirmations keyed by topic and index, network and device-list changes, profile and
 * room edits, and MQTT connect progress and result. It declares only abstract methods, so each
 * implementer must handle every event.
 */
package com.iot.tn.mqtt;

public interface ReceiverMsgListener {
    void onWifiNameConnected(String wifiName);

    void onMsgFromDevice(String topic, int wifiLevel, int version);

    void onMsgFromDeviceData(String topic, String message);

    void onSetSuccessCreateAlarmLoop(String topic, int index);

    void onCreateAlarmSuccessFromDevice(String topic, int index);

    void onDeleteAlarmLoopSuccessFromDevice(String topic, int index);

    void onNetworkChange(boolean isConnect);

    void onDeviceListChange();

    void onMsgPowerOnSwitch(String topic, int firmwareVersion, int[] statePowerOn);

    void onSetSuccessPowerState(String topic, int index);

    void onChangeProfile();

    void onChangeDeviceInRoom(String deviceId, String roomId);

    void onChangeRoomInfo();

    void onMqttConnectFinish(boolean isSuccess, String message);

    void onMqttConnecting(String message);

    void onDeleteAlarmSuccessFromDevice(String topic, int index);
}
