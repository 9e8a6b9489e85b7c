/*
 * Stand-in for an ESP8266 smart switch of 1, 2 or 4 channels, which can't be had here. It joins the
 * MQTT broker, listens on its topicsub and answers on its topicpub as the app's Const and
 * MqttMessageReceiver expect: {"mqtt":n} commands and their echo, a status with wificurrent,
 * version and po1..po4, power-on states acknowledged with sw_po, firmware update, reset, and alarm
 * and cycle messages acknowledged and kept. A plain stand-in: no clocks or timers run on it.
 * Waiting for setup it answers ESP-Touch (UDP 7001, its BSSID back to port 18266), the UDP probe
 * (UDP 49999: "cmd1" answered with cmd1_<id>_<type> to port 8888, then the config string) and
 * the AP-mode HTTP side (GET / and GET /setting), and then joins the broker it was given.
 */
package stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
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
    /** The Wi-Fi password that the AP-mode setup gave it. */
    public String wifiPassword;
    private final RestServer rest;
    private MqttClient client;
    private String topicPub;

    /** The REST stand-in learns the device, and gives the version a firmware update moves to. */
    public SwitchDevice(String id, String type, int version, RestServer rest) {
        this.id = id;
        this.type = type;
        this.version = version;
        this.rest = rest;
        int channels = RestServer.channels(type);
        on = new boolean[channels];
        powerOn = new int[channels];
        rest.registerDevice(id, type);
    }

    private DatagramSocket esptouchSocket, probeSocket;
    private HttpServer http;

    /** Waits for setup by ESP-Touch and UDP, and by AP mode on the given HTTP port. */
    public void startSetup(int httpPort) throws IOException {
        esptouchSocket = new DatagramSocket(7001);
        probeSocket = new DatagramSocket(49999);
        listen(esptouchSocket, packet -> reply(esptouchSocket, "84:f3:eb:" + id, packet.getAddress(), 18266));
        listen(probeSocket, packet -> {
            String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            if (text.equals("cmd1")) {
                InetAddress phone = packet.getAddress();
                new Thread(() -> answerProbe(phone)).start();
            } else if (text.startsWith("cmd2?") && text.contains("/" + id + "/")) {
                // Every stand-in is on 127.0.0.1, so only a config string naming this switch is its own.
                configure(text.substring(5));
            }
        });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = (exchange.getRequestURI().getPath().equals("/setting") ? "ok"
                    : "{\"device_id\":\"" + id + "\",\"device_type\":\"" + type
                    + "\",\"APs\":[{\"id\":0,\"ssid\":\"HomeWifi\",\"rssi\":-50,\"mac\":\"a0:b1:c2:d3:e4:f5\"}]}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            if (exchange.getRequestURI().getPath().equals("/setting")) configure(query);
        });
        http.start();
    }

    public void stopSetup() {
        if (esptouchSocket != null) esptouchSocket.close();
        if (probeSocket != null) probeSocket.close();
        if (http != null) http.stop(0);
    }

    private interface PacketHandler {
        void handle(DatagramPacket packet) throws Exception;
    }

    /** The phone listens on 8888 only a while after probing, so the answer is repeated. */
    private void answerProbe(InetAddress phone) {
        try {
            for (int i = 0; i < 10; i++) {
                reply(probeSocket, "cmd1_" + id + "_" + type, phone, 8888);
                Thread.sleep(500);
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private static void listen(DatagramSocket socket, PacketHandler handler) {
        new Thread(() -> {
            byte[] buffer = new byte[1024];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    handler.handle(packet);
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    private static void reply(DatagramSocket socket, String text, InetAddress to, int port) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, to, port));
    }

    /** Joins the broker and topics of a setup query (server, port, sub, pub), once. */
    private synchronized void configure(String query) {
        if (isConnected()) return;
        Map<String, String> p = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) p.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        if (p.containsKey("pass")) wifiPassword = p.get("pass");
        try {
            connect("tcp://" + p.get("server") + ":" + p.get("port"), p.get("sub"), p.get("pub"));
        } catch (MqttException e) {
            throw new IllegalStateException(e);
        }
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

    /** Lets go of the client under the lock, so that Paho can finish a message in hand while it disconnects. */
    public void disconnect() throws MqttException {
        MqttClient gone;
        synchronized (this) {
            gone = client;
            client = null;
        }
        if (gone != null && gone.isConnected()) {
            gone.disconnect();
            gone.close();
        }
    }

    private void publish(String message) throws MqttException {
        client.publish(topicPub, new MqttMessage(message.getBytes(StandardCharsets.UTF_8)));
    }

    private void publish(String key, int value) throws MqttException {
        publish("{\"" + key + "\":" + value + "}");
    }

    private synchronized void onMessage(String text) throws Exception {
        if (client == null) return;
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
