/*
 * Launch-time consent screen. On creation it shows a dialog whose OK button requests read access
 * to external storage; onRequestPermissionsResult then shows a permission dialog if that request
 * was denied. The bottom buttons let the user accept and enter MainActivity, leave, or open
 * permission settings through MineFragment.showPermission.
 */
package com.ixretec.android.nvlisten.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.ixretec.android.nvlisten.R;
import com.ixretec.android.nvlisten.fragment.MineFragment;
import com.ixretec.android.nvlisten.util.DialogUtil;
import com.ixretec.android.nvlisten.util.ToolUtil;

public class FirstActivity extends AppCompatActivity implements
        View.OnClickListener {
    /**
     * Request code passed with the storage request and matched again in
     * onRequestPermissionsResult.
     */
    protected static final int REQUEST_STORAGE_CODE = 123;

    public static Intent newIntent(Context context) {
        return new Intent(context, FirstActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_first);

        permission();

        findViewById(R.id.first_button_cancel).setOnClickListener(this);
        findViewById(R.id.first_button_ok).setOnClickListener(this);
        findViewById(R.id.first_button_permission).setOnClickListener(this);
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only the first grant result is checked because exactly one permission is requested. An
        // empty result array, as for an interrupted request, is ignored.
        if ((requestCode == REQUEST_STORAGE_CODE)
                && (grantResults.length > 0)) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                ToolUtil.showPermissionDialog(this, getString(R.string.storage_permission_fail));
            }
        }
    }

    private void permission() {
        DialogUtil.showDialog(this,
                getString(R.string.dialog_title_open_app),
                getString(R.string.dialog_message_open_app),
                getString(R.string.dialog_button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only when the dialog's OK button is pressed, so the system
                        // permission prompt follows the explanation dialog.
                        ToolUtil.getPermission(FirstActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_CODE);
                    }
                }, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.first_button_ok:     //进入主界面
                // commit writes the "first" flag as false synchronously before MainActivity
                // starts.
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putBoolean("first", false).commit();
                startActivity(MainActivity.newIntent(this));
                // Finishing removes this screen from the back stack, so Back from the main screen
                // does not return here.
                finish();
                break;
            case R.id.first_button_cancel:
                // Cancel only closes this screen; the "first" flag is left unchanged.
                finish();
                break;
            case R.id.first_button_permission: //去权限设置
                MineFragment.showPermission(this);
                break;
            default:
                break;
        }
    }
}
