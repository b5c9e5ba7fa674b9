/*
 * Shows FavouriteFragment for a User.FavouriteType passed as its ordinal, sending users who are
 * not logged in to LoginActivity. A successful login refreshes; any other result finishes the
 * activity.
 */
package com.ixretec.android.nvlisten.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ixretec.android.nvlisten.MineApp;
import com.ixretec.android.nvlisten.fragment.FavouriteFragment;
import com.ixretec.android.nvlisten.module.User;

public class FavouriteActivity extends BaseFragmentPlayerActivity {

    private static final String KEY_TYPE = "type";

    private static final int LOGIN_CODE = 1;

    private int type;

    public static Intent newIntent(Context context, User.FavouriteType type) {
        Intent intent = new Intent(context, FavouriteActivity.class);
        intent.putExtra(KEY_TYPE, type.ordinal());
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        return FavouriteFragment.newInstance(type);
    }

    @Override
    protected void initial(Bundle savedInstanceState) {
        MainActivity.operationDialog(this);
        // Defaults to HISTORY when the intent has no type.
        type = getIntent().getIntExtra(KEY_TYPE, User.FavouriteType.HISTORY.ordinal());
        // The login screen is started before super.initial, so the fragment is still set up behind
        // it.
        if (!MineApp.isLogin()) {
            startActivityForResult(LoginActivity.newIntent(this), LOGIN_CODE);
        }
        super.initial(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than an OK login, including results for other request codes, finishes
        // the activity.
        if (requestCode == LOGIN_CODE && resultCode == RESULT_OK) {
            refresh();
        }else {
            finish();
        }
    }

    @Override
    protected boolean refreshOption() {
        refresh();
        return true;
    }

}
