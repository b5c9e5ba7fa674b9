package com.ixretec.android.nvlisten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.ixretec.android.nvlisten.activity.CategoryActivity;
import com.ixretec.android.nvlisten.activity.LoginActivity;
import com.ixretec.android.nvlisten.fragment.FileFragment;
import com.ixretec.android.nvlisten.module.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

/** J18: the favourite toggle in the album header. */
@RunWith(RobolectricTestRunner.class)
public class AlbumFavouriteTest extends AppTestBase {

    @Test
    public void headerToggleNeedsLoginThenAddsAndRemovesTheAlbum() throws Exception {
        ActivityController<CategoryActivity> controller = Robolectric.buildActivity(CategoryActivity.class,
                CategoryActivity.newIntent(app(), CategoryActivity.ShowType.FILE, "江湖夜雨十年灯", "101",
                FileFragment.generateExtraData("", "", "", "", "林清风", "", 0, false))).setup();
        Activity album = controller.get();
        View star = album.findViewById(R.id.album_favourite);
        assertEquals("收藏专辑", star.getContentDescription());

        star.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(album).getNextStartedActivity().getComponent().getClassName());

        login("tester", "123456");
        star.performClick();
        idleUntil(() -> "专辑收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("101", server.favourites("tester", 1).get(0).get("album_id"));
        assertEquals("取消收藏专辑", star.getContentDescription());

        star.performClick();
        idleUntil(() -> "已取消收藏专辑".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.favourites("tester", 1).isEmpty());
        assertEquals("收藏专辑", star.getContentDescription());

        // the answer comes after the page is left: nothing is left to show it on
        CountDownLatch release = hold();
        star.performClick();
        controller.pause().stop().destroy();
        release.countDown();
        idleUntil(() -> server.favourites("tester", 1).size() == 1);
        // a later call's answer comes after that one
        await(l -> user().favouriteList(app(), User.FavouriteType.HISTORY, l));
    }
}
