/*
 * Tests FavouriteActivity's two paged tabs: history at tag 0 and favourite albums at tag 1.
 * Seeding goes through the app's User.favouriteAdd and checking through the server's stored rows.
 * The static helpers open a screen, find a page, long-press a row, read its popup, take a choice,
 * and fire removals quickly. FavouriteProgramTest reuses them. Tests cover the login gate when no
 * user is cached, the popup's favourite, unfavourite and delete choices, rapid removals, and
 * answers arriving after the other tab has been shown. The FavouriteType mapping to the server's
 * type numbers is checked too.
 */
package com.ixretec.android.nvlisten;

import static com.ixretec.android.nvlisten.AccountTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixretec.android.nvlisten.activity.FavouriteActivity;
import com.ixretec.android.nvlisten.activity.LoginActivity;
import com.ixretec.android.nvlisten.module.User;
import com.ixretec.android.nvlisten.module.User.FavouriteType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import server.ApiServer;

/** J16: the favourites screen's history and favourite album tabs, its login, and the album popup. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteTest extends AppTestBase {

    static FavouriteActivity open(FavouriteType type) {
        return Robolectric.buildActivity(FavouriteActivity.class, FavouriteActivity.newIntent(app(), type)).setup().get();
    }

    /**
     * The pages are found by their integer tag under favourite_container: 0 is history and 1 is
     * favourite albums.
     */
    static ListView page(Activity screen, int index) {
        return (ListView) screen.findViewById(R.id.favourite_container).findViewWithTag(index);
    }

    /** Long-presses a row; gives the popup's title and choices. */
    static List<String> longPress(ListView list, int position) {
        // The listener is called directly with the position also passed as the row id, so no real
        // touch event is needed.
        list.getOnItemLongClickListener().onItemLongClick(list, list, position, position);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        List<String> shown = new ArrayList<String>();
        shown.add(((TextView) popup.getContentView().findViewById(R.id.popup_title)).getText().toString());
        shown.addAll(rows((ListView) popup.getContentView().findViewById(R.id.popup_operation)));
        return shown;
    }

    /** Taps a choice of the latest popup and idles until the given toast (if any) shows. */
    static void choose(int index, String toast) {
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        ((ListView) popup.getContentView().findViewById(R.id.popup_operation)).performItemClick(null, index, index);
        assertFalse(popup.isShowing());
        // A null toast makes the condition true at once; otherwise the wait ends only when the
        // latest toast has that exact text.
        idleUntil(() -> toast == null || toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Takes the given choice on each row in turn: each is answered by the stand-in, not yet handled by the app. */
    static void removeQuickly(ApiServer server, ListView list, int choice, int type, int... positions) throws Exception {
        for (int position : positions) {
            // The expected count after this removal is the server's current count minus one.
            // Polling server.favourites, which is synchronized, shows when the deletion has been
            // stored, without waiting for the app to redraw.
            int left = server.favourites("tester", type).size() - 1;
            longPress(list, position);
            ((ListView) shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.popup_operation))
                    .performItemClick(null, choice, choice);
            while (server.favourites("tester", type).size() != left) {
                Thread.sleep(20);
            }
            Thread.sleep(200);
        }
    }

    @Test
    public void loginRequiredThenHistoryAndFavouriteTabs() {
        login("tester", "123456");
        User user = user();
        await(l -> user.favouriteAdd(app(), FavouriteType.HISTORY, "101", "3", 30, l));
        await(l -> user.favouriteAdd(app(), FavouriteType.HISTORY, "103", "47", 60, l));
        // Clearing the cached user logs the app out while the server keeps both history rows, so
        // opening the screen must ask for a login.
        MineApp.setUserInfo(null);

        // a cancelled login closes the screen
        FavouriteActivity cancelled = open(FavouriteType.HISTORY);
        ShadowActivity.IntentForResult ask = shadowOf(cancelled).getNextStartedActivityForResult();
        // A RESULT_CANCELED answer to the login request is expected to finish the favourites
        // screen.
        shadowOf(cancelled).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());

        FavouriteActivity screen = open(FavouriteType.HISTORY);
        ask = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), ask.intent.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, ask.intent).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText("tester");
        ((EditText) login.findViewById(R.id.login_password)).setText("123456");
        login.findViewById(R.id.login_login).performClick();
        idleUntil(login::isFinishing);
        // Passes LoginActivity's own result code back, as the device would when the login screen
        // closes.
        shadowOf(screen).receiveResult(ask.intent, shadowOf(login).getResultCode(), null);

        assertEquals("收听历史", screen.getTitle().toString());
        ListView history = page(screen, 0);
        // Album 103 was added last, so it comes first. Its play_time of 60 and album 101's 30
        // appear as the played percentages.
        List<String> expected = Arrays.asList("城市星光·2（已播放60%）- 城市星光", "江湖夜雨 第3集（已播放30%）- 江湖夜雨十年灯");
        idleUntil(() -> rows(history).equals(expected));
        assertFalse(screen.isFinishing());

        // no favourite albums yet: the stand-in's "no list" message
        screen.findViewById(R.id.favourite_type_favourite).performClick();
        assertEquals("我的收藏", screen.getTitle().toString());
        // The user has no type 1 rows, so favouriteList fails with NO_LIST and code 1. The test
        // expects the app to show that message as the only row, equal to
        // User.ERROR_MESSAGE_NO_LIST.
        idleUntil(() -> rows(page(screen, 1)).equals(Collections.singletonList(User.ERROR_MESSAGE_NO_LIST)));
    }

    @Test
    public void longPressFavouritesUnfavouritesAndDeletesHistory() {
        login("tester", "123456");
        User user = user();
        await(l -> user.favouriteAdd(app(), FavouriteType.HISTORY, "101", "3", 30, l));
        ListView history = page(open(FavouriteType.HISTORY), 0);
        idleUntil(() -> history.isEnabled() && rows(history).size() == 1);

        assertEquals(Arrays.asList("江湖夜雨十年灯", "收藏专辑", "删除收听记录"), longPress(history, 0));
        choose(0, "收藏成功");
        // The favourite row is stored under type 1 with album 101, newest first.
        assertEquals("101", server.favourites("tester", 1).get(0).get("album_id"));

        assertEquals("取消收藏专辑", longPress(history, 0).get(1));
        choose(0, "已取消收藏");
        assertTrue(server.favourites("tester", 1).isEmpty());
        // Unfavouriting touches only the type 1 list, so the history row (type 2) stays on screen.
        assertEquals(1, rows(history).size());

        longPress(history, 0);
        choose(1, "收听记录已删除");
        assertTrue(server.favourites("tester", 2).isEmpty());
        assertTrue(rows(history).isEmpty());
    }

    @Test
    public void quickRemovalsEachDropTheirOwnRow() throws Exception {
        login("tester", "123456");
        User user = user();
        // Each album is added to history and favourites with no programme and play time 0. Since
        // the newest row is first, both pages list 103, 102, 101.
        for (String album : new String[]{"101", "102", "103"}) {
            await(l -> user.favouriteAdd(app(), FavouriteType.HISTORY, album, "", 0, l));
            await(l -> user.favouriteAdd(app(), FavouriteType.FAVOURITE, album, "", 0, l));
        }
        FavouriteActivity screen = open(FavouriteType.HISTORY);
        // page 0: history (type 2), removed by its second choice; page 1: favourites (type 1), by its only one
        for (int page = 0; page < 2; page++) {
            screen.findViewById(page == 0 ? R.id.favourite_type_history : R.id.favourite_type_favourite).performClick();
            ListView list = page(screen, page);
            idleUntil(() -> list.isEnabled() && rows(list).size() == 3);
            // On page 0 the call uses choice 1 (delete history) on server type 2; on page 1 it
            // uses choice 0 (unfavourite) on type 1. Removing positions 0 and 1 takes 103 and 102,
            // so only album 101 remains.
            removeQuickly(server, list, 1 - page, 2 - page, 0, 1);
            idleUntil(() -> rows(list).size() == 1);
            assertEquals("101", server.favourites("tester", 2 - page).get(0).get("album_id"));
            assertTrue(rows(list).get(0).endsWith("江湖夜雨十年灯"));
        }
    }

    @Test
    public void aPagesAnswerStaysOnItsPageWhenTheOtherIsShownMeanwhile() throws Exception {
        login("tester", "123456");
        User user = user();
        await(l -> user.favouriteAdd(app(), FavouriteType.HISTORY, "101", "3", 30, l));
        await(l -> user.favouriteAdd(app(), FavouriteType.FAVOURITE, "103", "", 0, l));
        CountDownLatch release = hold();
        FavouriteActivity screen = open(FavouriteType.HISTORY);
        // The favourite tab is shown before release.countDown(), so the history request is made
        // before the switch and its rows must still land on page 0.
        screen.findViewById(R.id.favourite_type_favourite).performClick();
        release.countDown();
        idleUntil(() -> rows(page(screen, 0)).size() == 1 && rows(page(screen, 1)).size() == 1);
        assertEquals(Arrays.asList("江湖夜雨 第3集（已播放30%）- 江湖夜雨十年灯"), rows(page(screen, 0)));
        // favouriteList adds file_name and play_time only for type 2. So the album 103 favourite
        // row has an empty programme name and shows 0 percent.
        assertEquals(Arrays.asList("（已播放0%）- 城市星光"), rows(page(screen, 1)));
    }

    @Test
    public void favouriteTypeMapsOrdinalsAndParamValues() {
        assertEquals(FavouriteType.HISTORY, FavouriteType.getInstance(0));
        assertEquals(FavouriteType.FAVOURITE, FavouriteType.getInstance(1));
        assertEquals(FavouriteType.PROGRAM, FavouriteType.getInstance(2));
        // Ordinals outside 0 to 2 are expected to map to a type rather than fail: 4 gives
        // FAVOURITE and -1 gives HISTORY.
        assertEquals(FavouriteType.FAVOURITE, FavouriteType.getInstance(4));
        assertEquals(FavouriteType.HISTORY, FavouriteType.getInstance(-1));
        // The param values are the server's type numbers, which Account.rows maps as 1 to
        // favourites, 2 to history and 3 to programmes.
        assertEquals(2, FavouriteType.HISTORY.getParamValue());
        assertEquals(1, FavouriteType.FAVOURITE.getParamValue());
        assertEquals(3, FavouriteType.PROGRAM.getParamValue());
    }
}
