/*
 * Switch-specific device data. It parses MQTT switch messages into an on/off value, builds the on
 * and off action strings from the switch's index in the device, and holds a power-on state that it
 * can publish. Actions and messages share one numbering: switch n uses 2n-1 for on and 2n for off.
 */
package com.iot.tn.app.switchdevice;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.iot.tn.R;
import com.iot.tn.app.Const;
import com.iot.tn.app.base.App;
import com.iot.tn.app.devicedata.DeviceData;
import com.iot.tn.mqttnew.MqttManagerNew;

import org.json.JSONException;
import org.json.JSONObject;

public class SwitchData extends DeviceData {
    public static final int STATE_POWER_NONE = 0;
    public static final int STATE_POWER_ON = 1;
    public static final int STATE_POWER_OFF = 2;

    private int statusPowerOn = STATE_POWER_NONE;

    public boolean isOn() {
        return !TextUtils.isEmpty(getValue()) && getValue().equalsIgnoreCase("on");
    }

    public String getStringMqttOn() {
        // Switch 3 maps to action 5 for on and 6 for off; setStatusFromMsg reverses this.
        return Const.getMqttAction((getIndexInDevice() * 2) - 1);
    }

    public String getStringMqttOff() {
        return Const.getMqttAction(getIndexInDevice() * 2);
    }

    public void publishMqttPowerState(Context context) {
        // Sends the current statusPowerOn (0 to 2) with the switch index, so it must be set first.
        MqttManagerNew.publishMessage(context, getTopic(), Const.getMqttGetPowerState(getIndexInDevice(), statusPowerOn));
    }

    public String getActionNameFromMqtt(String mqtt) {
        try {
            JSONObject obj = new JSONObject(mqtt);
            int mqttNum = obj.getInt("mqtt");
            // Even numbers are labelled turn off and odd numbers turn on; bad JSON yields an empty
            // string.
            return App.getContext().getString(mqttNum % 2 == 0 ? R.string.turn_off : R.string.turn_on);
        } catch (JSONException e) {
            Log.e("SwitchData", "error", e);
        }
        return "";
    }

    @Override
    public void setStatusFromMsg(String msg) {
        try {
            JSONObject object = new JSONObject(msg);
            int mqtt = object.getInt("mqtt");
            String state;
            int index;
            // Example: mqtt 6 gives off for switch 3, and mqtt 5 gives on for switch 3.
            if (mqtt % 2 == 0) {
                state = "off";
                index = mqtt / 2;
            } else {
                state = "on";
                index = (mqtt + 1) / 2;
            }

            // Messages for another switch index are ignored. A match stores the state, ends
            // pending and notifies the listener.
            if (!TextUtils.isEmpty(state) && index == getIndexInDevice()) {
                setValue(state);
                setPending(false);
                if (onStatusChange != null) {
                    onStatusChange.onChange(getId(), state);
                } else {
                    Log.e("Switch data", "OnStatusChange null");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("Switch data", e.getMessage());
        }
    }

    public int getStatusPowerOn() {
        return statusPowerOn;
    }

    public SwitchData setStatusPowerOn(int statusPowerOn) {
        this.statusPowerOn = statusPowerOn;
        return this;
    }
}
