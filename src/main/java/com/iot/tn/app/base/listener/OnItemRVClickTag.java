/*
 * Reports a row tap with its position plus a string tag.
 */
package com.iot.tn.app.base.listener;

public interface OnItemRVClickTag {
    void onItemClick(int position, String tag);
}
