/*
 * Gson model of the alarm payload: the slot ("alarm"), timestamp, mode and date. Its setters
 * return this so calls can be chained.
 */
package com.iot.tn.app.alarm.alarm;

import com.google.gson.annotations.SerializedName;

public class AlarmValue {
    /**
     * Default for date, so an AlarmValue whose date is never set carries this value.
     */
    public static final int VALUE_ALARM_REPEAT_ONCE = 128;

    @SerializedName("alarm")
    private int indexAlarm;

    @SerializedName("timestamp")
    private long timestamp;

    @SerializedName("mode")
    private int mode = 1; // 1,2,3,4,... = on1, off1, on2, off2...

    @SerializedName("date")
    private int date = VALUE_ALARM_REPEAT_ONCE;

    public int getMode() {
        return mode;
    }

    public AlarmValue setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public int getDate() {
        return date;
    }

    public AlarmValue setDate(int date) {
        this.date = date;
        return this;
    }

    public int getIndexAlarm() {
        return indexAlarm;
    }

    public AlarmValue setIndexAlarm(int indexAlarm) {
        this.indexAlarm = indexAlarm;
        return this;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public AlarmValue setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public AlarmValue setModeFromIndexDeviceData(boolean actionOn, int indexInDevice) {
        // Each switch gets two modes. Switch n gives 2n-1 for on and 2n for off; for example,
        // switch 2 gives 3 for on and 4 for off.
        setMode(actionOn ? indexInDevice * 2 - 1 : indexInDevice * 2);
        return this;
    }

}
