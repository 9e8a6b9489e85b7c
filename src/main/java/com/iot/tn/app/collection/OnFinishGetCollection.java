/*
 * Callback that receives a fetched collection list, a message and a success flag.
 */
package com.iot.tn.app.collection;

import java.util.List;

public interface OnFinishGetCollection {
    void onFinish(List<MCollection> list, String s, boolean isSuccess);
}
