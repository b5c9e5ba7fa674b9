/*
 * Hosts a FavouriteProgramFragment in the player base activity and requires a logged-in user. At
 * start it shows the operation hint, then opens LoginActivity for a result if nobody is logged in.
 * A successful login refreshes the screen, and any other result closes it.
 */
package com.ixretec.android.nvlisten.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ixretec.android.nvlisten.MineApp;
import com.ixretec.android.nvlisten.fragment.FavouriteProgramFragment;

/**
 * 收藏的节目
 */

public class FavouriteProgramActivity extends BaseFragmentPlayerActivity {
    /**
     * 登录界面请求码
     */
    private static final int LOGIN_CODE = 1;


    /**
     * Builds the explicit intent that other screens use to open this one.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, FavouriteProgramActivity.class);
    }

    @Override
    protected boolean refreshOption() {
        refresh();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // A cancelled login, or a result under another request code, finishes this screen rather
        // than leaving it open without a user.
        if (requestCode == LOGIN_CODE && resultCode == Activity.RESULT_OK) {
            refresh();
        } else {
            finish();
        }
    }

    @Override
    protected Fragment createFragment() {
        return new FavouriteProgramFragment();
    }

    @Override
    protected void initial(Bundle savedInstanceState) {
        MainActivity.operationDialog(this);//操作建议

        // The login screen is launched before super.initial runs, so the base setup still
        // completes while login is pending.
        if (!MineApp.isLogin()) {
            Intent intent = LoginActivity.newIntent(this);
            startActivityForResult(intent, LOGIN_CODE);
        }
        super.initial(savedInstanceState);
    }


}
