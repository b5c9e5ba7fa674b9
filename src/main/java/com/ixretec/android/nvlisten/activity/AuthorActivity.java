/*
 * Form for applying as an author or editing an existing author profile. A logged-out user is sent
 * to LoginActivity first, and onActivityResult either leaves or loads the profile once they
 * return. verifyAuthorState fills the five fields from the stored AuthorInfo and switches the
 * title to edit mode. author() validates the fields, then calls User.editAuthor for an existing
 * author or addAuthor otherwise. On success it stores the submitted info in the shared UserInfo
 * and finishes. Back, the up button and the cancel button all go through alert(), which asks
 * before leaving with RESULT_CANCELED.
 */
package com.ixretec.android.nvlisten.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ixretec.android.nvlisten.MineApp;
import com.ixretec.android.nvlisten.R;
import com.ixretec.android.nvlisten.module.AuthorInfo;
import com.ixretec.android.nvlisten.module.Module.ResultListener;
import com.ixretec.android.nvlisten.module.User;
import com.ixretec.android.nvlisten.module.UserInfo;
import com.ixretec.android.nvlisten.util.DialogUtil;
import com.ixretec.android.nvlisten.util.ToolUtil;

public class AuthorActivity extends BaseActivity implements View.OnClickListener {
    private static final int LOGON_REQUEST_CODE = 1;
    private static final String KEY_USERNAME = "username";
    private static final String KEY_FULLNAME = "fullname";
    private EditText account;
    private EditText weixin;
    private EditText mobile;
    private EditText description;
    private EditText fullname;
    /**
     * Created on the first submit and reused afterwards; the result callback reads its error code
     * and message.
     */
    private User tempUser;

    public static Intent newIntent(Context context) {
        return new Intent(context, AuthorActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_author);

        // Login starts for result before the form is built, and onActivityResult finishes this
        // screen if the user is still logged out.
        if (!MineApp.isLogin()) {
            Intent intent = LoginActivity.newIntent(this);
            startActivityForResult(intent, LOGON_REQUEST_CODE);
        }

        // initial() blanks every field and may load the stored profile, so saved text is applied
        // after it and takes precedence.
        initial();

        // Only non-empty saved values are restored, so a field saved blank keeps whatever
        // verifyAuthorState filled in.
        if (savedInstanceState != null) {
            String text = savedInstanceState.getString("account");
            if (!text.equals(""))
                account.setText(text);

            text = savedInstanceState.getString(KEY_FULLNAME);
            if (!text.equals(""))
                fullname.setText(text);

            text = savedInstanceState.getString("mobile");
            if (!text.equals(""))
                mobile.setText(text);

            text = savedInstanceState.getString("weixin");
            if (!text.equals(""))
                weixin.setText(text);

            text = savedInstanceState.getString("description");
            if (!text.equals(""))
                description.setText(text);
        }
    }

