/*
 * Runs PlayService through PlayerTestBase, which builds the service from the start intent a
 * programme tap asks for, gives every media source 60 seconds and records each status broadcast in
 * statuses. The tests cover the foreground notification and its buttons, the state saved to
 * preferences and sent to the server, seeking, retries of a failing stream, and what completion
 * does under each play style. Steps that wait on statuses clear it first, so each check sees only
 * the broadcasts of the step under test.
 */
package com.ixretec.android.nvlisten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

import com.ixretec.android.nvlisten.activity.RecentActivity;
import com.ixretec.android.nvlisten.list.PlayList;
import com.ixretec.android.nvlisten.service.PlayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** J5: the playback service. */
@RunWith(RobolectricTestRunner.class)
public class PlayServiceTest extends PlayerTestBase {

    private View notificationView(PlayService s) {
        // The ongoing flag keeps the notification in place while playing; the content view is then
        // inflated so its buttons can be clicked.
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        return n.contentView.apply(app, new FrameLayout(app));
    }

    @Test
    public void playsProgrammeWithNotificationAndRecordsHistory() {
        login("tester", "123456");
        // Loads the play history before playing, so the later lookups see the entries this
        // playback adds.
        RecentActivity.getHistory(app);
        PlayService s = play(tap(openAlbum("", 0), 0));
        // The source is the server's file URL carrying the programme's file_id.
        assertEquals(server.baseUrl() + "files/tone.wav?file_id=1", media.getSourceUri().toString());
        assertTrue(media.isReallyPlaying());
        assertEquals("播放江湖夜雨 第1集",
                shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        View buttons = notificationView(s);
        assertEquals(Arrays.asList("江湖夜雨 第1集", "上一个", "暂停", "下一个"), texts(buttons));
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        // The index and the "name -- album" label are saved for resuming.
        assertEquals(0, sp.getInt("play_index", -1));
        assertEquals("江湖夜雨 第1集 -- " + ALBUM, sp.getString("play_name", ""));
        // The server's record may arrive later, so the test waits until the user's list 2 holds
        // one entry.
        idleUntil(() -> server.favourites("tester", 2).size() == 1);
        assertEquals("1", server.favourites("tester", 2).get(0).get("file_id"));
        assertEquals("江湖夜雨 第1集", RecentActivity.searchData(ALBUM).get("name"));

        // the notification's buttons: next, then pause
        statuses.clear();
        buttons.findViewById(R.id.next).performClick();
        idleUntil(() -> statuses.contains("STATUS_PLAY"));
        // The service announces the move before the new programme starts.
        assertTrue(statuses.indexOf("STATUS_NEXT") < statuses.indexOf("STATUS_PLAY"));
        assertTrue(media.getSourceUri().toString().endsWith("file_id=2"));
        // The server entry is replaced rather than added, and now names file 2.
        idleUntil(() -> "2".equals(server.favourites("tester", 2).get(0).get("file_id")));
        assertEquals("江湖夜雨 第2集", RecentActivity.searchData(ALBUM).get("name"));
        // the merge into the history leaves the play list's programmes as they were
        assertEquals("江湖夜雨 第1集", PlayList.getInstance().get(0).getName());
        notificationView(s).findViewById(R.id.stop).performClick();
        idle();
        assertFalse(media.isReallyPlaying());
        assertTrue(statuses.contains("STATUS_PAUSE"));
        // The third button's text flips from pause to play.
        assertEquals("播放", texts(notificationView(s)).get(2));
    }

    @Test
    public void seeksByPercentOrStepAndSavesProgress() {
        play(tap(openAlbum("", 0), 0));
        // 50 percent of the 60 000 ms source is 30 000 ms, and playback goes on after the seek.
        PlayService.operateProgress(app, 50);
        idle();
        assertEquals(30000, media.getCurrentPositionRaw(), 500);
        assertTrue(media.isReallyPlaying());
        // One step moves about 5 seconds, from 30 000 to 35 000 ms.
        PlayService.operateProgress(app, PlayService.ONE_PROGRESS);
        idle();
        assertEquals(35000, media.getCurrentPositionRaw(), 500);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        // The saved progress is a whole percentage: 35 000 of 60 000 ms is 58.3, stored as "58".
        idleUntil(() -> "58".equals(sp.getString("play_progress", "")));
        PlayService.getPlayPosition(app);
        idle();
        assertEquals(35000, progress.getIntExtra(PlayService.KEY_CURRENT, -1), 500);
        assertEquals(60000, progress.getIntExtra(PlayService.KEY_DURATION, -1));
        // a target past the end is dropped
        PlayService.operateProgress(app, 120);
        idle();
        assertEquals(35000, media.getCurrentPositionRaw(), 500);
    }

    @Test
    public void aStreamThatAlwaysFailsIsTriedAgainOnlyAFewTimes() throws Exception {
        // Every source fails one second in, so each try ends with STATUS_STOP.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
            info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        play(tap(openAlbum("", 0), 0));
        // the first try and four more, each ended by the error, and none after them
        idleUntil(() -> {
            // Each round moves the main looper two seconds, past the point of the error.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return Collections.frequency(statuses, "STATUS_STOP") >= 5;
        });
        // Two more seconds of real time, with the looper kept moving, show that no sixth try
        // comes.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        assertEquals(5, Collections.frequency(statuses, "STATUS_STOP"));
    }

    private void complete() {
        statuses.clear();
        // 61 seconds is past the end of the 60-second source, so playback completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        idle();
    }

    private void style(PlayList.Style style) {
        // The style is stored by its ordinal, and the service is told to read it again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("playstyle", style.ordinal()).commit();
        PlayService.operatePlayer(app, PlayService.Operation.ACTION_OPERATION_STYLE.getAction());
        idle();
        assertEquals(style, PlayList.getInstance().getStyle());
    }

    @Test
    public void completionAdvancesByStyle() {
        play(tap(openAlbum("", 0), 0));
        complete();
        idleUntil(() -> statuses.contains("STATUS_PLAY"));
        // Completion is announced first; the order style then moves on to file 2.
        assertEquals("STATUS_COMPLETE", statuses.get(0));
        assertTrue(media.getSourceUri().toString().endsWith("file_id=2"));

        style(PlayList.Style.STYLE_SINGLE_CYCLE);
        complete();
        idleUntil(() -> statuses.contains("STATUS_PLAY"));
        // Single cycle replays file 2 and keeps index 1.
        assertTrue(media.getSourceUri().toString().endsWith("file_id=2"));
        assertEquals(1, PlayList.getInstance().getIndex());

        style(PlayList.Style.STYLE_SINGLE);
        complete();
        // Single stops after the programme, and the service stops itself.
        assertTrue(statuses.contains("STATUS_STOP"));
        assertFalse(statuses.contains("STATUS_PLAY"));
        assertEquals(PlayService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
