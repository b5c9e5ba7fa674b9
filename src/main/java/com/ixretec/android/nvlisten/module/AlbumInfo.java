/*
 * Holds one album together with its last-played programme, and moves it between server JSON,
 * Parcels and Java serialization. getInstance reads every key through JSONUtils, so missing text
 * becomes "" rather than null and missing numbers become 0. The nested author_info object is
 * handed to AuthorInfo.getInstance. Parcelling writes the fields as a flat sequence, with the
 * author nested as a Parcelable, and the protected constructor reads them back by position. equals
 * and hashCode look at id alone.
 */
package com.ixretec.android.nvlisten.module;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ixretec.android.nvlisten.util.JSONUtils;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * An album. Built from server JSON by getInstance or restored from a Parcel. writeToParcel and
 * AlbumInfo(Parcel) must handle the fields in the same order. History rows also carry the last
 * programme played (file id, file name, play time). Two albums with the same id are equal.
 */
public class AlbumInfo implements Parcelable, Serializable {
    /**
     * Java serialization reads back a stored AlbumInfo only when this value matches the class, so
     * changing it makes streams written earlier fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * These are the JSON key names that getInstance reads. Of them, only album_id takes part in
     * equality.
     */
    private static final String KEY_ALBUM_ID = "album_id";
    private static final String KEY_ALBUM_NAME = "album_name";
    private static final String KEY_ALBUM_COVER = "album_cover";
    private static final String KEY_ALBUM_DESCRIPTION = "album_desc";
    private static final String KEY_CREATE_TIME = "create_time";
    private static final String KEY_UPDATE_TIME = "update_time";
    private static final String KEY_AUTHOR_INFO = "author_info";
    private static final String KEY_JSON_ISFAVOURITE = "isfav";
    private static final String KEY_FILE_ID = "file_id";
    private static final String KEY_FILE_NAME = "file_name";
    private static final String KEY_JSON_PLAY_TIME = "play_time";

    /**
     * The Parcelable contract needs this creator. It hands each Parcel to the protected
     * constructor, which is the one reader of writeToParcel's output.
     */
    public static final Creator<AlbumInfo> CREATOR = new Creator<AlbumInfo>() {
        @Override
        public AlbumInfo createFromParcel(Parcel source) {
            return new AlbumInfo(source);
        }

        @Override
        public AlbumInfo[] newArray(int size) {
            return new AlbumInfo[size];
        }
    };

    /**
     * id is the sole input to equals and hashCode. Changing it while the album is a HashMap key or
     * sits in a HashSet strands that entry.
     */
    private String id;
    private String name;
    private String cover;
    private String description;
    private String createTime;
    private String updateTime;
    private AuthorInfo authorInfo;
    private boolean isFavourite;
    private String fileId;
    private String fileName;
    private int playTime;

    public AlbumInfo() {
    }

    /**
     * Returns null for a null object. authorInfo is set only when author_info is present.
     */
    public static AlbumInfo getInstance(JSONObject jsonObj) {
        // A null object gives null rather than an empty album, so callers must check the result.
        if (jsonObj == null) {
            return null;
        }
        AlbumInfo info = new AlbumInfo();
        // A missing key or JSON null gives "", so these fields are never null after getInstance. A
        // numeric value comes back as text: album_id 42 gives "42".
        info.setId(JSONUtils.resolveString(jsonObj, KEY_ALBUM_ID));
        info.setName(JSONUtils.resolveString(jsonObj, KEY_ALBUM_NAME));
        info.setCover(JSONUtils.resolveString(jsonObj, KEY_ALBUM_COVER));
        info.setDescription(JSONUtils.resolveString(jsonObj, KEY_ALBUM_DESCRIPTION));
        info.setCreateTime(JSONUtils.resolveString(jsonObj, KEY_CREATE_TIME));
        info.setUpdateTime(JSONUtils.resolveString(jsonObj, KEY_UPDATE_TIME));
        // true, "true", 1 and "1" all give true. A missing key or 0 gives false.
        info.setFavourite(JSONUtils.resolveBoolean(jsonObj, KEY_JSON_ISFAVOURITE));
        info.setFileId(JSONUtils.resolveString(jsonObj, KEY_FILE_ID));
        info.setFileName(JSONUtils.resolveString(jsonObj, KEY_FILE_NAME));
        // "play_time":"120" gives 120, while a missing or non-numeric value gives 0.
        info.setPlayTime(JSONUtils.resolveInt(jsonObj, KEY_JSON_PLAY_TIME));
        JSONObject authorObj = JSONUtils.resolveJSONObject(jsonObj, KEY_AUTHOR_INFO);
        // When author_info is absent or is not an object, authorInfo stays null, so getAuthorInfo
        // can return null.
        if (authorObj != null) {
            info.setAuthorInfo(AuthorInfo.getInstance(authorObj));
        }
        return info;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(cover);
        dest.writeString(description);
        dest.writeString(createTime);
        dest.writeString(updateTime);
        // writeParcelable writes the class name and contents, or a null marker, so a null author
        // comes back as null.
        dest.writeParcelable(authorInfo, flags);
        // The flag travels as one byte. The reader treats any non-zero byte as true.
        dest.writeByte((byte) (isFavourite ? 1 : 0));
        dest.writeString(fileId);
        dest.writeString(fileName);
        dest.writeInt(playTime);
    }

    /**
     * The reads must follow writeToParcel exactly. A new field has to be added at the same
     * position in both, or every later field is read from the wrong bytes.
     */
    protected AlbumInfo(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.cover = in.readString();
        this.description = in.readString();
        this.createTime = in.readString();
        this.updateTime = in.readString();
        // The loader of AuthorInfo is needed to find its CREATOR while unparcelling.
        this.authorInfo = in.readParcelable(AuthorInfo.class.getClassLoader());
        this.isFavourite = in.readByte() != 0;
        this.fileId = in.readString();
        this.fileName = in.readString();
        this.playTime = in.readInt();
    }

    /**
     * Equal when the album ids are equal, so a favourite album can be found in the history list.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AlbumInfo)) {
            return false;
        }
        // TextUtils.equals makes two null ids equal, so two albums built without an id compare
        // equal. Subclass instances also pass the instanceof check.
        return TextUtils.equals(id, ((AlbumInfo) o).id);
    }

    @Override
    public int hashCode() {
        // This keeps hashCode consistent with equals. A null id hashes to 0, and equal ids give
        // equal hashes.
        return id == null ? 0 : id.hashCode();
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

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public AuthorInfo getAuthorInfo() {
        return authorInfo;
    }

    public void setAuthorInfo(AuthorInfo authorInfo) {
        this.authorInfo = authorInfo;
    }

    public boolean isFavourite() {
        return isFavourite;
    }

    public void setFavourite(boolean isFavourite) {
        this.isFavourite = isFavourite;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getPlayTime() {
        return playTime;
    }

    public void setPlayTime(int playTime) {
        this.playTime = playTime;
    }
}
