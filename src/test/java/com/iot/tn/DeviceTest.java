/*
 * Drives the switch screens under Robolectric against the REST server and MQTT broker that
 * TestHost starts. SwitchDevice objects sit on that broker, and their on, powerOn and version
 * fields show what the app sent them. Each test runs as a newly registered phone, adds its
 * switches through addSwitch, builds MainActivity and works the DeviceListFragment rows. The grid
 * helpers look views up afresh on every call, because a list row can be rebound to another view,
 * so conditions pass child(list, 0) inside the waitUntil lambda rather than a view kept from
 * before.
 */
package com.iot.tn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.iot.tn.app.MainActivity;
import com.iot.tn.app.Const;
import com.iot.tn.app.device.DeviceListFragment;
import com.iot.tn.app.device.DeviceManager;
import com.iot.tn.app.deviceshare.DeviceReceiveListFragment;
import com.iot.tn.app.deviceshare.DeviceShareActivity;
import com.iot.tn.app.deviceshare.DeviceShareListFragment;
import com.iot.tn.app.room.Room;
import com.iot.tn.app.room.RoomManager;
import com.iot.tn.app.switchdevice.EditSwitchActivity;
import com.iot.tn.app.switchdevice.SwitchData;
import com.iot.tn.app.user.ProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import stub.SwitchDevice;

