/*
 * Shows the albums of one category as a paged list inside CategoryActivity, loading 20 per request
 * from Listen and appending the next page when the list is scrolled to its end. onCreate and
 * onCreateView both call getData, whose connecting flag keeps one request in flight at a time; its
 * callback merges the page into albumList, calls showData and then stores the page info that sets
 * the next page number. The list and page info are kept in the saved state, so a recreated
 * fragment shows them without a new request. Tapping an album hands it to the activity to show its
 * files.
 */
package com.ixretec.android.nvlisten.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.ixretec.android.nvlisten.MineApp;
import com.ixretec.android.nvlisten.R;
import com.ixretec.android.nvlisten.activity.CategoryActivity;
import com.ixretec.android.nvlisten.module.AlbumInfo;
import com.ixretec.android.nvlisten.module.AuthorInfo;
import com.ixretec.android.nvlisten.module.Listen;
import com.ixretec.android.nvlisten.module.Module;
import com.ixretec.android.nvlisten.util.ToolUtil;
import com.ixretec.android.nvlisten.widget.AlbumAdapter;
import com.ixretec.android.nvlisten.widget.RefreshListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 分類細項的各專輯列表
 */
public class AlbumFragment extends Fragment implements AdapterView.OnItemClickListener, FragmentGetData {

    private static final String KEY_LIST = "list";
    private static final String KEY_PAGE_INFO = "pageinfo";

    /**
     * Set only while attached to a CategoryActivity; request callbacks treat null as detached and
     * drop their result.
     */
    private CategoryActivity mActivity;
    private String mTitle;
    private String mId;
    /**
     * True while a request is pending; it blocks a second getData and tells onCreateView to show
     * the loading state.
     */
    private boolean connecting;
    private ListView mListView;

    private ArrayList<AlbumInfo> albumList;
    private AlbumAdapter adapter;
    /**
     * Paging values read as "now_page" and "total_page"; null makes the next request start at page
     * 0.
     */
    private HashMap<String, String> pageInfo;
    private Listen listen;
    private Button order;
    /**
     * Sort order sent with each request, starting at the album order; the header button lets the
     * activity change it.
     */
    private Listen.Order currentOrder;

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
        // onAttach runs before onCreate, so mActivity is already set when it is passed to Listen
        // here.
        listen = new Listen(mActivity, 0);
        currentOrder = Listen.Order.getInstance(Listen.Order.ALBUM);

        if (savedInstanceState != null) {
            albumList = (ArrayList<AlbumInfo>) savedInstanceState.getSerializable(KEY_LIST);
            pageInfo = (HashMap<String, String>) savedInstanceState.getSerializable(KEY_PAGE_INFO);
        }

