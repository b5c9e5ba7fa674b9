/*
 * Checks CategoryActivity's two list modes against the catalog the test API server serves. A
 * category page lists sub-categories, and tapping one shows that leaf's albums with an order
 * button. An album page loads twenty rows at a time and stops asking once the last page is
 * reached. Expected lists come from ApiServer's name helpers, which sort exactly as the API
 * answers do, so the tests follow the catalog rather than fixed text. The second test points the
 * app at a one-answer fixture through the nvlisten.server system property to count the requests it
 * makes.
 */
package com.ixretec.android.nvlisten;

import static com.ixretec.android.nvlisten.HomeTest.scrollToBottom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.ListView;

import com.ixretec.android.nvlisten.activity.CategoryActivity;
import com.ixretec.android.nvlisten.activity.CategoryActivity.ShowType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;

/**
 * A fixed screen size keeps the number of rows that fit, and therefore what scrollToBottom
 * reaches, the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class CategoryTest extends AppTestBase {
    private CategoryActivity screen;

    private void open(ShowType type, String title, String id) {
        screen = Robolectric.buildActivity(CategoryActivity.class,
                CategoryActivity.newIntent(RuntimeEnvironment.getApplication(), type, title, id, null)).setup().get();
    }

    private List<String> shown() {
        return items((ListView) screen.findViewById(R.id.category_list));
    }

    @Test
    public void subCategoriesThenALeafsAlbumsInTheChosenOrder() {
        open(ShowType.CATEGORY, "有声小说", "1");
        // The list being enabled is taken as the sign that the first answer has been shown.
        idleUntil(() -> screen.findViewById(R.id.category_list).isEnabled());
        assertEquals("有声小说", screen.getTitle().toString());
        assertEquals(server.categoryNames("1"), shown());

        ListView list = (ListView) screen.findViewById(R.id.category_list);
        list.performItemClick(null, 0, 0);
        idleUntil(() -> screen.findViewById(R.id.list_button_order) != null);
        assertEquals("武侠江湖", screen.getTitle().toString());
        // The default order is time_desc. In sorted, that is index 0, so key 0 (update time) and
        // dir -1: newest update first, with ties broken by album id, highest first.
        assertEquals(server.albumNames("11", "time_desc"), shown());

        Button order = (Button) screen.findViewById(R.id.list_button_order);
        assertEquals("时间从新到旧", order.getText().toString());
        order.performClick();
        // The third choice of the order dialog is expected to select hot_desc. That is index 2 in
        // the server's orders, giving key 1 (plays) and dir -1, so the most-played album comes
        // first.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idleUntil(() -> shown().equals(server.albumNames("11", "hot_desc")));
        assertEquals("热度从高到低", order.getText().toString());
    }

    @Test
    public void albumsComeTwentyAPageAndStopAtTheLastPage() throws Exception {
        open(ShowType.ALBUM, "相声评书", "2");
        List<String> all = server.albumNames("2", "time_desc");
        idleUntil(() -> shown().size() == 20);
        assertEquals(all.subList(0, 20), shown());
        scrollToBottom((ListView) screen.findViewById(R.id.category_list));
        idleUntil(() -> shown().size() == all.size());
        assertEquals(all, shown());
        // A non-zero first visible position shows that loading the later pages kept the scroll
        // position instead of returning to the top.
        assertNotEquals(0, ((ListView) screen.findViewById(R.id.category_list)).getFirstVisiblePosition());

        // now_page == total_page: scrolling on asks for nothing; the next request is the refresh
        ModuleTest.Fixture fixture = new ModuleTest.Fixture();
        // now_page equals total_page, both 1, so the app must treat this list as complete.
        fixture.answer = "{\"code\":0,\"album_list\":[{\"album_id\":\"900\",\"album_name\":\"新专辑\"}],"
                + "\"page_info\":{\"page_size\":\"20\",\"total_page\":\"1\",\"now_page\":\"1\"}}";
        System.setProperty("nvlisten.server", fixture.url());
        scrollToBottom((ListView) screen.findViewById(R.id.category_list));
        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        idleUntil(() -> shown().equals(Collections.singletonList("新专辑")));
        // The scroll above must not send a request, so the refresh is the only body the fixture
        // receives.
        assertEquals(1, fixture.bodies.size());
        fixture.stop();
    }
}
