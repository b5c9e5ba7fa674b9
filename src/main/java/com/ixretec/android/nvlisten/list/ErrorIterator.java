/*
 * Fallback for entries with a missing or unknown type. It reports the entry with no address, and
 * update does nothing.
 */
package com.ixretec.android.nvlisten.list;

public class ErrorIterator extends AbsIterator{

	public ErrorIterator(){
		type=DataItem.Type.ERROR;
	}
	
	@Override
	public void get(DataItem data, AbsList.Callback callback) {
		feedback(callback, data, null);
	}

	@Override
	public void update(DataItem data, String username, String uid, String accessToken) {
		
	}

}