        // Only a missing or empty list starts a first load; a restored list is shown as it is.
        if (albumList == null || albumList.isEmpty()) {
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_LIST, albumList);
        outState.putSerializable(KEY_PAGE_INFO, pageInfo);
    }

    @Override
    public void onDetach() {
        mActivity = null;
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("check favourite list", "album fragment is paused");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("check favourite list", "album fragment is stopped");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("check favourite list", "album fragment is destoried");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        mListView = (ListView) rootView.findViewById(R.id.category_list);
        // A new list has no adapter yet; the next showData binds one.
        adapter = null;
        mListView.setOnItemClickListener(this);
        ToolUtil.setListViewRefresh(mListView, new RefreshListener() {
            @Override
            public void refresh() {
                // Loads more only when page info is known and the last page is not yet reached;
                // with now_page "3" and total_page "3" nothing happens, as the two are compared as
                // strings.
                if (pageInfo != null && !TextUtils.isEmpty(pageInfo.get("now_page"))) {
                    if (pageInfo.get("now_page").equals(pageInfo.get("total_page")))
                        return;
                    getData(false);
                }
            }
        });
        // A request started in onCreate may still be pending, so the list shows the loading state
        // and the callback fills it later.
        if (connecting) {
            ToolUtil.connectListView(mActivity, mListView);
        } else {
            if (albumList != null && !albumList.isEmpty())
                showData(false);
            else {
                ToolUtil.connectListView(mActivity, mListView);
                getData(true);
            }
        }
        return rootView;
    }

    private void showData(boolean isrefresh) {
        // The header with the order button is added once per ListView, so each new view from
        // onCreateView gets its own; its label starts as the first entry of list_order_album.
        if (mListView.getHeaderViewsCount() < 1) {
            View header = getActivity().getLayoutInflater().inflate(R.layout.list_header, mListView, false);
            order = (Button) header.findViewById(R.id.list_button_order);
            order.setText(getResources().getStringArray(R.array.list_order_album)[0]);
            order.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mActivity != null)
                        mActivity.showOrder(mActivity, currentOrder, Listen.Order.ALBUM, order);
                }
            });
            mListView.addHeaderView(header);
        }
        // A refresh or an appended page changed albumList in place, so notifying the existing
        // adapter is enough and the list keeps its scroll position. Other shows build a new
        // adapter.
        if (isrefresh && adapter != null) {
            adapter.notifyDataSetChanged();
            return;
        }
        adapter = new AlbumAdapter(getActivity(), albumList);
        mListView.setAdapter(adapter);
        mListView.setOnItemLongClickListener(adapter);
        mListView.setEnabled(true);
    }

    /**
     * refresh restarts at page 0 and replaces the list; otherwise the page after now_page is
     * appended.
     */
    @Override
    public void getData(final boolean refresh) {
        if (connecting)
            return;
        listen.setId(mId);
        listen.setUserInfo(MineApp.getUserInfo());
        connecting = true;
        if (refresh) {
            pageInfo = null;
        }
        int pageNumber = 0;
        // With now_page "2" the request asks for page 3; a value that is not a number leaves page
        // 0.
        if (pageInfo != null && pageInfo.get("now_page") != null) {
            try {
                pageNumber = Integer.valueOf(pageInfo.get("now_page")) + 1;
            } catch (Exception ignore) {
            }
        }
        listen.list(getActivity(), pageNumber, 20, currentOrder, new Module.ResultListener() {
            @Override
            public void onFinish(int errorId, String message) {
                // Detached: the flag is cleared so a later load can run, but no views are touched.
                if (mActivity == null) {
                    connecting = false;
                    return;
                }
                if (errorId != 0) {
                    // An error replaces the list with a message only when nothing is shown yet, so
                    // a failed next page keeps the albums already loaded.
                    if (albumList == null || albumList.isEmpty()) {
                        ToolUtil.showListView(mActivity, mListView, getString(R.string.album_list_error, message));
                    }
                    connecting = false;
                    return;
                }
                ArrayList<AlbumInfo> albums = listen.getAlbumList();
                if (albums == null || albums.isEmpty()) {
                    if (albumList == null || albumList.isEmpty())
                        ToolUtil.showListView(mActivity, mListView, getString(R.string.album_list_error, getString(R.string.album_empty)));
                    connecting = false;
                    return;
                }
                // The first page's list object becomes albumList and later pages are copied into
                // that same object, which showData relies on when it only notifies the adapter.
                if (albumList == null) {
                    albumList = albums;
                } else {
                    if (refresh) {
                        albumList.clear();
                        albumList.addAll(albums);
                    } else {
                        albumList.addAll(albums);
                    }
                }

                showData(true);
                // Page info is stored only after a successful, non-empty page, so an error or
                // empty page leaves the next request at the same page.
                pageInfo = listen.getPageInfo();
                connecting = false;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps on the header row are ignored; with one header, position 3 maps to albumList index
        // 2.
        if (position < ((ListView) parent).getHeaderViewsCount())
            return;
        AlbumInfo info = albumList.get(position - ((ListView) parent).getHeaderViewsCount());
        AuthorInfo author = info.getAuthorInfo();
        // An album without author info passes an empty author name.
        String name = author != null ? author.getName() : "";
        Bundle args = FileFragment.generateExtraData(info.getCover(), info.getDescription(),
                info.getCreateTime(), info.getUpdateTime(), name, "", 0, info.isFavourite());
        mActivity.skipInterface(CategoryActivity.ShowType.FILE, info.getId(), info.getName(), args);
    }
}
