/*
 * Play list whose entries, position, play style, current entry and address are static, so every
 * PlayList from getInstance shares them. The callback and the cached iterator belong to each
 * instance. Changes to entries adjust the index and may notify the one shared DeleteListener.
 * Moves follow the chosen Style and then resolve the new entry through an iterator. The resolved
 * entry and address are cached in getResultInternal. The list can be saved to and restored from a
 * file on background threads, both holding the list lock.
 */
package com.ixretec.android.nvlisten.list;

import android.net.Uri;

import com.ixretec.android.nvlisten.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

//播放列表
public class PlayList extends AbsList {

    public static PlayList getInstance() {
        // Each call makes a new object, but the state it works on is static and shared.
        return new PlayList();
    }

    public static PlayList getInstance(int position) {
        PlayList result = getInstance();
        // Sets the shared index for every instance, without checking the range.
        result.setIndex(position);
        return result;
    }

    public static final String KEY_PLAY_STYLE = "playstyle";
    //列表播放方式
    public static enum Style {
        STYLE_ORDER,    //顺序播放
        STYLE_SINGLE,   //单个播放
        STYLE_SINGLE_CYCLE, //单个循环
        STYLE_RANDOM,   //随机循环
        STYLE_CYCLE; //全部循环

        /**
         * Looks up the style by ordinal, for example 2 gives STYLE_SINGLE_CYCLE. An unknown id
         * such as 9 gives STYLE_ORDER.
         */
        public static Style getInstance(int id) {
            for (Style style : Style.values()) {
                if (id == style.ordinal()) {
                    return style;
                }
            }
            return STYLE_ORDER;
        }
    }

    private final static String PLAYLIST_SAVE_PATH = "play_list";

    private static DeleteListener mDeleteListener;

    protected static List<DataItem> list = Collections.synchronizedList(new ArrayList<DataItem>());
    /**
     * INVALID_INDEX while the list is empty or after a move runs off the end in STYLE_ORDER.
     */
    protected static int index = INVALID_INDEX;
    private static Style style = Style.STYLE_ORDER;

    /**
     * Set by getResultInternal and cleared by last, next and removeAll. In STYLE_SINGLE_CYCLE,
     * currentInternal replays them instead of asking the iterator again.
     */
    protected static DataItem currentItem = null;
    protected static Uri address = null;

    private PlayList() {
    }

    public DataItem currentItem() {
        return currentItem;
    }

    public Uri currentAddress() {
        return address;
    }

    @Override
    public void addInternal(DataItem data) {
        if (data == null) {
            return;
        }
        if (list == null) {
            list = Collections.synchronizedList(new ArrayList<DataItem>());
        }
        list.add(data);
        // The first entry added to an empty list, or any add while the index is out of range, puts
        // the index on entry 0.
        if (index == INVALID_INDEX || index < 0 || index >= list.size()) {
            index = 0;
        }
    }

    @Override
    public void addInternal(List<DataItem> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        if (PlayList.list == null) {
            PlayList.list = Collections.synchronizedList(new ArrayList<DataItem>());
        }
        PlayList.list.addAll(list);
        if (index == INVALID_INDEX || index < 0 || index >= PlayList.list.size()) {
            setIndex(0);
        }
    }

    @Override
    public void removeInternal(int index) {
        if (list == null || list.isEmpty()) {
            return;
        }
        if (index < 0 || index >= list.size()) {
            return;
        }
        list.remove(index);
        boolean playing = PlayList.index == index;
        // Removing the playing entry clears the address but keeps the index, so the next entry
        // moves into that slot. Removing one above it moves the index down with the playing entry.
        if (playing) {
            address = null;
        } else if (index < PlayList.index) {
            PlayList.index--;
        }
        // For example, with [A,B,C] and index 2, removing C leaves two entries, so the index is
        // clamped to 1.
        if (PlayList.index >= list.size()) {
            PlayList.index = list.size() - 1;
        }
        if (list.isEmpty()) {
            address = null;
            PlayList.index = INVALID_INDEX;
        }
        // Receives the removed position of the playing entry, or of the last one left, so the
        // service leaves playback alone otherwise. removeAllInternal passes DeleteListener.ALL (-1).
        if (mDeleteListener != null && (playing || list.isEmpty())) {
            mDeleteListener.onDeleted(index);
        }
    }

