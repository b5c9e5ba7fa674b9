/*
 * Login screen. It validates the trimmed username and password, calls User.login asynchronously,
 * and treats a nonzero result code or a returned user that is not logged in as failure. On success
 * it sets RESULT_OK, stores the user in MineApp, saves the credentials through UserInfo, notifies
 * MineApp.loginListener, then finishes. While a request runs, the progress bar is visible and the
 * login button is disabled; showError restores both. Registration is started for a result, and
 * credentials sent back from it fill the fields and trigger login automatically.
 */
package com.ixretec.android.nvlisten.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixretec.android.nvlisten.MineApp;
import com.ixretec.android.nvlisten.R;
import com.ixretec.android.nvlisten.module.Module;
import com.ixretec.android.nvlisten.module.User;
import com.ixretec.android.nvlisten.module.UserInfo;
import com.ixretec.android.nvlisten.util.DialogUtil;

/**
 * 登录界面
 */

public class LoginActivity extends BaseActivity {
    /**
     * 登录用户
     */
    private User user;
    /**
     * 注册界面请求码
     */
    private final int REGISTER_CODE = 1;

    /**
     * 用户名，密码输入框
     */
    private EditText usernameEditText, passwordEditText;
    /**
     * 登录按钮
     */
    private Button loginButton;
    /**
     * 进度条
     */
    private ProgressBar loadingProgressBar;

    /**
     * 界面跳转监听
     */
    public interface LoginListener {
        /**
         * 跳转
         *
         * @param isLogin 是否登录成功;
         */
        void afterLogin(boolean isLogin);
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, LoginActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        initial();
    }

    /**
     * 初始化登录界面元素
     */
    private void initial() {
        // One User instance is reused for every login attempt on this screen, and its user info is
        // read back in the callback.
        user = new User(this, 0);
        usernameEditText = (EditText) findViewById(R.id.login_username);
        passwordEditText = (EditText) findViewById(R.id.login_password);
        loginButton = (Button) findViewById(R.id.login_login);
        loadingProgressBar = (ProgressBar) findViewById(R.id.login_loading);

        // Prefills the last saved username so only the password must be typed.
        usernameEditText.setText(UserInfo.getSavedUsername(this));
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    login();
                }
                // Returning false leaves the event unconsumed, so the editor's default Done
                // handling still runs after login starts.
                return false;
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.login_register).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivityForResult(RegisterActivity.newIntent(LoginActivity.this), REGISTER_CODE);
                    }
                });
    }

    /**
     * 登陆
     */
    private void login() {
        // Trimming makes whitespace-only input count as empty in the checks below.
        String username = usernameEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString().trim();
        if (TextUtils.isEmpty(username)) {    //不能为空判断
            Toast.makeText(this, R.string.login_username_empty,
                    Toast.LENGTH_SHORT).show();
            return;
        } else if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.login_password_empty,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabling the button blocks a second concurrent request until showError re-enables it or
        // the screen finishes.
        loadingProgressBar.setVisibility(View.VISIBLE);
        loginButton.setEnabled(false);

        user.login(this, username, password, new Module.ResultListener() {
            @Override
            public void onFinish(int resultCode, String result) {
                // A zero code only means the request completed. Success also needs user info that
                // reports a logged-in state; otherwise the generic failure message is shown.
                if (resultCode != 0) {
                    showError(result);
                } else {
                    if (user.getUserInfo() == null || !user.getUserInfo().isLogin()) {
                        showError(getString(R.string.login_fail_message));
                    } else {
                        handleLoginSuccess();
                    }
                }
            }
        });
    }

    /**
     * 错误消息对话框提示
     *
     * @param message 登录错误原因
     */
    private void showError(String message) {
        // Restores the idle state so the user can correct the input and retry.
        loginButton.setEnabled(true);
        loadingProgressBar.setVisibility(View.GONE);

        DialogUtil.showDialog(this, getString(R.string.dialog_title_alert),
                message, getString(R.string.dialog_button_ok), null, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == REGISTER_CODE && resultCode == Activity.RESULT_OK) {
            final String username = RegisterActivity.parseUsername(data);
            final String password = RegisterActivity.parsePassword(data);
            // If registration returned without both values, the fields are left as they were and
            // no login is attempted.
            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                usernameEditText.setText(username);
                passwordEditText.setText(password);

                login();
            }
        } else {
            // Results for other request codes, and unsuccessful registrations, go to the base
            // class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Empty override, so this screen adds no option menu items of its own.
     */
    @Override
    protected void createOptionMenu(Menu menu) {
    }

    /**
     * 登录成功
     */
    private void handleLoginSuccess() {
        Toast.makeText(this, R.string.login_success, Toast.LENGTH_SHORT).show();

        // The result is set before finish so a caller that started this for a result, such as
        // FavouriteProgramActivity, receives RESULT_OK.
        setResult(Activity.RESULT_OK);
        MineApp.setUserInfo(user.getUserInfo());

        UserInfo.saveLoginInfo(this, user.getUserInfo().getUsername(),
                user.getUserInfo().getPassword());

        // The listener receives MineApp.isLogin() evaluated after setUserInfo above.
        if (MineApp.loginListener != null)
            MineApp.loginListener.afterLogin(MineApp.isLogin());

        finish();
    }
}
