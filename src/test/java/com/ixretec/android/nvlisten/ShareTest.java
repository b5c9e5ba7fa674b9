/*
 * Checks the two share actions: the Mine tab's share button and the player's share menu item. Each
 * opens a chooser wrapping an ACTION_SEND intent, which shared() unwraps after checking both
 * actions. The player test first fills the PlayList singleton with album 101's programmes through
 * Listen.chapter, so the player has a current item whose page address can be shared. Clearing that
 * address afterwards makes sharing show the empty-address toast instead.
 */
package com.ixretec.android.nvlisten;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.ixretec.android.nvlisten.activity.MainActivity;
import com.ixretec.android.nvlisten.activity.PlayActivity;
import com.ixretec.android.nvlisten.list.PlayList;
import com.ixretec.android.nvlisten.module.Listen;
import com.ixretec.android.nvlisten.module.Module;
import com.ixretec.android.nvlisten.service.PlayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AppTestBase {

    /** The shared text of the chooser the screen opened last. */
    private static Intent shared(Activity screen) {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // EXTRA_INTENT carries the SEND intent that the chooser wraps.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void mineTabSharesTheAppAddress() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_label_mine).performClick();
        idle();
        main.findViewById(R.id.mine_button_share).performClick();
        Intent send = shared(main);
        assertEquals(main.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the share text and the web address on separate lines, while the subject
        // holds the share text alone.
        assertEquals(main.getString(R.string.share_text) + "\n" + main.getString(R.string.web_address),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playerSharesTheCurrentProgrammesPage() {
        Context app = RuntimeEnvironment.getApplication();
        final Listen album = new Listen(app, 0);
        album.setId("101");
        // The callback runs once the album's programmes have arrived: it adds them to the player
        // and moves the play list to its current item, which the wait below polls for.
        album.chapter(app, 0, 30, Listen.Order.getInstance(Listen.Order.FILE), new Module.ResultListener() {
            @Override
            public void onFinish(int code, String message) {
                PlayService.addAll(album.getFileList());
                PlayList.getInstance().current();
            }
        });
        idleUntil(() -> PlayList.getInstance().currentItem() != null);
        String page = PlayList.getInstance().currentItem().getWeb();
        PlayActivity player = Robolectric.buildActivity(PlayActivity.class,
                PlayActivity.newIntent(app, "江湖夜雨 第1集 -- 江湖夜雨十年灯", 0, 0)).setup().get();
        String name = ((TextView) player.findViewById(R.id.play_textview_name)).getText().toString();
        shadowOf(player).clickMenuItem(R.id.action_share);
        Intent send = shared(player);
        assertEquals(name, send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(name + "\n" + page, send.getStringExtra(Intent.EXTRA_TEXT));
        // The first programme's page is the server's tone.wav address with file_id=1.
        assertEquals(server.baseUrl() + "files/tone.wav?file_id=1", page);

        // a programme without a page: nothing to share
        PlayList.getInstance().currentItem().putWeb("");
        // With putWeb("") the current programme has an empty page, so the share menu shows a toast
        // instead of a chooser.
        shadowOf(player).clickMenuItem(R.id.action_share);
        assertEquals(app.getString(R.string.player_address_empty), ShadowToast.getTextOfLatestToast());
    }
}
