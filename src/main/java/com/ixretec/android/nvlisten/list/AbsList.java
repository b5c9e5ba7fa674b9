/*
 * Defines the play list contract and connects it to the iterators. The public final methods
 * forward to abstract *Internal methods that a subclass such as PlayList implements. last and next
 * move the position and then call current, so each move ends by asking an iterator for the entry's
 * address. checkIterator picks that iterator by reflection from the entry's type and keeps it
 * until an entry of another type comes along. Iterator results pass through myCallback into
 * getResultInternal, which subclasses can override, and from there to the listener set with
 * setCallback.
 */
package com.ixretec.android.nvlisten.list;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 播放列表抽象类
 * <br/><br/>
 * 用于定义列表操作的规则
 * 
 * */
public abstract class AbsList {

    /**
     * 用于记录当前列表访问的索引
     * 若列表中无任何数据或出现异常索引则会被置为INVALID_INDEX
     * 常在子类中调用
     */
    public static final int INVALID_INDEX = -100;
    /**
     * 初始索引
     */
    public static final int START_INDEX = 0;

    /**
     * Callback given to iterators; it sends their results through getResultInternal so a subclass
     * can act on them before mCallback sees them.
     */
    protected Callback myCallback;
    /**
     * Outside listener set by setCallback; it may be null, and feedback then drops the result.
     */
    protected Callback mCallback;

    protected AbsIterator iterator;//链迭代器

    protected AbsList() {
        myCallback = new Callback() {
            @Override
            public void getResult(DataItem data, Uri address) {
                getResultInternal(data, address);
            }
        };
        mCallback = null;
        iterator = null;
    }

    /**
     * 根据迭代类型反射迭代器
     * <p>反射出来的迭代器会保存起来，不需要每次都创建和保存
     * */
    protected void checkIterator(DataItem data) {
        // getType returns the enum name stored by putType, for example "LISTEN". A missing type
        // comes back as "" and an unknown name fails valueOf, so both cases fall back to ERROR.
        DataItem.Type type;
        try {
            type = DataItem.Type.valueOf(data.getType());
        } catch (Exception e) {
            type = DataItem.Type.ERROR;
        }
        if (iterator == null) {
            initIterator(type);
        } else {
            if (type != iterator.getType()) {
                initIterator(type);
            }
        }
    }

    /**
     * 反射迭代器
     * */
    private void initIterator(DataItem.Type type) {
        try {
            // Uses the runtime class's package, so the iterator must sit beside the subclass. For
            // LISTEN the name becomes "<package>.ListenIterator".
            String className = getClass().getPackage().getName();
            className += "." + type.getName();
            Class<?> clazz = Class.forName(className);
            // Needs a public no-argument constructor, which every iterator shown has.
            iterator = (AbsIterator) clazz.newInstance();
        } catch (Exception e) {
            // When reflection fails, the old iterator, or null, stays in place and the listener is
            // told through feedback(), which subclasses may override.
            feedback();
        }
    }

    //反馈方法
    protected void feedback(DataItem data, Uri address) {
        if (mCallback != null) {
            mCallback.getResult(data, address);
        }
    }

    protected void feedback() {
        feedback(null, null);
    }

    protected void getResultInternal(DataItem data,Uri address) {
        feedback(data, address);
    }

    //操作方法不可重写
    public final void setIndex(int index) {
        setIndexInternal(index);
    }

    public final void add(DataItem data) {
        addInternal(data);
    }

    public final void add(List<DataItem> list) {
        addInternal(list);
    }

    public final void remove(int index) {
        removeInternal(index);
    }

    public final void removeAll() {
        removeAllInternal();
    }

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    public final void last() {
        lastInternal();
        // Calling current after the move is what sends the new entry's address to the listener.
        current();
    }

    public final void current() {
        currentInternal();
    }

    public final void next() {
        nextInternal();
        current();
    }

    public final int getIndex() {
        return getIndexInternal();
    }

    public final DataItem get(int index) {
        return getInternal(index);
    }

    public final int size() {
        return sizeInternal();
    }

    public final boolean isLast() {
        return isLastInternal();
    }

    public final boolean isNext() {
        return isNextInternal();
    }

    //常用方法子类中实现
    protected abstract void setIndexInternal(int position);

    protected abstract void addInternal(DataItem data);

    protected abstract void addInternal(List<DataItem> list);

    protected abstract void removeInternal(int index);

    protected abstract void removeAllInternal();

    protected abstract int getIndexInternal();

    protected abstract DataItem getInternal(int index);

    protected abstract int sizeInternal();

    protected abstract void lastInternal();

    protected abstract void currentInternal();

    protected abstract void nextInternal();


    /**
     * The default forbids moving back; PlayList overrides both checks.
     */
    protected boolean isLastInternal() {
        return false;
    }

    protected boolean isNextInternal() {
        return false;
    }

    public interface Callback {
        void getResult(DataItem data, Uri address);
    }

    public static ArrayList<DataItem> generateListenData(ArrayList<HashMap<String, String>> datas) {
        ArrayList<DataItem> result = new ArrayList<DataItem>();
        // A null or empty input gives an empty list, never null.
        if (datas == null || datas.isEmpty()) {
            return result;
        }
        for (HashMap<String, String> map : datas) {
            result.add(DataItem.generateListenData(map));
        }
        return result;
    }

    //通过本地文件获得数据
    public static ArrayList<DataItem> generateLocalData(File[] files) {
        ArrayList<DataItem> result = new ArrayList<DataItem>();
        if (files == null || files.length == 0) {
            return result;
        }
        for (File file : files) {
            result.add(DataItem.generateLocalData(file));
        }
        return result;
    }
}
