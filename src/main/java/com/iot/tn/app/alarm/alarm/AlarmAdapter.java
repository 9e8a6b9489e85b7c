/*
 * Shows a device's alarms as RecyclerView rows and runs a two-step delete for them. Each row shows
 * the action name, the HH:mm time and a seven-day grid with the repeat days in bold primary
 * colour. A divider appears where the switch index changes from the row above. A menu choice first
 * asks for confirmation, then records the pending row and flag and sends the delete to the device.
 * deleteOnServer finishes the job once the device replies. indexDelete holds a single pending row,
 * so a later confirmation replaces an earlier one.
 */
package com.iot.tn.app.alarm.alarm;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.iot.tn.R;
import com.iot.tn.app.base.BaseRVAdapter;
import com.iot.tn.app.device.Device;
import com.iot.tn.app.devicedata.DeviceDataServerManager;
import com.iot.tn.util.DateConverter;
import com.iot.tn.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class AlarmAdapter extends BaseRVAdapter<AlarmAdapter.RecyclerViewHolder> {
    private List<AlarmData> list;
    private Context context;
    private ProgressDialog deleteDialog;
    /**
     * Row whose delete is waiting for the device reply; -1 means none is pending, and
     * deleteOnServer then only logs.
     */
    private int indexDelete = -1;
    /**
     * True for "delete", false for "cancel". Both send the device delete, but only true lets
     * deleteOnServer remove the row; a cancel only closes the progress dialog.
     */
    private boolean isDelete = false;

    AlarmAdapter(Context context, List<AlarmData> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.alarm_item, parent, false);
        return new RecyclerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        AlarmData data = list.get(position);
        // The divider marks a new switch group. It shows when this row's switch index differs from
        // the previous row's and never on the first row, so grouping depends on the list order.
        if (position > 0 && data.getIndexDeviceDataFromMode() != list.get(position - 1).getIndexDeviceDataFromMode()) {
            holder.viewDivider.setVisibility(View.VISIBLE);
        } else {
            holder.viewDivider.setVisibility(View.GONE);
        }

        holder.tvName.setText(data.getName(context));
        holder.tvTime.setText(DateConverter.calToText(data.getCalendar(), "HH:mm"));
        // Position of each shown day (Mon..Sun) in the 7-bit repeat string
        int[] indexDayOfWeek = new int[]{5, 4, 3, 2, 1, 0, 6};

        // Labels run from Mon to Sun, entry by entry with indexDayOfWeek.
        int[] idDayOfWeeks = new int[]{
                R.string.mon,
                R.string.tue,
                R.string.wed,
                R.string.thu,
                R.string.fri,
                R.string.sat,
                R.string.sun
        };

        List<String> l = new ArrayList<>();
        for (int i = 0; i < 7; ++i) {
            int id = idDayOfWeeks[i];
            l.add(context.getString(id));
        }

        // Pad the repeat bits to eight characters and drop the top one, leaving seven day flags.
        // Example: repeat 33 gives "100001", padded to "00100001", then "0100001", so Fri (char 1)
        // and Sun (char 6) are bold. A repeat of 128 gives "0000000", so no day is bold.
        StringBuilder sb = new StringBuilder(Integer.toBinaryString(data.getRepeat()));
        while (sb.length() < 8) {
            sb.insert(0, '0');
        }
        final String finalRepeat = sb.substring(1);

        holder.gridView.setAdapter(new ArrayAdapter<String>(context, 0, l) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // Each cell is inflated fresh and starts unstyled, so only repeat days get the
                // bold, coloured text.
                convertView = LayoutInflater.from(context).inflate(R.layout.alarm_item_day_of_week_notcheck, null);
                TextView tvName = convertView.findViewById(R.id.tvName);
                tvName.setText(l.get(position));
                if (finalRepeat.charAt(indexDayOfWeek[position]) == '1') {
                    tvName.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                    tvName.setTypeface(tvName.getTypeface(), Typeface.BOLD);
                }
                return convertView;
            }
        });
    }

    class RecyclerViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvTime;
        ImageView ivAlarm;
        GridView gridView;
        View viewDivider;

        RecyclerViewHolder(View v) {
            super(v);
            viewDivider = v.findViewById(R.id.viewDivider);
            tvName = v.findViewById(R.id.tvInfoAction);
            tvTime = v.findViewById(R.id.tvTime);
            ivAlarm = v.findViewById(R.id.ivAlarm);
            gridView = v.findViewById(R.id.grid);
            View btnMenu = v.findViewById(R.id.btnMenu);

            // Handlers read getAdapterPosition at click time rather than the bound position, so
            // they follow the row's current place after list changes.
            btnMenu.setOnClickListener(view -> showPopupMenu(view, getAdapterPosition()));

            gridView.setOnItemClickListener((parent, view, position, id) -> clickItem(getAdapterPosition()));

            v.setOnClickListener(view -> clickItem(getAdapterPosition()));
        }
    }

    private void showPopupMenu(View menuView, int position) {
        // getAdapterPosition gives NO_POSITION while the row is being removed or awaits layout
        // after a change; no menu is shown then.
        if (position == RecyclerView.NO_POSITION) return;
        PopupMenu popupMenu = new PopupMenu(context, menuView);
        popupMenu.getMenuInflater().inflate(R.menu.item_alarm, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.menu_delete) {
                deleteAlarm(position, true);
            }

            if (item.getItemId() == R.id.menu_cancel) {
                deleteAlarm(position, false);
            }
            return false;
        });
        popupMenu.show();
    }

    /**
     * Nothing changes until OK is pressed. Only then are the pending row, the flag and the
     * progress dialog set, just before the delete goes to the device; the negative button leaves
     * them untouched.
     */
    private void deleteAlarm(int position, boolean isDel) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.delete)
                .setMessage(R.string.are_you_sure_delete)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    indexDelete = position;
                    isDelete = isDel;
                    deleteDialog = new ProgressDialog(context);
                    deleteDialog.setMessage(context.getString(R.string.deleteing));
                    deleteDialog.show();
                    // The row is still in the list here; it is removed only after the server
                    // agrees, in deleteOnServer.
                    AlarmMqttManager.deleteAlarmFromDevice(context, list.get(position));
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Called when a device confirms an alarm delete. Replies for another topic are ignored and
     * leave the pending state as it is. A pending cancel ends here; only a delete goes on to the
     * server.
     */
    void deleteOnServer(String topic) {
        // The range check covers both cases: no delete pending (-1), or the list shrinking before
        // the reply arrived.
        if (indexDelete >= 0 && indexDelete < list.size()) {
            AlarmData data = list.get(indexDelete);
            if (!Device.isSameTopic(data.getTopicPub(), topic)) {
                return;
            }
            if (!isDelete) {
                indexDelete = -1;
                deleteDialog.dismiss();
                return;
            }

            // The server reply comes in a callback, so the pending row and flag are checked again
            // before the list is touched. list.remove uses indexDelete, which must still point at
            // the data read above.
            new DeviceDataServerManager(context).setOnFinishChangeData((message, hasChange) -> {
                if (indexDelete >= 0 && indexDelete < list.size() && isDelete) {
                    // The row stays when the server keeps the alarm.
                    if (hasChange) {
                        AlarmMqttManager.deleteAlarmLocal(context, data);
                        list.remove(indexDelete);
                    }
                    indexDelete = -1;
                    isDelete = false;
                    if (deleteDialog != null) {
                        deleteDialog.dismiss();
                    }
                    ViewUtil.MToast.toast(context, message);
                    // A full refresh, rather than an item removal, also rebinds the dividers,
                    // which depend on the row above.
                    notifyDataSetChanged();
                }
            }).deleteOnServer(data);
        } else {
            // Reached when no delete is pending or the index is past the list end; the reply is
            // only logged.
            Log.e("Alarm del", "indexDel:" + indexDelete);
        }
    }
}
