/*
 * Holds the loop settings sent to the device, with Gson mapping each field to a short JSON key.
 * Setters return this so values can be chained, as AlarmLoopTimingActivity does.
 */
package com.iot.tn.app.alarm.loop;

import com.google.gson.annotations.SerializedName;

public class LoopValue {

    @SerializedName("sw")
    private int indexSwitch;

    /**
     * AlarmLoopTimingActivity fills this with epoch seconds, and fills the cycle and action fields
     * with durations in seconds.
     */
    @SerializedName("t_st")
    private long timeStart;

    @SerializedName("t_c")
    private long timeCycle;

    /**
     * Written under the key "t_ac1": how long action1 lasts within one cycle, which the activity
     * keeps below timeCycle.
     */
    @SerializedName("t_ac1")
    private long timeAction;

    @SerializedName("ac2")
    private int action2;

    @SerializedName("ac1")
    private int action1;

    public int getIndexSwitch() {
        return indexSwitch;
    }

    public LoopValue setIndexSwitch(int indexSwitch) {
        this.indexSwitch = indexSwitch;
        return this;
    }

    public long getTimeStart() {
        return timeStart;
    }

    public LoopValue setTimeStart(long timeStart) {
        this.timeStart = timeStart;
        return this;
    }

    public long getTimeAction() {
        return timeAction;
    }

    public LoopValue setTimeAction(long timeAction) {
        this.timeAction = timeAction;
        return this;
    }

    public long getTimeCycle() {
        return timeCycle;
    }

    public LoopValue setTimeCycle(long timeCycle) {
        this.timeCycle = timeCycle;
        return this;
    }

    public int getAction1() {
        return action1;
    }

    public LoopValue setAction1(int action1) {
        this.action1 = action1;
        return this;
    }

    public int getAction2() {
        return action2;
    }

    public LoopValue setAction2(int action2) {
        this.action2 = action2;
        return this;
    }


}
