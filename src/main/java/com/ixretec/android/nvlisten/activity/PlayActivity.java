/*
 * Runs the player screen. Button taps and seek-bar drags go to PlayService as operations. The
 * service's status broadcasts come back through a LocalBroadcastManager receiver, which is
 * registered only between onResume and onPause, and they update the play button, title, time
 * labels and progress bar. Item names, album names and file_time texts come from the PlayList
 * singleton. The name, position and percentage passed through newIntent fill the screen until the
 * service reports real values. They also set the start point when a tap has to launch the service.
 */
package com.ixretec.android.nvlisten.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixretec.android.nvlisten.R;
import com.ixretec.android.nvlisten.list.DataItem;
import com.ixretec.android.nvlisten.list.PlayList;
import com.ixretec.android.nvlisten.service.PlayService;
import com.ixretec.android.nvlisten.util.ToolUtil;

public class PlayActivity extends BaseActivity implements View.OnClickListener,View.OnLongClickListener,View.OnTouchListener
{
	/**
	 * Extra keys written by newIntent and read back in initial; position is a list index and
	 * progress is a 0–100 percentage.
	 */
	private static final String KEY_NAME = "resume_name";
	private static final String KEY_POSITION = "result_position";
	private static final String KEY_PROGRESS = "resume_progress";
	/**
	 * Message code the handler answers by calling loopSeekTo.
	 */
	private static final int MESSAGE_SEEK_TO = 0xffff;
	private static final long INTERVAL_TIME = 300;
	
	/**
	 * Builds the launch intent. The name shows as the title until the service reports, the
	 * position picks the PlayList item used for fallback times, and the progress presets the seek
	 * bar and the start offset given to PlayService.runService.
	 */
	public static Intent newIntent(Context context,String name,int position,int progress)
	{
		Intent it = new Intent(context,PlayActivity.class);
		it.putExtra(KEY_NAME, name);
		it.putExtra(KEY_POSITION, position);
		it.putExtra(KEY_PROGRESS, progress);
		
		return it;
	}
	
	private View contentView;
	private ImageButton play,next,last,style;
	private SeekBar progress;
	private TextView name,duration,current;
	
	private PlayList ds;
	private String currentType;
	/**
	 * Launch values used when a progress broadcast lacks a duration or a current time, and as the
	 * starting progress when this screen has to start the service.
	 */
	public int resumePosition;
	public int resumeProgress;
	
