/*
 * Home screen fragment that shows a strip of categories above a two-page pager of recommended
 * album lists. Each page has its own list view, cached albums, paging info, adapter and in-flight
 * flag, all keyed by page index, and `type` says which page `getRecommend` fetches. `onCreate`
 * restores these caches from saved state and starts the category and first recommend requests.
 * `onCreateView` then builds the pages, tabs and pull-to-refresh hooks, and either shows cached
 * data or requests it. Tab taps move the pager, and `onPageSelected` updates the tab icons and
 * fills that page; clicks on categories or albums open `CategoryActivity`.
 */
package com.ixretec.android.nvlisten.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.AccessibilityDelegate;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixretec.android.nvlisten.MineApp;
import com.ixretec.android.nvlisten.R;
import com.ixretec.android.nvlisten.activity.CategoryActivity;
import com.ixretec.android.nvlisten.activity.CategoryActivity.ShowType;
import com.ixretec.android.nvlisten.module.AlbumInfo;
import com.ixretec.android.nvlisten.module.AuthorInfo;
import com.ixretec.android.nvlisten.module.CategoryInfo;
import com.ixretec.android.nvlisten.module.Listen;
import com.ixretec.android.nvlisten.module.Listen.RecommendType;
import com.ixretec.android.nvlisten.module.Module.ResultListener;
import com.ixretec.android.nvlisten.util.ToolUtil;
import com.ixretec.android.nvlisten.widget.AlbumAdapter;
import com.ixretec.android.nvlisten.widget.InternetImageView;
import com.ixretec.android.nvlisten.widget.RefreshListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 应用首页Fragment，进入应用界面后显示，分为“推荐”和“热门”两個界面，页面上方存在导航条。
 */
