/*
 * Keeps app settings and cached server data in one private SharedPreferences file named mqtt. save
 * writes typed values, while the user and list helpers store objects as Gson JSON strings under
 * the fixed keys. Login state is decided only by whether a user JSON is present, and
 * checkLoginToLogin sends the user to the login screen when it is not. Writes go through apply, so
 * they reach disk asynchronously while reads see the in-memory values at once.
 */
package com.iot.tn.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.iot.tn.R;
import com.iot.tn.app.collection.MCollection;
import com.iot.tn.app.device.Device;
import com.iot.tn.app.user.LoginActivity;
import com.iot.tn.app.user.User;

import java.util.ArrayList;
import java.util.List;

public class Preference {
    private static final String TAG = Preference.class.getSimpleName();

    /**
     * Every reader and writer here must use this same file name, or values written by save are not
     * found.
     */
    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences("mqtt", Context.MODE_PRIVATE);
    }

    public static class Key {
        public static final String MQTT_BROKER_URL = "MQTT_BROKER_URL";
        public static final String DATA_LIGHT = "DATA_LIGHT";
        public static final String DEVICE_ID = "DEVICE_ID";
        public static final String TOPIC = "TOPIC";
        public static final String MESSAGE = "MESSAGE";
        public static final String DEBUG = "KEY_DEBUG";
        public static final String JSON_USER_LOGIN = "KEY_JSON_USER_LOGIN";
        public static final String JSON_LIST_ALARM = "JSON_LIST_ALARM";
        public static final String COLECTION_JSON = "COLECTION_JSON";
        public static final String DEVICE_LIST_JSON = "DEVICE_LIST_JSON ";
        public static final String ALARM_DATA_LIST_JSON = "ALARM_DATA_LIST_JSON ";
        public static final String ALARM_LOOP_DATA_LIST_JSON = "ALARM_LOOP_DATA_LIST_JSON ";
        public static final String ROOM_ID = "ROOM_ID";
        public static final String SHOW_DEVICE_IN_MAIN = "ROOM_OR_DEVICE";
        public static final String DEVICE_DATA_LIST_JSON = "DEVICE_DATA_LIST_JSON";
        public static final String CODE_UPDATE_DEVICE = "CODE_UPDATE_DEVICE";

        /**
         * Gives each device its own alarm list key from its topic; a topic of home/1 gives
         * JSON_LIST_ALARM_home/1.
         */
        public static String getKeyAlarm(Device device) {
            return JSON_LIST_ALARM + "_" + device.getTopic();
        }
    }

    public static void save(Context context, String key, Object value) {
        if (context == null) {
            Log.e(TAG, "context null", new Throwable("Context null when save"));
            return;
        }
        SharedPreferences pref = context.getSharedPreferences("mqtt", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Putting a null string removes the key, so later reads return their default.
        if (value == null) {
            editor.putString(key, null);
        } else {
            // Boxed types are matched by exact class; any other type, such as Double or a list,
            // puts nothing, though apply still runs.
            Class<?> c = value.getClass();
            if (c.equals(Integer.class) || c.equals(int.class)) {
                editor.putInt(key, (int) value);
            } else if (c.equals(Long.class) || c.equals(long.class)) {
                editor.putLong(key, (long) value);
            } else if (c.equals(Float.class) || c.equals(float.class)) {
                editor.putFloat(key, (float) value);
            } else if (c.equals(Boolean.class) || c.equals(boolean.class)) {
                editor.putBoolean(key, (boolean) value);
            } else if (c.equals(String.class)) {
                editor.putString(key, (String) value);
            }
        }
        editor.apply();
    }

    /**
     * Stores the whole User as JSON; a null user becomes the JSON text null, which getUserLogin
     * parses back to null, so isLogin turns false.
     */
    public static void saveUserLogin(Context context, User user) {
        save(context, Key.JSON_USER_LOGIN, new Gson().toJson(user));
    }

    public static User getUserLogin(Context context) {
        if (context == null) return null;
        String json = get(context).getString(Key.JSON_USER_LOGIN, null);
        if (!TextUtils.isEmpty(json))
            return new Gson().fromJson(json, User.class);
        return null;
    }

    public static boolean isLogin(Context context) {
        return getUserLogin(context) != null;
    }

    /**
     * Returns true when a user is stored; otherwise it opens the login screen, shows the pls_login
     * toast and returns false, so callers should stop on false.
     */
    public static boolean checkLoginToLogin(Context context) {
        if (!isLogin(context)) {
            LoginActivity.show(context);
            ViewUtil.MToast.toast(context, R.string.pls_login);
            return false;
        }
        return true;
    }

    public static List<MCollection> getCollectionList(Context context) {
        String json = get(context).getString(Key.COLECTION_JSON, null);
        // Gson returns null when the key is missing, so a new empty list is returned instead; Gson
        // builds an ArrayList for a List type, which lets the assignment hold.
        ArrayList<MCollection> list = new Gson().fromJson(json, new TypeToken<List<MCollection>>() {
        }.getType());
        if (list == null) return new ArrayList<>();
        return list;
    }

    public static void saveCollectionList(Context context, List<MCollection> list) {
        save(context, Key.COLECTION_JSON, new Gson().toJson(list));
    }

    public static List<Device> getDeviceList(Context context) {
        String json = get(context).getString(Key.DEVICE_LIST_JSON, null);
        // Same pattern as the collection list, under the device list key.
        ArrayList<Device> list = new Gson().fromJson(json, new TypeToken<List<Device>>() {
        }.getType());
        if (list == null) return new ArrayList<>();
        return list;
    }

    public static void saveDeviceList(Context context, List<Device> list) {
        save(context, Key.DEVICE_LIST_JSON, new Gson().toJson(list));
    }

}
