/*
 * Converts generic DeviceData entries into their typed subclasses and numbers entries of one type
 * within a device. Both conversion and numbering rely on getDataType() values matching the
 * DeviceData constants. getIndexInDevice rebuilds the numbered list that getDataDeviceListByType
 * produces and looks up an entry's position in it by id.
 */
package com.iot.tn.app.devicedata;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.iot.tn.app.alarm.alarm.AlarmData;
import com.iot.tn.app.alarm.loop.AlarmLoopData;
import com.iot.tn.app.device.Device;
import com.iot.tn.app.switchdevice.SwitchData;

import java.util.ArrayList;
import java.util.List;

public class DeviceDataBuilder {

    /**
     * Copies the entry into the subclass by writing it to JSON and reading it back, so only
     * serialized fields survive. idInDevice is applied only to switches; alarms instead run
     * processValue against the device. An unknown type returns the same object unchanged. The cast
     * to T is unchecked, so asking for the wrong T fails only where the result is used.
     */
    public static <T extends DeviceData> T buildDataDeviceFromDeviceAndType(Device device, DeviceData dataDevice, int idInDevice) {
        Gson gson = new Gson();
        if (DeviceData.DATA_TYPE_SWITCH.equalsIgnoreCase(dataDevice.getDataType())) {
            SwitchData switchData = gson.fromJson(gson.toJson(dataDevice), SwitchData.class);
            switchData.setIndexInDevice(idInDevice);
            if (device != null) {
                switchData.setTopic(device.getTopic())
                        .setTopicPub(device.getTopicPub());
            }
            return (T) switchData;
        } else if (DeviceData.DATA_TYPE_ALARM.equalsIgnoreCase(dataDevice.getDataType())) {
            AlarmData alarmData = gson.fromJson(gson.toJson(dataDevice), AlarmData.class);
            if (device != null) {
                alarmData.processValue(device);
            }
            return (T) alarmData;
        } else if (DeviceData.DATA_TYPE_ALARM_LOOP.equalsIgnoreCase(dataDevice.getDataType())) {
            AlarmLoopData alarmLoopData = gson.fromJson(gson.toJson(dataDevice), AlarmLoopData.class);
            if (device != null) {
                alarmLoopData.processValue(device);
            }
            return (T) alarmLoopData;
        }
        return (T) dataDevice;
    }


    /**
     * Numbers matches 1-based in list order. For device entries typed [switch, alarm, switch],
     * asking for "switch" builds two SwitchData with indices 1 and 2. An empty type, a null device
     * or a null list yields an empty list.
     */
    public static <T extends DeviceData> List<T> getDataDeviceListByType(Device device, String type) {
        List<T> list = new ArrayList<>();
        if (device != null && device.getDataDeviceList() != null) {
            for (DeviceData data : device.getDataDeviceList()) {
                if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(data.getDataType())) {
                    if (type.equalsIgnoreCase(data.getDataType())) {
                        T item = buildDataDeviceFromDeviceAndType(device, data, list.size() + 1);
                        list.add(item);
                    }
                }
            }
        }
        return list;
    }

    /**
     * The 1-based position of data among its device's entries of the same type, as
     * getDataDeviceListByType numbers them; 1 when the device does not list it.
     */
    public static int getIndexInDevice(Device device, DeviceData data) {
        // When data has an empty type, the list is empty and the method returns 1.
        List<DeviceData> list = getDataDeviceListByType(device, data.getDataType());
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == data.getId()) return i + 1;
        }
        return 1;
    }
}
