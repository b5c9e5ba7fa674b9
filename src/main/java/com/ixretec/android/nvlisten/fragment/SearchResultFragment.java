/*
 * Shows search results for a keyword on two ViewPager pages, albums and files, each a ListView
 * filled page by page through Listen.search. Arrays indexed by page index, which is also the
 * SearchType ordinal, hold each page's list view, adapter, sort order and in-flight flag, while
 * pageInfos keeps the paging info of the last answer that had rows. getData starts a request,
 * updateData merges its rows into albumList or fileList, and showData binds or notifies that
 * page's adapter. A pull at the list asks for the next page until now_page equals total_page. The
 * time and hot buttons pick a sort order and reload from page 0, and a new keyword from
 * SearchActivity clears the lists and paging.
 */
package com.ixretec.android.nvlisten.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixretec.android.nvlisten.R;
import com.ixretec.android.nvlisten.activity.CategoryActivity;
import com.ixretec.android.nvlisten.activity.SearchActivity;
import com.ixretec.android.nvlisten.module.AlbumInfo;
import com.ixretec.android.nvlisten.module.AuthorInfo;
import com.ixretec.android.nvlisten.module.FileInfo;
import com.ixretec.android.nvlisten.module.Listen;
import com.ixretec.android.nvlisten.module.Module;
import com.ixretec.android.nvlisten.util.ToolUtil;
import com.ixretec.android.nvlisten.widget.AlbumAdapter;
import com.ixretec.android.nvlisten.widget.FileAdapter;
import com.ixretec.android.nvlisten.widget.RefreshListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own click listener for tabs, filter buttons and list rows, and implements
 * FragmentGetData through getData.
 */
