/*
 * Lists the user's rooms. On first view it fetches them through RoomManager, keeps the result in a
 * ViewModel, and copies it into the list the adapter shows. Pull-to-refresh and the room-change
 * and device-move callbacks all run the same fetch again. A successful fetch saves the whole list
 * locally and then drops the room with id "1" before display. An empty result shows the tvNotify
 * view. Tapping a room opens its device screen, and the add menu item opens the room form in
 * create mode.
 */
package com.iot.tn.app.room;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.iot.tn.R;
import com.iot.tn.app.base.BaseReceiverMsgFragment;
import com.iot.tn.app.base.listener.OnFinishChangeDataType;
import com.iot.tn.app.device.DeviceInRoomActivity;
import com.iot.tn.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class RoomListFragment extends BaseReceiverMsgFragment {

    private SwipeRefreshLayout swipeRefresh;
    private TextView tvNotify;
    private RoomListAdapter adapter;
    /**
     * The adapter holds this same list, so it is only changed in place with clear and addAll and
     * never reassigned.
     */
    private List<Room> roomList = new ArrayList<>();
    private RoomListByViewModel roomListViewModel;

    public RoomListFragment() {}

    public static RoomListFragment newInstance() {
        RoomListFragment fragment = new RoomListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Scoped to this fragment, so the list survives rotation and the next onViewCreated can
        // reuse it without a request.
        roomListViewModel = ViewModelProviders.of(this).get(RoomListByViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.room_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindView(view);

        // Fetch only when the view model holds no list yet; otherwise show the list it holds.
        if (roomListViewModel.getRoomList() == null) {
            loadData();
        } else {
            displayRoomList();
        }
    }

    private void bindView(View view) {
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        ViewUtil.MSwipeRefresh.setSwipeRefresColor(swipeRefresh);
        // A swipe runs the full fetch again, even when a list is already held.
        swipeRefresh.setOnRefreshListener(() -> loadData());

        adapter = new RoomListAdapter(getActivity(), roomList);
        // The adapter's position indexes roomList, which is the list it displays.
        adapter.setOnItemClickListener(position -> showRoom(roomList.get(position)));
        RecyclerView rv = view.findViewById(R.id.rv);
        rv.setNestedScrollingEnabled(false);
        rv.setAdapter(adapter);

        ViewUtil.MSwipeRefresh.swipeRefreshWithRecycleView(swipeRefresh, rv);
        ViewUtil.setLayoutRV(getContext(), rv, true);

        tvNotify = view.findViewById(R.id.tvNotify);
    }

    private void loadData() {
        // The spinner shows while the request runs and is hidden in finishGetRoomList on both
        // outcomes. The raw List cast lets the callback pass its data straight on as List<Room>.
        new RoomManager(getContext())
                .setOnStartLoadData(() -> ViewUtil.MSwipeRefresh.showSwipeRefreshLayout(swipeRefresh))
                .setOnFinishChangeDataType((OnFinishChangeDataType<List>) (data, message, success) -> {
                    finishGetRoomList(data, message, success);
                })
                .getRoomList();
    }

    private void finishGetRoomList(List<Room> data, String message, boolean success) {
        ViewUtil.MSwipeRefresh.dismisSwipeRefreshLayout(swipeRefresh);
        if (success) {
            // The list is saved before the room with id "1" is removed, so local storage keeps
            // that room. A null result is saved as an empty list.
            RoomManager.Local.saveRoomList(getContext(), data == null ? new ArrayList<>() : data);
            if (data != null) {
                // Removes only the first room whose id is "1", ignoring case, and the break stops
                // the for-each right after the removal, since continuing over the changed list
                // would risk a ConcurrentModificationException. Example: for ids 1, 2 and 3, all
                // three are saved and only 2 and 3 are shown.
                for (Room room: data) {
                    if (room.getId().equalsIgnoreCase("1")) {
                        data.remove(room);
                        break;
                    }
                }
                roomListViewModel.setRoomList(data);
                displayRoomList();
            } else {
                // A success with null data leaves both the shown list and the ViewModel unchanged.
                Log.e("RoomListFragment", "list empty or null");
            }
        } else {
            // getContext() is null once the fragment is detached, and the error toast is then
            // skipped.
            if (!TextUtils.isEmpty(message) && getContext() != null) {
                ViewUtil.MToast.toast(getContext(), message);
            }
        }
    }

    private void displayRoomList() {
        // The ViewModel's list is copied, so removals made by the adapter touch roomList only.
        roomList.clear();
        roomList.addAll(roomListViewModel.getRoomList());
        adapter.notifyDataSetChanged();

        // tvNotify shows only when there are no rooms.
        tvNotify.setVisibility(roomList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showRoom(Room room) {
        DeviceInRoomActivity.show(getContext(), room);
    }

    /**
     * Both change callbacks reload everything and ignore their arguments.
     */
    @Override
    public void onChangeRoomInfo() {
        loadData();
    }

    @Override
    public void onChangeDeviceInRoom(String deviceId, String roomId) {
        loadData();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added by the activity or other fragments so only this menu shows.
        menu.clear();
        inflater.inflate(R.menu.room_list_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add) {
            // null opens RoomAddActivity with no room, which means create mode.
            adapter.showEditRoom(null);
        }
        // Every item is reported as handled, not only menu_add.
        return true;
    }
}
