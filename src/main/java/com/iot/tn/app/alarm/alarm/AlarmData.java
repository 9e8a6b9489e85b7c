/*
 * Alarm record built on DeviceData that also keeps its JSON value string as a parsed AlarmValue.
 * processValue fills alarmValue from the string, and commit writes it back; edits to the value
 * object reach the string only through commit. The getters below read alarmValue, so processValue
 * or setAlarmValue must run first.
 */
package com.iot.tn.app.alarm.alarm;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.iot.tn.R;
import com.iot.tn.app.device.Device;
import com.iot.tn.app.devicedata.DeviceData;
import com.iot.tn.app.devicedata.DeviceDataBuilder;
import com.iot.tn.app.switchdevice.SwitchData;

import java.util.Calendar;
import java.util.List;

public class AlarmData extends DeviceData {
    private AlarmValue alarmValue;

    public AlarmData setAlarmValue(AlarmValue alarmValue) {
        this.alarmValue = alarmValue;
        return this;
    }

    public AlarmValue getAlarmValue() {
        return alarmValue;
    }

    /**
     * Parses the stored JSON value into the alarm value.
     *
     * @param device device whose topics and switch name are taken, may be null
     */
    public void processValue(@Nullable Device device) {
        alarmValue = new Gson().fromJson(getValue(), AlarmValue.class);
        if (device != null) {
            setTopic(device.getTopic()).setTopicPub(device.getTopicPub());
            SwitchData sd = getSwitchData(device);
            if (sd != null) {
                setName(sd.getName());
            }
        }
    }

    public AlarmData commit() {
        setValue(new Gson().toJson(alarmValue));
        return this;
    }

    public Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        // A timestamp of 0 or less leaves the current time with seconds zeroed; otherwise the
        // stored seconds replace the time entirely.
        if (alarmValue.getTimestamp() > 0) {
            calendar.setTimeInMillis(alarmValue.getTimestamp() * 1000L);
        }
        return calendar;
    }

    public int getMode() {
        return alarmValue.getMode();
    }

    public boolean isTurnOn() {
        return getMode() % 2 == 1;
    }

    public int getRepeat() {
        return alarmValue.getDate();
    }

    public int getIndexAlarm() {
        return alarmValue.getIndexAlarm();
    }

    public int getIndexDeviceDataFromMode() {
        // Each switch index n has two modes: 2n-1 for on and 2n for off. Example: modes 3 and 4
        // both give index 2, and modes 1 and 2 give index 1.
        return (getMode() % 2 == 0 ? getMode() : getMode() + 1) / 2;
    }

    public SwitchData getSwitchData(Device device) {
        int indexMode = getIndexDeviceDataFromMode();
        List<SwitchData> list = DeviceDataBuilder.getDataDeviceListByType(device, DeviceData.DATA_TYPE_SWITCH);
        // Returns null when the device has no switch with this index.
        for (SwitchData sd : list) {
            if (indexMode == sd.getIndexInDevice()) {
                return sd;
            }
        }
        return null;
    }

    public String getName(Context context) {
        // The name is prefixed with the on or off word, chosen by the mode's parity.
        return context.getString(isTurnOn() ? R.string.turn_on : R.string.turn_off)
                + " "
                + getName();
    }
}
