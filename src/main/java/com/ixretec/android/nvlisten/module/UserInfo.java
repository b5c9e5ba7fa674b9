/*
 * UserInfo holds one account's profile and session fields. getInstance fills it from a server JSON
 * object, and the Parcel constructor and writeToParcel carry it between Android components. A set
 * of static helpers stores, reads and clears a remembered username and password in the default
 * SharedPreferences. These helpers do not touch any UserInfo instance. isLogin is never parsed
 * directly: getInstance works it out from the uid, and it is also carried through the Parcel.
 */
package com.ixretec.android.nvlisten.module;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.ixretec.android.nvlisten.util.JSONUtils;

import org.json.JSONObject;

public class UserInfo implements Parcelable {
    /**
     * These keys are read by getInstance. The nested "author_info" key is written inline there and
     * has no constant.
     */
    private static final String KEY_JSON_UID           = "uid";
    private static final String KEY_JSON_USERNAME      = "username";
    private static final String KEY_JSON_PASSWORD      = "password";
    private static final String KEY_JSON_REGDATE       = "regdate";
    private static final String KEY_JSON_LASTDATE      = "lastdate";
    private static final String KEY_JSON_ACCESS_TOKEN = "access_token";
    private static final String KEY_JSON_EXPIRES       = "expires";
    private static final String KEY_JSON_EMAIL         = "email";
    private static final String KEY_JSON_SEX           = "sex";
    private static final String KEY_JSON_BIRTHDAY      = "birthday";
    private static final String KEY_JSON_QQNUM         = "qqnum";
    /**
     * These preference keys are shared by saveLoginInfo, getSavedUsername, getSavedPassword and
     * forgetPassword, so renaming one hides values that were already saved.
     */
    private static final String KEY_SAVE_USERNAME = "tffm_user";
    private static final String KEY_SAVE_PASSWORD = "tffm_pwd";

    /**
     * getInstance never fills newPassword or passwordConfirm. They are only reached through their
     * setters and the Parcel round trip.
     */
    private String newPassword;
    private String uid;
    private String username;
    private String password;
    private String passwordConfirm;
    private String regdate;
    private String lastdate;
    private String access_token;
    private String expires;
    private String email;
    private String sex;
    private String birthday;
    private String qqnum; //输入的qq号
    /**
     * getInstance sets this to true exactly when uid is neither null nor empty.
     */
    private boolean isLogin;
    private AuthorInfo authorInfo;

    /**
     * Fields must be read in the same order writeToParcel writes them. A Parcel has no field
     * names, so adding, removing or reordering a field on one side only shifts every later value
     * into the wrong field.
     */
    protected UserInfo(Parcel in) {
        newPassword = in.readString();
        uid = in.readString();
        username = in.readString();
        password = in.readString();
        passwordConfirm = in.readString();
        email = in.readString();
        access_token = in.readString();
        expires = in.readString();
        sex = in.readString();
        birthday = in.readString();
        qqnum = in.readString();
        regdate = in.readString();
        lastdate = in.readString();
        // The boolean travels as a single byte: writeToParcel writes 1 or 0, and any nonzero byte
        // reads back as true.
        isLogin = in.readByte() != 0;
        // The class loader of AuthorInfo is passed so the nested Parcelable can be found and
        // recreated. A null authorInfo written on the other side comes back as null.
        authorInfo = in.readParcelable(AuthorInfo.class.getClassLoader());
    }

