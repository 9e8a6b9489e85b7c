/*
 * Lists the actions of a collection being edited, showing each action's device name and action
 * name. Each row's more button opens a popup whose delete entry removes that action and redraws
 * the rows. The action is removed from the list passed to the constructor, which is the caller's
 * own list.
 */
package com.iot.tn.app.collection;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.iot.tn.R;

import java.util.List;

public class CollectionActionAdapter extends RecyclerView.Adapter<CollectionActionAdapter.RecyclerViewHolder> {
    private Context context;
    private List<MCollectionAction> actionList;

    CollectionActionAdapter(Context context, List<MCollectionAction> actionList) {
        this.context = context;
        this.actionList = actionList;
    }

    @Override
    public int getItemCount() {
        return actionList.size();
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_collection_action, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int i) {
        MCollectionAction m = actionList.get(i);
        holder.tvDeviceName.setText(m.getDevice().getName());
        holder.tvActionName.setText(m.getNameAction());
    }

    private void showPopupMenu(View v, int i) {
        // getAdapterPosition returns NO_POSITION (-1) while a row is being laid out or removed, so
        // such taps are dropped here.
        if (i < 0 || i >= actionList.size()) {
            return;
        }
        MCollectionAction action = actionList.get(i);

        PopupMenu popupMenu = new PopupMenu(context, v);
        popupMenu.getMenuInflater().inflate(R.menu.item_collection_action, popupMenu.getMenu());
        // The action object is captured rather than the index, so the delete targets the item the
        // menu was opened for.
        popupMenu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.menu_delete) {
                deleteAction(action);
            }
            return true;
        });
        popupMenu.show();
    }

    private void deleteAction(MCollectionAction action) {
        // Removes the first element equal to the action; the full redraw refreshes every row's
        // position.
        actionList.remove(action);
        notifyDataSetChanged();
    }

    class RecyclerViewHolder extends RecyclerView.ViewHolder {
        TextView tvDeviceName, tvActionName;

        RecyclerViewHolder(View itemView) {
            super(itemView);
            tvActionName = itemView.findViewById(R.id.tvName);
            tvDeviceName = itemView.findViewById(R.id.tvTitle);
            // The position is read at tap time, not bind time, so it stays correct after deletions
            // shift the rows.
            itemView.findViewById(R.id.btnMore).setOnClickListener(v -> {
                showPopupMenu(v, getAdapterPosition());
            });

            itemView.setOnClickListener((v) -> {

            });
        }
    }
}
