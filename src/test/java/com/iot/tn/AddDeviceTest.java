/*
 * Drives the device-adding screens end to end under Robolectric against the local TestHost, with a
 * SwitchDevice that answers setup on the host's AP port. The smart-config test and the AP-mode
 * test each walk from a guide screen to a find screen. They wait until the SwitchDevice reports it
 * is connected, then check that the new switch appears in MainActivity's device list and can be
 * turned on. The remaining tests run the smart find screen with no device, with its answer port
 * taken, or with no Wi-Fi. One of them uses two local UDP sockets that answer the search and probe
 * exchange and record each config string, and reads the found device back through reflection.
 */
package com.iot.tn;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.iot.tn.app.Const;
import com.iot.tn.app.MainActivity;
import com.iot.tn.app.device.Device;
import com.iot.tn.app.device.DeviceListFragment;
import com.iot.tn.app.finddevice.FindDeviceAPActivity;
import com.iot.tn.app.finddevice.FindDeviceSmartActivity;
import com.iot.tn.app.finddevice.SupportAPConfigActivity;
import com.iot.tn.app.finddevice.SupportSmartConfigActivity;
import com.iot.tn.esp.EsptouchTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import stub.SwitchDevice;

import static com.iot.tn.TestHost.text;
import static com.iot.tn.TestHost.child;
import static com.iot.tn.TestHost.click;
import static com.iot.tn.TestHost.next;
import static com.iot.tn.TestHost.row;
import static com.iot.tn.TestHost.type;
import static com.iot.tn.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
    /**
     * Both are set by setUp; newSwitchWorks reads them once a device has been added.
     */
    private MainActivity main;
    private DeviceListFragment list;

    @Before
    public void setUp() throws Exception {
        // The host must be running before register and the activity can reach it.
        TestHost.startHost();
        TestHost.register(TestHost.newPhone(), "pw1234");
        // The phone joins "HomeWifi" before MainActivity is built, and the smart find screen later
        // shows this name as the Wi-Fi to configure.
        TestHost.connectWifi("HomeWifi");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = TestHost.fragment(main, DeviceListFragment.class);
        // Waits for the fragment's notify view to show, so every test starts from a device list
        // that has finished its first update.
        waitUntil(() -> list.getView().findViewById(R.id.tvNotify).isShown());
    }

    /** The new switch shows in the device list and switches on. */
    private void newSwitchWorks(SwitchDevice device) throws Exception {
        // Checks that the first row's place text begins with the generic device label.
        assertTrue(text(row(list, 0), R.id.tvPlace).startsWith(main.getString(R.string.device)));
        // The switch cell is filled in later than the row, so the test waits for it before it
        // clicks.
        waitUntil(() -> DeviceTest.cell(child(list, 0), 0) != null);
        DeviceTest.cell(child(list, 0), 0).findViewById(R.id.btnSwitch).performClick();
        // Passes once the SwitchDevice records that its first channel was switched on.
        waitUntil(() -> device.on[0]);
    }

    @Test
    public void smartConfigFindsAndAddsSwitch() throws Exception {
        // The id takes the nanoTime remainder below 100000, giving for example "esp12345", so
        // repeated runs rarely reuse the same id. The switch has one channel.
        SwitchDevice device = new SwitchDevice("esp" + System.nanoTime() % 100000, "switch1", 1, TestHost.rest);
        // The finally block calls stopSetup, so the setup listener is stopped even when an
        // assertion fails.
        device.startSetup(TestHost.apPort);
        try {
            // On the first pass "do not show again" is checked and Done is pressed. The find
            // screen that opens is closed straight away.
            list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_device_new));
            SupportSmartConfigActivity guide = next(main, SupportSmartConfigActivity.class);
            ((CheckBox) guide.findViewById(R.id.cbDoNotShowAgain)).setChecked(true);
            click(guide, R.id.btnDone);
            next(guide, FindDeviceSmartActivity.class).finish();
            // On the second pass the guide finishes itself at once and goes straight to the find
            // screen, because the choice from the first pass was kept.
            list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_device_new));
            SupportSmartConfigActivity skipped = next(main, SupportSmartConfigActivity.class);
            assertTrue(skipped.isFinishing());
            FindDeviceSmartActivity find = next(skipped, FindDeviceSmartActivity.class);

            // The label reads the Wi-Fi string, a colon, then the SSID set in setUp.
            assertEquals(find.getString(R.string.wifi) + ":HomeWifi", text(find.getWindow().getDecorView(), R.id.tvWifiName));
            type(find, R.id.editWifiPass, "secret");
            click(find, R.id.btnFind);
            ListView found = find.findViewById(R.id.lvDevice);
            // Exactly one device must answer the search before Setup is pressed.
            waitUntil(() -> found.getAdapter().getCount() == 1);
            click(find, R.id.btnSetup);
            // A successful setup both closes the find screen and leaves the SwitchDevice
            // connected.
            waitUntil(() -> find.isFinishing() && device.isConnected());
            newSwitchWorks(device);
        } finally {
            device.stopSetup();
        }
    }

    @Test
    public void smartConfigWithoutWifiOrDevice() throws Exception {
        // This find screen is built on its own, without going through MainActivity.
        FindDeviceSmartActivity find = Robolectric.buildActivity(FindDeviceSmartActivity.class).setup().get();
        // The search is under way once its first ESP-Touch packet goes out.
        try (DatagramSocket esptouch = new DatagramSocket(EsptouchTask.PORT_DEVICE)) {
            // The 30-second timeout makes receive throw rather than hang when no search packet is
            // sent.
            esptouch.setSoTimeout(30_000);
            click(find, R.id.btnFind);
            esptouch.receive(new DatagramPacket(new byte[512], 512));
        }
        // Setup is pressed while no device has answered, and the screen must then report that no
        // device was found.
        click(find, R.id.btnSetup);
        waitUntil(() -> text(find.getWindow().getDecorView(), R.id.tvStatus).equals(find.getString(R.string.cannot_find_device)));

        // A search that ends with no device and no cancel, here with its answer port taken, ends
        // the same way.
        try (DatagramSocket taken = new DatagramSocket(EsptouchTask.PORT_LISTEN)) {
            click(find, R.id.btnFind);
            // The Find button shows again only when the search has ended.
            waitUntil(() -> find.findViewById(R.id.btnFind).isShown());
        }
        // The earlier searches' timeouts leave a later search running.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        click(find, R.id.btnFind);
        // The SwitchDevice starts only after 179 seconds of looper time have passed, so only the
        // search started just above can still find it.
        ShadowLooper.idleMainLooper(179, TimeUnit.SECONDS);
        SwitchDevice device = new SwitchDevice("esp" + System.nanoTime() % 100000, "switch1", 1, TestHost.rest);
        device.startSetup(TestHost.apPort);
        try {
            waitUntil(() -> ((ListView) find.findViewById(R.id.lvDevice)).getAdapter().getCount() == 1);
            click(find, R.id.btnSetup);
            waitUntil(() -> find.isFinishing() && device.isConnected());
        } finally {
            device.stopSetup();
        }

        // Clearing the Wi-Fi connection info leaves the phone with no Wi-Fi. A find screen built
        // after this keeps Find disabled and shows the connect-to-Wi-Fi error.
        Shadows.shadowOf(((android.net.wifi.WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE)))
                .setConnectionInfo(null);
        FindDeviceSmartActivity noWifi = Robolectric.buildActivity(FindDeviceSmartActivity.class).setup().get();
        assertFalse(noWifi.findViewById(R.id.btnFind).isEnabled());
        assertEquals(noWifi.getString(R.string.pls_connect_to_wifi), text(noWifi.getWindow().getDecorView(), R.id.tvErrorWifi));
    }

    @Test
    public void apModeConfiguresAndAddsSwitch() throws Exception {
        SwitchDevice device = new SwitchDevice("esp" + System.nanoTime() % 100000, "switch2", 1, TestHost.rest);
        device.startSetup(TestHost.apPort);
        try {
            FindDeviceSmartActivity smart = Robolectric.buildActivity(FindDeviceSmartActivity.class).setup().get();
            // AP mode is reached through the smart find screen's menu, not from the device list.
            Shadows.shadowOf(smart).clickMenuItem(R.id.menu_AP);
            SupportAPConfigActivity guide = next(smart, SupportAPConfigActivity.class);
            // The guide needs two Next presses, with the looper idled between them, before it
            // opens the AP find screen.
            click(guide, R.id.btnNext);
            ShadowLooper.idleMainLooper();
            click(guide, R.id.btnNext);
            FindDeviceAPActivity ap = next(guide, FindDeviceAPActivity.class);

            // Pressing Find while still on the home network brings up a dialog asking the user to
            // join the device's Wi-Fi.
            click(ap, R.id.btnFind);
            ShadowLooper.idleMainLooper();
            assertEquals(ap.getString(R.string.connect_nima_wifi_content),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

            // The phone now joins the network named "ESP_" followed by the device id.
            TestHost.connectWifi("ESP_" + device.id);
            click(ap, R.id.btnSelectWifiAP);
            // The Wi-Fi picker is an AlertDialog whose list appears later, so the test waits for
            // the list view before picking item 0. That pick fills in "HomeWifi".
            waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                    && ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
            TestHost.clickDialogItem(0);
            assertEquals("HomeWifi", ((TextView) ap.findViewById(R.id.editWifiName)).getText().toString());
            // The password holds a space, '&', '#' and '=', and the check below shows it reaches
            // the device unchanged.
            type(ap, R.id.editWifiPass, "my pass&#=1");
            click(ap, R.id.btnFind);
            waitUntil(device::isConnected);
            assertEquals("my pass&#=1", device.wifiPassword);

            ConnectivityManager cm = (ConnectivityManager) ap.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            // A connected Wi-Fi network is faked and the connectivity broadcast is sent. Ten
            // seconds of looper time then let the screen's delayed work run, and the screen
            // finishes.
            Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            ap.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            ShadowLooper.idleMainLooper();
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            waitUntil(ap::isFinishing);
            newSwitchWorks(device);
        } finally {
            device.stopSetup();
        }
    }

    /** A board that answers the probe as "LED": the reply is split on '_' and LED taken as switch2. */
    @Test
    public void probeReplyParsedAndLedTakenAsSwitch2() throws Exception {
        // A copy-on-write list is used because the probe thread adds to it while the test thread
        // reads it.
        List<String> configs = new CopyOnWriteArrayList<>();
        // Two local sockets play the board. One replies to each packet it gets with fixed bytes
        // sent to port 18266 of the sender. The other answers the probe.
        try (DatagramSocket esptouch = new DatagramSocket(7001); DatagramSocket probe = new DatagramSocket(49999)) {
            new Thread(() -> {
                try {
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(new byte[512], 512);
                        esptouch.receive(packet);
                        byte[] bssid = "aa:bb".getBytes();
                        esptouch.send(new DatagramPacket(bssid, bssid.length, packet.getAddress(), 18266));
                    }
                } catch (Exception ignored) {
                }
            }).start();
            // It answers each probe once, and keeps each config string sent to it.
            new Thread(() -> {
                try {
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(new byte[512], 512);
                        probe.receive(packet);
                        // Only the received length is decoded, so bytes left over in the 512-byte
                        // buffer are ignored.
                        String text = new String(packet.getData(), 0, packet.getLength());
                        byte[] answer = "cmd1_led42_LED".getBytes();
                        // Only an exact "cmd1" gets the reply "cmd1_led42_LED", sent to port 8888
                        // of the sender.
                        if (text.equals("cmd1")) probe.send(new DatagramPacket(answer, answer.length, packet.getAddress(), 8888));
                        if (text.startsWith("cmd2?")) configs.add(text);
                    }
                } catch (Exception ignored) {
                }
            }).start();
            FindDeviceSmartActivity find = Robolectric.buildActivity(FindDeviceSmartActivity.class).setup().get();
            click(find, R.id.btnFind);
            waitUntil(() -> ((ListView) find.findViewById(R.id.lvDevice)).getAdapter().getCount() == 1);
            click(find, R.id.btnSetup);
            // The private listDevice field is read through reflection to get the Device object
            // that setup fills in.
            Field field = FindDeviceSmartActivity.class.getDeclaredField("listDevice");
            field.setAccessible(true);
            Device found = ((List<Device>) field.get(find)).get(0);
            // The id is filled in only after Setup is pressed, so the test waits for "led42".
            waitUntil(() -> "led42".equals(found.getId()));
            assertEquals("switch2", found.getType());
            assertEquals(Const.getTopicPub("led42"), found.getTopic());
            // The server knows no such board, so the upload fails and Find is back.
            waitUntil(() -> configs.size() == 5 && find.findViewById(R.id.btnFind).isShown());
            assertTrue(configs.get(0).contains("sub=" + Const.getTopicPub("led42")));

            // Found again by a new search, it is configured again.
            click(find, R.id.btnFind);
            waitUntil(() -> ((ListView) find.findViewById(R.id.lvDevice)).getAdapter().getCount() == 1);
            click(find, R.id.btnSetup);
            // Each new setup sends five more, so the count goes from 5 to 10.
            waitUntil(() -> configs.size() == 10 && find.findViewById(R.id.btnFind).isShown());
        }
    }
}