    @Override
    public void removeAllInternal() {
        // An empty list returns early, so the listener is not told.
        if (list == null || list.isEmpty()) {
            return;
        }
        list.clear();
        index = INVALID_INDEX;
        address = null;
        currentItem = null;
        if (mDeleteListener != null) {
            mDeleteListener.onDeleted(DeleteListener.ALL);
        }
    }

    @Override
    public int getIndexInternal() {
        return index;
    }

    @Override
    public void setIndexInternal(int index) {
        // No range check. An out-of-range value is set to INVALID_INDEX by the next
        // currentInternal.
        PlayList.index = index;
    }

    @Override
    public DataItem getInternal(int index) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        if (index < 0 || index >= list.size()) {
            return null;
        }
        return list.get(index);
    }

    @Override
    public int sizeInternal() {
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    @Override
    protected void lastInternal() {
        // isLast is already false for an empty list or, in STYLE_ORDER, at index 0, so those moves
        // do nothing.
        if (!isLast()) {
            return;
        }
        if (list == null || list.isEmpty()) {
            this.index = INVALID_INDEX;
            return;
        }
        // Clearing the cache stops currentInternal from replaying the old entry in
        // STYLE_SINGLE_CYCLE.
        currentItem = null;
        address = null;
        switch (style) {
            case STYLE_RANDOM:
                index = random();
                break;
            case STYLE_ORDER:
                if (--index < 0 || index >= list.size()) {
                    index = INVALID_INDEX;
                }
                break;
            // The other styles wrap: index 0 goes to size-1, and INVALID_INDEX (-100) becomes
            // -101, which also goes to size-1.
            default:
                if (--index < 0) {
                    index = list.size() - 1;
                }
                if (index >= list.size()) {
                    index = 0;
                }
        }
    }

    @Override
    protected void nextInternal() {
        if (!isNext()) {
            return;
        }
        if (list == null || list.isEmpty()) {
            this.index = INVALID_INDEX;
            return;
        }
        currentItem = null;
        address = null;
        switch (style) {
            case STYLE_RANDOM:
                index = random();
                break;
            case STYLE_ORDER:
                // In STYLE_ORDER, stepping from INVALID_INDEX gives -99 and stepping past the end
                // gives size, and both become INVALID_INDEX.
                if (++index < 0 || index >= list.size()) {
                    index = INVALID_INDEX;
                }
                break;
            // The other styles wrap: size-1 goes to 0, and INVALID_INDEX becomes -99, which goes
            // to size-1.
            default:
                if (++index >= list.size()) {
                    index = 0;
                }
                if (index < 0) {
                    index = list.size() - 1;
                }
        }
    }

    public void update(String username, String uid, String accessToken) {
        updateInternal(username, uid, accessToken);
    }

    private void updateInternal(String username, String uid, String accessToken) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // Only a valid index with a non-null entry is passed to the iterator's update.
        if (index < 0 || index >= list.size()) {
            return;
        }
        DataItem data = list.get(index);
        if (data == null) {
            return;
        }

        checkIterator(data);
        iterator.update(data, username, uid, accessToken);
    }

    @Override
    protected void currentInternal() {
        if (style == Style.STYLE_SINGLE_CYCLE
                && currentItem != null && address != null) {
            feedback(currentItem, address);
            return;
        }
        // An empty list or an out-of-range index reports null to the listener and leaves the index
        // at INVALID_INDEX.
        if (list == null || list.isEmpty()) {
            index = INVALID_INDEX;
            feedback(null, null);
            return;
        }
        if (index == INVALID_INDEX || index < 0 || index >= list.size()) {
            index = INVALID_INDEX;
            feedback(null, null);
            return;
        }
        DataItem data = list.get(index);

        if (data == null) {
            feedback(data, null);
            return;
        }

        checkIterator(data);
        // Iterators such as ListenIterator may answer later on another callback, so the result
        // reaches getResultInternal through myCallback.
        iterator.get(data, myCallback);
    }

    public void setStyle(Style style) {
        // The style is static, so it changes for every instance.
        this.style = style;
    }

    public Style getStyle() {
        return this.style;
    }

    private int random() {
        int i = 0;
        // Makes a new generator seeded from the clock on each call. It tries up to three more
        // times to avoid the current index, so a one-entry list always gives 0.
        Random r = new Random(System.currentTimeMillis());
        int realRandom = Math.abs(r.nextInt()) % list.size();
        while (i < 3 && realRandom == index) {
            realRandom = Math.abs(r.nextInt()) % list.size();
            i++;
        }
        return realRandom;
    }

    // 判断是否可以last
    @Override
    protected boolean isLastInternal() {
        if (list == null || list.isEmpty()) {
            return false;
        }
        switch (style) {
            case STYLE_ORDER:
                // In STYLE_ORDER an index above 0 falls through to default and returns true. Every
                // other style allows the move whenever the list has entries.
                if (index <= 0) {
                    return false;
                }
            default:
                break;
        }
        return true;
    }

    // 判断是否可以next
    @Override
    protected boolean isNextInternal() {
        if (list == null || list.isEmpty()) {
            return false;
        }
        switch (style) {
            case STYLE_ORDER:
                // STYLE_ORDER stops at the last entry, for example index 4 in a list of 5.
                if (index >= list.size() - 1) {
                    return false;
                }
            default:
                break;
        }
        return true;
    }

    @Override
    protected void feedback() {
        if (list == null || list.isEmpty()) {
            feedback(null, null);
            return;
        }
        feedback(list.get(index), null);
    }

    protected void getResultInternal(DataItem data, Uri address) {
        // Caches the resolved entry and address for currentItem, currentAddress and single-cycle
        // replay, then passes them to the listener.
        currentItem = data;
        PlayList.address = address;
        super.getResultInternal(data, address);
    }

    public void saveList(final File dir) {
        // Writes on a background thread holding the list lock, which every change to the list also
        // takes, so the file may not exist yet when this returns. A plain copy is written, as
        // resumeList reads back an ArrayList.
        Thread saveThread = new Thread() {
            @Override
            public void run() {
                synchronized (list) {
                    File file = new File(dir, PLAYLIST_SAVE_PATH);
                    FileUtil.putObjectData(file.getPath(), new ArrayList<DataItem>(list));
                }
            }
        };
        saveThread.start();
    }

    @SuppressWarnings("unchecked")
    public void resumeList(final File dir) {
        Thread resumeThread = new Thread() {
            @Override
            public void run() {
                synchronized (list) {
                    File file = new File(dir, PLAYLIST_SAVE_PATH);
                    // add ignores a null or empty result. Otherwise the entries read are appended
                    // to what the list already holds, and the index is set to 0 when it was out of
                    // range.
                    add((ArrayList<DataItem>) FileUtil.getObjectData(file.getPath()));
                }
            }
        };
        resumeThread.start();
    }

    public void deleteSavedList(File dir) {
        // Removes only the file in dir that saveList and resumeList use.
        FileUtil.deleteFile(new File(dir, PLAYLIST_SAVE_PATH));
    }

    public interface DeleteListener {
        /**
         * Passed by removeAllInternal; removeInternal passes a real position from 0 up.
         */
        final static int ALL = -1;

        void onDeleted(int index);
    }

    public void setDeleteListener(DeleteListener listener) {
        // The listener is static, so the last one set serves all instances.
        mDeleteListener = listener;
    }
}
