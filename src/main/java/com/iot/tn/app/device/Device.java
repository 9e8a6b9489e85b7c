/*
 * Model of one connected device, filled by Gson from the JSON keys named on its fields and changed
 * through chainable setters. A device holds a list of DeviceData entries, which are looked up and
 * updated by numeric id. Raw RSSI becomes a signal level from 0 to 4, where 0 means offline. A
 * pending flag marks that a reply is awaited: setBeginPendingStatus starts a 5-second timer that
 * reports failure unless setOnStatusSuccess clears the flag first. Incoming messages are matched
 * to the device by comparing their topic with topicPub, ignoring case.
 */
package com.iot.tn.app.device;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.iot.tn.app.devicedata.DeviceData;
import com.iot.tn.app.room.Room;

import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(chain = true)
public class Device {
    /**
     * Zero has two uses: as raw RSSI it means no reading, and as the stored level it means
     * offline, which isOffLine checks and the adapter maps to icon index 0.
     */
    public static final int WIFI_LEVEL_FAIL = 0;
    /**
     * Signals at -70 dBm or above still map to level 2; anything weaker becomes level 1.
     */
    public static final int WIFI_LEVEL_DEFAUL = -70;


    @SerializedName("id")
    private String id;
    @SerializedName("type")
    private String type;
    @SerializedName("name")
    private String name;
    @SerializedName("data")
    private List<DeviceData> dataDeviceList;
    @SerializedName("timecreate")
    private String timeCreate;
    @SerializedName("timeupdate")
    private String timeUpdate;
    @SerializedName("role_device")
    private int role;// vai trò
    @SerializedName("topicpub")
    private String topicPub;
    @SerializedName("topicsub")
    private String topic;
    @SerializedName("room")
    private Room room;
    @SerializedName("pending")
    private boolean isPending = true;
    @SerializedName("wifi_level")
    private int wifiLevel = WIFI_LEVEL_FAIL;
    @SerializedName("version_code")
    private int versionCode;


    private String ip;

    public Device setRoom(Room room) {
        this.room = room;
        return this;
    }

    public boolean hasRoom() {
        return room != null;
    }

    public boolean isRoomWithId(String id) {
        // A null room gives false before getId is reached, and the id comparison ignores case.
        return hasRoom() && room.getId().equalsIgnoreCase(id);
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public Device setPending(boolean pending) {
        isPending = pending;
        return this;
    }

    /**
     * Mapping: 0 gives 0, -51 and above gives 4, -52 to -60 gives 3, -61 to -70 gives 2, and lower
     * values give 1. For example, -65 fails the -51 and -60 tests and passes -70, so it becomes
     * level 2, while a positive value passes the first test and becomes 4.
     */
    public Device setWifiLevel(int rssi) {
        if (rssi == 0) {
            this.wifiLevel = WIFI_LEVEL_FAIL;
        } else if (rssi >= -51) {// tín hiệu tốt
            this.wifiLevel = 4;
        } else if (rssi >= -60) {// tín hiệu tạm
            this.wifiLevel = 3;
        } else if (rssi >= WIFI_LEVEL_DEFAUL) {// tín hiệu mức yếu
            this.wifiLevel = 2;
        } else this.wifiLevel = 1;

        return this;
    }

    public boolean isOffLine() {
        return wifiLevel == WIFI_LEVEL_FAIL;
    }

    public Device setIp(String ip) {
        this.ip = ip;
        return this;
    }

    public Device setId(String id) {
        this.id = id;
        return this;
    }

    public Device setType(String type) {
        this.type = type;
        return this;
    }

    public Device setName(String name) {
        this.name = name;
        return this;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public boolean isShare() {
        // Role 2 counts as shared: the adapter refuses to edit or re-share such a device and tints
        // its share icon with a different colour.
        return this.role == 2;
    }

    public Device setTopicPub(String topicPub) {
        this.topicPub = topicPub;
        return this;
    }

    public Device setTopic(String topic) {
        this.topic = topic;
        return this;
    }

    public Device setTimeCreate(String timeCreate) {
        this.timeCreate = timeCreate;
        return this;
    }

    public Device setTimeUpdate(String timeUpdate) {
        this.timeUpdate = timeUpdate;
        return this;
    }

    public Device setDataDeviceList(List<DeviceData> dataDeviceList) {
        this.dataDeviceList = dataDeviceList;
        return this;
    }


    /**
     * Linear scan that returns the first entry with a matching id, or null; it needs
     * dataDeviceList to be set first.
     */
    public DeviceData getDataById(int id) {
        for (DeviceData data : dataDeviceList) {
            if (data.getId() == id) return data;
        }
        return null;
    }

    /**
     * Only the first matching entry is changed, and an unknown id leaves the list as it was.
     */
    public Device setDataById(int id, String value) {
        for (DeviceData data : dataDeviceList) {
            if (data.getId() == id) {
                data.setValue(value);
                break;
            }
        }
        return this;
    }


    // kiểm có phải devce đang gửi msg
    public boolean isMsgFromDevice(String topic) {
        return isSameTopic(getTopicPub(), topic);
    }

    public static boolean isSameTopic(String topic, String other) {
        // TextUtils.isEmpty treats null and "" alike, so a missing topic on either side never
        // matches.
        if (!TextUtils.isEmpty(topic) && !TextUtils.isEmpty(other))
            return topic.equalsIgnoreCase(other);
        return false;
    }


    @Getter(AccessLevel.NONE)
    final private int TIME_OUT_TO_GET_STATUS_DEVICE = 5000;

    // lắng nghe trả vế từ device khi gửi phần tin đi (nếu ko có phãn hồi)
    public void setBeginPendingStatus(final OnStatusChange onStatusChange) {
        // The flag is raised before the timer is scheduled, so a reply that arrives within the
        // window can clear it and the timeout then does nothing.
        isPending = true;
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, and the timeout runs on that same thread.
        final Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (isPending) {
                Log.e("Device status", "fail:" + getName());
                // Each call creates its own Handler, so timers from earlier calls are not
                // cancelled and all of them check the same shared flag.
                handler.removeCallbacksAndMessages(null);
                isPending = false;
                if (onStatusChange != null) {
                    onStatusChange.onFail();
                }
            }

        }, TIME_OUT_TO_GET_STATUS_DEVICE);
    }

    public void setOnStatusSuccess() {
        this.isPending = false;
    }


    public void setStatusFromMsg(String msg) {

    }


    /**
     * Only failure is reported through this interface; success is signalled by calling
     * setOnStatusSuccess.
     */
    public interface OnStatusChange {
        void onFail();
    }


    public static final class TYPE {

        public static final String SWITCH1 = "switch1";


        public static final String SWITCH2 = "switch2";
        public static final String SWITCH4 = "switch4";

        /**
         * True only for swt1, swt2, swt3 or swt4, ignoring case; null or empty input gives false.
         */
        public static boolean isAmTuong(String type) {
            String[] listType = new String[]{"swt1", "swt2", "swt3", "swt4"};
            for (String item : listType) {
                if (!TextUtils.isEmpty(type) && item.equalsIgnoreCase(type)) return true;
            }
            return false;
        }
    }

}
