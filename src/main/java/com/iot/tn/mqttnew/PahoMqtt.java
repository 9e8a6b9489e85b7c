/*
 * Wraps the Paho Android client: the constructor builds connect and offline-buffer options from
 * stored credentials and the broker URL, then creates the client and starts an asynchronous
 * connect. Connect failures go through a delayed retry loop in doConnect, while connection, loss
 * and incoming messages arrive through mqttCallbackExtended; all of them are reported to the
 * single MqttCallback given at construction. tryCount is shared by the retry loop and reset on
 * success, and subscribe, unsubscribe, publish and disconnect act on whichever client instance is
 * current.
 */
package com.iot.tn.mqttnew;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.iot.tn.app.Const;
import com.iot.tn.app.user.UserManager;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class PahoMqtt {
    private static String getLogTag() {
        return PahoMqtt.class.getSimpleName();
    }
    /**
     * Counts failed connect attempts in a row; it lives on the wrapper, not the client, so it
     * survives the rebuild done in createClient.
     */
    private int tryCount = 0;
    private MqttAndroidClient mqttAndroidClient;
    private MqttConnectOptions mqttConnectOptions;
    private DisconnectedBufferOptions disconnectedBufferOptions;
    private String serverUri;
    private MqttCallback callback;

    PahoMqtt(Context context, MqttCallback callback) {
        this.callback = callback;
        String mqttUserName = UserManager.getMqttAccess(context, 0);
        String mqttPassword = UserManager.getMqttAccess(context, 1);
        serverUri = Const.getMqttBrokerUrl(context);
        mqttConnectOptions = new MqttConnectOptions();
        // Paho then reconnects by itself after a lost connection and reports it through
        // connectComplete with reconnect set to true.
        mqttConnectOptions.setAutomaticReconnect(true);
        // With a persistent session the broker keeps this client id's subscriptions and queued QoS
        // 1 and 2 messages across reconnects.
        mqttConnectOptions.setCleanSession(false);
        mqttConnectOptions.setUserName(mqttUserName);
        mqttConnectOptions.setPassword(mqttPassword.toCharArray());
        mqttConnectOptions.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
        // A keep-alive ping every 15 seconds; a connect attempt gives up after 30 seconds.
        mqttConnectOptions.setKeepAliveInterval(15);
        mqttConnectOptions.setConnectionTimeout(30);

        disconnectedBufferOptions = new DisconnectedBufferOptions();
        disconnectedBufferOptions.setBufferEnabled(true);
        // Up to 100 publishes are held in memory while offline; with deleteOldestMessages false, a
        // publish on a full buffer fails with an MqttException instead of dropping the oldest.
        disconnectedBufferOptions.setBufferSize(100);
        disconnectedBufferOptions.setPersistBuffer(false);
        disconnectedBufferOptions.setDeleteOldestMessages(false);
        createClient(context);
    }

    private void createClient(Context context) {
        // The client id comes from UserManager, and the callback is set before connecting so that
        // no early event is missed.
        mqttAndroidClient = new MqttAndroidClient(context, serverUri, UserManager.getClientId(context));
        mqttAndroidClient.setCallback(mqttCallbackExtended);
        doConnect(context);
    }

    private void doConnect(final Context context) {
        try {
            addToHistory("Connecting to " + serverUri);
            mqttAndroidClient.connect(mqttConnectOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // Offline buffering is applied only after a successful connect, and resetting
                    // tryCount gives a later failure cycle the full number of retries.
                    mqttAndroidClient.setBufferOpts(disconnectedBufferOptions);
                    tryCount = 0;
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e(getLogTag(), "Failed to connect to: " + serverUri, exception);
                    // Allows up to 15 retries, 1 s apart, which makes 16 connect attempts in all.
                    // Retry 10 closes the client and builds a new one instead of reconnecting.
                    // tryCount is kept, so retries then continue at 11, and after the 15th failure
                    // the caller gets onConnectFail.
                    if (tryCount < 15) {
                        tryCount++;
                        // The progress text carries the retry number, so the first failure shows
                        // 1.
                        callback.onConnecting("Đang thử kết nối lần " + tryCount + "...");
                        // new Handler() uses the Looper of the thread running this listener, so
                        // the retry runs there after 1000 ms.
                        new Handler().postDelayed(() -> {
                            if (tryCount == 10) {
                                mqttAndroidClient.unregisterResources();
                                mqttAndroidClient.close();
                                createClient(context);
                            } else {
                                doConnect(context);
                            }
                        }, 1000);
                    } else {
                        String mess = "unknow error";
                        if (exception != null) {
                            mess = exception.getMessage();
                        }
                        callback.onConnectFail(new Exception("Không thể kết nối, Hãy thử khởi động lại ứng dụng! \n " + mess));
                    }
                }
            });
        } catch (Exception e) {
            Log.e(getLogTag(), "Error connect", e);
            onConnectFail(e);
        }
    }

    /**
     * Field initializers run before the constructor body, so this is non-null when createClient
     * registers it.
     */
    private MqttCallbackExtended mqttCallbackExtended = new MqttCallbackExtended() {
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            if (reconnect)
                addToHistory("Reconnected to : " + serverURI);
            else
                addToHistory("Connected to: " + serverURI);
            // Runs on the first connect and on every automatic reconnect, so onConnected may fire
            // many times per instance.
            callback.onConnected();
        }

        @Override
        public void connectionLost(Throwable cause) {
            addToHistory("The Connection was lost.");
            // Reports failure although automatic reconnect keeps running; a later connectComplete
            // reports success again.
            onConnectFail(cause);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            // The payload is decoded only for the log; the raw bytes are passed on unchanged.
            addToHistory("Incoming message: " + new String(message.getPayload()));
            callback.onMessageArrived(topic, message.getPayload());
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    };

    /**
     * Substitutes a generic exception when Paho supplies no cause, so the callback never receives
     * null.
     */
    private void onConnectFail(Throwable e) {
        callback.onConnectFail(e != null ? e : new Exception("Lỗi kết nối server mqtt"));
    }

    private void addToHistory(String mainText) {
        Log.e(getLogTag(), mainText);
    }

    void subscribeToTopic(final String subscriptionTopic) {
        try {
            // QoS 0 means delivery at most once; a failure is only logged and the caller is not
            // told.
            mqttAndroidClient.subscribe(subscriptionTopic, 0, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    addToHistory("Subscribed!");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    addToHistory("Failed to subscribe");
                }
            });
        } catch (MqttException ex) {
            Log.e(getLogTag(), "Error subscribing", ex);
        }
    }

    void unSubscribe(final String subscriptionTopic) {
        try {
            mqttAndroidClient.unsubscribe(subscriptionTopic, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    addToHistory("UnSubscribe Successfully " + subscriptionTopic);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    addToHistory("UnSubscribe Failed " + subscriptionTopic);
                }
            });
        } catch (MqttException ex) {
            Log.e(getLogTag(), "Error unSubscribing", ex);
        }
    }

    public void publishMessage(String publishTopic, byte[] msg) {
        try {
            // A new MqttMessage defaults to QoS 1 and not retained; while disconnected it goes
            // into the offline buffer.
            MqttMessage message = new MqttMessage();
            message.setPayload(msg);
            mqttAndroidClient.publish(publishTopic, message);
            // Logged once the publish is handed to the client, before any delivery confirmation,
            // since deliveryComplete does nothing.
            addToHistory("Message Published");
        } catch (MqttException e) {
            Log.e(getLogTag(), "Error Publishing", e);
        }
    }

    void disconnect() {
        try {
            Log.e(getLogTag(), "Disconnecting...");
            // Asynchronous; the client is not closed here and the listener only logs the outcome.
            mqttAndroidClient.disconnect(null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d(getLogTag(), "Successfully disconnected");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.d(getLogTag(), "Failed to disconnected " + exception.toString());
                }
            });
        } catch (MqttException ex) {
            Log.d(getLogTag(), "Failed to disconnected " + ex.getMessage());
        }
    }
}
