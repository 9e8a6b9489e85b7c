/*
 * Shows the stored user's name, phone and avatar, plus two debug-only buttons that toggle logging
 * and show today's saved log. loadData paints from Preference when the view is created. reloadData
 * asks UserManager for the server profile and repaints when the call finishes, whether or not it
 * succeeded. Moving to the edit and change-password screens goes through the host, which is cast
 * to ProfileActivity.
 */
package com.iot.tn.app.user;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.iot.tn.R;
import com.iot.tn.app.base.BaseFragment;
import com.iot.tn.mqtt.MqttMessageServiceInit;
import com.iot.tn.util.DateConverter;
import com.iot.tn.util.Preference;
import com.iot.tn.util.ViewUtil;

import java.util.Calendar;

public class ProfileFragment extends BaseFragment {

    private TextView tvUserName, tvPhone;
    private ImageView ivAvatar;

    public ProfileFragment() {
    }

    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_profile_fragment, container, false);
        bindView(view);
        loadData();
        return view;
    }

    private void bindView(View view) {
        tvUserName = view.findViewById(R.id.tvUserName);
        tvPhone = view.findViewById(R.id.tvUserPhone);
        ivAvatar = view.findViewById(R.id.ivAvatar);
        // The host is cast to ProfileActivity, and ChangePassFragment is pushed onto the back
        // stack so Back returns here.
        view.findViewById(R.id.btnChangePass).setOnClickListener(v -> ((ProfileActivity) getActivity())
                .displayFragment(ChangePassFragment.newInstance(), true));


        // Both log buttons are shown only when MqttMessageServiceInit.isDebugLog is set at the
        // time the view is built.
        if (MqttMessageServiceInit.isDebugLog) {
            view.findViewById(R.id.btnLog).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btnShowLog).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.btnLog).setVisibility(View.GONE);
            view.findViewById(R.id.btnShowLog).setVisibility(View.GONE);
        }

        view.findViewById(R.id.btnLog).setOnClickListener(v -> {
            // Flips the stored DEBUG flag. Because it defaults to false, the first tap turns
            // logging on.
            boolean isDebug = !Preference.get(getContext()).getBoolean(Preference.Key.DEBUG, false);
            Preference.save(getContext(), Preference.Key.DEBUG, isDebug);
            ViewUtil.MToast.toast(getContext(), "Log is " + (isDebug ? "on" : "off"));
        });
        view.findViewById(R.id.btnShowLog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs are stored one key per day: "log_" followed by today's date in dd/MM/yyyy.
                // A day with no entry shows an empty dialog.
                String currentDateLog = "log_" + DateConverter.calToText(Calendar.getInstance(), "dd/MM/yyyy");
                String oldLog = Preference.get(getContext()).getString(currentDateLog, "");

                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.save_log)
                        .setMessage(oldLog)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
    }

    public void reloadData() {
        UserManager userManager = new UserManager(getContext());
        // The callback calls loadData whatever the outcome, so a failed fetch simply repaints the
        // cached data.
        userManager.setOnFinishChangeData((message, success) -> loadData()).profile();
    }

    private void loadData() {
        // When nobody is logged in, this shows a toast and leaves the views as they are.
        if (!Preference.isLogin(getContext())) {
            ViewUtil.MToast.toast(getContext(), R.string.pls_login);
            return;
        }
        User user = Preference.getUserLogin(getContext());
        tvUserName.setText(user.getName());
        tvPhone.setText(user.getPhone());
        UserManager userManager = new UserManager(getContext());
        userManager.displayAvatar(ivAvatar, user.getAvatar());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items added by other fragments out of this screen, so only the edit
        // item remains.
        menu.clear();
        inflater.inflate(R.menu.user_profile, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_edit) {
            displayEdit();
        }
        // Returns true for every item, consuming it even when it is not menu_edit.
        return true;
    }

    private void displayEdit() {
        ((ProfileActivity) getActivity()).displayEditFragment();
    }

}
