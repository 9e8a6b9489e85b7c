/*
 * Every method has an empty body, so subclasses override only the events they handle.
 */
package com.iot.tn.mqttnew;

public class MqttCallback {
    public void onConnected() {}

    public void onConnectFail(Throwable e) {}

    public void onMessageArrived(String subTopic, byte[] payload) {}

    public void onConnecting(String message) {}
}
