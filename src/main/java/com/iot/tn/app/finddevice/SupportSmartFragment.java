/*
 * Single page of the smart-config guide, showing smart_config.html. Done stores the
 * do-not-show-again choice and starts FindDeviceSmartActivity. It then triggers Back on the host
 * activity.
 */
package com.iot.tn.app.finddevice;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.iot.tn.R;
import com.iot.tn.app.base.BaseFragment;
import com.iot.tn.util.Preference;
import com.iot.tn.util.ViewUtil;

import java.util.Objects;

public class SupportSmartFragment extends BaseFragment {
    public static SupportSmartFragment newInstance() {
        SupportSmartFragment fragment = new SupportSmartFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    public SupportSmartFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.config_smart_support, container, false);
        bindView(view);
        return view;
    }

    private void bindView(View view) {
        Context context = getContext();
        // With no context no view is wired, so Done does nothing.
        if (context == null) return;
        ViewUtil.MIcon.showWebView(view.findViewById(R.id.webView), "smart_config.html");
        CheckBox cbDoNotShowAgain = view.findViewById(R.id.cbDoNotShowAgain);
        // Starts from the stored flag, so unticking it and pressing Done clears it.
        cbDoNotShowAgain.setChecked(SupportSmartConfigActivity.isDoNotShowAgain(context));
        view.findViewById(R.id.btnDone).setOnClickListener((v) -> {
            // Saved only when Done is pressed.
            Preference.save(context, SupportSmartConfigActivity.KEY_SMART_CONFIG_DO_NOT_SHOW_AGAIN, cbDoNotShowAgain.isChecked());
            FindDeviceSmartActivity.show(context);
            // Goes through the host's Back handling rather than calling finish().
            Objects.requireNonNull(getActivity()).onBackPressed();
        });

    }
}
