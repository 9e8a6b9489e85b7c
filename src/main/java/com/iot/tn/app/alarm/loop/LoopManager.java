/*
 * Handles both sides of loop storage. MqttDevice publishes to the device's topic through
 * MqttManagerNew. Local keeps one JSON list per device in Preference, under the list key plus "_"
 * plus the device id, and each change reads, edits and writes back that whole list.
 */
package com.iot.tn.app.alarm.loop;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.iot.tn.mqttnew.MqttManagerNew;
import com.iot.tn.util.Preference;

import java.util.ArrayList;
import java.util.List;

public class LoopManager {
    public static class MqttDevice {
        public static void publishAlarmLoopToDevice(Context context, AlarmLoopData alarmLoopData) {
            MqttManagerNew.publishMessage(context, alarmLoopData.getTopic(), alarmLoopData.getValue());
        }

        public static void deleteAlarmFromDevice(Context context, AlarmLoopData alarmLoopData) {
            // Deletion is keyed by switch index, so index 2 sends {"del_lt":2}.
            String payLoad = "{\"del_lt\":" + alarmLoopData.getIndexSwitch() + "}";
            MqttManagerNew.publishMessage(context, alarmLoopData.getTopic(), payLoad);
        }
    }


    public static class Local {

        public static List<AlarmLoopData> getLocalAlarmDataListOfDevice(Context context, String deviceId) {
            String json = Preference.get(context).getString(Preference.Key.ALARM_LOOP_DATA_LIST_JSON + "_" + deviceId, null);
            // Gson returns null for a null string, so a device with nothing stored yields an empty
            // list that can be changed.
            List<AlarmLoopData> list = new Gson().fromJson(json, new TypeToken<List<AlarmLoopData>>() {
            }.getType());
            if (list == null) {
                list = new ArrayList<>();
            }
            return list;
        }

        public static void saveLocalAlarmDataListOfDevice(Context context, List<AlarmLoopData> list, String deviceId) {
            Preference.save(context, Preference.Key.ALARM_LOOP_DATA_LIST_JSON + "_" + deviceId, new Gson().toJson(list));

        }

        public static void addAlarmLocal(Context context, AlarmLoopData alarmLoopData) {
            // Removing any entry with the same id first makes this a replace rather than a
            // duplicate, and the entry goes to the end of the list.
            List<AlarmLoopData> alarmDataList = removeAlarmLocal(context, alarmLoopData);
            alarmDataList.add(alarmLoopData);
            saveLocalAlarmDataListOfDevice(context, alarmDataList, alarmLoopData.getDeviceId());

        }

        public static void deleteAlarmLocal(Context context, AlarmLoopData alarmLoopData) {
            List<AlarmLoopData> tempList = removeAlarmLocal(context, alarmLoopData);
            saveLocalAlarmDataListOfDevice(context, tempList, alarmLoopData.getDeviceId());
        }

        private static List<AlarmLoopData> removeAlarmLocal(Context context, AlarmLoopData alarmLoopData) {
            List<AlarmLoopData> tempList = getLocalAlarmDataListOfDevice(context, alarmLoopData.getDeviceId());

            // Only the first entry with a matching id is removed. The break right after the
            // removal is required, because going on with the for-each over the changed list would
            // throw ConcurrentModificationException.
            for (AlarmLoopData a : tempList) {
                if (a.getId() == alarmLoopData.getId()) {
                    tempList.remove(a);
                    break;
                }
            }
            return tempList;
        }
    }
}
