/*
 * Holds one play list entry as a String-to-String map under fixed keys. It can be serialized, so a
 * list of entries can be written to a file and read back. The static generate methods build LISTEN
 * entries from a FileInfo or from a saved map, and LOCAL entries from a File. The stored type is
 * the enum name, which AbsList.checkIterator turns back into a Type to choose the iterator class
 * named by that Type. Reads of a missing key return "" instead of null.
 */
package com.ixretec.android.nvlisten.list;

import com.ixretec.android.nvlisten.module.AlbumInfo;
import com.ixretec.android.nvlisten.module.AuthorInfo;
import com.ixretec.android.nvlisten.module.FileInfo;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

public class DataItem implements Serializable{

    /**
     * A fixed id, so entries written by PlayList.saveList can still be read back after the class
     * changes.
     */
    private static final long serialVersionUID = 8939009882661183066L;
    
    private static final String KEY_TYPE = "type";
    public static final String KEY_NAME = "name";//通用标题标签
    public static final String KEY_SONG = "value";//歌曲标识
    public static final String KEY_WEB = "web_url";//网络上的歌址标签
    public static final String KEY_WEB_NAME = "webName";//网络上的歌名标签
    public static final String KEY_LYRICS_ID = "lrcId";
    public static final String KEY_PROGRESS = "progress";//歌曲进度标签
    public static final String KEY_FILE_TIME = "file_time";
    public static final String KEY_ALBUM_NAME = "album_name";
    public static final String KEY_ALBUM_ID = "album_id";
    public static final String KEY_ALBUM_COVER = "album_cover";
    public static final String KEY_ALBUM_DESCRIPTION = "album_desc";
    public static final String KEY_ALBUM_CREATE_TIME = "create_time";
    public static final String KEY_ALBUM_UPDATE_TIME = "update_time";
    public static final String KEY_AUTHOR_NAME = "author_name";
    public static final String KEY_AUTHOR_ID = "author_id";
    public static final String KEY_TAG = "tag";
    /**
     * This is the same string as KEY_WEB, so both constants name one map entry.
     */
    public static final String KEY_SHARE_URL = "web_url";
    public static final String KEY_PAGE_ID = "pageId";
    public static final String KEY_COUNT = "count";
    public static final String KEY_SUCCESS_COUNT = "succcount";
    public static final String KEY_DONE = "done";
    public static final String KEY_ISLOVE = "love";

    /**
     * 迭代器工作类型
     */
    public enum Type {
        //错误iterator
        ERROR("ErrorIterator"),
        //云端歌曲iterator
        LISTEN("ListenIterator"),
        //本地歌曲iterator
        LOCAL("LocalIterator"),
        //测试iterator
        TEST("TestIterator"),
        //音乐页云端歌曲iterator
        MUSIC("MusicIterator");

        /**
         * Simple class name of the iterator for this type; AbsList.initIterator puts the package
         * name in front of it.
         */
        private String name;

        private Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * All of an entry's fields live in this map. The put methods create it again if it is null.
     */
    private HashMap<String, String> mData = new HashMap<String, String>();

    //云端歌曲格式相关方法
    public static DataItem generateListenData(FileInfo file) {
        // A null FileInfo yields null, so callers must check the result.
        if (file == null) {
            return null;
        }
        DataItem result = new DataItem(Type.LISTEN, file.getName());
        result.putWeb(file.getUrl());
        result.putSong(file.getId());
        AlbumInfo album = file.getAlbumInfo();
        if (album != null) {
            result.put(DataItem.KEY_ALBUM_NAME, album.getName());
            result.put(DataItem.KEY_ALBUM_ID, album.getId());
            result.put(DataItem.KEY_ALBUM_COVER, album.getCover());
            result.put(DataItem.KEY_ALBUM_DESCRIPTION, album.getDescription());
            result.put(DataItem.KEY_ALBUM_CREATE_TIME, album.getCreateTime());
            result.put(DataItem.KEY_ALBUM_UPDATE_TIME, album.getUpdateTime());
        } else {
            // A missing album or author gets "" values, so later reads of these keys find an entry
            // and no null.
            result.put(DataItem.KEY_ALBUM_NAME, "");
            result.put(DataItem.KEY_ALBUM_ID, "");
            result.put(DataItem.KEY_ALBUM_COVER, "");
            result.put(DataItem.KEY_ALBUM_DESCRIPTION, "");
            result.put(DataItem.KEY_ALBUM_CREATE_TIME, "");
            result.put(DataItem.KEY_ALBUM_UPDATE_TIME, "");
        }
        // Play time is stored as text, for example 0 becomes "0". ListenIterator parses it back
        // and uses 0 when parsing fails.
        result.put(DataItem.KEY_PROGRESS, file.getPlayTime() + "");
        AuthorInfo author = file.getAuthorInfo();
        if (author != null) {
            result.put(DataItem.KEY_AUTHOR_NAME, author.getName());
            result.put(DataItem.KEY_AUTHOR_ID, author.getId());
        } else {
            result.put(DataItem.KEY_AUTHOR_NAME, "");
            result.put(DataItem.KEY_AUTHOR_ID, "");
        }
        result.put(DataItem.KEY_FILE_TIME, file.getTime());
        result.put(DataItem.KEY_WEB, file.getUrl());
        return result;
    }

