/*
 * Edits one alarm for one switch and saves it in two confirmed steps. The intent carries the alarm
 * and its device data as JSON. After parsing, the wheel, the views and the stored values are set
 * up in that order, because bindView adds the wheel and showData calls onCheckRepeatChange, which
 * rebuilds it. saveAlarm turns the wheel, repeat and on/off choices into the alarm's value and
 * publishes it to the device. When the device confirms on the same topic, the alarm goes to the
 * server; if the server applied it, it is stored locally and the screen closes with RESULT_OK.
 */
package com.iot.tn.app.alarm.alarm;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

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

public class AlarmCreateActivity extends BaseReceiverMsgActivity {
    public static final String KEY_DEVICE_INFO = "KEY_DEVICE_INFO";
    public static final String KEY_ALARM_INFO = "KEY_ALARM_INFO";
    private AlarmData alarmData;
    private DeviceData deviceData;
    private SingleDateTimeWheel dateTimeWheel;
    private boolean isRepeatOnce = true;
    private boolean isTurnOn = true;
    /**
     * Day buttons in bit order, highest first: index i matches char i of the seven-day string, so
     * Sat is worth 64, Mon 2 and Sun 1. The adapter's indexDayOfWeek reads the same layout.
     */
    private int[] idDayOfWeeks = new int[]{
            R.id.btnSat,
            R.id.btnFri,
            R.id.btnThu,
            R.id.btnWed,
            R.id.btnTue,
            R.id.btnMon,
            R.id.btnSun,
    };
    /**
     * One 0/1 flag per entry of idDayOfWeeks. clickDayOfWeek toggles it, showData fills it, and
     * saveAlarm packs it into the repeat value.
     */
    private int[] valueCheckDow = new int[]{0, 0, 0, 0, 0, 0, 0};
    private ProgressDialog dialog;

