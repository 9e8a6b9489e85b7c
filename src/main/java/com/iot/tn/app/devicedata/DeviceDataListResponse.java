/*
 * Maps a reply whose "data" array Gson parses into a list of DeviceData, alongside the fields
 * inherited from BaseResponse.
 */
package com.iot.tn.app.devicedata;

import com.google.gson.annotations.SerializedName;
import com.iot.tn.rest.BaseResponse;

import java.util.List;

public class DeviceDataListResponse extends BaseResponse {
    @SerializedName("data")
    private List<DeviceData> deviceDataList;

    public List<DeviceData> getDeviceDataList() {
        return deviceDataList;
    }

    public DeviceDataListResponse setDeviceDataList(List<DeviceData> deviceDataList) {
        this.deviceDataList = deviceDataList;
        return this;
    }
}
