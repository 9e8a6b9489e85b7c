/*
 * Builds a two-tab screen listing devices the user has shared and devices the user has received.
 * The tabs are added before build() is called.
 */
package com.iot.tn.app.deviceshare;

import android.os.Bundle;

import com.iot.tn.R;
import com.iot.tn.app.base.BaseTabActivity;

public class DeviceShareActivity extends BaseTabActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addTab(DeviceShareListFragment.newInstance(), getString(R.string.shared));
        addTab(DeviceReceiveListFragment.newInstance(), getString(R.string.received));
        build();
    }


}
