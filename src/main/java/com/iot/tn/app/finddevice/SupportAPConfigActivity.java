/*
 * Entry point of the AP-mode setup guide. It skips straight to FindDeviceAPActivity when the
 * do-not-show-again flag is stored and the caller did not force the guide with the requite extra.
 * Otherwise it shows the first guide page, SupportAPFragment0. SupportAPFragment1 writes the flag.
 */
package com.iot.tn.app.finddevice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.iot.tn.app.base.BaseFragmentWithActivity;
import com.iot.tn.util.Preference;

public class SupportAPConfigActivity extends BaseFragmentWithActivity {

    public static final String KEY_AP_CONFIG_DO_NOT_SHOW_AGAIN = "KEY_AP_CONFIG_DO_NOT_SHOW_AGAIN";


    public static boolean isDoNotShowAgain(Context context) {
        // A flag that was never saved reads as false, so the guide shows the first time.
        return Preference.get(context).getBoolean(KEY_AP_CONFIG_DO_NOT_SHOW_AGAIN, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isDoNotShowAgain(context) && !getIntent().getBooleanExtra(KEY_REQUITE, false)) {
            FindDeviceAPActivity.show(context);
            // Closes this activity so it is not left empty behind FindDeviceAPActivity.
            finish();
        } else {
            showFragment(SupportAPFragment0.newInstance(), false);
        }
    }

    /**
     * A missing extra reads as false, which allows the skip.
     */
    private static final String KEY_REQUITE = "rquite";

    public static void show(Context context, boolean requite) {
        Intent intent = new Intent(context, SupportAPConfigActivity.class);
        intent.putExtra(KEY_REQUITE, requite);
        context.startActivity(intent);
    }

    @Override
    public void showFragment(Fragment fragment, boolean isAddBackstack) {
        super.showFragment(fragment, isAddBackstack);
    }
}
