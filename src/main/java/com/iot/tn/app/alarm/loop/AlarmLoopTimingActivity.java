/*
 * Edits or creates a repeating on/off loop for one device switch. The caller passes the device and
 * the loop as JSON extras built by getIntentToOpen. onCreate decodes them, fills a new loop from
 * the device and sets up three time wheels. Saving turns the wheels into a LoopValue, publishes it
 * to the device over MQTT and waits behind a progress dialog. When the base receiver reports that
 * the device accepted it, the loop is sent to the server, then stored locally, and the activity
 * finishes with RESULT_OK.
 */
package com.iot.tn.app.alarm.loop;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.google.gson.Gson;
import com.iot.tn.R;
import com.iot.tn.app.base.BaseReceiverMsgActivity;
import com.iot.tn.app.device.Device;
import com.iot.tn.app.devicedata.DeviceData;
import com.iot.tn.app.devicedata.DeviceDataServerManager;
import com.iot.tn.app.wheel.SingleDateTimeWheel;
import com.iot.tn.util.ViewUtil;

import java.util.Calendar;
import java.util.Objects;

public class AlarmLoopTimingActivity extends BaseReceiverMsgActivity {
    private static final String KEY_DEVICE_DATA = "KEY_DEVICE_DATA";
    private static final String KEY_ALARM_LOOP = "KEY_ALARM_LOOP";

    private SingleDateTimeWheel timeWheelOn;
    private SingleDateTimeWheel timeWheelOff;
    private SingleDateTimeWheel timeWheelStart;
    private DeviceData deviceData;
    private AlarmLoopData alarmLoopData;
    private RadioButton radOn;
    private RadioButton radOff;
    /**
     * Created in save and dismissed only when the server call in onSetSuccessCreateAlarmLoop
     * finishes.
     */
    private ProgressDialog dialog;

    /**
     * Both objects travel as Gson JSON strings under the keys above, which is how getIntentData
     * reads them back.
     */
    public static Intent getIntentToOpen(Context context,
                                         DeviceData deviceData,
                                         AlarmLoopData alarmLoopData) {
        Intent intent = new Intent(context, AlarmLoopTimingActivity.class);
        intent.putExtra(KEY_DEVICE_DATA, new Gson().toJson(deviceData));
        intent.putExtra(KEY_ALARM_LOOP, new Gson().toJson(alarmLoopData));
        return intent;
    }


    /**
     * Returns false when either extra is missing, empty or decodes to null, and then onCreate
     * leaves the views unbound. An id of zero or less marks a new loop, so it takes its data type,
     * topics, device id and name from the device.
     */
    private boolean getIntentData() {
        String alarmLoopJson = getIntent().getStringExtra(KEY_ALARM_LOOP);
        String deviceJson = getIntent().getStringExtra(KEY_DEVICE_DATA);

        if (!TextUtils.isEmpty(alarmLoopJson)) {
            alarmLoopData = new Gson().fromJson(alarmLoopJson, AlarmLoopData.class);
        }
        if (!TextUtils.isEmpty(deviceJson)) {
            deviceData = new Gson().fromJson(deviceJson, DeviceData.class);
        }

        if (alarmLoopData == null || deviceData == null) {
            return false;
        } else {
            if (alarmLoopData.getId() <= 0) {
                alarmLoopData
                        .setDataType(DeviceData.DATA_TYPE_ALARM_LOOP)
                        .setTopic(deviceData.getTopic())
                        .setTopicPub(deviceData.getTopicPub())
                        .setDeviceId(deviceData.getDeviceId())
                        .setName(deviceData.getName());
            }
            return true;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.alarm_loop_timing_activity);

        if (getIntentData()) {
            bindView();
            showData();
        }

    }

    private void bindView() {
        ViewUtil.setUpToolbar(this, findViewById(R.id.toolbar));
        radOn = findViewById(R.id.radOn);
        radOff = findViewById(R.id.radOff);

        timeWheelStart = new SingleDateTimeWheel(context).build();
        // The on and off wheels hold durations and show seconds, while the start wheel picks a
        // date and time.
        timeWheelOn = new SingleDateTimeWheel(context).setDisplay(false, true).setDisplaySecond(true).build();
        timeWheelOff = new SingleDateTimeWheel(context).setDisplay(false, true).setDisplaySecond(true).build();

        ((ViewGroup) findViewById(R.id.layoutTimeOn)).addView(timeWheelOn);
        ((ViewGroup) findViewById(R.id.layoutTimeOff)).addView(timeWheelOff);
        ((ViewGroup) findViewById(R.id.layoutTimeStart)).addView(timeWheelStart);

        findViewById(R.id.btnSave).setOnClickListener(view -> save());

    }

