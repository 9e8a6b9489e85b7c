/*
 * Signals that loading has begun; BaseServerDataManager.startLoad invokes it.
 */
package com.iot.tn.app.base.listener;

public interface OnStartLoadData {
    void onStart();
}
