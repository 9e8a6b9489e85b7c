/*
 * Maps the server's add-data reply so that its "data" object is parsed by Gson into a DeviceData,
 * alongside the fields inherited from BaseResponse.
 */
package com.iot.tn.app.devicedata;

import com.google.gson.annotations.SerializedName;
import com.iot.tn.rest.BaseResponse;

public class AddDeviceDataResponse extends BaseResponse {

    @SerializedName("data")
    private DeviceData deviceData;

    public DeviceData getDeviceData() {
        return deviceData;
    }

    public AddDeviceDataResponse setDeviceData(DeviceData deviceData) {
        this.deviceData = deviceData;
        return this;
    }
}
