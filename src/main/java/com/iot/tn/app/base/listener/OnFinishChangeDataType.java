/*
 * Like OnFinishChangeData, but also carries the typed data, or null.
 */
package com.iot.tn.app.base.listener;

public interface OnFinishChangeDataType<T> {
    public void onFinish(T data,String msg, boolean isSuccess);
}
