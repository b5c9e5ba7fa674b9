/*
 * Drives the player screen against a running PlayService: its name, time texts and seek bar, the
 * play, previous, next and style buttons, and the play-list popup. A programme is played from the
 * album page first, and the screen is then opened from the mini player. Each click goes through
 * the service, so the tests idle or wait for a status before checking the screen. One test builds
 * the screen with no service running, to see the texts it derives from the programme data and the
 * resume percentage alone.
 */
package com.ixretec.android.nvlisten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixretec.android.nvlisten.activity.CategoryActivity;
import com.ixretec.android.nvlisten.activity.PlayActivity;
import com.ixretec.android.nvlisten.list.PlayList;
import com.ixretec.android.nvlisten.service.PlayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** J6: the player screen (PlayActivity) and its play-list popup. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest extends PlayerTestBase {

    private static int icon(View button) {
        // Returns the resource id the button's drawable was made from, which is how the shown icon
        // is compared.
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    /** The player screen as the mini player's name opens it. */
    private PlayActivity openPlayer(CategoryActivity page) {
        page.findViewById(R.id.player_name_field).performClick();
        PlayActivity player = startNext(page);
        idle();
        return player;
    }

    @Test
    public void playerScreenShowsProgrammeAndDrivesService() {
        CategoryActivity page = openAlbum("", 0);
        play(tap(page, 1));
        PlayActivity player = openPlayer(page);
        // Row 1 is the second programme, and the name is shown as "programme -- album".
        assertEquals("江湖夜雨 第2集 -- " + ALBUM, text(player, R.id.play_textview_name));
        // The duration comes from the 60-second source.
        assertEquals("01:00", text(player, R.id.play_textview_duration));
        assertEquals("00:00", text(player, R.id.play_textview_current));
        View play = player.findViewById(R.id.play_button_play);
        // The content description names the action the button would take: pause while playing,
        // play while paused.
        assertEquals("暂停", play.getContentDescription());

        play.performClick();
        idle();
        assertEquals("播放", play.getContentDescription());
        assertFalse(media.isReallyPlaying());

        SeekBar bar = (SeekBar) player.findViewById(R.id.play_seekbar_progress);
        // Moving the bar to 50 both seeks to 30 s and resumes the paused player.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50, true);
        idle();
        assertTrue(media.isReallyPlaying());
        assertEquals("暂停", play.getContentDescription());
        PlayService.getPlayPosition(player);
        idle();
        assertEquals("00:30", text(player, R.id.play_textview_current));
        // The bar holds the percentage played: 30 of 60 seconds is 50.
        assertEquals(50, bar.getProgress());

        statuses.clear();
        player.findViewById(R.id.play_button_previous).performClick();
        // Previous from the second programme plays the first.
        idleUntil(() -> statuses.contains("STATUS_PLAY"));
        assertEquals("江湖夜雨 第1集 -- " + ALBUM, text(player, R.id.play_textview_name));
        assertTrue(media.getSourceUri().toString().endsWith("file_id=1"));
        player.findViewById(R.id.play_button_previous).performClick();
        // At the first programme, previous only shows a toast.
        assertEquals("已经是第一个节目了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timeTextsAndEndOfList() {
        CategoryActivity page = openAlbum("", 0);
        // Row 29 is the last of the 30 programmes.
        play(tap(page, 29));
        stopPlayer();
        // no player: the texts come from the programme's length and the resume percentage
        PlayActivity player = Robolectric.buildActivity(PlayActivity.class,
                PlayActivity.newIntent(app, "", 29, 40)).setup().get();
        idle();
        // Without a player, the duration is the programme's listed length, 1303 s shown as 21:43.
        // The current time is 40 percent of that, 521.2 s, shown as 08:41.
        assertEquals("21:43", text(player, R.id.play_textview_duration));
        assertEquals("08:41", text(player, R.id.play_textview_current));

        // Each case holds duration ms, current ms and the expected bar percentage. 3 725 000 ms is
        // 1 h 2 min 5 s, so an hour field appears, while 65 000 ms stays as minutes and seconds.
        // That bar is 65 000 / 3 725 000 = 1.7 percent, cut to 1; in the second case 500 ms shows
        // as 00:00 and the bar is 10.
        int[][] cases = {{3725000, 65000, 1}, {5000, 500, 10}};
        String[][] shown = {{"01:02:05", "01:05"}, {"00:05", "00:00"}};
        for (int i = 0; i < cases.length; i++) {
            Intent progress = new Intent(PlayService.Status.STATUS_PROGRESS.getAction());
            progress.putExtra(PlayService.KEY_DURATION, cases[i][0]);
            progress.putExtra(PlayService.KEY_CURRENT, cases[i][1]);
            // The screen takes these texts from the progress broadcast alone.
            LocalBroadcastManager.getInstance(app).sendBroadcast(progress);
            idle();
            assertEquals(shown[i][0], text(player, R.id.play_textview_duration));
            assertEquals(shown[i][1], text(player, R.id.play_textview_current));
            assertEquals(cases[i][2], ((SeekBar) player.findViewById(R.id.play_seekbar_progress)).getProgress());
        }

        player.findViewById(R.id.play_button_next).performClick();
        // At the last programme, next only shows a toast.
        assertEquals("已经是最后一个节目了", ShadowToast.getTextOfLatestToast());
        // The start the screen asked for carries the index and resume percentage it was built
        // with.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(29, start.getIntExtra("playIndex", -1));
        assertEquals(40, start.getIntExtra("progress", -1));
    }

    @Test
    public void styleDialogSetsStyleAndShowsItsIcon() {
        CategoryActivity page = openAlbum("", 0);
        play(tap(page, 0));
        PlayActivity player = openPlayer(page);
        View style = player.findViewById(R.id.play_button_style);
        // The order style's icon is shown at first.
        assertEquals(R.mipmap.style_order, icon(style));
        assertEquals("顺序播放", style.getContentDescription());

        // The screen is reported as the top activity, since the style click needs it in the
        // foreground.
        foreground(player);
        style.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The items follow the style ordinals, so item 2 is single cycle and item 4 is cycle.
        assertEquals(Arrays.asList("顺序播放", "单个播放", "单个循环", "随机播放", "全部循环"),
                Arrays.asList(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(2);
        idle();
        assertEquals("单个循环", style.getContentDescription());
        assertEquals(R.mipmap.style_single_cycle, icon(style));
        // The choice is stored as the ordinal and passed on to the shared play list.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("playstyle", -1));
        assertEquals(PlayList.Style.STYLE_SINGLE_CYCLE, PlayList.getInstance().getStyle());

        player.findViewById(R.id.play_button_list).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // The popup's own style button shows the same icon.
        assertEquals(R.mipmap.style_single_cycle,
                icon(popup.getContentView().findViewById(R.id.player_list_button_style)));
    }

    @Test
    public void playListPopupPlaysDeletesAndClears() {
        CategoryActivity page = openAlbum("", 0);
        play(tap(page, 0));
        PlayActivity player = openPlayer(page);
        player.findViewById(R.id.play_button_list).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = (ListView) popup.getContentView().findViewById(R.id.player_list_list);
        // The popup lists all 30 programmes.
        assertEquals(30, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        // The playing row is marked and names its album.
        assertEquals("[播放中] 江湖夜雨 第1集，专辑：" + ALBUM,
                ((TextView) first.findViewById(R.id.player_item_name)).getText().toString());

        // Tapping a row's name starts the service at that programme.
        list.getAdapter().getView(2, null, list).findViewById(R.id.player_item_name).performClick();
        play(shadowOf(app).getNextStartedService());
        assertTrue(media.getSourceUri().toString().endsWith("file_id=3"));

        // a row above the playing one: the mark and the index follow the programme, which plays on
        statuses.clear();
        // Deleting row 1, above the playing row 2, moves the index down to 1 along with the
        // programme, which keeps playing.
        list.getAdapter().getView(1, null, list).findViewById(R.id.player_item_delete).performClick();
        idle();
        assertEquals(1, PlayList.getInstance().getIndex());
        assertTrue(texts(list.getAdapter().getView(1, null, list)).get(0).startsWith("[播放中] 江湖夜雨 第3集"));
        assertFalse(statuses.contains("STATUS_STOP"));
        list.getAdapter().getView(28, null, list).findViewById(R.id.player_item_delete).performClick();
        assertEquals("已从播放列表删除", ShadowToast.getTextOfLatestToast());
        // Two rows deleted from 30 leave 28.
        assertEquals(28, PlayList.getInstance().size());
        assertTrue(media.isReallyPlaying());

        popup.getContentView().findViewById(R.id.player_list_button_clear).performClick();
        // Clearing asks first, and the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, PlayList.getInstance().size());
        assertEquals("播放列表已清空", ShadowToast.getTextOfLatestToast());
        assertFalse(popup.isShowing());
        // The saved index is set to -1, and the service is stopped.
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(app).getInt("play_index", 0));
        assertEquals(PlayService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        player.findViewById(R.id.play_button_list).performClick();
        // With nothing in the list, the button only shows a toast.
        assertEquals("播放列表为空", ShadowToast.getTextOfLatestToast());
    }
}