public class SearchResultFragment extends Fragment implements  AdapterView.OnItemClickListener,View.OnClickListener ,
        FragmentGetData{
    public static final String ARG_TITLE = "title";
    /**
     * Argument key whose value onCreate stores as the search keyword, not as a title or link.
     */
    public static final String ARG_URL = "url";

    private String mTitle;
    private String mKeyword;

    /**
     * Keys for the state saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_PAGE_INFO="pageInfo";
    private static final String KEY_TYPE="type";

    private static final String KEY_LIST="list";
    /**
     * Passed to every Listen that getData creates.
     */
    public static final int REQUEST_CODE_SEARCH=0;


    private ViewPager vp;
    private Listen.SearchType type;

    /**
     * Tab button ids; index i is the page index and the SearchType ordinal, matched in onClick,
     * onPageSelected and the accessibility delegate.
     */
    private static final int[] labels=new int[]{
            R.id.search_type_album,R.id.search_type_file
    };
    /**
     * Layout per page; both pages inflate the same search_list layout, and this length sets the
     * pager's page count.
     */
    private static final int[] viewIds=new int[]{
            R.layout.search_list,R.layout.search_list
    };

   private ListView[] listviews=new ListView[labels.length];
   private View[] views=new View[labels.length];
   /**
    * True while a request for that page is in flight; getData skips a new one for that page, and
    * each branch of the callback clears it.
    */
   private boolean[] connecting=new boolean[]{false,false};

    /**
     * Sort order per page, sent with each search; starts as Order.ALBUM and Order.FILE, and the
     * filter buttons change it only for the shown page.
     */
    private Listen.Order[] currentOrder=new Listen.Order[labels.length];
    private BaseAdapter[] adapters=new BaseAdapter[labels.length];


    private  ImageButton filter;
    private  View filterArea;
    private  ImageButton hot;
    private  ImageView hotOrder;
    private  ImageView time;
    private  ImageView timeOrder;

    /**
     * Backing lists shared with the adapters; null until the first answer with rows for that page.
     */
    private ArrayList<FileInfo> fileList;
    private ArrayList<AlbumInfo> albumList;

    /**
     * Keyed by page index; each value is the page info of the last answer with rows, read through
     * its now_page and total_page entries. A missing or null value makes the next request ask for
     * page 0.
     */
    private HashMap<Integer,HashMap<String,String>> pageInfos;

    /**
     * Bit flags in filterState: TIME or HOT marks the chosen sort, and each ORDER bit flips that
     * sort's direction.
     */
    private static final int FILTER_STATE_TIME=0x01;
    private static final int FILTER_STATE_TIME_ORDER=0x02;
    private static final int FILTER_STATE_HOT=0x04;
    private static final int FILTER_STATE_HOT_ORDER=0x08;

    /**
     * Column indexes into each label_icon row.
     */
    private static final int ICON_NOT_SELECTED=0;
    private static final int ICON_SELECTED=1;

    /**
     * Page index of the shown page, used to mark the matching tab as checked.
     */
    private int currentItem=0;

/**
 * Reports filter and tab state to accessibility services: hot and time count as selected when
 * their bit is set in filterState, the filter button follows filterSelected, and any other host,
 * the tab buttons, is checkable and checked only when its id is the tab of currentItem.
 */
private View.AccessibilityDelegate accessibilityDelegate=new View.AccessibilityDelegate(){

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        switch (host.getId()){
            case R.id.search_hot:
                info.setSelected((filterState&FILTER_STATE_HOT)==FILTER_STATE_HOT);
                break;
            case R.id.search_time:
                info.setSelected((filterState&FILTER_STATE_TIME)==FILTER_STATE_TIME);
                break;
            case R.id.search_filter:
                info.setSelected(filterSelected);
                break;
            default:
                info.setCheckable(true);
                if(labels[currentItem]==host.getId()){
                    info.setChecked(true);
                }else {
                    info.setChecked(false);
                }
        }
    }
};

    /**
     * Per page, the unselected and the selected tab icon, chosen in onPageSelected.
     */
    private int [][]label_icon=new int[][]{
        {R.mipmap.search_album,R.mipmap.search_album_selected},
        {R.mipmap.search_program,R.mipmap.search_program_selected}
};

    public SearchResultFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are optional; without them mTitle and mKeyword stay null until SearchActivity
        // reports a keyword.
        Bundle args = getArguments();
        if (null != args) {
            mTitle = args.getString(ARG_TITLE);
            mKeyword = args.getString(ARG_URL);
        }
        // A null or empty keyword is ignored. A new keyword only drops paging, cached lists and
        // their adapters.
        // The reload happens on the next checkDataEmpty check that finds no data.
        SearchActivity.setKeywordListener(new SearchActivity.KeywordListener() {
            @Override
            public void onKeywordChanged(String keyword) {
                if(keyword!=null&&!keyword.equals("")){
                    mKeyword=keyword;
                    pageInfos=new HashMap<>();
                    fileList=null;
                    albumList=null;
                    // The adapters hold the dropped lists, so the reload binds new ones.
                    adapters=new BaseAdapter[labels.length];
                }
            }
        });
        // Starts on the album page with each page's initial order; saved state below can replace
        // the type.
        type = Listen.SearchType.album;
        currentOrder[Listen.SearchType.album.ordinal()]= Listen.Order.getInstance(Listen.Order.ALBUM);
        currentOrder[Listen.SearchType.file.ordinal()]= Listen.Order.getInstance(Listen.Order.FILE);
        pageInfos =new HashMap<>();
       // Only paging info and the shown page survive recreation, not the lists, so the empty check
       // below is true and the shown page loads again from page 0.
       if(savedInstanceState!=null){
           pageInfos =(HashMap<Integer,HashMap<String,String>>)savedInstanceState.getSerializable(KEY_PAGE_INFO);
           type = Listen.SearchType.valueOf(savedInstanceState.getString(KEY_TYPE));
       }

        // The list views don't exist yet, so getData skips its list setup; onCreateView sees
        // connecting set and calls connectListView on the new list.
        if(checkDataEmpty(type)){
            getData(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_PAGE_INFO, pageInfos);
        outState.putString(KEY_TYPE, type.name());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_result, container, false);

        vp = (ViewPager) rootView.findViewById(R.id.search_container);

        View timeButton = rootView.findViewById(R.id.search_time);
        timeButton.setOnClickListener(SearchResultFragment.this);
        timeButton.setAccessibilityDelegate(accessibilityDelegate);
        View hotButton = rootView.findViewById(R.id.search_hot);
        hotButton.setOnClickListener(SearchResultFragment.this);
        hotButton.setAccessibilityDelegate(accessibilityDelegate);
        timeOrder = (ImageView) rootView.findViewById(R.id.search_time_order);
        hotOrder = (ImageView) rootView.findViewById(R.id.search_hot_order);
        filter = (ImageButton)rootView.findViewById(R.id.search_filter) ;
        filter.setOnClickListener(SearchResultFragment.this);
        filter.setAccessibilityDelegate(accessibilityDelegate);
        filterArea=rootView.findViewById(R.id.search_filter_area);
        // filterSelected starts false, so the filter area begins hidden.
        showFilterArea();

        // Sets the direction icons and their descriptions to match filterState before any click.
        changeFilter();
        for(int i=0;i<viewIds.length;i++){
            views[i] = inflater.inflate(viewIds[i], container, false);
            listviews[i]=(ListView)views[i].findViewById(R.id.search_list);
            // The tag is the page index; onItemClick turns it back into a SearchType.
            listviews[i].setTag(i);
            listviews[i].setOnItemClickListener(SearchResultFragment.this);
            final int index=i;
            ToolUtil.setListViewRefresh(listviews[i], new RefreshListener() {
                @Override
                public void refresh() {
                    // Loads more only after an answer recorded now_page; without page info a pull
                    // does nothing. With now_page "2" and total_page "5", getData(false) asks for
                    // page 3 for the shown type, which is this list's page while it is on screen.
                    if(pageInfos!=null&&pageInfos.get(index)!=null&&!TextUtils.isEmpty(pageInfos.get(index).get("now_page"))){
                        // already on the last page
                        if(pageInfos.get(index).get("now_page").equals(pageInfos.get(index).get("total_page"))){
                            return ;
                        }
                        getData(false);
                    }
                }
            });
        }

        // The pages are the fixed views built above; the adapter only adds them to and removes
        // them from the pager.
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
                container.removeView((View)object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view==object;
            }
        });

        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }
            @Override
            public void onPageSelected(int i) {
                // Each page change hides the filter area and resets filterState to time, then
                // shows the page's cached rows or loads it from page 0.
                type=Listen.SearchType.getInstance(i);
                currentItem=i;
                for(int j=0;j<labels.length;j++){
                    if(j==i){
                        ((ImageButton)rootView.findViewById(labels[j])).setImageResource(label_icon[j][ICON_SELECTED]);
                    }else {
                        ((ImageButton)rootView.findViewById(labels[j])).setImageResource(label_icon[j][ICON_NOT_SELECTED]);
                    }
                }
                filterSelected=false;
                showFilterArea();
                filterState=FILTER_STATE_TIME;
                changeFilter();
                if(!checkDataEmpty(type)){
                    showData(type,false);
                }else {
                   getData(true);
                }
            }
            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // Opens on the saved or default page.
        vp.setCurrentItem(type.ordinal());
        for(int i=0;i<labels.length;i++){
            rootView.findViewById(labels[i]).setOnClickListener(this);
            rootView.findViewById(labels[i]).setAccessibilityDelegate(accessibilityDelegate);
        }
        // A request started before this list existed is still running, so the new list gets
        // connectListView to match it.
        if(connecting[type.ordinal()]){
            ToolUtil.connectListView(getActivity(),listviews[type.ordinal()]);
        } else {
            // Otherwise an empty page loads from page 0, and rows this instance still holds are
            // bound again.
            if(checkDataEmpty(type)){
                ToolUtil.connectListView(getActivity(),listviews[type.ordinal()]);
                getData(true);
            }else {
                showData(type,false);
            }
        }

        return rootView;
    }
