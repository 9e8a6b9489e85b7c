/*
 * Checks device rules under Robolectric. It covers which listener callbacks MqttMessageReceiver
 * makes for the keys of a message on a known topic, how Device maps a Wi-Fi signal to a level and
 * to offline, how SwitchData reads on and off for its own channel and topic, and which toast
 * DeviceManager.updateDevice shows for an offline, shared or current device.
 */
package com.iot.tn;

import android.content.Context;

import com.iot.tn.app.device.Device;
import com.iot.tn.app.device.DeviceManager;
import com.iot.tn.app.switchdevice.SwitchData;
import com.iot.tn.mqtt.MqttMessageReceiver;
import com.iot.tn.mqtt.ReceiverMsgListener;
import com.iot.tn.util.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Each callback as "name args". */
    private List<String> receive(String topic, String message) {
        List<String> calls = new ArrayList<>();
        MqttMessageReceiver receiver = new MqttMessageReceiver();
        receiver.setReceiverMsgListener((ReceiverMsgListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ReceiverMsgListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + " " + Arrays.deepToString(args));
                    return null;
                }));
        // The calls are read as soon as checkMsg returns, so the test expects them to be made
        // during the call itself.
        receiver.checkMsg(context, topic, message);
        return calls;
    }

    @Test
    public void checkMsgDispatchesEachKeyOfKnownDevices() {
        // Only topics of saved devices are handled, so the one device with "tn/a/pub" is stored
        // first.
        Preference.saveDeviceList(context, Collections.singletonList(new Device().setTopicPub("tn/a/pub")));
        assertEquals(Collections.singletonList("onMsgFromDeviceData [tn/a/pub, {\"mqtt\":3}]"), receive("tn/a/pub", "{\"mqtt\":3}"));
        // po1 and po2 give [1, 2, 0, 0], with the missing power-on entries left at 0.
        assertEquals(Arrays.asList("onMsgFromDevice [tn/a/pub, -55, 4]", "onMsgPowerOnSwitch [tn/a/pub, 4, [1, 2, 0, 0]]"),
                receive("tn/a/pub", "{\"wificurrent\":-55,\"version\":4,\"po1\":1,\"po2\":2}"));
        // Each key produces its own callback, in the order listed.
        assertEquals(Arrays.asList("onCreateAlarmSuccessFromDevice [tn/a/pub, 2]", "onSetSuccessPowerState [tn/a/pub, 1]",
                        "onSetSuccessCreateAlarmLoop [tn/a/pub, 3]"),
                receive("tn/a/pub", "{\"alarm\":2,\"sw_po\":1,\"sw\":3}"));
        assertEquals(Arrays.asList("onDeleteAlarmSuccessFromDevice [tn/a/pub, 5]", "onDeleteAlarmLoopSuccessFromDevice [tn/a/pub, 1]"),
                receive("tn/a/pub", "{\"del_alarm\":5,\"del_lt\":1}"));
        // A message that is not JSON produces no callback.
        assertTrue(receive("tn/a/pub", "not json").isEmpty());
    }

    @Test
    public void wifiLevelsAndOfflineRule() {
        Device device = new Device();
        // A new device with no signal set counts as offline.
        assertTrue(device.isOffLine());
        // Worked levels: -51 gives 4, -60 gives 3, -70 gives 2, and -71 gives 1. A signal of 0
        // makes the device offline again.
        assertEquals(4, device.setWifiLevel(-51).getWifiLevel());
        assertEquals(3, device.setWifiLevel(-60).getWifiLevel());
        assertEquals(2, device.setWifiLevel(-70).getWifiLevel());
        assertEquals(1, device.setWifiLevel(-71).getWifiLevel());
        assertFalse(device.isOffLine());
        assertTrue(device.setWifiLevel(0).isOffLine());
    }

    @Test
    public void switchDataParsesOnAndOffOfItsOwnChannel() {
        // For channel 2, on is sent as mqtt 3 and off as mqtt 4.
        SwitchData second = (SwitchData) new SwitchData().setIndexInDevice(2).setTopicPub("tn/a/pub").setPending(true);
        assertEquals("{\"mqtt\":3}", second.getStringMqttOn());
        assertEquals("{\"mqtt\":4}", second.getStringMqttOff());
        // A matching on message sets the switch on and clears pending.
        second.checkMsg("tn/a/pub", "{\"mqtt\":3}");
        assertTrue(second.isOn());
        assertFalse(second.isPending());
        // Mqtt 2 and a message on another topic leave the switch on.
        second.checkMsg("tn/a/pub", "{\"mqtt\":2}");
        second.checkMsg("tn/b/pub", "{\"mqtt\":4}");
        assertTrue(second.isOn());
        second.checkMsg("tn/a/pub", "{\"mqtt\":4}");
        assertFalse(second.isOn());
        assertEquals(context.getString(R.string.turn_off), second.getActionNameFromMqtt("{\"mqtt\":4}"));
    }

    @Test
    public void updateDeviceRefusesOfflineSharedAndUpToDate() throws Exception {
        TestHost.startHost();
        TestHost.register(TestHost.newPhone(), "pw1234");
        DeviceManager manager = new DeviceManager(context);
        // A device with no Wi-Fi level counts as offline and is refused with a toast.
        manager.updateDevice(new Device().setType("switch1"));
        assertEquals(context.getString(R.string.device_offline_error), ShadowToast.getTextOfLatestToast());
        Device shared = new Device().setType("switch1").setWifiLevel(-50);
        // Role 2 is refused with the toast for shared devices.
        shared.setRole(2);
        manager.updateDevice(shared);
        assertEquals(context.getString(R.string.can_not_setting_device_share), ShadowToast.getTextOfLatestToast());
        // A device that is online and not shared gets the up-to-date toast.
        manager.updateDevice(new Device().setType("switch1").setWifiLevel(-50));
        assertEquals(context.getString(R.string.your_device_updated), ShadowToast.getTextOfLatestToast());
    }
}
