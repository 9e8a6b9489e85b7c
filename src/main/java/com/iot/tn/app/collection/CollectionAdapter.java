/*
 * Shows the saved collections: tapping a row opens its detail screen, and the run button starts a
 * two-step dialog. The first dialog lists the actions for confirmation. Its Run button reopens the
 * dialog in running mode, which refills the shared actionList and marks each action pending
 * through a new CollectionActionRunAdapter. All actions are then published one second later.
 * Device messages reach checkMsg from CollectionFragment and are passed to the DeviceData of those
 * same actions.
 */
package com.iot.tn.app.collection;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.iot.tn.R;
import com.iot.tn.app.devicedata.DeviceData;

import java.util.ArrayList;
import java.util.List;

public class CollectionAdapter extends RecyclerView.Adapter<CollectionAdapter.RecyclerViewHolder> {
    private Context context;
    private Fragment fragment;
    private List<MCollection> collectionList;
    /**
     * The current run dialog's adapter and checkMsg share this list. Each showPopupRun refills it
     * in place, so only the most recent dialog's actions receive messages.
     */
    private List<MCollectionAction> actionList = new ArrayList<>();

    CollectionAdapter(Context context, List<MCollection> collectionList) {
        this.context = context;
        this.collectionList = collectionList;
    }

    CollectionAdapter setFragment(Fragment fragment) {
        this.fragment = fragment;
        return this;
    }

    @Override
    public int getItemCount() {
        return collectionList.size();
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_collection, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int i) {
        MCollection m = collectionList.get(i);
        holder.tvName.setText(m.getName());
    }

    class RecyclerViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;

        RecyclerViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            itemView.findViewById(R.id.btnRun).setOnClickListener(v -> {
                int i = getAdapterPosition();
                // The first dialog only confirms; nothing is published yet. A row waiting for its
                // layout has no position and takes no tap.
                if (i != RecyclerView.NO_POSITION) showPopupRun(i, false);
            });

            itemView.setOnClickListener((v) -> {
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                MCollection m = collectionList.get(getAdapterPosition());
                Intent intent = DetailCollectionActivity.getIntentToShow(context, m);
                // Only a fragment can receive the result that makes CollectionFragment reload, so
                // without setFragment the tap does nothing.
                if (fragment != null) {
                    fragment.startActivityForResult(intent, CollectionFragment.CODE_ADD_COLLECTION);
                }
            });
        }
    }

    private void showPopupRun(int i, boolean isRun) {
        MCollection collection = collectionList.get(i);
        // A collection with no action list opens no dialog at all.
        if (collection.getActionList() == null) {
            return;
        }
        String title;

        // The list is cleared and refilled, not replaced, so checkMsg iterates the same list the
        // new adapter is built on.
        actionList.clear();
        actionList.addAll(collection.getActionList());
        CollectionActionRunAdapter adapter = new CollectionActionRunAdapter(context, 0, actionList).setRun(isRun);

        if (isRun) {
            title = context.getString(R.string.running) + ": " + collection.getName();
        } else {
            title = context.getString(R.string.run) + ": " + collection.getName();
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setAdapter(adapter, null);

        // Confirm mode offers Run or Cancel. Running mode offers Done, or Retry, which repeats the
        // run and publishes every action again.
        if (!isRun) {
            alertDialog
                    .setPositiveButton(R.string.run, (dialog, which) -> {
                        showPopupRun(i, true);
                    })
                    .setNegativeButton(R.string.cancel, null);
        } else {
            alertDialog
                    .setPositiveButton(R.string.done, null)
                    .setNegativeButton(R.string.retry, ((dialog, which) -> {
                        showPopupRun(i, true);
                    }));
        }

        alertDialog.create().show();

        // Example: for a collection of three actions, three spinners show, and after 1000 ms three
        // MQTT messages are published. The dialog is already visible by then, so status changes
        // can redraw it.
        if (isRun) {
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                handler.removeCallbacksAndMessages(null);
                adapter.run();
            }, 1000);
        }
    }

    void checkMsg(String topic, String msg) {
        // Iterates the actions of the last dialog opened; before any dialog the list is empty and
        // messages have no effect.
        for (MCollectionAction action : actionList) {
            DeviceData deviceData = action.getDeviceData();
            deviceData.checkMsg(topic, msg);
        }
    }
}