import static com.iot.tn.TestHost.child;
import static com.iot.tn.TestHost.row;
import static com.iot.tn.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.iot.tn.TestHost.click;
import static com.iot.tn.TestHost.next;
import static com.iot.tn.TestHost.text;
import static com.iot.tn.TestHost.type;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /**
     * startHost must run first, since register calls the REST server through UserManager; newPhone
     * gives a number that no earlier test has used.
     */
    @Before
    public void setUp() throws Exception {
        TestHost.startHost();
        TestHost.register(TestHost.newPhone(), "pw1234");
    }

    /**
     * Yields 0 for a missing row, so waitUntil conditions can poll before the list has drawn;
     * otherwise it gives the resource id that the ImageView's drawable was created from, for
     * comparison with R.drawable constants.
     */
    static int image(View row, int id) {
        return row == null ? 0 : Shadows.shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Waits for grid cell i to exist, then looks it up again rather than keeping a view seen
     * inside the condition.
     */
    static View switchCell(View row, int i) throws InterruptedException {
        waitUntil(() -> cell(row, i) != null);
        return cell(row, i);
    }

    /**
     * Child i of the row's switch grid, or null while the grid holds fewer than i + 1 views.
     */
    static View cell(View row, int i) {
        return ((GridView) row.findViewById(R.id.gridRoom)).getChildAt(i);
    }

    /**
     * Null-safe at each step so it can be polled: false until the row, the cell and the expected
     * icon are all there.
     */
    static boolean cellShows(View row, int i, int drawable) {
        return row != null && cell(row, i) != null && image(cell(row, i), R.id.iv) == drawable;
    }

    @Test
    public void listShowsDevicesWithWifiAndSwitchesTurnOnAndOff() throws Exception {
        SwitchDevice device = TestHost.addSwitch("switch2", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceListFragment list = TestHost.fragment(main, DeviceListFragment.class);
        // addSwitch names each device "Device " plus its type, and this is the only device the
        // user has.
        assertEquals("Device switch2", text(row(list, 0), R.id.tvPlace));
        // The wifi icon must reach ic_wifi_3 and be visible while the device is connected.
        waitUntil(() -> image(child(list, 0), R.id.ivWifi) == R.drawable.ic_wifi_3 && child(list, 0).findViewById(R.id.ivWifi).isShown());

        // A "switch2" device has two cells; tapping cell 0 must turn on only on[0] on the device,
        // and the icon of cell 1 must stay off.
        switchCell(child(list, 0), 0).findViewById(R.id.btnSwitch).performClick();
        waitUntil(() -> cellShows(child(list, 0), 0, R.drawable.ic_switch_on));
        assertEquals(true, device.on[0]);
        assertFalse(device.on[1]);
        assertEquals(R.drawable.ic_switch_off, image(switchCell(child(list, 0), 1), R.id.iv));

        // The second tap turns the switch back off; the wait covers both the device and the icon,
        // as either can change first.
        switchCell(child(list, 0), 0).findViewById(R.id.btnSwitch).performClick();
        waitUntil(() -> !device.on[0] && cellShows(child(list, 0), 0, R.drawable.ic_switch_off));
    }

    @Test
    public void savedLogListsSwitchChangesOnlyWhileOn() throws Exception {
        TestHost.addSwitch("switch1", 1);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The first btnLog tap turns logging on, so the ON and OFF that follow are saved.
        click(profile, R.id.btnLog);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceListFragment list = TestHost.fragment(main, DeviceListFragment.class);
        switchCell(row(list, 0), 0).findViewById(R.id.btnSwitch).performClick();
        waitUntil(() -> cellShows(child(list, 0), 0, R.drawable.ic_switch_on));
        switchCell(child(list, 0), 0).findViewById(R.id.btnSwitch).performClick();
        waitUntil(() -> cellShows(child(list, 0), 0, R.drawable.ic_switch_off));
        // The second tap turns logging off, as the toast confirms, so the ON made after it must
        // not be saved.
        click(profile, R.id.btnLog);
        assertEquals("Log is off", ShadowToast.getTextOfLatestToast());
        switchCell(child(list, 0), 0).findViewById(R.id.btnSwitch).performClick();
        waitUntil(() -> cellShows(child(list, 0), 0, R.drawable.ic_switch_on));

        click(profile, R.id.btnShowLog);
        // Lets the log dialog show before it is read.
        ShadowLooper.idleMainLooper();
        String[] log = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().split("\n");
        // Newest entries come first: the OFF, then the ON before it. If the ON from the unlogged
        // tap had been saved, it would be log[0] instead.
        assertTrue(log[0], log[0].startsWith("* Device switch1/Switch 1 OFF at "));
        assertTrue(log[1], log[1].startsWith("* Device switch1/Switch 1 ON at "));
    }

    @Test
    public void silentDeviceShowsOfflineAndPullToRefreshReloads() throws Exception {
        SwitchDevice device = TestHost.addSwitch("switch1", 1);
        // Disconnected before the list loads, the device never answers its status request.
        device.disconnect();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceListFragment list = TestHost.fragment(main, DeviceListFragment.class);
        row(list, 0);
        // Moves the main looper clock 6 seconds ahead, so delayed work that the list posted while
        // waiting for the status can run and the row can turn to ic_wifi_fail.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        waitUntil(() -> image(child(list, 0), R.id.ivWifi) == R.drawable.ic_wifi_fail && child(list, 0).findViewById(R.id.ivWifi).isShown());

        // The new device exists only on the server until the list reloads.
        TestHost.addSwitch("switch4", 1);
        SwipeRefreshLayout swipe = list.getView().findViewById(R.id.swipeRefresh);
        // SwipeRefreshLayout keeps its listener in the private mListener field, and setRefreshing
        // does not call it, so the test reads the field and calls onRefresh itself, as a pull
        // would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        View second = row(list, 1);
        // A "switch4" device shows four cells, just as "switch2" shows two.
        assertEquals(4, ((GridView) second.findViewById(R.id.gridRoom)).getAdapter().getCount());
    }

    @Test
    public void settingsRenamePowerOnMoveRoomAndDelete() throws Exception {
        // serverCall waits for the RoomManager callback and returns whether the server accepted
        // the new room.
        assertTrue(TestHost.serverCall(new RoomManager(RuntimeEnvironment.getApplication()), m -> m.addRoom(new Room().setName("Kitchen"))));
        SwitchDevice device = TestHost.addSwitch("switch2", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceListFragment list = TestHost.fragment(main, DeviceListFragment.class);
        // Two rooms means Kitchen plus the one the user already had; the move dialog below needs
        // both loaded.
        waitUntil(() -> RoomManager.Local.getRoomList(main).size() == 2);
        row(list, 0).findViewById(R.id.btnSetting).performClick();
        // peek leaves the intent queued, and next then takes it; keeping it here lets
        // receiveResult below answer this very request.
        Intent settings = Shadows.shadowOf(main).peekNextStartedActivity();
        EditSwitchActivity edit = next(main, EditSwitchActivity.class);

        ListView powerOn = edit.findViewById(R.id.lvSettingPowerOn);
        // A "switch2" device gives one row per switch, two in all; row 1 is the second switch.
        waitUntil(() -> powerOn.getChildCount() == 2);
        powerOn.getChildAt(1).performClick();
        // The dialog item is picked using the STATE_POWER_OFF value as its position, and the
        // device must then hold that state for switch index 1.
        TestHost.clickDialogItem(SwitchData.STATE_POWER_OFF);
        waitUntil(() -> device.powerOn[1] == SwitchData.STATE_POWER_OFF);
        // Builds row 1 afresh from the adapter, so the check reads current data rather than a view
        // drawn earlier.
        assertEquals(edit.getString(R.string.state_off), text(powerOn.getAdapter().getView(1, null, powerOn), R.id.tvSwitchPowerState));

        click(edit, R.id.btnMoveRoom);
        // Item 1 of the move dialog is Kitchen, so the room label must end with that name.
        TestHost.clickDialogItem(1);
        waitUntil(() -> text(edit.getWindow().getDecorView(), R.id.tvRoom).endsWith("Kitchen"));

        type(edit, R.id.editDeviceName, "Hall");
        type(edit, R.id.editSwitchName1, "Lamp");
        // Saving must finish the screen. Robolectric does not hand the result back to
        // MainActivity, so the test delivers RESULT_OK for the settings intent, after which the
        // row must show the new device and switch names.
        Shadows.shadowOf(edit).clickMenuItem(R.id.menu_save);
        waitUntil(edit::isFinishing);
        Shadows.shadowOf(main).receiveResult(settings, Activity.RESULT_OK, new Intent());
        waitUntil(() -> child(list, 0) != null && "Hall".equals(text(child(list, 0), R.id.tvPlace))
                && cell(child(list, 0), 0) != null && "Lamp".equals(text(cell(child(list, 0), 0), R.id.tvName)));

        // Settings are opened again from the row as it now stands.
        child(list, 0).findViewById(R.id.btnSetting).performClick();
        EditSwitchActivity again = next(main, EditSwitchActivity.class);
        click(again, R.id.btnDelete);
        TestHost.clickPositive();
        // Deleting must finish the screen, leave device.isConnected() false and empty the list.
        waitUntil(() -> again.isFinishing() && !device.isConnected() && child(list, 0) == null);
    }

    @Test
    public void firmwareUpdateOfferedAndApplied() throws Exception {
        // The server offers version 3 for "switch1". The listed device runs version 2, and a
        // second device of the same type runs version 5.
        TestHost.rest.setVersion("switch1", 3);
        SwitchDevice device = TestHost.addSwitch("switch1", 2);
        SwitchDevice other = TestHost.addSwitch("switch1", 5);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceListFragment list = TestHost.fragment(main, DeviceListFragment.class);
        // Because it runs below the offered version, the row shows its tvCodeUpdateNotRequite
        // view.
        waitUntil(() -> child(list, 0) != null && child(list, 0).findViewById(R.id.tvCodeUpdateNotRequite).isShown());

        child(list, 0).findViewById(R.id.btnSetting).performClick();
        EditSwitchActivity edit = next(main, EditSwitchActivity.class);
        String offered = String.format(edit.getString(R.string.update_to_x_version), "3");
        waitUntil(() -> text(edit.getWindow().getDecorView(), R.id.tvFwVersionStatus).equals(offered));
        // Asks for the status of the other device, at version 5; its answer must not change what
        // this screen offers.
        DeviceManager.getStatusDevice(edit, Const.getTopicPub(other.id));
        // The wait is in real time, as the answer comes over the broker, while waitUntil keeps
        // idling the main looper.
        long settled = System.nanoTime() + 1_000_000_000L;
        waitUntil(() -> System.nanoTime() > settled);
        assertEquals(offered, text(edit.getWindow().getDecorView(), R.id.tvFwVersionStatus));
        edit.finish();

        // With the device gone, confirming the update from the row shows a dialog, and an answer
        // from the other device must not close it.
        device.disconnect();
        child(list, 0).findViewById(R.id.tvCodeUpdateNotRequite).performClick();
        TestHost.clickPositive();
        ShadowLooper.idleMainLooper();
        Dialog updating = ShadowDialog.getLatestDialog();
        DeviceManager.getStatusDevice(main, Const.getTopicPub(other.id));
        long answered = System.nanoTime() + 1_000_000_000L;
        waitUntil(() -> System.nanoTime() > answered);
        assertTrue(updating.isShowing());
        updating.cancel();
        // Reconnects the device on the same topics that addSwitch gave it.
        device.connect(TestHost.brokerUrl, Const.getTopicPub(device.id), Const.getTopicPubByTopicSub(Const.getTopicPub(device.id)));

        child(list, 0).findViewById(R.id.tvCodeUpdateNotRequite).performClick();
        TestHost.clickPositive();
        // Now online, the device reaches version 3 and the row's prompt hides.
        waitUntil(() -> device.version == 3 && child(list, 0) != null && !child(list, 0).findViewById(R.id.tvCodeUpdateNotRequite).isShown());
        assertEquals(main.getString(R.string.update_success), ShadowToast.getTextOfLatestToast());

        // Tapping tvCodeUpdate on the updated device only shows the your_device_updated toast.
        child(list, 0).findViewById(R.id.tvCodeUpdate).performClick();
        assertEquals(main.getString(R.string.your_device_updated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareToPhoneThenListedAndCancelledForBoth() throws Exception {
        // Three phones are registered: other receives the shares, and the last one registered is
        // the user the switches are added for.
        String other = TestHost.newPhone();
        TestHost.register(other, "pw1234");
        TestHost.register(TestHost.newPhone(), "pw1234");
        TestHost.addSwitch("switch1", 1);
        TestHost.addSwitch("switch2", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceListFragment list = TestHost.fragment(main, DeviceListFragment.class);
        // A row waiting for its layout after a reload has no position and takes no tap.
        View shown = row(list, 1);
        ((RecyclerView) list.getView().findViewById(R.id.rv)).getAdapter().notifyDataSetChanged();
        // Taps on the stale row must do nothing, so no activity starts.
        shown.findViewById(R.id.btnShare).performClick();
        shown.findViewById(R.id.btnAlarm).performClick();
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
        // The row, found anew, shares device 1 with other.
        row(list, 1).findViewById(R.id.btnShare).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editPhone)).setText(other);
        TestHost.clickPositive();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Sharing row 0 with an unknown number keeps the dialog open with a notice; retrying with
        // other's number closes it.
        row(list, 0).findViewById(R.id.btnShare).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editPhone)).setText("0999999999");
        TestHost.clickPositive();
        waitUntil(() -> "No user has this phone number".equals(text(dialog.getWindow().getDecorView(), R.id.tvNotify)));
        ((EditText) dialog.findViewById(R.id.editPhone)).setText(other);
        TestHost.clickPositive();
        waitUntil(() -> !dialog.isShowing());
        assertEquals(main.getString(R.string.share_device_success), ShadowToast.getTextOfLatestToast());

        DeviceShareActivity shares = Robolectric.buildActivity(DeviceShareActivity.class).setup().get();
        // The sharing user's list shows the share, and its label ends in other's number.
        assertTrue(text(row(TestHost.fragment(shares, DeviceShareListFragment.class), 0), R.id.tvUserShare).endsWith(other));

        // Logged in as other, opening the settings of a shared device is refused with a toast.
        assertTrue(TestHost.login(other, "pw1234"));
        MainActivity otherMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceListFragment otherList = TestHost.fragment(otherMain, DeviceListFragment.class);
        row(otherList, 0).findViewById(R.id.btnSetting).performClick();
        assertEquals(otherMain.getString(R.string.can_not_setting_device_share), ShadowToast.getTextOfLatestToast());

        DeviceShareActivity received = Robolectric.buildActivity(DeviceShareActivity.class).setup().get();
        DeviceReceiveListFragment receivedList = TestHost.fragment(received, DeviceReceiveListFragment.class);
        // Both cancellations are confirmed before the server answers either.
        View second = row(receivedList, 1);
        // Cancels through the popup menu of row 0 and then of the row kept from before; the list
        // must end up empty.
        row(receivedList, 0).findViewById(R.id.btnMore).performClick();
        TestHost.popupItem(R.id.menu_cancel);
        TestHost.clickPositive();
        second.findViewById(R.id.btnMore).performClick();
        TestHost.popupItem(R.id.menu_cancel);
        TestHost.clickPositive();
        waitUntil(() -> child(receivedList, 0) == null);

        // Calls the reload directly, after which other's device list must be empty too.
        otherList.onDeviceListChange();
        waitUntil(() -> child(otherList, 0) == null);
    }
}
