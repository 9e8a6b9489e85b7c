/*
 * Renders each Device as a row showing its name, IP and a configuration status. The constructor
 * hands the same list to ArrayAdapter and keeps it, so getView reads rows from that list by
 * position. Each call inflates a fresh row rather than reusing convertView.
 */
package com.iot.tn.app.finddevice;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.iot.tn.R;
import com.iot.tn.app.device.Device;

import java.util.List;

public class DeviceFindingAdapter extends ArrayAdapter<Device> {

    private Context context;
    private List<Device> listDevice;

    /**
     * Package-private, so only classes in this package can create the adapter.
     */
    DeviceFindingAdapter(Context context, int resource, List<Device> list) {
        super(context, resource, list);
        this.context = context;
        this.listDevice = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = mInflater.inflate(R.layout.item_device_finding, null);
        TextView tvName = v.findViewById(R.id.tvName);
        TextView tvIp = v.findViewById(R.id.tvIp);
        TextView tvStatus = v.findViewById(R.id.tvStatus);
        Device device = listDevice.get(position);
        tvName.setText(device.getName());
        tvIp.setText(device.getIp());
        // TextUtils.isEmpty treats null and "" alike, so a device with no publish topic shows as
        // pending with the pending colour, and any other device shows as configured.
        if (TextUtils.isEmpty(device.getTopicPub())) {
            tvStatus.setText(R.string.pending);
            tvStatus.setTextColor(ContextCompat.getColor(context,R.color.color_status_config_pending));
        } else {
            tvStatus.setText(R.string.config_success);
            tvStatus.setTextColor(ContextCompat.getColor(context,R.color.color_status_config_success));
        }
        return v;
    }
}
