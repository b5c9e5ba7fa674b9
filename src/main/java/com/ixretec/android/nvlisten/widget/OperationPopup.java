/*
 * A centered pop-up that shows an optional title, a list of string choices and a close button over
 * the anchor's window. The PopupWindow and its content are built once in the constructor.
 * setTitle, setItems and setOnItemClickListener only store values, and show binds them to the
 * views on each call, so they must be set before show to take effect.
 */
package com.ixretec.android.nvlisten.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixretec.android.nvlisten.R;

public class OperationPopup {

    private AdapterView.OnItemClickListener mListener;
    private PopupWindow mWindow;
    private Context mContext;
    private View anchorView;
    private View contentView;
    private String mTitle;
    private String[] items;

    private static final int TITLE_RES = R.id.popup_title;
    private static final int LIST_RES = R.id.popup_operation;
    private static final int CLOSE_RES = R.id.popup_close;
    private static final int CONTENT_RES = R.layout.list_item_popup;

    public OperationPopup(Context context, View anchor) {
        this.mContext = context;
        this.anchorView = anchor;
        initialWindow();
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setItems(String[] items) {
        this.items = items;
    }

    /**
     * Creates a focusable PopupWindow holding the inflated list_item_popup content; the throwaway
     * LinearLayout only supplies layout params, since attachToRoot is false.
     */
    private void initialWindow() {
        mWindow = new PopupWindow(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        LinearLayout layout = new LinearLayout(mContext);
        contentView = inflater.inflate(CONTENT_RES, layout, false);
        mWindow.setContentView(contentView);
        mWindow.setFocusable(true);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Returns silently if the window, the anchor or the content is missing.
     */
    public void show() {
        if (mWindow == null) {
            return;
        }

        if (anchorView == null) {
            return;
        }

        if (contentView == null) {
            return;
        }

        setViewOperation();

        // Gravity.CENTER with zero offsets centers the popup in the anchor's window, not next to
        // the anchor itself.
        mWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
    }

    private void setViewOperation() {
        // A null or empty title leaves the title view's existing text unchanged.
        if (!TextUtils.isEmpty(mTitle)) {
            TextView view = (TextView) contentView.findViewById(TITLE_RES);
            view.setText(mTitle);
        }

        // With null or no items the list keeps any earlier adapter and listener; otherwise a new
        // adapter and the current listener are set on every show.
        if (items != null && items.length>0) {
            ListView mlv = (ListView) contentView.findViewById(LIST_RES);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_expandable_list_item_1, items);
            mlv.setAdapter(adapter);
            mlv.setOnItemClickListener(mListener);
        }

        // The close button's listener is set again on each show, and a tap on it dismisses the
        // window.
        View close = contentView.findViewById(CLOSE_RES);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    public void close() {
        if (mWindow == null) {
            return;
        }
        mWindow.dismiss();
    }
}
