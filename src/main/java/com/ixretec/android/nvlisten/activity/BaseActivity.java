/*
 * Base for the app's activities that routes action bar items to overridable hooks. The up button
 * calls returnOption, which finishes by default. Refresh and search items call refreshOption and
 * searchOption, and anything those decline, like any other item, goes to handleOptionItem before
 * the framework default.
 */
package com.ixretec.android.nvlisten.activity;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.ixretec.android.nvlisten.R;

public class BaseActivity extends AppCompatActivity {
    /**
     * onStart reads this to show or hide the up arrow, so subclasses must change it before onStart
     * runs.
     */
    protected boolean isShowReturn = true;

    @Override
    protected void onStart() {
        super.onStart();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(isShowReturn);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            returnOption();
            return true;
        } else if (id == R.id.action_refresh) {
            if (refreshOption())
                return true;
        } else if (id == R.id.action_search) {
            if (searchOption())
                return true;
        }

        if (handleOptionItem(item)) return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        createOptionMenu(menu);
        // Returning true always shows the menu built by createOptionMenu, which by default
        // inflates the refresh menu.
        return true;
    }

    protected void createOptionMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh, menu);
    }

    protected void returnOption() {
        finish();
    }

    protected boolean handleOptionItem(MenuItem item) {
        return false;
    }

    protected boolean refreshOption() {
        return false;
    }

    protected boolean searchOption() {
        return false;
    }
}
