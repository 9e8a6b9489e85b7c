/*
 * Runs a sticky Android service that holds one static Paho MqttAndroidClient, obtained through a
 * PahoMqttClient wrapper. Every arriving message is rebroadcast within the app package as an
 * MQTT_ACTION intent. onStartCommand creates the wrapper and then the client, whose callback is
 * also kept in a static field. setClient closes any earlier client and hands that callback to each
 * new one, so message delivery survives client replacement. Static getClient lets other code fetch
 * a client and rebuilds it when it is not connected. When debugging is enabled, ON/OFF switch
 * messages are also appended to a per-day log in preferences.
 */
package com.iot.tn.mqtt;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.iot.tn.R;
import com.iot.tn.app.Const;
import com.iot.tn.app.MainActivity;
import com.iot.tn.app.base.App;
import com.iot.tn.app.device.Device;
import com.iot.tn.app.device.DeviceManager;
import com.iot.tn.app.devicedata.DeviceData;
import com.iot.tn.app.user.UserManager;
import com.iot.tn.util.DateConverter;
import com.iot.tn.util.Preference;
import com.splunk.mint.Mint;

import java.util.Calendar;
import java.util.Random;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttMessageServiceInit extends Service {
    private static final String TAG = "MqttMessageService";
    /**
     * Shared by the service instance and the static callers; it is replaced only through
     * setClient.
     */
    private static MqttAndroidClient client;
    /**
     * The service's callback, handed on to each client that replaces the one it was set on.
     */
    private static MqttCallbackExtended callback;

    /**
     * saveLogIfNeed writes logs only when this flag and the DEBUG preference are both true.
     */
    public static boolean isDebugLog = true;
    /**
     * Created lazily, either by getPahoMqttClient or by onStartCommand.
     */
    private static PahoMqttClient pahoMqttClient;

    public static PahoMqttClient getPahoMqttClient() {
        if (pahoMqttClient == null) {
            pahoMqttClient = new PahoMqttClient();
        }

        return pahoMqttClient;
    }

    public static MqttAndroidClient getClient() {
        if (client == null || !client.isConnected()) {
            Log.e("App", "client null or not connect, try again");
            // Reads the field directly instead of calling getPahoMqttClient, so the wrapper must
            // already exist. Each call made while disconnected builds a fresh client and closes
            // the previous one.
            setClient(pahoMqttClient.getMqttClient(App.getContext(), Const.getMqttBrokerUrl(App.getContext()), UserManager.getClientId(App.getContext())));
        }
        return client;
    }

    /**
     * Closes the client being replaced, so it stops reconnecting beside the new one, and gives the
     * new one the service's callback.
     */
    private static void setClient(MqttAndroidClient newClient) {
        if (client != null) {
            client.unregisterResources();
            client.close();
        }
        client = newClient;
        // The callback stays null until createClient has run, so a client built before then gets
        // no callback here.
        if (callback != null) client.setCallback(callback);
    }

    /**
     * Unlike getClient, this only reports the current state and never builds a client.
     */
    public static boolean isConnected() {
        return client != null && client.isConnected();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");
        // The wrapper has to exist first, because createClient obtains its client through
        // getClientFromPaho.
        if (pahoMqttClient == null) {
            createPahoClient();
        }
        if (client == null || !client.isConnected()) {
            createClient();
        }
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent; that is harmless because the intent is never read.
        return START_STICKY;
    }

    private void createPahoClient() {
        pahoMqttClient = new PahoMqttClient();
    }

    private void getClientFromPaho() {
        setClient(pahoMqttClient.getMqttClient(getApplicationContext(), Const.getMqttBrokerUrl(getApplicationContext()), UserManager.getClientId(getApplicationContext())));
    }

    private void createClient() {
        getClientFromPaho();
        // The callback is stored in the static field inside the argument itself, so later
        // setClient calls reuse it. Each createClient call builds a new callback that replaces the
        // stored one.
        client.setCallback(callback = new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean b, String s) {
                Log.e("connectComplete", b + "/" + s);
                // Paho calls connectComplete for the first connection and for reconnects alike, so
                // listeners are notified each time.
                notifyMqttConnected();
            }

            @Override
            public void connectionLost(Throwable throwable) {
                if (throwable != null) {
                    Log.e(TAG, "connectionLost " + throwable.getMessage());
                    Exception mintException = new Exception(throwable);
                    Mint.logException("connectionLost", "no", mintException);
                } else Log.e(TAG, "connectionLost throwable null");
                // Replaces the static client with a fresh one from the wrapper, which keeps this
                // callback.
                getClientFromPaho();
            }

            @Override
            public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
                // The payload bytes are decoded with the platform default charset.
                String message = new String(mqttMessage.getPayload());
                setMessageNotification(topic, message);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                Log.e(TAG, "deliveryComplete");
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    /**
     * Gửi dữ liệu về app
     */
    private void setMessageNotification(String topic, String msg) {
        // The log is written before the broadcast goes out, so it records messages even when no
        // receiver is registered.
        saveLogIfNeed(getApplicationContext(), topic, msg);
        Log.e("MqttMessageServiceInit", msg + " from " + topic);
        Intent intent = new Intent();
        // setPackage limits delivery to this app, and FLAG_INCLUDE_STOPPED_PACKAGES lets the
        // intent reach it even while it is in the stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction("MQTT_ACTION");
        intent.setPackage(getPackageName());
        intent.putExtra("TOPIC", topic);
        intent.putExtra("MESSAGE", msg);
        sendBroadcast(intent);
    }

    private void notifyMqttConnected() {
        Intent intent = new Intent();
        intent.setAction("MQTT_CONNECTED");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Static so code outside the service can report connection progress; MqttMessageReceiver reads
     * the text back and passes it to onMqttConnecting.
     */
    public static void notifyMqttConnecting(Context context, String str) {
        Intent intent = new Intent("MQTT_CONNECTING");
        intent.putExtra("KEY_MWTT_CONNECTING_MESSAGE", str);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static void saveLogIfNeed(Context context, String topic, String message) {
        if (!isDebugLog) {
            return;
        }
        if (!Preference.get(context).getBoolean(Preference.Key.DEBUG, false)) {
            return;
        }
        Device device = DeviceManager.getDeviceWithTopic(Preference.getDeviceList(context), topic);
        try {
            JSONObject jsonObject = new JSONObject(message);
            if (jsonObject.has("mqtt")) {
                // Odd values mean ON and even values mean OFF for data slot (val-1)/2. For
                // example, 1 gives slot 0 ON, 2 gives slot 0 OFF, and 5 gives slot 2 ON. Because
                // integer division truncates toward zero, 0 also maps to slot 0 OFF.
                int val = jsonObject.getInt("mqtt");
                int id_data = (val - 1) / 2;
                String state = val % 2 != 0 ? "ON" : "OFF";
                // Values whose slot falls outside the device's data list are not logged.
                if (id_data >= 0 && id_data < device.getDataDeviceList().size()) {
                    DeviceData deviceData = device.getDataDeviceList().get(id_data);
                    String nameData = deviceData.getName();
                    String stamp = DateConverter.calToText(Calendar.getInstance(), "dd/MM/yyyy HH:mm:ss");
                    // Keeps one preference entry per day, with the newest line prepended, such as
                    // "* Lamp/Relay1 ON at 01/02/2020 10:00:00" above the earlier text.
                    String key = "log_" + DateConverter.calToText(Calendar.getInstance(), "dd/MM/yyyy");
                    String log = Preference.get(context).getString(key, "");
                    Preference.save(context, key, "* " + device.getName() + "/" + nameData + " " + state + " at " + stamp + "\n" + log);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showNotifyIfNeed(String title, String message) {
        // A notification is posted only when the DEBUG preference is on.
        if (Preference.get(getApplicationContext()).getBoolean(Preference.Key.DEBUG, false)) {
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification channels exist only from Android O; creating the same channel id again
            // leaves the existing channel in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel with high importance
                NotificationChannel mNotificationChannel = new NotificationChannel("my_channel_01",
                        "my_channel",
                        NotificationManager.IMPORTANCE_HIGH);
                mNotificationChannel.setDescription("This is my channel");
                mNotificationChannel.enableLights(true);
                mNotificationChannel.setLightColor(Color.RED);
                mNotificationChannel.enableVibration(true);
                mNotificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                mNotificationChannel.setShowBadge(false);
                mNotificationManager.createNotificationChannel(mNotificationChannel);
            }

            // Use NotificationCompat.Builder to set up our notification.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "my_channel_01");
            /*
             * Set the small icon resource, which will be used to represent
             * the notification in the status bar
             */
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            mBuilder.setContentTitle(title + " form " + UserManager.getClientId(this));
            mBuilder.setContentText(message);

            Intent resultIntent = new Intent(this, MainActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // Adds the back stack for the Intent (but not the Intent itself)

            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent across calls
            // and updates its intent each time.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // A random id keeps each notification from replacing the previous one, although two
            // equal random ids would still collide.
            mNotifyMgr.notify(new Random().nextInt(), mBuilder.build());
        }
    }
}
