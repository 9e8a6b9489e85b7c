/*
 * Stand-in for the app's REST backend, which can't be had here: a small HTTP server on 127.0.0.1
 * that serves every call of rest/ApiInterface.java on state kept in memory (users, tokens,
 * profiles, devices with their rooms and data, collections, shares, firmware versions). Replies
 * use the app's envelope {"status":..,"message":..,"data":..}. It is also the media server
 * (media_base_url): uploaded avatars are served under /media/.
 * Start alone: java stub.RestServer [port] [mqtt host:port]
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RestServer {

    static class User {
        int id;
        String phone, password, name, avatar;
        byte[] avatarData;
    }

    static class Device {
        String id, type, name, topicSub, topicPub, roomId = "1";
        int owner, versionCode;
        List<Data> data = new ArrayList<>();
    }

    static class Data {
        int id;
        String type, name, value;
    }

    static class Room {
        String id, name;
        int owner;
    }

    static class Collection {
        int id, owner;
        String name;
        JsonArray actions;
    }

    static class Share {
        String deviceId;
        int userId;
    }

    static class Reply extends RuntimeException {
        Reply(String message) {
            super(message);
        }
    }

    private final HttpServer server;
    private final String mqttDomain;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<Integer, Collection> collections = new LinkedHashMap<>();
    private final List<Share> shares = new ArrayList<>();
    /** Device id to type, for devices that addlistdevice may store (the switches that exist). */
    private final Map<String, String> knownTypes = new HashMap<>();
    /** Device type to its newest firmware version. */
    private final Map<String, Integer> versions = new LinkedHashMap<>();
    private final List<String> feedback = new ArrayList<>();
    private int nextId = 1;

    public RestServer(int port, String mqttDomain) throws IOException {
        this.mqttDomain = mqttDomain;
        Room defaultRoom = new Room();
        defaultRoom.id = "1";
        defaultRoom.name = "Default";
        rooms.put("1", defaultRoom);
        nextId = 2;
        for (String type : new String[]{"switch1", "switch2", "switch4", "swt1", "swt2", "swt3", "swt4"})
            versions.put(type, 1);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public RestServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Makes a device known, so that addlistdevice gives it a switch per channel. */
    public synchronized void registerDevice(String id, String type) {
        knownTypes.put(id, type);
    }

    public synchronized void setVersion(String type, int versionCode) {
        versions.put(type, versionCode);
    }

    public synchronized int getVersion(String type) {
        return versions.getOrDefault(type, 0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8180;
        String domain = args.length > 1 ? args[1] : "127.0.0.1:1883";
        new RestServer(port, domain).start();
        System.out.println("REST stand-in on http://127.0.0.1:" + port + "/, MQTT domain " + domain);
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().startsWith("/media/")) {
            media(ex, ex.getRequestURI().getPath().substring(7));
            return;
        }
        JsonObject reply = new JsonObject();
        try {
            Map<String, String> p = params(ex);
            Object data;
            synchronized (this) {
                data = route(ex.getRequestURI().getPath().substring(1), p);
            }
            reply.addProperty("status", true);
            reply.addProperty("message", data instanceof String ? (String) data : "OK");
            if (!(data instanceof String)) reply.add("data", new Gson().toJsonTree(data));
        } catch (Reply r) {
            reply.addProperty("status", false);
            reply.addProperty("message", r.getMessage());
        }
        send(ex, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The media server: each user's uploaded avatar at the name the profile gives for it. */
    private void media(HttpExchange ex, String name) throws IOException {
        byte[] body = null;
        synchronized (this) {
            for (User u : users.values()) if (name.equals(u.avatar)) body = u.avatarData;
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        send(ex, "image/jpeg", body);
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), p);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void parseForm(String form, Map<String, String> p) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) continue;
            p.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    /** Text parts go in as their text; a file part goes in as its bytes in ISO-8859-1. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> p) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            int n = headers.indexOf("name=\"");
            if (n < 0) continue;
            String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
            p.put(name, headers.contains("filename=\"") ? content
                    : new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    // ------------------------------------------------------------------ routes

    private Object route(String path, Map<String, String> p) {
        switch (path) {
            case "user/register": return register(p);
            case "user/login": return login(p);
            case "user/changePasswordByPhoneNumber": return resetPassword(p);
        }
        User u = user(p);
        switch (path) {
            case "user/getFullProfile": return userJson(u, p.get("token_id"));
            case "user/changePassword": return changePassword(u, p);
            case "user/updateprofile": return updateProfile(u, p);
            case "user/feedback": feedback.add(u.id + ": " + p.get("content")); return "Thank you";
            case "device/getVersion": return versionList();
            case "device/listofuser": return deviceList(u);
            case "device/addlistdevice": return addDevices(u, p);
            case "device/delete": return deleteDevice(u, p);
            case "device/updateinfo": return updateDevice(u, p);
            case "device/changeDeviceRoom": return moveDevice(u, p);
            case "device/listOfRoom": return roomList(u);
            case "device/addRoom": return saveRoom(u, p, null);
            case "device/updateRoom": return saveRoom(u, p, room(u, p.get("room_id")));
            case "device/deleteRoom": return deleteRoom(u, p);
            case "device/addCollection": return saveCollection(u, p, new Collection());
            case "device/updateCollection": return saveCollection(u, p, collection(u, p));
            case "device/listCollection": return collectionList(u);
            case "device/deleteCollection": collections.remove(collection(u, p).id); return "Collection deleted";
            case "device/shareDevice": return share(u, p);
            case "device/deleteDeviceShare": return deleteShare(u, p);
            case "device/listDeviceShare": return shareList(u, true);
            case "device/listDeviceReceived": return shareList(u, false);
            case "alarm/listalarm": return alarmList(u, p);
            case "alarm/addalarm": return saveData(u, p, null);
            case "alarm/updatealarm": return saveData(u, p, data(ownDevice(u, p), p));
            case "alarm/deletealarm": return deleteData(u, p);
        }
        throw new Reply("Unknown call " + path);
    }

    private static String need(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.trim().isEmpty()) throw new Reply("Missing " + key);
        return v;
    }

    // ------------------------------------------------------------------ users

    private User byPhone(String phone) {
        for (User u : users.values()) if (u.phone.equals(phone)) return u;
        return null;
    }

    private User user(Map<String, String> p) {
        Integer id = tokens.get(p.get("token_id"));
        if (id == null) throw new Reply("Invalid token, please log in again");
        return users.get(id);
    }

    private JsonObject userJson(User u, String token) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(u.id));
        o.addProperty("name", u.name);
        o.addProperty("phone", u.phone);
        o.addProperty("avatar", u.avatar);
        o.addProperty("role_id", 2);
        o.addProperty("domain", mqttDomain);
        if (token != null) o.addProperty("token_id", token);
        return o;
    }

    private JsonObject newSession(User u) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.id);
        return userJson(u, token);
    }

    private Object register(Map<String, String> p) {
        String phone = need(p, "phone");
        if (byPhone(phone) != null) throw new Reply("This phone number is already registered");
        User u = new User();
        u.id = nextId++;
        u.phone = phone;
        u.name = phone;
        u.password = need(p, "password");
        users.put(u.id, u);
        return newSession(u);
    }

    private Object login(Map<String, String> p) {
        User u = byPhone(need(p, "phone"));
        if (u == null) throw new Reply("This phone number is not registered");
        if (!u.password.equals(need(p, "password"))) throw new Reply("Wrong password");
        return newSession(u);
    }

    private Object resetPassword(Map<String, String> p) {
        User u = byPhone(need(p, "phone"));
        if (u == null) throw new Reply("This phone number is not registered");
        u.password = need(p, "password");
        return userJson(u, null);
    }

    private Object changePassword(User u, Map<String, String> p) {
        if (!u.password.equals(need(p, "oldPassword"))) throw new Reply("Old password is wrong");
        u.password = need(p, "newPassword");
        return userJson(u, null);
    }

    private Object updateProfile(User u, Map<String, String> p) {
        String phone = need(p, "phone");
        User other = byPhone(phone);
        if (other != null && other != u) throw new Reply("This phone number is already registered");
        u.name = need(p, "name");
        u.phone = phone;
        if (p.containsKey("avatar")) {
            u.avatarData = p.get("avatar").getBytes(StandardCharsets.ISO_8859_1);
            u.avatar = "avatar/" + u.id + "-" + nextId++ + ".jpg";
        }
        return "Profile updated";
    }

    // ------------------------------------------------------------------ devices

    private Device ownDevice(User u, Map<String, String> p) {
        Device d = devices.get(need(p, "device_id"));
        if (d == null) throw new Reply("Unknown device");
        if (d.owner != u.id) throw new Reply("You are not the owner of this device");
        return d;
    }

    private boolean sharedWith(Device d, int userId) {
        for (Share s : shares) if (s.deviceId.equals(d.id) && s.userId == userId) return true;
        return false;
    }

    private JsonObject dataJson(Device d, Data x) {
        JsonObject o = new JsonObject();
        o.addProperty("id", x.id);
        o.addProperty("device_id", d.id);
        o.addProperty("data_type", x.type);
        o.addProperty("name", x.name);
        o.addProperty("value", x.value);
        return o;
    }

    private JsonObject deviceJson(Device d, int role, boolean withData) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id);
        o.addProperty("type", d.type);
        o.addProperty("name", d.name);
        o.addProperty("role_device", role);
        o.addProperty("topicsub", d.topicSub);
        o.addProperty("topicpub", d.topicPub);
        o.addProperty("version_code", d.versionCode);
        Room r = rooms.get(role == 2 ? "1" : d.roomId);
        JsonObject room = new JsonObject();
        room.addProperty("id", r.id);
        room.addProperty("name", r.name);
        o.add("room", room);
        if (withData) {
            JsonArray data = new JsonArray();
            for (Data x : d.data) data.add(dataJson(d, x));
            o.add("data", data);
        }
        return o;
    }

    private Object deviceList(User u) {
        JsonArray list = new JsonArray();
        for (Device d : devices.values()) {
            if (d.owner == u.id) list.add(deviceJson(d, 1, true));
            else if (sharedWith(d, u.id)) list.add(deviceJson(d, 2, true));
        }
        return list;
    }

    private Object versionList() {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Integer> e : versions.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("device_type", e.getKey());
            o.addProperty("version_code", e.getValue());
            o.addProperty("requite_update", false);
            list.add(o);
        }
        return list;
    }

    /** The channel count is the number the type ends in (switch2, swt4), else 1. */
    static int channels(String type) {
        char last = type.charAt(type.length() - 1);
        return Character.isDigit(last) ? last - '0' : 1;
    }

    private Object addDevices(User u, Map<String, String> p) {
        for (JsonElement e : JsonParser.parseString(need(p, "listdevice")).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            String id = o.get("device_id").getAsString();
            String type = knownTypes.get(id);
            if (type == null) throw new Reply("Unknown device " + id);
            Device d = devices.get(id);
            if (d == null) {
                d = new Device();
                d.id = id;
                d.type = type;
                for (int i = 1; i <= channels(type); i++) {
                    Data x = new Data();
                    x.id = nextId++;
                    x.type = "switch";
                    x.name = "Switch " + i;
                    x.value = "off";
                    d.data.add(x);
                }
                devices.put(id, d);
            }
            d.owner = u.id;
            d.roomId = "1";
            d.name = o.get("name").getAsString();
            d.topicSub = o.get("topicsub").getAsString();
            d.topicPub = o.get("topicpub").getAsString();
            shares.removeIf(s -> s.deviceId.equals(id));
        }
        return "Devices saved";
    }

    private Object deleteDevice(User u, Map<String, String> p) {
        Device d = ownDevice(u, p);
        devices.remove(d.id);
        shares.removeIf(s -> s.deviceId.equals(d.id));
        for (Collection c : collections.values()) {
            JsonArray kept = new JsonArray();
            for (JsonElement a : c.actions)
                if (!a.getAsJsonObject().get("device_id").getAsString().equals(d.id)) kept.add(a);
            c.actions = kept;
        }
        return "Device deleted";
    }

    private Object updateDevice(User u, Map<String, String> p) {
        Device d = ownDevice(u, p);
        if (p.get("name") != null && !p.get("name").trim().isEmpty()) d.name = p.get("name");
        if (p.get("data") != null) {
            for (JsonElement e : JsonParser.parseString(p.get("data")).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                data(d, o.get("id").getAsString()).name = o.get("name").getAsString();
            }
        }
        return "Device updated";
    }

    private Object moveDevice(User u, Map<String, String> p) {
        Device d = ownDevice(u, p);
        d.roomId = room(u, need(p, "room_id")).id;
        return "Device moved";
    }

    // ------------------------------------------------------------------ rooms

    private Room room(User u, String id) {
        Room r = rooms.get(id);
        if (r == null || !r.id.equals("1") && r.owner != u.id) throw new Reply("Unknown room");
        return r;
    }

    private Object roomList(User u) {
        JsonArray list = new JsonArray();
        for (Room r : rooms.values()) {
            if (!r.id.equals("1") && r.owner != u.id) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", r.id);
            o.addProperty("name", r.name);
            JsonArray inRoom = new JsonArray();
            for (Device d : devices.values())
                if (d.owner == u.id && d.roomId.equals(r.id)) inRoom.add(deviceJson(d, 1, false));
            o.add("devices", inRoom);
            list.add(o);
        }
        return list;
    }

    private Object saveRoom(User u, Map<String, String> p, Room r) {
        String name = need(p, "name");
        if (r == null) {
            r = new Room();
            r.id = String.valueOf(nextId++);
            r.owner = u.id;
            rooms.put(r.id, r);
        } else if (r.id.equals("1")) {
            throw new Reply("The default room can't be changed");
        }
        r.name = name;
        return "Room saved";
    }

    private Object deleteRoom(User u, Map<String, String> p) {
        Room r = room(u, need(p, "room_id"));
        if (r.id.equals("1")) throw new Reply("The default room can't be deleted");
        rooms.remove(r.id);
        for (Device d : devices.values()) if (d.roomId.equals(r.id)) d.roomId = "1";
        return "Room deleted";
    }

    // ------------------------------------------------------------------ data (alarms, loops)

    private static Data data(Device d, String id) {
        for (Data x : d.data) if (String.valueOf(x.id).equals(id)) return x;
        throw new Reply("Unknown device data");
    }

    private Data data(Device d, Map<String, String> p) {
        return data(d, need(p, "data_id"));
    }

    private Object alarmList(User u, Map<String, String> p) {
        Device d = ownDevice(u, p);
        JsonArray list = new JsonArray();
        for (Data x : d.data) if (!x.type.equals("switch")) list.add(dataJson(d, x));
        return list;
    }

    private Object saveData(User u, Map<String, String> p, Data x) {
        Device d = ownDevice(u, p);
        if (x == null) {
            x = new Data();
            x.id = nextId++;
            d.data.add(x);
        }
        x.type = need(p, "data_type");
        x.name = p.get("name");
        x.value = need(p, "value");
        return dataJson(d, x);
    }

    private Object deleteData(User u, Map<String, String> p) {
        Device d = ownDevice(u, p);
        d.data.remove(data(d, p));
        return "Deleted";
    }

    // ------------------------------------------------------------------ collections

    private Collection collection(User u, Map<String, String> p) {
        Collection c = collections.get(Integer.parseInt(need(p, "collection_id")));
        if (c == null || c.owner != u.id) throw new Reply("Unknown collection");
        return c;
    }

    private Object saveCollection(User u, Map<String, String> p, Collection c) {
        String name = need(p, "name");
        JsonArray actions = JsonParser.parseString(need(p, "data_cmd")).getAsJsonArray();
        for (JsonElement a : actions) {
            JsonObject o = a.getAsJsonObject();
            Device d = devices.get(o.get("device_id").getAsString());
            if (d == null || d.owner != u.id && !sharedWith(d, u.id)) throw new Reply("Unknown device");
            data(d, o.get("device_data_id").getAsString());
        }
        if (c.id == 0) {
            c.id = nextId++;
            c.owner = u.id;
            collections.put(c.id, c);
        }
        c.name = name;
        c.actions = actions;
        return "Collection saved";
    }

    private Object collectionList(User u) {
        JsonArray list = new JsonArray();
        for (Collection c : collections.values()) {
            if (c.owner != u.id) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", c.id);
            o.addProperty("user_id", c.owner);
            o.addProperty("name", c.name);
            JsonArray actions = new JsonArray();
            int i = 0;
            for (JsonElement a : c.actions) {
                JsonObject in = a.getAsJsonObject();
                Device d = devices.get(in.get("device_id").getAsString());
                JsonObject action = new JsonObject();
                action.addProperty("id", ++i);
                action.addProperty("collection_id", c.id);
                action.add("device", deviceJson(d, d.owner == u.id ? 1 : 2, true));
                action.add("device_data", dataJson(d, data(d, in.get("device_data_id").getAsString())));
                action.addProperty("value", in.get("value").getAsString());
                actions.add(action);
            }
            o.add("data", actions);
            list.add(o);
        }
        return list;
    }

    // ------------------------------------------------------------------ shares

    private Object share(User u, Map<String, String> p) {
        Device d = ownDevice(u, p);
        User to = byPhone(need(p, "phone"));
        if (to == null) throw new Reply("No user has this phone number");
        if (to == u) throw new Reply("You can't share a device with yourself");
        if (sharedWith(d, to.id)) throw new Reply("This device is already shared with that user");
        Share s = new Share();
        s.deviceId = d.id;
        s.userId = to.id;
        shares.add(s);
        return "Device shared";
    }

    private Object deleteShare(User u, Map<String, String> p) {
        Device d = devices.get(need(p, "device_id"));
        int userId = Integer.parseInt(need(p, "user_id"));
        if (d == null || !sharedWith(d, userId)) throw new Reply("Unknown share");
        if (d.owner != u.id && userId != u.id) throw new Reply("You can't remove this share");
        shares.removeIf(s -> s.deviceId.equals(d.id) && s.userId == userId);
        return "Share removed";
    }

    /** Mine: my devices with the users they are shared with; else: devices shared with me. */
    private Object shareList(User u, boolean mine) {
        JsonArray list = new JsonArray();
        for (Share s : shares) {
            Device d = devices.get(s.deviceId);
            if (mine ? d.owner != u.id : s.userId != u.id) continue;
            User other = users.get(mine ? s.userId : d.owner);
            JsonObject o = deviceJson(d, mine ? 1 : 2, false);
            o.addProperty("user_id", String.valueOf(other.id));
            o.addProperty("user_name", other.name);
            o.addProperty("phone", other.phone);
            list.add(o);
        }
        return list;
    }
}
