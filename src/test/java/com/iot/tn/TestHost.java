package com.iot.tn;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.iot.tn.app.Const;
import com.iot.tn.app.base.BaseServerDataManager;
import com.iot.tn.app.device.Device;
import com.iot.tn.app.device.DeviceManager;
import com.iot.tn.app.user.UserManager;
import com.iot.tn.mqttnew.MqttManagerNew;
import com.squareup.picasso.PicassoProvider;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stub.RestServer;
import stub.SwitchDevice;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The host's part for the tests: the REST stand-in on the port of api_base_url, and waiting while
 * the main looper runs.
 */
public class TestHost {
    static RestServer rest;
    static Process broker;
    static String brokerUrl;
    /** Port of the switch stand-in's AP-mode HTTP side, which FindDeviceAPActivity's setting names. */
    static int apPort;

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The phone's part under Robolectric: on the Wi-Fi ssid, its DHCP address and netmask on
     * 127.0.0.1 (so every broadcast stays on this machine), location on and allowed.
     */
    static void connectWifi(String ssid) {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(info).setSSID(ssid);
        Shadows.shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        Shadows.shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0xFFFFFFFF;
        Shadows.shadowOf(wifi).setDhcpInfo(dhcp);
        Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }
    private static int phoneCounter = 0;

    /**
     * Does what Android does at start and Robolectric leaves out (creating the manifest's content
     * provider), and starts the stand-ins once.
     */
    static void startHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try {
            MqttManagerNew.disconnect();
        } catch (RuntimeException e) {
            // the client of an earlier test was never bound
        }
        Robolectric.setupContentProvider(PicassoProvider.class, "com.iot.tn.com.squareup.picasso");
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                Robolectric.setupService(MqttService.class).onBind(new Intent()));
        if (rest == null) {
            apPort = freePort();
            System.setProperty("iot.device.url", "http://127.0.0.1:" + apPort + "/");
            int mqttPort = freePort();
            broker = new ProcessBuilder("mosquitto", "-p", String.valueOf(mqttPort)).redirectErrorStream(true)
                    .redirectOutput(new File("target/mosquitto.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
            brokerUrl = "tcp://127.0.0.1:" + mqttPort;
            String url = app.getString(R.string.api_base_url);
            int port = Integer.parseInt(url.replaceAll(".*:(\\d+)/$", "$1"));
            rest = new RestServer(port, "127.0.0.1:" + mqttPort).start();
        }
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    static String newPhone() {
        return "09" + (System.nanoTime() % 100000000L) + (phoneCounter++);
    }

    /**
     * A switch stand-in, set up as the add-device screens leave it: on the broker with Const's
     * topics and stored for the logged-in user through the app's DeviceManager.
     */
    static SwitchDevice addSwitch(String type, int version) throws Exception {
        String id = "esp" + System.nanoTime() % 1000000000L;
        SwitchDevice device = new SwitchDevice(id, type, version, rest);
        String topicSub = Const.getTopicPub(id);
        device.connect(brokerUrl, topicSub, Const.getTopicPubByTopicSub(topicSub));
        assertTrue(serverCall(new DeviceManager(RuntimeEnvironment.getApplication()), m -> m.addDeviceToServer(
                Collections.singletonList(new Device().setId(id).setName("Device " + type)
                        .setTopic(topicSub).setTopicPub(Const.getTopicPubByTopicSub(topicSub))))));
        return device;
    }

    static <T extends Fragment> T fragment(AppCompatActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type.getName());
    }

    /** Row i of a fragment's list, once it shows. */
    static View row(Fragment fragment, int i) throws InterruptedException {
        waitUntil(() -> child(fragment, i) != null);
        return child(fragment, i);
    }

    /** Row i as it shows now: a changed row may be bound to another view. */
    static View child(Fragment fragment, int i) {
        RecyclerView rv = fragment.getView().findViewById(R.id.rv);
        for (int k = 0; k < rv.getChildCount(); k++)
            if (rv.getChildAdapterPosition(rv.getChildAt(k)) == i) return rv.getChildAt(k);
        return null;
    }

    /** Presses the positive button of the dialog shown last, an AppCompat or a framework one. */
    static void clickPositive() {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.support.v7.app.AlertDialog)
            ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Picks item i of the list dialog shown last. */
    static void clickDialogItem(int i) {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) dialog).getListView() : ((android.app.AlertDialog) dialog).getListView();
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /** Runs one call of an app manager and waits for its result; true when the server accepts. */
    static <M extends BaseServerDataManager<M>> boolean serverCall(M manager, Consumer<M> call) throws InterruptedException {
        boolean[] done = {false, false};
        manager.setOnFinishChangeData((m, s) -> {
            done[0] = true;
            done[1] = s;
        });
        call.accept(manager);
        waitUntil(() -> done[0]);
        return done[1];
    }

    /** Logs in through the app's UserManager. */
    static boolean login(String phone, String password) throws Exception {
        return serverCall(new UserManager(RuntimeEnvironment.getApplication()), m -> m.login(phone, password));
    }

    /** Registers the phone through the app's UserManager, which stores the login. */
    static void register(String phone, String password) throws Exception {
        assertTrue(serverCall(new UserManager(RuntimeEnvironment.getApplication()), m -> m.register(phone, password)));
    }

    static String text(View view, int id) {
        return view == null ? "" : ((TextView) view.findViewById(id)).getText().toString();
    }

    static void popupItem(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view.isShown());
        view.performClick();
    }

    /** The activity that the given one started last, set up. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
