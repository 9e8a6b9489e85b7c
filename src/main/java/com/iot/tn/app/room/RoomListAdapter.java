/*
 * Shows rooms in a RecyclerView with each room's name and device count, and gives every row a
 * popup menu to edit or delete it. Edit opens RoomAddActivity. Delete asks for confirmation, runs
 * RoomManager.deleteRoom behind a progress dialog, and on success removes the room from the list.
 * The list is the one passed in by the owner and is changed in place here, so the owner and the
 * adapter see the same rooms.
 */
package com.iot.tn.app.room;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.iot.tn.R;
import com.iot.tn.app.base.BaseRVAdapter;
import com.iot.tn.util.ViewUtil;

import java.util.List;

public class RoomListAdapter extends BaseRVAdapter<RoomListAdapter.RecyclerViewHolder> {

    private Context context;
    /**
     * Shared with the caller, so removals here also show up in the caller's list.
     */
    private List<Room> roomList;
    /**
     * Created when a delete starts and dismissed when it ends. A second delete started meanwhile
     * replaces the reference.
     */
    private ProgressDialog progressDialog;

    RoomListAdapter(Context context, List<Room> roomList) {
        this.context = context;
        this.roomList = roomList;
    }

    @Override
    public int getItemCount() {
        return roomList.size();
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.room_list_item, parent, false);
        return new RecyclerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        Room room = roomList.get(position);
        holder.tvName.setText(room.getName());
        // Example: a room with 3 devices shows "3 " followed by the R.string.device text.
        holder.tvCountDevice.setText(room.getDeviceList().size() + " " + context.getString(R.string.device));
    }

    class RecyclerViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvCountDevice;

        RecyclerViewHolder(View v) {
            super(v);

            tvName = v.findViewById(R.id.tvName);
            tvCountDevice = v.findViewById(R.id.tvCountDevice);

            // getAdapterPosition() is read at click time, so the row's current position is used.
            // It is NO_POSITION while the row is being removed.
            v.findViewById(R.id.ivMore).setOnClickListener(view -> showPopupMenu(view, getAdapterPosition()));
            v.setOnClickListener(view -> clickItem(getAdapterPosition()));
        }
    }

    private void showPopupMenu(View v, int position) {
        // Ignores taps on a row that no longer has a position, which would otherwise index the
        // list with -1.
        if (position == RecyclerView.NO_POSITION) return;
        PopupMenu popup = new PopupMenu(context, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.room_item, popup.getMenu());
        // Both actions use the position taken when the menu opened.
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.menu_edit:
                    showEditRoom(roomList.get(position));
                    break;
                case R.id.menu_delete:
                    showPopupDelete(position);
                    break;
            }
            return true;
        });
        popup.show();
    }

    private void showPopupDelete(int position) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.delete)
                .setMessage(R.string.are_you_sure_delete)
                .setPositiveButton(R.string.ok, (dialog, which) -> doDelete(position))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * position is the one captured when the menu opened. On success that room is removed from the
     * shared list where it is now, and the removal is animated.
     */
    private void doDelete(int position) {
        // The Room object is taken before the request, so the later removal finds it with indexOf
        // even if positions have shifted meanwhile.
        Room room = roomList.get(position);
        new RoomManager(context)
                .setOnStartLoadData(() -> {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage(context.getString(R.string.deleteing));
                    progressDialog.show();
                })
                .setOnFinishChangeData((message, success) -> {
                    // Guarded because the dialog is only created in the start callback.
                    if (progressDialog != null) progressDialog.dismiss();

                    if (success) {
                        int index = roomList.indexOf(room);
                        // indexOf returns -1 when the room is already gone from the list, for
                        // example after a reload, and then nothing is removed.
                        if (index >= 0) {
                            roomList.remove(index);
                            notifyItemRemoved(index);
                        }
                    } else if (!TextUtils.isEmpty(message)) {
                        // A failure with an empty message shows nothing.
                        ViewUtil.MToast.toast(context, message);
                    }
                })
                .deleteRoom(room);

    }

    /**
     * A null room opens the add screen in create mode, which is how RoomListFragment's add menu
     * item uses it.
     */
    void showEditRoom(Room room) {
        RoomAddActivity.show(context, room);
    }
}
