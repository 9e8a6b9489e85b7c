/*
 * Wraps the room REST calls and a local cache of rooms. Instance methods check login, read the
 * stored user's token and send list, add/update and delete requests, passing results to callbacks
 * from the base manager. A static helper broadcasts that a device changed room, and the nested
 * Local class saves and reloads the room list as JSON in preferences.
 */
package com.iot.tn.app.room;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.iot.tn.app.base.BaseServerDataManager;
import com.iot.tn.app.user.User;
import com.iot.tn.rest.ApiClient;
import com.iot.tn.rest.ApiInterface;
import com.iot.tn.util.Preference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class RoomManager extends BaseServerDataManager<RoomManager> {
    public RoomManager(Context context) {
        super(context);
    }

    /**
     * Does nothing when no user is logged in. Otherwise it marks loading as started before the
     * request, so the base class can show progress, then sends the list request with the user's
     * token.
     */
    public void getRoomList() {
        if (!isLogin()) {
            return;
        }
        User u = Preference.getUserLogin(context);
        startLoad();
        callRetrofitByType(ApiClient.getClient().create(ApiInterface.class).getRoomList(u.getToken()));
    }

    public void addRoom(Room room) {
        if (isLogin()) {
            HashMap<String, String> map = new HashMap<>();
            // requireNonNull fails fast if the stored user is missing, even though isLogin passed.
            map.put("token_id", Objects.requireNonNull(Preference.getUserLogin(context)).getToken());
            map.put("name", room.getName());
            // An empty or null id means the room is new. Any other id switches to the update call,
            // which also carries room_id.
            if (TextUtils.isEmpty(room.getId())) {
                // add new
                ApiClient.getClient().create(ApiInterface.class).addRoom(map).enqueue(getCallBackBaseResponse());
            } else {
                // update
                map.put("room_id", room.getId());
                ApiClient.getClient().create(ApiInterface.class).updateRoom(map).enqueue(getCallBackBaseResponse());
            }
        }
    }

    public void deleteRoom(Room room) {
        if (isLogin()) {
            HashMap<String, String> map = new HashMap<>();
            map.put("token_id", Objects.requireNonNull(Preference.getUserLogin(context)).getToken());
            map.put("room_id", room.getId());
            ApiClient.getClient().create(ApiInterface.class).deleteRoom(map).enqueue(getCallBackBaseResponse());
        }
    }

    // SEND BROAD CAST
    public static void sendBroadCastChangeDeviceInRoom(Context context, String deviceId, String roomId) {
        // Receivers must register this exact action string and read the DEVICE_ID and ROOM_ID
        // extras.
        Intent intent = new Intent("ACTION_CHANGE_DEVICE_IN_ROOM");
        intent.putExtra("DEVICE_ID", deviceId);
        intent.putExtra("ROOM_ID", roomId);
        context.sendBroadcast(intent);
    }

    public static class Local {
        private static final String KEY_ROOM_LIST = "KEY_ROOM_LIST";

        public static void saveRoomList(Context context, List<Room> roomList) {
            Preference.save(context, KEY_ROOM_LIST, new Gson().toJson(roomList));
        }

        public static List<Room> getRoomList(Context context) {
            // With nothing saved the JSON is null and Gson returns null. The check below turns
            // that into an empty list, so callers never get null.
            String json = Preference.get(context).getString(KEY_ROOM_LIST, null);
            java.lang.reflect.Type listType = new TypeToken<List<Room>>() {
            }.getType();
            List<Room> list = new Gson().fromJson(json, listType);
            if (list == null) {
                list = new ArrayList<>();
            }
            return list;
        }
    }

}
