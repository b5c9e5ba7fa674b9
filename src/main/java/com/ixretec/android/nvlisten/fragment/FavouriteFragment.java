/*
 * Shows two paged album lists, listening history and favourites, as pages of a ViewPager that a
 * RadioGroup keeps in step, and fetches them from the server through User.favouriteList. mType
 * holds the page index, which is also used as the ordinal of User.FavouriteType; it picks the
 * title, the list that getData fetches, and the in-flight flag for that page. Each reply is stored
 * per page in datas and pageInfos, and showFavourite then either refreshes the page's adapter or
 * binds a new one. Pulling a list to refresh loads the next page until the server's current page
 * equals its total.
 */
package com.ixretec.android.nvlisten.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixretec.android.nvlisten.MineApp;
import com.ixretec.android.nvlisten.R;
import com.ixretec.android.nvlisten.activity.CategoryActivity;
import com.ixretec.android.nvlisten.activity.FavouriteProgramActivity;
import com.ixretec.android.nvlisten.module.AlbumInfo;
import com.ixretec.android.nvlisten.module.AuthorInfo;
import com.ixretec.android.nvlisten.module.User;
import com.ixretec.android.nvlisten.module.UserInfo;
import com.ixretec.android.nvlisten.util.ToolUtil;
import com.ixretec.android.nvlisten.widget.AlbumAdapter;
import com.ixretec.android.nvlisten.widget.RefreshListener;

import java.util.ArrayList;
import java.util.HashMap;

public class FavouriteFragment extends Fragment implements AdapterView.OnItemClickListener, FragmentGetData {
    private int mType;
    /**
     * Radio button ids by page index. Index 0 is history and index 1 is favourites, matching the
     * layouts in viewIds.
     */
    private int [] labels = new int [] {R.id.favourite_type_history, R.id.favourite_type_favourite};
    private int[] viewIds = new int[] { R.layout.history_list, R.layout.favourite_list };
    private View[] views = new View[viewIds.length];
    private ListView[] listviews = new ListView[viewIds.length];
    /**
     * Paging strings from the server for each page index, read by the keys "now_page" and
     * "total_page".
     */
    private HashMap<Integer, HashMap<String, String>> pageInfos = new HashMap<Integer, HashMap<String, String>>();
    private HashMap<Integer, ArrayList<AlbumInfo>> datas = new HashMap<Integer, ArrayList<AlbumInfo>>();
    private static final String ARG_TYPE = "param1";
    private ViewPager vp;
    /**
     * One in-flight flag per page, so each page has at most one request pending while the other
     * page can still load.
     */
    private boolean [] favouriteConnecting = new boolean[] {false, false};
    
    private AlbumAdapter[] adapters = new AlbumAdapter[labels.length];
    
    private static final String TAG = "check favourite list";

