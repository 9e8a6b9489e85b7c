/*
 * Opens the login flow from any kind of context. When created, it either forwards a logged-in user
 * to MainActivity and closes, or shows LoginFragment as the first screen.
 */
package com.iot.tn.app.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.iot.tn.app.MainActivity;
import com.iot.tn.app.base.BaseFragmentWithActivity;
import com.iot.tn.util.Preference;

/**
 * Hosts the login screen and the forgot-password screens; a logged-in user goes on to the main
 * screen.
 */
public class LoginActivity extends BaseFragmentWithActivity {

    public static void show(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
        // an Activity, such as the application.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Preference.isLogin(context)) {
            startActivity(new Intent(context, MainActivity.class));
            finish();
        } else if (savedInstanceState == null) {
            showFragment(LoginFragment.newInstance(), false);
        }
    }
}
