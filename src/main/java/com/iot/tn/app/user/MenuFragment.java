/*
 * Shows the saved user's name, phone and avatar above a fixed list of menu rows, and sends taps on
 * those rows to device sharing, the profile screen, a chat link or logout. bindView builds the
 * list and then fills the header twice. It first paints from the user cached in Preference, then
 * asks UserManager to fetch the profile from the server; a successful fetch repaints the header.
 * onChangeProfile, called through the base receiver fragment, repeats that fetch. If no user is
 * cached, the host activity is finished and the login screen is opened instead.
 */
package com.iot.tn.app.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.iot.tn.R;
import com.iot.tn.app.base.BaseReceiverMsgFragment;
import com.iot.tn.app.deviceshare.DeviceShareActivity;
import com.iot.tn.util.Preference;
import com.iot.tn.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class MenuFragment extends BaseReceiverMsgFragment {

    private ImageView ivAvatar;
    private TextView tvUserName, tvUserPhone;

    public MenuFragment() {
    }

    public static MenuFragment newInstance() {
        MenuFragment fragment = new MenuFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu below is called and can clear the action-bar items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_profile_menu_fragment, container, false);
        bindView(view);
        return view;
    }

    private void bindView(View view) {
        tvUserName = view.findViewById(R.id.tvUserName);
        tvUserPhone = view.findViewById(R.id.tvUserPhone);
        ivAvatar = view.findViewById(R.id.ivAvatar);

        final ListView listView = view.findViewById(R.id.lvMenu);
        // The order of the adds is the display order. The adapter and the click listener both
        // index into this same list by position, so they must keep sharing it.
        final List<MenuProfile> menuList = new ArrayList<>();

        menuList.add(new MenuProfile(MenuProfile.MENU_SHARE_DEVICE, R.drawable.ic_share, getString(R.string.share_device_manager)));
        menuList.add(new MenuProfile(MenuProfile.MENU_PROFILE, R.drawable.ic_person, getString(R.string.profile)));
        menuList.add(new MenuProfile(MenuProfile.MENU_FEEDBACK, R.drawable.ic_fb_messager, getString(R.string.feedback)));
        menuList.add(new MenuProfile(MenuProfile.MENU_LOGOUT, R.drawable.ic_logout, getString(R.string.logout)));

        // The resource id 0 is passed because getView inflates its own row layout and never relies
        // on the adapter's default view.
        listView.setAdapter(new ArrayAdapter<MenuProfile>(getContext(), 0, menuList) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // Each call inflates a new row rather than reusing convertView. The icon is tinted
                // with colorPrimary before its image resource is set.
                View view = LayoutInflater.from(getContext()).inflate(R.layout.profile_menu_item, parent, false);
                ImageView iv = view.findViewById(R.id.iv);
                TextView tvName = view.findViewById(R.id.tvName);

                ViewUtil.MIcon.setColorImageView(getContext(), R.color.colorPrimary, iv);

                MenuProfile menuProfile = menuList.get(position);
                iv.setImageResource(menuProfile.getIdImg());
                tvName.setText(menuProfile.getName());
                return view;
            }
        });
        // The action is chosen by the row's id, not its position. For example, the third row
        // carries MENU_FEEDBACK (3) and opens the chat link.
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            int md = menuList.get(position).getId();
            Log.e("Menu", "" + md);
            if (md == MenuProfile.MENU_SHARE_DEVICE) {
                getContext().startActivity(new Intent(getContext(), DeviceShareActivity.class));
            }
            if (md == MenuProfile.MENU_PROFILE) {
                getContext().startActivity(new Intent(getContext(), ProfileActivity.class));
            }
            if (md == MenuProfile.MENU_FEEDBACK) {
                ViewUtil.MOpenApp.showFbChat(getContext(), "fb-messenger://user/1000000000000000");
            }
            if (md == MenuProfile.MENU_LOGOUT) {
                logout(getActivity());
            }
            if (md == MenuProfile.MENU_LOG) {
                showChangeLog();
            }
        });
        // The cached data is painted first so the header is filled before the server call in
        // reloadUserInfoFromServer returns.
        showUserInfo();
        reloadUserInfoFromServer();
    }

    /**
     * Static so other screens can reuse it. It clears the stored login, opens the login screen,
     * and then finishes the given activity so that Back cannot return to a signed-in screen.
     */
    public static void logout(Activity activity) {
        UserManager userManager = new UserManager(activity);
        userManager.logout();
        LoginActivity.show(activity);
        activity.finish();
    }

    private void showUserInfo() {
        User user = Preference.getUserLogin(getContext());
        // A null user means nobody is logged in. The early return keeps the text views untouched.
        if (user == null) {
            LoginActivity.show(getContext());
            getActivity().finish();
            return;
        }
        //show text user
        tvUserName.setText(user.getName());
        // The version label is appended to the phone text, giving "<phone> - ver: 1.0.2".
        tvUserPhone.setText(user.getPhone() + " - ver: 1.0.2");

        UserManager userManager = new UserManager(getContext());
        userManager.displayAvatar(ivAvatar, user.getAvatar());
    }

    private void showChangeLog() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.change_log_layout, null);
        WebView webView = view.findViewById(R.id.webView);
        ViewUtil.MIcon.showWebView(webView, "change_log.html");
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.change_log)
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public void reloadUserInfoFromServer() {
        UserManager userManager = new UserManager(getContext());
        // profile() starts a request only while logged in. On success UserManager has already
        // saved the fresh user to Preference, so showUserInfo reads the new data. A failure leaves
        // the header as it was.
        userManager.setOnFinishChangeData((message, success) -> {
            if (success) {
                showUserInfo();
            }
        }).profile();
    }

    @Override
    public void onChangeProfile() {
        reloadUserInfoFromServer();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears every item so that no action-bar items show while this fragment is displayed.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }
}
