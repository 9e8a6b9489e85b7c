/*
 * Builds an MqttAndroidClient for the given broker and client id and starts connecting with
 * automatic reconnect. It returns the client at once, because connect only starts the attempt, so
 * the connection may not be up yet.
 */
package com.iot.tn.mqtt;

import android.content.Context;
import android.util.Log;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Makes the MQTT client of MqttMessageServiceInit and starts its connection.
 */
public class PahoMqttClient {

    public MqttAndroidClient getMqttClient(Context context, String brokerUrl, String clientId) {
        MqttAndroidClient client = new MqttAndroidClient(context, brokerUrl, clientId);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(true);
        try {
            client.connect(options);
        } catch (MqttException e) {
            // A failure to start connecting is only logged, and the unconnected client is still
            // returned.
            Log.e("PahoMqttClient", "connect", e);
        }
        return client;
    }
}
