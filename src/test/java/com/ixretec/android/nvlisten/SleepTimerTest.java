/*
 * Tests the sleep timer: a preset or custom time chosen in the timer dialog schedules an alarm and
 * starts a countdown text on the Mine tab. Firing the alarm pauses playback, and closing the timer
 * removes the alarm. countdown() builds the main screen once and keeps it in the main field, so it
 * must run before openTimer. The countdown text is computed from the stored start time and
 * refreshes as tick advances the main looper one second. After the alarm fires or the timer
 * closes, the preference shutdown_time_value holds -1.
 */
package com.ixretec.android.nvlisten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ixretec.android.nvlisten.activity.MainActivity;
import com.ixretec.android.nvlisten.fragment.MineFragment;
import com.ixretec.android.nvlisten.list.AbsList;
import com.ixretec.android.nvlisten.list.PlayList;
import com.ixretec.android.nvlisten.service.PlayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J19: the sleep timer on the Mine tab (MineFragment, ShutdownBroadcast). */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest extends PlayerTestBase {
    private MainActivity main;

    private TextView countdown() {
        // JUnit makes a new instance of the class for each test, so main starts out null and is
        // reused only within a test.
        main = main != null ? main : Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_label_mine).performClick();
        idle();
        return (TextView) main.findViewById(R.id.mine_textview_shutdown);
    }

    private AlertDialog openTimer() {
        main.findViewById(R.id.mine_button_shutdown).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void choose(AlertDialog dialog, int row) {
        ListView list = (ListView) dialog.findViewById(R.id.shutdown_list);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    private static List<Integer> marked(AlertDialog dialog) {
        ListView list = (ListView) dialog.findViewById(R.id.shutdown_list);
        List<Integer> rows = new ArrayList<Integer>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A row counts as marked when its view's tag is the Integer 1; the rows are rebuilt
            // from the adapter, so the tag reflects the adapter's current state.
            if (Integer.valueOf(1).equals(list.getAdapter().getView(i, null, list).getTag())) {
                rows.add(i);
            }
        }
        return rows;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private void tick() {
        // Advances the main looper by one second, enough for one countdown refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void presetTimerCountsDownAndItsAlarmPausesPlayback() {
        // One local file is queued and played, so there is playback for the alarm to pause.
        PlayList.getInstance().add(AbsList.generateLocalData(new File[]{new File(app.getFilesDir(), "a.wav")}));
        PlayService.runService(app, 0, 0);
        play(shadowOf(app).getNextStartedService());
        TextView countdown = countdown();
        assertEquals("", countdown.getText().toString());

        AlertDialog dialog = openTimer();
        ListView list = (ListView) dialog.findViewById(R.id.shutdown_list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.addAll(texts(list.getAdapter().getView(i, null, list)));
        }
        assertEquals(Arrays.asList("10分钟", "20分钟", "30分钟", "60分钟", "90分钟", "自定义"), rows);
        // nothing chosen: open starts no timer
        dialog.findViewById(R.id.shutdown_open).performClick();
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        dialog = openTimer();
        // Row 2 is the 30-minute preset.
        choose(dialog, 2);
        dialog.findViewById(R.id.shutdown_open).performClick();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        long left = alarm.triggerAtTime - System.currentTimeMillis();
        // The alarm lies 30 minutes ahead, less the time since the click: at most 1,800,000 ms and
        // more than 1,740,000.
        assertTrue(left > 29 * 60000 && left <= 30 * 60000);
        // The text is hh:mm:ss, and the 29:5x alternative allows up to ten seconds to pass.
        assertTrue(countdown.getText().toString().matches("00:(30:00|29:5\\d)"));
        // one row marked: the set time's, then the tapped one's, then none after a second tap
        dialog = openTimer();
        assertEquals(Arrays.asList(2), marked(dialog));
        choose(dialog, 0);
        assertEquals(Arrays.asList(0), marked(dialog));
        choose(dialog, 0);
        assertTrue(marked(dialog).isEmpty());

        alarms().fireAlarm(alarm);
        idle();
        assertFalse(media.isReallyPlaying());
        assertTrue(statuses.contains("STATUS_PAUSE"));
        // Firing the alarm stores -1 as the timer value, and the next tick clears the text.
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(app).getLong("shutdown_time_value", 0));
        tick();
        assertEquals("", countdown.getText().toString());
    }

    @Test
    public void customTimerCountdownTextAndClose() {
        TextView countdown = countdown();
        choose(openTimer(), 5);
        AlertDialog custom = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) custom.findViewById(R.id.shutdown_hour)).setValue(1);
        ((NumberPicker) custom.findViewById(R.id.shutdown_minute)).setValue(3);
        custom.findViewById(R.id.shutdown_finish).performClick();
        long left = alarms().peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        assertTrue(left > 74 * 60000 && left <= 75 * 60000);
        assertTrue(countdown.getText().toString().matches("01:(15:00|14:5\\d)"));

        // the text counts down from the stored start: 10 min 30 s into 75 min, then past the end
        MineFragment.saveCurrentTime(app, System.currentTimeMillis() - 630000);
        // A start moved 630 s back leaves 75 × 60 − 630 = 3870 s, shown as 01:04:30, or 01:04:29
        // if a second has passed.
        tick();
        assertTrue(countdown.getText().toString().matches("01:04:(30|29)"));
        MineFragment.saveCurrentTime(app, System.currentTimeMillis() - 76 * 60000);
        // A start 76 minutes back is past the 75-minute length, so the text empties.
        tick();
        assertEquals("", countdown.getText().toString());

        // Closing clears the text and the alarm at once, without waiting for a tick, and stores
        // -1.
        openTimer().findViewById(R.id.shutdown_close).performClick();
        assertEquals("", countdown.getText().toString());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(app).getLong("shutdown_time_value", 0));
    }
}
