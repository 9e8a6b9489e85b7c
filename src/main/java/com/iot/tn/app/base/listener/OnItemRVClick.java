/*
 * Reports a tap on a list row by its adapter position.
 */
package com.iot.tn.app.base.listener;

public interface OnItemRVClick {
    public void onItemClick(int position);
}
