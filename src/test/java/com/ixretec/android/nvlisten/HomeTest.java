/*
 * Checks MainActivity's home tab against the local API server. The screen has a category row and
 * two album lists, tagged 0 for recommend and 1 for hot. One test covers the shown content, covers
 * versus a local icon, paging of the hot list and where category taps lead. Another test holds
 * answers back so that both tabs' requests are open at once. A third starts with the server
 * stopped, checks the error texts, then starts a new server and retries. Every test runs on a
 * w480dp-h800dp configuration.
 */
package com.ixretec.android.nvlisten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixretec.android.nvlisten.activity.CategoryActivity;
import com.ixretec.android.nvlisten.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class HomeTest extends AppTestBase {
    private MainActivity main;

    /**
     * Finds a tab's ListView by its Integer tag inside the recommend container. It is looked up
     * afresh on each call, not cached.
     */
    private ListView list(int tab) {
        return (ListView) main.findViewById(R.id.main_recommend_container).findViewWithTag(tab);
    }

    /** Scrolls the list to its last row, as a user does to see more. */
    static void scrollToBottom(ListView list) {
        // Selecting the row at count − 1 brings the last row into view. idle() then runs the
        // scroll handling, which must load the next page.
        list.setSelection(list.getCount() - 1);
        idle();
    }

    @Test
    public void homeShowsCategoriesAndRecommendAndHotAlbumsPageByPage() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final LinearLayout categories = (LinearLayout) main.findViewById(R.id.main_category);
        // Waits for more than one row, because a failed load also shows exactly one row, the error
        // message.
        idleUntil(() -> categories.getChildCount() > 0 && items(list(0)).size() > 1);
        assertEquals(server.categoryNames("0"), texts(categories));
        assertEquals(server.summaryAlbumNames("recommend"), items(list(0)));
        // 儿童故事 has no cover: a local icon; the others show their covers
        ImageView noCover = (ImageView) categories.getChildAt(2).findViewById(R.id.category_item_img);
        // getCreatedFromResId shows that the image came from the local mipmap resource and not
        // from a downloaded cover.
        assertEquals(R.mipmap.music, shadowOf(noCover.getDrawable()).getCreatedFromResId());
        final ImageView cover = (ImageView) categories.getChildAt(0).findViewById(R.id.category_item_img);
        // Covers arrive asynchronously, so the test waits until the first category's image view
        // has a drawable.
        idleUntil(() -> cover.getDrawable() != null);

        main.findViewById(R.id.recommend_type_hot).performClick();
        // The first hot page holds exactly 20 albums. Scrolling to the bottom must then append the
        // rest until the list equals the server's full hot list.
        idleUntil(() -> items(list(1)).size() == 20);
        List<String> hot = server.summaryAlbumNames("hot");
        assertEquals(hot.subList(0, 20), items(list(1)));
        scrollToBottom(list(1));
        idleUntil(() -> items(list(1)).size() == hot.size());
        assertEquals(hot, items(list(1)));
        // A non-zero first visible position shows that appending a page kept the scroll place
        // instead of jumping back to row 0.
        assertNotEquals(0, list(1).getFirstVisiblePosition());

        // a category with sub-categories opens them, one without opens its albums
        categories.getChildAt(0).findViewById(R.id.category_item_name).performClick();
        // Category 0 has sub-categories, so it opens CATEGORY with its id "1" in ARG_URL. Category
        // 1 has none and opens ALBUM titled with its name. A tap on either the name or the image
        // opens the page.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("CATEGORY", intent.getStringExtra("type"));
        assertEquals("1", intent.getStringExtra(CategoryActivity.ARG_URL));
        categories.getChildAt(1).findViewById(R.id.category_item_img).performClick();
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals("ALBUM", intent.getStringExtra("type"));
        assertEquals("相声评书", intent.getStringExtra(CategoryActivity.ARG_TITLE));
    }

    @Test
    public void aTabsAnswerStaysOnItsTabWhenTheOtherIsShownMeanwhile() throws Exception {
        // The test releases the latch from hold() only after switching to hot. Each list must
        // still end up with its own tab's albums, with recommend complete and hot at its first 20.
        CountDownLatch release = hold();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.recommend_type_hot).performClick();
        release.countDown();
        idleUntil(() -> !items(list(0)).isEmpty() && !items(list(1)).isEmpty());
        assertEquals(server.summaryAlbumNames("recommend"), items(list(0)));
        assertEquals(server.summaryAlbumNames("hot").subList(0, 20), items(list(1)));
    }

    @Test
    public void failedConnectionShowsItsMessageAndRetryLoads() throws Exception {
        // Stopping the server before the activity is built makes its first requests fail to
        // connect.
        server.stop();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View error = main.findViewById(R.id.main_error);
        idleUntil(() -> error.getVisibility() == View.VISIBLE && items(list(0)).size() == 1);
        String failed = "网络连接失败，请检查网络设置。";
        assertEquals("加载失败：" + failed, ((TextView) main.findViewById(R.id.main_error_message)).getText().toString());
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        // The same failure text appears three times with different prefixes: in the banner, in the
        // toast without a prefix, and as the album list's only row.
        assertEquals("专辑加载失败：" + failed, items(list(0)).get(0));

        // A new server is started on port 0, and its base URL is published through the
        // nvlisten.server property, which the retry must use.
        server = ApiServer.start(0);
        System.setProperty("nvlisten.server", server.baseUrl());
        main.findViewById(R.id.main_error_refresh).performClick();
        final LinearLayout categories = (LinearLayout) main.findViewById(R.id.main_category);
        idleUntil(() -> categories.getChildCount() > 0);
        assertEquals(server.categoryNames("0"), texts(categories));
        // After a successful retry the error banner goes back to GONE.
        assertEquals(View.GONE, error.getVisibility());
    }
}
