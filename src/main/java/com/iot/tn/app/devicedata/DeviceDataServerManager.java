/*
 * Sends device-data changes to the REST API through Retrofit and reports the outcome through
 * BaseServerDataManager's finish callbacks. Each call first checks login and then signals
 * startLoad. It reads the stored user's token and enqueues an asynchronous request. The choice
 * between the add and update endpoints rests on whether the entry already has a positive id.
 */
package com.iot.tn.app.devicedata;

import android.content.Context;

import com.iot.tn.R;
import com.iot.tn.app.base.BaseServerDataManager;
import com.iot.tn.app.user.User;
import com.iot.tn.rest.ApiClient;
import com.iot.tn.rest.ApiInterface;
import com.iot.tn.rest.BaseResponse;
import com.iot.tn.util.Preference;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeviceDataServerManager extends BaseServerDataManager<DeviceDataServerManager> {


    public DeviceDataServerManager(Context context) {
        super(context);
    }

    //adds the data on the server, or updates it when it already has an id
    public void publishToServer(final DeviceData deviceData) {
        // With no logged-in user, nothing is sent and no start or finish callback fires.
        if (!isLogin()) {
            return;
        }
        startLoad();
        User user = Preference.getUserLogin(context);
        final Map<String, String> param = new HashMap<>();
        // Throws NullPointerException if Preference holds no user, even after isLogin passed.
        param.put("token_id", Objects.requireNonNull(user).getToken());
        param.put("device_id", String.valueOf(deviceData.getDeviceId()));
        // getName() sends the placeholder label when the name is blank.
        param.put("name", deviceData.getName());
        param.put("value", deviceData.getValue());
        param.put("data_type", deviceData.getDataType());
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<AddDeviceDataResponse> call;
        // An id of 0 or less means the entry is not yet stored, so the add endpoint is used
        // without a data_id.
        if (deviceData.getId() > 0) {//update
            param.put("data_id", String.valueOf(deviceData.getId()));
            call = apiInterface.updateAlarm(param);
        } else {
            call = apiInterface.addAlarm(param);
        }
        call.enqueue(getCallBackAddDeviceData(deviceData));
    }

    private Callback<AddDeviceDataResponse> getCallBackAddDeviceData(final DeviceData deviceData) {
        return new Callback<AddDeviceDataResponse>() {
            @Override
            public void onResponse(Call<AddDeviceDataResponse> call, Response<AddDeviceDataResponse> response) {
                final String error = BaseResponse.getError(response);
                if (BaseResponse.isOK(error)) {
                    // Copies the server-assigned id onto the caller's object for a new entry. A
                    // later publishToServer on the same object then takes the update path instead
                    // of adding a duplicate.
                    if (deviceData.getId() <= 0 && response.body().getDeviceData() != null) {
                        deviceData.setId(response.body().getDeviceData().getId());
                    }
                    // The same create-success message is reported for both add and update.
                    finishChangeData(context.getString(R.string.create_alarm_success), true);
                } else {
                    finishChangeData(error, false);
                }
            }

            @Override
            public void onFailure(Call<AddDeviceDataResponse> call, Throwable t) {
                finishChangeData(BaseResponse.getError(t), false);
            }
        };
    }

    /**
     * @param deviceData data to delete on the server
     */
    public void deleteOnServer(DeviceData deviceData) {
        if (!isLogin()) {
            return;
        }
        startLoad();
        final User user = Preference.getUserLogin(context);
        // Sets the success message before enqueueing so that the shared base callback reports it
        // on success.
        setIdMsgSuccess(R.string.delete_success);
        ApiClient.getClient().create(ApiInterface.class)
                .deleteAlarm(Objects.requireNonNull(user).getToken(), deviceData.getDeviceId(), deviceData.getId())
                .enqueue(getCallBackBaseResponse());
    }

}
