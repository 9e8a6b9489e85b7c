/*
 * Registration screen. It reads the phone, password and repeated password, validates them locally
 * through UserManager, and then sends the registration request. While the request runs, the
 * progress bar replaces the button. On success UserManager saves the returned user and this screen
 * opens the main activity. A user who is already logged in goes straight to the main activity.
 */
package com.iot.tn.app.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.iot.tn.R;
import com.iot.tn.app.MainActivity;
import com.iot.tn.app.base.BaseActivity;
import com.iot.tn.util.Preference;

public class RegisterActivity extends BaseActivity {

    public static int APP_REQUEST_CODE = 99;

    private EditText editPhone;
    private EditText editPass;
    private EditText editRepass;
    private TextView tvNotify;
    private String phone, pass;
    private ProgressBar progressBar;
    private View btnRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // The layout is set before this check. Returning here skips bindView, because
        // showMainActivity has already finished the activity.
        if (Preference.isLogin(context)) {
            showMainActivity();
            return;
        }
        bindView();
    }

    private void bindView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        tvNotify = findViewById(R.id.tvNotify);
        progressBar = findViewById(R.id.progressBar);
        editPhone = findViewById(R.id.editPhone);
        editPass = findViewById(R.id.editPass);
        editRepass = findViewById(R.id.editRePass);

        btnRegister = findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(view -> register());

        // The Done key on the repeat-password field submits just like the button. Other editor
        // actions return false, so the default handling applies.
        editRepass.setOnEditorActionListener((textView, keyCode, keyEvent) -> {
            if (keyCode == EditorInfo.IME_ACTION_DONE) {
                register();
                return true;
            }
            return false;
        });
    }

    private void register() {
        // The values are kept in fields because registerOnServer sends phone and pass after
        // validation has passed.
        phone = editPhone.getText().toString();
        pass = editPass.getText().toString();
        String rePass = editRepass.getText().toString();

        UserManager userManager = new UserManager(this);
        // An empty result means the input is valid. Otherwise it holds the first failing message,
        // and the phone is checked before the passwords.
        String msgError = userManager.checkInfoUser(phone, pass, rePass);
        if (!TextUtils.isEmpty(msgError)) {
            tvNotify.setText(msgError);
            return;
        }
        registerOnServer();
    }

    private void registerOnServer() {
        UserManager userManager = new UserManager(context);
        // The start callback hides the button, so it cannot be tapped again while a request is in
        // flight.
        userManager.setOnStartLoadData(() -> {
            progressBar.setVisibility(View.VISIBLE);
            btnRegister.setVisibility(View.GONE);
        })
                .setOnFinishChangeData((message, success) -> finishRegister(message, success))
                .register(phone, pass);
    }

    /**
     * The button is restored in every case. The message is shown whenever it is non-empty,
     * including on success.
     */
    private void finishRegister(String message, boolean isSuccess) {
        progressBar.setVisibility(View.GONE);
        btnRegister.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(message)) {
            tvNotify.setText(message);
        }
        if (isSuccess) {
            showMainActivity();
        }
    }

    private void showMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        // The login screen is opened before the default handling finishes this activity, so Back
        // always lands on login.
        LoginActivity.show(context);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
