/*
 * Holds the metadata of one file (name, id, size, times, cover, links, play position, favourite
 * flag, and nested album and author objects) and carries it between components. getInstance fills
 * it from a JSON object through JSONUtils, using the key constants below. writeToParcel and the
 * Parcel constructor, reached through CREATOR, copy it through Android parcels, and the class is
 * also marked Serializable.
 */
package com.ixretec.android.nvlisten.module;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixretec.android.nvlisten.util.JSONUtils;

import org.json.JSONObject;

public class FileInfo implements Parcelable, java.io.Serializable {
  /**
   * Key names in the JSON objects parsed by getInstance; KEY_FILE_TIME and KEY_WEB_URL are public,
   * so other classes can use the same names.
   */
  private static final String ALBUM_INFO = "album_info";
  private static final String KEY_CREATE_TIME = "create_time";
  private static final String KEY_FILE_COVER = "file_cover";
  private static final String KEY_FILE_ID = "file_id";
  private static final String KEY_FILE_NAME = "file_name";
  private static final String KEY_FILE_SIZE = "file_size";
  public static final String KEY_FILE_TIME = "file_time";
  private static final String KEY_JSON_ISFAVOURITE = "isfav";
  private static final String KEY_JSON_PLAY_TIME = "play_time";
  private static final String KEY_LINK = "file_link";
  private static final String KEY_UPDATE_TIME = "update_time";
  public static final String KEY_WEB_URL = "web_url";
  /**
   * Android uses this to rebuild single instances and arrays from a Parcel; createFromParcel
   * delegates to the protected Parcel constructor.
   */
  public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
    @Override
    public FileInfo createFromParcel(Parcel source) {
      return new FileInfo(source);
    }

    @Override
    public FileInfo[] newArray(int size) {
      return new FileInfo[size];
    }
  };
  private AlbumInfo albumInfo;
  private AuthorInfo authorInfo;
  private String cover;
  private String createTime;
  private boolean isFavourite;
  private String link;
  private String name;
  private int playTime;
  private String size;
  private String time;
  private String updateTime;
  private String url;
  private String id;

  public FileInfo() {
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(name);
    dest.writeString(id);
    dest.writeString(size);
    dest.writeString(time);
    dest.writeString(cover);
    dest.writeString(url);
    dest.writeString(createTime);
    dest.writeString(updateTime);
    dest.writeString(link);
    // Nested objects go through writeParcelable, which also accepts null, so a missing author or
    // album comes back as null.
    dest.writeParcelable(authorInfo,flags);
    dest.writeParcelable(albumInfo,flags);
    dest.writeInt(playTime);
    // The boolean is stored as one byte, 1 or 0, because it is read back with readByte.
    dest.writeByte((byte) (isFavourite ? 1 : 0));
  }


  /**
   * Returns null for a null object; otherwise each field takes whatever JSONUtils resolves for its
   * key. The author is not set here, so it stays null after parsing.
   */
  public static FileInfo getInstance(JSONObject jsonObj) {
    FileInfo info = null;
    if (jsonObj != null) {
      info = new FileInfo();
      info.setName(JSONUtils.resolveString(jsonObj, KEY_FILE_NAME));
      info.setSize(JSONUtils.resolveString(jsonObj, KEY_FILE_SIZE));
      info.setTime(JSONUtils.resolveString(jsonObj, KEY_FILE_TIME));
      info.setId(JSONUtils.resolveString(jsonObj, KEY_FILE_ID));
      info.setCover(JSONUtils.resolveString(jsonObj, KEY_FILE_COVER));
      info.setCreateTime(JSONUtils.resolveString(jsonObj, KEY_CREATE_TIME));
      info.setUpdateTime(JSONUtils.resolveString(jsonObj, KEY_UPDATE_TIME));
      info.setUrl(JSONUtils.resolveString(jsonObj, KEY_WEB_URL));
      info.setLink(JSONUtils.resolveString(jsonObj, KEY_LINK));
      info.setPlayTime(JSONUtils.resolveInt(jsonObj, KEY_JSON_PLAY_TIME));
      info.setFavourite(JSONUtils.resolveBoolean(jsonObj, KEY_JSON_ISFAVOURITE));
      // The album is set only when the nested object is present; otherwise albumInfo stays null.
      JSONObject albumObj = JSONUtils.resolveJSONObject(jsonObj, ALBUM_INFO);
      if (albumObj != null) {
        AlbumInfo albumInfo = AlbumInfo.getInstance(albumObj);
        info.setAlbumInfo(albumInfo);
      }
    }
    return info;
  }

  public String getUpdateTime() {
    return updateTime;
  }

  public String getCreateTime() {
    return createTime;
  }

  public String getUrl() {
    return url;
  }

  public String getCover() {
    return cover;
  }

  public String getTime() {
    return time;
  }

  public String getSize() {
    return size;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setSize(String size) {
    this.size = size;
  }

  public void setTime(String time) {
    this.time = time;
  }

  public void setCover(String cover) {
    this.cover = cover;
  }

  
  public void setUrl(String url) {
    this.url = url;
  }

  
  public void setCreateTime(String createTime) {
    this.createTime = createTime;
  }

  
  public void setUpdateTime(String updateTime) {
    this.updateTime = updateTime;
  }

  public String getLink() {
    return link;
  }

  public void setLink(String link) {
    this.link = link;
  }

  
  public AuthorInfo getAuthorInfo() {
    return authorInfo;
  }

  
  public void setAuthorInfo(AuthorInfo authorInfo) {
    this.authorInfo = authorInfo;
  }

  
  public AlbumInfo getAlbumInfo() {
    return albumInfo;
  }

  
  public void setAlbumInfo(AlbumInfo albumInfo) {
    this.albumInfo = albumInfo;
  }

  
  public int getPlayTime() {
    return playTime;
  }

  
  public void setPlayTime(int playTime) {
    this.playTime = playTime;
  }

  
  public boolean isFavourite() {
    return isFavourite;
  }

  
  public void setFavourite(boolean isFavourite) {
    this.isFavourite = isFavourite;
  }

  @Override
  public String toString() {
    // Includes only the name, the id, the play time and the nested objects, whose own toString
    // output is embedded.
    return "FileInfo{" +
      "name:"+name+" id:"+id+" progress:"+playTime+" albumINfo:"+albumInfo+" authorInfo:"+authorInfo
      +"}";
  }

  /**
   * Reads the values back in exactly the order writeToParcel wrote them, starting with name and id
   * and ending with playTime and the favourite byte.
   */
  protected FileInfo(Parcel in) {
    this.name = in.readString();
    this.id = in.readString();
    this.size = in.readString();
    this.time = in.readString();
    this.cover = in.readString();
    this.url = in.readString();
    this.createTime = in.readString();
    this.updateTime = in.readString();
    this.link = in.readString();
    // The class loader of each nested type lets the parcel create an instance of that type.
    this.authorInfo = in.readParcelable(AuthorInfo.class.getClassLoader());
    this.albumInfo = in.readParcelable(AlbumInfo.class.getClassLoader());
    this.playTime = in.readInt();
    this.isFavourite = in.readByte() != 0;
  }

}
