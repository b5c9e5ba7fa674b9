/*
 * Resolves cloud entries. get looks up the entry's song id through Listen and reports the returned
 * link as a Uri, or no address when any step fails. update records the entry with RecentActivity
 * and, when a uid and token are given, sends its play progress as a HISTORY favourite through a
 * User object shared by all instances.
 */
package com.ixretec.android.nvlisten.list;

import android.net.Uri;
import android.text.TextUtils;

import com.ixretec.android.nvlisten.activity.RecentActivity;
import com.ixretec.android.nvlisten.module.FileInfo;
import com.ixretec.android.nvlisten.module.Listen;
import com.ixretec.android.nvlisten.module.User;

public class ListenIterator extends AbsIterator{

	private static boolean connecting;
	/**
	 * Static, so one User is shared by every instance and takes the uid and token of the latest
	 * call.
	 */
	private static User user;
	private Listen listen;
	
	public ListenIterator(){
		type=DataItem.Type.LISTEN;
		listen=new Listen(null, 0);
	}
	
	@Override
	public void get(final DataItem data, final AbsList.Callback callback) {
		if(data != null){
			String id=data.getSong();
			if(id != null && !id.equals("")){
				// The single Listen is reused, so its id is replaced before each lookup.
				listen.setId(id);
				listen.play(null, new com.ixretec.android.nvlisten.module.Module.ResultListener() {
					@Override
					public void onFinish(int code, String param) {
						FileInfo file = listen.getPlayData();
						// A non-zero code, a missing FileInfo or an empty link all report the
						// entry with a null address.
						if(code != 0){
							feedback(callback, data, null);
							return;
						}
						if(file == null){
							feedback(callback, data, null);
							return;
						}
						String address = file.getLink();
						if(address == null || address.equals("")){
							feedback(callback, data, null);
							return;
						}
						Uri uri = Uri.parse(address);
						feedback(callback, data, uri);
					}
				});
				// The result comes later through onFinish, so the fallback feedback below must not
				// run as well.
				return;
			}
		}
		feedback(callback, data, null);
	}

	@Override
	public void update(DataItem data, String username, String uid, String accessToken) {
		RecentActivity.update(data);
		submitProgress(data, uid, accessToken);
	}
	
	private void submitProgress(DataItem data, String uid, String accessToken){
		if(TextUtils.isEmpty(uid) || TextUtils.isEmpty(accessToken)){
			return;
		}
		if(connecting){
			return;
		}
		if(data == null){
			return;
		}
		if(user == null){
			user = new User();
		}
		user.setUid(uid);
		user.setAccessToken(accessToken);
		int progress = 0;
		try {
			// Text that cannot be read as a number, such as "" or "abc", sends 0 instead.
			progress=Integer.valueOf(data.get(DataItem.KEY_PROGRESS));
		}catch(Exception e){
			progress = 0;
		}
		user.favouriteAdd(null, User.FavouriteType.HISTORY, 
				data.get(DataItem.KEY_ALBUM_ID), data.getSong(), progress, null);
	}
}
