/*
 * Hosts one fragment chosen by ShowType (category, album, search results or file list) and passes
 * it the title, URL and data bundle as arguments. The type, title and URL come from the launching
 * intent; after recreation the saved state replaces those three, while the data bundle is always
 * read from the intent. skipInterface loads a new fragment onto the back stack with new values,
 * and showOrder lets the user change a Listen.Order and then refreshes.
 */
package com.ixretec.android.nvlisten.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Button;

import com.ixretec.android.nvlisten.R;
import com.ixretec.android.nvlisten.fragment.AlbumFragment;
import com.ixretec.android.nvlisten.fragment.CategoryFragment;
import com.ixretec.android.nvlisten.fragment.FileFragment;
import com.ixretec.android.nvlisten.fragment.SearchResultFragment;
import com.ixretec.android.nvlisten.module.Listen;
import com.ixretec.android.nvlisten.util.DialogUtil;

/**
 * Class to display a category activity.
 */
public class CategoryActivity extends BaseFragmentPlayerActivity {

    /**
     * A search started with this code that returns RESULT_OK refreshes the current fragment.
     */
    public static final int REQUEST_CODE_SEARCH = 0;

    /**
     * Each constant holds the class name of the fragment that createFragment builds for it.
     */
    public static enum ShowType {
        CATEGORY(CategoryFragment.class.getName()),
        ALBUM(AlbumFragment.class.getName()),
        SEARCH(SearchResultFragment.class.getName()),
        FILE(FileFragment.class.getName());
        private String name;

        ShowType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private static final String ARG_TYPE = "type";
    public static final String ARG_TITLE = "title";
    public static final String ARG_URL = "url";
    public static final String ARG_DATA = "data";

    private SharedPreferences sp;

    private ShowType mType;
    private String mTitle;
    private String mUrl;
    private Bundle mData;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK returns here, so super only sees OK results of other
        // request codes.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_SEARCH:
                refresh();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_TITLE, mTitle);
        outState.putString(ARG_URL, mUrl);
        // Stored as the enum name so ShowType.valueOf can read it back in initial.
        outState.putString(ARG_TYPE, mType.name());
    }

    @Override
    protected void onStop() {
        RecentActivity.updateDatabase(this);
        super.onStop();
    }

    @Override
    protected boolean refreshOption() {
        refresh();
        return true;
    }

    @Override
    protected void initial(Bundle savedInstanceState) {
        MainActivity.operationDialog(this);
        sp = getPreferences(MODE_PRIVATE);
        mType = ShowType.CATEGORY;
        mTitle = "";
        mUrl = "";
        mData = null;

        Intent intent = getIntent();
        if (intent != null) {
            // The extra must hold a ShowType constant name, as newIntent writes it.
            String type = intent.getStringExtra(ARG_TYPE);
            if (type != null && !type.equals("")) {
                mType = ShowType.valueOf(type);
            }
            if (mType == null) {
                mType = ShowType.CATEGORY;
            }
            mUrl = intent.getStringExtra(ARG_URL);
            mTitle = intent.getStringExtra(ARG_TITLE);
            mData = intent.getBundleExtra(ARG_DATA);
        }
        // Saved state takes precedence over the intent for title, URL and type.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString(ARG_TITLE);
            mUrl = savedInstanceState.getString(ARG_URL);
            String type = savedInstanceState.getString(ARG_TYPE);
            if (type != null && !type.equals("")) {
                ShowType showType = ShowType.valueOf(type);
                if (showType != null) {
                    mType = showType;
                }
            }
        }
        super.initial(savedInstanceState);
    }

    @Override
    protected Fragment createFragment() {
        if (mType == null) {
            mType = ShowType.CATEGORY;
        }
        // The fragment is made from the class name of the type; null is passed on to the caller.
        Fragment fragment = createFragment(mType.getName());
        if (fragment == null) return null;
        // The fragment reads its values back under the same ARG_ keys.
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, mTitle);
        args.putString(ARG_URL, mUrl);
        args.putBundle(ARG_DATA, mData);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The fields keep the new values, and createFragment uses them for the fragment added to the
     * back stack.
     */
    public void skipInterface(ShowType type, String url, String title, Bundle data) {
        mType = type;
        mUrl = url;
        mTitle = title;
        mData = data;
        addFragmentToStack();
    }

    public static Intent newIntent(Context packageContext, ShowType type, String title, String url, Bundle bundle) {
        Intent intent = new Intent(packageContext, CategoryActivity.class);
        intent.putExtra(ARG_TITLE, title);
        intent.putExtra(ARG_URL, url);
        intent.putExtra(ARG_TYPE, type.name());
        intent.putExtra(ARG_DATA, bundle);
        return intent;
    }

    public void showOrder(Context context, final Listen.Order order, final int startIndex, final Button button) {
        if (context == null) return;
        // A startIndex equal to Listen.Order.ALBUM picks the album labels, any other the file
        // labels.
        final int id = startIndex == Listen.Order.ALBUM ? R.array.list_order_album : R.array.list_order_file;
        final String[] orders = context.getResources().getStringArray(id);
        DialogUtil.showDialog(CategoryActivity.this, getString(R.string.dialog_title_order), orders, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The new ordinal is startIndex + which; for example startIndex 3 with the second
                // entry (which 1) gives 4, and choosing the current ordinal only closes the
                // dialog.
                if (order.ordinal() == (startIndex + which)) {
                    dialog.dismiss();
                    return;
                }
                order.setOrdinal(startIndex + which);
                button.setText(orders[which]);
                refresh();
            }
        });
    }

}
