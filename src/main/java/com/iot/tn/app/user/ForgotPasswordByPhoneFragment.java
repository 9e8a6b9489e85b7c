/*
 * The next button passes the trimmed phone to UserManager.checkPhone. When no message comes back,
 * it pushes ForgotPasswordFragment carrying that phone through the LoginActivity host. No new
 * password is asked for here; the phone is only checked and carried forward to the next step.
 */
package com.iot.tn.app.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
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
 * Phone-based reset screen: a valid phone leads on to the new-password screen; the contact button
 * opens a chat link.
 */
public class ForgotPasswordByPhoneFragment extends BaseFragment {

    public static ForgotPasswordByPhoneFragment newInstance() {

        ForgotPasswordByPhoneFragment fragment = new ForgotPasswordByPhoneFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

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
        bindView(view);

        // The contact button hands a fixed chat link to ViewUtil.MOpenApp.showFbChat.
        view.findViewById(R.id.btnContact).setOnClickListener(v -> ViewUtil.MOpenApp.showFbChat(getContext(), "fb-messenger://user/000000000000000"));

        return view;
    }

    private void bindView(View view) {
        editPhone = view.findViewById(R.id.editPhone);
        btnNext = view.findViewById(R.id.btnNext);
        tvNotify = view.findViewById(R.id.tvNotify);
        progressBar = view.findViewById(R.id.progressBar);
        btnNext.setOnClickListener(v -> resetPass());
    }

    private void resetPass() {
        String message = new UserManager(getContext()).checkPhone(editPhone.getText().toString().trim());
        // The text is set on every tap, so an empty result also clears an earlier error.
        tvNotify.setText(message);
        if (TextUtils.isEmpty(message)) showNewPassword();
    }

    /**
     * The cast requires the host to be LoginActivity. The phone is re-read and trimmed the same
     * way it was validated. This forward step passes true, where the return to login in
     * ForgotPasswordFragment passes false.
     */
    private void showNewPassword() {
        ((LoginActivity) getActivity()).showFragment(ForgotPasswordFragment.newInstance(editPhone.getText().toString().trim()), true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
