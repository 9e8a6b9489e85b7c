/*
 * Hosts RoomAddFragment and passes the room to it as JSON in the "room" extra. show(context, null)
 * sends Gson's "null" text, which the fragment reads back as no room, meaning create mode.
 */
package com.iot.tn.app.room;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.iot.tn.app.base.BaseFragmentWithActivity;

public class RoomAddActivity extends BaseFragmentWithActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFragment(RoomAddFragment.newInstance(getIntent().getStringExtra("room")), false);
    }

    public static void show(Context context, Room room) {
        Intent i = new Intent(context, RoomAddActivity.class);
        i.putExtra("room", new Gson().toJson(room));
        context.startActivity(i);
    }
}