	/**
	 * Last percentage picked on the seek bar; seekTo sends it to the service.
	 */
	private int seekTo;
	private boolean loop;
	private MusicReceiver mMusicReceiver = new MusicReceiver();
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(msg.what == MESSAGE_SEEK_TO)
			{
				loopSeekTo();
			}
		}
		
	};
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_play);
		initial();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Registered before the service is queried, so the replies to getStatus and
		// getPlayPosition reach a live receiver.
		initMusicReceiver();
		
		PlayService.getStatus(this);
		PlayService.getPlayPosition(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Pairs with the registration in onResume, so no view updates arrive while the screen is
		// paused.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMusicReceiver);
	}
	
	@Override
	protected void createOptionMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.play, menu);
	}
	
	@Override
	protected boolean handleOptionItem(MenuItem item)
	{
		if(item.getItemId()==R.id.action_share)
		{
			share();
			return true;
			
		}
		
		return super.handleOptionItem(item);
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.play_button_play:
				play();
				break;
			case R.id.play_button_previous:
				last();
				break;
			case R.id.play_button_next:
				next();
				break;
			case R.id.play_button_style:
				BasePlayerActivity.style(this, style);
				break;
			case R.id.play_button_list:
				BasePlayerActivity.list(this);
				break;
		}
	}

	@Override
	public boolean onLongClick(View v)
	{
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		return false;
	}
	
	private void seekTo()
	{
		PlayService.operateProgress(this, seekTo);
	}

	private void initMusicReceiver()
	{
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter();
		
		// Subscribes to every Status action, so each state the service broadcasts reaches
		// onReceive.
		for(PlayService.Status s:PlayService.Status.values()){
			filter.addAction(s.getAction());
		}
		
		broadcastManager.registerReceiver(mMusicReceiver, filter);
	}
	
	class MusicReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(ds==null)ds = PlayList.getInstance();
			
			int duration;
			int cur;
			switch(PlayService.Status.getInstance(action))
			{
				case STATUS_PLAY:
					play.setImageResource(R.drawable.pause);
					play.setContentDescription(getString(R.string.player_pause));
					play.setEnabled(true);
					// The title is the item name, with " -- " and the album_name added when there
					// is one; name "A" with album "B" gives "A -- B". Without a named item the
					// placeholder string stays.
					String songName = getString(R.string.player_song_name);
					DataItem item = ds.currentItem();
					if(item != null && !TextUtils.isEmpty(item.getName())){
						songName = item.getName();
						if(!TextUtils.isEmpty(item.get("album_name"))){
							songName+=" -- "+item.get("album_name");
						}
					}
					
					name.setText(songName);
					
					break;
				case STATUS_PAUSE:
					String sn = getString(R.string.player_song_name);
					DataItem current = ds.currentItem();
					if(current != null && !TextUtils.isEmpty(current.getName())){
						sn = current.getName();
						if(!TextUtils.isEmpty(current.get("album_name"))){
							sn+=" -- "+current.get("album_name");
						}
					}
					name.setText(sn);
					play.setImageResource(R.drawable.play);
					play.setContentDescription(getString(R.string.player_play));
					break;
				// Changing track resets the bar and both time labels to placeholders until the
				// next progress broadcast.
				case STATUS_LAST:
					progress.setProgress(0);
					PlayActivity.this.duration.setText(R.string.play_textview_duration);
					PlayActivity.this.current.setText(R.string.play_textview_current);
					break;
				case STATUS_NEXT:
					progress.setProgress(0);
					PlayActivity.this.duration.setText(R.string.play_textview_duration);
					PlayActivity.this.current.setText(R.string.play_textview_current);
					break;
				case STATUS_STOP:
					play.setImageResource(R.drawable.play);
					progress.setProgress(0);
					PlayActivity.this.duration.setText(R.string.play_textview_duration);
					PlayActivity.this.current.setText(R.string.play_textview_current);
					play.setContentDescription(getString(R.string.player_play));
					break;
				case STATUS_COMPLETE:
					// Completion fills the bar, since initial sets its max to 100, and switches
					// back to the play icon.
					progress.setProgress(100);
					
					play.setImageResource(R.drawable.play);
					play.setContentDescription(getString(R.string.player_play));
					break;
				case STATUS_PROGRESS:
					// -1 marks a missing extra, which sends each label to the fallbacks below.
					duration = intent.getIntExtra("duration", -1);
					cur = intent.getIntExtra("current", -1);
					int percent = 0;
					if(duration!=-1){
						PlayActivity.this.duration.setText(getTime(duration));
					}else{
						// Without a duration from the service, shows the file_time text of the
						// item at resumePosition, or the placeholder if there is none.
						DataItem currentItem = ds.get(resumePosition);
						String texts = "";
						if(currentItem != null){
							texts = currentItem.get("file_time");
						}
						
						if(TextUtils.isEmpty(texts)){
							texts = getString(R.string.play_textview_duration);
						}
						PlayActivity.this.duration.setText(texts);
					}
					
					if(cur!=-1){
						PlayActivity.this.current.setText(getTime(cur));
						
						// Elapsed time as a percentage of duration, e.g. cur 30000 and duration
						// 120000 give 25. Without a known duration it stays 0.
						percent = cur>0 && duration>0?(int)((float)cur/duration*100f):0;

					}else{
						// With no current time, shows the estimated elapsed time of the resume
						// item and the launch percentage.
						PlayActivity.this.current.setText(resumeCurrent());
						
						percent = resumeProgress;
					}
					
					progress.setProgress(percent);
					
					break;
				case STATUS_STYLE:
					PlayList.Style style = PlayService.getStyle(context);
					String[] styles = getResources().getStringArray(R.array.dialog_item_style);
					// The style ordinal indexes both the name array and the drawable array, so
					// both arrays must follow the order of the PlayList.Style constants.
					PlayActivity.this.style.setContentDescription(styles[style.ordinal()]);
					
					PlayActivity.this.style.setImageResource(getResources().obtainTypedArray(R.array.dialog_item_style_drawable).getResourceId(style.ordinal(), 0));
					break;
			}
		}
	}
	private void play(){

		// An empty list only shows a toast, and nothing is sent to the service.
		if(ds.size()<=0){
			Toast.makeText(this, R.string.player_list_empty, Toast.LENGTH_SHORT).show();
			
			return;
		}
		
		// A stopped service is first started at the current list index, or at 0 when there is
		// none, with the resume percentage; only then is the toggle sent.
		if(!ToolUtil.isServiceRunning(this, PlayService.class.getName())){
			
			PlayService.runService(this, ds.getIndex()!=PlayList.INVALID_INDEX?ds.getIndex():0, resumeProgress);
		}
		optMusic(PlayService.Operation.ACTION_OPERATION_PLAY_OR_PAUSE.getAction());
	}
	
	private void next(){
		if(ds == null)ds = PlayList.getInstance();
		
		if(ds.size()<=0){
			Toast.makeText(this, R.string.player_list_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(!ToolUtil.isServiceRunning(this, PlayService.class.getName())){
			PlayService.runService(this, ds.getIndex() == PlayList.INVALID_INDEX?0:ds.getIndex(), resumeProgress);
		}
		
		// The service start above happens even when there is no next item, so a tap at the end of
		// the list can still start the service.
		if(!ds.isNext()){
			Toast.makeText(this, R.string.play_not_next, Toast.LENGTH_SHORT).show();
			return;
		}
		
		optMusic(PlayService.Operation.ACTION_OPERATION_NEXT.getAction());
	}
	
	private void last(){
		if(ds == null)ds = PlayList.getInstance();
		
		if(ds.size()<=0){
			Toast.makeText(this, R.string.player_list_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(!ToolUtil.isServiceRunning(this, PlayService.class.getName())){
			PlayService.runService(this, ds.getIndex() == PlayList.INVALID_INDEX?0:ds.getIndex(), resumeProgress);
		}
		// Same order as in next: the service may be started before the toast for a missing
		// previous item.
		if(!ds.isLast()){
			Toast.makeText(this, R.string.play_not_last, Toast.LENGTH_SHORT).show();
			return;
		}
		
		optMusic(PlayService.Operation.ACTION_OPERATION_LAST.getAction());
	}
	
	private void optMusic(String action){
		PlayService.operatePlayer(this, action);
	}
	
	private void initial(){
		ds = PlayList.getInstance();
		
		play = (ImageButton)findViewById(R.id.play_button_play);
		last = (ImageButton)findViewById(R.id.play_button_previous);
		next = (ImageButton)findViewById(R.id.play_button_next);
		style = (ImageButton)findViewById(R.id.play_button_style);
		
		name = (TextView)findViewById(R.id.play_textview_name);
		duration = (TextView)findViewById(R.id.play_textview_duration);
		
		current = (TextView)findViewById(R.id.play_textview_current);
		
		play.setOnClickListener(this);
		style.setOnClickListener(this);
		// The ordinal of the saved style picks the icon and the label, under the same ordering
		// rule as the STATUS_STYLE case.
		style.setImageResource(getResources().obtainTypedArray(R.array.dialog_item_style_drawable).getResourceId(PlayService.getStyle(this).ordinal(), 0));
		style.setContentDescription(getResources().getStringArray(R.array.dialog_item_style)[PlayService.getStyle(this).ordinal()]);
		
		next.setOnClickListener(this);
		last.setOnClickListener(this);
		findViewById(R.id.play_button_list).setOnClickListener(this);
		
		progress = (SeekBar)findViewById(R.id.play_seekbar_progress);
		// The bar holds a percentage, matching the 0–100 values from broadcasts and from the
		// resume extra.
		progress.setMax(100);
		progress.setProgress(0);
		progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
				// Only user drags send seeks; the setProgress calls in onReceive report fromUser
				// false, so they are not echoed back to the service. Each step of a drag sends its
				// own operateProgress call.
				if(fromUser){
					seekTo = progress;
					seekTo();
				}
			}
		});
		
		// Position 0 and progress 0 are kept when the intent lacks these extras.
		resumePosition = 0;
		resumeProgress = 0;
		Intent it = getIntent();
		if(it != null){
			resumeProgress = it.getIntExtra(KEY_PROGRESS, 0);
			progress.setProgress(resumeProgress);
			resumePosition = it.getIntExtra(KEY_POSITION, 0);
			String name = it.getStringExtra(KEY_NAME);
			if(!TextUtils.isEmpty(name)){
				this.name.setText(name);
			}
		}
		
	}
	
	/**
	 * Turns milliseconds into colon-separated, two-digit fields. 65000 gives "01:05", 5000 gives
	 * "00:05" and 3725000 gives "01:02:05". Input under one second returns the placeholder text.
	 */
	private String getTime(int time)
	{
		if(time <1000){
			return getString(R.string.play_textview_duration);
		}
		time = time / 1000;
		String s = "";
		// Each pass takes the lowest base-60 field and prepends it, so seconds, then minutes, then
		// hours are built right to left; 60 hours or more adds a fourth field.
		while(time!=0){
			int ss = time % 60;
			s =  (ss<10?"0"+ss:ss+"")+(s.equals("")?"":":")+s;
			time = time / 60;
		}
		if(s.length()==2) s="00:"+s;
		return s;
	}
	
	private void loopSeekTo(){
		seekTo();
		// Re-posts itself every INTERVAL_TIME milliseconds while loop is true; otherwise only one
		// seek is sent.
		if(!loop) return;
		mHandler.sendEmptyMessageDelayed(MESSAGE_SEEK_TO, INTERVAL_TIME);
	}
	
	private void share(){
		String addr = null;
		// With no current item the app's fixed web address is shared; an item without a web_url
		// leads to the empty-address toast instead.
		if(ds.currentItem() == null){
			addr = getString(R.string.web_address);
		}else{
			addr = ds.currentItem().get("web_url");
		}
		
		if(addr!=null&& !addr.equals(""))
			ToolUtil.showShare(this, name.getText().toString(), name.getText().toString(), addr);
		else
			Toast.makeText(this, R.string.player_address_empty, Toast.LENGTH_SHORT).show();
		
		return;
	}
	
	/**
	 * Estimates the elapsed time from the resume percentage and the item's file_time. For example,
	 * "03:20" is 200000 ms, and 200000/100*25 gives 50000, shown as "00:50". The placeholder is
	 * returned when the item or file_time is missing, or when the parsed length is zero.
	 */
	public CharSequence resumeCurrent()
	{
		String text = getString(R.string.play_textview_current);
		
		if(ds == null)ds = PlayList.getInstance();
		DataItem item = ds.get(resumePosition);
		
		if(item == null){
			return text;
		}
		
		String time = item.get("file_time");
		if(TextUtils.isEmpty(time)){
			return text;
		}
		
		int mills = countTime(time);
		
		if(mills==0) return text;

		// Dividing first keeps the product within int range for long tracks; ten hours is 36000000
		// ms, and multiplying that by 100 first would overflow.
		int cur = mills/100*resumeProgress;

		return getTime(cur);
	}
	
	/**
	 * Parses "h:m:s", "m:s" or "s" into milliseconds by weighting each field from the right by 60
	 * to the power of i; "1:02:05" gives 3725000. A non-numeric field is skipped and counts as 0.
	 */
	private int countTime(String time){
		if(TextUtils.isEmpty(time)) return 0;
		
		String[] temp = time.split(":");
		// A string made only of colons splits into an empty array and yields 0.
		if(temp.length<1) return 0;
		
		int times = 0;
		for(int i=0;i<temp.length;i++){
			int t = (int)Math.pow(60, i);
			try{
				times += Integer.valueOf(temp[temp.length-i-1])*t;
			}catch(Exception e){
				continue;
			}
		}
		
		return times*1000;
	}

}
