/*
 * Login screen. login validates the trimmed phone and password with UserManager.checkInfoUser and,
 * when no message comes back, calls UserManager.login. Its start and finish callbacks swap the
 * button for a progress bar and route to finishLogin. Success starts MainActivity and finishes the
 * host activity; the register button does the same with RegisterActivity. Forgot-password instead
 * pushes the phone-based reset screen into the LoginActivity host.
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
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.iot.tn.R;
import com.iot.tn.app.MainActivity;
import com.iot.tn.app.base.BaseFragment;

public class LoginFragment extends BaseFragment {

    public static LoginFragment newInstance() {

        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    private EditText editPhone;
    private EditText editPass;
    private TextView tvNotify;
    private ProgressBar progressBar;
    private AppCompatButton btnLogin;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_login_fragment, container, false);
        bindView(view);
        return view;
    }

    private void bindView(View view) {

        tvNotify = view.findViewById(R.id.tvNotify);
        editPhone = view.findViewById(R.id.editPhone);
        editPass = view.findViewById(R.id.editPass);
        progressBar = view.findViewById(R.id.progressBar);
        btnLogin = view.findViewById(R.id.btnLogin);

        btnLogin.setOnClickListener(v -> login());

        view.findViewById(R.id.btnRegister).setOnClickListener(v -> {
            startActivity(new Intent(getContext(), RegisterActivity.class));
            // Finishing the host removes the login screen, so back from registration does not
            // return here.
            finish();
        });

        view.findViewById(R.id.btnForgotPassword).setOnClickListener(v -> {

            showForgotPassword();
        });

        // The keyboard's Done action logs in like the button and returns true to consume it. Other
        // actions return false so that default handling continues.
        editPass.setOnEditorActionListener((v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_DONE) {

                login();
                return true;
            }
            return false;
        });
    }

    private void login() {

        // Clearing first keeps an old error from lingering beside a new attempt.
        tvNotify.setText("");
        String phone = editPhone.getText().toString().trim();
        String pass = editPass.getText().toString().trim();

        UserManager manager = new UserManager(getContext());
        // pass fills both of the last two arguments, so the same value serves as the password and
        // as its repeat.
        String message = manager.checkInfoUser(phone, pass, pass);
        if (!TextUtils.isEmpty(message)) {
            tvNotify.setText(message);
            return;
        }

        manager.setOnStartLoadData(() -> {
            progressBar.setVisibility(View.VISIBLE);
            btnLogin.setVisibility(View.GONE);
        })
                .setOnFinishChangeData((mess, s) -> finishLogin(mess, s))
                .login(phone, pass);
    }

    private void finishLogin(String mess, boolean s) {
        progressBar.setVisibility(View.GONE);
        btnLogin.setVisibility(View.VISIBLE);

        // An empty message leaves the notify text as login cleared it.
        if (!TextUtils.isEmpty(mess)) {
            tvNotify.setText(mess);
        }

        if (s)
            showMainActivity();
    }

    private void showMainActivity() {
        startActivity(new Intent(getContext(), MainActivity.class));
        // As with registration, the host activity finishes, so back from MainActivity does not
        // show the login screen.
        finish();
    }

    private void showForgotPassword() {

        ((LoginActivity) getActivity()).showFragment(ForgotPasswordByPhoneFragment.newInstance(), true);
    }

    private void finish() {

        getActivity().finish();
    }
}
