/*
 * Tests the mini player bar on list screens, using openAlbum, play, media and statuses from the
 * base class. It covers the bar's buttons, a swipe and a tap on the name, a one-item local list
 * that ends and is started again, and the play list and position being restored after a simulated
 * restart. Before each step whose effect comes back from the service, statuses is cleared and the
 * test waits for the status it expects, so only events from that step count.
 */
package com.ixretec.android.nvlisten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.ixretec.android.nvlisten.activity.CategoryActivity;
import com.ixretec.android.nvlisten.activity.MainActivity;
import com.ixretec.android.nvlisten.activity.PlayActivity;
import com.ixretec.android.nvlisten.list.AbsList;
import com.ixretec.android.nvlisten.list.PlayList;
import com.ixretec.android.nvlisten.service.PlayService;
import com.ixretec.android.nvlisten.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** J7: the mini player bar on list screens (BasePlayerActivity, MediaPlayerView); J22's local play lists. */
@RunWith(RobolectricTestRunner.class)
public class MiniPlayerTest extends PlayerTestBase {

    @Test
    public void barShowsProgrammeAndControlsPlayback() {
        // The bar has no play button until something plays. play(tap(page, 0)) then starts the
        // album's first programme.
        CategoryActivity page = openAlbum("", 0);
        assertNull(page.findViewById(R.id.player_play));
        play(tap(page, 0));
        assertEquals("江湖夜雨 第1集", text(page, R.id.player_name));
        assertEquals(ALBUM, text(page, R.id.player_album));
        View play = page.findViewById(R.id.player_play);
        // While playing, the button's description is the pause label. After a click it becomes the
        // play label and the media stops.
        assertEquals("暂停", play.getContentDescription());

        play.performClick();
        idle();
        assertEquals("播放", play.getContentDescription());
        assertFalse(media.isReallyPlaying());

        // Clearing first makes the wait below match only the STATUS_PLAY that this click caused.
        statuses.clear();
        page.findViewById(R.id.player_next).performClick();
        idleUntil(() -> statuses.contains("STATUS_PLAY"));
        assertEquals("江湖夜雨 第2集", text(page, R.id.player_name));
        assertEquals("暂停", play.getContentDescription());
        statuses.clear();
        page.findViewById(R.id.player_previous).performClick();
        idleUntil(() -> statuses.contains("STATUS_PLAY"));
        assertEquals("江湖夜雨 第1集", text(page, R.id.player_name));
        // nothing before the first programme: the tap is dropped
        statuses.clear();
        page.findViewById(R.id.player_previous).performClick();
        idle();
        assertTrue(statuses.isEmpty());

        // a swipe to the right on the name plays the next programme, a tap on it opens the player
        View name = page.findViewById(R.id.player_name);
        long t = SystemClock.uptimeMillis();
        // The touch moves 100 px to the right within 20 ms at a fixed y. This counts as a swipe,
        // not a tap, so no activity starts from it.
        name.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        name.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 55, 5, 0));
        name.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 105, 5, 0));
        idleUntil(() -> statuses.contains("STATUS_PLAY"));
        assertEquals("江湖夜雨 第2集", text(page, R.id.player_name));
        assertNull(shadowOf(page).getNextStartedActivity());
        name.performClick();
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("江湖夜雨 第2集", open.getStringExtra("resume_name"));
        page.findViewById(R.id.player_list).performClick();
        // The list button opens a popup window, found as the application's latest popup.
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
    }

    @Test
    public void oneLocalProgrammePlaysAgainFromTheBar() throws Exception {
        // A 64-byte file in the files directory becomes the only local programme. The bar shows
        // its file name and an unknown-album label.
        File tone = new File(app.getFilesDir(), "晚安.wav");
        FileOutputStream out = new FileOutputStream(tone);
        out.write(new byte[64]);
        out.close();
        PlayList.getInstance().add(AbsList.generateLocalData(new File[]{tone}));
        CategoryActivity page = openAlbum("", 0);
        // Starts the service at index 0 with progress 0. The intent it records is then handed to
        // play().
        PlayService.runService(page, 0, 0);
        play(shadowOf(app).getNextStartedService());
        assertEquals(Uri.fromFile(tone), media.getSourceUri());
        assertEquals("晚安.wav", text(page, R.id.player_name));
        assertEquals("未知专辑", text(page, R.id.player_album));

        // the end of a one-programme list stops the service
        statuses.clear();
        // Advancing the main looper clock by 61 s lets playback reach its end. With no next
        // programme the service reports STATUS_STOP and is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(statuses.contains("STATUS_STOP"));
        assertEquals("播放", page.findViewById(R.id.player_play).getContentDescription());
        assertTrue(shadowOf(app).getNextStoppedService() != null);
        stopPlayer();

        // After the stop, the play button starts the service again at index 0.
        page.findViewById(R.id.player_play).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(0, start.getIntExtra("playIndex", -1));
        play(start);
        assertTrue(media.isReallyPlaying());
    }

    @Test
    public void playListAndPositionSurviveRestart() throws Exception {
        // Opens the album resuming file "3" at 40, so the service plays the source ending in
        // file_id=3.
        openAlbum("3", 40);
        play(shadowOf(app).getNextStartedService());
        assertTrue(media.getSourceUri().toString().endsWith("file_id=3"));
        albumPage.pause();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        // Pausing the page saves index 2, the third item, together with its name and the progress,
        // stored as the string "40".
        assertEquals(2, sp.getInt("play_index", -1));
        assertEquals("江湖夜雨 第3集", sp.getString("play_name", ""));
        assertEquals("40", sp.getString("play_progress", ""));
        File saved = new File(app.getFilesDir(), "play_list");
        // The play list itself is written to the play_list file asynchronously, so the test waits
        // until the file can be read back.
        idleUntil(() -> FileUtil.getObjectData(saved.getPath()) != null);

        // the process ends: the service and every static list state go
        stopPlayer();
        // These calls clear the service and the in-memory list, so only the saved file and the
        // preferences remain for the new MainActivity.
        resetPlayer();
        PlayList.getInstance().removeAllInternal();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The new MainActivity reloads all 30 saved items and restores the current index to 2.
        idleUntil(() -> PlayList.getInstance().size() == 30);
        assertEquals(2, PlayList.getInstance().getIndex());
        assertEquals("江湖夜雨 第3集", PlayList.getInstance().get(2).getName());

        main.findViewById(R.id.main_player).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(2, start.getIntExtra("playIndex", -1));
        // The player button resumes at the saved index 2 and progress 40. The player then shows
        // the name and the album joined by " -- ".
        assertEquals(40, start.getIntExtra("progress", -1));
        PlayActivity player = startNext(main);
        assertEquals("江湖夜雨 第3集 -- " + ALBUM, text(player, R.id.play_textview_name));
    }
}
