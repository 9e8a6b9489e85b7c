/*
 * Lists a device's loop timers and opens AlarmLoopTimingActivity to edit one or add one. It
 * follows the same flow as the alarm list: the device comes as JSON from newInstance, views bind
 * only when it decodes, and a RESULT_OK return reloads from local storage through LoopManager. A
 * row tap opens that loop, and the floating button asks for a switch to add one to. openAlarm
 * finds the switch for an existing loop by its index in the device. A new loop is refused when the
 * chosen switch already has one.
 */
package com.iot.tn.app.alarm.loop;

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

public class AlarmLoopListFragment extends Fragment {
    /**
     * Request code for the timing editor; a RESULT_OK return with it reloads the list.
     */
    public final static int CODE_TO_EDIT_ADD_ALARM = 1;
    private Device device;
    /**
     * Shared with the adapter, so it is only ever cleared and refilled.
     */
    private List<AlarmLoopData> alarmList = new ArrayList<>();
    private AlarmLoopAdapter alarmAdapter;

    private Context context;

    // fragment
    public static AlarmLoopListFragment newInstance(Device device) {
        AlarmLoopListFragment fragment = new AlarmLoopListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("KEY_DEVICE_INFO", new Gson().toJson(device));
        fragment.setArguments(bundle);
        return fragment;
    }

    // data
    private boolean getIntentData() {
        // Needs the arguments set by newInstance; an empty string means no device.
        String deviceJson = getArguments().getString("KEY_DEVICE_INFO");
        if (TextUtils.isEmpty(deviceJson)) return false;
        device = new Gson().fromJson(deviceJson, Device.class);
        return device != null;
    }

    // view
    public AlarmLoopListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.alarm_loop_fragment, container, false);
        context = getActivity();
        // If the device does not decode, alarmAdapter stays null and the layout is returned
        // unbound.
        if (getIntentData()) {
            bindView(v);
            getListAlarm();
        }
        return v;
    }

    private void bindView(View v) {
        alarmAdapter = new AlarmLoopAdapter(context, alarmList)
                .setOnItemClickListener(position -> openAlarm(null, alarmList.get(position)));
        RecyclerView rv = v.findViewById(R.id.rv);
        rv.setNestedScrollingEnabled(false);
        rv.setAdapter(alarmAdapter);
        ViewUtil.setLayoutRV(context, rv, true);

        // fab click
        v.findViewById(R.id.fab).setOnClickListener(view -> showPopupSelectSwitch());
    }

    public ArrayList<String> getList() {
        ArrayList<String> ls = new ArrayList<>();
        // Builds the strings "0" through "49".
        for (int i = 0; i < 50; i++) ls.add(i + "");
        return ls;
    }

    private void showPopupSelectSwitch() {
        List<DeviceData> switchList = DeviceDataBuilder.getDataDeviceListByType(device, DeviceData.DATA_TYPE_SWITCH);
        int size = switchList.size();
        String[] arrSwitchName = new String[size];
        // Item positions in the dialog match switchList indexes.
        for (int i = 0; i < size; i++) arrSwitchName[i] = switchList.get(i).getName();
        new AlertDialog.Builder(context)
                .setTitle(R.string.choose_switch)
                .setItems(arrSwitchName,
                        (dialog, position) -> openAlarm(switchList.get(position), null))
                .show();
    }

    private void openAlarm(DeviceData deviceData, AlarmLoopData loopData) {
        // A null loop means a new one is being added.
        if (loopData == null) loopData = new AlarmLoopData();
        if (deviceData == null) {
            // For an existing loop, matches its switch index against the device's switches.
            int indexSwitch = loopData.getIndexSwitch();
            List<DeviceData> switchList = DeviceDataBuilder.getDataDeviceListByType(device, DeviceData.DATA_TYPE_SWITCH);
            for (DeviceData d : switchList) {
                if (indexSwitch == d.getIndexInDevice()) {
                    deviceData = d;
                    break;
                }
            }
        }
        // only one loop per switch when adding a new one
        if (loopData.getId() <= 0 && deviceData != null) {
            // An id of zero or less marks an unsaved loop; any stored loop on the same switch
            // blocks it.
            for (AlarmLoopData a : alarmList) {
                if (a.getIndexSwitch() == deviceData.getIndexInDevice()) {
                    ViewUtil.MToast.toast(context, R.string.loop_limited_with_device_data);
                    return;
                }
            }
        }

        // Opens the editor only when a switch was resolved; otherwise only a toast is shown.
        if (deviceData != null) startActivityForResult(AlarmLoopTimingActivity.getIntentToOpen(context, deviceData, loopData), CODE_TO_EDIT_ADD_ALARM);
        else ViewUtil.MToast.toast(context, R.string.can_not_open_alarm);
    }

    public void deleteOnServer(String topicPub) {
        // The adapter is null when the device failed to decode.
        if (alarmAdapter != null)
            alarmAdapter.deleteOnServer(topicPub);
        else Log.e("Alarm", "alarm adapter null");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CODE_TO_EDIT_ADD_ALARM && resultCode == Activity.RESULT_OK) getListAlarm();
    }

    private void getListAlarm() {
        // Clear and addAll keep the adapter's list reference valid.
        alarmList.clear();
        alarmList.addAll(LoopManager.Local.getLocalAlarmDataListOfDevice(context, device.getId()));
        alarmAdapter.notifyDataSetChanged();
    }

    public void saveListAlarm() {
        // Overwrites the stored loops for this device with the in-memory list.
        LoopManager.Local.saveLocalAlarmDataListOfDevice(context, alarmList, device.getId());
    }

}
