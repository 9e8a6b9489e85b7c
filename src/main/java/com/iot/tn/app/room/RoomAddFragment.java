/*
 * A form that creates a room or renames one. The room arrives as JSON in the arguments, its name
 * fills the text field, and OK sends it with the trimmed name to RoomManager.addRoom. While the
 * request runs, the progress bar replaces the OK button. On success a room-change broadcast goes
 * out and the screen closes; on failure the server message is shown and the button comes back.
 */
package com.iot.tn.app.room;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.iot.tn.R;
import com.iot.tn.app.base.BaseFragment;
import com.iot.tn.util.ViewUtil;

public class RoomAddFragment extends BaseFragment {

    public static final String KEY_ROOM = "room";
    private Room room;
    private AppCompatButton btnOk;
    private EditText editName;
    private ProgressBar progressBar;

    /**
     * room is the Gson JSON of a Room. A null value and the string "null" both lead to create mode
     * in onCreate.
     */
    public static RoomAddFragment newInstance(String room) {
        RoomAddFragment fragment = new RoomAddFragment();
        Bundle args = new Bundle();
        args.putString(KEY_ROOM, room);
        fragment.setArguments(args);
        return fragment;
    }

    public static RoomAddFragment newInstance(Room room) {
        return newInstance(new Gson().toJson(room));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // room stays null when the arguments hold no room, and addRoom then builds a new one.
        room = new Gson().fromJson(getArguments().getString(KEY_ROOM), Room.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.room_add_fragment, container, false);
        bindView(view);
        showData();
        return view;
    }

    private void bindView(View view) {
        progressBar = view.findViewById(R.id.progressBar);
        editName = view.findViewById(R.id.editName);
        btnOk = view.findViewById(R.id.btnOk);

        view.findViewById(R.id.btnOk).setOnClickListener(v -> addRoom());
    }

    private void showData() {
        if (room == null) return;
        editName.setText(room.getName());
    }

    private void addRoom() {
        // The name is trimmed, so a name of only spaces counts as empty and is rejected with a
        // toast.
        String name = editName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ViewUtil.MToast.toast(getContext(), R.string.pls_enter_group_name);
            return;
        }

        if (room == null) {
            room = new Room();
        }

        // An existing room is the same object, so only its name changes here.
        room.setName(name);

        // Hiding OK while the request runs keeps it from being tapped again and sending the room
        // twice.
        new RoomManager(getContext())
                .setOnStartLoadData(() -> {
                    progressBar.setVisibility(View.VISIBLE);
                    btnOk.setVisibility(View.GONE);
                })
                .setOnFinishChangeData((message, success) -> finishAdd(message, success))
                .addRoom(room);
    }

    private void finishAdd(String message, boolean success) {
        // The button and progress bar are restored on both outcomes.
        progressBar.setVisibility(View.GONE);
        btnOk.setVisibility(View.VISIBLE);

        if (success) {
            // Other screens are told to reload room data before this one closes. The view's context
            // still sends it when the user has already left and getContext() is null.
            btnOk.getContext().sendBroadcast(new Intent("ACTION_CHANGE_ROOM_INFO"));
            onBackPressed();
        } else {
            ViewUtil.MToast.toast(getContext(), message);
        }
    }
}
