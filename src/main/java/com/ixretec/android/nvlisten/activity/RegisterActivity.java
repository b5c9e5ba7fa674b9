/*
 * Collects an account, password, confirmation and email, and registers them through User. On
 * success it returns the username and password to the caller as result extras, which the parse
 * helpers read back. Each field has a clear button that is shown only while the field holds text.
 * Back, cancel and the return option all open a confirmation dialog that finishes with
 * RESULT_CANCELED. The field texts are saved on instance-state save and put back in onCreate after
 * the views are set up.
 */
package com.ixretec.android.nvlisten.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixretec.android.nvlisten.R;
import com.ixretec.android.nvlisten.module.Module;
import com.ixretec.android.nvlisten.module.User;
import com.ixretec.android.nvlisten.module.UserInfo;
import com.ixretec.android.nvlisten.util.DialogUtil;
import com.ixretec.android.nvlisten.util.ToolUtil;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private Button clearAccount,clearPassword,clearConfirmPassword,clearEmail;
    private EditText account,password,confirmPassword,email;

    /**
     * These extra keys are shared by putUserData and the two parse helpers, so all three must use
     * the same names.
     */
    private static final String KEY_USERNAME="username";
    private static final String KEY_PASSWORD="password";

    /**
     * Created on the first register attempt and reused for later attempts.
     */
    private User tempUser;

    //-------------------------------------------------------------------//
    //----------------------Override Function----------------------//
    //-----------------------------------------------------------------//

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // initial must run first: it finds the fields and clears them, and only then is the saved
        // text restored over the cleared fields.
        initial();

        if(savedInstanceState!=null){

            // The keys match those written in onSaveInstanceState; an empty saved string is
            // skipped, so that field stays empty with its clear button hidden.
            String accountText=savedInstanceState.getString("account");
            if(!accountText.equals(""))
                account.setText(accountText);

            String passwordText=savedInstanceState.getString("password");
            if(!passwordText.equals(""))
                password.setText(passwordText);

            String confirmPasswordText=savedInstanceState.getString("confirmPassword");
            if(!confirmPasswordText.equals(""))
                confirmPassword.setText(confirmPasswordText);

            String emailText=savedInstanceState.getString("email");
            if(!emailText.equals(""))
                email.setText(emailText);
        }
    }

    @Override
    protected void createOptionMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.register,menu);
    }

    @Override
    protected boolean handleOptionItem(MenuItem item) {

        // Reset empties all four fields, and their watchers then hide the clear buttons. Any other
        // item returns false without reaching the base class.
        if(item.getItemId()==R.id.action_reset) {
            account.setText("");
            password.setText("");
            confirmPassword.setText("");
            email.setText("");
            return true;
        }
        return false;
    }

    @Override
    protected void returnOption() {
        // Routes to the same confirmation that back and cancel use.
        alert();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("account",account.getText().toString());
        outState.putString("password",password.getText().toString());
        outState.putString("confirmPassword",confirmPassword.getText().toString());
        outState.putString("email",email.getText().toString());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here, and the dialog decides whether the activity finishes.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            alert();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // Each clear button empties its own field, and that field's watcher then hides the button.
        switch (v.getId()){
            case R.id.register_button_register:
                register();
                break;
            case R.id.register_button_cancel:
                alert();
                break;
            case R.id.register_button_clearAccount:
                account.setText("");
                break;
            case R.id.register_button_clearPassword:
                password.setText("");
                break;
            case R.id.register_button_clearConfirmPassword:
                confirmPassword.setText("");
                break;
            case R.id.register_button_clearEmail:
                email.setText("");
                break;
            default:break;
        }
    }

    //-------------------------------------------------------------------//
    //----------------------Public Function----------------------//
    //-----------------------------------------------------------------//

    public static Intent newIntent(Context packageContext){
        return new Intent(packageContext,RegisterActivity.class);
    }

    /**
     * A null intent gives ""; otherwise getStringExtra returns null when the extra is absent.
     */
    public static String parseUsername(Intent data){

        if(data==null)
            return "";

        return data.getStringExtra(KEY_USERNAME);
    }

    public static String parsePassword(Intent data){

        if(data==null)
            return "";

        return data.getStringExtra(KEY_PASSWORD);
    }

    //------------------------------------------------------------------//
    //----------------------Private Function----------------------//
    //-----------------------------------------------------------------//

    private void initial(){

        //Button
        findViewById(R.id.register_button_register).setOnClickListener(this);
        findViewById(R.id.register_button_cancel).setOnClickListener(this);
        clearAccount=(Button)findViewById(R.id.register_button_clearAccount);
        clearAccount.setOnClickListener(this);
        clearPassword=(Button)findViewById(R.id.register_button_clearPassword);
        clearPassword.setOnClickListener(this);
        clearEmail=(Button)findViewById(R.id.register_button_clearEmail);
        clearEmail.setOnClickListener(this);
        clearConfirmPassword=(Button)findViewById(R.id.register_button_clearConfirmPassword);
        clearConfirmPassword.setOnClickListener(this);

        //EditText
        account=(EditText)findViewById(R.id.register_edittext_account);
        // Shows the clear button while the account has text and hides it when the account is
        // empty.
        account.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(account.getText().toString().equals(""))
                    clearAccount.setVisibility(View.GONE);
                else
                    clearAccount.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Setting empty text fires the watcher, so the clear button starts out hidden.
        account.setText("");

        email=(EditText)findViewById(R.id.register_edittext_email);
        email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(email.getText().toString().equals(""))
                    clearEmail.setVisibility(View.GONE);
                else
                    clearEmail.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        email.setText("");

        confirmPassword=(EditText)findViewById(R.id.register_edittext_confirmPassword);
        confirmPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(confirmPassword.getText().toString().equals("")) {
                    clearConfirmPassword.setVisibility(View.GONE);
                    // While the field is empty its content description is the hint text, and it is
                    // blanked once text is entered.
                    confirmPassword.setContentDescription(getString(R.string.register_edittext_hint_confirmPassword));
                }
                else {
                    clearConfirmPassword.setVisibility(View.VISIBLE);
                    confirmPassword.setContentDescription("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        confirmPassword.setText("");

        password=(EditText)findViewById(R.id.register_edittext_password);
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(password.getText().toString().equals("")){
                    clearPassword.setVisibility(View.GONE);
                    // Same rule as the confirmation field: the hint becomes the description only
                    // while the field is empty.
                    password.setContentDescription(getString(R.string.register_edittext_hint_password));
                } else {
                    clearPassword.setVisibility(View.VISIBLE);
                    password.setContentDescription("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        password.setText("");
    }

    /**
     * Checks the fields in order: account, password, confirmation (non-empty and equal to the
     * password), then email. The first failure shows a toast and stops. For example, account "a",
     * password "x" and confirmation "y" give the different-password toast, and the email is never
     * checked.
     */
    private void register(){

        final UserInfo tempUserInfo = new UserInfo();

        String account_str=account.getText().toString();
        if(account_str.equals("")){
            Toast.makeText(this,getString(R.string.dialog_message_account_empty),Toast.LENGTH_SHORT).show();
            return;
        }
        tempUserInfo.setUsername(account_str);

        String password_str=password.getText().toString();
        if(password_str.equals("")){
            Toast.makeText(this,getString(R.string.dialog_message_password_empty),Toast.LENGTH_SHORT).show();
            return;
        }
        tempUserInfo.setPassword(password_str);

        String confirmPassword_str=confirmPassword.getText().toString();
        if(confirmPassword_str.equals("")){
            Toast.makeText(this,getString(R.string.dialog_message_confirmPassword_empty),Toast.LENGTH_SHORT).show();
            return;
        }else if(!confirmPassword_str.equals(password.getText().toString())) {
            Toast.makeText(this,getString(R.string.dialog_message_different_password),Toast.LENGTH_SHORT).show();
            return;
        }
        tempUserInfo.setPasswordConfirm(confirmPassword_str);

        String email_str=email.getText().toString();
        if(email_str.equals("")){
            Toast.makeText(this,getString(R.string.dialog_message_email_empty),Toast.LENGTH_SHORT).show();
            return;
        }
        tempUserInfo.setEmail(email_str);

        if(tempUser == null)
            tempUser=new User(this,0);

        // Success is judged by tempUser.getErrorCode() being 0, not by the code argument passed to
        // onFinish.
        tempUser.register(this, tempUserInfo, new Module.ResultListener() {
            @Override
            public void onFinish(int code, String message) {

                if(tempUser.getErrorCode()==0){

                    Toast.makeText(RegisterActivity.this,getString(R.string.register_success),Toast.LENGTH_SHORT).show();
                    // The username and password go back to the caller as result extras under
                    // KEY_USERNAME and KEY_PASSWORD.
                    Intent data=putUserData(tempUserInfo.getUsername(),tempUserInfo.getPassword());
                    setResult(RESULT_OK,data);
                    finish();

                }else{

                    // The failure dialog is shown only while this activity is in the foreground,
                    // so nothing appears over another screen.
                    if (ToolUtil.isActivityForeground(RegisterActivity.this, RegisterActivity.this.getClass().getName())) {

                        DialogUtil.showDialog(
                                RegisterActivity.this,
                                getString(R.string.dialog_title_alert),
                                getString(R.string.register_fail) + " " + getString(R.string.dialog_error_message) + tempUser.getErrorMessage()
                        );
                    }
                }
            }
        });
    }

    /**
     * Packs the credentials under the same keys that parseUsername and parsePassword read.
     */
    private Intent putUserData(String username,String password){
        Intent intent=new Intent();
        intent.putExtra(KEY_USERNAME,username);
        intent.putExtra(KEY_PASSWORD,password);
        return intent;
    }

    private void alert(){
        // The dialog has only an OK button, which sets RESULT_CANCELED and finishes the activity;
        // dismissing the dialog any other way leaves the form open.
        DialogUtil.showDialog(
                this,
                getString(R.string.dialog_title_alert),
                getString(R.string.dialog_message_canceled_register),
                getString(R.string.dialog_button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }
        );
    }
}
