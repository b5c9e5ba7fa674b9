/*
 * Shows one paged list of favourite programs, each item a FileInfo, fetched with
 * User.favouriteList of type PROGRAM. getData requests a page; its callback stores or appends the
 * files, replaces pageInfo, and calls showData to notify or rebind the FileAdapter. The connecting
 * flag allows one request at a time. The list and page info are saved in the instance state and
 * restored in onCreate, so a recreated fragment can show them without fetching again.
 */
package com.ixretec.android.nvlisten.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ixretec.android.nvlisten.MineApp;
import com.ixretec.android.nvlisten.R;
import com.ixretec.android.nvlisten.activity.CategoryActivity;
import com.ixretec.android.nvlisten.module.AlbumInfo;
import com.ixretec.android.nvlisten.module.AuthorInfo;
import com.ixretec.android.nvlisten.module.FileInfo;
import com.ixretec.android.nvlisten.module.User;
import com.ixretec.android.nvlisten.module.UserInfo;
import com.ixretec.android.nvlisten.util.ToolUtil;
import com.ixretec.android.nvlisten.widget.FileAdapter;
import com.ixretec.android.nvlisten.widget.RefreshListener;

import java.util.ArrayList;
import java.util.HashMap;

public class FavouriteProgramFragment extends Fragment implements AdapterView.OnItemClickListener,
        FragmentGetData {

    /**
     * The server's paging strings, read by the keys "now_page" and "total_page". After a reply it
     * can be null, and it is also restored from saved state.
     */
    private HashMap<String, String> pageInfo = new HashMap<String, String>();
    private ArrayList<FileInfo> datas;
    private ListView mListView;
    private FileAdapter adapter;
    /**
     * True while a request is pending. getData returns at once while it is set.
     */
    private boolean connecting;
    
    private static final String KEY_LIST = "list";
    private static final String KEY_PAGE_INFO = "pageinfo";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The values are cast back to the types written in onSaveInstanceState. datas stays
            // null when nothing was saved under that key.
            datas = (ArrayList<FileInfo>) savedInstanceState.getSerializable(KEY_LIST);
            pageInfo = (HashMap<String, String>) savedInstanceState.getSerializable(KEY_PAGE_INFO);
        }
        // A restored non-empty list skips the first fetch.
        if (datas == null || datas.isEmpty()) {
            getData(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // This always asks for a refresh, but the call is dropped while another request is
        // pending.
        getData(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        mListView = (ListView) view.findViewById(R.id.category_list);
        mListView.setOnItemClickListener(this);
        ToolUtil.setListViewRefresh(mListView, new RefreshListener() {
            
            @Override
            public void refresh() {
                // A missing or empty "now_page", including null pageInfo after a response without
                // it, stops paging. Equal strings mean the last page is loaded.
                if (pageInfo != null && !TextUtils.isEmpty(pageInfo.get("now_page"))) {
                    if (pageInfo.get("now_page").equals(pageInfo.get("total_page"))) {
                        return;
                    } else {
                        getData(false);
                    }
                }
            }
        });
        // While a request is pending, the list only shows its connecting state. The callback binds
        // the adapter through showData when the reply arrives.
        if (connecting) {
            ToolUtil.connectListView(getActivity(), mListView);
            return view;
        }
        if (datas == null || datas.isEmpty()) {
            ToolUtil.connectListView(getActivity(), mListView);
            getData(true);
        } else {
            showData(false);
        }
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The file id passed on comes from the clicked FileInfo, while the other fields come from
        // its album. An item without an album shows a toast and opens nothing.
        AlbumInfo album = datas.get(position).getAlbumInfo();
        if (album == null) {
            Toast.makeText(getActivity(), "专辑信息为空", Toast.LENGTH_SHORT).show();
            return;
        }
        AuthorInfo author = album.getAuthorInfo();
        String authorName = author != null ? author.getName() : "";
        Bundle data = FileFragment.generateExtraData(album.getCover(), album.getDescription(), album.getCreateTime(),
                album.getUpdateTime(), authorName, datas.get(position).getId(), album.getPlayTime(), album.isFavourite());
        startActivity(CategoryActivity.newIntent(getActivity(), CategoryActivity.ShowType.FILE, album.getName(), album.getId(), data));
    }

    @Override
    public void getData(final boolean refresh) {
        // A call made while a request is pending is dropped, not queued.
        if (connecting) {
            return;
        }
        connecting = true;
        int pageIndex = 1;
        if (pageInfo != null && pageInfo.get("now_page") != null) {
            try {
                pageIndex = Integer.valueOf(pageInfo.get("now_page")) + 1;
            } catch (Exception e) {
            }
        }
        final User user = new User(getActivity(), 0);
        final UserInfo userInfo = MineApp.getUserInfo();
        if (userInfo != null) {
            user.setUid(userInfo.getUid());
            user.setAccessToken(userInfo.getAccessToken());
        }
        user.favouriteList(getActivity(), User.FavouriteType.PROGRAM,
                new com.ixretec.android.nvlisten.module.Module.ResultListener() {

            @Override
            public void onFinish(int code, String error) {
                if (getActivity() == null) {
                    connecting = false;
                    return;
                }
                if (code != 0) {
                    if (datas == null || datas.isEmpty()) {
                        ToolUtil.showListView(getActivity(), mListView, error);
                    }
                    connecting = false;
                    return;
                }
                ArrayList<FileInfo> list = user.getFileList();
                if (list != null && !list.isEmpty()) {
                    if (datas == null || datas.isEmpty()) {
                        // The first reply's list object is kept as datas, so a later refresh
                        // clears and refills that same object.
                        datas = list;
                    } else {
                        if (refresh) {
                            datas.clear();
                            datas.addAll(list);
                        } else {
                            // An appended page whose files are all already present, judged by
                            // FileInfo equality, is not added again.
                            if (!datas.containsAll(list)) {
                                datas.addAll(list);
                            }
                        }
                    }
                    pageInfo = user.getPageInfo();
                    showData(refresh);
                    connecting = false;
                } else {
                    if (datas == null || datas.isEmpty()) {
                        ToolUtil.showListView(getActivity(), mListView, getString(R.string.favourite_list_empty));
                    }
                    connecting = false;
                }
            }
        });
    }

    private void showData(boolean dataChanged) {
        // A refresh with an existing adapter only notifies it, because the refill above kept the
        // same list object. Any other case binds a new FileAdapter that also handles long clicks.
        if (dataChanged && adapter != null) {
            adapter.notifyDataSetChanged();
            return;
        }
        adapter = new FileAdapter(getActivity(), datas, FileAdapter.ShowType.FAVOURITE);
        mListView.setAdapter(adapter);
        mListView.setOnItemLongClickListener(adapter);
        mListView.setEnabled(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are written as Serializable, which is what the casts in onCreate expect when
        // they read them back.
        outState.putSerializable(KEY_LIST, datas);
        outState.putSerializable(KEY_PAGE_INFO, pageInfo);
    }
}
