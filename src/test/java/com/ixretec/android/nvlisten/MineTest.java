/*
 * Tests the mine tab of MainActivity. With a logged-in user it checks favourite and history albums
 * fetched from the test server, the long-press actions on them, resuming a history item, and
 * profile and logout. Another test checks that a favourite answer arriving after the tab is left
 * only changes the server. A third checks that with no user both lists show their empty messages
 * and each button opens its page. add() seeds the server through the current user and waits for
 * the answer before any screen is built.
 */
package com.ixretec.android.nvlisten;

import static com.ixretec.android.nvlisten.SearchTest.str;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.ixretec.android.nvlisten.activity.AuthorActivity;
import com.ixretec.android.nvlisten.activity.FavouriteActivity;
import com.ixretec.android.nvlisten.activity.FavouriteProgramActivity;
import com.ixretec.android.nvlisten.activity.LoginActivity;
import com.ixretec.android.nvlisten.activity.MainActivity;
import com.ixretec.android.nvlisten.activity.ProfileActivity;
import com.ixretec.android.nvlisten.activity.RecentActivity;
import com.ixretec.android.nvlisten.module.User;
import com.ixretec.android.nvlisten.module.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MineTest extends AppTestBase {
    /**
     * await passes a listener to favouriteAdd and returns once it has been called, so the entry
     * exists before the tab loads. HISTORY entries carry a file id and a time, while FAVOURITE
     * ones use "" and 0.
     */
    private static void add(User.FavouriteType type, String albumId, String fileId, int time) {
        await(l -> user().favouriteAdd(app(), type, albumId, fileId, time, l));
    }

    /**
     * Builds MainActivity and switches to the mine tab. It idles so the fragment switch is done
     * before any views are looked up.
     */
    private static MainActivity mineTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_label_mine).performClick();
        idle();
        return main;
    }

    /**
     * A long click on a row opens a popup window. Its list of operations is taken from the
     * application's latest popup.
     */
    private static ListView popup(ViewGroup area, int row) {
        area.getChildAt(row).performLongClick();
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popup_operation);
    }

    @Test
    public void showsUserAlbumsAndActsOnThem() {
        UserInfo u = login("tester", "123456");
        add(User.FavouriteType.FAVOURITE, "102", "", 0);
        add(User.FavouriteType.FAVOURITE, "101", "", 0);
        add(User.FavouriteType.HISTORY, "103", "47", 10);
        // The user is set on MineApp only after seeding, so the tab loads with the entries already
        // on the server.
        MineApp.setUserInfo(u);
        MainActivity main = mineTab();
        ViewGroup favourites = (ViewGroup) main.findViewById(R.id.mine_collection_list);
        ViewGroup history = (ViewGroup) main.findViewById(R.id.mine_history_list);
        idleUntil(() -> favourites.getChildCount() == 2 && history.getChildCount() == 1);
        assertEquals("tester", ((Button) main.findViewById(R.id.mine_button_login)).getText().toString());
        assertEquals(Arrays.asList("江湖夜雨十年灯（作者：林清风）", "剑影江南（作者：林清风）"), texts(favourites));
        assertEquals(Arrays.asList("城市星光（作者：苏晚晴）"), texts(history));

        ListView operations = popup(favourites, 0);
        // A favourite row offers exactly one action, which removes it from favourites.
        assertEquals(Arrays.asList(str(R.string.list_not_favourite_album)), items(operations));
        operations.performItemClick(null, 0, 0);
        idleUntil(() -> favourites.getChildCount() == 1);
        assertEquals(str(R.string.favourite_remove_success), ShadowToast.getTextOfLatestToast());
        // On the server, list 1 holds favourites and list 2 holds history. Removing row 0 leaves
        // album 102, so row 0 was album 101.
        assertEquals("102", server.favourites("tester", 1).get(0).get("album_id"));

        operations = popup(history, 0);
        assertEquals(Arrays.asList(str(R.string.list_favourite_album), str(R.string.list_item_delete_history)),
                items(operations));
        // Action 0 on a history row adds its album to favourites, which grows the favourites list
        // back to two and the server list to two.
        operations.performItemClick(null, 0, 0);
        idleUntil(() -> favourites.getChildCount() == 2);
        assertEquals(Arrays.asList("剑影江南（作者：林清风）", "城市星光（作者：苏晚晴）"), texts(favourites));
        assertEquals(2, server.favourites("tester", 1).size());

        history.getChildAt(0).findViewById(R.id.category_item_name).performClick();
        // Tapping the history row's name must open the album and resume file 47 at time 10, the
        // values stored in the history entry.
        SearchTest.opensAndResumes(main, "城市星光", "47", 10);

        // Action 1 on a history row deletes the entry. The empty list then shows its placeholder,
        // and the server's history list is empty.
        popup(history, 0).performItemClick(null, 1, 1);
        idleUntil(() -> history.getChildCount() == 0);
        assertEquals(str(R.string.history_remove_success), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.history_initial_message).getVisibility());
        assertEquals(Collections.emptyList(), server.favourites("tester", 2));

        main.findViewById(R.id.mine_button_login).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.mine_button_logout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming logout resets the login button text, hides logout, clears the favourites list
        // and then opens LoginActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(str(R.string.mine_button_login), ((Button) main.findViewById(R.id.mine_button_login)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.mine_button_logout).getVisibility());
        assertEquals(0, favourites.getChildCount());
        // The ProfileActivity start was already consumed, so this next start is the one made by
        // logout.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAnswerAfterTheTabIsLeftIsDropped() throws Exception {
        login("tester", "123456");
        add(User.FavouriteType.HISTORY, "103", "47", 10);
        MainActivity main = mineTab();
        ViewGroup history = (ViewGroup) main.findViewById(R.id.mine_history_list);
        idleUntil(() -> history.getChildCount() == 1);
        // The favourite answer is held until the test has switched to the home tab, so it arrives
        // after the mine tab is gone.
        CountDownLatch release = hold();
        popup(history, 0).performItemClick(null, 0, 0);
        main.findViewById(R.id.main_label_main).performClick();
        release.countDown();
        // the home tab's requests are answered after the favourite
        idleUntil(() -> ((ViewGroup) main.findViewById(R.id.main_category)).getChildCount() > 0);
        // The server still records album 103 as a favourite, even though the screen that asked for
        // it was left before the answer arrived.
        assertEquals("103", server.favourites("tester", 1).get(0).get("album_id"));
    }

    @Test
    public void loggedOutShowsEmptyListsAndButtonsOpenTheirPages() {
        MainActivity main = mineTab();
        assertEquals(View.VISIBLE, main.findViewById(R.id.history_initial_message).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.collection_initial_message).getVisibility());
        // buttons and pages are parallel arrays, and the i-th button must start the i-th activity.
        // For example, both history and collection open FavouriteActivity.
        int[] buttons = {R.id.mine_button_login, R.id.mine_button_history, R.id.mine_button_collection,
                R.id.mine_button_program, R.id.mine_button_recent, R.id.mine_button_show};
        Class<?>[] pages = {LoginActivity.class, FavouriteActivity.class, FavouriteActivity.class,
                FavouriteProgramActivity.class, RecentActivity.class, AuthorActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(pages[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        main.findViewById(R.id.mine_button_exception).performClick();
        // The exception and permission buttons open web addresses through ACTION_VIEW intents,
        // which view() checks and unwraps.
        assertEquals(str(R.string.web_exception_address), view(main));
        main.findViewById(R.id.mine_button_permission).performClick();
        assertEquals(str(R.string.web_permission), view(main));
        main.findViewById(R.id.mine_version).performClick();
        // The version entry only shows a toast with the checking message.
        assertEquals(str(R.string.check_updating), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Pops the next started activity, asserts that it is an ACTION_VIEW intent and returns its
     * data URI as a string.
     */
    private static String view(Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