public class MainFragment extends Fragment implements OnClickListener,
    OnItemClickListener {
  /**
   * Bundle keys used by `onSaveInstanceState` and read back in `onCreate`.
   */
  private static final String KEY_LIST = "list";
  private static final String KEY_PAGE_INFO = "pageinfo";
  private static final String KEY_CATEGORY = "category";
  private static final String KEY_TYPE = "type";
  /**
   * Tab view ids; an id's position in this array is the page index used by every per-page array
   * and map.
   */
  private static final int[] labels = new int[] { R.id.recommend_type_recommend, R.id.recommend_type_hot };
  private static final int NOT_SELECTED = 0;
  private static final int SELECTED = 1;
  /**
   * Both pages inflate the same layout, so `views` and `listviews` have one entry per tab, in tab
   * order.
   */
  private static final int[] viewIds = { R.layout.recommend_list, R.layout.recommend_list };
  /**
   * Indexed as `label_icon[state][page]`, where state is `NOT_SELECTED` (0) or `SELECTED` (1).
   */
  private int[][] label_icon = new int[][] { { R.mipmap.recommend, R.mipmap.hot },
      { R.mipmap.recommend_selected, R.mipmap.hot_selected } };
  private static final int START_ITEM = 0;
  /**
   * Holds the selected tab's view id from `labels`, not a page index, so it can be compared with
   * `View.getId()`.
   */
  private int currentItem;
  private ListView[] listviews = new ListView[labels.length];
  /**
   * Cached albums per page index; the adapter of a page holds the same list object.
   */
  private HashMap<Integer, ArrayList<AlbumInfo>> datas;
  /**
   * Per-page paging data from the server, read through its "now_page" and "total_page" string
   * entries.
   */
  private HashMap<Integer, HashMap<String, String>> pageInfos;
  private View[] views = new View[viewIds.length];
  private ViewPager vp;
  private Listen listen;
  /**
   * One recommend request at a time per page; a call made while that page's request is running is
   * dropped, not queued.
   */
  private boolean[] recommendConnecting = new boolean[labels.length];
  /**
   * Guards the category request in `getData` so only one runs at a time.
   */
  private boolean connecting;
  private AlbumAdapter[] adapters = new AlbumAdapter[labels.length];
  private ArrayList<CategoryInfo> categoryList;
  /**
   * Page index of the page shown, which getRecommend asks for. The request callback keeps the page
   * it asked for, since this may change before the answer arrives.
   */
  private int type;
  private LinearLayout categoryArea;
  private LinearLayout connectionArea;
  private TextView errorAlert;
  private LinearLayout errorArea;
  /**
   * Fallback category icons, cycled by category position when a category has no cover.
   */
  private final int[] category_res = { R.mipmap.mobile, R.mipmap.program, R.mipmap.music, R.mipmap.massage,
      R.mipmap.zhouyi, R.mipmap.audio, R.mipmap.computer };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View mainView = inflater.inflate(R.layout.fragment_main, container, false);

    categoryArea = (LinearLayout) mainView.findViewById(R.id.main_category);
    connectionArea = (LinearLayout) mainView.findViewById(R.id.main_connect);
    errorArea = (LinearLayout) mainView.findViewById(R.id.main_error);
    errorAlert = (TextView) mainView.findViewById(R.id.main_error_message);
    mainView.findViewById(R.id.main_error_refresh).setOnClickListener(this);

    vp = (ViewPager) mainView.findViewById(R.id.main_recommend_container);
    for ( int i = 0; i < viewIds.length; i++ ) {
      // Final copy of the loop index, so each refresh listener keeps its own page.
      final int index = i;
      views[i] = inflater.inflate(viewIds[i], container, false);
      listviews[i] = (ListView) views[i].findViewById(R.id.recommend_list);
      // The tag is the page index, which `onItemClick` uses to pick the cached list.
      listviews[i].setTag(Integer.valueOf(i));
      listviews[i].setOnItemClickListener(this);
      //刷新监听
      ToolUtil.setListViewRefresh(listviews[i], new RefreshListener() {

        @Override
        public void refresh() {
          // Loads more only when the page's info is known and "now_page" differs from "total_page"
          // as strings; for example "3" against "3" stops.
          if (pageInfos == null) return;
          if (pageInfos.get(index) == null) return;
          if (TextUtils.isEmpty(pageInfos.get(index).get("now_page"))) return;
          if (pageInfos.get(index).get("now_page").equals(pageInfos.get(index).get("total_page")))
            return;
          //不是最后一页的话，获取下一页
          type = index;
          getRecommend(false);
        }
      });
    }
    vp.setAdapter(new PagerAdapter() {

      @Override
      public int getCount() {
        return views.length;
      }

      @Override
      public Object instantiateItem(ViewGroup container, int position) {
        // The pre-inflated page view is added and removed as is, so its list and adapter survive
        // paging away and back.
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
    vp.addOnPageChangeListener(new OnPageChangeListener() {

      @Override
      public void onPageScrollStateChanged(int state) {}

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

      @Override
      public void onPageSelected(int position) {
        // Converts the page position back to its tab id so icons and accessibility state follow
        // swipes as well as taps.
        currentItem = labels[position];
        updateSelected();
        type = position;
        // A cached page gets a fresh adapter over its list; an empty page is fetched as a refresh.
        if (datas.get(position) != null && !datas.get(position).isEmpty()) {
          showRecommend(position, false);
        } else {
          getRecommend(true);
        }
      }

    });
    vp.setCurrentItem(START_ITEM);
    // Set directly because the listener is not relied on for the start page.
    currentItem = labels[START_ITEM];
    OnClickListener clickListener = new OnClickListener() {

      @Override
      public void onClick(View v) {
        // Tapping the tab already selected only retries loading, and only when that page has
        // nothing cached.
        if (v.getId() == currentItem) {
          if (datas.get(type) == null || datas.get(type).isEmpty()) {
            getRecommend(true);
          }
          return;
        }
        for ( int i = 0; i < labels.length; i++ ) {
          if (labels[i] == v.getId()) {
            currentItem = labels[i];
            // Moving the pager triggers `onPageSelected`, which does the icon update and loading.
            vp.setCurrentItem(i);
            break;
          }
        }
      }

    };
    for ( int i = 0; i < labels.length; i++ ) {
      View v = mainView.findViewById(labels[i]);
      v.setOnClickListener(clickListener);
      // The delegate reports each tab as a checkable item, checked when it is the current one.
      v.setAccessibilityDelegate(accessibilityDelegate);
    }
    // If a category request is running, the loading area stays up until its callback calls
    // `showCategory`. With no categories a new request is started; otherwise the views just
    // created are filled from the cached list.
    if (connecting) {
      connectionArea.setVisibility(View.VISIBLE);
    } else {
      if (categoryList == null || categoryList.isEmpty()) {
        connectionArea.setVisibility(View.VISIBLE);
        getData();
      } else {
        showCategory();
      }
    }
    // A call here while `onCreate`'s request for the same page is still running is dropped by
    // `recommendConnecting`.
    if (datas.get(type) == null || datas.get(type).isEmpty()) {
      getRecommend(true);
    } else {
      showRecommend(type, false);
    }
    return mainView;
  }

  /**
   * 更新icon
   */
  private void updateSelected() {
    //选中的上移
    int top = (int) (1.25 * getResources().getDisplayMetrics().density);
    Log.i("screen size", "top:" + top);
    // `top` is 1.25dp in whole pixels; at density 2.0 it is (int)2.5 = 2. The selected tab's top
    // margin drops by `top`, floored at 0, and the others rise by `top`, capped at `top`. So a
    // margin of 2 becomes 0 when selected and returns to 2 after, and margins stay within 0..top
    // however often this runs. It needs `getView()` to exist, so it must run after the view is
    // created.
    for ( int i = 0; i < labels.length; i++ ) {
      if (labels[i] == currentItem) {
        ImageButton label = (ImageButton) getView().findViewById(labels[i]);
        //保留的margin
        ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) label.getLayoutParams();
        lp.setMargins(lp.leftMargin, Math.max(0, lp.topMargin - top), lp.rightMargin, lp.bottomMargin);
        label.setLayoutParams(lp);
        label.setImageResource(label_icon[SELECTED][i]);
        Log.i("screen size", "selected margin:" + lp.topMargin);
      } else {
        ImageButton label_other = (ImageButton) getView().findViewById(labels[i]);
        ViewGroup.MarginLayoutParams lp_other = (MarginLayoutParams) label_other.getLayoutParams();
        //如果选为下移，不超过选中状态的margin
        lp_other.setMargins(lp_other.leftMargin, Math.min(top, lp_other.topMargin + top), lp_other.rightMargin,
            lp_other.bottomMargin);
        label_other.setLayoutParams(lp_other);
        Log.i("screen size", " not selected margin:" + lp_other.topMargin);
        label_other.setImageResource(label_icon[NOT_SELECTED][i]);
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Cached albums, paging info and categories are saved so a recreated fragment can show them
    // without fetching again.
    outState.putInt(KEY_TYPE, type);
    outState.putSerializable(KEY_LIST, datas);
    outState.putSerializable(KEY_PAGE_INFO, pageInfos);
    outState.putSerializable(KEY_CATEGORY, categoryList);
    super.onSaveInstanceState(outState);
  }

  /**
   * 向服务器请求推荐
   */
  private void getRecommend(final boolean isRefresh) {
    // The flag is per page, so both pages can load at the same time.
    if (recommendConnecting[type]) {
      return;
    }
    // Each request gets its own `Listen`, so its callback reads the album list and page info of
    // this response only.
    final Listen ls = new Listen(getActivity(), 0);
    ls.setUserInfo(MineApp.getUserInfo());
    RecommendType rt = RecommendType.getInstance(type);
    recommendConnecting[type] = true;
    // The page this request fills, even when the other one is shown by the time it answers.
    final int index = type;
    // Page number asked for: 0 with no page info, otherwise "now_page" + 1, so "2" asks for 3; an
    // unparsable value leaves 0.
    int page = 0;
    if (pageInfos != null && pageInfos.get(type) != null && pageInfos.get(type).get("now_page") != null) {
      try {
        page = Integer.valueOf(pageInfos.get(type).get("now_page")) + 1;
      } catch ( Exception e ) {}
    }
    // Requests 20 albums for the page.
    ls.recommendAlbum(getActivity(), rt, page, 20, new ResultListener() {

      @Override
      public void onFinish(int errorCode, String errorMessage) {
        // With the fragment detached, the result is dropped but the flag is still cleared so later
        // requests can run.
        if (getActivity() == null) {
          recommendConnecting[index] = false;
          return;
        }
        if (errorCode != 0) {
          // An error message replaces the list only when the page has nothing cached; a failed
          // next-page load keeps the items shown.
          if (datas.get(index) == null || datas.get(index).isEmpty()) {
            ToolUtil.showListView(getActivity(), listviews[index],
                getString(R.string.recommend_album_error, errorMessage));
          }
          recommendConnecting[index] = false;
          return;
        }
        ArrayList<AlbumInfo> list = ls.getAlbumList();
        if (list == null || list.isEmpty()) {
          if (datas.get(index) == null || datas.get(index).isEmpty()) {
            ToolUtil.showListView(getActivity(), listviews[index], getString(R.string.recommend_list_empty));
          }
          recommendConnecting[index] = false;
          return;
        }
        // A refresh replaces the items inside the existing list and paging appends to it, so an
        // adapter holding that list can simply be notified. With nothing cached, the returned list
        // itself is stored.
        if (datas.get(index) != null && !datas.get(index).isEmpty()) {
          if (isRefresh) {
            datas.get(index).clear();
            datas.get(index).addAll(list);
          } else {
            datas.get(index).addAll(list);
          }
        } else {
          datas.put(index, list);
        }
        // The page info is replaced by this response's, so the next load continues from it.
        pageInfos.put(index, ls.getPageInfo());
        showRecommend(index, true);
        // Every path clears this page's flag, or the page could never be requested again.
        recommendConnecting[index] = false;
      }
    });
  }

  /**
   * 获取网站上的信息
   */
  private void getData() {
    if (connecting) return;
    // Uses the shared `listen` from `onCreate`; its category list is read back in the callback.
    listen.setId("0");
    listen.setUserInfo(MineApp.getUserInfo());
    connecting = true;
    // Hides an earlier error while retrying; the null check covers calls made before the view
    // exists.
    if (errorArea != null) errorArea.setVisibility(View.GONE);
    listen.category(getActivity(), new ResultListener() {

      @Override
      public void onFinish(int errorCode, String errorMessage) {
        if (getActivity() == null) {
          connecting = false;
          return;
        }
        if (errorCode != 0) {
          showCategoryError(errorMessage);//显示错误信息
          connecting = false;
          return;
        }
        // Cached here so `onCreateView` and `onSaveInstanceState` can reuse it.
        categoryList = listen.getCategoryList();
        if (categoryList == null || categoryList.isEmpty()) {
          showCategoryError(getString(R.string.category_empty));//显示错误信息
          connecting = false;
          return;
        }
        showCategory();
        connecting = false;
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Created here because `getData` below may run before any view exists.
    listen = new Listen(getActivity(), 0);
    type = START_ITEM;
    if (savedInstanceState != null) {
      datas = (HashMap<Integer, ArrayList<AlbumInfo>>) savedInstanceState.getSerializable(KEY_LIST);
      categoryList = (ArrayList<CategoryInfo>) savedInstanceState.getSerializable(KEY_CATEGORY);
      pageInfos = (HashMap<Integer, HashMap<String, String>>) savedInstanceState.getSerializable(KEY_PAGE_INFO);
      // Restores the page that was shown, so the request below targets it.
      type = savedInstanceState.getInt(KEY_TYPE);
    }
    // Both maps are made non-null here, so later code can call `get` on them without checks.
    if (datas == null) {
      datas = new HashMap<Integer, ArrayList<AlbumInfo>>();
    }
    if (pageInfos == null) {
      pageInfos = new HashMap<Integer, HashMap<String, String>>();
    }
    // Starts loading as soon as the fragment is created; the callbacks null-check the view fields
    // that may not exist yet.
    if (categoryList == null || categoryList.isEmpty()) getData();
    if (datas.get(type) == null || datas.get(type).isEmpty()) {
      getRecommend(true);
    }
  }

  /**
   * 分类界面出现
   */
  private void showCategory() {
    if (connectionArea != null) connectionArea.setVisibility(View.GONE);
    if (errorArea != null) errorArea.setVisibility(View.GONE);
    {
      // One layout-params object is shared by every item, giving each a 60px right margin.
      LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      llp.setMargins(0, 0, 60, 0);
      // Appends one item per category to `categoryArea`.
      for ( int i = 0; i < categoryList.size(); i++ ) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.category_item, categoryArea, false);
        InternetImageView imageView = (InternetImageView) v.findViewById(R.id.category_item_img);
        //没有封面时使用本地图标
        if (TextUtils.isEmpty(categoryList.get(i).getCover())) {
          // For example, the ninth category (i = 8) uses `category_res[1]` when it has no cover.
          imageView.setImageResource(category_res[i % category_res.length]);
        } else {
          imageView.setImageURL(categoryList.get(i).getCover());
        }
        imageView.setContentDescription(categoryList.get(i).getName());
        // Image and name button both carry the category position, which `onClick` reads back.
        imageView.setTag(Integer.valueOf(i));
        imageView.setOnClickListener(this);
        Button nameButton = (Button) v.findViewById(R.id.category_item_name);
        nameButton.setText(categoryList.get(i).getName());
        nameButton.setTag(Integer.valueOf(i));
        nameButton.setOnClickListener(this);
        categoryArea.addView(v, llp);
      }
    }
  }

  /**
   * 显示推荐界面，isRefresh为true的时候调用notifyDataSetChanged方法
   */
  private void showRecommend(int index, boolean isRefresh) {
    // Notifying is enough after a load, because the list object is kept, so an appended page keeps
    // the scroll position. The first show, and a page selected again, get a new adapter.
    if (isRefresh && adapters[index] != null) {
      adapters[index].notifyDataSetChanged();
      return;
    }
    // The adapter wraps the cached list object itself, so later in-place changes reach it through
    // `notifyDataSetChanged`.
    adapters[index] = new AlbumAdapter(getActivity(), datas.get(index));
    listviews[index].setAdapter(adapters[index]);
    // The album adapter also handles long clicks on its rows.
    listviews[index].setOnItemLongClickListener(adapters[index]);
    listviews[index].setEnabled(true);
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.main_error_refresh) {//网络重连
      connectionArea.setVisibility(View.VISIBLE);
      errorArea.setVisibility(View.GONE);
      getData();
    } else {//点击类别（图片和文字都可以点）
      // Any other click comes from a category image or name, whose tag is the category position.
      int position = (Integer) v.getTag();
      // Categories with subcategories open a category list; the others open an album list.
      if (categoryList.get(position).isSubcategory()) {
        //显示分类列表
        startActivity(CategoryActivity.newIntent(getActivity(), ShowType.CATEGORY, categoryList.get(position).getName(),
            categoryList.get(position).getId(), null));
      } else {
        //显示书籍列表
        startActivity(CategoryActivity.newIntent(getActivity(), ShowType.ALBUM, categoryList.get(position).getName(),
            categoryList.get(position).getId(), null));
      }
    }
  }

  /**
   * 点击条目，显示文件列表
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Positions count header rows, so they are skipped; with one header, position 3 maps to album
    // 2.
    int num = ((ListView) parent).getHeaderViewsCount();
    if (position < num) return;
    // The list's tag picks which page's albums were clicked.
    int tag = (Integer) parent.getTag();
    AlbumInfo info = datas.get(tag).get(position - num);
    AuthorInfo authorInfo = info.getAuthorInfo();
    // An album without author info passes an empty author name.
    String author = authorInfo != null ? authorInfo.getName() : "";
    Bundle extraData = FileFragment.generateExtraData(info.getCover(), info.getDescription(), info.getCreateTime(),
        info.getUpdateTime(), author, "", 0, info.isFavourite());
    startActivity(CategoryActivity.newIntent(getActivity(), ShowType.FILE, info.getName(), info.getId(), extraData));
  }

  /**
   * 网络错误信息显示
   */
  private void showCategoryError(String errorMessage) {
    // The toast shows even if the view is gone; the view fields are null-checked because this can
    // run before `onCreateView`.
    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
    if (connectionArea != null) connectionArea.setVisibility(View.GONE);
    if (errorArea != null) {
      errorArea.setVisibility(View.VISIBLE);
      if (errorAlert != null) errorAlert.setText(getString(R.string.main_error_message, errorMessage));
    }
  }

  /**
   * Reports each tab as checked or unchecked by comparing its id with `currentItem`.
   */
  private AccessibilityDelegate accessibilityDelegate = new AccessibilityDelegate() {

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
      super.onInitializeAccessibilityNodeInfo(host, info);
      info.setCheckable(true);
      if (currentItem == host.getId()) {
        //缺省状态为false
        info.setChecked(true);
      } else {
        info.setChecked(false);
      }
    }

  };

}