    private boolean getIntentData() {
        String infoAlarm = getIntent().getStringExtra(KEY_ALARM_INFO);
        String infoDevice = getIntent().getStringExtra(KEY_DEVICE_INFO);
        if (!TextUtils.isEmpty(infoAlarm)) {
            alarmData = new Gson().fromJson(infoAlarm, AlarmData.class);
        }

        if (!TextUtils.isEmpty(infoDevice)) {
            deviceData = new Gson().fromJson(infoDevice, DeviceData.class);
        }

        // Both extras are required. A new alarm (id 0 or less) takes its topics, device id and
        // alarm data type from the device data; an existing one keeps its own.
        if (alarmData != null && deviceData != null) {
            alarmData.processValue(null);
            if (alarmData.getId() <= 0) {
                alarmData.setTopic(deviceData.getTopic())
                        .setTopicPub(deviceData.getTopicPub())
                        .setDeviceId(deviceData.getDeviceId())
                        .setDataType(DeviceData.DATA_TYPE_ALARM);
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_create_activity);
        // Without both extras the screen keeps the bare layout, with no handlers and no values
        // shown.
        if (!getIntentData()) {
            Log.d("Alarm", "Error get data");
            return;
        }

        // The wheel starts at the alarm's time, or at the current minute when the alarm has no
        // timestamp.
        dateTimeWheel = new SingleDateTimeWheel(context, alarmData.getCalendar()).build();
        bindView();
        showData();
    }

    private void bindView() {
        ViewUtil.setUpToolbar(this, findViewById(R.id.toolbar));
        Objects.requireNonNull(getSupportActionBar()).setSubtitle(deviceData.getName());
        RadioGroup radGroupRepeat = findViewById(R.id.radGroupRepeat);
        RadioGroup radGroupTurn = findViewById(R.id.radGroupTurn);

        // Checking a turn radio button in code, as showData does, also runs this listener, and
        // that is how isTurnOn picks up the stored mode.
        radGroupTurn.setOnCheckedChangeListener((group, checkedId) -> isTurnOn = checkedId == R.id.radTurnOn);
        radGroupRepeat.setOnCheckedChangeListener((group, checkedId) -> onCheckRepeatChange(checkedId));
        findViewById(R.id.btnSave).setOnClickListener(view -> saveAlarm());

        for (int id : idDayOfWeeks) {
            findViewById(id).setOnClickListener(this::clickDayOfWeek);
        }

        ViewGroup layoutDate = findViewById(R.id.layoutDateTime);
        layoutDate.addView(dateTimeWheel);
    }

    private void clickDayOfWeek(View view) {
        for (int i = 0; i < idDayOfWeeks.length; ++i) {
            if (view.getId() == idDayOfWeeks[i]) {
                valueCheckDow[i] = valueCheckDow[i] == 0 ? 1 : 0;
                changeBackground(view, valueCheckDow[i]);
                break;
            }
        }
    }

    private void changeBackground(View view, int value) {
        view.setBackgroundResource(value == 0 ? R.drawable.bg_day_of_week_notselect : R.drawable.bg_day_of_week_select);
    }

    private void onCheckRepeatChange(int checkedId) {
        isRepeatOnce = checkedId == R.id.radRepeatOnce;
        // Day buttons show only for repeating alarms, and the wheel shows year, month and day only
        // for one-time alarms. A repeating alarm still saves whatever date the wheel holds.
        findViewById(R.id.layoutDayRepeat).setVisibility(isRepeatOnce ? View.GONE : View.VISIBLE);
        dateTimeWheel.setDisplayYear(isRepeatOnce)
                .setDisplayMonth(isRepeatOnce)
                .setDisplayDay(isRepeatOnce)
                .build();
    }

    private void showData() {
        // 0x80 marks a one-time alarm; otherwise the low bits are the repeat days
        int id = alarmData.getRepeat() == AlarmValue.VALUE_ALARM_REPEAT_ONCE ? R.id.radRepeatOnce : R.id.radRepeatDay;
        ((RadioButton) findViewById(id)).setChecked(true);
        onCheckRepeatChange(id);

        if (alarmData.getRepeat() != AlarmValue.VALUE_ALARM_REPEAT_ONCE) {
            // Bits are copied right to left into valueCheckDow, so the lowest bit lands on Sun.
            // Example: 33 is "100001", which sets index 6 (Sun) and index 1 (Fri); entries left of
            // the string's length keep their 0.
            String s = Integer.toBinaryString(alarmData.getRepeat());
            for (int i = valueCheckDow.length - 1, j = s.length() - 1; j >= 0; --j) {
                valueCheckDow[i] = s.charAt(j) - '0';
                changeBackground(findViewById(idDayOfWeeks[i]), valueCheckDow[i]);
                --i;
            }
        }

        // Odd modes mean on and even modes mean off, as in AlarmData.isTurnOn.
        id = alarmData.getMode() % 2 == 0 ? R.id.radTurnOff : R.id.radTurnOn;
        ((RadioButton) findViewById(id)).setChecked(true);
    }

    private void saveAlarm() {
        Calendar calendar = Calendar.getInstance();
        // The wheel month is 1-based and Calendar months start at 0, hence the -1. Seconds and
        // milliseconds are zeroed so the stored time is a whole minute.
        calendar.set(dateTimeWheel.getYearSelect(), dateTimeWheel.getMonthSelect() - 1, dateTimeWheel.getDaySelect());
        calendar.set(Calendar.HOUR_OF_DAY, dateTimeWheel.getHourSelect());
        calendar.set(Calendar.MINUTE, dateTimeWheel.getMinuteSelect());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // av is the alarm's own value object, so these setters change it at once, even when a
        // check below returns early. The JSON value is only rewritten by commit.
        AlarmValue av = alarmData.getAlarmValue();
        av.setTimestamp(calendar.getTimeInMillis() / 1000)
                .setModeFromIndexDeviceData(isTurnOn, deviceData.getIndexInDevice());

        if (isRepeatOnce) {
            av.setDate(AlarmValue.VALUE_ALARM_REPEAT_ONCE);

            // A one-time alarm must be at least the next whole minute. Example: at 10:15:40 the
            // limit is 10:16:00, so 10:15 is refused and 10:16 accepted.
            Calendar current = Calendar.getInstance();
            current.add(Calendar.MINUTE, 1);
            current.set(Calendar.SECOND, 0);
            current.set(Calendar.MILLISECOND, 0);
            if (calendar.before(current)) {
                Toast.makeText(this, R.string.time_must_after_now, Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            StringBuilder sb = new StringBuilder();
            for (int index : valueCheckDow) {
                sb.append(index == 1 ? "1" : "0");
            }
            // The leading 0 gives the eight bits the adapter reads and keeps the value at most
            // 127. Example: Fri and Sun checked give "0100001", then "00100001", which is 33.
            sb.insert(0, '0');
            Log.e("Alarm repeat", sb.toString());

            int numberDow = Integer.parseInt(sb.toString(), 2);

            if (numberDow == 0) {
                Toast.makeText(this, R.string.pls_select_day_to_repeat, Toast.LENGTH_SHORT).show();
                return;
            }

            av.setDate(numberDow);
        }

        alarmData.setName(deviceData.getName());
        alarmData.setAlarmValue(av).commit();

        // The progress dialog is dismissed only in the server callback in
        // onCreateAlarmSuccessFromDevice.
        alarmData.setPending(true);
        dialog = new ProgressDialog(context);
        dialog.setMessage(getString(R.string.setting_alarm));
        dialog.show();
        AlarmMqttManager.publishAlarmToDevice(context, alarmData);
    }

    @Override
    public void onCreateAlarmSuccessFromDevice(String topic, int indexAlarm) {
        super.onCreateAlarmSuccessFromDevice(topic, indexAlarm);
        // Replies on another topic are ignored, and the dialog stays up.
        if (!Device.isSameTopic(alarmData.getTopicPub(), topic)) {
            Log.e("Alarm", "Topic not same:" + alarmData.getTopicPub() + "@" + topic);
            return;
        }

        new DeviceDataServerManager(context).setOnFinishChangeData((message, hasChange) -> {
            if (dialog != null) {
                dialog.dismiss();
            }
            // If the server kept nothing, the screen stays open and shows the server's message.
            if (hasChange) {
                finishAddAlarm();
            } else {
                ViewUtil.MToast.toast(context, message);
            }
        }).publishToServer(alarmData);
    }

    private void finishAddAlarm() {
        // Stored locally only after both the device and the server accepted it.
        AlarmMqttManager.addAlarmLocal(context, alarmData);
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
