/*
 * Entry point of the smart-config guide. It opens FindDeviceSmartActivity directly when the
 * do-not-show-again flag is stored and the requite extra is not true; otherwise it shows
 * SupportSmartFragment. FindDeviceSmartActivity's help button passes true, so the guide always
 * shows from there.
 */
package com.iot.tn.app.finddevice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.iot.tn.app.base.BaseFragmentWithActivity;
import com.iot.tn.util.Preference;

public class SupportSmartConfigActivity extends BaseFragmentWithActivity {

    public static final String KEY_SMART_CONFIG_DO_NOT_SHOW_AGAIN = "KEY_SMART_CONFIG_DO_NOT_SHOW_AGAIN";

    public static boolean isDoNotShowAgain(Context context) {
        // Never saved reads as false.
        return Preference.get(context).getBoolean(KEY_SMART_CONFIG_DO_NOT_SHOW_AGAIN, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isDoNotShowAgain(context) && !getIntent().getBooleanExtra(KEY_REQUITE, false)) {
            FindDeviceSmartActivity.show(context);
            // Closes this activity so it does not stay behind the search screen.
            finish();
        } else {
            showFragment(SupportSmartFragment.newInstance(), false);
        }
    }

    /**
     * A missing extra reads as false.
     */
    private static final String KEY_REQUITE = "rquite";

    public static void show(Context context, boolean requite) {
        Intent intent = new Intent(context, SupportSmartConfigActivity.class);
        intent.putExtra(KEY_REQUITE, requite);
        context.startActivity(intent);
    }
}
