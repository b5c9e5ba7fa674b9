/*
 * Base for single-fragment screens. onCreate sets a layout with a fragment container and calls
 * initial, which by default places the subclass's createFragment result there through
 * showFragment. addFragmentToStack swaps in a new fragment with a back-stack entry, and
 * getInterface returns the current fragment only when it implements FragmentGetData.
 */
package com.ixretec.android.nvlisten.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ixretec.android.nvlisten.R;
import com.ixretec.android.nvlisten.fragment.FragmentGetData;
import com.ixretec.android.nvlisten.util.ToolUtil;

public abstract class BaseFragmentActivity extends BaseActivity {
    protected abstract Fragment createFragment();

    /**
     * Creates a fragment by class name through its no-argument constructor. Returns null for a
     * null or empty name or any reflection failure, such as an unknown class or one that is not a
     * Fragment.
     */
    protected Fragment createFragment(String className) {
        if (className == null || className.equals("")) return null;
        try {
            Class fragmentClass = Class.forName(className);
            return (Fragment) fragmentClass.newInstance();
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_fragment);

        initial(savedInstanceState);
    }

    protected void showFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
        // After recreation the restored fragment already fills the container, so adding another
        // would stack a duplicate.
        if (fragment != null) return;

        fragment = createFragment();
        if (fragment == null) return;
        fragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit();
    }

    public void addFragmentToStack() {
        Fragment fragment = createFragment();
        if (fragment == null) return;

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        // Allowing state loss means a call after onSaveInstanceState does not throw, but the
        // change may not survive recreation.
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void returnOption() {
        // The up button is delegated to ToolUtil.performClickBack rather than finishing.
        ToolUtil.performClickBack(this);
    }

    protected void initial(Bundle savedInstanceState) {
        showFragment();
    }

    protected FragmentGetData getInterface() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
        if (fragment == null) {
            return null;
        }
        if (fragment instanceof FragmentGetData)
            return (FragmentGetData) fragment;

        return null;
    }
}
