/*
 * Shows the alarms stored locally for one device and opens AlarmCreateActivity to edit one or to
 * create a new one. The device travels as JSON in the fragment arguments from newInstance and is
 * decoded in onCreateView. The views are bound and the list is loaded only when decoding succeeds.
 * A row tap opens that alarm, and the floating button first asks which switch to use. When the
 * editor returns RESULT_OK the list is reloaded from local storage. alarmList is the same instance
 * the adapter holds, so it is always refilled in place.
 */
package com.iot.tn.app.alarm.alarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.iot.tn.R;
import com.iot.tn.app.device.Device;
import com.iot.tn.app.devicedata.DeviceData;
import com.iot.tn.app.devicedata.DeviceDataBuilder;
import com.iot.tn.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class AlarmListFragment extends Fragment {
    /**
     * Request code for the editor; onActivityResult reloads the list only when this code comes
     * back with RESULT_OK.
     */
    public final static int CODE_TO_EDIT_ADD_ALARM = 1;
    /**
     * Cap on alarms per device, and also the number of slots in openAlarm, so slot numbers run
     * from 1 to MAX_ALARM.
     */
    public static final int MAX_ALARM = 8;
    private Device device;
    /**
     * The adapter keeps this exact list, so it must be cleared and refilled, never replaced.
     */
    private List<AlarmData> alarmList = new ArrayList<>();
    private AlarmAdapter alarmAdapter;

    private Context context;

    // fragment
    public static AlarmListFragment newInstance(Device device) {
        AlarmListFragment fragment = new AlarmListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("KEY_DEVICE_INFO", new Gson().toJson(device));
        fragment.setArguments(bundle);
        return fragment;
    }

    // data
    private boolean getIntentData() {
        // Needs the arguments set by newInstance; an empty string counts as no device.
        String deviceJson = getArguments().getString("KEY_DEVICE_INFO");
        if (TextUtils.isEmpty(deviceJson)) return false;
        device = new Gson().fromJson(deviceJson, Device.class);
        // Gson yields null for JSON "null", and false then leaves the view unbound.
        return device != null;
    }

    // view
    public AlarmListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.alarm_list_fragment, container, false);
        context = getActivity();
        // On failure the bare layout is returned and alarmAdapter stays null, which deleteOnServer
        // checks for.
        if (getIntentData()) {
            bindView(v);
            getListAlarm();
        }
        return v;
    }

    private void bindView(View v) {
        // A row tap passes no switch, so openAlarm works out the switch from the alarm itself.
        alarmAdapter = new AlarmAdapter(context, alarmList)
                .setOnItemClickListener(position -> openAlarm(null, alarmList.get(position)));
        RecyclerView rv = v.findViewById(R.id.rv);
        rv.setNestedScrollingEnabled(false);
        rv.setAdapter(alarmAdapter);
        ViewUtil.setLayoutRV(context, rv, true);

        // fab click
        v.findViewById(R.id.fab).setOnClickListener(view -> showPopupSelectSwitch());
    }

    // alarm
    private void getListAlarm() {
        alarmList.clear();
        alarmList.addAll(AlarmMqttManager.getLocalAlarmDataListOfDevice(context, device.getId()));
        alarmAdapter.notifyDataSetChanged();
    }

    private void openAlarm(DeviceData deviceData, AlarmData alarmData) {
        if (alarmData == null) {
            // A null alarm means a new one is being added, and it needs a free slot.
            if (alarmList.size() >= MAX_ALARM) {
                ViewUtil.MToast.toast(context, R.string.alram_limited);
                return;
            } else {
                // Counts the alarms in each slot, using the 1-based slot numbers as 0-based
                // indexes. Stored slot numbers must stay within 1..MAX_ALARM. Example: slots 1, 2
                // and 4 give {1,1,0,1,0,0,0,0}.
                int[] indexAlarm = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
                for (AlarmData a : alarmList)
                    indexAlarm[a.getIndexAlarm() - 1]++;
                alarmData = new AlarmData();
                // Takes the lowest free slot: in the example above i=2 is the first zero, so the
                // new alarm gets slot 3. Fewer than MAX_ALARM alarms across MAX_ALARM slots always
                // leaves at least one zero.
                for (int i = 0; i < MAX_ALARM; i++) {
                    if (indexAlarm[i] == 0) {
                        alarmData.setAlarmValue(new AlarmValue().setIndexAlarm(i + 1)).commit();
                        break;
                    }
                }
            }
        }

        // For an existing alarm the switch comes from the alarm via getSwitchData. If no switch is
        // found, only a toast is shown.
        if (deviceData == null) deviceData = alarmData.getSwitchData(device);
        if (deviceData != null) {
            Intent intent = new Intent(context, AlarmCreateActivity.class);
            intent.putExtra(AlarmCreateActivity.KEY_ALARM_INFO, new Gson().toJson(alarmData));
            intent.putExtra(AlarmCreateActivity.KEY_DEVICE_INFO, new Gson().toJson(deviceData));
            startActivityForResult(intent, CODE_TO_EDIT_ADD_ALARM);
        } else
            ViewUtil.MToast.toast(context, R.string.can_not_open_alarm);
    }

    /**
     * Dialog item positions map directly onto switchList indexes, and the chosen switch opens a
     * new alarm.
     */
    private void showPopupSelectSwitch() {
        List<DeviceData> switchList = DeviceDataBuilder.getDataDeviceListByType(device, DeviceData.DATA_TYPE_SWITCH);
        int size = switchList.size();
        String[] arrSwitchName = new String[size];
        for (int i = 0; i < size; i++) arrSwitchName[i] = switchList.get(i).getName();
        new AlertDialog.Builder(context)
                .setTitle(R.string.choose_switch)
                .setItems(arrSwitchName,
                        (dialog, position) -> openAlarm(switchList.get(position), null))
                .show();
    }

    /**
     * Passes a device's delete reply on to the adapter. The adapter is null when the device failed
     * to decode.
     */
    public void deleteOnServer(String topic) {
        if (alarmAdapter != null)
            alarmAdapter.deleteOnServer(topic);
        else Log.e("Alarm", "alarm adapter null");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CODE_TO_EDIT_ADD_ALARM && resultCode == Activity.RESULT_OK) getListAlarm();
    }

    public void saveListAlarm() {
        // Overwrites the stored list for this device with the in-memory list.
        AlarmMqttManager.saveLocalAlarmDataListOfDevice(context, alarmList, device.getId());
    }
}
