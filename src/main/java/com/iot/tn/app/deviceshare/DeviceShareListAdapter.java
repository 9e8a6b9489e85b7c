/*
 * Binds DeviceShare rows for both the shared and received lists. It offers a per-row menu whose
 * cancel action asks for confirmation, deletes the share on the server, unsubscribes its MQTT
 * topics and removes the row. The list is the fragment's own instance, so the fragment's reloads
 * and this adapter's removals act on the same data. isShare decides which user id the delete
 * request names.
 */
package com.iot.tn.app.deviceshare;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.iot.tn.R;
import com.iot.tn.app.base.BaseRVAdapter;
import com.iot.tn.app.device.DeviceManager;
import com.iot.tn.util.ViewUtil;

import java.util.List;

public class DeviceShareListAdapter extends BaseRVAdapter<DeviceShareListAdapter.RecyclerViewHolder> {
    /**
     * true : devices shared by the user
     *  false : devices received by the user
     */
    private boolean isShare = false;
    private Context context;
    private List<DeviceShare> deviceList;
    /**
     * progressDialog is declared but never assigned in this adapter.
     */
    private ProgressDialog progressDialog;

    DeviceShareListAdapter(Context context, List<DeviceShare> deviceList, boolean isShare) {
        this.context = context;
        this.deviceList = deviceList;
        this.isShare = isShare;
    }

    @Override
    public int getItemCount() {
        return deviceList.size();
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.device_share_list_item, viewGroup, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder viewHolder, int pos) {
        DeviceShare deviceData = deviceList.get(pos);
        viewHolder.tvName.setText(deviceData.getName());
        // Shows the other user as "name - phone".
        viewHolder.tvUserShare.setText(deviceData.getUserName() + " - " + deviceData.getUserPhone());
    }


    class RecyclerViewHolder extends RecyclerView.ViewHolder {

        TextView tvName;
        TextView tvUserShare;

        RecyclerViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tvName);
            tvUserShare = view.findViewById(R.id.tvUserShare);
            // Reads the position at click time, not at creation. A recycled holder therefore opens
            // the menu for the row it currently shows.
            view.findViewById(R.id.btnMore).setOnClickListener(v -> showPopupMenu(v, getAdapterPosition()));
        }
    }


    private void showPopupMenu(View view, int pos) {
        // NO_POSITION comes back when the holder's row is being removed or not yet laid out, so
        // the click is ignored.
        if (pos == RecyclerView.NO_POSITION) return;
        PopupMenu popupMenu = new PopupMenu(context, view);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.item_device_share, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(item -> {
            final int itemID = item.getItemId();
            if (itemID == R.id.menu_cancel) {
                showPopupCancelShare(pos);
            }
            return true;
        });
        popupMenu.show();
    }

    private void showPopupCancelShare(int pos) {
        // Captures the row object when the dialog opens. The removal below searches for this
        // object rather than trusting pos, which may be stale by then.
        final DeviceShare deviceShare = deviceList.get(pos);
        // The format string takes the user name first and the device name second.
        final String msg = String.format(context.getString(R.string.user_wil_can_not_control_device), deviceShare.getUserName(), deviceShare.getName());
        new AlertDialog.Builder(context)
                .setTitle(R.string.delete_share)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, (dialog, which) -> new DeviceShareManager(context).setOnFinishChangeData((message, success) -> {
                    ViewUtil.MToast.toast(context, message);
                    if (success) {
                        // The MQTT cleanup runs only after the server confirms the delete. The
                        // message toast is shown on both success and failure.
                        DeviceManager.doDeleteOnMqtt(context, deviceShare.getTopicPub(), deviceShare.getTopicSub(), false);
                        // Removes the cancelled share where it is now, as rows may have moved since
                        // the menu opened. The list changes before notifyItemRemoved, so the item
                        // count matches.
                        int index = deviceList.indexOf(deviceShare);
                        if (index >= 0) {
                            deviceList.remove(index);
                            notifyItemRemoved(index);
                        }
                    }
                }).deleteDeviceShare(deviceShare, isShare))
                .setNegativeButton(R.string.cancel, null)
                .show();

    }

}
