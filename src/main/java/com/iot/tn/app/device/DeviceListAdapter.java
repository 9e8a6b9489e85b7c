/*
 * Binds each Device to a list row that shows its name, a spinner while pending or otherwise a
 * Wi-Fi icon for its level, and a grid of its SwitchData entries taken from the shared data list.
 * Each row also carries firmware update badges, based on the device's version compared with the
 * server's, and a share icon tinted by role. Row buttons go through the holder to editInfo,
 * showPopupShare, the alarm list, or clickItemWithTag with ACTION_UPDATE for the base adapter's
 * listener. The edit screen is started for a result through the fragment, so setFragment must be
 * called before editing can work. Both lists are kept by reference, not copied.
 */
package com.iot.tn.app.device;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.iot.tn.R;
import com.iot.tn.app.alarm.alarm.AlarmListActivity;
import com.iot.tn.app.base.BaseRVAdapter;
import com.iot.tn.app.checkupdate.CodeVersion;
import com.iot.tn.app.checkupdate.DeviceVersionManager;
import com.iot.tn.app.devicedata.DeviceData;
import com.iot.tn.app.switchdevice.EditSwitchActivity;
import com.iot.tn.app.switchdevice.SwitchData;
import com.iot.tn.app.switchdevice.SwitchGridAdapter;
import com.iot.tn.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends BaseRVAdapter<DeviceListAdapter.RecyclerViewHolder> {


    private Context context;
    /**
     * Tag sent to clickItemWithTag when either update badge is tapped.
     */
    public static final String ACTION_UPDATE = "update";
    private List<Device> deviceList;
    /**
     * Holds data entries for every device; each bind keeps only those whose device id matches the
     * row's device, ignoring case.
     */
    private List<DeviceData> deviceDataList;
    /**
     * Indexed by the device's wifiLevel: index 0 is the offline icon and indexes 1 to 4 are signal
     * bars, matching the range produced by setWifiLevel.
     */
    public static int[] idIconWifiList = new int[]{R.drawable.ic_wifi_fail, R.drawable.ic_wifi_1, R.drawable.ic_wifi_2, R.drawable.ic_wifi_3, R.drawable.ic_wifi_4};

    private Fragment fragment;


    DeviceListAdapter setFragment(Fragment fragment) {
        this.fragment = fragment;
        return this;
    }

    DeviceListAdapter(Context context, List<Device> deviceList, List<DeviceData> deviceDataList) {
        this.context = context;
        this.deviceList = deviceList;
        this.deviceDataList = deviceDataList;
    }

    @Override
    public int getItemCount() {
        return deviceList.size();
    }

    @NonNull
    @Override
    public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(context).inflate(R.layout.device_item, viewGroup, false);
        return new RecyclerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int i) {
        Device device = deviceList.get(i);

        holder.tvName.setText(device.getName());

        // The spinner and the Wi-Fi icon take opposite visibility, so exactly one of them shows.
        holder.progressWifi.setVisibility(device.isPending() ? View.VISIBLE : View.GONE);
        holder.ivWifi.setVisibility(device.isPending() ? View.GONE : View.VISIBLE);

        // Only levels below 5 set an image; a higher level leaves whatever image the recycled view
        // showed before.
        if (!device.isPending())
            if (device.getWifiLevel() < idIconWifiList.length) {
                holder.ivWifi.setImageResource(idIconWifiList[device.getWifiLevel()]);
            }


        // A new list and a new SwitchGridAdapter are built on every bind, and entries that are not
        // SwitchData are skipped.
        List<SwitchData> listBtn = new ArrayList<>();

        for (DeviceData data : deviceDataList) {
            if (data.getDeviceId().equalsIgnoreCase(device.getId()) && data instanceof SwitchData) {
                listBtn.add((SwitchData) data);
            }
        }


        SwitchGridAdapter adapter = new SwitchGridAdapter(context, listBtn, device.getType());
        holder.gridView.setAdapter(adapter);


        // kiểm tra mã version của thiết bị
        CodeVersion codeVersion = DeviceVersionManager.getDeviceCodeVersion(context, device.getType());

        int deviceVersion = device.getVersionCode();

        // At most one badge shows. For example, with device version 3 and server version 5, a
        // required update shows tvCodeUpdate, an optional one shows tvCodeUpdateNotRequite, and an
        // offline device shows neither whatever the versions are.
        boolean canUpdate = true;// được hiển thị update
        boolean deviceOffLine = device.isOffLine();
        if (deviceOffLine) canUpdate = false;// ko hiển thị 1 trong 2 nút

        boolean canUpdateRequite = false;// bắt buộc đã update
        boolean canUpdateNotRequite = false;// ko yêu cầu nhưng có code mới

        if (canUpdate) {
            int serverVersion = codeVersion.getVersionCode();
            if (serverVersion > deviceVersion) {
                boolean requiteUpdate = codeVersion.isRequiteUpdate();
                if (requiteUpdate) canUpdateRequite = true;
                else canUpdateNotRequite = true;
            }
        }


        holder.tvCodeUpdate.setVisibility(canUpdateRequite ? View.VISIBLE : View.GONE);
        holder.tvCodeUpdateNotRequite.setVisibility(canUpdateNotRequite ? View.VISIBLE : View.GONE);

        // Shared devices get the colorShare tint and all others get colorPrimary.
        ViewUtil.MIcon.setColorImageView(context, device.isShare() ? R.color.colorShare : R.color.colorPrimary, holder.btnShare);
    }


    /**
     * Listeners are attached once, when the holder is created, and each one reads
     * getAdapterPosition at click time, so it follows the row after moves.
     */
    class RecyclerViewHolder extends RecyclerView.ViewHolder {

        TextView tvName;
        AppCompatImageView ivWifi;
        ProgressBar progressWifi;
        GridView gridView;
        TextView tvCodeUpdate;
        TextView tvCodeUpdateNotRequite;
        ImageView btnShare;

        RecyclerViewHolder(View v) {
            super(v);

            tvName = v.findViewById(R.id.tvPlace);
            ivWifi = v.findViewById(R.id.ivWifi);
            progressWifi = v.findViewById(R.id.progressWifi);

            gridView = v.findViewById(R.id.gridRoom);
            tvCodeUpdate = v.findViewById(R.id.tvCodeUpdate);
            tvCodeUpdateNotRequite = v.findViewById(R.id.tvCodeUpdateNotRequite);

            btnShare = v.findViewById(R.id.btnShare);

            // Both badges send the same ACTION_UPDATE tag, so a click does not tell whether the
            // update is required or optional.
            tvCodeUpdate.setOnClickListener(view -> clickItemWithTag(getAdapterPosition(), ACTION_UPDATE));
            tvCodeUpdateNotRequite.setOnClickListener(view -> clickItemWithTag(getAdapterPosition(), ACTION_UPDATE));

            btnShare.setOnClickListener(view -> showPopupShare(getAdapterPosition()));

            v.findViewById(R.id.btnSetting).setOnClickListener(view -> editInfo(getAdapterPosition()));

            v.findViewById(R.id.btnAlarm).setOnClickListener(view -> {
                // NO_POSITION is -1 while a row is being removed or rebound; the other handlers
                // reject it through their own range checks.
                if (getAdapterPosition() != RecyclerView.NO_POSITION)
                    AlarmListActivity.showListAlarmAcitvity(context, deviceList.get(getAdapterPosition()));
            });

        }
    }


    /**
     * Rejects out-of-range positions such as -1. Shared devices cannot be edited. The device goes
     * as JSON under KEY_DEVICE_JSON with request code CODE_UPDATE_DEVICE, and nothing starts when
     * no fragment is set.
     */
    private void editInfo(int position) {
        if (position < 0 || position >= deviceList.size()) return;
        Device device = deviceList.get(position);
        if (device.isShare()) {
            ViewUtil.MToast.toast(context, R.string.can_not_setting_device_share);
            return;
        }
        Intent intent = new Intent(context, EditSwitchActivity.class);
        String deviceJson = new Gson().toJson(device);
        intent.putExtra(EditSwitchActivity.KEY_DEVICE_JSON, deviceJson);
        if (fragment != null)
            fragment.startActivityForResult(intent, DeviceListFragment.CODE_UPDATE_DEVICE);
    }


    /**
     * Asks for a phone number and shares the device with it; a device that is itself shared cannot
     * be shared again.
     */
    private void showPopupShare(int position) {
        if (position < 0 || position >= deviceList.size()) return;
        Device device = deviceList.get(position);

        if (device.isShare()) {
            ViewUtil.MToast.toast(context, R.string.can_not_share_device_share);
            return;
        }

        View v = LayoutInflater.from(context).inflate(R.layout.dialog_share_device, null);

        EditText editPhone = v.findViewById(R.id.editPhone);
        ProgressBar progress = v.findViewById(R.id.progress);
        TextView tvNotify = v.findViewById(R.id.tvNotify);

        progress.setVisibility(View.GONE);
        // The OK button gets a null listener here and its real handler is attached in the
        // OnShowListener, so tapping OK does not close the dialog by itself; it closes only on
        // success.
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setView(v)
                .setTitle(R.string.share_device)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null).create();

        alertDialog.setOnShowListener(dialog ->

                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                    String phone = editPhone.getText().toString().trim();
                    // An empty number is ignored and the dialog stays open.
                    if (TextUtils.isEmpty(phone))
                        return;
                    progress.setVisibility(View.VISIBLE);

                    // Each tap creates its own DeviceManager and sends a new request, and the
                    // spinner stays visible until the callback runs.
                    DeviceManager deviceManager = new DeviceManager(context);
                    deviceManager.setOnFinishChangeData((msg, isSuccess) -> {
                        progress.setVisibility(View.GONE);
                        // Success closes the dialog and toasts the message. Failure shows it inside
                        // the dialog so the user can retry.
                        if (isSuccess) {
                            alertDialog.dismiss();
                            ViewUtil.MToast.toast(context, msg);
                        } else tvNotify.setText(msg);
                    });

                    deviceManager.shareDevice(device, phone);
                }));

        // Showing the dialog fires the OnShowListener, which is where the OK handler gets
        // attached.
        alertDialog.show();
    }
}
