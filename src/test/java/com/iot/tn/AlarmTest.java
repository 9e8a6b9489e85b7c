/*
 * Runs the alarm and loop-timer screens against the TestHost, with a switch added through
 * TestHost.addSwitch. setUp opens AlarmListActivity from the alarm button on the first device row.
 * Each test creates entries through an editor, passes the editor's result back to the list by
 * hand, and checks the change in the switch's alarms and loops maps. These maps are keyed by
 * number, and each entry holds the JSON that was sent. The alarm test also edits, cancels and
 * deletes alarms, and the loop test checks the one-loop limit and deletion.
 */
package com.iot.tn;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.RadioButton;

import com.iot.tn.app.MainActivity;
import com.iot.tn.app.alarm.alarm.AlarmCreateActivity;
import com.iot.tn.app.alarm.alarm.AlarmData;
import com.iot.tn.app.alarm.alarm.AlarmListActivity;
import com.iot.tn.app.alarm.alarm.AlarmListFragment;
import com.iot.tn.app.alarm.alarm.AlarmMqttManager;
import com.iot.tn.app.alarm.loop.AlarmLoopListFragment;
import com.iot.tn.app.alarm.loop.AlarmLoopTimingActivity;
import com.iot.tn.app.device.DeviceListFragment;
import com.iot.tn.app.devicedata.DeviceDataServerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import stub.SwitchDevice;

