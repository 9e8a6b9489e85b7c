/*
 * Walks the user through setting up a device over its own Wi-Fi access point. The Find button
 * checks the phone's SSID and fetches the device's id, type and optional list of access points
 * through DeviceManager. It then sends a setting request carrying the Wi-Fi credentials, MQTT
 * topics, server and port. Once the device accepts, isAllowConfigDevice lets the next connected
 * network event subscribe to the device topic and, after 10 seconds, upload the device to the
 * server once. The flags isSuccessGetInfoDevice, isAllowConfigDevice and isUploaded decide which
 * step each event runs.
 */
package com.iot.tn.app.finddevice;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.iot.tn.R;
import com.iot.tn.app.Const;
import com.iot.tn.app.base.App;
import com.iot.tn.app.base.BaseReceiverMsgActivity;
import com.iot.tn.app.device.Device;
import com.iot.tn.app.device.DeviceListAdapter;
import com.iot.tn.app.device.DeviceManager;
import com.iot.tn.app.user.UserManager;
import com.iot.tn.esp.demo_activity.EspWifiAdminSimple;
import com.iot.tn.mqttnew.MqttManagerNew;
import com.iot.tn.rest.BaseResponse;
import com.iot.tn.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindDeviceAPActivity extends BaseReceiverMsgActivity {

    /**
     * The system property "iot.device.url" replaces the default base, and "setting" is appended to
     * it, so an override needs a trailing slash.
     */
    public static final String URL_LOCAL_DEVICE_CONFIG = System.getProperty("iot.device.url", "http://192.168.4.10/") + "setting";
    public static final String URL_LOCAL_DEVICE_DOMAIN = System.getProperty("iot.device.url", "http://192.168.4.10/");
    private static final String TAG = FindDeviceAPActivity.class.getName();

    private ProgressDialog dialog;
    private ProgressBar progressBarWifiAP;

    private EditText editWifiName;
    private EditText editWifiPass;
    private EspWifiAdminSimple wifiAdmin;
    private String deviceId = "";
    private String deviceType = "";
    /**
     * Set only after the device accepts the configuration; onNetworkChange does nothing until it
     * is true.
     */
    private boolean isAllowConfigDevice = false;
    /**
     * Keeps the delayed upload to a single run even when several connect events arrive.
     */
    private boolean isUploaded = false;
    private List<Device> deviceList = new ArrayList<>();
    private List<WifiAP> wifiAPList = new ArrayList<>();
    /**
     * -1 means no access point was picked, and the "id" parameter is then left out of the setting
     * request.
     */
    private int idWifiAPSelected = -1;
    /**
     * Once device info has been fetched, the next Find tap skips the fetch and configures
     * directly.
     */
    private boolean isSuccessGetInfoDevice = false;

    private String currentWifiName = "";

    public static void show(Context context) {
        Intent intent = new Intent(context, FindDeviceAPActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_device_basic_activity);
        wifiAdmin = new EspWifiAdminSimple(this);
        bindView();
        new DeviceManager(context).addDeviceToServer(deviceList);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e(TAG, "Onstart");
        // Clears only the two upload flags, so the fetched id, type and isSuccessGetInfoDevice
        // survive a trip to the Wi-Fi settings screen.
        resetStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rereads the SSID so that a network change made in system settings is seen on return.
        getCurrentWifiIfHas();
    }

    private void resetStatus() {
        isAllowConfigDevice = false;
        isUploaded = false;
    }

    private void getCurrentWifiIfHas() {
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
        // On API 26 and above without coarse location permission the SSID is not read, and
        // currentWifiName keeps its previous value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ViewUtil.MPopup.checkPermissions(this, permissions)) {
            return;
        } else {
            currentWifiName = wifiAdmin.getWifiConnectedSsid();
        }
    }

    private void bindView() {
        //set toolbar
        ViewUtil.setUpToolbar(this, findViewById(R.id.toolbar));
        //init process dialog
        dialog = new ProgressDialog(context);
        progressBarWifiAP = findViewById(R.id.progressBarWifiAP);
        editWifiName = findViewById(R.id.editWifiName);
        editWifiPass = findViewById(R.id.editWifiPass);
        findViewById(R.id.btnFind).setOnClickListener(v -> checkWifiConnection());
        ViewUtil.MIcon.showWebView(findViewById(R.id.webView), "ap_config_2.html");
        findViewById(R.id.btnHelp).setOnClickListener(view -> {
            SupportAPConfigActivity.show(context, true);
            finish();
        });
        // Fetches device info with showApList true, so the access point picker opens instead of
        // configuration starting.
        findViewById(R.id.btnSelectWifiAP).setOnClickListener(view -> {
            getInfoDevice(true);
        });
        // With null, the fields are prefilled from the last saved Wi-Fi.
        showSaveWifi(null);
    }



    /**
     * A missing permission falls through to doFindDevice. An empty SSID, or one starting with
     * neither "NIMA" nor "ESP", opens a dialog pointing to Wi-Fi settings and stops. For example
     * "ESP_01" proceeds and "HomeNet" shows the dialog.
     */
    private void checkWifiConnection() {
        getCurrentWifiIfHas();
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ViewUtil.MPopup.checkPermissions(this, permissions)) {
            // the SSID can't be read without location permission, so try the device anyway
        } else if (TextUtils.isEmpty(currentWifiName) || (!currentWifiName.startsWith("NIMA") && !currentWifiName.startsWith("ESP"))) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.connect_nima_wifi_title)
                    .setMessage(R.string.connect_nima_wifi_content)
                    .setCancelable(true)
                    .setPositiveButton(R.string.show_wifi, (dialog, which) -> {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    })
                    .show();
            return;
        }
        doFindDevice();
    }

    /**
     * Credentials are saved before the request, so they persist even if configuration fails.
     */
    private void doFindDevice() {
        saveWifi();
        if (isSuccessGetInfoDevice) {
            configDevice();
        } else {
            getInfoDevice(false);
        }
    }

    private void saveWifi() {
        // Saved only while the checkbox is ticked.
        if (((CheckBox) findViewById(R.id.cbSaveWifi)).isChecked()) {
            WifiUtil.save(context, editWifiName.getText().toString(), editWifiPass.getText().toString());
        }
    }

    private void showSaveWifi(String ssid) {
        // An empty or null SSID falls back to the last saved Wi-Fi, and the password is then
        // looked up for whichever SSID is used.
        if (TextUtils.isEmpty(ssid))
            ssid = WifiUtil.getLastWifi(context);
        String pass = WifiUtil.getWifiPass(context, ssid);
        editWifiName.setText(ssid);
        editWifiPass.setText(pass);
    }

    /**
     * The device's base URL is queried, and the callback's isSuccess is inverted into
     * finishGetInfoDevice's isError. The progress bar is hidden after either result.
     */
    private void getInfoDevice(boolean showApList) {
        progressBarWifiAP.setVisibility(View.VISIBLE);
        new DeviceManager(context)
                .setOnFinishChangeData((sMsg, isSuccess) -> {
                    finishGetInfoDevice(sMsg, !isSuccess, showApList);
                    progressBarWifiAP.setVisibility(View.GONE);
                })
                .requestToAPConfigDevice(URL_LOCAL_DEVICE_DOMAIN);
    }

    /**
     * Shared ending for the info fetch, JSON parse failures and a rejected setting request. On
     * error it shows the message and clears isSuccessGetInfoDevice and both flags, so the next
     * Find fetches again.
     */
    private void finishGetInfoDevice(String sMsg, boolean isError, boolean showApList) {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        if (isError) {
            ViewUtil.MToast.toast(context, sMsg);
            dialog.dismiss();
            isSuccessGetInfoDevice = false;
            resetStatus();
        } else {
            isSuccessGetInfoDevice = true;
            pareInfoDevice(sMsg, showApList);
        }
    }

    private void pareInfoDevice(String response, boolean showApList) {
        // Cleared so that a repeated fetch does not append to the previous scan.
        wifiAPList.clear();
        Log.e(TAG, response);
        try {
            JSONObject object = new JSONObject(response);
            // getString throws JSONException when "device_id" or "device_type" is absent, which
            // routes to the error path below.
            deviceId = object.getString("device_id");
            deviceType = object.getString("device_type");
            // "APs" is optional. Without it, configuration starts directly even when the picker
            // was requested, e.g. {"device_id":"a","device_type":"b"} with showApList true goes to
            // configDevice.
            if (object.has("APs")) {
                JSONArray jsonArray = object.getJSONArray("APs");
                Gson gson = new Gson();
                for (int i = 0; i < jsonArray.length(); i++) {
                    WifiAP wifiAP = gson.fromJson(jsonArray.getJSONObject(i).toString(), WifiAP.class);
                    // Null results from Gson are skipped rather than added.
                    if (wifiAP != null) {
                        wifiAPList.add(wifiAP);
                    }
                }
            } else {
                showApList = false;
            }
            if (showApList) {
                showWifiAPList();
            } else {
                configDevice();
            }
        } catch (JSONException e) {
            finishGetInfoDevice(BaseResponse.getError(e), true, false);
        }
    }

    private void showWifiAPList() {
        ArrayAdapter adapter = new ArrayAdapter<WifiAP>(App.getContext(), 0, wifiAPList) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = LayoutInflater.from(context).inflate(R.layout.ap_wifi_list_select,
                        parent, false);
                TextView tvWifiName = view.findViewById(R.id.tvWifiName);
                TextView tvWifiMac = view.findViewById(R.id.tvWifiMac);
                AppCompatImageView ivWifi = view.findViewById(R.id.ivWifi);
                WifiAP wifiAP = wifiAPList.get(position);

                tvWifiName.setText(wifiAP.getName());
                tvWifiMac.setText(wifiAP.getMac());
                // The level is used as an index into idIconWifiList, so it must lie within that
                // array.
                ivWifi.setImageResource(DeviceListAdapter.idIconWifiList[wifiAP.getLevel()]);
                return view;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.wifi_can_select);
        // An empty scan shows a message instead of the list, so no access point can be chosen.
        if (!wifiAPList.isEmpty()) {
            // Choosing a row fills the SSID field and any saved password for it, and records its
            // id for the setting request.
            builder.setAdapter(adapter, (dialog, which) -> {
                WifiAP wifiAP = wifiAPList.get(which);
                showSaveWifi(wifiAP.getName());
                idWifiAPSelected = wifiAP.getId();
            });
        } else {
            builder.setMessage(R.string.no_wifi_scaned);
        }
        builder.show();

    }

    private void configDevice() {
        Log.e(TAG, "begin config device");
        dialog.setTitle(R.string.configing);
        dialog.setMessage(getString(R.string.configing));
        dialog.show();

        // The topics are paired crosswise: the Device's topicPub holds subTopic and is sent as
        // "pub", while its topic holds pubTopic and is sent as "sub".
        String pubTopic = Const.getTopicPub(deviceId);
        String subTopic = Const.getTopicPubByTopicSub(pubTopic);
        Device device = new Device()
                .setTopicPub(subTopic)
                .setTopic(pubTopic)
                .setName(getString(R.string.device))
                .setId(deviceId)
                .setType(deviceType);
        // The list holds only this device, and the later subscribe and upload iterate over it.
        deviceList.clear();
        deviceList.add(device);
        String ssid = editWifiName.getText().toString();
        String pass = editWifiPass.getText().toString();
        int port = UserManager.getPortOfUser(context);
        String server = UserManager.getServerOfUser(context);
        Map<String, String> params = new HashMap<>();

        // this map is only logged, so the password is kept out of it
        params.put("ssid", editWifiName.getText().toString());
        params.put("pass", "***");
        params.put("sub", pubTopic);
        params.put("pub", subTopic);
        params.put("port", String.valueOf(port));
        params.put("server", server);
        Log.e("Map", params.toString());

        // Only the SSID and password are Uri-encoded, so a password "a b&c" travels as
        // "a%20b%26c". Topics, server and MQTT access values are appended as they are.
        String apiToInfoDevice = URL_LOCAL_DEVICE_CONFIG
                + "?ssid=" + Uri.encode(ssid)
                + "&pass=" + Uri.encode(pass)
                + "&pub=" + subTopic
                + "&sub=" + pubTopic
                + "&port=" + port
                + "&server=" + server
                + "&su=" + UserManager.getMqttAccess(context, 0)
                + "&sp=" + UserManager.getMqttAccess(context, 1);

        if (idWifiAPSelected >= 0) apiToInfoDevice += "&id=" + idWifiAPSelected;
        // Success moves on to waiting for a network connection, and failure takes the error path,
        // which dismisses the dialog.
        new DeviceManager(context)
                .setOnFinishChangeData((sMsg, isSuccess) -> {
                    if (isSuccess) {
                        waitToConnectWifi();
                    } else {
                        finishGetInfoDevice(sMsg, true, false);
                    }
                }).requestToAPConfigDevice(apiToInfoDevice);


    }


    /**
     * The progress dialog stays open; only its message changes until the upload finishes.
     */
    private void waitToConnectWifi() {
        Log.e(TAG, "begin wait connect wifi");
        dialog.setMessage(getString(R.string.waiting_for_connect_internet));
        isAllowConfigDevice = true;
    }

    @Override
    public void onNetworkChange(boolean isConnected) {
        Log.e(TAG, "wifi connect " + isConnected);
        // Acts only after the device has accepted its configuration and the network reports
        // connected.
        if (isAllowConfigDevice && isConnected) {
            addDeviceToServer();
        }
    }

    private void addDeviceToServer() {
        dialog.setMessage(getString(R.string.saving_device_to_server));
        // Subscribes to each device's topicPub before the upload, so messages from the device are
        // not missed while waiting.
        for (Device device : deviceList) {
            MqttManagerNew.subscribe(device.getTopicPub());
        }
        Log.e(TAG, "upload check");
        // isUploaded is checked inside the delayed run. Several connect events within the 10000 ms
        // each post a runnable, but only the first one to run uploads.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isUploaded) {
                    Log.e(TAG, "upload begin ");
                    isUploaded = true;
                    new DeviceManager(context)
                            .setOnFinishChangeData((sMsg, isSuccess) -> {
                                finishAddDevice(sMsg, isSuccess);
                            }).addDeviceToServer(deviceList);
                }
            }
        }, 10000);
    }

    /**
     * Both outcomes dismiss the dialog, and a non-empty message is shown. On success the
     * "CHANGE_LIST_DEVICE_ACTION" broadcast lets registered receivers reload the device list
     * before the screen closes. On failure the flags are reset, so only a new Find tap retries,
     * and it goes straight to configDevice since the info fetch already succeeded.
     */
    private void finishAddDevice(String sMsg, boolean isSuccess) {
        Log.e(TAG, "finishAddDevice:" +sMsg+"/"+isSuccess);
        dialog.dismiss();
        if (!TextUtils.isEmpty(sMsg)) ViewUtil.MToast.toast(context, sMsg);
        if (isSuccess) {
            sendBroadcast(new Intent("CHANGE_LIST_DEVICE_ACTION"));
            finish();
        } else {
            resetStatus();
        }
    }

}
