/*
 * Drives the shared PlayList over a list of three local files, recording every address its
 * callback reports. The checks cover how moves behave under each play style and how removals keep
 * the index in range. Every index the moved helper reads is also checked against the address last
 * reported, which must be the file at that index.
 */
package com.ixretec.android.nvlisten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.preference.PreferenceManager;

import com.ixretec.android.nvlisten.list.AbsList;
import com.ixretec.android.nvlisten.list.PlayList;
import com.ixretec.android.nvlisten.service.PlayService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The rules of PlayList over a local play list (AbsList.generateLocalData, LocalIterator). */
@RunWith(RobolectricTestRunner.class)
public class PlayListTest extends PlayerTestBase {
    private final List<Uri> results = new ArrayList<Uri>();
    private final PlayList list = PlayList.getInstance();
    private File[] files;

    @Before
    public void localList() {
        files = new File[]{new File(app.getFilesDir(), "a.wav"), new File(app.getFilesDir(), "b.wav"),
                new File(app.getFilesDir(), "c.wav")};
        // An empty file array yields an empty list.
        assertTrue(AbsList.generateLocalData(new File[0]).isEmpty());
        list.add(AbsList.generateLocalData(files));
        list.setCallback((item, address) -> results.add(address));
    }

    /** The index after the move, checking that the programme there was reported. */
    private int moved(Runnable move) {
        move.run();
        int index = list.getIndex();
        assertEquals(Uri.fromFile(files[index]), results.get(results.size() - 1));
        return index;
    }

    @Test
    public void orderStopsAtTheEndsAndCyclesWrap() {
        assertEquals("a.wav", list.get(0).getName());
        assertFalse(list.isLast());
        // In the default order style, last at index 0 stays at 0 but still reports the file.
        assertEquals(0, moved(list::last));
        assertEquals(1, moved(list::next));
        assertEquals(2, moved(list::next));
        assertFalse(list.isNext());
        // Likewise, next at the end stays at 2.
        assertEquals(2, moved(list::next));

        // The stored style is read back by PlayService.getStyle: 4 maps to STYLE_CYCLE, under
        // which next from 2 wraps to 0 and last from 0 wraps to 2.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("playstyle", 4).commit();
        list.setStyle(PlayService.getStyle(app));
        assertEquals(PlayList.Style.STYLE_CYCLE, list.getStyle());
        assertEquals(0, moved(list::next));
        assertEquals(2, moved(list::last));
        list.setStyle(PlayList.Style.STYLE_SINGLE_CYCLE);
        // Under STYLE_SINGLE_CYCLE an explicit next still moves on, here wrapping from 2 to 0.
        assertEquals(0, moved(list::next));
        // an unknown stored style plays in order
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("playstyle", 9).commit();
        assertEquals(PlayList.Style.STYLE_ORDER, PlayService.getStyle(app));
    }

    @Test
    public void removalClampsTheIndexAndClearingEmptiesTheList() {
        // Removing the current last row leaves index 2 past the end, so it is clamped to 1, the
        // new last row.
        list.setIndex(2);
        list.remove(2);
        assertEquals(2, list.size());
        assertEquals(1, moved(list::current));
        // An index beyond the list is ignored.
        list.remove(5);
        assertEquals(2, list.size());
        list.removeAll();
        assertEquals(0, list.size());
        assertEquals(AbsList.INVALID_INDEX, list.getIndex());
        // With nothing left, current reports a null address.
        list.current();
        assertNull(results.get(results.size() - 1));
    }
}