    public UserInfo() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(newPassword);
        dest.writeString(uid);
        dest.writeString(username);
        dest.writeString(password);
        dest.writeString(passwordConfirm);
        dest.writeString(email);
        dest.writeString(access_token);
        dest.writeString(expires);
        dest.writeString(sex);
        dest.writeString(birthday);
        dest.writeString(qqnum);
        dest.writeString(regdate);
        dest.writeString(lastdate);
        dest.writeByte((byte) (isLogin ? 1 : 0));
        dest.writeParcelable(authorInfo, flags);
    }

    @Override
    public int describeContents() {
        // Returns 0 because nothing flattened here needs special handling such as a file
        // descriptor.
        return 0;
    }

    /**
     * The Android Parcelable mechanism looks up this static CREATOR by name to rebuild instances
     * and arrays of them.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    public void setUid(String id) {
        uid = id;
    }

    /**
     * Returns null for a null object. Otherwise every string field is copied through
     * JSONUtils.resolveString, and then the nested author object is attached if there is one.
     */
    public static UserInfo getInstance(JSONObject json) {
        if (json == null) return null;
        UserInfo data = new UserInfo();
        data.setUid(JSONUtils.resolveString(json, KEY_JSON_UID));
        data.setUsername(JSONUtils.resolveString(json, KEY_JSON_USERNAME));
        data.setPassword(JSONUtils.resolveString(json, KEY_JSON_PASSWORD));
        data.setEmail(JSONUtils.resolveString(json, KEY_JSON_EMAIL));
        data.setAccessToken(JSONUtils.resolveString(json, KEY_JSON_ACCESS_TOKEN));
        data.setExpires(JSONUtils.resolveString(json, KEY_JSON_EXPIRES));
        data.setSex(JSONUtils.resolveString(json, KEY_JSON_SEX));
        data.setBirthday(JSONUtils.resolveString(json, KEY_JSON_BIRTHDAY));
        data.setQqnum(JSONUtils.resolveString(json, KEY_JSON_QQNUM));
        data.setRegDate(JSONUtils.resolveString(json, KEY_JSON_REGDATE));
        data.setLastDate(JSONUtils.resolveString(json, KEY_JSON_LASTDATE));

        // For example, a uid of "42" gives isLogin true, while a uid of null or "" gives false.
        // TextUtils.isEmpty treats both of those as empty.
        if (!TextUtils.isEmpty(data.getUid())) {
            data.setIsLogin(true);
        } else {
            data.setIsLogin(false);
        }

        // The author block is optional. authorInfo stays null when the key yields no object or
        // AuthorInfo.getInstance returns null.
        JSONObject authorObj = JSONUtils.resolveJSONObject(json, "author_info");
        if (authorObj != null) {
            AuthorInfo authorInfo = AuthorInfo.getInstance(authorObj);
            if (authorInfo != null) {
                data.setAuthorInfo(authorInfo);
            }
        }
        return data;
    }

    public void setPassword(String value) {
        password = value;
    }

    public void setEmail(String value) {
        email = value;
    }

    public void setAccessToken(String value) {
        access_token = value;
    }

    public void setSex(String value) {
        sex = value;
    }

    public void setBirthday(String value) {
        birthday = value;
    }


    public void setQqnum(String value) {
        qqnum = value;
    }

    public String getRegdate() {
        return regdate;
    }

    public String getLastdate() {
        return lastdate;
    }

    public void setLastDate(String value) {
        lastdate = value;
    }

    public void setRegDate(String value) {
        regdate = value;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    public String getPasswordConfirm() {
        return passwordConfirm;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getSex() {
        return sex;
    }

    public String getQqnum() {
        return qqnum;
    }

    public String getPassword() {
        return password;
    }

    public String getEmail() {
        return email;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setIsLogin(boolean isLogin) {
        this.isLogin = isLogin;
    }

    public String getUid() {
        return uid;
    }

    public boolean isLogin() {
        return isLogin;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }


    public String getAccessToken() {
        return access_token;
    }

    /**
     * A null context saves nothing. Each value is written in its own editor with commit, which
     * writes to disk on the calling thread. Both commit results are ignored, so a failed second
     * write can leave a new username next to an older password.
     */
    public static void saveLoginInfo(Context context, String username, String password) {
        if (context == null){
            return;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(KEY_SAVE_USERNAME, username).commit();
        sp.edit().putString(KEY_SAVE_PASSWORD, password).commit();
    }

    /**
     * return saved username
     * @param context
     * @return saved username,if null ,return "".
     */
    public static String getSavedUsername(Context context) {
        // A null context and a missing key both return "", so callers cannot tell them apart.
        if (context == null){
            return "";
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(KEY_SAVE_USERNAME, "");
    }

    /**
     * return saved password
     * @param context
     * @return saved password,if null ,return "".
     */
    public static String getSavedPassword(Context context) {
        if (context == null){
            return "";
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(KEY_SAVE_PASSWORD, "");
    }

    /**
     * Only the password is blanked, and the username is kept. After this, getSavedPassword returns
     * "", the same as when nothing was ever saved.
     */
    public static void forgetPassword(Context context) {
        if (context == null){
            return;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(KEY_SAVE_PASSWORD, "").commit();
    }

    public void setPasswordConfirm(String passwordConfirm) {
        this.passwordConfirm = passwordConfirm;
    }

    public AuthorInfo getAuthorInfo() {
        return authorInfo;
    }

    public void setAuthorInfo(AuthorInfo authorInfo) {
        this.authorInfo = authorInfo;
    }
}
