/*
 * Calls the REST API for device sharing: it lists shared and received devices and deletes one
 * share. The list calls signal startLoad and pass typed results to OnFinishChangeDataType through
 * callRetrofitByType. The delete call uses the shared base-response callback with a delete-success
 * message.
 */
package com.iot.tn.app.deviceshare;

import android.content.Context;

import com.iot.tn.R;
import com.iot.tn.app.base.BaseServerDataManager;
import com.iot.tn.app.user.User;
import com.iot.tn.rest.ApiClient;
import com.iot.tn.rest.ApiInterface;
import com.iot.tn.util.Preference;

public class DeviceShareManager extends BaseServerDataManager<DeviceShareManager> {


    public DeviceShareManager(Context context) {
        super(context);
    }

    public void getDeviceShare() {
        // With no logged-in user, it returns without firing any callback.
        if (!isLogin()) return;
        User user = Preference.getUserLogin(context);
        String token = user.getToken();
        startLoad();
        callRetrofitByType(ApiClient.getClient().create(ApiInterface.class)
                .getDeviceShare(token));
    }


    public void getDeviceReceive() {
        if (!isLogin()) return;
        User user = Preference.getUserLogin(context);
        String token = user.getToken();
        startLoad();
        callRetrofitByType(ApiClient.getClient().create(ApiInterface.class)
                .getDeviceReceive(token));
    }

    /**
     * Does not call startLoad, so no start callback fires for a delete. The third argument is the
     * recipient's id when the owner cancels and the logged-in user's id when a recipient cancels.
     */
    void deleteDeviceShare(DeviceShare deviceShare,boolean isShare) {
        if (!isLogin()) return;
        final User user = Preference.getUserLogin(context);
        setIdMsgSuccess(R.string.delete_success);
        ApiClient.getClient().create(ApiInterface.class)
                .deleteDeviceShare(user.getToken(), deviceShare.getId(),
                        isShare ? deviceShare.getUserId() : user.getUserId())
                .enqueue(getCallBackBaseResponse());
    }
}
