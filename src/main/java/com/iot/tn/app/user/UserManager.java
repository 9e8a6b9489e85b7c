/*
 * Wraps the account calls to the server and the local input checks used by the user screens. Each
 * network method calls startLoad, hashes any password with MD5 before sending, and hands the
 * Retrofit call to callRetrofitByType from BaseServerDataManager. login, register and profile
 * first install a callback that saves the returned User to Preference and then reports through
 * finishChangeData, which reaches the screens' setOnFinishChangeData listeners. Static helpers
 * read the saved user to supply the MQTT host, port, credentials and client id. Callers chain
 * their listener setters before calling the request method.
 */
package com.iot.tn.app.user;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.iot.tn.R;
import com.iot.tn.app.base.BaseServerDataManager;
import com.iot.tn.app.base.listener.OnFinishChangeDataType;
import com.iot.tn.rest.ApiClient;
import com.iot.tn.rest.ApiInterface;
import com.iot.tn.util.AlgorithmUtil;
import com.iot.tn.util.Preference;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.eclipse.paho.client.mqttv3.MqttClient;

public class UserManager extends BaseServerDataManager<UserManager> {

    public UserManager(Context context) {
        super(context);
    }

    /**
     * Only presence and length are checked. A null or empty phone gives the enter-phone message.
     * Nine characters or fewer gives phone_not_true, so "091234567" (9 characters) fails and a
     * 10-character value passes.
     */
    public String checkPhone(String phone) {
        String msg="";
        if (TextUtils.isEmpty(phone)) {
            msg = context.getString(R.string.pls_enter_phone);
        } else if (phone.length() <= 9) {
            msg = context.getString(R.string.phone_not_true);
        }
        return msg;
    }

    /**
     * Later checks overwrite earlier ones, so when both fields are empty the enter-password
     * message wins. Equality is compared only when both fields are non-empty.
     */
    public String checkPass(String pass, String rePass) {
        String msg = "";
        if (TextUtils.isEmpty(rePass)) {
            msg = context.getString(R.string.pls_enter_repass);
        }
        if (TextUtils.isEmpty(pass)) {
            msg = context.getString(R.string.pls_enter_pass);
        }

        if(!TextUtils.isEmpty(rePass) && !TextUtils.isEmpty(pass)) {
            if (!pass.equals(rePass)) {
                msg = context.getString(R.string.pass_not_match);
            }
        }
        return msg;
    }

    /**
     * A phone error takes precedence. The passwords are checked only when the phone check passes.
     */
    public String checkInfoUser(String phone, String pass, String rePass) {
        String msg = checkPhone(phone);
        if (TextUtils.isEmpty(msg)) {
            msg = checkPass(pass, rePass);
        }
        return msg;
    }

    public void logout() {
        // Storing null removes the saved login, which the static helpers below then treat as
        // logged out.
        Preference.saveUserLogin(context, null);
    }

    public void login(String phone, String pass) {
        startLoad();
        // The server receives only the digest. Every path that sends a password (register, reset,
        // change) applies the same hashing, so their values match.
        pass = AlgorithmUtil.getMD5EncryptedString(pass);
        setupUserCallBack(null);
        callRetrofitByType(ApiClient.getClient().create(ApiInterface.class).login(phone, pass));
    }

    public void resetPassWhenForgot(String phone, String pass) {
        startLoad();
        pass = AlgorithmUtil.getMD5EncryptedString(pass);
        // Unlike login and register, no user-saving callback is installed here or in changePass,
        // so the stored user is not replaced.
        callRetrofitByType(ApiClient.getClient().create(ApiInterface.class).resetPassWhenForgot(phone, pass));
    }

    public void changePass(String token, String oldPass, String newPass) {
        startLoad();
        oldPass = AlgorithmUtil.getMD5EncryptedString(oldPass);
        newPass = AlgorithmUtil.getMD5EncryptedString(newPass);
        callRetrofitByType(ApiClient.getClient().create(ApiInterface.class).changePass(token, oldPass, newPass));
    }

