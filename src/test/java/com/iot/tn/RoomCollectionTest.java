/*
 * Drives the room and collection screens under Robolectric against the servers that TestHost
 * starts, as a newly registered phone with switches added through addSwitch. The room test goes
 * through RoomListFragment, RoomAddActivity and DeviceInRoomActivity. The collection test goes
 * through CollectionFragment and DetailCollectionActivity, then checks the SwitchDevice states
 * that a run sets. Where a list depends on a started activity's result, the test hands it back
 * with receiveResult, and roomOfDevice reads the server's device list to see where a device ended
 * up.
 */
package com.iot.tn;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.iot.tn.app.MainActivity;
import com.iot.tn.app.collection.CollectionFragment;
import com.iot.tn.app.collection.DetailCollectionActivity;
import com.iot.tn.app.collection.MCollectionAction;
import com.iot.tn.app.device.Device;
import com.iot.tn.app.device.DeviceInRoomActivity;
import com.iot.tn.app.device.DeviceListFragment;
import com.iot.tn.app.device.DeviceManager;
import com.iot.tn.app.room.RoomAddActivity;
import com.iot.tn.app.room.RoomListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stub.SwitchDevice;

import static com.iot.tn.TestHost.child;
import static com.iot.tn.TestHost.click;
import static com.iot.tn.TestHost.next;
import static com.iot.tn.TestHost.popupItem;
import static com.iot.tn.TestHost.row;
import static com.iot.tn.TestHost.text;
import static com.iot.tn.TestHost.type;
import static com.iot.tn.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RoomCollectionTest {

    @Before
    public void setUp() throws Exception {
        TestHost.startHost();
        TestHost.register(TestHost.newPhone(), "pw1234");
    }

    /**
     * Loads the device list through DeviceManager and waits for the entry with this id. The
     * one-element array lets the callback set the result; if no such device arrives, waitUntil
     * fails after its 30 seconds.
     */
    private String roomOfDevice(String id) throws Exception {
        String[] room = {null};
        new DeviceManager(RuntimeEnvironment.getApplication()).setOnFinishChangeDataType((list, m, ok) -> {
            for (Device d : (List<Device>) list) if (d.getId().equals(id)) room[0] = d.getRoom().getId();
        }).getListDevice();
        waitUntil(() -> room[0] != null);
        return room[0];
    }

    @Test
    public void roomsAddRenameOpenAddDeviceAndDelete() throws Exception {
        SwitchDevice device = TestHost.addSwitch("switch1", 1);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        RoomListFragment rooms = TestHost.fragment(main, RoomListFragment.class);
        rooms.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        RoomAddActivity add = next(main, RoomAddActivity.class);
        // An empty name is refused with a toast, and the screen stays open.
        click(add, R.id.btnOk);
        assertEquals(add.getString(R.string.pls_enter_group_name), ShadowToast.getTextOfLatestToast());
        type(add, R.id.editName, "Kitchen");
        click(add, R.id.btnOk);
        // Only the new room is listed, so row 1 must not exist.
        waitUntil(() -> add.isFinishing() && "Kitchen".equals(text(child(rooms, 0), R.id.tvName)));
        assertTrue(child(rooms, 1) == null);

        child(rooms, 0).findViewById(R.id.ivMore).performClick();
        popupItem(R.id.menu_edit);
        // The edit screen opens with the current name filled in.
        RoomAddActivity edit = next(main, RoomAddActivity.class);
        assertEquals("Kitchen", ((TextView) edit.findViewById(R.id.editName)).getText().toString());
        type(edit, R.id.editName, "Hall");
        click(edit, R.id.btnOk);
        waitUntil(() -> "Hall".equals(text(child(rooms, 0), R.id.tvName)));

        child(rooms, 0).performClick();
        DeviceInRoomActivity inRoom = next(main, DeviceInRoomActivity.class);
        assertEquals("Hall", inRoom.getTitle().toString());
        DeviceListFragment inRoomList = TestHost.fragment(inRoom, DeviceListFragment.class);
        // Item 0 of the add dialog is the user's only device.
        inRoomList.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_device_new));
        TestHost.clickDialogItem(0);
        waitUntil(() -> text(child(inRoomList, 0), R.id.tvPlace).equals("Device switch1"));
        // A second add finds no device left to offer and shows the no_device_in_default_room
        // message.
        inRoomList.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_device_new));
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.no_device_in_default_room),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The room row's count reads "1 " followed by the device string.
        waitUntil(() -> text(child(rooms, 0), R.id.tvCountDevice).equals("1 " + main.getString(R.string.device)));

        child(rooms, 0).findViewById(R.id.ivMore).performClick();
        popupItem(R.id.menu_delete);
        TestHost.clickPositive();
        waitUntil(() -> child(rooms, 0) == null);
        // Deleting the room keeps the device, which then sits in the room with id "1".
        assertEquals("1", roomOfDevice(device.id));

        // The user leaves before the server answers; the list still reloads.
        rooms.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        // Builds the add screen from the intent MainActivity started, and destroys it right after
        // OK is pressed.
        ActivityController<RoomAddActivity> left = Robolectric.buildActivity(RoomAddActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup();
        type(left.get(), R.id.editName, "Porch");
        click(left.get(), R.id.btnOk);
        left.pause().stop().destroy();
        waitUntil(() -> "Porch".equals(text(child(rooms, 0), R.id.tvName)));

        // Turned, the screen shows the rooms it holds.
        screen.recreate();
        // The fragment is looked up again, because the old one belongs to the destroyed activity.
        RoomListFragment turned = TestHost.fragment(screen.get(), RoomListFragment.class);
        waitUntil(() -> "Porch".equals(text(child(turned, 0), R.id.tvName)));
    }

    @Test
    public void collectionsCreateEditRunAndDelete() throws Exception {
        SwitchDevice device = TestHost.addSwitch("switch2", 1);
        SwitchDevice four = TestHost.addSwitch("switch4", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the second device row, so both devices are loaded before actions are picked.
        row(TestHost.fragment(main, DeviceListFragment.class), 1);
        CollectionFragment collections = TestHost.fragment(main, CollectionFragment.class);
        collections.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        // peek keeps the intent for the receiveResult call below, while next consumes it.
        Intent create = Shadows.shadowOf(main).peekNextStartedActivity();
        DetailCollectionActivity detail = next(main, DetailCollectionActivity.class);
        // device, switch, action (0 = turn on): switch 2, switch 1 (removed below), switch 4 of the other
        for (int[] pick : new int[][]{{0, 1}, {0, 0}, {1, 3}}) {
            // Each action takes three list dialogs in turn: device, then switch, then action.
            click(detail, R.id.btnAddAction);
            TestHost.clickDialogItem(pick[0]);
            TestHost.clickDialogItem(pick[1]);
            TestHost.clickDialogItem(0);
        }
        Shadows.shadowOf(detail).clickMenuItem(R.id.menu_save);
        // Saving without a name is refused with a toast.
        assertEquals(detail.getString(R.string.pls_enter_collection_name), ShadowToast.getTextOfLatestToast());
        type(detail, R.id.editName, "Evening");
        Shadows.shadowOf(detail).clickMenuItem(R.id.menu_save);
        waitUntil(detail::isFinishing);
        // RESULT_OK is delivered by hand so that the collection list reloads.
        Shadows.shadowOf(main).receiveResult(create, Activity.RESULT_OK, new Intent());
        waitUntil(() -> "Evening".equals(text(child(collections, 0), R.id.tvName)));

        // A row waiting for its layout after a reload has no position and takes no tap.
        View shown = child(collections, 0);
        ((RecyclerView) collections.getView().findViewById(R.id.rv)).getAdapter().notifyDataSetChanged();
        // Neither the row tap nor the run button on the stale view may start anything.
        shown.performClick();
        shown.findViewById(R.id.btnRun).performClick();
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
        row(collections, 0).performClick();
        Intent open = Shadows.shadowOf(main).peekNextStartedActivity();
        DetailCollectionActivity edit = next(main, DetailCollectionActivity.class);
        RecyclerView actions = edit.findViewById(R.id.rv);
        // All three actions must be drawn before the second one, switch 1 of the first device, is
        // removed.
        waitUntil(() -> actions.getChildCount() == 3);
        actions.getChildAt(1).findViewById(R.id.btnMore).performClick();
        popupItem(R.id.menu_delete);
        type(edit, R.id.editName, "Night");
        Shadows.shadowOf(edit).clickMenuItem(R.id.menu_save);
        waitUntil(edit::isFinishing);
        Shadows.shadowOf(main).receiveResult(open, Activity.RESULT_OK, new Intent());
        waitUntil(() -> "Night".equals(text(child(collections, 0), R.id.tvName)));

        child(collections, 0).findViewById(R.id.btnRun).performClick();
        TestHost.clickPositive();
        ShadowLooper.idleMainLooper();
        android.widget.ListView runList = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Confirming the run lists the two remaining actions, neither of them done yet.
        assertEquals(2, runList.getChildCount());
        assertTrue(!runList.getChildAt(0).findViewById(R.id.ivDone).isShown() && !runList.getChildAt(1).findViewById(R.id.ivDone).isShown());
        // Moves the looper clock one second ahead so that work the run posted with a delay can go
        // out.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // Switch 2 of the first device and switch 4 of the other must turn on, while the removed
        // switch 1 and switch 1 of the other device stay off.
        waitUntil(() -> device.on[1] && four.on[3]);
        assertTrue(!device.on[0] && !four.on[0]);
        waitUntil(() -> runList.getChildAt(0).findViewById(R.id.ivDone).isShown() && runList.getChildAt(1).findViewById(R.id.ivDone).isShown());
        // Each remaining action carries the value "on".
        for (int i = 0; i < 2; i++)
            assertEquals("on", ((MCollectionAction) runList.getAdapter().getItem(i)).getDeviceData().getValue());

        child(collections, 0).performClick();
        DetailCollectionActivity delete = next(main, DetailCollectionActivity.class);
        // Deleting from the detail screen finishes it once the deletion is confirmed.
        Shadows.shadowOf(delete).clickMenuItem(R.id.menu_delete);
        TestHost.clickPositive();
        waitUntil(delete::isFinishing);
    }
}
