/*
 * Checks alarm and loop rules that need no server: the JSON that AlarmValue and LoopValue produce,
 * the fields AlarmData reads back from such JSON, and which alarm slot the alarm list gives a new
 * alarm. The slot check stores alarms locally for one device, opens AlarmListActivity with that
 * device as JSON, presses add, and decodes the alarm passed in the intent it starts.
 */
package com.iot.tn;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.iot.tn.app.alarm.alarm.AlarmCreateActivity;
import com.iot.tn.app.alarm.alarm.AlarmData;
import com.iot.tn.app.alarm.alarm.AlarmListActivity;
import com.iot.tn.app.alarm.alarm.AlarmMqttManager;
import com.iot.tn.app.alarm.alarm.AlarmValue;
import com.iot.tn.app.alarm.loop.LoopValue;
import com.iot.tn.app.device.Device;
import com.iot.tn.app.devicedata.DeviceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void alarmValueJsonModeAndOnceFlag() {
        // Slot 2 with setModeFromIndexDeviceData(true, 3) becomes mode 5 in the JSON, and a
        // one-off alarm carries date 128.
        AlarmData alarm = new AlarmData().setAlarmValue(new AlarmValue().setIndexAlarm(2).setTimestamp(1_700_000_000L)
                .setModeFromIndexDeviceData(true, 3)).commit();
        assertEquals("{\"alarm\":2,\"timestamp\":1700000000,\"mode\":5,\"date\":128}", alarm.getValue());
        AlarmData parsed = (AlarmData) new AlarmData().setValue("{\"alarm\":4,\"timestamp\":60,\"mode\":6,\"date\":3}");
        // After processValue, mode 6 reads back as off with device data index 3, date 3 reads back
        // as repeat 3, and a timestamp of 60 seconds becomes a calendar at 60,000 ms.
        parsed.processValue(null);
        assertEquals(4, parsed.getIndexAlarm());
        assertFalse(parsed.isTurnOn());
        assertEquals(3, parsed.getIndexDeviceDataFromMode());
        assertEquals(3, parsed.getRepeat());
        assertEquals(60_000L, parsed.getCalendar().getTimeInMillis());
    }

    @Test
    public void loopValueJsonKeys() {
        LoopValue loop = new LoopValue().setIndexSwitch(2).setTimeStart(100).setTimeCycle(180).setTimeAction(60)
                .setAction1(1).setAction2(2);
        // Gson writes the keys in this fixed order. setTimeAction(60) is written under "t_ac1",
        // and action 1 under "ac1".
        assertEquals("{\"sw\":2,\"t_st\":100,\"t_c\":180,\"t_ac1\":60,\"ac2\":2,\"ac1\":1}", new Gson().toJson(loop));
    }

    /**
     * Builds a committed alarm in the given slot, with the given id, for device "dev".
     */
    private AlarmData storedAlarm(int id, int slot) {
        AlarmData alarm = (AlarmData) new AlarmData().setAlarmValue(new AlarmValue().setIndexAlarm(slot)).commit()
                .setId(id).setDeviceId("dev");
        return alarm;
    }

    /** Taps the add button with these slots stored; returns the new alarm's slot, or 0. */
    private int newAlarmSlot(int... slots) {
        List<AlarmData> stored = new ArrayList<>();
        for (int i = 0; i < slots.length; i++) stored.add(storedAlarm(i + 1, slots[i]));
        // The alarms are saved locally under "dev", so the list screen opened below finds them.
        AlarmMqttManager.saveLocalAlarmDataListOfDevice(context, stored, "dev");
        // The device has a single switch data entry, which it passes to the list as JSON in the
        // intent extra.
        DeviceData sw = new DeviceData().setId(9).setDeviceId("dev").setDataType("switch").setName("Lamp");
        Device device = new Device().setId("dev").setType("switch1").setDataDeviceList(Collections.singletonList(sw));
        Intent intent = new Intent(context, AlarmListActivity.class).putExtra(AlarmCreateActivity.KEY_DEVICE_INFO, new Gson().toJson(device));
        AlarmListActivity list = Robolectric.buildActivity(AlarmListActivity.class, intent).setup().get();
        list.findViewById(R.id.fab).performClick();
        Intent opened = Shadows.shadowOf(list).getNextStartedActivity();
        // When add does not start an editor directly, it shows a choice dialog, and item 0 is
        // picked.
        if (opened == null) {
            TestHost.clickDialogItem(0);
            opened = Shadows.shadowOf(list).getNextStartedActivity();
        }
        // If nothing is started even after the dialog, the list refused the new alarm, and 0 is
        // returned.
        if (opened == null) return 0;
        AlarmData alarm = new Gson().fromJson(opened.getStringExtra("KEY_ALARM_INFO"), AlarmData.class);
        alarm.processValue(null);
        return alarm.getIndexAlarm();
    }

    @Test
    public void newAlarmTakesLowestFreeSlotUpToEight() {
        // Worked cases: with no alarms the new one gets slot 1, with slots 1, 2 and 4 taken it
        // gets the lowest free slot 3, and with all eight taken it is refused and a limit toast is
        // shown.
        assertEquals(1, newAlarmSlot());
        assertEquals(3, newAlarmSlot(1, 2, 4));
        assertEquals(0, newAlarmSlot(1, 2, 3, 4, 5, 6, 7, 8));
        assertEquals(context.getString(R.string.alram_limited), ShadowToast.getTextOfLatestToast());
    }
}
