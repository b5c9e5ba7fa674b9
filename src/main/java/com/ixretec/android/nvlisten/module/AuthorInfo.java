/*
 * Holds an author's profile and verification state, converting it from server JSON and to and from
 * a Parcel. getInstance maps each JSON key through JSONUtils, so absent text becomes "" and absent
 * numbers become 0. AlbumInfo.getInstance calls it for a nested author_info object. The Parcel
 * form is a positional sequence of nine strings, one byte and one int, which the protected
 * constructor reads back in the same order.
 */
package com.ixretec.android.nvlisten.module;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixretec.android.nvlisten.util.JSONUtils;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * An author (author_info). Built from server JSON by getInstance or restored from a Parcel.
 * writeToParcel and AuthorInfo(Parcel) must handle the fields in the same order.
 */
public class AuthorInfo implements Parcelable, Serializable {
    /**
     * An AlbumInfo that holds an author serializes this object as well, so a mismatch here breaks
     * reading stored albums too.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Several keys differ from the field names: fullname fills realName, wxnum fills weixin, qqnum
     * fills qq and idcard_photo fills card. getInstance is the only place that pairs them.
     */
    private static final String KEY_ID = "author_id";
    private static final String KEY_NAME = "author_name";
    private static final String KEY_DESCRIPTION = "author_desc";
    private static final String KEY_REAL_NAME = "fullname";
    private static final String KEY_WEIXIN = "wxnum";
    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_QQ = "qqnum";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_CARD = "idcard_photo";
    private static final String KEY_IS_AUTHOR = "is_author";
    private static final String KEY_STATUS = "status";

    /**
     * AlbumInfo's Parcel constructor reaches this creator through readParcelable when it rebuilds
     * a nested author.
     */
    public static final Creator<AuthorInfo> CREATOR = new Creator<AuthorInfo>() {
        @Override
        public AuthorInfo createFromParcel(Parcel source) {
            return new AuthorInfo(source);
        }

        @Override
        public AuthorInfo[] newArray(int size) {
            return new AuthorInfo[size];
        }
    };

    private String id;
    private String name;
    private String description;
    private String realName;
    private String weixin;
    private String mobile;
    private String qq;
    private String email;
    private String card;
    /**
     * isAuthor is parcelled as a single byte, 1 or 0.
     */
    private boolean isAuthor;
    /**
     * -1 none, 0 under review, 1 passed.
     */
    private int status;

    public AuthorInfo() {
    }

    /**
     * Returns null for a null object.
     */
    public static AuthorInfo getInstance(JSONObject jsonObj) {
        // A null object gives null, which AlbumInfo avoids by calling this only for a non-null
        // author_info.
        if (jsonObj == null) {
            return null;
        }
        AuthorInfo info = new AuthorInfo();
        // Each missing string key or JSON null gives "". A numeric id such as 7 is stored as "7".
        info.setId(JSONUtils.resolveString(jsonObj, KEY_ID));
        info.setName(JSONUtils.resolveString(jsonObj, KEY_NAME));
        info.setDescription(JSONUtils.resolveString(jsonObj, KEY_DESCRIPTION));
        info.setRealName(JSONUtils.resolveString(jsonObj, KEY_REAL_NAME));
        info.setWeixin(JSONUtils.resolveString(jsonObj, KEY_WEIXIN));
        info.setMobile(JSONUtils.resolveString(jsonObj, KEY_MOBILE));
        info.setQq(JSONUtils.resolveString(jsonObj, KEY_QQ));
        info.setEmail(JSONUtils.resolveString(jsonObj, KEY_EMAIL));
        info.setCard(JSONUtils.resolveString(jsonObj, KEY_CARD));
        // is_author true, "true", 1 or "1" gives true. A missing key gives false.
        info.setAuthor(JSONUtils.resolveBoolean(jsonObj, KEY_IS_AUTHOR));
        // A missing or non-numeric status gives 0, not -1.
        info.setStatus(JSONUtils.resolveInt(jsonObj, KEY_STATUS));
        return info;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nine strings are written first, in the same order the constructor reads them.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(realName);
        dest.writeString(weixin);
        dest.writeString(mobile);
        dest.writeString(qq);
        dest.writeString(email);
        dest.writeString(card);
        // The reader treats any non-zero byte as true.
        dest.writeByte((byte) (isAuthor ? 1 : 0));
        dest.writeInt(status);
    }

    /**
     * Reads must mirror writeToParcel field for field. Inserting a field in only one of them
     * shifts every later value.
     */
    protected AuthorInfo(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.description = in.readString();
        this.realName = in.readString();
        this.weixin = in.readString();
        this.mobile = in.readString();
        this.qq = in.readString();
        this.email = in.readString();
        this.card = in.readString();
        this.isAuthor = in.readByte() != 0;
        // status is the final value, read as the int that writeToParcel writes last.
        this.status = in.readInt();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getWeixin() {
        return weixin;
    }

    public void setWeixin(String weixin) {
        this.weixin = weixin;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getQq() {
        return qq;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCard() {
        return card;
    }

    public void setCard(String card) {
        this.card = card;
    }

    public boolean isAuthor() {
        return isAuthor;
    }

    public void setAuthor(boolean isAuthor) {
        this.isAuthor = isAuthor;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
