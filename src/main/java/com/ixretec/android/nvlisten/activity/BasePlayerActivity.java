/*
 * Adds a mini player bar to subclass activities, docks it at the bottom of the R.id.player_area
 * container, sends its button presses to PlayService and updates it from PlayService status
 * broadcasts. Each onStart builds a new bar, registers a local receiver for every status action,
 * shows or hides the bar from the static isPlaying flag and then asks the service for its status;
 * onStop removes the bar and unregisters. All state about the list comes from the PlayList
 * singleton. The static list() and style() methods show the playlist popup and the play-style
 * dialog for any Activity. savePlayData, run on every pause, writes the list to the files
 * directory and the current index, name and progress to default SharedPreferences.
 */
package com.ixretec.android.nvlisten.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ixretec.android.nvlisten.R;
import com.ixretec.android.nvlisten.list.DataItem;
import com.ixretec.android.nvlisten.list.PlayList;
import com.ixretec.android.nvlisten.service.PlayService;
import com.ixretec.android.nvlisten.util.DialogUtil;
import com.ixretec.android.nvlisten.util.ToolUtil;
import com.ixretec.android.nvlisten.widget.MediaPlayerView;

public class BasePlayerActivity extends BaseActivity
        implements View.OnClickListener {

    public static final String KEY_PLAY_NAME = "play_name";

    public static final String KEY_PLAY_INDEX = "play_index";

    public static final String KEY_PLAY_PROGRESS = "play_progress";

    /**
     * Shared PlayList singleton; every method re-fetches it when it is null before using it.
     */
    private static PlayList playList = PlayList.getInstance();

    /**
     * Static, so the value carries across every activity that extends this class; a newly started
     * activity adds the bar in onStart once an earlier instance has received STATUS_PLAY.
     */
    protected static boolean isPlaying = false;

    /**
     * Rebuilt in each onStart by initView, so its listeners always point at the current activity
     * instance.
     */
    protected MediaPlayerView mFloatView;

    /**
     * The subclass layout must contain a ViewGroup with id player_area; the bar is added to it
     * with FrameLayout.LayoutParams.
     */
    private ViewGroup mContentContainer;

    /**
     * Start position handed to runService when play() starts the service, and to PlayActivity from
     * name(); play() clears it to 0 after starting the service.
     */
    protected int resumeProgress = 0;

    /**
     * When non-empty, it replaces the default label in onStart and on STATUS_STOP.
     */
    protected String resumeName = "";

    private MusicReceiver mMusicReceiver = new MusicReceiver();

    /**
     * Guards addView so the bar is added only once; removeView clears it.
     */
    private boolean isShow = false;

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("miniplayer","activity start, class"+this.getClass().getSimpleName());
        // initView must run before initMusicReceiver and addView, because both the receiver and
        // addView use mFloatView and mContentContainer.
        initView();
        initMusicReceiver();
        if (isPlaying) {
            addView();
        }else {
            removeView();
        }
        // The receiver is registered on the line before this, so a status broadcast sent in reply
        // can reach this activity.
        PlayService.getStatus(this);
        // The bar was just rebuilt with its default text, so the saved song name is set on it
        // again.
        if(!TextUtils.isEmpty(resumeName)) {
            mFloatView.setSongName(resumeName);
        }
    }

    @Override
    protected void onPause() {
        // The list and position are saved on every pause, so the stored data follows the latest
        // index.
        savePlayData(this);
        Log.i("miniplayer","activity pause, class"+this.getClass().getSimpleName());
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.i("miniplayer","activity stop, class"+this.getClass().getSimpleName());
        super.onStop();
        // Undoes onStart: the bar leaves the container and the receiver is unregistered, so each
        // start/stop cycle registers exactly once.
        removeView();
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(mMusicReceiver);
    }

    @Override
    public void startActivity(Intent intent) {
        // setFlags replaces any flags already on the intent, so every launch from these activities
        // carries only FLAG_ACTIVITY_NO_ANIMATION.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        super.startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0, 0 after finish() turns off the exit animation, matching the launches without
        // animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        // The album, image, name and name-field ids all open PlayActivity; ids not listed are
        // ignored.
        switch (v.getId()) {
            case R.id.player_play:
                play();
                break;
            case R.id.player_next:
                next();
                break;
            case R.id.player_album:
            case R.id.player_img:
            case R.id.player_name:
            case R.id.player_name_field:
                name();
                break;
            case R.id.player_previous:
                last();
                break;
            case R.id.player_list:
                list(this);
                break;
            default:
                break;
        }
    }

    private void initView() {
        Log.i("miniplayer","before initial float view"+mFloatView);
        mContentContainer = (ViewGroup) findViewById(R.id.player_area);
        // A new MediaPlayerView is made on each start; the one from the previous cycle was
        // detached in onStop.
        mFloatView = new MediaPlayerView(this);
        Log.i("miniplayer","after initial float view"+mFloatView);
        mFloatView.setPreviousListener(this);
        mFloatView.setNextListener(this);
        mFloatView.setPlayListener(this);
        mFloatView.setListListener(this);
        mFloatView.setNameListener(this);
        // A long press on previous or next does the same as a single click.
        mFloatView.setPreviousLongListener(new MediaPlayerView.OnLongClickListener() {
            @Override
            public void onLongClick() {
                last();
            }
        });
        mFloatView.setNextLongListener(new MediaPlayerView.OnLongClickListener() {
            @Override
            public void onLongClick() {
                next();
            }
        });

        PlayService.getStyle(this);
    }

    private void initMusicReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // Every Status action is added, so each status PlayService broadcasts locally goes to
        // MusicReceiver.
        for (PlayService.Status status :
                PlayService.Status.values()) {
            intentFilter.addAction(status.getAction());
        }
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mMusicReceiver, intentFilter);
        Log.i("miniplayer","register broadcast");
    }

    /**
     * An empty list shows a toast and does nothing else. If the service is not running, it is
     * started with the saved list. If the service is running, this sends a
     * play/pause toggle.
     */
    private void play() {
        Log.i("miniplayer","click play button"+this.getClass().getSimpleName());
        if (playList == null) {
            playList = PlayList.getInstance();
        }
        if (playList.size() <= 0) {
            Toast.makeText(this, R.string.player_list_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // With no running service, INVALID_INDEX maps to item 0 and the saved progress is the
        // start position; for example INVALID_INDEX with resumeProgress 1200 calls
        // runService(this, 0, 1200), then resumeProgress becomes 0 so a later start begins at 0.
        if (!ToolUtil.isServiceRunning(this, PlayService.class.getName())) {
            PlayList savedList = PlayList.getInstance();
            if (savedList.size() >= 1) {
                PlayService.runService(this, savedList.getIndex() == PlayList.INVALID_INDEX ? 0 : savedList.getIndex(), resumeProgress);
            }
            resumeProgress = 0;
        }else {
            // With the service running, play and pause are the same toggle operation.
            optMusic(PlayService.Operation.ACTION_OPERATION_PLAY_OR_PAUSE.getAction());
        }
    }

    private void name() {
        String name = mFloatView.getSongName();
        // The placeholder label is sent as an empty name so PlayActivity does not get the default
        // text as a song title.
        if (name.equals(getString(R.string.float_player_name))) {
            name = "";
        }
        startActivity(PlayActivity.newIntent(getApplicationContext(),name
                ,PlayList.getInstance().getIndex(),resumeProgress));
    }

    private void next() {
        Log.i("miniplayer","click next button"+this.getClass().getSimpleName());
        if (playList == null) {
            playList = PlayList.getInstance();
        }
        // When isNext() is false nothing is sent and the click does nothing.
        if (!playList.isNext()) {
            return;
        }
        optMusic(PlayService.Operation.ACTION_OPERATION_NEXT.getAction());
    }

    private void last() {
        if (playList == null) {
            playList = PlayList.getInstance();
        }
        // When isLast() is false nothing is sent and the click does nothing.
        if (!playList.isLast()) {
            return;
        }
        optMusic(PlayService.Operation.ACTION_OPERATION_LAST.getAction());
    }

    /**
     * Every button operation reaches the service through PlayService.operatePlayer with an
     * Operation action string.
     */
    private void optMusic(String action){
        PlayService.operatePlayer(this, action);
    }

    /**
     * Inner class, so it updates the bar of the activity that registered it.
     */
    private class MusicReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (playList == null) {
                playList = PlayList.getInstance();
            }
            // Status.getInstance turns the broadcast action back into a Status constant.
            switch (PlayService.Status.getInstance(action)) {
                case STATUS_PLAY:
                    // The bar is added only while isPlaying is still false; addView also returns
                    // early when isShow is set.
                    if (!isPlaying) {
                        BasePlayerActivity.this.addView();
                    }
                    // setPlayState gets false while playing and true when paused or stopped.
                    BasePlayerActivity.this.mFloatView.setPlayState(false);
                    setSongInfo();
                    isPlaying = true;
                    break;
                case STATUS_PAUSE:
                    setSongInfo();
                    BasePlayerActivity.this.mFloatView.setPlayState(true);
                    break;
                case STATUS_STOP:
                    BasePlayerActivity.this.mFloatView.setPlayState(true);
                    // After a stop the saved song name stays if there is one; otherwise name and
                    // album go back to their placeholder labels.
                    if (!TextUtils.isEmpty(resumeName)) {
                        BasePlayerActivity.this.mFloatView.setSongName(resumeName);
                    } else {
                        BasePlayerActivity.this.mFloatView.setSongName(getString(R.string.float_player_name));
                        BasePlayerActivity.this.mFloatView.setAlbumName(getString(R.string.float_player_album));
                        resumeName = "";
                    }
                    break;
                case STATUS_STYLE:
                    // A style change only makes the activity query the service's style again.
                    PlayService.getStyle(context);
                    break;
                default:
                    break;
            }
        }

        /**
         * Fills the bar from the current item, using the placeholder label when the item is null
         * or the field is empty, for the name and the album name separately.
         */
        private void setSongInfo(){
            String name = getString(R.string.float_player_name);
            DataItem dataItem = playList.currentItem();
            if (dataItem != null && !TextUtils.isEmpty(dataItem.getName())) {
                name = dataItem.getName();
            }
            BasePlayerActivity.this.mFloatView.setSongName(name);

            String albumName = getString(R.string.float_player_album);
            if (dataItem != null && !TextUtils.isEmpty(dataItem.get("album_name"))) {
                albumName = dataItem.get("album_name");
            }
            BasePlayerActivity.this.mFloatView.setAlbumName(albumName);
        }

        /**
         * Joins name and album as "A -- B" for a name "A" and album "B"; with no item name it
         * returns the placeholder alone, even if an album is set.
         */
        private String getSongName() {
            String name = getString(R.string.float_player_name);
            DataItem dataItem = playList.currentItem();
            if (dataItem != null && !TextUtils.isEmpty(dataItem.getName())) {
                name = dataItem.getName();
                if (!TextUtils.isEmpty(dataItem.get("album_name"))) {
                    name = name + " -- " + dataItem.get("album_name");
                }
            }
            return name;
        }
    }

    private void addView() {
        if (isShow) return;
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.BOTTOM;
        // A View can have only one parent, so the bar is detached from any earlier container
        // before being added, or addView would throw IllegalStateException.
        ViewGroup viewGroup = (ViewGroup) mFloatView.getParent();
        if(viewGroup != null) {
            viewGroup.removeView(mFloatView);
        }
        mContentContainer.addView(mFloatView, param);
        isShow = true;
    }

    protected void removeView(){
        mContentContainer.removeView(mFloatView);
        isShow = false;
    }

    /**
     * Static so any Activity can open the playlist popup; a null context or an empty list stops
     * early, the empty list with a toast.
     */
    public static void list(final Activity context) {
        if (context == null) return;
        if (playList == null) {
            playList = PlayList.getInstance();
        }
        if (playList.size() <= 0) {
            Toast.makeText(context, R.string.player_list_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        View parent = context.findViewById(android.R.id.content);
        View view = context.getLayoutInflater()
                .inflate(R.layout.player_list, (ViewGroup) parent, false);
        final PopupWindow popupWindow = new PopupWindow(context);
        popupWindow.setContentView(view);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable together with outside-touchable lets a tap outside the popup dismiss it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);//点击外部取消操作
        final ImageButton styleBtn = (ImageButton) view.findViewById(R.id.player_list_button_style);
        // The current style's ordinal indexes both the drawable and the label arrays, so both
        // arrays must follow the order of the style enum.
        styleBtn.setImageResource(context.getResources().obtainTypedArray(R.array.dialog_item_style_drawable).getResourceId(PlayService.getStyle(context).ordinal(), 0));
        styleBtn.setContentDescription(context.getResources().getStringArray(R.array.dialog_item_style)[PlayService.getStyle(context).ordinal()]);
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.player_list_button_clear:
                        // Clearing asks first; on confirm it empties the list, deletes the saved
                        // file and writes the same defaults savePlayData writes for an empty list
                        // (index -1, placeholder name, progress "0") before closing both dialog
                        // and popup.
                        DialogUtil.showDialog(context, context.getString(R.string.dialog_title_clear_list),
                                context.getString(R.string.dialog_message_clear_list),
                                context.getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, context.getString(R.string.dialog_button_clear), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (playList == null) {
                                            playList = PlayList.getInstance();
                                        }
                                        playList.removeAll();
                                        Toast.makeText(context, R.string.player_list_clear_success, Toast.LENGTH_SHORT).show();
                                        playList.deleteSavedList(context.getFilesDir());
                                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                                        sp.edit().putInt(KEY_PLAY_INDEX, -1).commit();
                                        sp.edit().putString(KEY_PLAY_NAME, context.getString(R.string.float_player_name)).commit();
                                        sp.edit().putString(KEY_PLAY_PROGRESS, "0").commit();
                                        dialog.dismiss();
                                        popupWindow.dismiss();
                                    }
                                });
                        break;
                    case R.id.player_list_button_style:
                        style(context, styleBtn);
                        break;
                    case R.id.player_list_button_close:
                    // The close button and any other id just dismiss the popup.
                    default:
                        popupWindow.dismiss();
                }
            }
        };
        view.findViewById(R.id.player_list_button_close).setOnClickListener(click);
        view.findViewById(R.id.player_list_button_clear).setOnClickListener(click);
        styleBtn.setOnClickListener(click);
        ListView list = (ListView) view.findViewById(R.id.player_list_list);
        list.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                if (playList == null) {
                    playList = PlayList.getInstance();
                }
                return playList.size();
            }

            @Override
            public Object getItem(int position) {
                if (playList == null) {
                    playList = PlayList.getInstance();
                }
                return playList.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The list position itself serves as the item id.
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (playList == null) {
                    playList = PlayList.getInstance();
                }
                // Rows are reused; a recycled row gets its text and both click listeners set again
                // below.
                if (convertView == null) {
                    convertView = context.getLayoutInflater().inflate(R.layout.play_list_item, parent, false);
                }

                TextView itemName = (TextView) convertView.findViewById(R.id.player_item_name);
                StringBuffer item = new StringBuffer();
                // The playing row gets a marker before the name; for example with index 2, row 2
                // for item "X" by author "Y" reads "[播放中] X", then the play_author label and "Y".
                if (position == playList.getIndex()) {
                    item.append("[播放中] ");
                }
                item.append(playList.get(position).getName());

                String author = playList.get(position).get("author_name");
                if (author != null && !author.equals("")) {
                    item.append(context.getString(R.string.play_author) + author);
                }
                String album = playList.get(position).get("album_name");
                if (album != null && !album.equals("")) {
                    item.append(context.getString(R.string.play_album) + album);
                }
                itemName.setText(item);
                itemName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a row starts the service at that position from progress 0.
                        PlayService.runService(context, position, 0);
                    }
                });

                convertView.findViewById(R.id.player_item_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (playList == null) {
                            playList = PlayList.getInstance();
                        }
                        // position was captured when the row was bound; notifyDataSetChanged
                        // rebinds the rows so the remaining rows get their new positions, and the
                        // popup closes once the list is empty.
                        playList.remove(position);
                        notifyDataSetChanged();
                        Toast.makeText(context, R.string.player_list_delete_success, Toast.LENGTH_SHORT).show();
                        if (playList.size() <= 0) {
                            popupWindow.dismiss();
                        }
                    }
                });
                return convertView;
            }
        });
        // The popup is centred over the activity's content view.
        popupWindow.showAtLocation((View) context.findViewById(android.R.id.content), Gravity.CENTER, 0, 0);

    }

    public static void style(final Activity context, final View v) {

        // The dialog opens only when this activity is in the foreground; otherwise nothing
        // happens.
        if(!ToolUtil.isActivityForeground(context, context.getClass().getName())) {
            return;
        }

        DialogUtil.showDialog(context, context.getString(R.string.dialog_title_style),
                context.getResources().getStringArray(R.array.dialog_item_style), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes both the label array and the drawable array, so the
                        // button's text or image matches the chosen style.
                        String[] styles = context.getResources().getStringArray(R.array.dialog_item_style);
                        // A MediaPlayerView is not changed here; a Button gets the label, and an
                        // ImageButton gets the label as content description plus the icon.
                        if (!(v instanceof MediaPlayerView)) {
                            if (v instanceof Button) {
                                ((Button) v).setText(styles[which]);
                            }else if (v instanceof ImageButton) {
                                v.setContentDescription(styles[which]);
                                ((ImageButton) v).setImageResource(context.getResources().obtainTypedArray(R.array.dialog_item_style_drawable).getResourceId(which, 0));
                            }
                        }
                        // The style operation is sent first, then the chosen index is committed
                        // under "playstyle".
                        PlayService.operatePlayer(context, PlayService.Operation.ACTION_OPERATION_STYLE.getAction());
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("playstyle", which).commit();
                        dialog.dismiss();
                    }
                });
    }

    /**
     * 保存当前播放列表
     */
    public static void savePlayData(Context context) {
        // Each value below is written with its own edit().commit(), so every write is a separate
        // synchronous commit.
        if (context == null) return;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        PlayList savedList =  PlayList.getInstance();
        // An empty list deletes the saved file and writes the defaults: index -1, placeholder name
        // and progress "0".
        if (savedList.size() < 1) {
            savedList.deleteSavedList(context.getFilesDir());
            sp.edit().putInt(KEY_PLAY_INDEX, -1).commit();
            sp.edit().putString(KEY_PLAY_NAME, context.getString(R.string.float_player_name)).commit();
            sp.edit().putString(KEY_PLAY_PROGRESS, "0").commit();
            return;
        }
        savedList.saveList(context.getFilesDir());
        // With no current index the list is still saved, but the preferences are reset to the
        // defaults.
        if (savedList.getIndex() == PlayList.INVALID_INDEX) {
            sp.edit().putInt(KEY_PLAY_INDEX, -1).commit();
            sp.edit().putString(KEY_PLAY_NAME, context.getString(R.string.float_player_name)).commit();
            sp.edit().putString(KEY_PLAY_PROGRESS, "0").commit();
            return;
        }
        sp.edit().putInt(KEY_PLAY_INDEX, savedList.getIndex()).commit();
        DataItem dataItem = savedList.currentItem();
        if (dataItem == null) {
            sp.edit().putString(KEY_PLAY_NAME, context.getString(R.string.float_player_name)).commit();
            sp.edit().putString(KEY_PLAY_PROGRESS, "0").commit();
            return;
        }
        String name = dataItem.getName() == null ? context.getString(R.string.float_player_name) : dataItem.getName();
        sp.edit().putString(KEY_PLAY_NAME, name).commit();
        // Progress is kept as a String from the item's "progress" field, "0" when that field is
        // missing.
        String progress = dataItem.get("progress") == null ? "0" : dataItem.get("progress");
        sp.edit().putString(KEY_PLAY_PROGRESS, progress).commit();
    }
}
