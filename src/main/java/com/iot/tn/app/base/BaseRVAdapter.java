package com.iot.tn.app.base;

import android.support.v7.widget.RecyclerView;

import com.iot.tn.app.base.listener.OnItemRVClick;
import com.iot.tn.app.base.listener.OnItemRVClickTag;

public abstract class BaseRVAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private OnItemRVClick onItemClickListener;
    private OnItemRVClickTag onItemRVClickTag;

    /**
     * The cast is unchecked. The caller's target type must match the actual adapter class, or the
     * assignment throws ClassCastException.
     */
    public <T extends BaseRVAdapter> T setOnItemClickListener(OnItemRVClick onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return (T) this;
    }


    /**
     * Clicks are ignored until a listener is set, and on a row that has no position while its
     * layout is pending. The same applies to the tag variant.
     */
    protected void clickItem(int position) {
        if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
            onItemClickListener.onItemClick(position);
        }
    }

    public <T extends BaseRVAdapter> T setOnItemRVClickTag(OnItemRVClickTag onItemClickTop) {
        this.onItemRVClickTag = onItemClickTop;
        return (T) this;
    }


    protected void clickItemWithTag(int position, String tag) {
        if (onItemRVClickTag != null && position != RecyclerView.NO_POSITION) {
            onItemRVClickTag.onItemClick(position, tag);
        }
    }

}
