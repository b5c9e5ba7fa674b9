/*
 * Shows the user profile held by MineApp.getUserInfo in TextViews. Each field replaces the
 * layout's default text only when it has a value. The last-login and registration values are
 * Unix-second strings, which are formatted as yyyy-MM-dd. The options menu is left empty.
 */
package com.ixretec.android.nvlisten.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.widget.TextView;

import com.ixretec.android.nvlisten.MineApp;
import com.ixretec.android.nvlisten.R;
import com.ixretec.android.nvlisten.module.AuthorInfo;
import com.ixretec.android.nvlisten.module.UserInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ProfileActivity extends BaseActivity
{
	public static Intent newIntent(Context context){
		return new Intent(context,ProfileActivity.class);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		initial();
	}

	@Override
	protected void createOptionMenu(Menu menu)
	{
	}
	
	private void initial(){
		UserInfo user = MineApp.getUserInfo();
		// With no user info, every view keeps its layout text.
		if(user == null)return;
		
		TextView name = null;
		name = (TextView)findViewById(R.id.profile_textview_account);
		if(!TextUtils.isEmpty(user.getUsername())){
			name.setText(user.getUsername());
		}
		
		name = (TextView)findViewById(R.id.profile_textview_birthday);
		if(!TextUtils.isEmpty(user.getBirthday())){
			name.setText(user.getBirthday());
		}
		
		name = (TextView)findViewById(R.id.profile_textview_email);
		if(!TextUtils.isEmpty(user.getEmail())){
			name.setText(user.getEmail());
		}
		
		name = (TextView)findViewById(R.id.profile_textview_lastDate);
		String time = convertDateString(user.getLastdate());
		if(!TextUtils.isEmpty(time)){
			name.setText(time);
		}
		
		name = (TextView)findViewById(R.id.profile_textview_qqNumber);
		// An empty QQ number keeps the text already in the layout, the same effect as the
		// if-guards above.
		name.setText(TextUtils.isEmpty(user.getQqnum())?name.getText():user.getQqnum());
		
		name = (TextView)findViewById(R.id.profile_textview_registerDate);
		time = convertDateString(user.getRegdate());
		if(!TextUtils.isEmpty(time)){
			name.setText(time);
		}
		
		name = (TextView)findViewById(R.id.profile_textview_author);
		AuthorInfo info = user.getAuthorInfo();
		// Missing author info counts as a normal user.
		name.setText((info==null?false:info.isAuthor())?R.string.user_type_author:R.string.user_type_normal);
		
		name = (TextView)findViewById(R.id.profile_textview_sex);
		name.setText(TextUtils.isEmpty(user.getSex())?name.getText():user.getSex());
	}
	
	/**
	 * Converts a Unix-seconds string to yyyy-MM-dd in the device's default time zone. Empty,
	 * unparsable or zero input gives "", so the caller keeps the layout text.
	 */
	private String convertDateString(String time){
		if(TextUtils.isEmpty(time)){
			return "";
		}
		long seconds;
		try{
			seconds = Long.valueOf(time);
		}catch(Exception e){
			return "";
		}
		if(seconds == 0) return "";
		
		// Multiplied by 1000 because Date takes milliseconds.
		Date date = new Date(seconds*1000);
		
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}
}
