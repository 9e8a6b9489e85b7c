/*
 * Fetches firmware version codes per device type from the server and caches them as JSON in
 * preferences. getVersionCodeFW delivers the fetched data only through the OnFinishChangeDataType
 * listener and does not save it. saveDeviceCodeVersion writes the cache, and the static getters
 * read it back to look up a version by device type.
 */
package com.iot.tn.app.checkupdate;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.iot.tn.app.base.BaseServerDataManager;
import com.iot.tn.app.user.User;
import com.iot.tn.rest.ApiClient;
import com.iot.tn.rest.ApiInterface;
import com.iot.tn.util.Preference;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DeviceVersionManager extends BaseServerDataManager<DeviceVersionManager> {

    public DeviceVersionManager(Context context) {
        super(context);
    }

    public void getVersionCodeFW() {
        if (isLogin()) {
            User user = Preference.getUserLogin(context);
            callRetrofitByType(ApiClient.getClient().create(ApiInterface.class).getCodeUpdate(user.getToken()));
        }
    }

    public static void saveDeviceCodeVersion(Context context, List<CodeVersion> versionList) {
        Preference.save(context, Preference.Key.CODE_UPDATE_DEVICE, new Gson().toJson(versionList));
    }

    public static List<CodeVersion> getDeviceCodeVersionList(Context context) {
        String json = Preference.get(context).getString(Preference.Key.CODE_UPDATE_DEVICE, "");
        Type type = new TypeToken<List<CodeVersion>>() {
        }.getType();
        // With nothing saved, the stored string is empty and Gson returns null, so an empty list
        // is returned instead.
        List<CodeVersion> list = new Gson().fromJson(json, type);
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    public static CodeVersion getDeviceCodeVersion(Context context, String deviceType) {
        List<CodeVersion> codeVersionList;
        codeVersionList = getDeviceCodeVersionList(context);
        for (CodeVersion m : codeVersionList) {
            // The match ignores case and the first hit wins; deviceType must not be null.
            if (deviceType.equalsIgnoreCase(m.getDeviceType())) {
                return m;
            }
        }
        // An unknown type yields a fresh CodeVersion, so getVersion returns that object's default
        // code instead of failing.
        return new CodeVersion();
    }

    public static int getVersion(Context context, String deviceType) {
        return getDeviceCodeVersion(context, deviceType).getVersionCode();
    }
}
