/*
 * Tests the favourite programmes screen. openList logs in, adds two programme favourites through
 * the app's own User.favouriteAdd, and waits for both rows to show. The tests then tap a row to
 * open its album and start playback, use the long-press popup to show details and unfavourite, and
 * remove both rows in quick succession. Popup and row helpers come from FavouriteTest and
 * AccountTest, and assertions read the server's stored programme favourites (type 3) directly.
 */
package com.ixretec.android.nvlisten;

import static com.ixretec.android.nvlisten.AccountTest.rows;
import static com.ixretec.android.nvlisten.FavouriteTest.choose;
import static com.ixretec.android.nvlisten.FavouriteTest.longPress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.ixretec.android.nvlisten.activity.FavouriteProgramActivity;
import com.ixretec.android.nvlisten.list.PlayList;
import com.ixretec.android.nvlisten.module.User;
import com.ixretec.android.nvlisten.module.User.FavouriteType;
import com.ixretec.android.nvlisten.service.PlayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

/** J17: the favourite programmes list, opening a programme's album to resume it, and the programme popup. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteProgramTest extends AppTestBase {

    private ListView openList() {
        login("tester", "123456");
        User user = user();
        // For type 3 the server ignores album_id and takes the album from the programme, so "0" is
        // enough here.
        await(l -> user.favouriteAdd(app(), FavouriteType.PROGRAM, "0", "5", 0, l));
        await(l -> user.favouriteAdd(app(), FavouriteType.PROGRAM, "0", "42", 0, l));
        Activity screen = Robolectric.buildActivity(FavouriteProgramActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.category_list);
        // Programme 42 was added last, and the server puts the newest row first, so it is row 0
        // and programme 5 is row 1.
        List<String> expected = Arrays.asList("剑影江南 第2回 -> 剑影江南 时常:15:07 大小:6.92M",
                "江湖夜雨 第5集 -> 江湖夜雨十年灯 时常:18:48 大小:8.61M");
        idleUntil(() -> list.isEnabled() && rows(list).equals(expected));
        return list;
    }

    @Test
    public void tapOpensTheAlbumAndResumesTheProgramme() {
        ListView list = openList();
        // Row 1 is programme 5, which is expected to be the album's fifth programme, hence
        // playIndex 4 with zero-based indexing.
        list.performItemClick(null, 1, 1);
        Activity album = startNext((Activity) list.getContext());
        assertEquals("江湖夜雨十年灯", album.getTitle().toString());
        idleUntil(() -> shadowOf(album).peekNextStartedService() != null);
        Intent play = shadowOf(album).getNextStartedService();
        assertEquals(PlayService.class.getName(), play.getComponent().getClassName());
        assertEquals(4, play.getIntExtra("playIndex", -1));
        assertEquals(30, PlayList.getInstance().sizeInternal());
        assertEquals("江湖夜雨 第5集", PlayList.getInstance().getInternal(4).get("name"));

        // the album's own programme list has the popup too (the header is row 0)
        ListView programmes = (ListView) album.findViewById(R.id.category_list);
        idleUntil(() -> programmes.isEnabled());
        assertEquals(Arrays.asList("江湖夜雨 第1集", "收藏节目", "节目详情"), longPress(programmes, 1));
        // The programme is added as row 0 because the newest comes first, so get(0) is this
        // programme, file 1.
        choose(0, "收藏成功");
        assertEquals("1", server.favourites("tester", 3).get(0).get("file_id"));
    }

    @Test
    public void popupShowsDetailsAndUnfavourites() {
        ListView list = openList();
        assertEquals(Arrays.asList("剑影江南 第2回", "取消收藏节目", "节目详情"), longPress(list, 0));
        // Details opens a dialog rather than a toast, so null skips the toast wait.
        choose(1, null);
        List<CharSequence> details = Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        assertTrue(details.contains("节目名称：剑影江南 第2回"));
        assertTrue(details.contains("所属专辑：剑影江南"));

        longPress(list, 0);
        choose(0, "已取消收藏");
        // After programme 42 is removed, only programme 5, row 1 in openList, is left.
        assertEquals("5", server.favourites("tester", 3).get(0).get("file_id"));
        assertEquals(1, server.favourites("tester", 3).size());
        assertEquals(1, rows(list).size());
    }

    @Test
    public void quickUnfavouritesEachDropTheirOwnRow() throws Exception {
        ListView list = openList();
        // Both long-presses are made before the app has handled the first removal, so position 1
        // still refers to the second original row. The list then becomes empty only if each answer
        // drops the row it was made for.
        FavouriteTest.removeQuickly(server, list, 0, 3, 0, 1);
        idleUntil(() -> rows(list).isEmpty());
    }
}
