/*
 * Shows a list of devices, either every device of the logged-in user or only those in one room
 * passed in as Room JSON. Once the view is bound and MQTT is connected, loadDataFromServer fetches
 * firmware versions and the device list through DeviceManager. finishGetListDevice clears and
 * refills the two lists the adapter was built with, subscribes to each device's publish topic and
 * asks every shown device for its status on a staggered schedule. MQTT callbacks then update the
 * matching Device and row. The firmware update flow stores its dialog and device in fields so that
 * a later status message can close the dialog.
 */
package com.iot.tn.app.device;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.iot.tn.R;
import com.iot.tn.app.alarm.alarm.AlarmData;
import com.iot.tn.app.alarm.alarm.AlarmMqttManager;
import com.iot.tn.app.alarm.loop.AlarmLoopData;
import com.iot.tn.app.alarm.loop.LoopManager;
import com.iot.tn.app.base.BaseReceiverMsgFragment;
import com.iot.tn.app.base.listener.OnFinishChangeDataType;
import com.iot.tn.app.checkupdate.DeviceVersionManager;
import com.iot.tn.app.devicedata.DeviceData;
import com.iot.tn.app.devicedata.DeviceDataBuilder;
import com.iot.tn.app.finddevice.SupportSmartConfigActivity;
import com.iot.tn.app.room.Room;
import com.iot.tn.app.room.RoomManager;
import com.iot.tn.app.switchdevice.EditSwitchActivity;
import com.iot.tn.mqttnew.MqttManagerNew;
import com.iot.tn.util.Preference;
import com.iot.tn.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceListFragment extends BaseReceiverMsgFragment {
    /**
     * onActivityResult reloads the list when a result with this request code comes back as
     * RESULT_OK.
     */
    public static final int CODE_UPDATE_DEVICE = 12;
    private Context context;
    private SwipeRefreshLayout swipeRefresh;
    private DeviceListAdapter deviceAdapter;
    /**
     * Holds switch data from every fetched device, including devices not shown in room mode, so
     * onMsgFromDeviceData sees all of them.
     */
    private List<DeviceData> deviceDataList = new ArrayList<>();
    /**
     * Cleared and refilled in place by finishGetListDevice; the adapter and all index lookups read
     * this list.
     */
    private List<Device> deviceList = new ArrayList<>();

    private TextView tvNotify, tvConnectState;

    /**
     * Stays false until bindView has run, so loadDataFromServer cannot touch null views.
     */
    private boolean isInitView = false;

    /**
     * Static, so it is shared by every instance of this fragment; it is written only by
     * onMqttConnectFinish.
     */
    private static boolean isMqttConnect = false;

    private ProgressDialog progressDialogWaitUpdate;
    private Device deviceWaitUpdate;

    public static final String KEY_ROOM = "room";

    /**
     * The string is parsed back into a Room in onCreate; Gson returns null for a null string,
     * which leaves the fragment in all-devices mode.
     */
    public static DeviceListFragment newInstance(String room) {
        DeviceListFragment fragment = new DeviceListFragment();
        Bundle b = new Bundle();
        b.putString(KEY_ROOM, room);
        fragment.setArguments(b);
        return fragment;
    }

    public static DeviceListFragment newInstance(Room room) {
        String roomJson = new Gson().toJson(room);
        return newInstance(roomJson);
    }

    private Room room;

    /**
     * room stays null when there are no arguments, and isShowInRoom relies on that.
     */
    private void getDeviceListFromRoom() {
        if (getArguments() != null) {
            String roomJson = getArguments().getString(KEY_ROOM);
            Gson gson = new Gson();
            room = gson.fromJson(roomJson, Room.class);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
        getDeviceListFromRoom();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device, container, false);
        context = getActivity();
        bindView(view);
        // The flag must be set before the load call, otherwise the gate in loadDataFromServer
        // fails and only the spinner appears.
        isInitView = true;
        loadDataFromServer();
        return view;
    }

    @Override
    public void onMqttConnectFinish(boolean success, String message) {
        super.onMqttConnectFinish(success, message);
        Log.e(getLogTag(), "onMqttConnectFinish " + success);
        isMqttConnect = success;
        if (success) {
            hindMqttLog();
            // Any load attempted before the connection only showed the spinner, so the list is
            // fetched here.
            loadDataFromServer();
        } else {
            displayMqttLog(message);
        }
    }

    @Override
    public void onMqttConnecting(String message) {
        super.onMqttConnecting(message);
        Log.e(getLogTag(), "onMqttConnecting " + message);
        displayMqttLog(message);
    }

    private void displayMqttLog(String s) {
        if (isAdded()) {
            tvConnectState.setVisibility(View.VISIBLE);
            tvConnectState.setText(s);
        }
    }

    private void hindMqttLog() {
        if (isAdded()) {
            tvConnectState.setVisibility(View.GONE);
        }
    }

    private void bindView(View view) {
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        ViewUtil.MSwipeRefresh.setSwipeRefresColor(swipeRefresh);
        // Pull-to-refresh goes through the same MQTT and view gate as every other reload.
        swipeRefresh.setOnRefreshListener(this::loadDataFromServer);

        deviceAdapter = new DeviceListAdapter(context, deviceList, deviceDataList)
                .setFragment(this);
        // Only the update tag is handled here; clicks with any other tag do nothing in this
        // fragment.
        deviceAdapter.setOnItemRVClickTag((position, tag) -> {
            if (tag.equalsIgnoreCase(DeviceListAdapter.ACTION_UPDATE)) {
                updateDevice(position);
            }
        });

        RecyclerView rv = view.findViewById(R.id.rv);
        rv.setNestedScrollingEnabled(false);
        rv.setAdapter(deviceAdapter);
        ViewUtil.MSwipeRefresh.swipeRefreshWithRecycleView(swipeRefresh, rv);
        ViewUtil.setLayoutRV(context, rv, true);

        tvNotify = view.findViewById(R.id.tvNotify);
        tvConnectState = view.findViewById(R.id.tvConnectState);
    }

    private void loadDataFromServer() {
        // For example, if the view is built but MQTT is still down, only the spinner is shown and
        // the fetch waits until onMqttConnectFinish(true) calls this again.
        if (isInitView && (isMqttConnect || MqttManagerNew.isConnected())) {
            Log.e(getLogTag(), "loadDataFromServer/" + isMqttConnect + "/" + isInitView);
            // The firmware version fetch runs independently of the device list fetch; its result
            // is saved only on success and is never shown here.
            new DeviceVersionManager(context).setOnFinishChangeDataType((OnFinishChangeDataType<List>) (o, message, success) -> {
                if (success) {
                    DeviceVersionManager.saveDeviceCodeVersion(context, o);
                }
            }).getVersionCodeFW();
            // The list is cached in Preference on success; showPopupSelectDeviceToRoom later reads
            // that cache to offer devices.
            new DeviceManager(context)
                    .setOnStartLoadData(() -> ViewUtil.MSwipeRefresh.showSwipeRefreshLayout(swipeRefresh))
                    .setOnFinishChangeDataType((OnFinishChangeDataType<List>) (o, message, success) -> {
                        finishGetListDevice(o, message, success);
                        if (success) {
                            Preference.saveDeviceList(context, o);
                        }
                    }).getListDevice();
        } else {
            // swipeRefresh is null until bindView has run.
            if (swipeRefresh != null) {
                ViewUtil.MSwipeRefresh.showSwipeRefreshLayout(swipeRefresh);
            }
        }
    }

    private void finishGetListDevice(List<Device> listDevice, String message, boolean success) {
        // Results may arrive after the fragment is detached, and getString would then throw, so
        // they are dropped.
        if (!isAdded()) return;
        ViewUtil.MSwipeRefresh.dismisSwipeRefreshLayout(swipeRefresh);
        hindMqttLog();
        if (success) {
            // Both lists are emptied even when listDevice is null, so a successful empty reply
            // clears the screen and shows the no-device text.
            deviceList.clear();
            deviceDataList.clear();
            if (listDevice != null) {
                checkAndAddDevice(listDevice);
                tvNotify.setVisibility(View.GONE);
            }
            deviceAdapter.notifyDataSetChanged();
            // In room mode the text names the room; otherwise it prompts the user to add a device
            // from the menu.
            String noNotify = room == null ? getString(R.string.no_device_click_menu_add) :
                    String.format(getString(R.string.no_device_in_group), room.getName());
            tvNotify.setText(noNotify);
            tvNotify.setVisibility(deviceList.isEmpty() ? View.VISIBLE : View.GONE);
            Log.e(getLogTag(), "list empty or null");
            // Status requests go only to the devices in deviceList, which in room mode are just
            // the room's devices.
            getStatusListDevice();
        } else {
            // On failure the previous lists stay on screen, and a toast appears only if the server
            // returned a message.
            if (!TextUtils.isEmpty(message)) {
                ViewUtil.MToast.toast(context, message);
            }
        }
    }

    /**
     * Walks every fetched device whatever the mode: it adds the device's switch data, stores its
     * alarm and loop data locally under the device id, and subscribes to its publish topic. Only
     * the contents of deviceList depend on the room.
     */
    private void checkAndAddDevice(List<Device> listDevice) {
        for (Device device : listDevice) {
            List<DeviceData> dataDeviceList = DeviceDataBuilder.getDataDeviceListByType(device, DeviceData.DATA_TYPE_SWITCH);
            deviceDataList.addAll(dataDeviceList);

            List<AlarmData> alarm = DeviceDataBuilder.getDataDeviceListByType(device, DeviceData.DATA_TYPE_ALARM);
            List<AlarmLoopData> alarmLoop = DeviceDataBuilder.getDataDeviceListByType(device, DeviceData.DATA_TYPE_ALARM_LOOP);
            AlarmMqttManager.saveLocalAlarmDataListOfDevice(context, alarm, device.getId());
            LoopManager.Local.saveLocalAlarmDataListOfDevice(context, alarmLoop, device.getId());

            MqttManagerNew.subscribe(device.getTopicPub());
            //режим помещений и эта комната содержит это устройство
            if (isShowInRoom() && device.getRoom() != null && device.getRoom().getId().equalsIgnoreCase(room.getId()))
                deviceList.add(device);
        }

        // In all-devices mode the whole list is appended once, after the loop, keeping the
        // server's order.
        if (!isShowInRoom())
            deviceList.addAll(listDevice);
    }

    private boolean isShowInRoom() {
        return room != null;
    }

    /**
     * Device i is queried after i*300 ms, so four devices fire at 0, 300, 600 and 900 ms. The
     * Handler uses the looper of the calling thread. On a NullPointerException the same runnable
     * is posted again after one second, and it keeps retrying as long as the exception recurs.
     */
    public void getStatusListDevice() {
        Handler handler = new Handler();
        for (int i = 0; i < deviceList.size(); i++) {
            Device device = deviceList.get(i);
            Log.e(getLogTag(), "getStatusListDevice:" + i + " " + device.getName());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The callback resets the wifi level to 0 and redraws that device's row.
                        device.setBeginPendingStatus(() -> {
                            device.setWifiLevel(0);
                            // The position is looked up again by topic because the list may have
                            // been rebuilt before the callback runs; an index of -1 is skipped by
                            // the bounds check.
                            int index = DeviceManager.getIndexDeviceWithTopic(deviceList, device.getTopicPub());
                            Log.e(getLogTag(), "fail StatusListDevice at index " + index);
                            if (index >= 0 && index < deviceList.size()) {
                                deviceAdapter.notifyItemChanged(index);
                            }
                        });
                        DeviceManager.getStatusDevice(context, device.getTopic());
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        Log.e(getLogTag(), "Resend getStatusListDevice");
                        handler.postDelayed(this, 1000);
                    }
                }
            }, i * 300);

        }
    }

    @Override
    public void onMsgFromDeviceData(String topic, String msg) {
        // Every switch data entry receives every message and is passed the topic to decide for
        // itself.
        for (DeviceData data : deviceDataList) {
            data.checkMsg(topic, msg);
        }

        Device d = DeviceManager.getDeviceWithTopic(deviceList, topic);
        // Receiving data from a device marked offline, with no request already pending, triggers a
        // fresh status request.
        if (d != null && d.isOffLine() && !d.isPending()) {
            DeviceManager.getStatusDevice(context, d.getTopic());
        }
    }

    @Override
    public void onMsgFromDevice(String topic, int wifiLevel, int version) {
        int index = DeviceManager.getIndexDeviceWithTopic(deviceList, topic);
        if (index >= 0) {
            Device d = deviceList.get(index);
            // A wifiLevel or version of 0 is treated as not reported and leaves the stored value
            // unchanged.
            if (wifiLevel != 0)
                d.setWifiLevel(wifiLevel);
            if (version != 0)
                d.setVersionCode(version);
            d.setOnStatusSuccess();
            deviceAdapter.notifyItemChanged(index);
        }

        // The update dialog is closed by the next status message from the device being updated.
        if (progressDialogWaitUpdate != null && progressDialogWaitUpdate.isShowing() && deviceWaitUpdate.isMsgFromDevice(topic)) {
            progressDialogWaitUpdate.dismiss();
            ViewUtil.MToast.toast(context, getString(R.string.update_success));
        }
    }

    @Override
    public void onNetworkChange(boolean connect) {
        Log.e(getLogTag(), "onNetworkChange:" + connect);
        // Losing the network does nothing here; only a reconnect re-polls the status of the shown
        // devices.
        if (connect) {
            getStatusListDevice();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CODE_UPDATE_DEVICE && resultCode == Activity.RESULT_OK) {
            loadDataFromServer();
        }
    }

    @Override
    public void onDeviceListChange() {
        loadDataFromServer();
    }

    @Override
    public void onChangeDeviceInRoom(String deviceId, String roomId) {
        // Fragments showing all devices ignore room changes; only room-mode fragments reload.
        if (isShowInRoom()) {//chi lang nghe su thay doi cua thiet bi trong phong(tat ca vat cua minh)
            loadDataFromServer();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from being duplicated when other fragments have already added
        // to the menu.
        menu.clear();
        inflater.inflate(R.menu.device_list_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add_device_new) {
            if (isShowInRoom()) {
                showPopupSelectDeviceToRoom();
            } else {
                SupportSmartConfigActivity.show(context, false);
            }
        }
        // Every item is reported as consumed, including ones this fragment does not handle.
        return true;
    }

    /**
     * Kept in fields so onMsgFromDevice can dismiss it later.
     */
    private void updateDevice(int position) {
        // position comes from the adapter click and indexes deviceList; showing and driving the
        // dialog is left to EditSwitchActivity.showDialogUpdate.
        Device d = deviceList.get(position);
        deviceWaitUpdate = d;
        progressDialogWaitUpdate = new ProgressDialog(context);
        EditSwitchActivity.showDialogUpdate(context, d, progressDialogWaitUpdate);
    }

    private void showPopupSelectDeviceToRoom() {
        // Offers cached devices that are not already in this room and whose room id is "1".
        List<Device> listDeviceAll = Preference.getDeviceList(context);
        List<Device> listDevice = new ArrayList<>();
        for (Device ex : listDeviceAll) {
            boolean isShow = !ex.isRoomWithId(room.getId()) && ex.isRoomWithId("1");
            if (isShow) listDevice.add(ex);
        }
        ArrayAdapter<Device> adapter = new ArrayAdapter<Device>(getContext(),
                0, listDevice) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is inflated on every call, and convertView is not reused.
                convertView = LayoutInflater.from(context).inflate(R.layout.device_item_select_room, null);

                TextView tvName = convertView.findViewById(R.id.tvName);
                TextView tvRoom = convertView.findViewById(R.id.tvRoom);

                Device device = listDevice.get(position);

                tvName.setText(device.getName());
                tvRoom.setText(device.getRoom().getName());
                return convertView;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(R.string.device);
        // With no candidates, the dialog shows a message in place of a list.
        if (!listDevice.isEmpty())
            builder
                    .setAdapter(adapter, (dialog, which) -> {
                        Device device = listDevice.get(which);
                        // On success the list is reloaded and the move is broadcast through
                        // RoomManager, so that onChangeDeviceInRoom handlers elsewhere can react;
                        // the server message is shown as a toast either way.
                        new DeviceManager(context).setOnFinishChangeData((message, success) -> {
                            ViewUtil.MToast.toast(context, message);
                            if (success) {
                                loadDataFromServer();
                                RoomManager.sendBroadCastChangeDeviceInRoom(context, device.getId(), room.getId());
                            }
                        }).moveDeviceToRoom(device.getId(), room.getId());
                    });
        else builder.setMessage(R.string.no_device_in_default_room);
        builder.show();
    }

}
