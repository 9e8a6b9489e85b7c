/*
 * Builds the main screen only for a logged-in user. The toolbar becomes the action bar and a
 * toggle links it to the drawer, NavigationManger sets up the drawer's contents, and MQTT is
 * started with the application context. Four fragments then go into a pager whose tab strip shows
 * their titles. The NavigationManger is kept in a field because onChangeProfile uses it again
 * later to reload the user info.
 */
package com.iot.tn.app;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;

import com.iot.tn.R;
import com.iot.tn.app.base.BaseReceiverMsgActivity;
import com.iot.tn.app.base.PagerAdapter;
import com.iot.tn.app.collection.CollectionFragment;
import com.iot.tn.app.device.DeviceListFragment;
import com.iot.tn.app.navigation.NavigationManger;
import com.iot.tn.app.room.RoomListFragment;
import com.iot.tn.app.user.LoginActivity;
import com.iot.tn.app.user.MenuFragment;
import com.iot.tn.mqttnew.MqttManagerNew;
import com.iot.tn.util.Preference;

/**
 * The main screen: all devices, rooms, collections and the account, as tabs, with the drawer. A
 * logged-out user is sent on to the login screen once, and nothing else is set up.
 */
public class MainActivity extends BaseReceiverMsgActivity {
    private NavigationManger navigationManger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs on both paths, including the logged-out one that finishes at once,
        // because Android requires it in every onCreate.
        super.onCreate(savedInstanceState);
        if (Preference.getUserLogin(this) == null) {
            LoginActivity.show(this);
            finish();
            // Returning here skips setContentView and everything after it, so none of the views,
            // the drawer or MQTT are touched on this path.
            return;
        }
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Both description arguments are app_name; ActionBarDrawerToggle uses them only as the
        // accessibility texts for opening and closing the drawer.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.app_name, R.string.app_name);
        drawer.addDrawerListener(toggle);
        // syncState sets the toolbar's drawer icon to match whether the drawer is currently open.
        toggle.syncState();

        navigationManger = new NavigationManger(this, drawer, findViewById(R.id.nav_view));
        navigationManger.setup();

        // The application context is passed because it outlives this activity, so anything
        // initMqtt keeps stays valid after the screen closes.
        MqttManagerNew.initMqtt(getApplicationContext());

        PagerAdapter pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        // The cast to String decides which newInstance overload receives the null argument.
        pagerAdapter.add(DeviceListFragment.newInstance((String) null), getString(R.string.device));
        pagerAdapter.add(RoomListFragment.newInstance(), getString(R.string.room));
        pagerAdapter.add(CollectionFragment.newInstance(), getString(R.string.collection));
        pagerAdapter.add(MenuFragment.newInstance(), getString(R.string.account));
        ViewPager viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // Setting the offscreen limit to the page count, here four, keeps every tab's fragment
        // alive while switching, instead of rebuilding pages more than one step away.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        ((TabLayout) findViewById(R.id.tab)).setupWithViewPager(viewPager);
    }

    @Override
    public void onChangeProfile() {
        // The drawer's user info is refreshed through the same NavigationManger that onCreate set
        // up.
        navigationManger.reloadUserInfoFromServer();
    }
}
