/*
 * Exercises MainActivity's frame. This covers switching between the home and mine fragments, with
 * the action bar shown only on home, the recent and search buttons, and the player button with an
 * empty list and with a filled one. It also covers leaving the app with two back presses. A second
 * test checks that CategoryActivity's operation tips dialog is not shown again once it has been
 * confirmed.
 */
package com.ixretec.android.nvlisten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import com.ixretec.android.nvlisten.activity.CategoryActivity;
import com.ixretec.android.nvlisten.activity.MainActivity;
import com.ixretec.android.nvlisten.activity.PlayActivity;
import com.ixretec.android.nvlisten.activity.RecentActivity;
import com.ixretec.android.nvlisten.activity.SearchActivity;
import com.ixretec.android.nvlisten.fragment.MainFragment;
import com.ixretec.android.nvlisten.fragment.MineFragment;
import com.ixretec.android.nvlisten.list.DataItem;
import com.ixretec.android.nvlisten.list.PlayList;
import com.ixretec.android.nvlisten.service.PlayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainFrameTest extends AppTestBase {
    private MainActivity main;

    /**
     * Pops the next recorded activity start and returns its class name. Each call consumes one
     * start, so calls must match the clicks that start activities one to one.
     */
    private String next() {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Sends both a down and an up event so that the activity sees a whole back press. idle() then
     * lets any posted toast or finish run.
     */
    private void back() {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void tabsActionBarButtonsPlayerAndDoubleBack() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_label_mine).performClick();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof MineFragment);
        assertFalse(main.getSupportActionBar().isShowing());
        main.findViewById(R.id.main_label_main).performClick();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof MainFragment);
        assertTrue(main.getSupportActionBar().isShowing());

        main.findViewById(R.id.action_recent).performClick();
        assertEquals(RecentActivity.class.getName(), next());
        main.findViewById(R.id.action_search).performClick();
        assertEquals(SearchActivity.class.getName(), next());

        main.findViewById(R.id.main_player).performClick();
        assertEquals(main.getString(R.string.player_list_empty), ShadowToast.getTextOfLatestToast());
        // With an empty PlayList the player button only shows a toast and starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        DataItem item = new DataItem(DataItem.Type.LISTEN, "江湖夜雨 第1集");
        item.put(DataItem.KEY_ALBUM_NAME, "江湖夜雨十年灯");
        // PlayList is a shared singleton, so the items added here are what the player button
        // reads. Only the first item carries an album name.
        PlayList.getInstance().add(item);
        PlayList.getInstance().add(new DataItem(DataItem.Type.LISTEN, "江湖夜雨 第2集"));
        main.findViewById(R.id.main_player).performClick();
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(PlayService.class.getName(), service.getComponent().getClassName());
        // playIndex 0 selects the first added item. The resume name joins the programme and the
        // album with " -- ", for example "江湖夜雨 第1集 -- 江湖夜雨十年灯".
        assertEquals(0, service.getIntExtra("playIndex", -1));
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("江湖夜雨 第1集 -- 江湖夜雨十年灯", player.getStringExtra("resume_name"));

        back();
        assertEquals(main.getString(R.string.exit_application), ShadowToast.getTextOfLatestToast());
        // The first back press only shows the exit toast. A second press straight after finishes
        // the activity.
        assertFalse(main.isFinishing());
        back();
        assertTrue(main.isFinishing());
    }

    @Test
    public void operationTipsShowUntilAcknowledged() {
        Intent intent = CategoryActivity.newIntent(RuntimeEnvironment.getApplication(),
                CategoryActivity.ShowType.CATEGORY, "有声小说", "1", null);
        Robolectric.buildActivity(CategoryActivity.class, intent).setup();
        AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_title_operation),
                shadowOf(tips).getTitle());
        tips.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Counts the dialogs shown so far. A second CategoryActivity that adds none proves the
        // confirmation stops later tips.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(CategoryActivity.class, intent).setup();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
