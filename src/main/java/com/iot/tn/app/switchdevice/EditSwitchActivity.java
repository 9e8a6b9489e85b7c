/*
 * Settings screen for one switch device, built from a device JSON passed in the intent. It shows
 * the device name, up to four switch names, each switch's power-on state, its room and its
 * firmware version. The user can rename, change power-on states over MQTT, move the device to
 * another room, delete it or start a firmware update. Server changes go through DeviceManager with
 * start and finish callbacks, while device replies arrive through the overridden message
 * callbacks, which refresh power-on states, clear pending flags, update the version and close the
 * update dialog.
 */
package com.iot.tn.app.switchdevice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.iot.tn.R;
import com.iot.tn.app.base.BaseReceiverMsgActivity;
import com.iot.tn.app.checkupdate.CodeVersion;
import com.iot.tn.app.checkupdate.DeviceVersionManager;
import com.iot.tn.app.device.Device;
import com.iot.tn.app.device.DeviceManager;
import com.iot.tn.app.devicedata.DeviceData;
import com.iot.tn.app.devicedata.DeviceDataBuilder;
import com.iot.tn.app.room.Room;
import com.iot.tn.app.room.RoomManager;
import com.iot.tn.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditSwitchActivity extends BaseReceiverMsgActivity {
    public static final String KEY_DEVICE_JSON = "KEY_DEVICE_JSON";
    /**
     * editSwitchs[i] edits the name of switchList[i]; the layout offers four fields, so positions
     * run 0 to 3.
     */
    private int[] idEditSwitchs = {R.id.editSwitchName1, R.id.editSwitchName2, R.id.editSwitchName3, R.id.editSwitchName4};
    private EditText editSwitchs[] = new EditText[idEditSwitchs.length];
    private List<SwitchData> switchList = new ArrayList<>();
    private EditText editDeviceName;
    private ListView lvSettingPowerOn;
    private ArrayAdapter<SwitchData> itemPowerOnAdapter;
    private String[] powerStateNameList;

    private Device device;
    private ProgressDialog progressDialogWaitUpdate;
    private ProgressBar progressBarMoveRoom;
    private TextView btnMoveRoom, tvRoom, tvFwVersion, tvFwState;

    private static final int POSITION_SWITCH_PENDING_TO_SET_POWER_STATE_NONE = -1;
    /**
     * Only one switch can be awaiting a power-on confirmation at a time; -1 means none.
     */
    private int positionSwitchPendingToSetPowerState = POSITION_SWITCH_PENDING_TO_SET_POWER_STATE_NONE;

    /**
     * Returns false when the extra is missing, empty or parses to null, in which case onCreate
     * skips showing device data.
     */
    private boolean getIntentData() {
        String json = getIntent().getStringExtra(KEY_DEVICE_JSON);
        if (!TextUtils.isEmpty(json)) {
            device = new Gson().fromJson(json, Device.class);
            if (device != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_switch);

        // The order keep, on, off matches SwitchData.STATE_POWER_NONE, ON and OFF (0, 1, 2), so a
        // state value indexes its label directly.
        powerStateNameList = new String[]{getString(R.string.state_keep), getString(R.string.state_on), getString(R.string.state_off)};

        bindView();
        if (getIntentData()) {
            showDeviceInfo();
            // Requests the device's current status by its topic once the screen is filled in.
            DeviceManager.getStatusDevice(context, device.getTopic());
        }

        ViewUtil.KeyBoard.hideSoftKeyboard(this);
    }

    private void bindView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        ViewUtil.setUpToolbar(this, toolbar);
        getSupportActionBar().setTitle(R.string.setting);

        tvFwVersion = findViewById(R.id.tvFwVersion);
        tvFwState = findViewById(R.id.tvFwVersionStatus);

        findViewById(R.id.btnDelete).setOnClickListener(view -> {
            showPopupConfimDelete(device, device.isShare());
        });

        progressBarMoveRoom = findViewById(R.id.progressBarMoveRoom);
        tvRoom = findViewById(R.id.tvRoom);
        (btnMoveRoom = findViewById(R.id.btnMoveRoom)).setOnClickListener(view -> showPopupSelectRoom());

        editDeviceName = findViewById(R.id.editDeviceName);

        for (int i = 0; i < idEditSwitchs.length; i++) {
            editSwitchs[i] = findViewById(idEditSwitchs[i]);
        }

        lvSettingPowerOn = findViewById(R.id.lvSettingPowerOn);
        // The adapter is given switchList, but getView and getCount read the field directly, so a
        // list replaced in showDeviceInfo still shows after notifyDataSetChanged.
        itemPowerOnAdapter = new ArrayAdapter<SwitchData>(this, 0, switchList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                View v = inflater.inflate(R.layout.switch_item_setting_power_on, null);
                // statusPowerOn must be 0 to 2 because it indexes powerStateNameList for the row's
                // label.
                SwitchData switchData = switchList.get(position);
                ((TextView) v.findViewById(R.id.tvSwitchName)).setText(switchData.getName());
                ((TextView) v.findViewById(R.id.tvSwitchPowerState)).setText(powerStateNameList[switchData.getStatusPowerOn()]);
                // The spinner stays visible while the switch is pending, which ends in
                // onSetSuccessPowerState.
                v.findViewById(R.id.progressBar).setVisibility(switchData.isPending() ? View.VISIBLE : View.GONE);
                v.setOnClickListener(view -> showPopupSelectState(position));
                return v;
            }

            @Override
            public int getCount() {
                return switchList.size();
            }
        };
        lvSettingPowerOn.setAdapter(itemPowerOnAdapter);
        // Sizes the list to its rows; this is repeated in showDeviceInfo once the switches are
        // loaded.
        ViewUtil.setListViewHeightBasedOnChildren(lvSettingPowerOn);
    }

    private void setupVersion() {
        CodeVersion codeVersion = DeviceVersionManager.getDeviceCodeVersion(context, device.getType());
        String strState = getString(R.string.last_version);
        int color = R.color.black;
        // Example: with a known code version 5 and a device at 3, the label shows the update text
        // for 5 in the update color. An equal or lower code version keeps the latest-version label
        // in black.
        if (codeVersion.getVersionCode() > device.getVersionCode()) {
            strState = String.format(getString(R.string.update_to_x_version), codeVersion.getVersionCode() + "");
            color = R.color.color_text_update;
        }
        tvFwState.setText(strState);
        tvFwState.setTextColor(ContextCompat.getColor(context, color));

        // Tapping the version row opens a fresh progress dialog. The field keeps it so
        // onMsgPowerOnSwitch can dismiss it when the device reports again.
        findViewById(R.id.layoutVersion).setOnClickListener(v -> {
            progressDialogWaitUpdate = new ProgressDialog(context);
            showDialogUpdate(context, device, progressDialogWaitUpdate);
        });
    }

    public static void showDialogUpdate(Context context, Device device, ProgressDialog progressDialogWaitUpdate) {
        // A one-slot array, so the lambda and the worker thread can both change the count.
        final int[] progressStatus = {0};
        new DeviceManager(context)
                .setOnStartLoadData(() -> {
                    progressDialogWaitUpdate.setTitle(R.string.update_device);
                    progressDialogWaitUpdate.setProgress(progressStatus[0]);
                    progressDialogWaitUpdate.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialogWaitUpdate.setMax(100);
                    progressDialogWaitUpdate.setMessage(context.getString(R.string.updating));
                    progressDialogWaitUpdate.show();

                    // The Handler binds to the looper of the thread running this callback, so
                    // progress updates are posted back there rather than set from the worker
                    // thread.
                    final Handler handler = new Handler();
                    new Thread(new Runnable() {
                        public void run() {
                            // Simulated progress rises by 4 each second from 0, giving 4, 8, ...
                            // 96. It stops after 24 steps, about 24 seconds in, and stays short of
                            // 100 until the dialog is dismissed.
                            while (progressStatus[0] < 95) {
                                progressStatus[0] += 4;

                                // Update the progress bar
                                handler.post(new Runnable() {
                                    public void run() {
                                        progressDialogWaitUpdate.setProgress(progressStatus[0]);
                                    }
                                });
                                try {
                                    // Sleep for 1 second.
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();
                })
                .updateDevice(device);
    }


    private void showPopupSelectState(int position) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.power_on_state)
                .setItems(powerStateNameList, (dialog, which) -> {
                    // which is 0, 1 or 2 in the keep, on, off order and is stored directly as the
                    // state. The row turns pending and its position is remembered, then the new
                    // state is published over MQTT.
                    switchList.get(position).setStatusPowerOn(which).setPending(true);
                    itemPowerOnAdapter.notifyDataSetChanged();
                    // A second pick before confirmation overwrites this, so only the latest switch
                    // can be cleared by the reply.
                    positionSwitchPendingToSetPowerState = position;
                    switchList.get(position).publishMqttPowerState(context);
                })
                .show();
    }

    private void showPopupConfimDelete(Device device, boolean isShare) {
        new android.app.AlertDialog.Builder(context)
                .setTitle(isShare ? R.string.delete_share : R.string.delete)
                .setIcon(R.drawable.ic_delete_color)
                .setMessage(context.getString(R.string.do_you_want_delete) + " " + device.getName() + "?")
                .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                    // Deletion goes to the server first. Only on success is the device also
                    // removed over MQTT with !isShare as the flag, the device list asked to reload
                    // and the screen closed.
                    new DeviceManager(context)
                            .setOnFinishChangeData((message, success) -> {
                                ViewUtil.MToast.toast(context, message);
                                if (success) {
                                    DeviceManager.doDeleteOnMqtt(context, device, !isShare);
                                    // SEND BROADCAST TO RELOAD LIST DEVICE
                                    sendBroadcast(new Intent("CHANGE_LIST_DEVICE_ACTION"));
                                    finish();
                                }
                            }).deleteDeviceOnServer(device, isShare);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showPopupSelectRoom() {
        // Rooms come from the local cache. The name list keeps the same order, so the picked index
        // i maps back to roomList.
        List<Room> roomList = RoomManager.Local.getRoomList(context);
        List<String> roomNameList = new ArrayList<>();
        for (Room x : roomList) {
            roomNameList.add(x.getName());
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.select_group)
                .setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, roomNameList), (dialogInterface, i) -> {
                    Room roomSelected = roomList.get(i);
                    new DeviceManager(context)
                            .setOnStartLoadData(() -> {
                                progressBarMoveRoom.setVisibility(View.VISIBLE);
                            })
                            .setOnFinishChangeData((message, success) -> {
                                progressBarMoveRoom.setVisibility(View.GONE);
                                ViewUtil.MToast.toast(context, message);
                                // The label and broadcast change only after the server confirms
                                // the move; the spinner is hidden in both outcomes.
                                if (success) {
                                    setTextRoom(roomSelected.getName());
                                    RoomManager.sendBroadCastChangeDeviceInRoom(context, device.getId(), roomSelected.getId());
                                }
                            })
                            .moveDeviceToRoom(device.getId(), roomSelected.getId());
                })
                .show();
    }

    @Override
    public void onMsgPowerOnSwitch(String topic, int firmwareVersion, int[] statePowerOn) {
        // Ignores other devices' topics. statePowerOn[i] is taken for switch position i, so it
        // must hold at least one entry per switch.
        if (!device.isMsgFromDevice(topic)) return;
        for (int i = 0; i < switchList.size(); i++) {
            switchList.get(i).setStatusPowerOn(statePowerOn[i]);
        }
        itemPowerOnAdapter.notifyDataSetChanged();
        // Storing the reported firmware version before setupVersion lets the update label compare
        // against it.
        device.setVersionCode(firmwareVersion);
        tvFwVersion.setText(getString(R.string.version) + " " + firmwareVersion);
        setupVersion();

        // A fresh report after an update is treated as success: an open update dialog is closed
        // and a success toast is shown.
        if (progressDialogWaitUpdate != null && progressDialogWaitUpdate.isShowing()) {
            progressDialogWaitUpdate.dismiss();
            ViewUtil.MToast.toast(context, R.string.update_success);
        }
    }

    @Override
    public void onSetSuccessPowerState(String topic, int index) {
        if (device.isMsgFromDevice(topic)) {
            // Clears the pending flag only when a switch is awaiting confirmation and the reported
            // index matches that switch's index in the device; otherwise the reply is ignored.
            if (positionSwitchPendingToSetPowerState >= 0 &&
                    positionSwitchPendingToSetPowerState < switchList.size() &&
                    switchList.get(positionSwitchPendingToSetPowerState).getIndexInDevice() == index) {
                switchList.get(positionSwitchPendingToSetPowerState).setPending(false);
                itemPowerOnAdapter.notifyDataSetChanged();
                positionSwitchPendingToSetPowerState = POSITION_SWITCH_PENDING_TO_SET_POWER_STATE_NONE;
            }
        }
    }

    private void showDeviceInfo() {
        getSupportActionBar().setSubtitle(device.getName());
        // Replaces switchList with the device's switch entries; the adapter sees the new list
        // through the field.
        switchList = DeviceDataBuilder.getDataDeviceListByType(device, DeviceData.DATA_TYPE_SWITCH);
        editDeviceName.setText(device.getName());
        // Places the cursor at the end of the name, or at 0 when the name is empty.
        editDeviceName.setSelection(TextUtils.isEmpty(device.getName()) ? 0 : device.getName().length());
        for (int i = 0; i < switchList.size(); i++) {
            editSwitchs[i].setText(switchList.get(i).getName());
        }
        // Hides unused name fields; for example, two switches hide fields 3 and 4.
        for (int i = switchList.size(); i < idEditSwitchs.length; i++) {
            editSwitchs[i].setVisibility(View.GONE);
        }
        setTextRoom(device.getRoom().getName());
        itemPowerOnAdapter.notifyDataSetChanged();
        ViewUtil.setListViewHeightBasedOnChildren(lvSettingPowerOn);

        setupVersion();
    }

    private void setTextRoom(String name) {
        tvRoom.setText(getString(R.string.group) + " " + name);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_device, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            save();
        }
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        HashMap<String, String> map = new HashMap<>();
        String name = editDeviceName.getText().toString().trim();
        // A blank name is left out of the request rather than sent empty.
        if (!TextUtils.isEmpty(name)) {
            map.put("name", name);
        }

        // Only switches with a non-blank new name are sent, as objects holding the switch id as
        // text and the name. data is always sent, as [] when no switch qualifies.
        JSONArray array = new JSONArray();
        for (int i = 0; i < switchList.size(); i++) {
            String newName = editSwitchs[i].getText().toString().trim();
            if (!TextUtils.isEmpty(newName)) {

                JSONObject obj = new JSONObject();
                try {
                    obj.put("id", String.valueOf(switchList.get(i).getId()));
                    obj.put("name", newName);
                    array.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        map.put("data", array.toString());
        new DeviceManager(context)
                .setOnFinishChangeData((message, success) -> {
                    ViewUtil.MToast.toast(context, message);
                    if (success) {
                        closeActivity();
                    }
                })
                .updateInfoDevice(device.getId(), map);
    }

    private void closeActivity() {
        // RESULT_OK tells the caller the device changed.
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
