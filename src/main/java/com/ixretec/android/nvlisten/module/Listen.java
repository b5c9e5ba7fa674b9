/*
 * Builds signed requests for an audio listening web service and parses the JSON replies into
 * album, category, file, page and client-update data held on the instance. Each request method
 * sets `method`, registers the listener under that name, clears the matching result field, and
 * validates and appends its parameters. It then hands the string to getWebData, which adds the
 * common parameters and a signature before send. When a reply arrives, onFinish maps the method
 * name to a resolver that refills the result fields, then calls sendMessage once so callers can
 * read the getters. `method`, `id`, `keyword` and `type` are single fields, so one request's
 * settings carry over to whatever runs next on the same instance.
 */
package com.ixretec.android.nvlisten.module;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.ixretec.android.nvlisten.util.JSONUtils;
import com.ixretec.android.nvlisten.util.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Listen extends Module {
    public static final int WHOLE_PAGE = -1;
    public static final CharSequence NO_SEARCH_DATA = "没有相关";
    public static final String GLOBAL_CATEGORY = "0";
    private static final String MODULE_NAME = "Audio";
    public static int ALL_FILE = -1;
    public static final String KEY_NAME = "name";
    public static final String KEY_VALUE = "value";
    public static final String KEY_IMG = "img";
    public static final String KEY_DOWNLOAD_URL = "down_url";
    public static final String KEY_UPDATE_LOG = "update_log";
    public static final String KEY_VERSION_NAME = "version_name";
    public static final String KEY_VERSION_NUMBER = "version_num";
    public static final String KEY_UPDATE_TIME = "update_time";
    public static final String KEY_TOTAL_PAGE = "total_page";
    public static final String KEY_NOW_PAGE = "now_page";
    private static final String KEY_ALBUM_INFO = "album_info";
    private static final String KEY_PAGE_INFO = "page_info";
    private static final String KEY_PAGE_SIZE = "page_size";
    private static final String KEY_CLIENT = "client";
    private static final String JSON_LIST_ALBUM = "album_list";
    private static final String JSON_LIST_CATEGORY = "category_list";
    private static final String JSON_LIST_FILE = "file_list";
    /**
     * Holds whichever identifier the next call needs: chapter sends it as album_id, category and
     * list send it as category_id, and play sends it as file_id.
     */
    private String id;
    private ArrayList<FileInfo> fileList;
    private ArrayList<CategoryInfo> categoryList;
    private ArrayList<AlbumInfo> albumList;
    private UserInfo userInfo;
    /**
     * Filled by resolvePageInfo with the page_size, total_page and now_page strings from the
     * reply's page_info object. It is replaced by a fresh empty map at the start of each album or
     * file list parse.
     */
    private HashMap<String, String> pageInfo;
    private HashMap<String, String> clientInfo;
    /**
     * Result of the last file-info request. play() clears it and onFinish sets it from
     * resolvePlay, which yields null when the reply carries an error or no JSON.
     */
    private FileInfo play;
    private String keyword;
    /**
     * Remembers the SearchType name sent by search so onFinish can choose the album or file
     * parser. It stays null until search has run, and SearchType.valueOf throws on null.
     */
    private String type;
    private String deviceid;

    {
        // id and keyword start empty instead of null, so setId or setKeyword must be called before
        // the requests that read them.
        moduleName = MODULE_NAME;
        address = "https://api.listen-service.example/api/";

        id = "";
        keyword = "";

        deviceid = "Android";
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Returns an empty string when the context is null or the package manager cannot find this
     * package. Otherwise it returns the installed package's versionName.
     */
    public static String getVersionName(Context context) {
        if (context == null) {
            return "";
        }
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    public Listen() {
        super();
    }

    /**
     * The context and mediaId are stored before the null check, so both are set even when ctx is
     * null and the device-id lookup is skipped.
     */
    public Listen(Context ctx, int mediaId) {
        this();
        this.currentContext = ctx;
        this.mediaId = mediaId;
        if (currentContext == null) {
            return;
        }

        ToolUtil.getDeviceId(currentContext);
    }

    @Override
    public void onFinish(String method, String result) {
        switch (Method.valueOf(method)) {
            case get_album_list:
            case get_summary_album_list:
                Log.i("get data album", "result:" + result);
                resolveAlbumList(result);
                break;
            case get_category_list:
                resolveCategoryList(result);
                break;
            case get_file_info:
                play = resolvePlay(result);
                break;
            case get_file_list:
            case get_summary_file_list:
                resolveFileList(result);
                break;
            case search:
                // A search reply is parsed by the type remembered in search: album goes to the
                // album parser and file to the file parser. author reaches default and sets
                // errorCode to 1 without parsing. Each branch sends its own message and returns,
                // so the shared sendMessage below is not reached a second time.
                switch (SearchType.valueOf(type)) {
                    case album:
                        resolveAlbumList(result);
                        sendMessage(method);
                        return;
                    case file:
                        resolveFileList(result);
                        sendMessage(method);
                        return;
                    default:
                        errorCode = 1;
                        errorMessage = "搜索类型错误无法解析。";
                        sendMessage(method);
                        return;
                }
            case get_client_info:
                resolveClientInfo(result);
                break;
            default:
                break;
        }
        sendMessage(method);
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public HashMap<String, String> getPageInfo() {
        return pageInfo;
    }

    public FileInfo getPlayData() {
        return play;
    }

    /**
     * Requests one page of files in the album whose id was set with setId. fileList is nulled
     * first so getFileList returns null until the reply is parsed. A null or empty album_id
     * encoding ends the call before anything is sent; the other parameters are appended only after
     * that check.
     */
    public void chapter(Context ctx, int page, int pageSize, Order order, ResultListener listener) {
        method = Method.get_file_list.name();
        addListener(method, listener);

        fileList = null;

        String data = encodeParam(Param.album_id.name(), id, false, "专辑id不能为空。");
        if (data == null || data.equals("")) {
            return;
        }
        data += encodeParam(Param.page_num.name(), page + "", true, "页码不能为空。");
        data += encodeParam(Param.page_size.name(), pageSize + "", true, "每页显示数量不能为空。");
        data += encodeParam(Param.order.name(), order.name(), true, "页码不能为空。");

        getWebData(ctx, data, listener);
    }

    /**
     * The type is sent lowercased, so RecommendType.HOT goes out as "hot". No value is checked
     * before sending, so unlike chapter or list the request goes out whatever encodeParam returns.
     */
    public void recommendAlbum(Context ctx, RecommendType type, int page, int pageSize, ResultListener listener) {
        method = Method.get_summary_album_list.name();
        addListener(method, listener);

        albumList = null;

        String data = "";
        data += encodeParam(Param.type.name(), type.name().toLowerCase(), false, "推荐类型不能为空。");
        data += encodeParam(Param.page_num.name(), page + "", true, "页码不能为空。");
        data += encodeParam(Param.page_size.name(), pageSize + "", true, "每页显示数量不能为空。");

        Log.i("recommend album", "data:" + data);
        getWebData(ctx, data, listener);
    }

    /**
     * Mirrors recommendAlbum but uses the summary-file method and clears fileList, since that
     * reply is parsed by resolveFileList.
     */
    public void recommendFile(Context ctx, RecommendType type, int page, int pageSize, ResultListener listener) {
        method = Method.get_summary_file_list.name();
        addListener(method, listener);

        fileList = null;

        String data = "";
        data += encodeParam(Param.type.name(), type.name().toLowerCase(), false, "推荐类型不能为空。");
        data += encodeParam(Param.page_num.name(), page + "", true, "页码不能为空。");
        data += encodeParam(Param.page_size.name(), pageSize + "", true, "每页显示数量不能为空。");

        getWebData(ctx, data, listener);
    }

    /**
     * The common parameters from fixParams go first, then the call's own parameters. createSign
     * receives that whole string, so the signature covers every parameter, and anything appended
     * after the signature would fall outside it. The listener argument is not used here because
     * each caller has already registered it with addListener.
     */
    private void getWebData(Context ctx, String data, ResultListener listener) {
        currentContext = ctx;
        data = fixParams() + data;
        data += "&" + createSign(data);

        Log.i("get web", "address:" + address);
        send(data, true);
    }

    /**
     * Sends id as category_id. An empty encoding stops the call before sending and leaves
     * categoryList null.
     */
    public void category(Context ctx, ResultListener listener) {
        method = Method.get_category_list.name();
        addListener(method, listener);

        categoryList = null;

        String data = encodeParam(Param.category_id.name(), id, false, "分类id不能为空。");
        if (data == null || data.equals("")) {
            return;
        }

        getWebData(ctx, data, listener);
    }

    /**
     * Requests one page of albums in the category held in id. page_num, page_size and order are
     * added only after the category_id check passes.
     */
    public void list(Context ctx, int page, int pageSize, Order order, ResultListener listener) {
        method = Method.get_album_list.name();
        addListener(method, listener);

        albumList = null;

        String data = encodeParam(Param.category_id.name(), id, false, "分类id不能为空 。");
        if (data == null || data.equals("")) {
            return;
        }
        data += encodeParam(Param.page_num.name(), page + "", true, "页码不能为空。");
        data += encodeParam(Param.page_size.name(), pageSize + "", true, "每页显示数目不能为空。");
        data += encodeParam(Param.order.name(), order.name(), true, "排序方式不能为空。");
        Log.i("get data album", "data:" + data);
        getWebData(ctx, data, listener);
    }

    /**
     * Reads the keyword set by setKeyword rather than taking it as a parameter. Both albumList and
     * fileList are cleared because the reply may fill either one, depending on searchType.
     */
    public void search(Context ctx, SearchType searchType, int page, int pageSize, Order order, ResultListener listener) {
        method = Method.search.name();
        addListener(method, listener);

        albumList = null;
        fileList = null;

        String data = encodeParam(Param.search_word.name(), keyword, false, "搜索关键词不能为空。");
        if (data == null || data.equals("")) {
            return;
        }
        data += encodeParam(Param.order.name(), order.name(), true, "排序方式不能为空。");
        data += encodeParam(Param.page_size.name(), pageSize + "", true, "每页显示数目不能为空。");
        data += encodeParam(Param.page_num.name(), page + "", true, "页码不能为空。");
        data += encodeParam(Param.search_type.name(), searchType.name(), true, "搜索类型不能为空。");
        // Saved only after the keyword check has passed, so an early return leaves the previous
        // search type in place.
        type = searchType.name();

        getWebData(ctx, data, listener);
    }

    public void play(Context ctx, ResultListener listener) {
        play = null;

        method = Method.get_file_info.name();
        addListener(method, listener);

        String data = encodeParam(Param.file_id.name(), id, false, "文件id不能为空。");
        if (data == null || data.equals("")) {
            return;
        }

        getWebData(ctx, data, listener);
    }

    private FileInfo resolvePlay(String result) {
        JSONObject json = initialJSON(result);
        if (json == null) {
            return null;
        }

        return FileInfo.getInstance(json);
    }

    private void resolvePageInfo(JSONObject json) {
        pageInfo = new HashMap<String, String>();
        pageInfo.put(KEY_PAGE_SIZE, JSONUtils.resolveString(json, KEY_PAGE_SIZE));
        pageInfo.put(KEY_TOTAL_PAGE, JSONUtils.resolveString(json, KEY_TOTAL_PAGE));
        pageInfo.put(KEY_NOW_PAGE, JSONUtils.resolveString(json, KEY_NOW_PAGE));
    }

    @Override
    protected String fixParams() {
        String data = super.fixParams();
        data += "&deviceid=" + deviceid;

        if (userInfo != null && !TextUtils.isEmpty(userInfo.getUid()) && !TextUtils.isEmpty(userInfo.getAccessToken())) {
            data += encodeParam(Param.uid.name(), userInfo.getUid(), false, "用户id为空。");
            data += encodeParam(Param.access_token.name(), userInfo.getAccessToken(), false, "用户token为空。");
        }

        return data;
    }

    public void clientInfo(Context ctx, ResultListener listener) {
        method = Method.get_client_info.name();
        addListener(method, listener);
        getWebData(ctx, "", listener);
    }

    /**
     * clientInfo is replaced with an empty map before the error check, so after any reply
     * getClientInfo returns a map. That map is empty when errorCode is non-zero or the text is not
     * JSON.
     */
    private void resolveClientInfo(String result) {
        clientInfo = new HashMap<String, String>();
        resolveErrorCode(result);
        if (errorCode != 0) {
            return;
        }

        JSONObject json = JSONUtils.createJSONObject(result);
        if (json == null) {
            return;
        }

        clientInfo.put(KEY_CLIENT, JSONUtils.resolveString(json, KEY_CLIENT));
        clientInfo.put(KEY_VERSION_NUMBER, JSONUtils.resolveString(json, KEY_VERSION_NUMBER));
        clientInfo.put(KEY_VERSION_NAME, JSONUtils.resolveString(json, KEY_VERSION_NAME));
        clientInfo.put(KEY_DOWNLOAD_URL, JSONUtils.resolveString(json, KEY_DOWNLOAD_URL));
        clientInfo.put(KEY_UPDATE_LOG, JSONUtils.resolveString(json, KEY_UPDATE_LOG));
        clientInfo.put(KEY_UPDATE_TIME, JSONUtils.resolveString(json, KEY_UPDATE_TIME));
    }

    public HashMap<String, String> getClientInfo() {
        return clientInfo;
    }

    /**
     * Returns without downloading when url is null or empty. With a null context the Download is
     * built from the url alone, and lock is passed to setIsShow.
     */
    public void update(Context context, String url, String path, String name, boolean lock, Download.DownloadListener listener) {
        currentContext = context;
        if (url == null || url.equals("")) {
            return;
        }

        Download download;
        if (currentContext != null) {
            download = new Download(url, currentContext);
        } else {
            download = new Download(url);
        }
        download.setIsShow(lock);
        download.setListener(listener);
        download.download(path, name);
    }

    /**
     * pageInfo and albumList are replaced with empty containers before parsing, so even a failed
     * reply leaves them non-null and empty. The loop stops at the first entry
     * AlbumInfo.getInstance rejects: with five entries where the third returns null, only the
     * first two are kept. Page info is read only when the album_list array exists.
     */
    private void resolveAlbumList(String result) {
        Log.i("album list", "json result:" + result);
        pageInfo = new HashMap<String, String>();
        albumList = new ArrayList<AlbumInfo>();

        JSONObject json = initialJSON(result);
        if (json == null) {
            return;
        }

        JSONArray array = JSONUtils.resolveJSONArray(json, JSON_LIST_ALBUM);
        if (array == null) {
            return;
        }
        AlbumInfo data;
        for (int i = 0; i < array.length(); i++) {
            data = AlbumInfo.getInstance(JSONUtils.resolveJSONObject(array, i));
            if (data == null) {
                break;
            }
            albumList.add(data);
        }

        resolvePageInfo(JSONUtils.resolveJSONObject(json, KEY_PAGE_INFO));
    }

    /**
     * Follows the same pattern without page info: categoryList is emptied first, then filled up to
     * the first entry CategoryInfo.getInstance returns null for.
     */
    private void resolveCategoryList(String result) {
        categoryList = new ArrayList<CategoryInfo>();

        JSONObject json = initialJSON(result);
        if (json == null) {
            return;
        }

        JSONArray array = JSONUtils.resolveJSONArray(json, JSON_LIST_CATEGORY);
        if (array == null) {
            return;
        }
        CategoryInfo data;
        for (int i = 0; i < array.length(); i++) {
            data = CategoryInfo.getInstance(JSONUtils.resolveJSONObject(array, i));
            if (data == null) {
                break;
            }
            categoryList.add(data);
        }
    }

    /**
     * Shared by file-list, summary-file and file-search replies. It clears pageInfo and fileList,
     * adds files up to the first rejected entry, then reads page_info.
     */
    private void resolveFileList(String result) {
        Log.i("file list", "json string:" + result);
        pageInfo = new HashMap<String, String>();
        fileList = new ArrayList<FileInfo>();

        JSONObject json = initialJSON(result);
        if (json == null) {
            return;
        }

        JSONArray array = JSONUtils.resolveJSONArray(json, JSON_LIST_FILE);
        if (array == null) {
            return;
        }
        FileInfo data;
        for (int i = 0; i < array.length(); i++) {
            data = FileInfo.getInstance(JSONUtils.resolveJSONObject(array, i));
            if (data == null) {
                break;
            }
            fileList.add(data);
        }

        resolvePageInfo(JSONUtils.resolveJSONObject(json, KEY_PAGE_INFO));

    }

    /**
     * Returns null in two cases. One is a non-zero errorCode after resolveErrorCode, which keeps
     * the error fields as that call left them. The other is text JSONUtils cannot parse, which
     * sets errorCode to 1 with a message of its own. Every caller treats null as a signal to stop
     * and keep its emptied containers.
     */
    private JSONObject initialJSON(String data) {
        // the error code is read from the stored response held by Module
        resolveErrorCode(result);
        if (errorCode != 0) {
            return null;
        }

        JSONObject json = JSONUtils.createJSONObject(data);
        if (json == null) {
            errorCode = 1;
            errorMessage = "返回数据中没有json文本。";
            return null;
        }

        return json;
    }

    public ArrayList<FileInfo> getFileList() {
        return fileList;
    }

    public ArrayList<CategoryInfo> getCategoryList() {
        return categoryList;
    }

    public ArrayList<AlbumInfo> getAlbumList() {
        return albumList;
    }

    public enum RecommendType {
        RECOMMEND, HOT, NEW;

        /**
         * Maps an ordinal to a constant, with RECOMMEND as the fallback when none matches: 2 gives
         * NEW, while 5 or -1 gives RECOMMEND.
         */
        public static RecommendType getInstance(int i) {
            RecommendType result = RECOMMEND;
            for (RecommendType type : values()) {
                if (type.ordinal() == i) {
                    result = type;
                    break;
                }
            }
            return result;
        }
    }


    public enum SearchType {
        album, file, author;

        /**
         * Uses the same lookup with album as the fallback: 2 gives author, 7 gives album.
         */
        public static SearchType getInstance(int descriptor) {
            SearchType result = album;
            for (SearchType type : values()) {
                if (type.ordinal() == descriptor) {
                    result = type;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Wraps the private InnerOrder so callers pick a sort by number, and name() is what the
     * request methods send as the order parameter. ALBUM is 0 (time_desc) and FILE is 4 (asc), the
     * ordinals to pass to getInstance or setOrdinal.
     */
    public static class Order {
        public static final int ALBUM = InnerOrder.time_desc.ordinal();
        public static final int FILE = InnerOrder.asc.ordinal();
        private InnerOrder order = InnerOrder.time_asc;

        private Order() {

        }

        private void setOrder(InnerOrder order) {
            this.order = order;
        }

        public void setOrdinal(int o) {
            setOrder(getInnerOrder(o));
        }

        /**
         * Unknown ordinals fall back to time_asc, the same value a new Order starts with. For
         * example, 9 yields time_asc and name() then returns "time_asc".
         */
        private static InnerOrder getInnerOrder(int o) {
            InnerOrder result = InnerOrder.time_asc;
            for (InnerOrder order : InnerOrder.values()) {
                if (order.ordinal() == o) {
                    result = order;
                    break;
                }
            }
            return result;
        }

        public static Order getInstance(int o) {
            Order result = new Order();
            result.setOrder(getInnerOrder(o));
            return result;
        }

        public String name() {
            return order.name();
        }

        public int ordinal() {
            return order.ordinal();
        }

        /**
         * The declaration order fixes the ordinals behind ALBUM, FILE and setOrdinal, so
         * reordering the constants changes what those numbers select.
         */
        private enum InnerOrder {
            time_desc,
            time_asc,
            hot_desc,
            hot_asc,
            asc,
            desc
        }
    }

    /**
     * Constant names are sent unchanged as request keys through name(), so renaming one changes
     * the keys the service receives.
     */
    private enum Param {
        category_id, page_num, page_size, order,
        file_id,
        search_type, search_word,
        album_id,
        uid, access_token, type
    }

    /**
     * onFinish turns the stored method string back into a constant with valueOf, so these names
     * must match the strings the request methods set.
     */
    private enum Method {
        get_category_list, get_file_list,
        get_album_list,
        get_file_info,
        search,
        get_summary_album_list, get_summary_file_list,
        get_client_info
    }
}