    /**
     * The type is the starting page index and must be 0 or 1, because it indexes labels and
     * favouriteConnecting directly.
     */
    public static FavouriteFragment newInstance(int type) {
        FavouriteFragment fragment = new FavouriteFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "favourite fragment is created");
        if (getArguments() != null) {
            mType = getArguments().getInt(ARG_TYPE);
        }
        // This sets the activity title, so it needs the fragment to be attached, which holds
        // during onCreate.
        updateTitle();
        getData(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // This repeats the load begun in onCreate. It is dropped while that request is still
        // pending, because of the page's in-flight flag.
        getData(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "favourite fragment is created view");
        final View view = inflater.inflate(R.layout.fragment_favourite, container, false);
        vp = (ViewPager) view.findViewById(R.id.favourite_container);
        for (int i = 0; i < viewIds.length; i++) {
            final int index = i;
            views[i] = inflater.inflate(viewIds[i], container, false);
            listviews[i] = (ListView) views[i].findViewById(R.id.favourite_list);
            listviews[i].setTag(i);
            listviews[i].setOnItemClickListener(this);
            // Each page gets its own listener, and index is captured so the listener always pages
            // its own list. Example: now_page "2" with total_page "2" stops paging, while now_page
            // "1" with total_page "3" sets mType to this page and appends the next page.
            ToolUtil.setListViewRefresh(listviews[i], new RefreshListener() {
                
                @Override
                public void refresh() {
                    if (pageInfos != null && pageInfos.get(index) != null
                            && !TextUtils.isEmpty(pageInfos.get(index).get("now_page"))) {
                        if (pageInfos.get(index).get("now_page").equals(pageInfos.get(index).get("total_page"))) {
                            return;
                        } else {
                            mType = index;
                            getData(false);
                        }
                    }
                }
            });
        }
        // The program button exists only in the favourites layout, which is why it is looked up in
        // that page's view.
        views[User.FavouriteType.FAVOURITE.ordinal()].findViewById(R.id.favourite_button_program).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startActivity(FavouriteProgramActivity.newIntent(getActivity()));
                    }
                });
        // The pager serves the two views built above. They stay in the views array, so a page that
        // was removed is added again later as the same view, with its list and adapter intact.
        vp.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                return views.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(views[position]);
                return views[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            @Override
            public void onPageSelected(int position) {
                final RadioButton rb = (RadioButton) view.findViewById(labels[position]);
                rb.setChecked(true);
                mType = position;
                updateTitle();
                // A page with no data yet is fetched. Otherwise a fresh adapter is bound to the
                // data it already has.
                if (datas.get(position) == null || datas.get(position).isEmpty()) {
                    getData(true);
                } else {
                    showFavourite(position, false);
                }
            }
            
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The radio button for the starting page is checked before the RadioGroup listener is set,
        // so this first check does not call setCurrentItem.
        vp.setCurrentItem(mType);
        final RadioButton rb = (RadioButton) view.findViewById(labels[mType]);
        rb.setChecked(true);
        ((RadioGroup) view.findViewById(R.id.favourite_type)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A checked id that matches no label falls back to page 0.
                int index = 0;
                for (int i = 0; i < labels.length; i++) {
                    if (labels[i] == checkedId) {
                        index = i;
                        break;
                    }
                }
                vp.setCurrentItem(index);
            }
        });
        return view;
    }

    private void updateTitle() {
        // A value other than the two known ordinals leaves the title unchanged.
        if (mType == User.FavouriteType.HISTORY.ordinal()) {
            getActivity().setTitle(R.string.title_activity_history);
        } else if (mType == User.FavouriteType.FAVOURITE.ordinal()) {
            getActivity().setTitle(R.string.title_activity_favourite);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked list is matched by identity, and its page's AlbumInfo is found by the click
        // position. The author name becomes "" when the album has no author.
        User.FavouriteType type = User.FavouriteType.HISTORY;
        Log.i(TAG, "favourite fragment is item clicked");
        if (parent == listviews[User.FavouriteType.HISTORY.ordinal()]) {
            type = User.FavouriteType.HISTORY;
        } else if (parent == listviews[User.FavouriteType.FAVOURITE.ordinal()]) {
            type = User.FavouriteType.FAVOURITE;
        }
        AlbumInfo album = datas.get(type.ordinal()).get(position);
        AuthorInfo author = album.getAuthorInfo();
        String authorName = author != null ? author.getName() : "";
        Bundle data = FileFragment.generateExtraData(album.getCover(), album.getDescription(), album.getCreateTime(),
                album.getUpdateTime(), authorName, album.getFileId(), album.getPlayTime(), album.isFavourite());
        startActivity(CategoryActivity.newIntent(getActivity(), CategoryActivity.ShowType.FILE, album.getName(), album.getId(), data));
    }

    @Override
    public void getData(final boolean refresh) {
        // A second call for a page whose request is still pending is ignored. The flag is cleared
        // on every path of the callback.
        if (favouriteConnecting[mType]) {
            return;
        }
        favouriteConnecting[mType] = true;
        int pageIndex = 1;
        if (pageInfos != null && pageInfos.get(mType) != null && pageInfos.get(mType).get("now_page") != null) {
            try {
                pageIndex = Integer.valueOf(pageInfos.get(mType).get("now_page")) + 1;
            } catch (Exception e) {
            }
        }
        final User user = new User(getActivity(), 0);
        final UserInfo userInfo = MineApp.getUserInfo();
        if (userInfo != null) {
            user.setUid(userInfo.getUid());
            user.setAccessToken(userInfo.getAccessToken());
        }
        // The page this request is for. mType follows the page shown and may change before the
        // answer arrives, so the answer is kept and shown under this one.
        final int index = mType;
        user.favouriteList(getActivity(), User.FavouriteType.getInstance(mType),
                new com.ixretec.android.nvlisten.module.Module.ResultListener() {

            @Override
            public void onFinish(int code, String error) {
                // A detached fragment has no activity to show anything in, so only the flag is
                // cleared.
                if (getActivity() == null) {
                    favouriteConnecting[index] = false;
                    return;
                }
                if (code != 0) {
                    // A failure replaces the list with the error text only when the page has
                    // nothing loaded. Otherwise the rows already shown stay.
                    if (datas.get(index) == null || datas.get(index).isEmpty()) {
                        ToolUtil.showListView(getActivity(), listviews[index], error);
                    }
                    favouriteConnecting[index] = false;
                    return;
                }
                ArrayList<AlbumInfo> list = user.getAlbumList();
                if (list != null && !list.isEmpty()) {
                    if (datas.get(index) == null || datas.get(index).isEmpty()) {
                        // On the first load the returned list object itself is stored. A refresh
                        // later clears and refills that same object in place, so an adapter that
                        // already holds it only needs notifyDataSetChanged.
                        datas.put(index, list);
                    } else {
                        if (refresh) {
                            datas.get(index).clear();
                            datas.get(index).addAll(list);
                        } else {
                            datas.get(index).addAll(list);
                        }
                    }
                    // The page info is updated only after a non-empty result. An empty result
                    // leaves the current page number as it was.
                    pageInfos.put(index, user.getPageInfo());
                    // After a refresh with an adapter in place, that adapter is notified. After an
                    // append, or on the first load, showFavourite binds a new adapter.
                    showFavourite(index, refresh);
                    favouriteConnecting[index] = false;
                } else {
                    if (datas.get(index) == null || datas.get(index).isEmpty()) {
                        ToolUtil.showListView(getActivity(), listviews[index], getString(R.string.favourite_list_empty));
                    }
                    favouriteConnecting[index] = false;
                }
            }
        });

    }

    /**
     * With dataChanged true and an existing adapter, only a refresh is done. Otherwise a new
     * adapter is bound to the list of page index. That adapter also handles long clicks.
     */
    private void showFavourite(int index, boolean dataChanged) {
        if (dataChanged && adapters[index] != null) {
            adapters[index].notifyDataSetChanged();
            return;
        }
        // History is the fallback for an index that is neither history nor favourites.
        AlbumAdapter.ShowType type = AlbumAdapter.ShowType.HISTORY;
        switch (User.FavouriteType.getInstance(index)) {
        case HISTORY:
            type = AlbumAdapter.ShowType.HISTORY;
            break;
        case FAVOURITE:
            type = AlbumAdapter.ShowType.FAVOURITE;
            break;
        default:
            break;
        }
        adapters[index] = new AlbumAdapter(getActivity(), datas.get(index), type);
        listviews[index].setAdapter(adapters[index]);
        listviews[index].setOnItemLongClickListener(adapters[index]);
        // The list is enabled again here, in case ToolUtil left it disabled while showing a
        // message.
        listviews[index].setEnabled(true);
    }
}
