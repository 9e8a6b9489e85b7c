/*
 * Runs the smart-config search for devices on the phone's current Wi-Fi and registers the devices
 * it finds. On Android O and later it first needs coarse location permission and network location
 * turned on, then reads the connected SSID. EsptouchAsyncTask3 sends the SSID, BSSID and password,
 * and hands each reported device IP to the main-looper handler, which adds it to listDevice. After
 * a successful search, configUdp exchanges UDP messages with the devices to learn their id and
 * type, and once countConfig equals the list size the list goes to the server through
 * DeviceManager. findDevice resets listDevice, listIp and countConfig at the start of each search.
 */
package com.iot.tn.app.finddevice;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.iot.tn.R;
import com.iot.tn.app.Const;
import com.iot.tn.app.base.BaseActivity;
import com.iot.tn.app.device.Device;
import com.iot.tn.app.device.DeviceManager;
import com.iot.tn.esp.EsptouchTask;
import com.iot.tn.esp.IEsptouchResult;
import com.iot.tn.esp.IEsptouchTask;
import com.iot.tn.esp.demo_activity.EspWifiAdminSimple;
import com.iot.tn.mqttnew.MqttManagerNew;
import com.iot.tn.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class FindDeviceSmartActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_device);
        bindView();
        checkPermission();
    }

    public static void show(Context context) {
        context.startActivity(new Intent(context, FindDeviceSmartActivity.class));
    }

    private final String TAG = "ConnectDeviceActivity";

    private TextView tvWifiName, tvStatus;
    private EditText editWifiPass;
    private Button btnFind, btnSetup;
    private AppCompatCheckBox cbSavePassWifi;
    private ViewGroup layoutProgress;
    private ProgressBar progressBar;


    private EspWifiAdminSimple wifiAdmin;
    /**
     * The search in progress, replaced on each Find press; the setup button, Back and the timeout
     * timer cancel it, and each of these does nothing while it is null.
     */
    private EsptouchAsyncTask3 esptouchAsyncTask3;
    /**
     * Backs the list view: addDeviceConnectWifi appends an IP-only Device, and configUdp later
     * fills in that same object.
     */
    private List<Device> listDevice = new ArrayList<>();
    private DeviceFindingAdapter deviceFindingAdapter;
    private String wifiName = "";

    /**
     * Set once the permission dialog has answered; until then onResume runs checkPermission again
     * instead of only refreshing the Wi-Fi info.
     */
    private boolean isCheckPermissionDone = false;


    private void bindView() {
        ViewUtil.setUpToolbar(this, findViewById(R.id.toolbar));
        wifiAdmin = new EspWifiAdminSimple(this);

        tvWifiName = findViewById(R.id.tvWifiName);
        tvStatus = findViewById(R.id.tvStatus);
        editWifiPass = findViewById(R.id.editWifiPass);
        cbSavePassWifi = findViewById(R.id.cbSavePassWifi);
        layoutProgress = findViewById(R.id.layoutProgress);
        layoutProgress.setVisibility(View.GONE);
        progressBar = findViewById(R.id.progress);

        btnFind = findViewById(R.id.btnFind);
        // The password is saved before the search starts, so what is stored under the SSID is
        // exactly what is sent.
        btnFind.setOnClickListener(v -> {
            savePassWifi();
            findDevice();
            ViewUtil.KeyBoard.dismissKeyboard(this, editWifiPass);
        });
        btnSetup = findViewById(R.id.btnSetup);
        btnSetup.setOnClickListener(v -> finishFindToConfig());
        ListView lv = findViewById(R.id.lvDevice);
        deviceFindingAdapter = new DeviceFindingAdapter(this, 0, listDevice);
        lv.setAdapter(deviceFindingAdapter);
        ViewUtil.MIcon.showWebView(findViewById(R.id.webView), "smart_config_small.html");
        // Passing true forces the guide to show even when its do-not-show-again flag is set; this
        // screen then closes.
        findViewById(R.id.btnHelp).setOnClickListener(v -> {
            SupportSmartConfigActivity.show(context, true);
            finish();
        });

        // Starts idle: Find visible, setup button and progress hidden.
        setupView(false);
    }

    /**
     * On Android O and later reading the SSID needs coarse location; if it is missing, the request
     * dialog is shown and showInfoWifi waits for onRequestPermissionsResult, while older versions
     * go straight on.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
            boolean check = ViewUtil.MPopup.checkPermissions(this, permissions);
            if (!check) {
                ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_PERMISSION);
            } else {
                showInfoWifi();
            }
        } else {
            showInfoWifi();
        }
    }

    private static final int REQUEST_CODE_PERMISSION = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION: {
                // Only the first result is read because a single permission is requested; an empty
                // array, as when the request is interrupted, counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    showInfoWifi();
                } else {
                    // The location message also makes setErrorWifi attach a click handler that
                    // retries checkPermission.
                    setErrorWifi(getString(R.string.pls_open_gps_locaion), true);
                }
                isCheckPermissionDone = true;
            }
        }
    }

    private void savePassWifi() {
        // With the box unticked nothing is written, so a password stored earlier for this SSID
        // stays.
        if (cbSavePassWifi.isChecked()) {
            String pass = editWifiPass.getText().toString();
            WifiUtil.save(context, wifiName, pass);
        }
    }

    private String getSavePassWifi() {
        return WifiUtil.getWifiPass(this, wifiName);
    }

    /**
     * true means searching: setup button and progress shown, Find hidden; false is the reverse.
     */
    private void setupView(boolean isSeturing) {
        btnSetup.setVisibility(isSeturing ? View.VISIBLE : View.GONE);
        btnFind.setVisibility(isSeturing ? View.GONE : View.VISIBLE);
        layoutProgress.setVisibility(isSeturing ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(!isSeturing ? View.GONE : View.VISIBLE);
    }

    private void finishFindToConfig() {
        if (esptouchAsyncTask3 != null) {
            esptouchAsyncTask3.cancel();
        }
    }

    /**
     * Interrupts the search it was started with after TIME_OUT_TO_FIND_DEVICE ms (180 * 1000 =
     * 180000, i.e. 3 minutes), and not a later one. Each call makes its own Handler, so clearing it
     * drops only this one timer.
     */
    private void startCountTime() {
        Handler handler = new Handler();
        EsptouchAsyncTask3 task = esptouchAsyncTask3;
        handler.postDelayed(() -> {
            handler.removeCallbacksAndMessages(null);
            task.cancel();
        }, TIME_OUT_TO_FIND_DEVICE);
    }

    private static final int TIME_OUT_TO_FIND_DEVICE = 180 * 1000;

    /**
     * The SSID comes from the last showInfoWifi call, while the BSSID is read fresh here.
     */
    private void findDevice() {
        String apSsid = wifiName;
        String apPassword = editWifiPass.getText().toString();
        String apBssid = wifiAdmin.getWifiConnectedBssid();
        // A new search starts from an empty list, so devices found and configured before count
        // again.
        listDevice.clear();
        listIp.clear();
        countConfig = 0;
        deviceFindingAdapter.notifyDataSetChanged();
        esptouchAsyncTask3 = new EsptouchAsyncTask3();
        startCountTime();
        // The timer is started before execute. The four strings are read back by index in
        // doInBackground, so their order (SSID, BSSID, password, count) must match.
        esptouchAsyncTask3.execute(apSsid, apBssid, apPassword, String.valueOf(MAX_NUM_DEVICE_FIND));
    }


    /**
     * Also runs on return from location or Wi-Fi settings, so SSID, saved password and error state
     * are re-read each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!isCheckPermissionDone) {
            checkPermission();
        } else {
            showInfoWifi();
        }
    }

    private void showInfoWifi() {
        // Without network location the method shows the error and a non-cancelable dialog and
        // returns, leaving wifiName, the password field and Find as they were.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isLocationEnabled()) {
            setErrorWifi(getString(R.string.pls_open_gps_locaion), true);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.open_gps)
                    .setMessage(R.string.pls_open_gps_locaion)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return;
        }
        String wifiName = this.wifiAdmin.getWifiConnectedSsid();
        if (wifiName != null) {
            this.wifiName = wifiName;
            String s = getString(R.string.wifi) + ":" + wifiName;
            tvWifiName.setText(s);
        } else {
            this.wifiName = "";
        }
        // Runs after wifiName is updated so the password stored for the current network is loaded.
        this.editWifiPass.setText(getSavePassWifi());
        // This local may be null; TextUtils.isEmpty treats null as empty, so Find is disabled and
        // the connect-to-Wi-Fi error shows.
        btnFind.setEnabled(!TextUtils.isEmpty(wifiName));
        setErrorWifi(getString(R.string.pls_connect_to_wifi), TextUtils.isEmpty(wifiName));
    }

    /**
     * Counts location as on only when the network provider is enabled; GPS alone is not checked.
     */
    protected boolean isLocationEnabled() {
        LocationManager lm = (LocationManager)
                this.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.find_device_smart_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_AP) {
            // With false the AP guide may forward straight to FindDeviceAPActivity when its
            // do-not-show flag is set.
            SupportAPConfigActivity.show(context, false);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The text is always replaced and only visibility follows isError; the retry click handler is
     * attached only for the location message and is not removed afterwards.
     */
    private void setErrorWifi(String errorWifi, boolean isError) {
        findViewById(R.id.layoutError).setVisibility(isError ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.tvErrorWifi)).setText(errorWifi);
        if (errorWifi.equalsIgnoreCase(getString(R.string.pls_open_gps_locaion))) {
            findViewById(R.id.layoutError).setOnClickListener((v) -> checkPermission());
        }
    }

    /**
     * Carries IPs from the Esptouch listener to the UI thread; each message's obj is the device's
     * IP string.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String ip = (String) msg.obj;
            addDeviceConnectWifi(ip);
        }
    };

    /**
     * Adds one Device holding only the IP; id, topics, name and type are set later in configUdp.
     * Repeated IPs are not filtered here.
     */
    private void addDeviceConnectWifi(String ip) {
        Log.d(TAG, ip + " is connected to the wifi");
        listDevice.add(new Device().setIp(ip));
        deviceFindingAdapter.notifyDataSetChanged();
    }


    /**
     * Runs the Esptouch send off the UI thread. mLock keeps cancel from seeing mEsptouchTask half
     * set up; a cancel before doInBackground creates the task does nothing.
     */
    private class EsptouchAsyncTask3 extends AsyncTask<String, Void, List<IEsptouchResult>> {

        private final Object mLock = new Object();
        private IEsptouchTask mEsptouchTask;

        public void cancel() {
            synchronized (mLock) {
                Log.i(TAG, "progress dialog is canceled");
                if (mEsptouchTask != null) {
                    mEsptouchTask.interrupt();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            setupView(true);
            tvStatus.setText(R.string.finding);
        }

        @Override
        protected List<IEsptouchResult> doInBackground(String... params) {
            int taskResultCount;
            synchronized (mLock) {
                String apSsid = wifiAdmin.getWifiConnectedSsidAscii(params[0]);
                String apBssid = params[1];
                String apPassword = params[2];
                String taskResultCountStr = params[3];
                // Turns the count back into an int; findDevice passes MAX_NUM_DEVICE_FIND.
                taskResultCount = Integer.parseInt(taskResultCountStr);
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, FindDeviceSmartActivity.this);
                mEsptouchTask.setEsptouchListener(result -> {
                    handler.obtainMessage(0, result.getInetAddress().getHostAddress()).sendToTarget();
                });
            }
            // Runs outside the lock so cancel can take mLock and interrupt the task while this
            // call blocks.
            return mEsptouchTask.executeForResults(taskResultCount);
        }

        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {
            Log.e(TAG, "Finish");
            // Only the first result is checked for cancel or success.
            IEsptouchResult firstResult = result.get(0);
            // check whether the task is cancelled or ended with no device found
            if (!firstResult.isCancelled() && firstResult.isSuc()) {
                int count = 0;
                // max results to be displayed, if it is more than maxDisplayCount,
                // just show the count of redundant ones
                final int maxDisplayCount = 5;
                if (firstResult.isSuc()) {
                    StringBuilder sb = new StringBuilder();
                    for (IEsptouchResult resultInList : result) {
                        sb.append("Esptouch success, bssid = ")
                                .append(resultInList.getBssid())
                                .append(",InetAddress = ")
                                .append(resultInList.getInetAddress().getHostAddress())
                                .append("\n");
                        count++;
                        if (count >= maxDisplayCount)
                            break;
                    }
                    // Starts the UDP phase for the devices already in listDevice; the status
                    // changes to configing.
                    configUdp();
                    // With 7 results, count stops at 5 and the note reads 2 more.
                    if (count < result.size()) {
                        sb.append("\nthere's ")
                                .append(result.size() - count)
                                .append(" more result(s) without showing\n");
                    }

                }
            } else {
                // Reached after a cancel from the timeout, the setup button or Back, or a search
                // that found no device. Find becomes usable again.
                tvStatus.setText(R.string.cannot_find_device);
                btnFind.setVisibility(View.VISIBLE);
                btnSetup.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receive loop exists only if the UDP phase has started.
        if (udpConnect != null) {
            udpConnect.doneReceive();
        }
    }

    /**
     * Caps how many results one search waits for.
     */
    private static final int MAX_NUM_DEVICE_FIND = 5;

    private UDPConnect udpConnect;
    /**
     * Counts devices in listDevice that have answered and been configured; compared with the list
     * size to decide when to upload.
     */
    private int countConfig = 0;
    /**
     * IPs that have already answered, so a repeated cmd1 reply from the same device is ignored.
     */
    private ArrayList<String> listIp = new ArrayList<>();

    private void configUdp() {
        configUdp(null);
    }

    /**
     * Sends command 1 with no target IP, then handles each reply of the form cmd1_id_type: a new
     * IP gets a config string for its topic, and the Device with that IP is updated and subscribed
     * over MQTT.
     */
    private void configUdp(String ip) {
        tvStatus.setText(R.string.configing);
        // A one-element array so the lambda can change the count; it numbers device names in order
        // of reply.
        final int[] currentPos = {0};
        udpConnect = new UDPConnect();
        udpConnect.sendData(this, null, Const.getCmdAction(1));
        udpConnect.waitToReceved(mRev -> {
            String rip = mRev[0];
            String rData = mRev[1];
            Log.d(TAG, "Receive from " + rip + ":" + rData);
            if (!TextUtils.isEmpty(rData) && rData.startsWith("cmd1")) {
                String[] s = rData.split("_");
                if (s.length >= 3 && !listIp.contains(rip)) {
                    listIp.add(rip);
                    // Increments for every new replying IP, including one not in listDevice; only
                    // listed IPs raise countConfig.
                    currentPos[0]++;
                    String id = s[1];
                    // For reply "cmd1_X_LED", s is [cmd1, X, LED] and type becomes "led", which
                    // the next check maps to "switch2".
                    String type = s[2].toLowerCase();
                    if (type.equalsIgnoreCase("led")) {
                        type = "switch2";
                    }
                    String topicSub = Const.getTopicPub(id);
                    String topicPub = Const.getTopicPubByTopicSub(topicSub);
                    udpConnect.sendData(this, rip, Const.getConfigString(this, topicSub));
                    // Find device in listDevice
                    for (Device mDevice : listDevice) {
                        if (mDevice.getIp().equals(rip)) {
                            // Update info when found
                            mDevice.setId(id)
                                    .setTopicPub(topicPub)
                                    .setTopic(topicSub)
                                    .setName(getString(R.string.device)+" "+currentPos[0])
                                    .setType(type);
                            MqttManagerNew.subscribe(mDevice.getTopicPub());
                            deviceFindingAdapter.notifyDataSetChanged();
                            countConfig++;
                            Log.d(TAG, "Add " + rip);
                        }
                    }

                    // With 3 listed devices, the third configured reply makes countConfig 3 and
                    // starts the upload. If a listed device never replies, this never fires.
                    if (countConfig == listDevice.size()) {
                        waitToSendServer();
                    }
                }
            }
        });
    }

    /**
     * Stops UDP receiving, then waits 2 s per device before uploading; 3 devices wait 3 × 1000 × 2
     * = 6000 ms.
     */
    private void waitToSendServer() {
        if (udpConnect != null) {
            udpConnect.doneReceive();
        }
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            handler.removeCallbacksAndMessages(null);
            addDeviceToServer(listDevice);
        }, listDevice.size() * 1000 * 2);
    }

    // Add to server
    private void addDeviceToServer(List<Device> list) {
        tvStatus.setText(R.string.add_device_to_clound);
        // The DeviceManager callback reports its message and success to finishAddDevice.
        new DeviceManager(context).setOnFinishChangeData((s, ok) -> finishAddDevice(s, ok)).addDeviceToServer(list);
    }

    private void finishAddDevice(String msg, boolean isSuc) {
        if (!TextUtils.isEmpty(msg)) {
            ViewUtil.MToast.toast(context, msg);
        }
        // On success the broadcast lets other screens reload their device lists and this screen
        // closes. On failure the message stays in the status line and the idle layout returns, so
        // Find can start again.
        if (isSuc) {
            sendBroadcast(new Intent("CHANGE_LIST_DEVICE_ACTION"));
            finish();
        } else {
            tvStatus.setText(msg);
            setupView(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Interrupts any running search before the screen closes.
        if (esptouchAsyncTask3 != null) {
            esptouchAsyncTask3.cancel();
        }
        super.onBackPressed();
    }
}
