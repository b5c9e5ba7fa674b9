/*
 * Lets a host ask a fragment to load its data.
 */
package com.ixretec.android.nvlisten.fragment;

public interface FragmentGetData {
    void getData(boolean update);
}
