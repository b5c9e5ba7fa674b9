/*
 * Tests the version check made when the main screen starts and by hand through
 * MainActivity.update, the update dialog's three buttons, and UpdateService's download and install
 * step. startMain reports the main screen as the top task before building it, and updateDialog
 * waits for a newly shown dialog that has the update button. The download test calls the service's
 * command directly, then steps the main looper one task at a time to collect each notification
 * text. Its last part serves a 204,800-character body through ModuleTest's fixture and counts
 * Download's progress callbacks.
 */
package com.ixretec.android.nvlisten;

import static com.ixretec.android.nvlisten.AccountTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ixretec.android.nvlisten.activity.MainActivity;
import com.ixretec.android.nvlisten.module.Download;
import com.ixretec.android.nvlisten.service.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** J20: the version check at start and by hand, the update dialog and the update service. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppTestBase {

    /** Builds the main screen as the top task, so the answer of its version check may show the dialog. */
    private static MainActivity startMain() {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app(), MainActivity.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Idles until an update dialog other than the given one shows. */
    private static Dialog updateDialog(Dialog old) {
        idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Comparing with the old dialog makes the wait end on a newly shown dialog, and the
            // update button tells it apart from other dialogs.
            return d != null && d != old && d.isShowing() && d.findViewById(R.id.dialog_button_update) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void dialogClosesSkipsAndManualChecks() {
        MainActivity main = startMain();
        Dialog dialog = updateDialog(null);
        List<String> shown = texts(dialog.getWindow().getDecorView());
        assertTrue(shown.contains("最新版本：1.1"));
        assertTrue(shown.contains("更新内容：1. 播放列表更稳定；2. 新增睡眠定时。"));
        dialog.findViewById(R.id.dialog_button_not_update).performClick();
        assertFalse(dialog.isShowing());
        // This button closes the dialog without storing currentCode, so the next check offers the
        // update again.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains("currentCode"));

        MainActivity.update(main, true);
        assertEquals("正在检查更新…", ShadowToast.getTextOfLatestToast());
        Dialog again = updateDialog(dialog);
        again.findViewById(R.id.dialog_button_notversion).performClick();
        assertFalse(again.isShowing());
        // The skip button stores the offered version code "2" as currentCode.
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(main).getString("currentCode", ""));

        // once the installed version is the newest, a manual check says so
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 2;
        MainActivity.update(main, true);
        idleUntil(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        // No new dialog opens: the latest dialog is still the one shown before.
        assertEquals(again, ShadowDialog.getLatestDialog());
    }

    @Test
    public void updateDownloadsWithProgressAndStartsTheInstallScreen() throws Exception {
        MainActivity main = startMain();
        updateDialog(null).findViewById(R.id.dialog_button_update).performClick();
        assertEquals("正在后台下载新版本", ShadowToast.getTextOfLatestToast());
        Intent start = shadowOf(main).getNextStartedService();
        assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
        // called directly, as the controller's startCommand runs the main looper, which could handle
        // a quick download's messages all at once; one task at a time, each notification text is
        // seen before the next replaces it
        Robolectric.buildService(UpdateService.class, start).create().get().onStartCommand(start, 0, 1);
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> seen = new ArrayList<String>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        // The loop sleeps briefly while the looper is idle and the download works, otherwise runs
        // one task. After each step it records any new notification text, until the finished text
        // appears or the 10-second limit fails the test.
        while (!seen.contains("有声节目下载完成，点击安装")) {
            assertTrue("download not finished in time", System.currentTimeMillis() < end);
            if (looper.isIdle()) {
                Thread.sleep(20);
            } else {
                looper.runOneTask();
            }
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                String text = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
                if (!seen.contains(text)) {
                    seen.add(text);
                }
            }
        }
        // The first text recorded must be the download-progress text.
        assertTrue(seen.get(0), seen.get(0).startsWith("有声节目正在下载："));

        File apk = new File(Environment.getExternalStorageDirectory(), "有声节目/cache/update.apk");
        // The saved package must have the same length as the served file
        // stubs/server/files/update.apk.
        assertEquals(new File("stubs/server/files/update.apk").length(), apk.length());
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent uses the app's FileProvider authority, grants read permission on the
        // URI, and needs a new task because it is started from the service's context.
        assertEquals("com.ixretec.android.nvlisten.fileProvider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/update.apk"));
        assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // a larger package reports its progress while it downloads, not only at the end
        ModuleTest.Fixture fixture = new ModuleTest.Fixture();
        // 200 × 1024 NUL characters replaced by 'x' give a 204,800-character body.
        fixture.answer = new String(new char[200 * 1024]).replace('\0', 'x');
        List<Integer> percents = new ArrayList<Integer>();
        Download download = new Download(fixture.url() + "large.apk");
        download.setListener(new Download.DownloadListener() {
            public void onResult(boolean r, String path) {
            }

            public void onProgress(int percent) {
                percents.add(percent);
            }
        });
        download.download("有声节目/cache", "large.apk");
        idleUntil(download::getIsFinished);
        fixture.stop();
        // More than 10 progress calls show that progress is reported during the download, not only
        // at the end.
        assertTrue(percents.toString(), percents.size() > 10);
    }
}
