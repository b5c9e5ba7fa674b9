/*
 * Shows one level of the category tree as a list of names inside CategoryActivity, fetched through
 * Listen with the id from the "url" argument. getData, guarded by the connecting flag, stores the
 * fetched list and shows its names. The list is kept in the saved state, so a recreated fragment
 * shows it without a new request. Tapping an entry asks the activity to open either another
 * category level or the albums of that category.
 */
package com.ixretec.android.nvlisten.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixretec.android.nvlisten.MineApp;
import com.ixretec.android.nvlisten.R;
import com.ixretec.android.nvlisten.activity.CategoryActivity;
import com.ixretec.android.nvlisten.module.CategoryInfo;
import com.ixretec.android.nvlisten.module.Listen;
import com.ixretec.android.nvlisten.module.Module;
import com.ixretec.android.nvlisten.util.ToolUtil;

import java.util.ArrayList;

/**
 * 分類總目錄
 */
public class CategoryFragment extends Fragment implements AdapterView.OnItemClickListener, FragmentGetData {
    private static final String KEY_LIST = "list";

    /**
     * Set only while attached to a CategoryActivity; a null value makes the fetch callback drop
     * its result.
     */
    private CategoryActivity mActivity;
    private String mTitle;
    private String mId;
    /**
     * True while the category request is pending; it blocks a second request and makes
     * onCreateView show the loading state.
     */
    private boolean connecting;
    private ListView mListView;
    private Listen listen;

    protected ArrayList<CategoryInfo> categoryList = null;

    @Override
    public void onAttach(Context context) {
        if (context instanceof CategoryActivity) {
            mActivity = (CategoryActivity) context;
        } else {
            mActivity = null;
        }
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mTitle = args.getString("title");
            mId = args.getString("url");
        }
        // onAttach has already run, so mActivity is set when handed to Listen.
        listen = new Listen(mActivity, 0);
        if (savedInstanceState != null) {
            categoryList = (ArrayList<CategoryInfo>) savedInstanceState.getSerializable(KEY_LIST);
        }

        if (categoryList == null || categoryList.isEmpty()) {
            getData(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mActivity != null)
            mActivity.setTitle(mTitle);
    }

    @Override
    public void onDetach() {
        mActivity = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        mListView = (ListView) rootView.findViewById(R.id.category_list);
        mListView.setOnItemClickListener(this);
        // If the request from onCreate is still pending, the new list shows the loading state and
        // the callback fills it; otherwise saved data is shown or a load is started.
        if (connecting) {
            ToolUtil.connectListView(mActivity, mListView);
        } else {
            if (categoryList != null && !categoryList.isEmpty())
                showData();
            else {
                ToolUtil.connectListView(mActivity, mListView);
                getData(true);
            }
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_LIST, categoryList);
    }

    /**
     * Only names are shown and row i is categoryList index i, which onItemClick relies on since
     * this list has no header.
     */
    private void showData() {
        String[] data = new String[categoryList.size()];
        for (int i = 0; i < categoryList.size(); i++)
            data[i] = categoryList.get(i).getName();
        ToolUtil.showListView(getActivity(), mListView, data);
    }

    /**
     * refresh is not used here: every call fetches the whole category list again and replaces
     * categoryList.
     */
    @Override
    public void getData(boolean refresh) {
        if (connecting)
            return;
        listen.setId(mId);
        listen.setUserInfo(MineApp.getUserInfo());
        connecting = true;
        listen.category(getActivity(), new Module.ResultListener() {
            @Override
            public void onFinish(int errorId, String message) {
                if (mActivity == null) {
                    connecting = false;
                    return;
                }
                // On an error, the server message is shown inside the list itself.
                if (errorId != 0) {
                    ToolUtil.showListView(mActivity, mListView, message);
                    connecting = false;
                    return;
                }
                categoryList = listen.getCategoryList();
                if (categoryList == null || categoryList.isEmpty()) {
                    ToolUtil.showListView(mActivity, mListView, getString(R.string.category_empty));
                    connecting = false;
                    return;
                }
                showData();
                connecting = false;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Subcategories go to the activity as CATEGORY and other entries as ALBUM, each with the
        // entry's id and name and no extra arguments.
        if (categoryList.get(position).isSubcategory())
            mActivity.skipInterface(CategoryActivity.ShowType.CATEGORY,
                    categoryList.get(position).getId(), categoryList.get(position).getName(), null);
        else
            mActivity.skipInterface(CategoryActivity.ShowType.ALBUM,
                    categoryList.get(position).getId(), categoryList.get(position).getName(), null);
    }
}
