/*
 * Grid adapter for a device's switches. It shows each one's name, on/off icon and pending spinner,
 * and toggles the switch over MQTT when its button is tapped. It registers itself as status
 * listener on every switch, so a parsed device reply refreshes the grid.
 */
package com.iot.tn.app.switchdevice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.iot.tn.R;
import com.iot.tn.app.devicedata.DeviceData;
import com.iot.tn.mqttnew.MqttManagerNew;

import java.util.List;

public class SwitchGridAdapter extends ArrayAdapter<SwitchData> {
    private Context context;
    private List<SwitchData> switchList;
    private String type;

    @Override
    public int getCount() {
        return switchList != null ? switchList.size() : 0;
    }

    public SwitchGridAdapter(Context context, List<SwitchData> switchList, String type) {
        // No list is handed to the base class; getCount and getView read switchList instead.
        super(context, 0);
        this.context = context;
        this.switchList = switchList;
        this.type = type;
        // onStatusChange is already set here because field initializers run before the constructor
        // body.
        for (SwitchData switchData: switchList) {
            switchData.setOnStatusChange(onStatusChange);
        }
    }

    private DeviceData.OnStatusChange onStatusChange = new DeviceData.OnStatusChange() {
        @Override
        public void onChange(int id, String newValue) {
            updateStatus(id, newValue);
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Rows are reused through the ViewHolder stored as the view tag. The click listener is set
        // again on each call so it holds the current position.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.switch_item, null);
            holder = new ViewHolder();
            holder.tvName = convertView.findViewById(R.id.tvName);
            holder.iv = convertView.findViewById(R.id.iv);
            holder.progressBar = convertView.findViewById(R.id.progress);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SwitchData switchData = switchList.get(position);
        holder.tvName.setText(switchData.getName());
        holder.iv.setImageResource(switchData.isOn() ? R.drawable.ic_switch_on : R.drawable.ic_switch_off);
        holder.progressBar.setVisibility(switchData.isPending() ? View.VISIBLE : View.GONE);
        ViewHolder finalHolder = holder;
        convertView.findViewById(R.id.btnSwitch).setOnClickListener(view -> clickSwitch(position, finalHolder));
        return convertView;
    }

    /**
     * Any change to a switch in this list redraws the whole grid; ids from other lists are
     * ignored.
     */
    private void updateStatus(int id, String newValue) {
        for (SwitchData switchData: switchList) {
            if (switchData.getId() == id) {
                notifyDataSetChanged();
                break;
            }
        }
    }

    private void clickSwitch(int position, ViewHolder holder) {
        if (position >= 0 && position < switchList.size()) {
            SwitchData switchData = switchList.get(position);
            // Shows the spinner at once and marks the switch pending, which setStatusFromMsg
            // clears when the device reports that switch.
            holder.progressBar.setVisibility(View.VISIBLE);
            switchData.setPending(true);
            // Sends the opposite of the current value: the off action when on, the on action
            // otherwise.
            String mqtt = switchData.isOn() ? switchData.getStringMqttOff() : switchData.getStringMqttOn();
            MqttManagerNew.publishMessage(context, switchData.getTopic(), mqtt);
        }
    }

    private class ViewHolder {
        private TextView tvName;
        private ImageView iv;
        private ProgressBar progressBar;
    }
}
