/*
 * Shows the devices of one room: show() puts the Room as JSON in the "room" extra and starts this
 * activity, and onCreate parses it back with Gson, uses its name as the title and displays a
 * DeviceListFragment for that room.
 */
package com.iot.tn.app.device;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.iot.tn.app.base.BaseFragmentWithActivity;
import com.iot.tn.app.room.Room;

/**
 * Danh sách thiết bị trong phòng
 */
public class DeviceInRoomActivity extends BaseFragmentWithActivity {


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String roomJson = getIntent().getStringExtra("room");

        Room room = new Gson().fromJson(roomJson, Room.class);

        // Gson returns null for a missing extra, in which case no title is set and no fragment is
        // shown.
        if (room != null) {
            setTitle(room.getName());
            showFragment(DeviceListFragment.newInstance(room),false);
        }
    }


    public static void show(Context context, Room room) {
        Intent i = new Intent(context, DeviceInRoomActivity.class);
        i.putExtra("room", new Gson().toJson(room));
        context.startActivity(i);
    }
}
