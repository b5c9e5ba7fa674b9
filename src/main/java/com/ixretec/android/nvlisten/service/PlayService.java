/*
 * Plays the shared PlayList through a single MediaPlayer inside a started service that accepts no
 * binding. Commands arrive as global broadcasts whose actions are the Operation values, and state
 * leaves as in-process local broadcasts whose actions are the Status values, with position and
 * duration added for progress. An item is loaded by calling the list's current(), next() or
 * last(). The list answers in getResult with a uri, which goes through reset, setDataSource and
 * prepareAsync, and onPrepared then asks for audio focus and starts playback. While playing, a
 * once-a-second timer reports progress, saves the percent to preferences and, through a Handler on
 * the main thread, pushes listening progress back to the list.
 */
package com.ixretec.android.nvlisten.service;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.ixretec.android.nvlisten.MineApp;
import com.ixretec.android.nvlisten.R;
import com.ixretec.android.nvlisten.activity.PlayActivity;
import com.ixretec.android.nvlisten.list.AbsList;
import com.ixretec.android.nvlisten.list.DataItem;
import com.ixretec.android.nvlisten.list.PlayList;
import com.ixretec.android.nvlisten.module.FileInfo;
import com.ixretec.android.nvlisten.module.UserInfo;
import com.ixretec.android.nvlisten.util.NotificationHelper;
import com.ixretec.android.nvlisten.util.ToolUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlayService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener, AbsList.Callback {

    /**
     * A seek value of exactly +5000 or -5000 is read as a relative jump in milliseconds from the
     * current position; any other value is read as a percentage (see seekTo).
     */
    public static final int ONE_PROGRESS = 5000;
    /**
     * Extra keys on STATUS_PROGRESS broadcasts; both values are MediaPlayer milliseconds.
     */
    public static final String KEY_DURATION = "duration";
    public static final String KEY_CURRENT = "current";
    private static final String KEY_INDEX = "playIndex";
    /**
     * Used as an intent extra (start percent, seek value) and also as the DataItem field that
     * holds the item's last saved percent.
     */
    private static final String KEY_PROGRESS = "progress";

    /**
     * Static so the static getPlayPosition can read it. It is set to null in destroyService and
     * recreated by preparePlay when needed.
     */
    private static MediaPlayer player;
    private RemoteViews rv;
    private SharedPreferences sp;

    private AudioManager am;
    /**
     * Static so getStatus can replay the last known state to a caller without a service instance.
     */
    private static Status status;

    /**
     * The only live progress task; cancelTimer cancels it before a new one is scheduled, so at
     * most one reports at a time.
     */
    private TimerTask mTask;
    private Timer mTimer;


    /**
     * Start index taken from the latest start intent and applied to the list in initData.
     */
    private int mIndex;
    /**
     * Percent to seek to once the next item is prepared; 0 means start from the beginning. It is
     * cleared by next, last, onError and after use.
     */
    private int continueProgress;
    /**
     * 上次更新时间
     */
    private long currentTime;
    /**
     * 播放进度
     */
    private int progress;
    /**
     * 预播放次数
     */
    private int loop;
    /**
     * Limits consecutive retries in onError and skips in getResult; loop goes back to 0 on
     * completion, in complete(), or once the limit is hit.
     */
    private static final int MAX_LOOP = 4;

    private PlayReceiver playBroadcast = new PlayReceiver();
    private PlayList datas;

    public PlayService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients control playback through the static helpers and
        // broadcasts below.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initial();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command re-reads index and resume percent, so runService with a new index
        // restarts playback on the same instance.
        mIndex = parseIndex(intent);
        continueProgress = parseProgress(intent);
        // initData installs this service as the list's callback before current() is called, so the
        // lookup result arrives in getResult.
        initData(intent);

        loop = 0;
        currentTime = 0;
        progress = 0;
        // Asks the list to resolve the item at the new index; playback continues from getResult.
        datas.current();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyService();
        super.onDestroy();
    }

    /**
     * Adds to the singleton list and returns size minus one after the add. For example, with 3
     * items beforehand it returns 3, which is the new item's index when add appends.
     */
    public static int add(FileInfo info) {
        PlayList list = PlayList.getInstance();
        list.add(DataItem.generateListenData(info));
        return list.size() - 1;
    }

    /**
     * Replaces the whole playlist: it is emptied first and then each file is added in order, so an
     * empty input leaves the playlist empty.
     */
    public static void addAll(List<FileInfo> list){
        PlayList.getInstance().removeAll();
        for(FileInfo info : list){
            add(info);
        }
    }

    /**
     * Turns each broadcast action into an Operation; an unknown or empty action maps to INVALID
     * and falls into the no-op default.
     */
    private class PlayReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Operation operation = Operation.getInstance(action);
            switch (operation) {
                case ACTION_OPERATION_PLAY_OR_PAUSE:
                    if (player != null && player.isPlaying()) {
                        // pause() itself leaves the status field unchanged, so a user pause sets
                        // STATUS_PAUSE here first; otherwise a later focus gain would resume
                        // playback.
                        status = Status.STATUS_PAUSE;
                        pause();
                    } else {
                        if (player != null) {
                            play();
                        } else {
                            // With no player yet, the list is asked for its current item, which
                            // leads through getResult to a fresh prepare.
                            if (datas == null){
                                datas = PlayList.getInstance();
                            }
                            datas.current();
                        }
                    }
                    break;
                case ACTION_OPERATION_PAUSE:
                    if (player != null) {
                        status = Status.STATUS_PAUSE;
                        pause();
                    }
                    break;
                case ACTION_OPERATION_PLAY:
                    if (player != null) {
                        play();
                    } else {
                        if (datas == null){
                            datas = PlayList.getInstance();
                        }
                        datas.current();
                    }
                    break;
                case ACTION_OPERATION_NEXT:
                    next();
                    break;
                case ACTION_OPERATION_LAST:
                    last();
                    break;
                case ACTION_OPERATION_SEEKTO:
                    // seekTo reads its value from this same intent's KEY_PROGRESS extra.
                    seekTo(intent);
                    break;
                case ACTION_OPERATION_STYLE:
                    // Re-reads the play style from preferences and applies it to the list.
                    style();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts only when focus is GRANTED; if it is refused, the prepared player sits
        // idle and no status is sent.
        int ret = requestAudioFocus();
        if (ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            play();
            sendStatus(Status.STATUS_PROGRESS);
            // Pushes progress data to the list immediately instead of waiting for the timer's
            // interval check.
            mHandler.sendEmptyMessage(UPDATE_DATA);

            //records
            continuePlay();
            // commit() writes synchronously. The name becomes "name -- album" when both parts are
            // non-empty (for example "A" and "B" give "A -- B"); an empty name leaves the earlier
            // saved play_name in place.
            sp.edit().putInt("play_index", datas.getIndex()).commit();
            DataItem item = datas.currentItem();
            String name = "";
            if(item != null) {
                name = item.getName();
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(item.get("album_name"))) {
                    name += " -- " + item.get("album_name");
                }
            }
            if(!TextUtils.isEmpty(name)){
                sp.edit().putString("play_name", name).commit();
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if(datas == null) {
            datas = PlayList.getInstance();
        }

        status = Status.STATUS_COMPLETE;
        sendStatus(Status.STATUS_COMPLETE);
        progress = 0;
        // An item played to its end ends a run of failed tries.
        loop = 0;

        // In single mode the item does not repeat or advance: complete() releases focus, timer and
        // notification, and then the service ends.
        if (datas.getStyle() == PlayList.Style.STYLE_SINGLE) {
            complete();
            stopService(getApplicationContext());
            return;
        }
        // Focus and the timer are released before the next item loads; onPrepared requests focus
        // again.
        cancelListen();
        cancelTimer();
        if (datas.getStyle() == PlayList.Style.STYLE_SINGLE_CYCLE) {
            datas.current();
        } else {
            // next() itself ends the service when the list has no next item.
            next();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        status = Status.STATUS_STOP;
        sendStatus(status);
        // Both progress values are zeroed so the retried item starts from the beginning and the
        // change check in isUpdate starts from 0.
        progress = 0;
        continueProgress = 0;
        cancelListen();
        cancelTimer();
        if (datas == null) {
            datas = PlayList.getInstance();
        }
        // Returning true marks the error as handled, so onCompletion is not called as well; the
        // current item is requested again, up to MAX_LOOP consecutive times.
        if (loop < MAX_LOOP) {
            ++loop;
            datas.current();
        } else {
            // Once the limit is reached, nothing more is tried; status stays STOP and the service
            // keeps running.
            loop = 0;
        }
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // seekTo always pauses before seeking, so playback resumes here, and play() restarts the
        // progress timer.
        sendStatus(Status.STATUS_PROGRESS);
        play();
    }

    /**
     * datas 的回调结果
     */

    @Override
    public void getResult(DataItem item, Uri uri) {
        if(datas == null) {
            datas = PlayList.getInstance();
        }

        // An invalid index means there is nothing to play, so playback is fully stopped and the
        // service ends.
        if (datas.getIndex() == AbsList.INVALID_INDEX) {
            complete();
            stopService(getApplicationContext());
        } else if (uri == null) {
            // A missing uri skips ahead, up to MAX_LOOP consecutive failed tries; after that the
            // counter resets and nothing more is tried.
            if (loop < MAX_LOOP) {
                ++loop;
                next();
            } else {
                loop = 0;
            }
        } else {
            // reset() returns the player to the idle state, which is the only state where
            // MediaPlayer accepts setDataSource.
            preparePlay();
            try {
                player.setDataSource(this, uri);
            } catch (Exception e) {
                //如果源错误，再进行设置
                if (loop < MAX_LOOP) {
                    ++loop;
                    next();
                } else {
                    loop = 0;
                }
                return;
            }
            // Returns immediately; the result arrives later in onPrepared or onError.
            player.prepareAsync();
        }
    }

    private void initial() {

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        am = (AudioManager) getSystemService(AUDIO_SERVICE);

        player = new MediaPlayer();

        // Order matters: the Android O focus request is built from mMediaAttribute, so the
        // attributes must exist first.
        initialAudioAttributes();
        initialFocusRequest();

        status = Status.STATUS_STOP;
        mTimer = new Timer();
        mTask = null;
        rv = new RemoteViews(getPackageName(), R.layout.audio_notification);

        // Registers every Operation action, including INVALID, as a global broadcast so that
        // operatePlayer and the notification buttons reach this receiver.
        IntentFilter filter = new IntentFilter();
        for (Operation operation : Operation.values()) {
            filter.addAction(operation.getAction());
        }
        registerReceiver(playBroadcast, filter);

        datas = PlayList.getInstance();
        // When the current item is deleted, playback restarts at the same index. When another item
        // is deleted, the index is clamped to the last position and playback restarts at 0 only if
        // the clamp lands on the current index. For example, with size 3 after deletion and
        // current index 2, deleting index 3 clamps to 2 and restarts at 0, while deleting index 1
        // does nothing.
        datas.setDeleteListener(new PlayList.DeleteListener() {
            @Override
            public void onDeleted(int index) {
                if (datas.size() <= 0 || index == PlayList.DeleteListener.ALL) {
                    stopService(getApplicationContext());
                } else {
                    if (index != datas.getIndex()) {
                        if (index >= datas.size()) {
                            index = datas.size() - 1;
                        }
                        if (index != datas.getIndex()) {
                            return;
                        }
                        index = 0;
                    }
                    if (index != AbsList.INVALID_INDEX) {
                        datas.setIndex(index);
                        status = Status.STATUS_STOP;
                        sendStatus(status);
                        // The player is stopped only when it is playing, so the state of a paused
                        // or idle player is left unchanged before the new item loads.
                        if (player != null && player.isPlaying()) {
                            player.stop();
                        }
                        progress = 0;
                        cancelListen();
                        cancelTimer();
                        datas.current();
                    }
                }
            }
        });
    }

    /**
     * Sets this service as the list's result callback, applies the parsed start index, and applies
     * the style saved in preferences.
     */
    private void initData(Intent intent) {
        datas = PlayList.getInstance();
        datas.setCallback(this);
        datas.setIndex(mIndex);
        style();
    }

    private void destroyService() {
        status = Status.STATUS_STOP;
        // STOP is broadcast before release. Clearing the static player afterwards makes
        // getPlayPosition and the receiver see no player.
        sendStatus(status);
        cancelListen();
        finishTimer();

        if (player != null) {
            player.release();
            player = null;
        }
        stopForeground(true);
        unregisterReceiver(playBroadcast);
    }

    private void preparePlay() {
        if (player == null) {
            player = new MediaPlayer();
        }

        // Listeners are attached again after every reset so that each new source reports back to
        // this service.
        player.reset();
        ToolUtil.setAudioStreamType(player, AudioManager.STREAM_MUSIC, mMediaAttribute);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
    }

    /**
     * Full volume undoes any ducking to 30%. The notification button switches to the pause label
     * and status becomes PLAY.
     */
    private void play() {
        if (player == null) {
            return;
        }
        player.start();
        player.setVolume(1.0f, 1.0f);
        progress();
        foregroundPlay(getString(R.string.player_pause));
        status = Status.STATUS_PLAY;
        sendStatus(status);
    }

    private void progress() {
        // Any earlier task is cancelled first; the new one runs at once and then every 1000 ms on
        // the Timer's thread, not the main thread.
        cancelTimer();
        mTask = new TimerTask() {
            @Override
            public void run() {
                sendStatus(Status.STATUS_PROGRESS);
                if (isUpdate()) {
                    // The update runs through mHandler, so updateData and the currentTime write
                    // happen on the main thread.
                    mHandler.sendEmptyMessage(UPDATE_DATA);
                }
                //记录进度
                if (player == null) {
                    return;
                }
                // Percent of the track played, truncated; for example 30000 of 120000 ms gives 25.
                // It is saved as a string under play_progress.
                int prog = (int) (((float) (player.getCurrentPosition()) / player.getDuration()) * 100);
                sp.edit().putString("play_progress", "" + prog).commit();
            }
        };
        if (mTimer == null) {
            mTimer = new Timer();
        }
        mTimer.schedule(mTask, 0, 1000);
    }

    private void foregroundPlay(String button) {
        String name = getString(R.string.player_song_name);
        // This is the item's last saved percent; a missing or non-numeric value leaves it at 0, so
        // PlayActivity opens at the start.
        int progress = 0;
        if (datas.currentItem() != null) {
            name = datas.currentItem().getName();
            try {
                progress = Integer.valueOf(datas.currentItem().get(KEY_PROGRESS));
            } catch (Exception e) {
            }
        }

        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0, PlayActivity.newIntent(getApplicationContext(), name, datas.getIndex(), progress), PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setTextViewText(R.id.content, name);

        //暂停
        PendingIntent stopIntent = PendingIntent.getBroadcast(getApplicationContext(), 1,
                new Intent(Operation.ACTION_OPERATION_PLAY_OR_PAUSE.getAction()), PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setTextViewText(R.id.stop, button);
        rv.setOnClickPendingIntent(R.id.stop, stopIntent);

        //上一首
        PendingIntent previous = PendingIntent.getBroadcast(getApplicationContext(), 1,
                new Intent(Operation.ACTION_OPERATION_LAST.getAction()), PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.previous, previous);

        //下一首
        PendingIntent next = PendingIntent.getBroadcast(getApplicationContext(), 1,
                new Intent(Operation.ACTION_OPERATION_NEXT.getAction()), PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.next, next);
        // Calling this again with the same notification id replaces the notification in place; it
        // keeps the service in the foreground while playing or paused.
        startForeground(getResources().getInteger(R.integer.music),
                NotificationHelper.getNotificationBuilder(this, NotificationHelper.CHANNEL_MUSIC, rv, intent, getString(R.string.player_play) + name).build());
    }

    private void next() {

        if (datas == null) {
            datas = PlayList.getInstance();
        }
        // A manual skip never resumes the old item's saved position.
        continueProgress = 0;
        if (!datas.isNext()) {
            complete();
            stopService(getApplicationContext());
            return;
        }
        // The old item is paused, and the button shows the play label until onPrepared starts the
        // new item and calls play().
        pause();
        datas.next();
        foregroundPlay(getString(R.string.player_play));
        sendStatus(Status.STATUS_NEXT);
    }

    private void last() {

        if (datas == null) {
            datas = PlayList.getInstance();
        }
        continueProgress = 0;
        // With no previous item, this ends playback and the service, the same way next() does at
        // the end of the list.
        if (!datas.isLast()) {
            complete();
            stopService(getApplicationContext());
            return;
        }
        pause();
        datas.last();
        foregroundPlay(getString(R.string.player_play));
        sendStatus(Status.STATUS_LAST);
    }

    /**
     * Stops the progress timer but leaves the status field as it is; callers that mean a user
     * pause set status themselves.
     */
    private void pause() {
        if (player == null) {
            return;
        }
        player.pause();
        foregroundPlay(getString(R.string.player_play));
        cancelTimer();
        sendStatus(Status.STATUS_PAUSE);
    }


    /**
     * A null intent, such as on a restart with no redelivered intent, or a missing extra gives
     * index 0.
     */
    private int parseIndex(Intent intent) {
        if (intent == null) {
            return 0;
        }
        if (!intent.hasExtra(KEY_INDEX)) {
            return 0;
        }
        return intent.getIntExtra(KEY_INDEX, 0);
    }

    /**
     * Same rules as parseIndex; 0 means no resume seek.
     */
    private int parseProgress(Intent intent){
        if(intent == null){
            return 0;
        }
        if(!intent.hasExtra(KEY_PROGRESS)){
            return 0;
        }
        return intent.getIntExtra(KEY_PROGRESS, 0);
    }

    /**
     * Used only on destroy: the task is cancelled and the Timer reference is dropped; progress()
     * creates a new Timer if it finds none.
     */
    private void finishTimer() {
        cancelTimer();
        if (mTimer != null) {
            mTimer.purge();
            mTimer = null;
        }
    }

    private void cancelTimer() {
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
    }

    /**
     * Android O and later abandon focus through the request object built in initialFocusRequest;
     * older versions pass the listener instead.
     */
    private void cancelListen() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            cancelAudioFocus();
        } else {
            cancelAudioFocusUpper();
        }
    }

    /**
     * Only STATUS_PROGRESS carries position and duration. Local broadcasts reach only receivers
     * inside this app's process.
     */
    private void sendStatus(Status status) {
        Intent intent = new Intent(status.getAction());
        if (status == Status.STATUS_PROGRESS && player != null) {
            intent.putExtra(KEY_CURRENT, player.getCurrentPosition());
            intent.putExtra(KEY_DURATION, player.getDuration());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Before any service has set a status, this reports STOP.
     */
    public static void getStatus(Context context) {
        if (status == null) {
            status = Status.STATUS_STOP;
        }
        Intent intent = new Intent(status.getAction());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Without a player the broadcast goes out with no extras, so receivers must handle missing
     * keys.
     */
    public static void getPlayPosition(Context context) {
        Intent intent = new Intent(Status.STATUS_PROGRESS.getAction());
        if (player != null) {
            intent.putExtra(KEY_CURRENT, player.getCurrentPosition());
            intent.putExtra(KEY_DURATION, player.getDuration());
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sent globally and handled only while a service instance has PlayReceiver registered;
     * otherwise it has no effect.
     */
    public static void operatePlayer(Context context, String action) {
        context.sendBroadcast(new Intent(action));
    }

    /**
     * progress is a percent from 0 to 100, or ±ONE_PROGRESS for a relative jump of 5000 ms.
     */
    public static void operateProgress(Context context, int progress) {
        Intent intent = new Intent(Operation.ACTION_OPERATION_SEEKTO.getAction());
        intent.putExtra(KEY_PROGRESS, progress);
        context.sendBroadcast(intent);
    }

    private void style() {
        if (datas == null) {
            datas = PlayList.getInstance();
        }
        datas.setStyle(getStyle(this));
        sendStatus(Status.STATUS_STYLE);
    }

    /**
     * Examples: 50 with a duration of 200000 gives 100000 ms; 5000 at position 30000 gives 35000;
     * -5000 at position 3000 gives -2000, which is rejected. A rejected target leaves the player
     * paused, and a successful seek resumes in onSeekComplete.
     */
    private void seekTo(Intent intent) {
        if (player == null) {
            return;
        }
        status = Status.STATUS_PAUSE;
        // pause() runs before the duration and position are read, so the seek always starts from a
        // paused player.
        pause();

        int dur = player.getDuration();
        int pos = intent.getIntExtra(KEY_PROGRESS, 0);
        if (pos != ONE_PROGRESS && pos != -ONE_PROGRESS) {
            pos = (int) ((float) pos / 100 * dur);
        } else {
            pos += player.getCurrentPosition();
        }

        if (pos < 0 || pos > dur) {
            return;
        }
        try {
            player.seekTo(pos);
        } catch (Exception e) {
            // If the seek throws, playback resumes at the old position so the player does not stay
            // paused.
            play();
            e.printStackTrace();
        }

    }


    /**
     * Stops playback fully and removes the notification, but the service keeps running; the
     * callers that want it gone call stopService next.
     */
    private void complete() {
        loop = 0;
        progress = 0;
        stopForeground(true);
        status = Status.STATUS_STOP;
        sendStatus(status);
        if (player != null) {
            player.stop();
        }
        cancelListen();
        cancelTimer();
    }

    public static PlayList.Style getStyle(Context context) {
        // The preference holds a Style ordinal and defaults to STYLE_ORDER; if getInstance throws
        // on an unknown value, STYLE_ORDER is also used.
        int i = PreferenceManager.getDefaultSharedPreferences(context).getInt("playstyle", PlayList.Style.STYLE_ORDER.ordinal());
        try {
            return PlayList.Style.getInstance(i);
        } catch (Exception e) {
            return PlayList.Style.STYLE_ORDER;
        }
    }

    private void updateData() {
        if (datas == null) {
            datas = PlayList.getInstance();
        }
        String name = "", uid ="", accessToken = "";
        // When logged out or when no user info is available, all three values stay empty strings.
        if(MineApp.isLogin()){
            UserInfo info = MineApp.getUserInfo();
            if(info != null){
                name = info.getUsername();
                uid = info.getUid();
                accessToken = info.getAccessToken();
            }
        }
        datas.update(name, uid, accessToken);
    }

    /**
     * True only for LISTEN items, at least INTERVAL_TIME after the last handled update, and when
     * the percent has moved 2 or more in either direction. For example, after 40 a reading of 41
     * returns false and 42 returns true. It also writes the new percent into the item, where
     * foregroundPlay reads it.
     */
    private boolean isUpdate(){
        if(player == null){
            return false;
        }
        if(datas == null || datas.getIndex() == AbsList.INVALID_INDEX || !datas.get(datas.getIndex()).getType().equals(DataItem.Type.LISTEN.name())){
            return false;
        }
        int prog = (int) (((float) (player.getCurrentPosition()) / player.getDuration()) * 100);
        if(System.currentTimeMillis() - currentTime >= INTERVAL_TIME){
            if((prog - progress >= INTERVAL_PROGRESS) || (prog - progress <= -INTERVAL_PROGRESS)){
                progress = prog;
                datas.get(datas.getIndex()).put(KEY_PROGRESS, ""+ progress);
                return true;
            }
        }
        return false;
    }

    /**
     * Message code for an update only; this handler uses no other code.
     */
    private static final int UPDATE_DATA = 0xffff;
    private static final int INTERVAL_TIME = 3 * 1000;
    private static final int INTERVAL_PROGRESS = 2;
    /**
     * Created when the service object is built, so it handles messages on the main thread where
     * the timer thread cannot post directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            switch (what){
                case UPDATE_DATA:
                    currentTime = System.currentTimeMillis();
                    updateData();
                    break;
            }
        }
    };

    /**
     * The resume goes through the seek broadcast, so it happens after playback has started. For
     * example, 30 seeks to 30% of the new duration; it is then cleared so later prepares do not
     * seek again.
     */
    private void continuePlay(){
        if(continueProgress == 0){
            return;
        }
        operateProgress(getApplicationContext(), continueProgress);
        continueProgress = 0;
    }

    /**
     * Does nothing with a null context; otherwise it starts the service, or re-runs onStartCommand
     * if the service is already running.
     */
    public static void runService(Context context, int index, int progress){
        if(context == null){
            return;
        }
        Intent intent = new Intent(context, PlayService.class);
        intent.putExtra(KEY_INDEX, index);
        intent.putExtra(KEY_PROGRESS, progress);
        context.startService(intent);
    }

    public static void stopService(Context context){
        context.stopService(new Intent(context, PlayService.class));
    }

    /**
     * Null below Lollipop; mFocusRequest is null below Android O.
     */
    private AudioAttributes mMediaAttribute;
    private AudioFocusRequest mFocusRequest;

    private void initialAudioAttributes(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            return;
        }
        mMediaAttribute = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    private void initialFocusRequest(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            return;
        }
        mFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(mMediaAttribute)
                .setAcceptsDelayedFocusGain(false)
                .setWillPauseWhenDucked(false)
                .setOnAudioFocusChangeListener(focuslistener)
                .build();
    }

    /**
     * Returns an AudioManager request result code; only AUDIOFOCUS_REQUEST_GRANTED lets onPrepared
     * start playback.
     */
    private int requestAudioFocus(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            return requestAudioFocusUpper();
        }
        return requestAudioFocusLowwer();
    }

    private int requestAudioFocusLowwer(){
        return am.requestAudioFocus(focuslistener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private int requestAudioFocusUpper(){
        return am.requestAudioFocus(mFocusRequest);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void cancelAudioFocusUpper(){
        am.abandonAudioFocusRequest(mFocusRequest);
    }

    private void cancelAudioFocus(){
        am.abandonAudioFocus(focuslistener);
    }

    private AudioManager.OnAudioFocusChangeListener focuslistener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange){
                // Permanent loss stops playback and abandons focus but leaves the service running.
                case AudioManager.AUDIOFOCUS_LOSS:
                    complete();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // A transient loss pauses without changing status, so the later GAIN sees PLAY
                    // and resumes.
                    pause();
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    if(status == Status.STATUS_PLAY){
                        play();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Ducking lowers the volume to 30%; play() on the next GAIN restores it to
                    // full.
                    if(player != null){
                        player.setVolume(0.3f, 0.3f);
                    }
                    break;
            }
        }
    };

    /**
     * Each value's action string is the local broadcast action sent by sendStatus; getInstance
     * maps a null, empty or unknown action to STATUS_INVALID.
     */
    public enum Status {
        STATUS_PLAY("com.ixretec.android.nvlisten.status.play"),
        STATUS_PAUSE("com.ixretec.android.nvlisten.status.pause"),
        STATUS_STOP("com.ixretec.android.nvlisten.status.stop"),
        STATUS_COMPLETE("com.ixretec.android.nvlisten.status.complete"),
        STATUS_PROGRESS("com.ixretec.android.nvlisten.status.PROGRESS"),
        STATUS_STYLE("com.ixretec.android.nvlisten.status.STYLE"),
        STATUS_NEXT("com.ixretec.android.nvlisten.status.next"),
        STATUS_LAST("com.ixretec.android.nvlisten.status.last"),
        STATUS_INVALID("com.ixretec.android.nvlisten.status.invalid"),
        ;

        private String action;

        Status(String action) {
            this.action = action;
        }

        public String getAction() {
            return action;
        }

        public static Status getInstance(String status) {
            if (status == null || status.equals("")) {
                return STATUS_INVALID;
            }
            for (Status instance : Status.values()) {
                if (status.equals(instance.getAction())) {
                    return instance;
                }
            }
            return STATUS_INVALID;
        }
    }

    /**
     * Global broadcast actions that PlayReceiver handles; getInstance maps a null, empty or
     * unknown action to ACTION_OPERATION_INVALID.
     */
    public enum Operation {
        ACTION_OPERATION_PLAY_OR_PAUSE("com.ixretec.android.nvlisten.operation.play_or_pause"),
        ACTION_OPERATION_NEXT("com.ixretec.android.nvlisten.operation.next"),
        ACTION_OPERATION_LAST("com.ixretec.android.nvlisten.operation.last"),
        ACTION_OPERATION_SEEKTO("com.ixretec.android.nvlisten.operation.seekto"),
        ACTION_OPERATION_STYLE("com.ixretec.android.nvlisten.operation.style"),
        ACTION_OPERATION_INVALID("com.ixretec.android.nvlisten.operation.invalid"),
        ACTION_OPERATION_PLAY("com.ixretec.android.nvlisten.operation.play"),
        ACTION_OPERATION_PAUSE("com.ixretec.android.nvlisten.operation.pause")
        ;

        private String action;

        Operation(String action) {
            this.action = action;
        }

        public String getAction() {
            return action;
        }

        public static Operation getInstance(String action) {
            if (action == null || action.equals("")) {
                return ACTION_OPERATION_INVALID;
            }

            for (Operation instance : Operation.values()) {
                if (action.equals(instance.getAction())) {
                    return instance;
                }
            }
            return ACTION_OPERATION_INVALID;
        }
    }
}
