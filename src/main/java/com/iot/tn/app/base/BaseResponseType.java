/*
 * Adds a typed "data" payload to BaseResponse, so Gson can parse responses whose data differs per
 * call.
 */
package com.iot.tn.app.base;

import com.google.gson.annotations.SerializedName;
import com.iot.tn.rest.BaseResponse;

public class BaseResponseType<T> extends BaseResponse {

    @SerializedName("data")
    private T data;

    public T getData() {
        return data;
    }

    public BaseResponseType<T> setData(T data) {
        this.data = data;
        return this;
    }
}
