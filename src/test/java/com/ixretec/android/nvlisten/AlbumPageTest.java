package com.ixretec.android.nvlisten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixretec.android.nvlisten.activity.CategoryActivity;
import com.ixretec.android.nvlisten.list.PlayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** J4: the album page (FileFragment in CategoryActivity). */
@RunWith(RobolectricTestRunner.class)
public class AlbumPageTest extends PlayerTestBase {

    @Test
    public void albumPageShowsHeaderPagesOrdersAndPlaysFromTappedProgramme() {
        final CategoryActivity page = openAlbum("", 0);
        // the album passed no update date: it shows as unknown
        assertEquals(Arrays.asList("作者：林清风", "创建时间：2024-01-05", "更新时间：未知", "简介：一个少年侠客的成长故事",
                "正序", "江湖夜雨 第1集"), texts(page.findViewById(R.id.fragment_container)).subList(0, 6));
        idleUntil(() -> ((ImageView) page.findViewById(R.id.album_img)).getDrawable() instanceof BitmapDrawable);
        final ListView list = programmes(page);
        assertEquals(31, list.getAdapter().getCount());
        list.setSelection(30);
        idleUntil(() -> list.getAdapter().getCount() == 41);
        assertNotEquals(0, list.getFirstVisiblePosition());
        list.setSelection(40);
        idle();
        assertEquals(41, list.getAdapter().getCount());

        Button order = (Button) page.findViewById(R.id.list_button_order);
        order.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("正序", "倒序"), Arrays.asList(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(1);
        idleUntil(() -> texts(list.getAdapter().getView(1, null, list)).contains("江湖夜雨 第40集"));
        assertEquals("倒序", order.getText().toString());

        Intent start = tap(page, 2);
        assertEquals(2, start.getIntExtra("playIndex", -1));
        assertEquals(0, start.getIntExtra("progress", -1));
        assertEquals(list.getAdapter().getCount() - 1, PlayList.getInstance().size());
        assertEquals("江湖夜雨 第38集", PlayList.getInstance().get(2).getName());
        play(start);
        assertTrue(media.getSourceUri().toString().endsWith("file_id=38"));
    }

    @Test
    public void openedWithProgrammeAndTimeResumesIt() {
        // a programme the album does not hold resumes nothing
        openAlbum("999", 10);
        assertNull(shadowOf(app).getNextStartedService());

        openAlbum("5", 40);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(4, start.getIntExtra("playIndex", -1));
        assertEquals(40, start.getIntExtra("progress", -1));
        assertEquals("40", PlayList.getInstance().get(4).get("progress"));
        play(start);
        assertTrue(media.getSourceUri().toString().endsWith("file_id=5"));
        idle();
        assertEquals(24000, media.getCurrentPositionRaw(), 500);
    }
}
