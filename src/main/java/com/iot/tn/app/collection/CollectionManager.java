/*
 * Sends the logged-in user's collection requests to the server: fetching the list, saving one
 * collection and deleting one. Each request method first checks the login state. Without a login
 * it shows a toast and returns before startLoad, so no request is made. Otherwise it calls
 * startLoad, reads the user's token from Preference, builds the Retrofit call through
 * ApiInterface, and hands the call to the inherited base-class handling. Saving first flattens the
 * collection's actions into a JSON array string, and then chooses between update and add by the
 * collection's id.
 */
package com.iot.tn.app.collection;

import android.content.Context;
import android.util.Log;

import com.iot.tn.R;
import com.iot.tn.app.base.BaseServerDataManager;
import com.iot.tn.app.user.User;
import com.iot.tn.rest.ApiClient;
import com.iot.tn.rest.ApiInterface;
import com.iot.tn.util.Preference;
import com.iot.tn.util.ViewUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionManager extends BaseServerDataManager<CollectionManager> {

    public CollectionManager(Context context) {
        super(context);
    }

    //get collection of user
    void getCollectionList() {
        // This guard runs before startLoad, so a caller's start-load callback is not reached when
        // nobody is logged in.
        if (!Preference.isLogin(context)) {
            ViewUtil.MToast.toast(context, R.string.pls_login);
            return;
        }

        startLoad();
        User user = Preference.getUserLogin(context);
        callRetrofitByType(ApiClient.getClient().create(ApiInterface.class)
                .getCollectionList(user.getToken()));
    }

    //add collection to server
    //collection has id >0 is updating, the  id <= 0 is adding
    void createCollection(MCollection collection) {
        if (!Preference.isLogin(context)) {
            ViewUtil.MToast.toast(context, R.string.pls_login);
            return;
        }

        startLoad();
        User user = Preference.getUserLogin(context);
        //convert actions to json array
        JSONArray jsonArray = new JSONArray();
        // The collection's action list must not be null here; the activity always sets one before
        // calling.
        for (MCollectionAction action : collection.getActionList()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject
                        .put("device_id", action.getDevice().getId())
                        .put("device_data_id", action.getDeviceData().getId())
                        .put("value", action.getValue());
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                Log.e("CollectionManager", "error add json", e);
            }
        }
        // For example, one action with device id 3 and data id 7 gives an array holding one object
        // with device_id 3, device_data_id 7 and that action's value.
        String data = jsonArray.toString();

        // An id above 0 sends an update carrying that id; a new MCollection keeps the default id 0
        // and is added instead.
        ApiInterface api = ApiClient.getClient().create(ApiInterface.class);
        (collection.getId() > 0
                ? api.updateCollection(user.getToken(), collection.getName(), data, collection.getId())
                : api.addCollection(user.getToken(), collection.getName(), data))
                .enqueue(getCallBackBaseResponse());
    }

    /**
     * The id is passed to the server as given, without any check on its value.
     */
    void deleteCollection(int id) {
        if (!Preference.isLogin(context)) {
            ViewUtil.MToast.toast(context, R.string.pls_login);
            return;
        }

        startLoad();
        User user = Preference.getUserLogin(context);
        ApiClient.getClient().create(ApiInterface.class)
                .deleteCollection(user.getToken(), id)
                .enqueue(getCallBackBaseResponse());
    }
}
