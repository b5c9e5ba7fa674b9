/*
 * Drives the app's first-launch flow under Robolectric, always entering through the launcher
 * activity and following the activity it starts. One test walks the consent screen through its
 * dialog, a denied storage permission, the help link, cancel and finally OK, then checks that
 * later launches go straight to MainActivity. The other test checks that the installed default
 * uncaught-exception handler finishes a screen that is open.
 */
package com.ixretec.android.nvlisten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.ixretec.android.nvlisten.activity.FirstActivity;
import com.ixretec.android.nvlisten.activity.MainActivity;
import com.ixretec.android.nvlisten.module.CrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest extends AppTestBase {

    /**
     * The launcher must finish at once. startNext then returns the activity it started, which is
     * FirstActivity while the "first" preference is unset and MainActivity once OK has stored it.
     */
    private static Activity launch() {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        return startNext(launcher);
    }

    @Test
    public void firstRunAsksUntilOkThenLaunchesGoStraightToMain() {
        Activity first = launch();
        assertTrue(first instanceof FirstActivity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(first.getString(R.string.dialog_title_open_app), shadowOf(dialog).getTitle());
        // Clicking the dialog's positive button leads to the storage permission request checked
        // next. idle() runs the work that the click posts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
        // Feeds back a denial with the request code the activity itself sent, as the system would.
        // The activity answers with the failure dialog.
        first.onRequestPermissionsResult(shadowOf(first).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(first.getString(R.string.storage_permission_fail),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        first.findViewById(R.id.first_button_permission).performClick();
        Intent page = shadowOf(first).getNextStartedActivity();
        assertEquals(first.getString(R.string.web_permission), page.getDataString());

        // Cancel closes and stores nothing, so the next launch asks again
        first.findViewById(R.id.first_button_cancel).performClick();
        assertTrue(first.isFinishing());
        // A fresh launch proves that cancel stored nothing. The old first activity is still held,
        // so its OK button can be clicked below.
        assertTrue(launch() instanceof FirstActivity);

        first.findViewById(R.id.first_button_ok).performClick();
        // The default of true is read back as false only if OK wrote "first" as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(first).getBoolean("first", true));
        assertTrue(startNext(first) instanceof MainActivity);
        assertTrue(launch() instanceof MainActivity);
    }

    @Test
    public void crashFinishesTheOpenScreens() {
        Activity first = launch();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandler);
        // Calls the handler directly instead of throwing, so the test thread survives to inspect
        // the activity afterwards.
        handler.uncaughtException(Thread.currentThread(), new RuntimeException("test crash"));
        assertTrue(first.isFinishing());
    }
}
