/*
 * Drives the navigation drawer. setup() registers the item listener, binds the header's name,
 * phone and avatar views, shows the cached logged-in user, and then asks the server for a fresh
 * profile. Selecting an item opens the feedback chat, the profile screen or the device-share
 * screen, or logs out, and the drawer closes after any of them. When no user is cached, the host
 * activity is replaced by the login screen. setup() must run before showUserInfo, because it
 * assigns the header views that method writes to.
 */
package com.iot.tn.app.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.iot.tn.R;
import com.iot.tn.app.deviceshare.DeviceShareActivity;
import com.iot.tn.app.user.LoginActivity;
import com.iot.tn.app.user.ProfileActivity;
import com.iot.tn.app.user.User;
import com.iot.tn.app.user.UserManager;
import com.iot.tn.util.Preference;
import com.iot.tn.util.ViewUtil;

public class NavigationManger implements NavigationView.OnNavigationItemSelectedListener {

    private Activity activity;
    /**
     * The same object as activity, kept as a Context for UserManager and for intents.
     */
    private Context context;
    private DrawerLayout drawer;
    private NavigationView navigationView;

    private TextView tvUserName, tvUserPhone;
    private ImageView ivAvatar;

    public NavigationManger(Activity activity, DrawerLayout drawer, NavigationView navigationView) {
        this.activity = activity;
        this.drawer = drawer;
        this.navigationView = navigationView;
        this.context = activity;
    }

    public void setup() {
        navigationView.setNavigationItemSelectedListener(this);
        View headerView = navigationView.getHeaderView(0);
        tvUserName = headerView.findViewById(R.id.tvUserName);
        tvUserPhone = headerView.findViewById(R.id.tvUserPhone);
        ivAvatar = headerView.findViewById(R.id.ivAvatar);

        // Cached data is shown first so the header is filled before the network reply arrives.
        showUserInfo();
        reloadUserInfoFromServer();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_feedback:
                ViewUtil.MOpenApp.showFbChat(activity, "fb-messenger://user/1000000000000001");
                break;
            case R.id.nav_profile:
                activity.startActivity(new Intent(activity, ProfileActivity.class));
                break;
            case R.id.nav_device_share:
                context.startActivity(new Intent(context, DeviceShareActivity.class));
                break;
            case R.id.nav_logout:
                logout();
                break;
        }

        // Runs for every item, logout included. Returning true marks the item as selected.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Clears the login through UserManager, opens the login screen, and finishes this activity so
     * Back does not return to it.
     */
    private void logout(){
        new UserManager(context).logout();
        LoginActivity.show(activity);
        activity.finish();
    }


    private void showUserInfo(){
        User user = Preference.getUserLogin(context);
        // No stored user means not logged in, so it goes to login and closes the current activity.
        if (user == null){
            LoginActivity.show(activity);
            activity.finish();
        }else {
            tvUserName.setText(user.getName());
            tvUserPhone.setText(user.getPhone());
            new UserManager(context).displayAvatar(ivAvatar, user.getAvatar());
        }
    }

    public void reloadUserInfoFromServer(){
        // The callback ignores message and success and rereads the cached user, so the header is
        // redrawn whatever the outcome.
        new UserManager(context)
                .setOnFinishChangeData((message, success) -> showUserInfo())
                .profile();
    }
}
