/*
 * Single-method callback that passes one string of data onward.
 */
package com.iot.tn.app.base.listener;

public interface FragmentCallBack {
    public void onDataSent(String data);
}
