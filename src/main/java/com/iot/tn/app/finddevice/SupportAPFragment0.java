/*
 * First page of the AP-mode guide. It shows ap_config_0.html, and Next pushes SupportAPFragment1
 * onto the back stack so that Back returns to this page.
 */
package com.iot.tn.app.finddevice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.iot.tn.R;
import com.iot.tn.app.base.BaseFragment;
import com.iot.tn.util.ViewUtil;

public class SupportAPFragment0 extends BaseFragment {
    public static SupportAPFragment0 newInstance() {
        SupportAPFragment0 fragment = new SupportAPFragment0();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    public SupportAPFragment0() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.config_ap_support_0, container, false);
        bindView(view);
        return view;
    }

    private void bindView(View view) {
        ViewUtil.MIcon.showWebView(view.findViewById(R.id.webView), "ap_config_0.html");
        // The cast means this fragment can only be hosted by SupportAPConfigActivity.
        view.findViewById(R.id.btnNext).setOnClickListener((v) -> ((SupportAPConfigActivity)getActivity()).showFragment(SupportAPFragment1.newInstance(), true));
    }

}
