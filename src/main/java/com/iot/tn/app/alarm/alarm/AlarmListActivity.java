/*
 * Shows one device's alarms in two tabs, an alarm list and a cycle list, each a fragment built
 * from the device passed as JSON. Delete confirmations from the device arrive here as callbacks
 * and go to the fragment of the matching kind. finish saves both lists before closing.
 */
package com.iot.tn.app.alarm.alarm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.iot.tn.R;
import com.iot.tn.app.alarm.loop.AlarmLoopListFragment;
import com.iot.tn.app.base.BaseReceiverMsgActivity;
import com.iot.tn.app.base.PagerAdapter;
import com.iot.tn.app.device.Device;
import com.iot.tn.util.ViewUtil;

import java.util.Objects;

public class AlarmListActivity extends BaseReceiverMsgActivity {
    private Device device;
    private AlarmListFragment alarmListFragment;
    private AlarmLoopListFragment alarmLoopFragment;

    /**
     * The device travels as JSON under the same key that AlarmCreateActivity uses.
     */
    public static void showListAlarmAcitvity(Context context, Device device) {
        Intent intent = new Intent(context, AlarmListActivity.class);
        intent.putExtra(AlarmCreateActivity.KEY_DEVICE_INFO, new Gson().toJson(device));
        context.startActivity(intent);
    }

    private boolean getIntentData() {
        String info = getIntent().getStringExtra(AlarmCreateActivity.KEY_DEVICE_INFO);
        if (!TextUtils.isEmpty(info)) {
            device = new Gson().fromJson(info, Device.class);
            if (device != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_list_activity);
        // When no device is read, the screen stays empty and both fragment fields stay null, which
        // is why the callbacks and finish check them.
        if (!getIntentData()) {
            ViewUtil.MToast.toast(context, R.string.error_device_info);
            return;
        }
        bindView();
        Objects.requireNonNull(getSupportActionBar()).setSubtitle(device.getName());
    }

    private void bindView() {
        ViewUtil.setUpToolbar(this, findViewById(R.id.toolbar));
        ViewPager pager = findViewById(R.id.pager);
        TabLayout tabLayout = findViewById(R.id.tab);
        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
        alarmListFragment = AlarmListFragment.newInstance(device);
        adapter.add(alarmListFragment, getString(R.string.alarm));
        alarmLoopFragment = AlarmLoopListFragment.newInstance(device);
        adapter.add(alarmLoopFragment, getString(R.string.cycle));

        pager.setAdapter(adapter);
        // A limit equal to the page count keeps both tabs' pages created while the other tab is
        // shown.
        pager.setOffscreenPageLimit(adapter.getCount());
        tabLayout.setupWithViewPager(pager);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDeleteAlarmSuccessFromDevice(String topic, int indexAlarm) {
        // Plain alarm deletes go to the alarm tab and cycle deletes to the cycle tab, with the
        // topic passed on as received.
        if (alarmListFragment != null) {
            alarmListFragment.deleteOnServer(topic);
        }
    }

    @Override
    public void onDeleteAlarmLoopSuccessFromDevice(String topic, int indexAlarm) {
        if (alarmLoopFragment != null) {
            alarmLoopFragment.deleteOnServer(topic);
        }
    }

    @Override
    public void finish() {
        // Each existing list is saved on every finish, before super.finish closes the activity.
        if (alarmListFragment != null) {
            alarmListFragment.saveListAlarm();
        }

        if (alarmLoopFragment != null) {
            alarmLoopFragment.saveListAlarm();
        }
        super.finish();
    }
}
