/*
 * RecyclerView adapter for loop timers. Each row shows the switch name, the on and off durations
 * and the start time, and has a menu with a delete item. Deletion has two steps. Confirming sends
 * a delete command to the device over MQTT and records the row in indexDelete. Later,
 * deleteOnServer, called with the reply topic, deletes the record on the server. On success it
 * then deletes the local copy and the row. indexDelete carries the pending row between these
 * steps.
 */
package com.iot.tn.app.alarm.loop;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.iot.tn.R;
import com.iot.tn.app.base.BaseRVAdapter;
import com.iot.tn.app.device.Device;
import com.iot.tn.app.devicedata.DeviceDataServerManager;
import com.iot.tn.util.DateConverter;
import com.iot.tn.util.ViewUtil;

import java.util.List;

public class AlarmLoopAdapter extends BaseRVAdapter<AlarmLoopAdapter.RecyclerViewHolder> {
    private Context context;
    /**
     * List owned by the fragment, which refills it in place and notifies this adapter.
     */
    private List<AlarmLoopData> list;
    private ProgressDialog deleteDialog;
    /**
     * Row whose device delete is pending; -1 means none.
     */
    private int indexDelete = -1;

    AlarmLoopAdapter(Context context, List<AlarmLoopData> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.alarm_loop_item, parent, false);
        return new RecyclerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        AlarmLoopData loopData = list.get(position);
        holder.tvSwitchName.setText(loopData.getName());
        holder.tvTimeCycle.setText(getStringContent(loopData));
        holder.tvTimeStart.setText(DateConverter.calToText(loopData.getTimeStart(), "dd/MM/yyyy HH:mm:ss"));
    }

    private String getStringContent(AlarmLoopData loopData) {
        int[] timeOn = loopData.getTimeOn();
        int[] timeOff = loopData.getTimeOff();

        String on = context.getString(R.string.time_do_on) + ": " + getTimeString(timeOn);
        String off = context.getString(R.string.time_do_off) + ": " + getTimeString(timeOff);
        return on + "\n" + off;
    }

    private String getTimeString(int[] time) {
        // Seconds always appear, and minutes or hours are prefixed only when nonzero. For example,
        // {1,0,5} gives hours and seconds with no minutes part.
        String txt = time[2] + " " + context.getString(R.string.second);
        if (time[1] > 0) txt = time[1] + " " + context.getString(R.string.minute) + ", " + txt;
        if (time[0] > 0) txt = time[0] + " " + context.getString(R.string.hour) + ", " + txt;
        return txt;
    }

    class RecyclerViewHolder extends RecyclerView.ViewHolder {
        TextView tvTime, tvSwitchName, tvTimeCycle, tvTimeStart;

        RecyclerViewHolder(View v) {
            super(v);
            tvTime = v.findViewById(R.id.tvTime);
            tvSwitchName = v.findViewById(R.id.tvSwitchName);
            tvTimeCycle = v.findViewById(R.id.tvTimeCycle);
            tvTimeStart = v.findViewById(R.id.tvTimeStart);

            v.setOnClickListener(view -> clickItem(getAdapterPosition()));
            v.findViewById(R.id.btnMore).setOnClickListener(view -> showPopupMenu(view, getAdapterPosition()));
        }
    }

    private void showPopupMenu(View v, int position) {
        // getAdapterPosition returns NO_POSITION while a row is being removed or re-laid out.
        if (position == RecyclerView.NO_POSITION) return;
        PopupMenu popup = new PopupMenu(context, v);
        popup.getMenuInflater().inflate(R.menu.item_alarm_loop, popup.getMenu());

        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.menu_delete) deleteAlarm(position);
            return false;
        });
        popup.show();
    }

    private void deleteAlarm(int position) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.delete)
                .setMessage(R.string.are_you_sure_delete)
                .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                    // Records the row so the later device reply can be matched to it.
                    indexDelete = position;
                    deleteDialog = new ProgressDialog(context);
                    deleteDialog.setMessage(context.getString(R.string.deleteing));
                    deleteDialog.show();
                    // Only the device command is sent here; the server and local deletes wait for
                    // deleteOnServer.
                    LoopManager.MqttDevice.deleteAlarmFromDevice(context, list.get(position));
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    void deleteOnServer(String topicPub) {
        // Bounds are checked because the list may change while the device reply is awaited.
        if (indexDelete >= 0 && indexDelete < list.size()) {
            AlarmLoopData alarmData = list.get(indexDelete);
            // A reply for another topic is ignored, and the pending index stays set.
            if (!Device.isSameTopic(alarmData.getTopicPub(), topicPub)) return;

            // The callback deletes the local copy and removes the row only when the server
            // deleted it, then shows the message.
            new DeviceDataServerManager(context).setOnFinishChangeData((msg, success) -> {
                if (success) LoopManager.Local.deleteAlarmLocal(context, alarmData);
                // Bounds are checked again because the callback runs after the server call.
                if (success && indexDelete >= 0 && indexDelete < list.size()) list.remove(indexDelete);
                // Cleared whether or not the delete succeeded, so a new delete can start.
                indexDelete = -1;
                if (deleteDialog != null) deleteDialog.dismiss();
                ViewUtil.MToast.toast(context, msg);
                notifyDataSetChanged();
            }).deleteOnServer(alarmData);
        } else Log.e("Alarm del", "indexDel:" + indexDelete);
    }
}
