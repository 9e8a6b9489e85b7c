package com.iot.tn;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.iot.tn.app.MainActivity;
import com.iot.tn.app.device.DeviceListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import stub.SwitchDevice;

import static com.iot.tn.TestHost.child;
import static com.iot.tn.TestHost.row;
import static com.iot.tn.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Before
    public void setUp() throws Exception {
        TestHost.startHost();
        TestHost.register(TestHost.newPhone(), "pw1234");
    }

    static int image(View row, int id) {
        return row == null ? 0 : Shadows.shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static View switchCell(View row, int i) throws InterruptedException {
        waitUntil(() -> cell(row, i) != null);
        return cell(row, i);
    }

    static View cell(View row, int i) {
        return ((GridView) row.findViewById(R.id.gridRoom)).getChildAt(i);
    }

    static boolean cellShows(View row, int i, int drawable) {
        return row != null && cell(row, i) != null && image(cell(row, i), R.id.iv) == drawable;
    }

    @Test
    public void listShowsDevicesWithWifiAndSwitchesTurnOnAndOff() throws Exception {
        SwitchDevice device = TestHost.addSwitch("switch2", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceListFragment list = TestHost.fragment(main, DeviceListFragment.class);
        assertEquals("Device switch2", ((TextView) row(list, 0).findViewById(R.id.tvPlace)).getText().toString());
        waitUntil(() -> image(child(list, 0), R.id.ivWifi) == R.drawable.ic_wifi_3 && child(list, 0).findViewById(R.id.ivWifi).isShown());

        switchCell(child(list, 0), 0).findViewById(R.id.btnSwitch).performClick();
        waitUntil(() -> cellShows(child(list, 0), 0, R.drawable.ic_switch_on));
        assertEquals(true, device.on[0]);
        assertFalse(device.on[1]);
        assertEquals(R.drawable.ic_switch_off, image(switchCell(child(list, 0), 1), R.id.iv));

        switchCell(child(list, 0), 0).findViewById(R.id.btnSwitch).performClick();
        waitUntil(() -> !device.on[0] && cellShows(child(list, 0), 0, R.drawable.ic_switch_off));
    }

    @Test
    public void silentDeviceShowsOfflineAndPullToRefreshReloads() throws Exception {
        SwitchDevice device = TestHost.addSwitch("switch1", 1);
        device.disconnect();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceListFragment list = TestHost.fragment(main, DeviceListFragment.class);
        row(list, 0);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        waitUntil(() -> image(child(list, 0), R.id.ivWifi) == R.drawable.ic_wifi_fail && child(list, 0).findViewById(R.id.ivWifi).isShown());

        TestHost.addSwitch("switch4", 1);
        SwipeRefreshLayout swipe = list.getView().findViewById(R.id.swipeRefresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        View second = row(list, 1);
        assertEquals(4, ((GridView) second.findViewById(R.id.gridRoom)).getAdapter().getCount());
    }
}
