/*
 * Second page of the AP-mode guide. It shows ap_config_1.html and offers a button to the system
 * Wi-Fi settings. Next stores the do-not-show-again choice, starts FindDeviceAPActivity and closes
 * the guide.
 */
package com.iot.tn.app.finddevice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.iot.tn.R;
import com.iot.tn.app.base.BaseFragment;
import com.iot.tn.util.Preference;
import com.iot.tn.util.ViewUtil;

import java.util.Objects;

public class SupportAPFragment1 extends BaseFragment {
    public static SupportAPFragment1 newInstance() {
        SupportAPFragment1 fragment = new SupportAPFragment1();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    public SupportAPFragment1() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.config_ap_support_1, container, false);
        bindView(view);
        return view;
    }

    private void bindView(View view) {
        Context context = getContext();
        // When the fragment has no context, no view is wired and the buttons do nothing.
        if (context == null) return;
        ViewUtil.MIcon.showWebView(view.findViewById(R.id.webView), "ap_config_1.html");
        CheckBox cbDoNotShowAgain = view.findViewById(R.id.cbDoNotShowAgain);
        // Starts from the stored flag, so unticking here and pressing Next clears it.
        cbDoNotShowAgain.setChecked(SupportAPConfigActivity.isDoNotShowAgain(context));
        view.findViewById(R.id.btnNext).setOnClickListener((v) -> {
            // The flag is saved only on Next; leaving by Back keeps the stored value.
            Preference.save(context, SupportAPConfigActivity.KEY_AP_CONFIG_DO_NOT_SHOW_AGAIN, cbDoNotShowAgain.isChecked());
            FindDeviceAPActivity.show(context);
            // Finishing the host removes the whole guide from the back stack.
            Objects.requireNonNull(getActivity()).finish();
        });
        view.findViewById(R.id.btnShowWifi).setOnClickListener((v) -> startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)));
        // Back pops this page and returns to SupportAPFragment0.
        view.findViewById(R.id.btnBack).setOnClickListener((v) -> Objects.requireNonNull(getActivity()).onBackPressed());

    }
}
