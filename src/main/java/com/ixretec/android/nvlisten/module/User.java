/*
 * Wraps the user-account calls of a web API: login and auto-login from saved credentials, profile
 * fetch and edit, registration, author application and editing, and favourite list, add and
 * delete. Each public request method stores its operation name in the inherited method field and
 * registers the listener under that name. It then builds a parameter string and points the shared
 * address field at a directory, and getWebData prefixes the common parameters, appends a signature
 * and sends the request. When the response arrives, onFinish maps the stored name back to Method,
 * parses user info or paged album or file lists into fields, and notifies listeners through
 * sendMessage. Because method, address and favourite are single fields, an instance only keeps
 * track of its latest request.
 */
package com.ixretec.android.nvlisten.module;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ixretec.android.nvlisten.util.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class User extends Module {
    /**
     * Request addresses are this base plus one of the three directory suffixes below. The
     * constructor starts at the bare base, and each request method overwrites address before
     * sending.
     */
    private static final String BASE_ADDRESS = "https://www.app.example/api/";
    private static final String USER_DIRECTORY = "user/";
    private static final String AUTHOR_DIRECTORY = "author/";
    private static final String INDEX_DIRECTORY = "index/";

    public static final String FAVOURITE_DEFAULT_ALBUM = "0";

    public static final String ERROR_MESSAGE_NO_LIST = "没有相关专辑！！";
    private static final String KEY_JSON_ALBUM_LIST = "album_list";
    private static final String KEY_JSON_FILE_LIST = "file_list";
    /**
     * These page keys serve twice: as field names read from the response's page object and as keys
     * of the pageInfo map, so callers read pageInfo with KEY_TOTAL_PAGE and KEY_NOW_PAGE.
     */
    private static final String KEY_PAGE_INFO = "page_info";
    private static final String KEY_PAGE_SIZE = "page_size";
    public static final String KEY_TOTAL_PAGE = "total_page";
    public static final String KEY_NOW_PAGE = "now_page";

    public static final String KEY_NAME = "name";
    public static final String KEY_IMG = "img";

    private UserInfo userInfo;
    /**
     * Replaced, not appended to, on each album-list parse that gets as far as the array. It is
     * null while a favourite list request is pending, or if that parse stopped earlier.
     */
    private ArrayList<AlbumInfo> albumList;
    /**
     * Set to null at the start of each list parse and rebuilt only once the page object is read.
     */
    private HashMap<String ,String> pageInfo;
    /**
     * Sent with every request through fixParams. Both stay null until setUid and setAccessToken
     * are called.
     */
    private String uid;
    private String accessToken;

    private ArrayList<FileInfo> fileList;

    public ArrayList<AlbumInfo> getAlbumList() {
        return albumList;
    }


    public HashMap<String, String> getPageInfo() {
        return pageInfo;
    }

    /**
     * Returns without notifying the listener when context is null or either saved credential is
     * empty. Otherwise it behaves exactly like login with the stored username and password.
     */
    public void autoLogin(Context context, ResultListener listener) {
        if (context == null) {
            return;
        }
        String username = UserInfo.getSavedUsername(context);
        String password = UserInfo.getSavedPassword(context);
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            this.login(context, username, password, listener);
        }

    }

    /**
     * method name
     */
    private enum Method {
        /**
         * Each constant's name() is what the request methods store in method and what onFinish
         * resolves with valueOf. A stored string outside these names would make valueOf throw
         * IllegalArgumentException.
         */
        user_regist,
        user_login,
        user_info,
        user_edit,
        favourite_list,
        favourite_add,
        favourite_del,
        author_edit,
        author_add
    }

    /**
     * parameter
     */
    private enum Param {
        /**
         * Constant names are used through name() as the parameter keys, so each spelling is
         * exactly the key the request carries.
         */
        password, password_confirm, email, qqnum, sex, birthday, rawpwd, newpwd, type, album_id, file_id, play_time, username, uid,
        author_name,author_desc,fullname,wxnum,mobile,idcard_photo,author_id,access_token

    }

    /**
     * paramValue is the number sent as the type parameter and differs from the ordinal: HISTORY
     * sends 2, FAVOURITE 1 and PROGRAM 3.
     */
    public enum FavouriteType{
        HISTORY(2),FAVOURITE(1),PROGRAM(3);
        private int paramValue;

        public int getParamValue() {
            return paramValue;
        }

        private FavouriteType(int paramValue){
            this.paramValue = paramValue;
        }

        /**
         * Maps by ordinal, not by paramValue. The index is reduced modulo 3, so 4 gives 1 and
         * FAVOURITE. A negative index such as -1 stays -1, matches no ordinal and falls back to
         * HISTORY.
         */
        public static FavouriteType getInstance(int index){
            index =  index % FavouriteType.values().length ;
            for (FavouriteType t : FavouriteType.values()) {
                if (index == t.ordinal()) {
                    return t;
                }
            }
            return HISTORY;
        }
    }


    public User() {
        address = BASE_ADDRESS;
    }

    /**
     * Calls this() first so that address is set before the context and media id are stored.
     */
    public User(Context currentContext, int mediaId) {
        this();
        this.currentContext = currentContext;
        this.mediaId = mediaId;
    }

    /**
     * Login and info responses are parsed from the inherited result field rather than the result
     * argument. The favourite-list branch picks album or file parsing from the type saved by
     * favouriteList. It returns after its own sendMessage, so listeners are told only once; every
     * other operation reaches the final sendMessage.
     */
    @Override
    public void onFinish(String method, String result) {
        switch (Method.valueOf(method)) {
            case user_login:
            case user_info:
                resolveUserInfo();
                break;
            case favourite_list:
                switch (favourite){
                    case HISTORY:  case FAVOURITE:
                        resolveAlbumList(result);
                        sendMessage(method);
                        break;
                    case PROGRAM:
                        resolveFileList(result);
                        sendMessage(method);
                        break;
                    default:
                        sendMessage(method);
                        break;
                }
                return;
        }
        sendMessage(method);
    }

    /**
     * Clears pageInfo first so that a failed parse leaves no page data from an earlier call. An
     * error code already set by resolveErrorCode stops parsing before any list is built. On
     * success it rebuilds fileList from the file_list array and reads page_info last.
     */
    private void resolveFileList(String jsonString) {
        pageInfo = null;
        resolveErrorCode(jsonString);
        if (errorCode != 0) {
            return;
        }
        JSONObject json = JSONUtils.createJSONObject(jsonString);
        if (json == null) {
            // A body that does not form an object is reported with error code 1, so listeners see
            // a failure even though the server's own code was 0.
            errorCode = 1;
            errorMessage = "生成的json对象为空。";
            return;
        }
        JSONArray jsonArray = JSONUtils.resolveJSONArray(json, KEY_JSON_FILE_LIST);
        if(jsonArray == null){
            errorCode = 1;
            errorMessage = "生成的json对象为空。";
            return;
        }
        fileList = new ArrayList<FileInfo>();
        for (int i = 0; i < jsonArray.length(); i++) {
            // Entries for which FileInfo.getInstance returns null are dropped, so an array of
            // three items with one bad one yields a list of two.
            FileInfo info = FileInfo.getInstance(JSONUtils.resolveJSONObject(jsonArray, i));
            if (info != null) {
                fileList.add(info);
            }
        }
        resolvePageInfo(JSONUtils.resolveJSONObject(json,KEY_PAGE_INFO));
    }





    /**
     * Follows the same steps as resolveFileList, but reads the album_list array and fills
     * albumList with AlbumInfo entries.
     */
    private void resolveAlbumList(String jsonString) {
        pageInfo = null;
        resolveErrorCode(jsonString);
        if (errorCode != 0) {
            return;
        }
        JSONObject json = JSONUtils.createJSONObject(jsonString);
        if (json == null) {
            errorCode = 1;
            errorMessage = "生成的json对象为空。";
            return;
        }
        JSONArray jsonArray = JSONUtils.resolveJSONArray(json, KEY_JSON_ALBUM_LIST);
        if (jsonArray == null) {
            errorCode = 1;
            errorMessage = "生成的json对象为空。";
            return;
        }
        albumList = new ArrayList<AlbumInfo>();
        for (int i = 0; i < jsonArray.length(); i++) {
            AlbumInfo info = AlbumInfo.getInstance(JSONUtils.resolveJSONObject(jsonArray, i));
            if (info != null) {
                albumList.add(info);
            }
        }
        resolvePageInfo(JSONUtils.resolveJSONObject(json, KEY_PAGE_INFO));
    }

    /**
     * Always builds a new map holding the same three keys, whatever the page object contains. Each
     * value is whatever JSONUtils.resolveString returns for that key.
     */
    private void resolvePageInfo(JSONObject json){
        pageInfo = new HashMap<String, String>();
        pageInfo.put(KEY_PAGE_SIZE, JSONUtils.resolveString(json, KEY_PAGE_SIZE));
        pageInfo.put(KEY_TOTAL_PAGE, JSONUtils.resolveString(json, KEY_TOTAL_PAGE));
        pageInfo.put(KEY_NOW_PAGE, JSONUtils.resolveString(json, KEY_NOW_PAGE));
    }

    /**
     * Clears userInfo so getUserInfo returns null until this login's response is parsed. The
     * listener is registered before validation, and a null or empty encoded username or password
     * ends the call without sending. Otherwise username and password are concatenated and sent to
     * the index directory.
     */
    public void login(Context context, String username, String password, ResultListener listener) {
        userInfo = null;
        method = Method.user_login.name();
        addListener(method, listener);
        String param = encodeParam(Param.username.name(), username, false, "用户名不能为空。");
        if (param == null || param.equals("")) {
            return;
        }
        String passwordParam = encodeParam(Param.password.name(), password, false, "密码不能为空。");
        if (passwordParam == null || passwordParam.equals("")) {
            return;
        }
        param += passwordParam;
        address = BASE_ADDRESS + INDEX_DIRECTORY;
        getWebData(context, param, listener);
    }

    /**
     * Adds no parameters of its own, so the request carries only what fixParams supplies: the base
     * class parameters plus uid and access token.
     */
    public void info(Context context, ResultListener listener) {
        userInfo = null;
        method = Method.user_info.name();
        addListener(method, listener);
        address = BASE_ADDRESS + USER_DIRECTORY;
        getWebData(context, "", listener);
    }

    /**
     * A null userInfo sets error code 1 and notifies listeners at once. Required fields are
     * checked in the order username, password, confirmation, then email, and the first empty one
     * ends the call. The optional fields are appended through encodeParams without any check.
     */
    public void register(Context context, UserInfo userInfo, ResultListener listener) {
        method = Method.user_regist.name();
        addListener(method, listener);
        if (userInfo == null) {
            errorCode = 1;
            errorMessage = "用户信息为空，无法注册。";
            sendMessage(Method.user_regist.name());
            return;
        }
        String param = encodeParam(Param.username.name(), userInfo.getUsername(), false, "用户名不能为空。");
        if (param == null || param.equals("")) {
            return;
        }
        StringBuffer stringBuffer = new StringBuffer(param);
        param = encodeParam(Param.password.name(), userInfo.getPassword(), false, "密码不能为空。");
        if (param == null || param.equals("")) {
            return;
        }
        stringBuffer.append(param);
        param = encodeParam(Param.password_confirm.name(), userInfo.getPasswordConfirm(), false, "确认密码不能为空。");
        if (param == null || param.equals("")) {
            return;
        }
        stringBuffer.append(param);
        param = encodeParam(Param.email.name(), userInfo.getEmail(), false, "邮箱地址不能为空。");
        if (param == null || param.equals("")) {
            return;
        }
        stringBuffer.append(param);
        // paramStrings and paramValues are parallel: the value at each index is sent under the key
        // at the same index, so they must be kept in step.
        String[] paramStrings = new String[]{Param.qqnum.name(), Param.sex.name(), Param.birthday.name()};
        String[] paramValues = new String[]{userInfo.getQqnum(), userInfo.getSex(), userInfo.getBirthday()};
        encodeParams(paramStrings, paramValues, true, stringBuffer);
        address = BASE_ADDRESS + INDEX_DIRECTORY;
        getWebData(context, stringBuffer.toString(), listener);
    }

    /**
     * Differs from addAuthor by also requiring author_id and by sending to the author directory
     * instead of the user directory. Otherwise the field order and checks match.
     */
    public void editAuthor(Context context, AuthorInfo authorInfo, ResultListener listener){
        method = Method.author_edit.name();
        addListener(method, listener);
        if (authorInfo == null) {
            errorCode = 1;
            errorMessage = "主播信息为空，无法申请主播。";
            sendMessage(method);
            return;
        }
        String param = encodeParam(Param.author_name.name(), authorInfo.getName(), false, "主播名称不能为空。");
        if (param == null || param.equals("")) {
            return;
        }
        StringBuffer stringBuffer = new StringBuffer(param);
        param = encodeParam(Param.author_desc.name(), authorInfo.getDescription(), false, "主播介绍不能为空。");
        if (param == null || param.equals("")) {
            return;
        }
        stringBuffer.append(param);
        param = encodeParam(Param.author_id.name(),authorInfo.getId(),false,"主播id不能为空。");
        if(param == null || param.equals("")){
            return;
        }
        stringBuffer.append(param);

        param = encodeParam(Param.fullname.name(), authorInfo.getRealName(), false, "主播真实名称不能为空。");
        if (param == null || param.equals("")) {
            return;
        }
        stringBuffer.append(param);
        // Unlike the optional fields handled by encodeParams below, this encoded result is still
        // checked, so a null or empty result ends the call.
        param = encodeParam(Param.wxnum.name(), authorInfo.getWeixin(), true, "微信号码不能为空。");
        if (param == null || param.equals("")) {
            return;
        }
        stringBuffer.append(param);
        param = encodeParam(Param.mobile.name(), authorInfo.getMobile(), false, "电话号码不能为空。");
        if (param == null || param.equals("")) {
            return;
        }
        stringBuffer.append(param);
        String[] paramStrings = new String[]{Param.qqnum.name(), Param.email.name(), Param.idcard_photo.name()};
        String[] paramValues = new String[]{authorInfo.getQq(), authorInfo.getEmail(),authorInfo.getCard()};
        encodeParams(paramStrings, paramValues, true, stringBuffer);
        address = BASE_ADDRESS + AUTHOR_DIRECTORY;
        getWebData(context, stringBuffer.toString(), listener);
    }

    /**
     * Requires name, description, real name, WeChat number and mobile, in that order, and stops at
     * the first empty encoded value. QQ, email and ID-card photo are appended unchecked before the
     * request is sent to the user directory.
     */
    public void addAuthor(Context context, AuthorInfo authorInfo, ResultListener listener) {
        method = Method.author_add.name();
        addListener(method, listener);
        if (authorInfo == null) {
            errorCode = 1;
            errorMessage = "主播信息为空，无法申请主播。";
            sendMessage(method);
            return;
        }
        String param = encodeParam(Param.author_name.name(), authorInfo.getName(), false, "主播名称不能为空。");
        if (param == null || param.equals("")) {
            return;
        }
        StringBuffer stringBuffer = new StringBuffer(param);
        param = encodeParam(Param.author_desc.name(), authorInfo.getDescription(), false, "主播介绍不能为空。");
        if (param == null || param.equals("")) {
            return;
        }
        stringBuffer.append(param);
        param = encodeParam(Param.fullname.name(), authorInfo.getRealName(), false, "主播真实名称不能为空。");
        if (param == null || param.equals("")) {
            return;
        }
        stringBuffer.append(param);
        param = encodeParam(Param.wxnum.name(), authorInfo.getWeixin(), true, "微信号码不能为空。");
        if (param == null || param.equals("")) {
            return;
        }
        stringBuffer.append(param);
        param = encodeParam(Param.mobile.name(), authorInfo.getMobile(), false, "电话号码不能为空。");
        if (param == null || param.equals("")) {
            return;
        }
        stringBuffer.append(param);
        String[] paramStrings = new String[]{Param.qqnum.name(), Param.email.name(), Param.idcard_photo.name()};
        String[] paramValues = new String[]{authorInfo.getQq(), authorInfo.getEmail(),authorInfo.getCard()};
        encodeParams(paramStrings, paramValues, true, stringBuffer);
        address = BASE_ADDRESS + USER_DIRECTORY;
        Log.i("add author", "address:" + address + " data:" + stringBuffer);
        getWebData(context, stringBuffer.toString(), listener);
    }

    /**
     * The current password goes as rawpwd, taken from getPassword. A new password is sent only as
     * the optional newpwd from getNewPassword, next to the optional profile fields.
     */
    public void edit(Context context, UserInfo userInfo, ResultListener listener) {
        method = Method.user_edit.name();
        addListener(method, listener);
        if (userInfo == null) {
            errorCode = 1;
            errorMessage = "用户信息为空，无法编辑用户信息。";
            sendMessage(method);
            return;
        }
        String param = encodeParam(Param.rawpwd.name(), userInfo.getPassword(), false, "原密码不能为空。");
        if (param == null || param.equals("")) {
            return;
        }
        StringBuffer stringBuffer = new StringBuffer(param);
        String[] paramStrings = new String[]{Param.qqnum.name(), Param.sex.name(), Param.birthday.name(), Param.email.name(), Param.newpwd.name()};
        String[] paramValues = new String[]{userInfo.getQqnum(), userInfo.getSex(), userInfo.getBirthday(), userInfo.getEmail(), userInfo.getNewPassword()};
        encodeParams(paramStrings, paramValues, true, stringBuffer);
        address = BASE_ADDRESS + USER_DIRECTORY;
        getWebData(context, stringBuffer.toString(), listener);
    }

    /**
     * Set by favouriteList and read in onFinish to choose album or file parsing. It keeps the most
     * recently requested type.
     */
    private FavouriteType favourite;

    /**
     * Clears both lists so their getters return null until this response is parsed. The type is
     * saved before sending so onFinish knows how to parse the reply. The encoded type parameter is
     * sent without a check.
     */
    public void favouriteList(Context context, FavouriteType type, ResultListener listener){
        albumList = null;
        fileList = null;
        method = Method.favourite_list.name();
        addListener(method, listener);
        favourite = type;
        String param = encodeParam(Param.type.name(),""+ type.getParamValue(),true,"收藏类型不能为空。");
        address = BASE_ADDRESS+USER_DIRECTORY;
        getWebData(context, param,listener);
    }


    public void favouriteAdd(Context context, FavouriteType type, String albumId, String fileId, int playTime, ResultListener listener){
        method = Method.favourite_add.name();
        addListener(method, listener);
        String param = encodeParam(Param.album_id.name(),albumId,false,"添加的专辑id不能为空。");
        // An empty album id stops the call. The file id and type parameters that follow are
        // appended after it.
        if(TextUtils.isEmpty(param)){
            return;
        }
        String temp = encodeParam(Param.file_id.name(),fileId,true,"添加的节目id不能为空。");
        if(TextUtils.isEmpty(temp)){
            return;
        }
        param += temp;
        param += encodeParam(Param.type.name(),""+ type.getParamValue(),true,"收藏类型不能为空。");
        // Negative play times are clamped, so -5 is sent as 0, while 120 stays 120.
        playTime = playTime < 0? 0:playTime;
        param += encodeParam(Param.play_time.name(),""+playTime,true,"收藏类型不能为空。");
        address = BASE_ADDRESS+USER_DIRECTORY;
        Log.i("favourite add","data:"+param);
        getWebData(context, param,listener);
    }
    public void favouriteDelete(Context context, FavouriteType type, String id, ResultListener listener){
        method = Method.favourite_del.name();
        addListener(method, listener);
        // PROGRAM entries are deleted by file_id, while HISTORY and FAVOURITE entries are deleted
        // by album_id.
        String paramId = type == FavouriteType.PROGRAM? Param.file_id.name() : Param.album_id.name();
        String param = encodeParam(paramId,id,false,"要删除的id不能为空。");
        if(TextUtils.isEmpty(param)){
            return;
        }
        param += encodeParam(Param.type.name(),""+ type.getParamValue(),true,"收藏类型不能为空。");
        address = BASE_ADDRESS+USER_DIRECTORY;
        getWebData(context, param,listener);
    }

    /**
     * Builds the body in a fixed order: common parameters, then the request's parameters, then
     * "&", then createSign applied to that whole string including the trailing "&". Changing
     * anything before createSign changes the signed input.
     */
    private void getWebData(Context context, String param, ResultListener listener) {
        currentContext = context;
        String temp = fixParams() + param;
        temp += "&";
        param = temp + createSign(temp);
        // the full parameter string carries credentials and the access token, so only the address is logged
        Log.i("get web", "address:" + address);
        send(param,true);
    }

    /**
     * Reads the inherited result field. On an error code or a body that is not an object it leaves
     * userInfo null, as login and info set it before sending.
     */
    private void resolveUserInfo() {
        resolveErrorCode(result);
        if (errorCode != 0) {
            return;
        }
        JSONObject json = JSONUtils.createJSONObject(result);
        if (json == null) {
            errorCode = 1;
            errorMessage = "返回数据中没有json文本。";
            return;
        }
        userInfo = UserInfo.getInstance(json);
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * Appends uid and access_token after the base class parameters, so they are part of every
     * signed request.
     */
    @Override
    protected String fixParams() {
        String param = super.fixParams();
        param += encodeParam(Param.uid.name(),uid,true,"用户id不能为空。");
        param += encodeParam(Param.access_token.name(),accessToken,true,"用户id不能为空。");
        return param;
    }


    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Non-null only after a PROGRAM favourite list response has been parsed up to its file array,
     * and since the last favouriteList call.
     */
    public ArrayList<FileInfo> getFileList() {
        return fileList;
    }
}