    @Override
    protected void createOptionMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.register, menu);
    }

    @Override
    protected boolean handleOptionItem(MenuItem item) {
        int id = item.getItemId();
        // Reset clears all five inputs but leaves tempUser and the stored author info untouched.
        if (id == R.id.action_reset) {
            account.setText("");
            fullname.setText("");
            description.setText("");
            mobile.setText("");
            weixin.setText("");
            return true;
        }
        return false;
    }

    /**
     * The up button asks for confirmation instead of finishing directly.
     */
    @Override
    protected void returnOption() {
        alert();
    }

    /**
     * These keys must match the ones read back in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("account", account.getText().toString());
        outState.putString(KEY_FULLNAME, fullname.getText().toString());
        outState.putString("description", description.getText().toString());
        outState.putString("mobile", mobile.getText().toString());
        outState.putString("weixin", weixin.getText().toString());
    }

    /**
     * requestCode and resultCode are ignored; only the login state after returning decides whether
     * to leave or to load the author profile.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!MineApp.isLogin()) {
            finish();
        } else {
            verifyAuthorState();
        }
    }

    /**
     * Back is consumed so it goes through the confirmation dialog rather than closing the form.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            alert();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.author_button_cancel:
                alert();
                break;
            case R.id.author_button_author:
                author();
                break;
        }
    }

    /**
     * Binds both buttons and the five inputs, blanks every input, then loads an existing profile
     * if the user is already logged in.
     */
    private void initial() {
        View button = findViewById(R.id.author_button_author);
        button.setOnClickListener(this);

        button = findViewById(R.id.author_button_cancel);
        button.setOnClickListener(this);

        account = (EditText) findViewById(R.id.author_edittext_account);
        account.setText("");

        weixin = (EditText) findViewById(R.id.author_edittext_weixin);
        weixin.setText("");

        mobile = (EditText) findViewById(R.id.author_edittext_mobile);
        mobile.setText("");

        description = (EditText) findViewById(R.id.author_edittext_description);
        description.setText("");

        fullname = (EditText) findViewById(R.id.author_edittext_fullname);
        fullname.setText("");

        verifyAuthorState();
    }

    /**
     * Fills the form only for a logged-in user whose AuthorInfo exists, is marked as author and
     * has a status other than -1. Status 1 shows the author_pass notice; any other status shows
     * author_verify, for example 0 as set after a successful submit. The notice opens before the
     * fields are filled, so the form is ready behind the dialog.
     */
    private void verifyAuthorState() {
        if (!MineApp.isLogin()) return;
        UserInfo info = MineApp.getUserInfo();
        if (info == null) return;

        AuthorInfo authorInfo = info.getAuthorInfo();
        if (authorInfo == null) return;
        if (!authorInfo.isAuthor()) return;

        if (authorInfo.getStatus() == -1) return;

        if (authorInfo.getStatus() == 1)
            showAlert(getString(R.string.author_pass));
        else
            showAlert(getString(R.string.author_verify));

        account.setText(authorInfo.getName());
        weixin.setText(authorInfo.getWeixin());
        mobile.setText(authorInfo.getMobile());
        fullname.setText(authorInfo.getRealName());
        description.setText(authorInfo.getDescription());
        setTitle(R.string.title_activity_edit_author);
    }

    /**
     * Two-button notice: the first button only dismisses it so editing can continue, and the
     * second finishes the activity.
     */
    private void showAlert(String message) {
        DialogUtil.showDialog(this, getString(R.string.dialog_title_alert),
                message,
                getString(R.string.dialog_button_reset),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                getString(R.string.dialog_button_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    /**
     * Checks name, real name, description and mobile in that order and stops at the first empty
     * one with its own toast; weixin is optional and left unset when blank.
     */
    private void author() {
        final AuthorInfo tempAuthorInfo = new AuthorInfo();

        String str = account.getText().toString();
        if (str.equals("")) {
            Toast.makeText(this,
                    getString(R.string.dialog_message_author_name_empty),
                    Toast.LENGTH_SHORT).show();
            return;
        } else {
            tempAuthorInfo.setName(str);
        }

        str = fullname.getText().toString();
        if (str.equals("")) {
            Toast.makeText(this,
                    getString(R.string.dialog_message_fullname_empty),
                    Toast.LENGTH_SHORT).show();
            return;
        } else {
            tempAuthorInfo.setRealName(str);
        }

        str = description.getText().toString();
        if (str.equals("")) {
            Toast.makeText(this,
                    getString(R.string.dialog_message_description_empty),
                    Toast.LENGTH_SHORT).show();
            return;
        } else {
            tempAuthorInfo.setDescription(str);
        }

        str = weixin.getText().toString();
        if (!str.equals("")) {
            tempAuthorInfo.setWeixin(str);
        }

        str = mobile.getText().toString();
        if (str.equals("")) {
            Toast.makeText(this,
                    getString(R.string.dialog_message_mobile_empty),
                    Toast.LENGTH_SHORT).show();
            return;
        } else {
            tempAuthorInfo.setMobile(str);
        }

        // The uid and access token are copied from the current UserInfo on every submit, so a
        // reused tempUser carries the latest login.
        if (tempUser == null)
            tempUser = new User(this, 0);

        AuthorInfo userAuthorInfo = null;
        UserInfo userInfo = MineApp.getUserInfo();
        if (userInfo != null) {
            tempUser.setUid(userInfo.getUid());
            tempUser.setAccessToken(userInfo.getAccessToken());

            userAuthorInfo = userInfo.getAuthorInfo();
            // The existing author id is carried into the submitted info; the same condition below
            // picks editAuthor over addAuthor.
            if (userAuthorInfo != null && userAuthorInfo.isAuthor())
                tempAuthorInfo.setId(userAuthorInfo.getId());
        }

        ResultListener listener = new ResultListener() {
            @Override
            public void onFinish(int result, String data) {
                // Success is judged by tempUser's error code being 0, not by the callback's result
                // argument.
                if (tempUser.getErrorCode() == 0) {
                    Toast.makeText(AuthorActivity.this,
                            getString(R.string.author_success),
                            Toast.LENGTH_SHORT).show();

                    UserInfo userInfo = MineApp.getUserInfo();
                    if (userInfo != null) {
                        // The local copy is marked as author with status 0, so reopening this
                        // screen shows the author_verify notice with the submitted values.
                        tempAuthorInfo.setAuthor(true);
                        tempAuthorInfo.setStatus(0);
                        userInfo.setAuthorInfo(tempAuthorInfo);
                    }
                    finish();
                } else {
                    // If the activity is no longer in the foreground, a failure is dropped without
                    // showing a dialog.
                    if (!ToolUtil.isActivityForeground(AuthorActivity.this, AuthorActivity.this.getClass().getName()))
                        return;

                    DialogUtil.showDialog(AuthorActivity.this,
                            getString(R.string.dialog_title_alert),
                            getString(R.string.author_fail) + " "
                                    + getString(R.string.dialog_error_message)
                                    + tempUser.getErrorMessage());
                }
            }
        };

        // Example: a user whose AuthorInfo has isAuthor true gets editAuthor with the copied id; a
        // user with no AuthorInfo, or with isAuthor false, gets addAuthor.
        if (userAuthorInfo != null && userAuthorInfo.isAuthor())
            tempUser.editAuthor(this, tempAuthorInfo, listener);
        else
            tempUser.addAuthor(this, tempAuthorInfo, listener);
    }

    /**
     * Confirmation before leaving; only its OK button sets RESULT_CANCELED and finishes.
     */
    private void alert() {
        DialogUtil.showDialog(this, getString(R.string.dialog_title_alert),
                getString(R.string.dialog_message_canceled_author),
                getString(R.string.dialog_button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AuthorActivity.this.setResult(RESULT_CANCELED);
                        finish();
                    }
                });
    }
}
