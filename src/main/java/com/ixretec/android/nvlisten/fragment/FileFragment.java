/*
 * Shows one album's chapters in a paged list under a header with the album's image, description,
 * dates, author and a favourite toggle. onCreate reads the "title", "url" and "data" arguments and
 * starts the first load unless a saved list exists. getData asks listen for the next page, and its
 * callback assigns, replaces or extends fileList before showData binds it to the ListView through
 * FileAdapter. The connecting flag allows one request at a time, and each branch of the callback
 * clears it. Item clicks and a saved file id hand fileList to PlayService to start playback.
 */
package com.ixretec.android.nvlisten.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixretec.android.nvlisten.MineApp;
import com.ixretec.android.nvlisten.R;
import com.ixretec.android.nvlisten.activity.CategoryActivity;
import com.ixretec.android.nvlisten.activity.LoginActivity;
import com.ixretec.android.nvlisten.list.DataItem;
import com.ixretec.android.nvlisten.list.PlayList;
import com.ixretec.android.nvlisten.module.FileInfo;
import com.ixretec.android.nvlisten.module.Listen;
import com.ixretec.android.nvlisten.module.Module;
import com.ixretec.android.nvlisten.module.User;
import com.ixretec.android.nvlisten.module.UserInfo;
import com.ixretec.android.nvlisten.service.PlayService;
import com.ixretec.android.nvlisten.util.ToolUtil;
import com.ixretec.android.nvlisten.widget.FileAdapter;
import com.ixretec.android.nvlisten.widget.InternetImageView;
import com.ixretec.android.nvlisten.widget.RefreshListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 文件列表
 * 在收到新数据（指的不是下拉刷新）以后，在正在使用的列表为null时，赋值，否则全部追加
 * 收到新数据（下拉刷新）以后，在正在使用的列表为null时，赋值，否则清空添加
 * onSaveInstanceState时，将正在使用的列表和分页信息临时保存
 * 使用正在使用的列表作为ListView的Adapater的数据源
 */
public class FileFragment extends Fragment implements AdapterView.OnItemClickListener,FragmentGetData {

    /**
     * The ARG_ keys are for the bundle from generateExtraData, read back as the "data" argument. The
     * last two are for saved instance state.
     */
    private static final String ARG_IMG = "img";
    private static final String ARG_CREATE_TIME = "create_time";
    private static final String ARG_UPDATE_TIME = "update_time";
    private static final String ARG_AUTHOR = "author";
    private static final String ARG_DESCRIPTION = "description";
    private static final String ARG_FAVOURITE = "favourite";
    private static final String ARG_FILE = "file_id";
    private static final String ARG_TIME = "play_time";
    private static final String KEY_LIST = "list";
    private static final String KEY_PAGE_INFO = "pageinfo";

    /**
     * Set from the "title" argument and applied as the activity title in each onStart.
     */
    private String mTitle;
    /**
     * Set from the "url" argument; it is sent as the id for every chapter request and every
     * favourite add or delete.
     */
    private String mId;
    /**
     * Album details from generateExtraData; updateAlbumFavourite also writes the current favourite
     * state back into it.
     */
    private Bundle mData;
    /**
     * True while a chapter request is pending; getData returns early while it is set, and
     * onCreateView then shows the connecting view instead of starting a second load.
     */
    private boolean connecting;
    private Listen listen;
    /**
     * Sort order sent with every chapter request; the header's order button passes it to
     * mActivity.showOrder.
     */
    private Listen.Order currentOrder;
    /**
     * Adapter data source. After the first result it is the list returned by listen, and later
     * pages are added into this same object so the adapter sees them.
     */
    private ArrayList<FileInfo> fileList;
    /**
     * Paging map from listen, read through "now_page" and "total_page"; null means the next
     * request starts at page 0.
     */
    private HashMap<String, String> pageInfo;
    private ListView mListView;
    private FileAdapter adapter;
    private CategoryActivity mActivity;
    private Button order;
    private ImageButton favouriteButton;
    /**
     * Created on the first favourite click and reused after that.
     */
    private User user;

