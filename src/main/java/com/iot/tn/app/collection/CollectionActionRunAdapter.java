/*
 * Backs the list inside the run dialog, with one row per action showing its device name and a
 * status column. The constructor marks every action's DeviceData as pending and registers a status
 * listener on it. When any DeviceData in the list reports a change, the whole list is redrawn, and
 * getView shows a spinner while the action is pending and a check mark otherwise. run publishes
 * each action's value over MQTT to its DeviceData topic.
 */
package com.iot.tn.app.collection;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.iot.tn.R;
import com.iot.tn.app.devicedata.DeviceData;
import com.iot.tn.mqttnew.MqttManagerNew;

import java.util.List;

public class CollectionActionRunAdapter extends ArrayAdapter<MCollectionAction> {
    private List<MCollectionAction> actionList;
    private Context context;
    private boolean isRun = false;

    CollectionActionRunAdapter(Context context, int resource, List<MCollectionAction> objects) {
        super(context, resource, objects);
        this.actionList = objects;
        this.context = context;
        for (MCollectionAction action : objects) {
            // onStatusChange is already set here because field initializers run before the
            // constructor body, even though the field is declared below.
            action.getDeviceData().setOnStatusChange(onStatusChange).setPending(true);
        }
    }

    public CollectionActionRunAdapter setRun(boolean run) {
        isRun = run;
        return this;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call, so no view state carries over between positions.
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_collection_action_run, null);
        TextView tvName = itemView.findViewById(R.id.tvName);
        TextView tvTitle = itemView.findViewById(R.id.tvTitle);
        ProgressBar progressBar = itemView.findViewById(R.id.progress);
        AppCompatImageView ivDone = itemView.findViewById(R.id.ivDone);
        MCollectionAction action = actionList.get(position);
        tvName.setText(action.getNameAction());
        tvTitle.setText(action.getDevice().getName());

        // The status column is hidden in the confirm dialog and shown only once the collection is
        // running.
        itemView.findViewById(R.id.layoutStatus).setVisibility(isRun ? View.VISIBLE : View.GONE);
        boolean isPending = action.getDeviceData().isPending();
        progressBar.setVisibility(isPending ? View.VISIBLE : View.GONE);
        ivDone.setVisibility(isPending ? View.GONE : View.VISIBLE);

        return itemView;
    }

    private DeviceData.OnStatusChange onStatusChange = new DeviceData.OnStatusChange() {
        @Override
        public void onChange(int id, String data) {
            updateStatus(id);
        }
    };

    private void updateStatus(int id) {
        for (MCollectionAction action : actionList) {
            if (action.getDeviceData().getId() == id) {
                // One full redraw covers every matching row, so the loop stops at the first hit.
                notifyDataSetChanged();
                break;
            }
        }
    }

    public void run() {
        for (MCollectionAction m : actionList) {
            MqttManagerNew.publishMessage(context, m.getDeviceData().getTopic(), m.getValue());
        }
    }
}