/**
 * Whether the filter area is shown; the filter button toggles it and a page change clears it.
 */
private boolean filterSelected=false;
/**
 * Starts on the time sort with both ORDER bits clear.
 */
private int filterState=FILTER_STATE_TIME;
 /**
  * Applies filterSelected to the area's visibility and announces the change for accessibility.
  */
 private void  showFilterArea(){
     if(filterSelected){
         filterArea.setVisibility(View.VISIBLE);
         filterArea.announceForAccessibility(getString(R.string.search_show_filter));
     }
     else {
         filterArea.setVisibility(View.GONE);
         filterArea.announceForAccessibility(getString(R.string.search_hide_filter));
     }
 }
    private void showData(Listen.SearchType type,boolean isRefresh){
        // The adapters keep a reference to albumList or fileList, and updateData changes those
        // lists in place. After a load a notify is enough once an adapter exists, so an appended
        // page keeps the scroll position. Otherwise a new adapter is bound to the page's list.
        if(isRefresh&&adapters[type.ordinal()]!=null){
            adapters[type.ordinal()].notifyDataSetChanged();
            return ;
        }
        BaseAdapter adapter=null;
        // Each new adapter also serves as its list's long-click listener.
        switch (type){
            case file:
                adapter=new FileAdapter(getActivity(),fileList, FileAdapter.ShowType.SEARCH);
                listviews[type.ordinal()].setOnItemLongClickListener((FileAdapter)adapter);
                break;
            case album:
                adapter=new AlbumAdapter(getActivity(),albumList);
                listviews[type.ordinal()].setOnItemLongClickListener((AlbumAdapter)adapter);
                break;
        }
        adapters[type.ordinal()]=adapter;
        listviews[type.ordinal()].setAdapter(adapters[type.ordinal()]);
        listviews[type.ordinal()].setEnabled(true);
    }

    @Override
    public void getData(final  boolean isRefresh) {
        // This request's own page and Listen: the callback fills this page even when the other one
        // is shown by the time it answers, and a search for the other page can't take its answer.
        final Listen.SearchType type=this.type;

        if(connecting[type.ordinal()]){
            return ;
        }
        final Listen listen=new Listen(getActivity(),REQUEST_CODE_SEARCH);
        listen.setKeyword(mKeyword);
        connecting[type.ordinal()]=true;

        if(listviews[type.ordinal()]!=null){
            if(checkDataEmpty(type)){
                ToolUtil.connectListView(getActivity(),listviews[type.ordinal()]);
            }
        }

        // A refresh drops this page's paging, so nextPage below stays 0 and a successful answer
        // replaces the rows instead of appending.
        if(isRefresh){
            pageInfos.put((type.ordinal()),null);
        }
        int nextPage=0;

        // nextPage is now_page + 1, or 0 when there is no page info or the value does not parse;
        // now_page "0" gives 1.
        if(pageInfos !=null&& pageInfos.get(type.ordinal())!=null&& pageInfos.get(type.ordinal()).get("now_page")!=null){
            try {
                nextPage= Integer.valueOf(pageInfos.get(type.ordinal()).get("now_page"))+1;
            }catch (Exception e){
                nextPage=0;
            }
        }
        // Each request asks for 20 rows.
        listen.search(getActivity(), type,
                nextPage, 20, currentOrder[type.ordinal()], new Module.ResultListener() {
            @Override
            public void onFinish(int result, String message) {
                // A detached fragment drops the answer but still clears the flag, or this page
                // would never start another request.
                if(getActivity()==null){
                    connecting[type.ordinal()]=false;
                    return ;
                }
                // On failure the message appears only on a page with no rows; a message containing
                // NO_SEARCH_DATA is shown as it is, any other goes into the search_data_error
                // text.
                if (result != 0) {
                    if(checkDataEmpty(type)){
                        String shownMessage =getString(R.string.search_data_error,message);
                        if(message!=null&&message.contains(Listen.NO_SEARCH_DATA)){
                            shownMessage=message;
                        }
                        ToolUtil.showListView(getActivity(), listviews[type.ordinal()], shownMessage);
                    }
                    connecting[type.ordinal()]=false;
                    return;
                }

                // An answer without rows ends the load; the empty text appears only when the page
                // has no earlier rows.
                boolean infoEmpty=true;
                switch (type){
                    case album:
                        infoEmpty=listen.getAlbumList()==null||listen.getAlbumList().isEmpty();
                    break;
                    case file:
                        infoEmpty=listen.getFileList()==null||listen.getFileList().isEmpty();
                    break;
                }
                if(infoEmpty){
                    if(checkDataEmpty(type)){
                        ToolUtil.showListView(getActivity(), listviews[type.ordinal()], getString(R.string.search_result_empty));
                    }
                    connecting[type.ordinal()]=false;
                    return;
                }

                // Rows are merged and the adapter notified or bound before paging is recorded, so
                // a failed or empty answer leaves the earlier entry, null after a refresh, in
                // place.
                updateData(listen,type,isRefresh);
                showData(type,true);

                pageInfos.put((type.ordinal()), listen.getPageInfo());
                connecting[type.ordinal()]=false;
            }
        });
    }

    /**
     * The filter button only toggles the area; sort buttons change the shown page's currentOrder
     * and reload it from page 0; tab buttons fall through to the pager switch at the end.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.search_filter:
                filterSelected = !filterSelected;
                showFilterArea();
                return ;
            case R.id.search_hot:
                // Pressing the active hot sort flips its direction, and pressing it while time is
                // active switches to hot with its ORDER bit clear. The order is Order.ALBUM + 2,
                // plus 1 when HOT_ORDER is set: from HOT alone a press gives HOT|HOT_ORDER and
                // Order.ALBUM + 3.
                if((filterState&FILTER_STATE_HOT)==FILTER_STATE_HOT){
                    filterState^=FILTER_STATE_HOT_ORDER;
                    int offset=0;
                    if((filterState&FILTER_STATE_HOT_ORDER)!=0){
                        offset=1;
                    }
                    currentOrder[type.ordinal()]= Listen.Order.getInstance(Listen.Order.ALBUM+2+offset);
                }else {
                    filterState=FILTER_STATE_HOT;
                    currentOrder[type.ordinal()]= Listen.Order.getInstance(Listen.Order.ALBUM+2);
                }
                changeFilter();
                getData(true);
                return;
            // Flips the hot direction bit without checking which sort is active, then reloads with
            // Order.ALBUM + 2 or + 3.
            case R.id.search_hot_order:
                filterState^=FILTER_STATE_HOT_ORDER;
                int offset=0;
                if((filterState&FILTER_STATE_HOT_ORDER)!=0){
                    offset=1;
                }
                currentOrder[type.ordinal()]= Listen.Order.getInstance(Listen.Order.ALBUM+2+offset);
                changeFilter();
                getData(true);
                return;
            case R.id.search_time:
                // Same scheme as hot with offset 0: Order.ALBUM, or Order.ALBUM + 1 when
                // TIME_ORDER is set; switching from hot starts at Order.ALBUM.
                if((filterState&FILTER_STATE_TIME)==FILTER_STATE_TIME){
                    filterState^=FILTER_STATE_TIME_ORDER;
                    int offsetTime=0;
                    if((filterState&FILTER_STATE_TIME_ORDER)!=0){
                        offsetTime=1;
                    }
                    currentOrder[type.ordinal()]= Listen.Order.getInstance(Listen.Order.ALBUM+offsetTime);
                }else {
                    filterState=FILTER_STATE_TIME;
                    currentOrder[type.ordinal()]= Listen.Order.getInstance(Listen.Order.ALBUM);
                }
                changeFilter();
                getData(true);
                return;
            case R.id.search_time_order:
                filterState^=FILTER_STATE_TIME_ORDER;
                int offsetTime=0;
                if((filterState&FILTER_STATE_TIME_ORDER)!=0){
                    offsetTime=1;
                }
                currentOrder[type.ordinal()]= Listen.Order.getInstance(Listen.Order.ALBUM+offsetTime);
                changeFilter();
                getData(true);
                return;
        }
        // An id that matches no tab leaves currentItem as it was, so the pager stays on its page.
        for(int i=0;i<labels.length;i++){
            if(labels[i]==v.getId()){
                currentItem=i;
                break;
            }
        }

        // Moving the pager to another page fires onPageSelected, which shows or loads that page.
        vp.setCurrentItem(currentItem);
    }


    /**
     * Draws both direction icons from their ORDER bits with matching content descriptions, then
     * announces the active sort name followed by its direction. TIME|TIME_ORDER, for example,
     * shows search_deorder on timeOrder and announces search_time with that description.
     */
    private void changeFilter(){
        if((filterState&FILTER_STATE_TIME_ORDER)==FILTER_STATE_TIME_ORDER){
            timeOrder.setImageResource(R.mipmap.search_deorder);
            timeOrder.setContentDescription(getString(R.string.search_deorder));
        }else {
            timeOrder.setImageResource(R.mipmap.search_order);
            timeOrder.setContentDescription(getString(R.string.search_order));
        }
        if((filterState&FILTER_STATE_HOT_ORDER)==FILTER_STATE_HOT_ORDER){
            hotOrder.setImageResource(R.mipmap.search_deorder);
            hotOrder.setContentDescription(getString(R.string.search_deorder));
        }else {
            hotOrder.setImageResource(R.mipmap.search_order);
            hotOrder.setContentDescription(getString(R.string.search_order));
        }
        if((filterState&FILTER_STATE_TIME)==FILTER_STATE_TIME){
            timeOrder.announceForAccessibility(getString(R.string.search_time)+timeOrder.getContentDescription());
        }else if((filterState&FILTER_STATE_HOT)==FILTER_STATE_HOT){
           hotOrder.announceForAccessibility(getString(R.string.search_hot) + hotOrder.getContentDescription());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows open nothing; the shift below makes position an index into albumList or
        // fileList.
        if(position< ((ListView)parent).getHeaderViewsCount()){
            return ;
        }
        Listen.SearchType type= Listen.SearchType.getInstance((Integer)parent.getTag());
        position-=((ListView)parent).getHeaderViewsCount();
        switch (type){
            case album:
                AlbumInfo albumInfo=albumList.get(position);
                AuthorInfo authorInfo=albumInfo.getAuthorInfo();
                String author="";
                if(authorInfo!=null){
                    author=authorInfo.getName();
                }
                // Album rows pass an empty file id, and the author falls back to an empty string
                // when the album has no author.
                Bundle args=FileFragment.generateExtraData(albumInfo.getCover(), albumInfo.getDescription(), albumInfo.getCreateTime(), albumInfo.getUpdateTime(),
                        author,"",0,albumInfo.isFavourite());
                startActivity(CategoryActivity.newIntent(getActivity(), CategoryActivity.ShowType.FILE,
                        albumInfo.getName(), albumInfo.getId(), args));
                break;
            case file:
                FileInfo fileInfo=fileList.get(position);
                 albumInfo=fileInfo.getAlbumInfo();
                 // A file without an album has nothing to open, so the click does nothing.
                 if(albumInfo==null){
                     return ;
                 }
                 authorInfo=albumInfo.getAuthorInfo();
                 author="";
                 if(authorInfo!=null){
                     author=authorInfo.getName();
                 }
                 // Same album screen as for an album row, but with the clicked file's id.
                 args=FileFragment.generateExtraData(albumInfo.getCover(), albumInfo.getDescription(), albumInfo.getCreateTime(), albumInfo.getUpdateTime(),
                        author, fileList.get(position).getId(), 0, albumInfo.isFavourite());
                 startActivity(CategoryActivity.newIntent(getActivity(), CategoryActivity.ShowType.FILE,
                        albumInfo.getName(), albumInfo.getId(), args));
                break;
        }

    }

    /**
     * A null list and an empty list of page type both count as empty, and callers fetch from page
     * 0 in that case.
     */
    private boolean checkDataEmpty(Listen.SearchType type){
        boolean dataEmpty=true;
        switch (type){
            case album:
                dataEmpty=albumList ==null|| albumList.isEmpty();
                break;
            case file:
                dataEmpty=fileList ==null|| fileList.isEmpty();
                break;
        }
        return dataEmpty;
    }
    /**
     * The first page of type takes listen's list as the backing list. Later pages are appended to
     * it, and a refresh clears it and refills it in place so the adapter keeps the same list object.
     */
    private void updateData(Listen listen,Listen.SearchType type,boolean isRefresh){
        switch (type){
            case album:
                // The first answer's list object becomes albumList itself, so an adapter bound to
                // it sees later appends and clears.
                if(albumList ==null){
                    albumList =listen.getAlbumList();
                }else if(isRefresh){
                    albumList.clear();
                    albumList.addAll(listen.getAlbumList());
                }else {
                    albumList.addAll(listen.getAlbumList());
                }
                break;
            case file:
                // Same rule for files: the first list is taken as is, later answers change it in
                // place.
                if(fileList ==null){
                    fileList =listen.getFileList();
                }else if(isRefresh){
                    fileList.clear();
                    fileList.addAll(listen.getFileList());
                }else {
                    fileList.addAll(listen.getFileList());
                }
                break;
        }
    }

}
