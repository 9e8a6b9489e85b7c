/*
 * Receives a request's outcome as a message and a success flag.
 */
package com.iot.tn.app.base.listener;

public interface OnFinishChangeData {
    void onFinish(String msg, boolean isSuccess);
}