    /**
     * time is the playback position that resume passes to PlayService for the chapter whose id is
     * fileId; albumFavourite sets the initial icon state.
     */
    public static Bundle generateExtraData(String img, String description, String create, String update, String author, String fileId, int time, boolean albumFavourite){
        Bundle bundle = new Bundle();
        bundle.putString(ARG_IMG, img);
        bundle.putString(ARG_CREATE_TIME, create);
        bundle.putString(ARG_DESCRIPTION, description);
        bundle.putString(ARG_UPDATE_TIME, update);
        bundle.putString(ARG_FILE, fileId);
        bundle.putInt(ARG_TIME, time);
        bundle.putString(ARG_AUTHOR, author);
        bundle.putBoolean(ARG_FAVOURITE, albumFavourite);
        return bundle;
    }


    @Override
    public void onAttach(Context context) {
        // Only a CategoryActivity host is kept; with any other host the title, the order dialog
        // and the load results are skipped.
        if (context instanceof CategoryActivity){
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
        if (args != null){
            mTitle = args.getString("title");
            mId = args.getString("url");
            mData = args.getBundle("data");
        }
        // onAttach runs before onCreate, so mActivity is already set here.
        listen = new Listen(mActivity, 0);
        currentOrder = Listen.Order.getInstance(Listen.Order.FILE);
        // Restores the list and the paging state saved in onSaveInstanceState; the casts rely on
        // the types stored there.
        if (savedInstanceState != null){
            fileList = (ArrayList<FileInfo>) savedInstanceState.getSerializable(KEY_LIST);
            pageInfo = (HashMap<String, String>) savedInstanceState.getSerializable(KEY_PAGE_INFO);
        }
        // The load starts before any view exists, and connecting is set by then, so onCreateView
        // shows the connecting view and does not start a second request.
        if (fileList == null || fileList.isEmpty()){
            getData(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mActivity != null){
            mActivity.setTitle(mTitle);
        }
    }

    @Override
    public void onDetach() {
        // Cleared so that a chapter result arriving later sees null and is dropped.
        mActivity = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_file, container, false);

        mListView = (ListView) v.findViewById(R.id.category_list);
        mListView.setOnItemClickListener(this);
        favouriteButton = (ImageButton) v.findViewById(R.id.album_favourite);
        favouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the state from mData rather than from the icon; with no mData the album
                // counts as not favourite, so a tap adds it.
                boolean isFavourite = mData != null ? mData.getBoolean(ARG_FAVOURITE) : false;
                handleAlbumFavourite(isFavourite);
            }
        });

        //填充专辑信息
        if (mData != null){
            InternetImageView img = (InternetImageView) v.findViewById(R.id.album_img);
            img.setImageURL(mData.getString(ARG_IMG));
            // An empty or missing description is replaced by the album_description_empty string.
            String description = TextUtils.isEmpty(mData.getString(ARG_DESCRIPTION)) ? getString(R.string.album_description_empty) : mData.getString(ARG_DESCRIPTION);
            ((TextView)v.findViewById(R.id.album_description)).setText(getString(R.string.album_description) + description);
            TextView create = (TextView) v.findViewById(R.id.album_create);
            String unknown = getString(R.string.unknown);
            String createStr = mData.getString(ARG_CREATE_TIME);
            createStr = TextUtils.isEmpty(createStr) ? unknown : createStr;
            // Empty dates and an empty author show the unknown string instead.
            create.setText(getString(R.string.album_create_time, createStr));
            TextView update = (TextView) v.findViewById(R.id.album_update);
            String updateStr = mData.getString(ARG_UPDATE_TIME);
            updateStr = TextUtils.isEmpty(updateStr) ? unknown : updateStr;
            update.setText(getString(R.string.album_update_time, updateStr));
            TextView author = (TextView) v.findViewById(R.id.album_author);
            String authorStr = mData.getString(ARG_AUTHOR);
            authorStr = TextUtils.isEmpty(authorStr) ? unknown : authorStr;
            author.setText(getString(R.string.album_author) + authorStr);
            // Sets the initial icon from the passed flag.
            updateAlbumFavourite(mData.getBoolean(ARG_FAVOURITE));
        }

        // Loads the next page only when paging info exists, now_page is non-empty and differs from
        // total_page. For example, "3" against "3" does nothing, while "2" against "3" calls
        // getData(false), which fetches page 3. The pages are compared as strings.
        ToolUtil.setListViewRefresh(mListView, new RefreshListener() {
            @Override
            public void refresh() {
                if (pageInfo != null){
                    String nowPage = pageInfo.get("now_page");
                    if (TextUtils.isEmpty(nowPage)){
                        return;
                    }
                    String totalPage = pageInfo.get("total_page");
                    if (nowPage.equals(totalPage)){
                        return;
                    }
                    getData(false);
                }
            }
        });

        // A request in flight only needs the connecting view; an empty list also needs a load; a
        // list that survived a view rebuild is bound to a new adapter, because update is false.
        if (connecting){
            ToolUtil.connectListView(mActivity, mListView);
        } else if (fileList == null || fileList.isEmpty()) {
            ToolUtil.connectListView(mActivity, mListView);
            getData(true);
        } else {
            showData(false);
        }
        return v;
    }

    //处理专辑是否收藏
    private void handleAlbumFavourite(boolean isFavourite){
        // A user who is not logged in is sent to the login screen, and no request is made.
        if (!MineApp.isLogin()){
            startActivity(LoginActivity.newIntent(getActivity()));
            return;
        }
        final Module.ResultListener listener = new Module.ResultListener() {
            @Override
            public void onFinish(int code, String message) {
                // The fragment is detached: there is no screen left for the toast and the icon.
                if (getActivity() == null){
                    return;
                }
                // On success the icon and mData flip to the new state; on failure the server's
                // message is shown and nothing changes.
                if (code == 0){
                    // The toast depends on whether the album was removed or added.
                    int id = isFavourite ? R.string.not_favourite_album_success : R.string.favourite_album_success;
                    Toast.makeText(getActivity(), id, Toast.LENGTH_SHORT).show();
                    updateAlbumFavourite(!isFavourite);
                } else {
                    //显示具体错误
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Uid and token are copied from MineApp on every click, so a login after this User was
        // created is still picked up.
        if (user == null){
            user = new User(getActivity(), 0);
        }
        UserInfo info = MineApp.getUserInfo();
        if (info != null){
            user.setUid(info.getUid());
            user.setAccessToken(info.getAccessToken());
        }
        // The current state picks the call: a favourite album is deleted and any other album is
        // added, both under mId.
        if (isFavourite){
            user.favouriteDelete(getActivity(), User.FavouriteType.FAVOURITE, mId, listener);
        } else {
            user.favouriteAdd(getActivity(), User.FavouriteType.FAVOURITE, mId, "", 0, listener);
        }
    }


    //更新专辑是否收藏状态
    private void updateAlbumFavourite(boolean favourite){
        if (favourite){
            favouriteButton.setImageResource(R.drawable.favouriteselected);
            favouriteButton.setContentDescription(getString(R.string.list_not_favourite_album));
        } else {
            favouriteButton.setImageResource(R.drawable.favourite);
            favouriteButton.setContentDescription(getString(R.string.list_favourite_album));
        }
        // The next click reads the state from here.
        if (mData != null){
            mData.putBoolean(ARG_FAVOURITE, favourite);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both maps are stored even when null; onCreate then finds no list and loads again.
        outState.putSerializable(KEY_PAGE_INFO, pageInfo);
        outState.putSerializable(KEY_LIST, fileList);
    }

    private void showData(final boolean update){
        // The header is added only when the ListView has none, so a rebuilt view gets a new one.
        // The button starts with the first entry of list_order_file, whatever currentOrder is.
        if (mListView.getHeaderViewsCount() < 1){
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View header = inflater.inflate(R.layout.list_header, mListView, false);
            order = (Button) header.findViewById(R.id.list_button_order);
            order.setText(getResources().getStringArray(R.array.list_order_file)[0]);
            order.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mActivity != null){
                        mActivity.showOrder(mActivity, currentOrder, Listen.Order.FILE, order);
                    }
                }
            });
            mListView.addHeaderView(header);
        }
        // A reload or an appended page (update true) changes fileList in place, so notifying the
        // adapter is enough and the list keeps its scroll position. The first data gets a new
        // adapter.
        if (!update || adapter == null){
            // A new adapter is made when update is false or when no adapter exists yet, which
            // covers the first result.
            adapter = new FileAdapter(getActivity(), fileList);
            mListView.setAdapter(adapter);
            mListView.setOnItemLongClickListener(adapter);
            mListView.setEnabled(true);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void getData(final boolean update) {
        // A second call while a request is pending is ignored, not queued.
        if (connecting){
            return;
        }
        // Id and user info are set before each request, so a changed login applies to the next
        // page.
        listen.setId(mId);
        listen.setUserInfo(MineApp.getUserInfo());
        connecting = true;
        // A reload drops the paging state so that the request below asks for page 0.
        if (update){
            pageInfo = null;
        }
        int nextPage = 0;
        // The next page is now_page plus one: "2" gives 3. A missing or unparsable page gives 0.
        if (pageInfo != null && pageInfo.get("now_page") != null){
            try {
                nextPage = Integer.valueOf(pageInfo.get("now_page")) + 1;
            }catch (Exception e){
                // 页码无法解析时从第0页开始
                nextPage = 0;
            }
        }
        // Requests 30 chapters per page.
        int size = 30;
        listen.chapter(getActivity(), nextPage, size, currentOrder, new Module.ResultListener() {
            @Override
            public void onFinish(int code, String message) {
                // The fragment is detached, so the result is dropped; connecting is still cleared
                // so a later getData can run.
                if (mActivity == null){
                    connecting = false;
                    return;
                }
                if (code == 0){
                    ArrayList<FileInfo> files = listen.getFileList();
                    // An empty page shows the empty message only when nothing is displayed; rows
                    // already shown stay.
                    if (files == null || files.isEmpty()){
                        if (fileList == null || fileList.isEmpty()){
                            ToolUtil.showListView(mActivity, mListView, getString(R.string.file_list_error, getString(R.string.file_empty)));
                        }
                        connecting = false;
                        return;
                    }

                    // On the first result, fileList becomes the list returned by listen, and
                    // resume() may seek and start playback.
                    if (fileList == null) {
                        fileList = files;
                        resume();
                    } else if (update){
                        // A reload clears and refills the same list object, so the adapter needs
                        // no rebinding.
                        fileList.clear();
                        fileList.addAll(files);
                    } else {
                        fileList.addAll(files);
                    }

                    // showData(true) makes the adapter on the first result and otherwise only
                    // notifies it.
                    showData(true);
                    // Stored after the rows are added, so the next request starts from this page's
                    // number.
                    pageInfo = listen.getPageInfo();
                    connecting = false;
                } else {
                    // An error replaces the list with the message only when no rows are shown;
                    // otherwise the rows stay and the message is not shown.
                    if (fileList == null || fileList.isEmpty()){
                        ToolUtil.showListView(mActivity, mListView, getString(R.string.file_list_error, message));
                    }
                    connecting = false;
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListView listView = (ListView) parent;
        // Header rows come first in ListView positions. They are ignored, and the rest are shifted
        // to fileList indexes.
        if (position < listView.getHeaderViewsCount()){
            return;
        }
        // With one header, position 1 becomes fileList index 0.
        position -= listView.getHeaderViewsCount();
        // The whole list is queued, and playback starts at the tapped chapter from position 0.
        PlayService.addAll(fileList);
        PlayService.runService(getActivity(), position, 0);
    }

    /**
     * Runs once, on the first result; it looks for the chapter id from mData and scrolls to it,
     * then starts playback there at the saved time.
     */
    private void resume(){
        if (mData == null){
            return;
        }
        String id = mData.getString(ARG_FILE, "");
        if (TextUtils.isEmpty(id)){
            return;
        }
        for (int i = 0, size = fileList.size(); i < size; i++){
            if (id.equals(fileList.get(i).getId())){
                mListView.setSelection(i);
                PlayService.addAll(fileList);
                // Reads the PlayList entry at the same index i and stores the start time in it as
                // a string under "progress".
                DataItem item = PlayList.getInstance().get(i);
                int time = mData.getInt(ARG_TIME);
                // A negative saved time starts at 0: -5 becomes 0.
                if (time < 0){
                    time = 0;
                }
                if (item != null){
                    item.put("progress", "" + time);
                }
                PlayService.runService(getActivity(), i, time);
                // Stops at the first match; when no chapter matches, nothing is played.
                return;
            }
        }
    }
}
