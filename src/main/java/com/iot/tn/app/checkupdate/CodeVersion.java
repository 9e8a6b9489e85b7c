/*
 * A Gson model of one JSON entry with the keys device_type, version_code and requite_update. Keys
 * absent from the JSON leave null, 0 and false.
 */
package com.iot.tn.app.checkupdate;

import com.google.gson.annotations.SerializedName;

/**
 * The newest firmware of one device type.
 */
public class CodeVersion {
    @SerializedName("device_type")
    private String deviceType;
    @SerializedName("version_code")
    private int versionCode;
    @SerializedName("requite_update")
    private boolean requiteUpdate;

    public String getDeviceType() {
        return deviceType;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public boolean isRequiteUpdate() {
        return requiteUpdate;
    }
}
