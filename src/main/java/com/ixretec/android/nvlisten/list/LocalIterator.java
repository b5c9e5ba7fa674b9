/*
 * Resolves local entries by turning the entry's song value, a file path, into a file Uri. Without
 * a path it reports no address, and update does nothing.
 */
package com.ixretec.android.nvlisten.list;

import android.net.Uri;

import java.io.File;

public class LocalIterator extends AbsIterator{

	public LocalIterator(){
		type=DataItem.Type.LOCAL;
	}
	
	@Override
	public void get(DataItem data, AbsList.Callback callback) {
		if(data == null){
			feedback(callback, data, null);
			return;
		}
		String path = data.getSong();
		if(path != null && !path.equals("")){
			feedback(callback, data, Uri.fromFile(new File(path)));
			return;
		}
		feedback(callback, data, null);
	}

	@Override
	public void update(DataItem data, String username, String uid, String accessToken) {
		
	}

}
