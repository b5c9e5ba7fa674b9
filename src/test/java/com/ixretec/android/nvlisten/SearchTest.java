/*
 * Tests SearchActivity's two result tabs (albums and programmes), paging, sort keys, keyword
 * history and the opening of results. It also holds the static helpers str and opensAndResumes,
 * which other test classes import. The search helper types a keyword, clicks the search button and
 * drains the looper; results arrive asynchronously, so assertions wait on list contents with
 * idleUntil. Result lists are found by their tab number as tag inside search_container. History is
 * checked both on screen, as the numbered grid shown when the field is cleared, and in search.db's
 * search_history table, which stores one row per type and keyword.
 */
package com.ixretec.android.nvlisten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.ixretec.android.nvlisten.activity.CategoryActivity;
import com.ixretec.android.nvlisten.activity.SearchActivity;
import com.ixretec.android.nvlisten.list.PlayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTestBase {

    static String str(int id) {
        // Expected texts come from the app's string resources, so they follow the resources rather
        // than literals in the tests.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static SearchActivity open(String type) {
        // A null type builds a plain intent with no type extra; the last test uses it to check
        // that nothing is stored then.
        Intent intent = type == null ? new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                : SearchActivity.newIntent(RuntimeEnvironment.getApplication(), type);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    private static void search(Activity a, String keyword) {
        ((EditText) a.findViewById(R.id.search_edittext_search)).setText(keyword);
        a.findViewById(R.id.search_button_search).performClick();
        idle();
    }

    /** The result list of a tab (0 albums, 1 programmes), null while none is shown. */
    private static ListView results(Activity a, int tab) {
        View pages = a.findViewById(R.id.search_container);
        // findViewWithTag matches the Integer tab number as the tag; the cast assumes the tagged
        // view is a ListView.
        return pages == null ? null : (ListView) pages.findViewWithTag(tab);
    }

    /**
     * Opens the album page the activity asked for and waits for the player service start it makes once
     * the programmes have come; checks that it plays the given programme from the given time.
     */
    static void opensAndResumes(Activity from, String album, String fileId, int progress) {
        // peek leaves the album intent queued, so startNext can then build the activity it
        // describes.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertEquals(album, intent.getStringExtra(CategoryActivity.ARG_TITLE));
        startNext(from);
        // The player service starts only after the album's programmes arrive, so the test waits
        // for a queued service instead of expecting it at once.
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // playIndex points into the shared PlayList singleton, and the -1 defaults make a missing
        // extra fail the assertions.
        int index = play.getIntExtra("playIndex", -1);
        assertEquals(fileId, PlayList.getInstance().get(index).getSong());
        assertEquals(progress, play.getIntExtra("progress", -1));
    }

    @Test
    public void searchShowsTabsPagesHistoryAndOpensResults() {
        SearchActivity a = open(SearchActivity.TYPE_LISTEN);
        // A keyword made only of spaces counts as empty and sends no search.
        search(a, "  ");
        assertEquals(str(R.string.search_content_empty), ShadowToast.getTextOfLatestToast());

        search(a, "zzz");
        idleUntil(() -> items(results(a, 0)).equals(Arrays.asList("没有相关专辑！！")));

        search(a, "江湖");
        idleUntil(() -> items(results(a, 0)).equals(Arrays.asList("江湖夜雨十年灯", "江湖少年行")));
        a.findViewById(R.id.search_type_file).performClick();
        List<String> expected = new ArrayList<String>();
        for (int i = 1; i <= 40; i++) {
            expected.add("江湖夜雨 第" + i + "集");
        }
        expected.addAll(Arrays.asList("江湖少年行 第1章", "江湖少年行 第2章"));
        ListView files = results(a, 1);
        // Programme results come in pages of 20. The 40 programmes of one album and 2 of the other
        // load as 20, then 40, then 42 as the list is scrolled to its last row.
        idleUntil(() -> items(files).size() == 20);
        // Each row shows "programme -> album", while items returns only the programme name.
        assertTrue(texts(files).contains("江湖夜雨 第1集 -> 江湖夜雨十年灯"));
        for (int size : new int[]{40, 42}) {
            // Selecting the last item loads the next page, and each round waits for the count to
            // reach 40, then 42.
            files.setSelection(files.getCount() - 1);
            idleUntil(() -> items(files).size() == size);
        }
        assertEquals(expected, items(files));
        // Loading more pages must not scroll the list back to the top.
        assertNotEquals(0, files.getFirstVisiblePosition());

        // the grid of earlier keywords comes back when the field is cleared; a tap searches again
        clearField(a);
        GridView grid = (GridView) a.findViewById(R.id.search_listview_history);
        // The grid numbers earlier keywords from 1 in the order they were first searched.
        assertEquals(Arrays.asList("1. zzz", "2. 江湖"), texts(grid));
        // Position 1 is the second entry, so the tap fills in "江湖" and searches again.
        grid.performItemClick(null, 1, 1);
        idle();
        assertEquals("江湖", ((EditText) a.findViewById(R.id.search_edittext_search)).getText().toString());
        idleUntil(() -> items(results(a, 0)).size() == 2);
        results(a, 0).performItemClick(null, 0, 0);
        Intent album = shadowOf(a).getNextStartedActivity();
        assertEquals("江湖夜雨十年灯", album.getStringExtra(CategoryActivity.ARG_TITLE));
        // The album row passes its title and its id, here "101", as the URL extra of the category
        // screen.
        assertEquals("101", album.getStringExtra(CategoryActivity.ARG_URL));

        a.findViewById(R.id.search_type_file).performClick();
        idleUntil(() -> items(results(a, 1)).size() == 20);
        // Position 4 is "江湖夜雨 第5集", so the player must start file id 5 from position 0.
        results(a, 1).performItemClick(null, 4, 4);
        opensAndResumes(a, "江湖夜雨十年灯", "5", 0);
    }

    @Test
    public void aTabsAnswerStaysOnItsTabWhenTheOtherIsShownMeanwhile() throws Exception {
        SearchActivity a = open(SearchActivity.TYPE_LISTEN);
        CountDownLatch release = hold();
        search(a, "江湖");
        a.findViewById(R.id.search_type_file).performClick();
        // The latch is counted down only after switching to the programme tab, so the album answer
        // arrives while the other tab is shown; each answer must still fill its own tab.
        release.countDown();
        idleUntil(() -> items(results(a, 0)).size() == 2 && items(results(a, 1)).size() == 20);
        assertEquals(Arrays.asList("江湖夜雨十年灯", "江湖少年行"), items(results(a, 0)));
        assertEquals("江湖夜雨 第1集", items(results(a, 1)).get(0));
    }

    @Test
    public void resultsShownElsewhereTakeANewKeywordOnRefresh() {
        Activity screen = Robolectric.buildActivity(CategoryActivity.class, CategoryActivity.newIntent(app(),
                CategoryActivity.ShowType.SEARCH, "", "江湖", null)).setup().get();
        idleUntil(() -> items(results(screen, 0)).size() == 2);
        search(open(SearchActivity.TYPE_LISTEN), "剑影");
        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        idleUntil(() -> items(results(screen, 0)).equals(Arrays.asList("剑影江南")));
    }

    @Test
    public void timeAndHotKeysOrderAndFlipDirection() {
        SearchActivity a = open(SearchActivity.TYPE_LISTEN);
        search(a, "江湖");
        a.findViewById(R.id.search_type_file).performClick();
        idleUntil(() -> items(results(a, 1)).indexOf("江湖夜雨 第1集") == 0);
        a.findViewById(R.id.search_filter).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.search_filter_area).getVisibility());
        // the active key flips its direction; the other key starts descending
        int[] keys = {R.id.search_time, R.id.search_time, R.id.search_hot, R.id.search_hot, R.id.search_time};
        // Each click is followed by a wait for its expected first row. The hot rows come from the
        // server's own hot_desc and hot_asc orders for album 101, and the last time click expects
        // the same first row as the second.
        String[] firsts = {"江湖少年行 第1章", "江湖夜雨 第40集", server.fileNames("101", "hot_desc").get(0),
                server.fileNames("101", "hot_asc").get(0), "江湖夜雨 第40集"};
        for (int i = 0; i < keys.length; i++) {
            a.findViewById(keys[i]).performClick();
            // The row is copied into a local because the lambda needs an effectively final value.
            String first = firsts[i];
            idleUntil(() -> items(results(a, 1)).indexOf(first) == 0);
        }
    }

    private static List<String> stored(Activity a) {
        List<String> rows = new ArrayList<String>();
        SQLiteDatabase db = a.openOrCreateDatabase("search.db", 0, null);
        Cursor c = db.rawQuery("SELECT type, keyword FROM search_history ORDER BY id", null);
        while (c.moveToNext()) {
            rows.add(c.getString(0) + ":" + c.getString(1));
        }
        c.close();
        db.close();
        return rows;
    }

    @Test
    public void historyIsKeptOncePerKeywordAndPerType() {
        SearchActivity a = open(SearchActivity.TYPE_LISTEN);
        search(a, "江湖");
        search(a, "zzz");
        search(a, "江湖");
        // Searching "江湖" a second time keeps a single row, so the table holds two rows in
        // first-search order.
        assertEquals(Arrays.asList("listen:江湖", "listen:zzz"), stored(a));

        SearchActivity other = open("other");
        // For type "other" the history panel starts hidden because nothing is stored for that type
        // yet.
        assertEquals(View.GONE, other.findViewById(R.id.search_history).getVisibility());
        search(other, "剑影");
        clearField(other);
        assertEquals(Arrays.asList("1. 剑影"), texts(other.findViewById(R.id.search_listview_history)));
        deleteAll(other);
        assertEquals(str(R.string.search_clear_history_success), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, other.findViewById(R.id.search_history).getVisibility());
        // Deleting all for type "other" leaves the listen rows untouched.
        assertEquals(Arrays.asList("listen:江湖", "listen:zzz"), stored(a));

        SearchActivity again = open(SearchActivity.TYPE_LISTEN);
        assertEquals(Arrays.asList("1. 江湖", "2. zzz"), texts(again.findViewById(R.id.search_listview_history)));

        // without a type nothing is stored and delete-all fails
        SearchActivity none = open(null);
        search(none, "剑影");
        clearField(none);
        deleteAll(none);
        // With no type the delete reports failure, and the listen rows are still unchanged.
        assertEquals(str(R.string.search_clear_history_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("listen:江湖", "listen:zzz"), stored(a));
    }

    private static void clearField(SearchActivity a) {
        a.findViewById(R.id.search_button_delete).performClick();
        idle();
    }

    /** The history's delete-all button (the field's own clear button has the same id). */
    private static void deleteAll(SearchActivity a) {
        a.getSupportFragmentManager().findFragmentById(R.id.search_container).getView()
                .findViewById(R.id.search_button_delete).performClick();
    }
}
