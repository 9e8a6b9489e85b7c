package com.iot.tn.app.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.iot.tn.R;
import com.iot.tn.app.base.BaseFragment;
import com.iot.tn.util.ViewUtil;

/**
 * Phone-based reset screen. Its only wired action is the contact button, which opens a chat link.
 */
public class ForgotPasswordByPhoneFragment extends BaseFragment {

    public static ForgotPasswordByPhoneFragment newInstance() {

        ForgotPasswordByPhoneFragment fragment = new ForgotPasswordByPhoneFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shares the value 7826 with FB_REQUEST_CODE in ForgotPasswordFragment and CODE_SELECT_IMAGE
     * in EditProfileFragment.
     */
    public static int FB_REQUEST_CODE = 7826;

    private EditText editPhone;
    private AppCompatButton btnNext;
    private TextView tvNotify;
    private ProgressBar progressBar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.user_forgot_password_by_phone_fragment, container, false);

        // The chat target is a fixed URI, not a value taken from the arguments.
        view.findViewById(R.id.btnContact).setOnClickListener(v -> ViewUtil.MOpenApp.showFbChat(getContext(), "fb-messenger://user/000000000000000"));

        return view;
    }

    private void bindView(View view) {
    }

    private void resetPass() {
    }

    private void showNewPassword() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
