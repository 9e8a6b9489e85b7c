/*
 * Stand-in for an ESP8266 smart switch of 1, 2 or 4 channels, which can't be had here. It joins the
 * MQTT broker, listens on its topicsub and answers on its topicpub as the app's Const and
 * MqttMessageReceiver expect: {"mqtt":n} commands and their echo, a status with wificurrent,
 * version and po1..po4, power-on states acknowledged with sw_po, firmware update, reset, and alarm
 * and cycle messages acknowledged and kept. A plain stand-in: no clocks or timers run on it.
 */
package stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class SwitchDevice {
    public final String id, type;
    public final boolean[] on;
    public final int[] powerOn;
    public final Map<Integer, String> alarms = new LinkedHashMap<>();
    public final Map<Integer, String> loops = new LinkedHashMap<>();
    public int version;
    public int rssi = -55;
    private final RestServer rest;
    private MqttClient client;
    private String topicPub;

    /** The REST stand-in learns the device, and gives the version a firmware update moves to. */
    public SwitchDevice(String id, String type, int version, RestServer rest) {
        this.id = id;
        this.type = type;
        this.version = version;
        this.rest = rest;
        int channels = Character.getNumericValue(type.charAt(type.length() - 1));
        on = new boolean[channels];
        powerOn = new int[channels];
        rest.registerDevice(id, type);
    }

    public synchronized void connect(String brokerUrl, String topicSub, String topicPub) throws MqttException {
        this.topicPub = topicPub;
        client = new MqttClient(brokerUrl, "switch_" + id, new MemoryPersistence());
        client.connect();
        client.subscribe(topicSub, (topic, message) -> onMessage(new String(message.getPayload(), StandardCharsets.UTF_8)));
    }

    public synchronized boolean isConnected() {
        return client != null && client.isConnected();
    }

    public synchronized void disconnect() throws MqttException {
        if (isConnected()) {
            client.disconnect();
            client.close();
        }
        client = null;
    }

    private void publish(String message) throws MqttException {
        client.publish(topicPub, new MqttMessage(message.getBytes(StandardCharsets.UTF_8)));
    }

    private void publish(String key, int value) throws MqttException {
        publish("{\"" + key + "\":" + value + "}");
    }

    private synchronized void onMessage(String text) throws Exception {
        JsonObject message = JsonParser.parseString(text).getAsJsonObject();
        if (message.has("mqtt")) {
            int n = getInt(message, "mqtt");
            if (n >= 1 && n <= 2 * on.length) {
                on[(n - 1) / 2] = n % 2 == 1;
                publish("mqtt", n);
            } else if (n == 97) {
                for (int k = 1; k <= on.length; k++) publish("mqtt", on[k - 1] ? 2 * k - 1 : 2 * k);
            } else if (n == 98) {
                publishStatus();
            } else if (n == 99) {
                version = rest.getVersion(type);
                publishStatus();
            } else if (n == 100) {
                alarms.clear();
                loops.clear();
                new Thread(() -> {
                    try {
                        disconnect();
                    } catch (MqttException ignored) {
                    }
                }).start();
            }
            return;
        }
        for (int k = 1; k <= powerOn.length; k++) {
            if (message.has("po" + k)) {
                powerOn[k - 1] = getInt(message, "po" + k);
                publish("sw_po", k);
            }
        }
        if (message.has("del_alarm")) {
            alarms.remove(getInt(message, "del_alarm"));
            publish("del_alarm", getInt(message, "del_alarm"));
        } else if (message.has("alarm")) {
            alarms.put(getInt(message, "alarm"), text);
            publish("alarm", getInt(message, "alarm"));
        } else if (message.has("del_lt")) {
            loops.remove(getInt(message, "del_lt"));
            publish("del_lt", getInt(message, "del_lt"));
        } else if (message.has("sw")) {
            loops.put(getInt(message, "sw"), text);
            publish("sw", getInt(message, "sw"));
        }
    }

    private static int getInt(JsonObject message, String key) {
        return message.get(key).getAsInt();
    }

    private void publishStatus() throws MqttException {
        JsonObject status = new JsonObject();
        status.addProperty("wificurrent", rssi);
        status.addProperty("version", version);
        for (int k = 1; k <= 4; k++) status.addProperty("po" + k, k <= powerOn.length ? powerOn[k - 1] : 0);
        publish(status.toString());
    }
}
