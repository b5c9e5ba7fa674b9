/*
 * A compact music-control bar that inflates a layout with song name, album, play, previous, next
 * and list controls, and passes user actions on to listeners set by its owner. Taps are routed by
 * view id in onClick. Swipes on the name, and accessibility scroll actions on it, call the
 * previous and next long listeners. A Handler repeats those seek callbacks every INTERVAL_TIME
 * while loop is set, and onTouch clears loop when the finger lifts. The song name, album name and
 * pause flag are static, so all instances share them, and setPlay and setName re-read them
 * whenever window visibility changes.
 */
package com.ixretec.android.nvlisten.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixretec.android.nvlisten.R;

final public class MediaPlayerView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

    private TextView name;
    private TextView album;
    private ImageButton play;

    private View.OnClickListener playListener;
    private View.OnClickListener nameListener;
    private View.OnClickListener nextListener;
    private View.OnClickListener styleListener;
    private View.OnClickListener listListener;
    private View.OnClickListener previousListener;

    private OnLongClickListener previousLongListener;
    private OnLongClickListener nextLongListener;

    /**
     * While true, seekBackward and seekForward re-post themselves, so the seek callback keeps
     * firing until onTouch sees ACTION_UP on the previous or next button.
     */
    private boolean loop = false;

    @SuppressWarnings("unused")
    private static String style = "", songName = "", albumName = "";
    /**
     * Static and initially true, so a bar with no state set shows the play icon; true means
     * playback is paused.
     */
    private static boolean isPause = true;

    private String playDesc, pauseDesc;

    /**
     * Delay in milliseconds between repeated seek callbacks while loop is true.
     */
    private final static long INTERVAL_TIME = 300L;
    private final static int MESSAGE_SEEK_BACKWARD = 0xffff;
    private final static int MESSAGE_SEEK_FORWARD =  0xfffe;
    /**
     * Minimum horizontal travel, in pixels, for a fling on the name to count as previous or next.
     */
    protected final static float MIN_DISTANCE = 50.0f;

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // Only ACTION_UP matters here: lifting the finger from previous or next ends any repeating
        // seek.
        switch (e.getAction()) {
            case MotionEvent.ACTION_UP:
                if (loop) {
                    loop = false;
                }
                break;
        }
        // Returns false so the button's own click and long-click handling still run after this
        // listener.
        return false;
    }

    public interface OnLongClickListener {
        void onLongClick();
    }

    @Override
    public boolean onLongClick(View view) {
        // Returns false, leaving the long press unconsumed by this listener.
        return false;
    }

    /**
     * Calls the previous long listener once, then, if loop is still set, posts
     * MESSAGE_SEEK_BACKWARD so handleMessage calls this again after 300 ms; with loop false it
     * runs only once.
     */
    private void seekBackward() {
        if (previousLongListener != null) {
            previousLongListener.onLongClick();
        }
        if (loop) {
            mHandler.sendEmptyMessageDelayed(MESSAGE_SEEK_BACKWARD, INTERVAL_TIME);
        }
    }

    /**
     * Mirrors seekBackward for the next direction, re-posting MESSAGE_SEEK_FORWARD every 300 ms
     * while loop stays true.
     */
    private void seekForward() {
        if (nextLongListener != null) {
            nextLongListener.onLongClick();
        }
        if (loop) {
            mHandler.sendEmptyMessageDelayed(MESSAGE_SEEK_FORWARD, INTERVAL_TIME);
        }
    }

    /**
     * Bound to the looper of the thread that builds the view; turns the delayed seek messages back
     * into seekBackward or seekForward calls and ignores any other message code.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SEEK_BACKWARD:
                    seekBackward();
                    break;
                case MESSAGE_SEEK_FORWARD:
                    seekForward();
                    break;
            }
        }
    };

    public void setPreviousLongListener(OnLongClickListener previousLongListener) {
        this.previousLongListener = previousLongListener;
    }

    public void setNextLongListener(OnLongClickListener nextLongListener) {
        this.nextLongListener = nextLongListener;
    }

    /**
     * One delegate is shared by the name, list, previous and next views, so each callback switches
     * on the host's id; previous and next get only the default behaviour.
     */
    private AccessibilityDelegateCompat delegate = new AccessibilityDelegateCompat() {
        @Override
        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
            super.onInitializeAccessibilityNodeInfo(host, info);
            int id = host.getId();
            switch (id) {
                case R.id.player_name:
                    // Adds labelled click and scroll actions to the name, so screen-reader users
                    // can open the player or skip forward and back without swiping.
                    info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfoCompat.ACTION_CLICK, "打开播放器"));
                    info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD, "下一曲"));
                    info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD, "上一曲"));
                    break;
                case R.id.player_list:
                    info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfoCompat.ACTION_CLICK, "查看播放列表"));
                    break;
            }
        }

        @Override
        public boolean performAccessibilityAction(View host, int action, Bundle args) {
            int id = host.getId();
            switch (id) {
                case R.id.player_name:
                    switch (action) {
                        // Scroll forward and backward on the name call the same long listeners as
                        // a fling, and report handled even when no listener is set.
                        case AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD:
                            if (nextLongListener != null) {
                                nextLongListener.onLongClick();
                            }
                            return true;
                        case AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD:
                            if (previousLongListener != null) {
                                previousLongListener.onLongClick();
                            }
                            return true;
                    }
                    break;
            }
            // Any other action or view, including clicks, goes to the default handling, which
            // performs the view's click listener.
            return super.performAccessibilityAction(host, action, args);
        }
    };

    public MediaPlayerView(Context context) {
        super(context);

        pauseDesc = context.getString(R.string.player_pause);
        playDesc = context.getString(R.string.player_play);

        // Inflated against a throwaway LinearLayout with attachToRoot false so its layout params
        // are generated, then added to this bar.
        View view = LayoutInflater.from(context).inflate(R.layout.float_music_control_layout, new LinearLayout(context), false);
        addView(view);

        name = (TextView) view.findViewById(R.id.player_name);
        album = (TextView) view.findViewById(R.id.player_album);

        // The surrounding field and the name text both send taps through onClick to nameListener.
        view.findViewById(R.id.player_name_field).setOnClickListener(this);
        name.setOnClickListener(this);

        final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Example: a drag from x=300 to x=200 gives offsetX 100, which is above 50, so
                // previous fires; from 200 to 300 the second test gives 100 > 50, so next fires;
                // moves of 50 px or less do nothing but are still reported as handled.
                float offsetX = e1.getX() - e2.getX();
                if (offsetX > MIN_DISTANCE) {
                    // Previous
                    if (previousLongListener != null) {
                        previousLongListener.onLongClick();
                    }
                } else if ((e2.getX() - e1.getX()) > MIN_DISTANCE) {
                    // Next
                    if (nextLongListener != null) {
                        nextLongListener.onLongClick();
                    }
                }
                return true;
            }
        });
        name.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Passes on the detector's result, so an event is consumed only when the detector
                // handles it, such as the end of a fling; otherwise the name's own touch handling,
                // including its click, still runs.
                return gestureDetector.onTouchEvent(event);
            }
        });

        view.findViewById(R.id.player_list).setOnClickListener(this);
        ViewCompat.setAccessibilityDelegate(view.findViewById(R.id.player_list), delegate);

        play = (ImageButton) view.findViewById(R.id.player_play);
        play.setOnClickListener(this);

        ViewCompat.setAccessibilityDelegate(name, delegate);

        ImageButton previous = (ImageButton) view.findViewById(R.id.player_previous);
        previous.setOnClickListener(this);
        // Previous and next also get long-click and touch handling from this class; onTouch is
        // what stops the repeating seek.
        previous.setOnLongClickListener(this);
        previous.setOnTouchListener(this);
        ViewCompat.setAccessibilityDelegate(previous, delegate);

        ImageButton next = (ImageButton) view.findViewById(R.id.player_next);
        next.setOnClickListener(this);
        next.setOnLongClickListener(this);
        next.setOnTouchListener(this);
        ViewCompat.setAccessibilityDelegate(next, delegate);

        // Shows the shared static state at once, since another instance may already have set it.
        setPlay();
        setName();
        setAlbumName(albumName);
    }

    @Override
    final public void onClick(View v) {
        // Routes by id to the matching optional listener; a null listener makes the tap do
        // nothing, and unlisted ids are ignored.
        int id = v.getId();
        switch (id) {
            case R.id.player_name_field:
            case R.id.player_name:
            case R.id.player_album:
            case R.id.player_img:
                if (nameListener != null) {
                    nameListener.onClick(v);
                }
                break;
            case R.id.player_play:
                if (playListener != null) {
                    playListener.onClick(v);
                }
                break;
            case R.id.player_next:
                if (nextListener != null) {
                    nextListener.onClick(v);
                }
                break;
            case R.id.player_previous:
                if (previousListener != null) {
                    previousListener.onClick(v);
                }
                break;
            case R.id.player_list:
                if (listListener != null) {
                    listListener.onClick(v);
                }
                break;
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        setPlay();
        setName();
    }

    /**
     * The icon shows what a tap will do: when paused it shows play with playDesc, and when playing
     * it shows pause with pauseDesc.
     */
    private void setPlay() {
        if (isPause) {
            play.setImageResource(R.mipmap.player_play);
            play.setContentDescription(playDesc);
        } else {
            play.setImageResource(R.mipmap.player_pause);
            play.setContentDescription(pauseDesc);
        }
    }

    /**
     * A null or empty song name falls back to the float_player_name placeholder.
     */
    private void setName() {
        if (songName == null || songName.equals("")) {
            name.setText(R.string.float_player_name);
        } else {
            name.setText(songName);
        }
    }

    /**
     * Stores the value in the shared static field, then shows it, or shows the float_player_album
     * placeholder when it is null or empty.
     */
    public void setAlbumName(String albumName) {
        this.albumName = albumName;
        if (albumName == null || TextUtils.isEmpty(this.albumName)) {
            album.setText(R.string.float_player_album);
        } else {
            album.setText(this.albumName);
        }
    }

    public void setPlayListener(View.OnClickListener listener) {
        playListener = listener;
    }

    public void setNameListener(View.OnClickListener listener) {
        nameListener = listener;
    }

    public void setNextListener(View.OnClickListener listener) {
        nextListener = listener;
    }

    public void setPreviousListener(View.OnClickListener listener) {
        previousListener = listener;
    }

    public void setListListener(View.OnClickListener listener) {
        listListener = listener;
    }

    /**
     * Writes the shared static flag, so every bar reports this state; true means paused.
     */
    public void setPlayState(boolean isPause) {
        this.isPause = isPause;
        setPlay();
    }

    /**
     * Writes the shared static name and updates this bar's text; other bars pick it up on their
     * next visibility change.
     */
    public void setSongName(String songName) {
        this.songName = songName;
        setName();
    }
    /**
     * Returns the displayed text, which is the placeholder when no song name is set.
     */
    public String getSongName() {
        return name.getText().toString();
    }
    public View getNameView() {
        return name;
    }

    public View getPlayView() { return play; }

    /**
     * True means paused, matching the flag passed to setPlayState.
     */
    public boolean getPlayState() { return isPause; }
}
