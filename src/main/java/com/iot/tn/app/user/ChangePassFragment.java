/*
 * Lets a logged-in user change their password. loadData reads the saved login when the view is
 * built. The button runs resetPass, which checks the two new-password entries with
 * UserManager.checkPass and then passes the stored user's token, the old password and the new
 * password to UserManager.changePass. The start callback swaps the button for the progress bar.
 * The finish callback routes to finish, which restores both views, shows the returned message and
 * leaves the screen on success.
 */
package com.iot.tn.app.user;

import android.app.ProgressDialog;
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
import com.iot.tn.util.Preference;
import com.iot.tn.util.ViewUtil;

public class ChangePassFragment extends BaseFragment {

    public static ChangePassFragment newInstance() {

        ChangePassFragment fragment = new ChangePassFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    private static final int CODE_SELECT_IMAGE = 7826;
    private static final int CODE_TAKE_PHOTO = 7827;
    public static final int CODE_REQUEST_PERMISTION = 7828;

    /**
     * Hidden until a validation or server message needs showing; each path that sets its text also
     * makes it visible.
     */
    private TextView tvNotify;
    private EditText editOldPass;
    private EditText editNewPass;
    private EditText editReNewPass;
    private ProgressBar progressBar;
    private AppCompatButton btnNext;
    private ProgressDialog dialog;
    /**
     * Null unless loadData finds a login; resetPass refuses to submit while it is null.
     */
    private User user = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_change_pass_fragment, container, false);
        bindView(view);
        loadData();
        return view;
    }

    private void bindView(View view) {
        tvNotify = view.findViewById(R.id.tvNotify);
        tvNotify.setVisibility(View.GONE);

        editOldPass = view.findViewById(R.id.editOldPass);
        editNewPass = view.findViewById(R.id.editNewPass);
        editReNewPass = view.findViewById(R.id.editReNewPass);
        progressBar = view.findViewById(R.id.progressBar);
        btnNext = view.findViewById(R.id.btnNext);

        btnNext.setOnClickListener(v -> {

            resetPass();
        });
    }

    private void resetPass() {

        // The old password is read but not validated here; only the new pair goes through
        // checkPass.
        String oldPass = editOldPass.getText().toString().trim();
        String newPass = editNewPass.getText().toString().trim();
        String reNewPass = editReNewPass.getText().toString().trim();

        UserManager manager = new UserManager(getContext());
        // Any non-empty text returned by checkPass is treated as an error and stops the submit
        // before any request starts.
        String message = manager.checkPass(newPass, reNewPass);
        if (!TextUtils.isEmpty(message)) {
            tvNotify.setText(message);
            tvNotify.setVisibility(View.VISIBLE);
            return;
        }
        // loadData left no user when nobody is logged in.
        if (user == null) {
            ViewUtil.MToast.toast(getContext(), R.string.pls_login);
            return;
        }

        // Hiding the button while the request runs keeps a second tap from sending another change.
        manager.setOnStartLoadData(() -> {
            progressBar.setVisibility(View.VISIBLE);
            btnNext.setVisibility(View.GONE);
        })
                .setOnFinishChangeDataType((t, mess, s) -> finish(mess, s))
                .changePass(user.getToken(), oldPass, newPass);
    }

    private void loadData() {

        if (!Preference.isLogin(getContext())) {
            ViewUtil.MToast.toast(getContext(), R.string.pls_login);
            return;
        }

        user = Preference.getUserLogin(getContext());
    }

    /**
     * The first value of the three-argument callback is dropped before this point. A non-empty
     * mess is shown both inline and as a toast, and s marks success.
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

        // On success the screen leaves through the activity's back handling. On failure it stays,
        // with the button restored, so the user can retry.
        if (s)
            getActivity().onBackPressed();
    }
}