    /**
     * Private, so every public instance is made with a type and a name.
     */
    private DataItem() {

    }

    public DataItem(Type type, String name) {
        this();
        putType(type);
        putName(name);
    }

    //get/put相关方法
    public HashMap<String, String> getData() {
        // Returns the live map itself, so changes to it alter this entry.
        return mData;
    }

    public String getType() {
        return getInternal(KEY_TYPE);
    }

    public String getName() {
        return getInternal(KEY_NAME);
    }

    public String getSong() {
        return getInternal(KEY_SONG);
    }

    public String getWeb() {
        return getInternal(KEY_WEB);
    }

    public String get(String key) {
        return getInternal(key);
    }

    public void setData(HashMap<String, String> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        // The caller's map becomes this entry's storage. A null or empty map is ignored and the
        // old data stays.
        mData = data;
    }

    public void putType(Type type) {
        // Stores name() (for example "LISTEN"), not getName(), because checkIterator reads it back
        // with valueOf.
        putInternal(KEY_TYPE, type.name());
    }

    public void putName(String name) {
        putInternal(KEY_NAME, name);
    }

    public void putSong(String song) {
        putInternal(KEY_SONG, song);
    }

    public void putWeb(String web) {
        putInternal(KEY_WEB, web);
    }

    public void put(String key, String value) {
        putInternal(key, value);
    }

    public void clear() {
        if (mData != null) {
            mData.clear();
        }
    }

    private void putInternal(String key, String value) {
        if (mData == null) {
            mData = new HashMap<String, String>();
        }
        mData.put(key, value);
    }

    private String getInternal(String key) {
        if (mData == null || mData.isEmpty()) {
            return "";
        }
        // A key that is present but mapped to null returns null, not "". This can happen after
        // generateListenData(HashMap) copies absent keys.
        if (!mData.containsKey(key)) {
            return "";
        }
        return mData.get(key);
    }

    //云端歌曲格式相关方法
    public static DataItem generateListenData(HashMap<String, String> data) {
        // Copies the known keys, and any key missing from the map is stored with a null value. A
        // null map is not handled here.
        DataItem result = new DataItem(Type.LISTEN, data.get(KEY_NAME));
        result.putWeb(data.get(KEY_WEB));
        result.putSong(data.get(KEY_SONG));
        result.put(KEY_ALBUM_NAME, data.get(KEY_ALBUM_NAME));
        result.put(KEY_ALBUM_ID, data.get(KEY_ALBUM_ID));
        result.put(KEY_PROGRESS, data.get(KEY_PROGRESS));
        result.put(KEY_AUTHOR_NAME, data.get(KEY_AUTHOR_NAME));
        result.put(KEY_AUTHOR_ID, data.get(KEY_AUTHOR_ID));
        result.put(KEY_FILE_TIME, data.get(KEY_FILE_TIME));
        result.put(DataItem.KEY_WEB, data.get(DataItem.KEY_WEB));
        return result;
    }

    //本地歌曲格式相关方法
    public static DataItem generateLocalData(File file) {
        // The full file path becomes the song value that LocalIterator turns into a file Uri.
        DataItem result = new DataItem(Type.LOCAL, file.getName());
        result.putSong(file.getPath());
        return result;
    }

    @Override
    public String toString() {
        return mData.toString();
    }

    public boolean isEmpty() {
        return mData.isEmpty();
    }

}