import static com.iot.tn.TestHost.popupItem;
import static com.iot.tn.TestHost.text;
import static com.iot.tn.TestHost.child;
import static com.iot.tn.TestHost.click;
import static com.iot.tn.TestHost.next;
import static com.iot.tn.TestHost.row;
import static com.iot.tn.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * The SwitchDevice records what the app sends, and the tests read its alarms and loops maps.
     */
    private SwitchDevice device;
    private AlarmListActivity alarms;

    @Before
    public void setUp() throws Exception {
        TestHost.startHost();
        TestHost.register(TestHost.newPhone(), "pw1234");
        device = TestHost.addSwitch("switch2", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        row(TestHost.fragment(main, DeviceListFragment.class), 0).findViewById(R.id.btnAlarm).performClick();
        alarms = next(main, AlarmListActivity.class);
    }

    /** Saves the open editor and hands its result back to the list. */
    private <T extends Activity> void saveAndReturn(T editor, Intent opened) throws Exception {
        click(editor, R.id.btnSave);
        waitUntil(editor::isFinishing);
        Shadows.shadowOf(alarms).receiveResult(opened, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void alarmsCreateOnceAndRepeatedEditAndDelete() throws Exception {
        AlarmListFragment list = TestHost.fragment(alarms, AlarmListFragment.class);
        click(alarms, R.id.fab);
        TestHost.clickDialogItem(1);
        // The intent is only peeked, so it stays queued for next and can also be kept for
        // saveAndReturn.
        Intent opened = Shadows.shadowOf(alarms).peekNextStartedActivity();
        AlarmCreateActivity create = next(alarms, AlarmCreateActivity.class);
        ViewGroup wheel = create.findViewById(R.id.layoutDateTime);
        // The date-time wheel's first row holds six pickers.
        assertEquals(6, ((ViewGroup) wheel.getChildAt(0)).getChildCount());
        ((RadioButton) create.findViewById(R.id.radRepeatOnce)).setChecked(true);
        ((NumberPicker) wheel.findViewById(R.id.pickerYear)).setValue(2001);
        // A year of 2001 lies in the past, so saving is refused with a toast. The year is then set
        // to next year.
        click(create, R.id.btnSave);
        assertEquals(create.getString(R.string.time_must_after_now), ShadowToast.getTextOfLatestToast());
        ((NumberPicker) wheel.findViewById(R.id.pickerYear)).setValue(Calendar.getInstance().get(Calendar.YEAR) + 1);
        ((RadioButton) create.findViewById(R.id.radTurnOn)).setChecked(true);
        saveAndReturn(create, opened);
        waitUntil(() -> child(list, 0) != null);
        assertEquals(1, device.alarms.size());
        // The one-off alarm is stored under 1 with date 128.
        assertTrue(device.alarms.get(1).contains("\"date\":128"));

        click(alarms, R.id.fab);
        TestHost.clickDialogItem(0);
        opened = Shadows.shadowOf(alarms).peekNextStartedActivity();
        AlarmCreateActivity repeat = next(alarms, AlarmCreateActivity.class);
        ((NumberPicker) repeat.findViewById(R.id.pickerHour)).setValue(19);
        ((NumberPicker) repeat.findViewById(R.id.pickerMinute)).setValue(40);
        ((RadioButton) repeat.findViewById(R.id.radRepeatDay)).setChecked(true);
        click(repeat, R.id.btnSave);
        // A day-repeat alarm with no day selected is refused.
        assertEquals(repeat.getString(R.string.pls_select_day_to_repeat), ShadowToast.getTextOfLatestToast());
        // Monday and Sunday together give date 3, as the check below shows.
        click(repeat, R.id.btnMon);
        click(repeat, R.id.btnSun);
        ((RadioButton) repeat.findViewById(R.id.radTurnOff)).setChecked(true);
        saveAndReturn(repeat, opened);
        waitUntil(() -> child(list, 1) != null);
        assertTrue(device.alarms.get(2).contains("\"date\":3"));
        Calendar saved = Calendar.getInstance();
        // The stored timestamp is in seconds, so it is multiplied by 1000. The check compares
        // minutes of the day: 19:40 is 1180.
        saved.setTimeInMillis(Long.parseLong(device.alarms.get(2).replaceAll(".*\"timestamp\":(\\d+).*", "$1")) * 1000);
        assertEquals(19 * 60 + 40, saved.get(Calendar.HOUR_OF_DAY) * 60 + saved.get(Calendar.MINUTE));

        // Row order is not fixed, so the repeat alarm's row is the one whose action text starts
        // with the turn-off string.
        int repeatRow = text(child(list, 0), R.id.tvInfoAction).startsWith(alarms.getString(R.string.turn_off)) ? 0 : 1;
        child(list, repeatRow).performClick();
        opened = Shadows.shadowOf(alarms).peekNextStartedActivity();
        AlarmCreateActivity edit = next(alarms, AlarmCreateActivity.class);
        // Adding Tuesday makes the saved date 7.
        click(edit, R.id.btnTue);
        saveAndReturn(edit, opened);
        waitUntil(() -> device.alarms.get(2).contains("\"date\":7"));

        // Cancel takes the alarm off the switch and keeps its row.
        row(list, repeatRow).findViewById(R.id.btnMenu).performClick();
        popupItem(R.id.menu_cancel);
        TestHost.clickPositive();
        // Waits until the switch has lost alarm 2 and the confirm dialog has closed.
        waitUntil(() -> !device.alarms.containsKey(2) && !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(child(list, 1) != null);

        // A delete that the server refuses, here for an alarm already gone there, keeps the row.
        for (AlarmData gone : AlarmMqttManager.getLocalAlarmDataListOfDevice(alarms, device.id))
            if (gone.getIndexAlarm() == 1)
                assertTrue(TestHost.serverCall(new DeviceDataServerManager(alarms), m -> m.deleteOnServer(gone)));
        // Alarm 1 was already deleted on the server above, so its delete is refused. The switch
        // loses the alarm but both rows stay.
        row(list, 1 - repeatRow).findViewById(R.id.btnMenu).performClick();
        popupItem(R.id.menu_delete);
        TestHost.clickPositive();
        waitUntil(() -> !device.alarms.containsKey(1) && !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(child(list, 1) != null);

        row(list, repeatRow).findViewById(R.id.btnMenu).performClick();
        popupItem(R.id.menu_delete);
        TestHost.clickPositive();
        // Deleting the cancelled repeat alarm removes its row, leaving one.
        waitUntil(() -> child(list, 1) == null);
    }

    @Test
    public void cycleCreateCheckedOnePerSwitchAndDelete() throws Exception {
        AlarmLoopListFragment list = TestHost.fragment(alarms, AlarmLoopListFragment.class);
        list.getView().findViewById(R.id.fab).performClick();
        TestHost.clickDialogItem(0);
        Intent opened = Shadows.shadowOf(list.getActivity()).peekNextStartedActivity();
        AlarmLoopTimingActivity timing = next(alarms, AlarmLoopTimingActivity.class);
        ViewGroup on = timing.findViewById(R.id.layoutTimeOn), off = timing.findViewById(R.id.layoutTimeOff);
        ((NumberPicker) on.findViewById(R.id.pickerMinute)).setValue(1);
        ((NumberPicker) on.findViewById(R.id.pickerHour)).setValue(0);
        ((NumberPicker) on.findViewById(R.id.pickerSecond)).setValue(0);
        ((NumberPicker) off.findViewById(R.id.pickerHour)).setValue(0);
        ((NumberPicker) off.findViewById(R.id.pickerMinute)).setValue(0);
        ((NumberPicker) off.findViewById(R.id.pickerSecond)).setValue(0);
        ((RadioButton) timing.findViewById(R.id.radOn)).setChecked(true);
        click(timing, R.id.btnSave);
        // One minute on and zero off is refused, because the on time must be shorter than the
        // cycle.
        assertEquals(timing.getString(R.string.time_action_must_less_time_cycle), ShadowToast.getTextOfLatestToast());
        ((NumberPicker) off.findViewById(R.id.pickerMinute)).setValue(2);
        saveAndReturn(timing, opened);
        waitUntil(() -> child(list, 0) != null);
        assertTrue(text(child(list, 0), R.id.tvTimeCycle).contains("1 " + timing.getString(R.string.minute)));
        assertTrue(device.loops.get(1).contains("\"t_c\":180"));

        list.getView().findViewById(R.id.fab).performClick();
        TestHost.clickDialogItem(0);
        // A second loop for the same switch data is refused with a limit toast.
        assertEquals(alarms.getString(R.string.loop_limited_with_device_data), ShadowToast.getTextOfLatestToast());

        child(list, 0).findViewById(R.id.btnMore).performClick();
        popupItem(R.id.menu_delete);
        TestHost.clickPositive();
        // Deleting the loop removes both its row and the switch's loop entry.
        waitUntil(() -> child(list, 0) == null && device.loops.isEmpty());
    }
}