    private void showData() {
        // A new loop starts with 0 h 5 min 0 s for both phases and the current time as its start;
        // the radio buttons are set only for saved loops.
        int[] timeOn = new int[]{0, 5, 0};
        int[] timeOff = new int[]{0, 5, 0};
        Calendar timeStart = Calendar.getInstance();

        if (alarmLoopData.getId() > 0) {
            timeOn = alarmLoopData.getTimeOn();
            timeOff = alarmLoopData.getTimeOff();
            timeStart = alarmLoopData.getTimeStart();

            if (alarmLoopData.isOn()) {
                radOn.setChecked(true);
            } else {
                radOff.setChecked(true);
            }
        }

        timeWheelOn.setTime(timeOn[0], timeOn[1], timeOn[2]).build();
        timeWheelOff.setTime(timeOff[0], timeOff[1], timeOff[2]).build();
        timeWheelStart.setCalendar(timeStart).build();


        // Throws if no support action bar is present.
        Objects.requireNonNull(getSupportActionBar()).setSubtitle(deviceData.getName());
    }


    private void save() {
        // Each phase is converted to seconds, so 0:05:00 gives 0 * 3600 + 5 * 60 + 0 = 300.
        long timeA = timeWheelOn.getHourSelect() * 3600
                + timeWheelOn.getMinuteSelect() * 60
                + timeWheelOn.getSecondSelect();

        long timeB = timeWheelOff.getHourSelect() * 3600
                + timeWheelOff.getMinuteSelect() * 60
                + timeWheelOff.getSecondSelect();

        long timeCycle = timeA + timeB;

        // action1 and action2 are always the codes 1 and 2 in opposite order, chosen by which
        // radio button is checked.
        int action1 = radOn.isChecked() ? 1 : 2;
        int action2 = radOn.isChecked() ? 2 : 1;

        // The first action lasts for the phase of the checked state.
        long timeAction = radOn.isChecked() ? timeA : timeB;


        // Since timeCycle is timeA + timeB, this rejects a loop whose other phase is zero: on 300
        // s and off 0 s give a cycle of 300 and an action of 300, so nothing is sent.
        if (timeAction >= timeCycle) {

            ViewUtil.MToast.toast(context, R.string.time_action_must_less_time_cycle);
            return;
        }

        Calendar timeStartCal = Calendar.getInstance();

        // The wheel month is lowered by one because Calendar months start at zero, and seconds are
        // forced to 0.
        timeStartCal.set(timeWheelStart.getYearSelect(),
                timeWheelStart.getMonthSelect() - 1,
                timeWheelStart.getDaySelect(),
                timeWheelStart.getHourSelect(),
                timeWheelStart.getMinuteSelect(),
                0);

        // Dividing by 1000 gives epoch seconds and drops the milliseconds left over from
        // getInstance.
        long timeStartApi = timeStartCal.getTimeInMillis() / 1000;

        LoopValue loopValue = new LoopValue()
                .setTimeStart(timeStartApi)
                .setTimeCycle(timeCycle)
                .setTimeAction(timeAction)
                .setIndexSwitch(deviceData.getIndexInDevice())
                .setAction1(action1)
                .setAction2(action2);

        // The loop value is attached and committed before publishing, because the publish reads
        // alarmLoopData.
        alarmLoopData
                .setLoopValue(loopValue)
                .commit();

        dialog = new ProgressDialog(context);
        dialog.setMessage(getString(R.string.setting_alarm));
        dialog.show();

        LoopManager.MqttDevice.publishAlarmLoopToDevice(context,
                alarmLoopData);
    }

    @Override
    public void onSetSuccessCreateAlarmLoop(String topic, int index) {
        // The device answer is matched by publish topic; an answer for another topic is only
        // logged and the dialog stays open.
        if (Device.isSameTopic(alarmLoopData.getTopicPub(), topic)) {
            // The dialog is dismissed whatever the server result, but only a successful server
            // save finishes the activity; otherwise the server message is shown.
            new DeviceDataServerManager(context)
                    .setOnFinishChangeData((message, success) -> {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        if (success) {
                            finishAddAlarm();
                        } else {
                            ViewUtil.MToast.toast(context, message);
                        }
                    })
                    .publishToServer(alarmLoopData);


        } else {
            Log.e("Alarm", "Topic not same:" + alarmLoopData.getTopicPub() + "@" + topic);
        }

    }

    private void finishAddAlarm() {
        Log.e("Alarm", "create id" + alarmLoopData.getId());

        // Replaces any local entry with the same id, then finishes with an empty result intent.
        LoopManager.Local.addAlarmLocal(context, alarmLoopData);

        setResult(RESULT_OK, new Intent());
        finish();
    }

}
