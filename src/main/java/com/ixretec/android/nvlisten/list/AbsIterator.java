/*
 * Base for the classes that turn a DataItem into a playable Uri. Each subclass sets type, and
 * feedback hands the item and its address to a callback, skipping a null one.
 */
package com.ixretec.android.nvlisten.list;

import android.net.Uri;

//迭代
public abstract class AbsIterator {
	
	protected DataItem.Type type;
	
	//获取播放歌曲信息
	public abstract void get(DataItem data,AbsList.Callback callback);
	//更新歌曲信息
	public abstract void update(DataItem data,String username,String uid,String accessToken);
	
	//获取链迭代的类型
	public final DataItem.Type getType(){
		return type;
	}
	
	//反馈方法
	protected void feedback(AbsList.Callback callback,DataItem data,Uri address){
		if(callback != null){
			callback.getResult(data, address);
		}
	}
}
