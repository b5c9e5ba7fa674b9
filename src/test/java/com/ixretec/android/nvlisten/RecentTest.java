/*
 * Exercises the recent-play history that RecentActivity keeps in a static list. Played programmes
 * go to the static update method, updateDatabase writes them to history.db, getHistory reads them
 * back into the list, and a newly built activity shows them. The list is shared across tests, so
 * the @Before step reloads it from the empty database before each test. The rows helper reads the
 * play_history table directly, so stored values can be checked apart from the screen. One test
 * walks the screen from empty, through resuming, to clearing; the other checks that repeated plays
 * of an album collapse into one row.
 */
package com.ixretec.android.nvlisten;

import static com.ixretec.android.nvlisten.SearchTest.str;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.ixretec.android.nvlisten.activity.RecentActivity;
import com.ixretec.android.nvlisten.list.DataItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecentTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void readFreshHistory() {
        // the history list is static: load it from this test's empty history.db, as the main screen does
        RecentActivity.getHistory(app);
    }

    /** A played programme as the play list's iterator hands it to the history. */
    private static DataItem played(String album, String albumId, String file, String fileId, String progress) {
        DataItem item = new DataItem(DataItem.Type.LISTEN, file);
        item.putSong(fileId);
        item.put(DataItem.KEY_ALBUM_NAME, album);
        item.put(DataItem.KEY_ALBUM_ID, albumId);
        // Progress is passed as a string and may be null; the second test shows that a null
        // progress is stored as 0.
        item.put(DataItem.KEY_PROGRESS, progress);
        return item;
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        SQLiteDatabase db = app.openOrCreateDatabase("history.db", 0, null);
        // Columns are joined with "|" so each row compares as one string, and ordering by id keeps
        // insertion order, e.g. "剑影江南|102|剑影江南 第1回|41|0".
        Cursor c = db.rawQuery("SELECT album_name, album_id, name, value, progress FROM play_history ORDER BY id", null);
        while (c.moveToNext()) {
            rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4));
        }
        c.close();
        db.close();
        return rows;
    }

    private static RecentActivity open() {
        return Robolectric.buildActivity(RecentActivity.class).setup().get();
    }

    @Test
    public void listsHistoryResumesAndClears() {
        RecentActivity empty = open();
        ListView list = (ListView) empty.findViewById(R.id.history_listview_history);
        assertEquals(Arrays.asList(str(R.string.recent_list_empty)), items(list));
        empty.findViewById(R.id.action_clear).performClick();
        assertEquals(str(R.string.recent_list_empty), ShadowToast.getTextOfLatestToast());

        RecentActivity.update(played("江湖夜雨十年灯", "101", "江湖夜雨 第5集", "5", "30"));
        RecentActivity.update(played("剑影江南", "102", "剑影江南 第2回", "42", "0"));
        // update only changes the in-memory list; updateDatabase writes it to history.db and
        // getHistory reloads it, so the screen opened next sees both plays.
        RecentActivity.updateDatabase(app);
        RecentActivity.getHistory(app);

        RecentActivity a = open();
        list = (ListView) a.findViewById(R.id.history_listview_history);
        // Each entry contributes three texts in play order: the album name, the programme name and
        // the progress line, so progress "30" shows as "已播放30%".
        assertEquals(Arrays.asList("江湖夜雨十年灯", "江湖夜雨 第5集", "已播放30%", "剑影江南", "剑影江南 第2回", "已播放0%"),
                texts(list));
        // Tapping the first row must open its album page and start the player at file id 5 from
        // position 30.
        list.performItemClick(list.getChildAt(0), 0, 0);
        SearchTest.opensAndResumes(a, "江湖夜雨十年灯", "5", 30);

        a.findViewById(R.id.action_clear).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.dialog_title_clear_history), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The clear runs from the dialog's positive button, so the looper is drained before the
        // list and the table are checked; the emptied list shows history_empty, not the
        // recent_list_empty text it showed at the start.
        idle();
        assertEquals(Arrays.asList(str(R.string.history_empty)), items(list));
        assertEquals(0, rows().size());
    }

    @Test
    public void keepsOneRowPerAlbumAndUpdatesIt() {
        RecentActivity.update(played("江湖夜雨十年灯", "101", "江湖夜雨 第5集", "5", "30"));
        RecentActivity.updateDatabase(app);
        RecentActivity.update(played("江湖夜雨十年灯", "101", "江湖夜雨 第6集", "6", "12"));
        // Only one row per album remains: the second save replaces file 5 and progress 30 with
        // file 6 and 12 instead of adding a row, and the repeated updateDatabase below adds no
        // duplicates.
        RecentActivity.update(played("剑影江南", "102", "剑影江南 第1回", "41", null));
        RecentActivity.updateDatabase(app);
        RecentActivity.updateDatabase(app);
        assertEquals(Arrays.asList("江湖夜雨十年灯|101|江湖夜雨 第6集|6|12", "剑影江南|102|剑影江南 第1回|41|0"), rows());
    }
}