    public void register(String phone, String pass) {
        startLoad();
        pass = AlgorithmUtil.getMD5EncryptedString(pass);
        setupUserCallBack(null);
        callRetrofitByType(ApiClient.getClient().create(ApiInterface.class).register(phone, pass));
    }

    public void profile() {
        // Does nothing when not logged in: there is no startLoad and no listener call.
        if (isLogin()) {
            startLoad();
            User user = Preference.getUserLogin(context);
            setupUserCallBack(null);
            // Authenticates with the token of the cached user.
            callRetrofitByType(ApiClient.getClient().create(ApiInterface.class).profile(user.getToken()));
        }
    }

    public void displayAvatar(ImageView ivAvatar, String url) {
        // The default size is 96 by 96 pixels.
        displayAvatar(ivAvatar, url, 96, 96);
    }

    public void displayAvatar(ImageView ivAvatar, String url, int width, int height) {
        // The launcher icon is shown while loading and on failure. centerCrop works on the size
        // set by resize.
        Picasso.get().load(url).
                placeholder(R.mipmap.ic_launcher).
                error(R.mipmap.ic_launcher).
                resize(width, height).
                centerCrop().
                into(ivAvatar);
    }

    private void setupUserCallBack(final String token) {
        // When the response succeeds, the user is saved before listeners are told. A non-empty
        // token is copied in only when the returned user has none. With null, as passed at every
        // call in this class, the user is saved exactly as received.
        setOnFinishChangeDataType((OnFinishChangeDataType<User>) (user, message, isSuccess) -> {
            if (isSuccess) {
                if (!TextUtils.isEmpty(token)) {
                    if (TextUtils.isEmpty(user.getToken())) {
                        user.setToken(token);
                    }
                }
                Preference.saveUserLogin(context, user);
            }
            finishChangeData(message, isSuccess);
        });
    }

    public void updateProfile(String image, User user) {
        Map<String, RequestBody> map = new HashMap<>();
        // Each text field is sent as its own text/plain part, named as the server expects.
        map.put("token_id", toRequestBody(user.getToken()));
        map.put("name", toRequestBody(user.getName()));
        map.put("phone", toRequestBody(user.getPhone()));

        startLoad();
        MultipartBody.Part body;
        // With no image path the avatar part is null, and only the text fields are sent.
        if (!TextUtils.isEmpty(image)) {
            File file = new File(image);
            RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), file);
            body = MultipartBody.Part.createFormData("avatar", file.getName(), requestFile);
        } else {
            body = null;
        }
        Log.e("upload", "Uploading...");
        ApiClient.getClient().create(ApiInterface.class).updateProfile(body, map).
                enqueue(getCallBackBaseResponse());
    }

    public static RequestBody toRequestBody(String text) {
        return RequestBody.create(MediaType.parse("text/plain"), text);
    }

    /**
     * Returns "" when no user is saved; otherwise it returns the host part of the user's domain.
     */
    public static String getServerOfUser(Context context) {
        User user = Preference.getUserLogin(context);
        if (user == null) {
            return "";
        }
        return user.getServer();
    }

    /**
     * Returns 0 when no user is saved or when the port cannot be parsed.
     */
    public static int getPortOfUser(Context context) {
        User user = Preference.getUserLogin(context);
        if (user == null) {
            return 0;
        }
        return user.getPort();
    }

    /**
     * A type of 0 selects the username; any other value selects the password. Both return "" when
     * nobody is logged in.
     */
    public static String getMqttAccess(Context context, int type) {
        User user = Preference.getUserLogin(context);
        if (user != null) {
            if (type == 0) {
                return user.getUserMqttAccess();
            }
            return user.getPassMqttAccess();
        }
        return "";
    }

    public static String getClientId(Context context) {
        User user = Preference.getUserLogin(context);
        // The id is prefixed with "android_<userId>_" when a user is saved, or "android"
        // otherwise, followed by the id from Paho's generateClientId.
        String client = user != null ? "android_" + user.getUserId() + "_" : "android";
        return client + MqttClient.generateClientId();
    }
}
