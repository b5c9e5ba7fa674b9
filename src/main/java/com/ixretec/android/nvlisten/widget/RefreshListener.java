package com.ixretec.android.nvlisten.widget;

/**
 * 刷新接口
 */
public interface RefreshListener {
    /**
     * 刷新
     */
    void refresh();
}
