/*
 * Second step of a forgotten-password reset. The phone arrives in the fragment arguments, and the
 * user types a new password twice. resetPass validates the pair with UserManager.checkPass before
 * calling resetPassWhenForgot with the phone and the new password. Start and finish callbacks swap
 * the button and the progress bar. On success this screen is replaced with LoginFragment through
 * the LoginActivity host.
 */
package com.iot.tn.app.user;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.iot.tn.R;
import com.iot.tn.app.base.BaseFragment;
import com.iot.tn.util.ViewUtil;

public class ForgotPasswordFragment extends BaseFragment {

    public static final String KEY_PHONE = "phone";
    public static int FB_REQUEST_CODE = 7826;

    public static ForgotPasswordFragment newInstance(String phone) {
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        Bundle args = new Bundle();
        args.putString(KEY_PHONE, phone);
        fragment.setArguments(args);
        return fragment;
    }

    private TextView tvNotify;
    private EditText editPass;
    private EditText editRePass;
    private ProgressBar progressBar;
    private AppCompatButton btnNext;
    private String phone = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // getArguments is non-null only when the fragment is built through newInstance. A missing
        // key sets phone to null, replacing the empty default.
        phone = getArguments().getString(KEY_PHONE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_forgot_password_fragment, container, false);
        bindView(view);
        return view;
    }

    private void bindView(View view) {
        tvNotify = view.findViewById(R.id.tvNotify);
        // Hidden until validation or the server returns a message to show.
        tvNotify.setVisibility(View.GONE);

        editPass = view.findViewById(R.id.editPass);
        editRePass = view.findViewById(R.id.editRePass);
        progressBar = view.findViewById(R.id.progressBar);
        btnNext = view.findViewById(R.id.btnNext);

        btnNext.setOnClickListener(v -> {

            resetPass();
        });

        // Back defers to the activity's own back handling rather than navigating itself.
        view.findViewById(R.id.btnBack).setOnClickListener(v -> {
            getActivity().onBackPressed();
        });
    }

    private void resetPass() {

        String newPass = editPass.getText().toString().trim();
        String reNewPass = editRePass.getText().toString().trim();

        UserManager manager = new UserManager(getContext());
        String message = manager.checkPass(newPass, reNewPass);
        // Any non-empty text from checkPass counts as an error and stops the request before the
        // progress state starts.
        if (!TextUtils.isEmpty(message)) {
            tvNotify.setText(message);
            tvNotify.setVisibility(View.VISIBLE);
            return;
        }

        // Hiding the button during the request prevents a second submit.
        manager.setOnStartLoadData(() -> {
            progressBar.setVisibility(View.VISIBLE);
            btnNext.setVisibility(View.GONE);
        })
                .setOnFinishChangeDataType((t, mess, s) -> finish(mess, s))
                .resetPassWhenForgot(phone, newPass);
    }

    /**
     * Each non-empty message is shown both inline and as a toast. s decides whether the flow moves
     * on.
     */
    private void finish(String mess, boolean s) {
        Log.e("NewPass", mess + "/" + s);

        progressBar.setVisibility(View.GONE);
        btnNext.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(mess)) {
            tvNotify.setText(mess);
            tvNotify.setVisibility(View.VISIBLE);
            ViewUtil.MToast.toast(getContext(), mess);
        }

        // The cast requires a LoginActivity host. false is passed here, while the forward step
        // from the phone screen passes true.
        if (s)
            ((LoginActivity) getActivity()).showFragment(LoginFragment.newInstance(), false);
    }
}
