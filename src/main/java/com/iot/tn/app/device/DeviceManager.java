/*
 * Sends device requests to the REST server through Retrofit and device commands over MQTT. Each
 * server method builds a form map holding the logged-in user's token and queues an asynchronous
 * call. The result reaches the caller through the callbacks inherited from BaseServerDataManager,
 * so listeners such as setOnFinishChangeDataType must be set before the call. Except for
 * requestToAPConfigDevice, each server method returns without doing anything when isLogin is
 * false, and no listener fires. Static helpers publish status and removal commands and find
 * devices in a list by topic.
 */
package com.iot.tn.app.device;

import android.app.AlertDialog;
import android.content.Context;

import com.iot.tn.R;
import com.iot.tn.app.Const;
import com.iot.tn.app.base.BaseServerDataManager;
import com.iot.tn.app.checkupdate.DeviceVersionManager;
import com.iot.tn.app.user.User;
import com.iot.tn.mqttnew.MqttManagerNew;
import com.iot.tn.rest.ApiClient;
import com.iot.tn.rest.ApiInterface;
import com.iot.tn.rest.BaseResponse;
import com.iot.tn.util.Preference;
import com.iot.tn.util.ViewUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeviceManager extends BaseServerDataManager<DeviceManager> {

    public DeviceManager(Context context) {
        super(context);
    }

    void shareDevice(Device d, String phone) {
        if (isLogin()) {
            HashMap<String, String> map = new HashMap<>();
            // requireNonNull throws if the stored user is null even though isLogin passed.
            map.put("token_id", Objects.requireNonNull(Preference.getUserLogin(context)).getToken());
            map.put("device_id", String.valueOf(d.getId()));
            map.put("phone", phone);
            // The success message is chosen before the call is queued so that the shared callback
            // can report it.
            setIdMsgSuccess(R.string.share_device_success);
            Call<BaseResponse> call = ApiClient.getClient().create(ApiInterface.class).shareDevice(map);
            call.enqueue(getCallBackBaseResponse());
        }
    }

    /**
     * The caller's map is modified in place: token_id and device_id are added, replacing any
     * values already under those keys.
     */
    public void updateInfoDevice(String idDevice, HashMap<String, String> map) {
        if (isLogin()) {
            map.put("token_id", Objects.requireNonNull(Preference.getUserLogin(context)).getToken());
            map.put("device_id", String.valueOf(idDevice));

            Call<BaseResponse> call = ApiClient.getClient().create(ApiInterface.class).updateDevice(map);
            call.enqueue(getCallBackBaseResponse());
        }
    }

    public void addDeviceToServer(List<Device> listDevice) {
        if (isLogin()) {
            HashMap<String, String> map = new HashMap<>();
            JSONArray jsonArray = new JSONArray();
            // If building a device's JSON object throws JSONException, that object is still
            // appended, with only the fields set before the error.
            for (Device d : listDevice) {
                JSONObject object = new JSONObject();
                try {
                    object.put("device_id", d.getId())
                            .put("name", d.getName())
                            .put("topicsub", d.getTopic())
                            .put("topicpub", d.getTopicPub());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonArray.put(object);
            }

            map.put("token_id", Objects.requireNonNull(Preference.getUserLogin(context)).getToken());
            // The whole array is sent as a single string field, not as separate form fields.
            map.put("listdevice", jsonArray.toString());
            setIdMsgSuccess(R.string.config_success);
            Call<BaseResponse> call = ApiClient.getClient().create(ApiInterface.class).addDeviceList(map);
            call.enqueue(getCallBackBaseResponse());
        }
    }

    public void moveDeviceToRoom(String deviceId, String roomId) {
        if (isLogin()) {
            HashMap<String, String> map = new HashMap<>();
            map.put("token_id", Objects.requireNonNull(Preference.getUserLogin(context)).getToken());
            map.put("device_id", deviceId);
            map.put("room_id", roomId);
            Call<BaseResponse> call = ApiClient.getClient().create(ApiInterface.class).moveDeviceToRoom(map);
            call.enqueue(getCallBackBaseResponse());
        }
    }

    public void deleteDeviceOnServer(Device device, boolean isShare) {
        if (isLogin()) {
            User user = Preference.getUserLogin(context);
            Call<BaseResponse> call;
            ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
            if (!isShare) {
                // Owned devices are deleted by token and id; shared devices are removed through a
                // separate endpoint that also takes the user id.
                call = apiInterface.deleteDevice(user.getToken(), String.valueOf(device.getId()));
            } else {
                call = apiInterface.deleteDeviceShare(user.getToken(), String.valueOf(device.getId()), user.getUserId());
            }
            setIdMsgSuccess(R.string.delete_success);
            call.enqueue(getCallBackBaseResponse());
        }
    }

    /**
     * No login check is made here. The raw body is read as a string and reported as success; a
     * null body raises a NullPointerException, which is caught and reported as a failure with the
     * error text.
     */
    public void requestToAPConfigDevice(String urlConfig) {
        Call<ResponseBody> call = ApiClient.getClient().create(ApiInterface.class).getbyUrl(urlConfig);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String s = Objects.requireNonNull(response.body()).string();
                    finishChangeData(s, true);
                } catch (IOException | NullPointerException e) {
                    String error = BaseResponse.getError(e);
                    finishChangeData(error, false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                String error = BaseResponse.getError(t);
                finishChangeData(error, false);
            }
        });
    }


    public void getListDevice() {
        // Returning before startLoad means a logged-out user gets neither a start nor a finish
        // callback from this method.
        if (!isLogin()) return;

        User user = Preference.getUserLogin(context);
        startLoad();
        callRetrofitByType(ApiClient.getClient().create(ApiInterface.class)
                .getDeviceList(user.getToken()));
    }

    public static void doDeleteOnMqtt(Context c, Device device, boolean isGetStatus) {
        doDeleteOnMqtt(c, device.getTopicPub(), device.getTopic(), isGetStatus);
    }

    /**
     * When requested, the command is published to the device topic before the publish topic is
     * unsubscribed.
     */
    public static void doDeleteOnMqtt(Context c, String topicPub, String topic, boolean isGetStatus) {
        if (isGetStatus) {
            MqttManagerNew.publishMessage(c, topic, Const.getMqttAction(100));
        }
        MqttManagerNew.unSubscribe(topicPub);
    }

    public static void getStatusDevice(Context context, String topic) {
        // Two actions are published in order to the device's command topic; the replies reach
        // listeners such as DeviceListFragment.onMsgFromDevice.
        MqttManagerNew.publishMessage(context, topic, Const.getMqttAction(98));
        MqttManagerNew.publishMessage(context, topic, Const.getMqttAction(97));
    }

    /*****************************check update device********************************/
    public void updateDevice(Device device) {
        // Checks run in order: a user is logged in, the device is online, and the device is not
        // shared. For non-admins the locally saved version must also exceed the device's version;
        // for example, local 5 and device 5 shows the up-to-date toast, while local 6 opens the
        // dialog. Admins skip the version check. Confirming publishes the update action and calls
        // startLoad.
        User user = Preference.getUserLogin(context);
        if (user == null) return;
        if (device.isOffLine()) {
            ViewUtil.MToast.toast(context, R.string.device_offline_error);
            return;
        }

        if (device.isShare()) {
            ViewUtil.MToast.toast(context, R.string.can_not_setting_device_share);
            return;
        }
        if (!user.isAdmin()) {
            int codeLocal = DeviceVersionManager.getVersion(context, device.getType());
            int codeInDevice = device.getVersionCode();
            if (codeLocal <= codeInDevice) {
                ViewUtil.MToast.toast(context, R.string.your_device_updated);
                return;
            }
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.update_device)
                .setIcon(R.drawable.ic_update_device)
                .setMessage(context.getString(R.string.pls_do_not_off_power_white_updat))
                .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                    MqttManagerNew.publishMessage(context, device.getTopic(), Const.getMqttAction(99));
                    startLoad();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public static int getIndexDeviceWithTopic(List<Device> list, String topic) {
        // A linear scan that returns the first device whose isMsgFromDevice accepts the topic, or
        // -1 when none does.
        for (int i = 0; i < list.size(); i++) {
            Device ex = list.get(i);
            if (ex.isMsgFromDevice(topic))
                return i;
        }
        return -1;
    }

    public static Device getDeviceWithTopic(List<Device> list, String topic) {
        int index = getIndexDeviceWithTopic(list, topic);
        // Returns null when no device matches, so callers must check the result.
        if (index < 0) return null;
        return list.get(index);
    }
}
