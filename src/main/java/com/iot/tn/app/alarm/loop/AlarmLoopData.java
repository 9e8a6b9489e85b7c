/*
 * Switch data for a loop timer whose value string holds LoopValue JSON. processValue parses that
 * string into loopValue and copies the device topics. commit writes loopValue back into the value
 * string. Every getter reads loopValue, so processValue or setLoopValue must run first. Times are
 * in seconds.
 */
package com.iot.tn.app.alarm.loop;

import android.util.Log;

import com.google.gson.Gson;
import com.iot.tn.app.device.Device;
import com.iot.tn.app.devicedata.DeviceData;

import java.util.Calendar;

public class AlarmLoopData extends DeviceData {
    private LoopValue loopValue;

    public AlarmLoopData setLoopValue(LoopValue loopValue) {
        this.loopValue = loopValue;
        return this;
    }

    public void processValue(Device device) {
        // Replaces loopValue on each call, discarding changes not yet written back by commit.
        loopValue = new Gson().fromJson(getValue(), LoopValue.class);
        if (device != null)
            setTopic(device.getTopic())
                    .setTopicPub(device.getTopicPub());
    }

    public void commit() {
        setValue(new Gson().toJson(loopValue));
    }

    public Calendar getTimeStart() {
        Calendar calendar = Calendar.getInstance();
        // The stored start is in seconds; Calendar wants milliseconds.
        calendar.setTimeInMillis(loopValue.getTimeStart() * 1000L);
        return calendar;
    }

    public int getIndexSwitch() {
        return loopValue.getIndexSwitch();
    }

    public int[] getTimeCycle() {
        return getTimeHourAndMinute(loopValue.getTimeCycle());
    }

    public int[] getTimeOn() {
        // timeAction is how long the state set by action1 lasts, and the rest of the cycle is the
        // other state. Example: cycle 3600, action 600, action1 on gives on {0,10,0} and off
        // {0,50,0}.
        if (isOn()) return getTimeHourAndMinute(loopValue.getTimeAction());
        else return getTimeHourAndMinute(loopValue.getTimeCycle() - loopValue.getTimeAction());
    }

    public int[] getTimeOff() {
        if (!isOn()) return getTimeHourAndMinute(loopValue.getTimeAction());
        else return getTimeHourAndMinute(loopValue.getTimeCycle() - loopValue.getTimeAction());
    }

    public boolean isOn() {
        return loopValue.getAction1() == 1;
    }

    private int[] getTimeHourAndMinute(long second) {
        // Example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds.
        int hour = (int) (second / 3600);
        int minute = (int) (second % 3600 / 60);
        int s = (int) (second % 3600 % 60);
        Log.e("Time:", hour + "/" + minute + "/" + s);
        return new int[]{hour, minute, s};
    }
}
