/*
 * Static helpers that send alarm commands to a device over MQTT and keep each device's alarm list
 * as JSON in preferences. The storage key is ALARM_DATA_LIST_JSON plus "_" plus the device id.
 * Adding and deleting both read the stored list, drop the entry with the same id, and then save it
 * back.
 */
package com.iot.tn.app.alarm.alarm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.iot.tn.mqttnew.MqttManagerNew;
import com.iot.tn.util.Preference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlarmMqttManager {
    public static void publishAlarmToDevice(Context context, AlarmData alarmData) {
        MqttManagerNew.publishMessage(context, alarmData.getTopic(), alarmData.getValue());
    }

    public static void deleteAlarmFromDevice(Context context, AlarmData alarmData) {
        // Builds the delete command from the slot number, for example {"del_alarm":3} for slot 3.
        String content = "{\"del_alarm\":" + alarmData.getIndexAlarm() + "}";
        MqttManagerNew.publishMessage(context, alarmData.getTopic(), content);
    }

    // Local
    public static List<AlarmData> getLocalAlarmDataListOfDevice(Context context, String deviceId) {
        String key = Preference.Key.ALARM_DATA_LIST_JSON + "_" + deviceId;
        // Returns null when nothing is stored; Gson turns null input into null, which becomes an
        // empty list below.
        String json = Preference.get(context).getString(key, null);

        List<AlarmData> list = new Gson().fromJson(json, new TypeToken<List<AlarmData>>() {
        }.getType());

        if (list == null) list = new ArrayList<>();
        // Orders by mode and then by id, both ascending. For example, mode 1 id 5 comes before
        // mode 2 id 1.
        Collections.sort(list, (o1, o2) -> o1.getMode() == o2.getMode() ? o1.getId() - o2.getId() : o1.getMode() - o2.getMode());
        return list;
    }

    public static void saveLocalAlarmDataListOfDevice(Context context,
                                                      List<AlarmData> list,
                                                      String deviceId) {
        Preference.save(context, Preference.Key.ALARM_DATA_LIST_JSON + "_" + deviceId, new Gson().toJson(list));
    }

    public static void addAlarmLocal(Context context, AlarmData alarmData) {
        // Removing first turns the add into an upsert by id. The entry goes to the end and is
        // re-sorted on the next load.
        List<AlarmData> list = removeAlarmLocal(context, alarmData);
        list.add(alarmData);
        saveLocalAlarmDataListOfDevice(context, list, alarmData.getDeviceId());
    }

    public static void deleteAlarmLocal(Context context, AlarmData alarmData) {
        List<AlarmData> list = removeAlarmLocal(context, alarmData);
        saveLocalAlarmDataListOfDevice(context, list, alarmData.getDeviceId());
    }

    private static List<AlarmData> removeAlarmLocal(Context context, AlarmData alarmData) {
        List<AlarmData> list = getLocalAlarmDataListOfDevice(context, alarmData.getDeviceId());
        for (AlarmData a : list) {
            if (a.getId() == alarmData.getId()) {
                // The break is needed: removing inside a for-each and then continuing would throw
                // ConcurrentModificationException. Only the first match is removed.
                list.remove(a);
                break;
            }
        }
        return list;
    }
}
