package com.ixretec.android.nvlisten;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import com.ixretec.android.nvlisten.activity.CategoryActivity;
import com.ixretec.android.nvlisten.fragment.FileFragment;
import com.ixretec.android.nvlisten.service.PlayService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays the device's part for the player: media info for every data source (60 s long), the
 * service built from the intent the app started and reported as running, the status broadcasts
 * recorded, and the player's static state reset between tests.
 */
public abstract class PlayerTestBase extends AppTestBase {
    protected static final String ALBUM = "江湖夜雨十年灯";
    protected Application app;
    protected final List<String> statuses = new ArrayList<String>();
    protected Intent progress;
    protected ShadowMediaPlayer media;
    protected ServiceController<PlayService> service;
    protected ActivityController<CategoryActivity> albumPage;

    @Before
    public void resetPlayer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> media = shadow);
        IntentFilter filter = new IntentFilter();
        for (PlayService.Status s : PlayService.Status.values()) {
            filter.addAction(s.getAction());
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(PlayService.Status.getInstance(intent.getAction()).name());
                if (intent.hasExtra(PlayService.KEY_DURATION)) {
                    progress = intent;
                }
            }
        }, filter);
    }

    /** Ends the service as the device does once it has stopped itself or been stopped. */
    @After
    public void stopPlayer() {
        if (service != null) {
            service.destroy();
            service = null;
            manager().setServices(new ArrayList<ActivityManager.RunningServiceInfo>());
        }
    }

    private ShadowActivityManager manager() {
        return shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
    }


    /** Reports the activity as the one on top, as ToolUtil.isActivityForeground asks the device. */
    protected void foreground(Activity activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        manager().setTasks(Collections.singletonList(task));
    }

    /** The album page of 江湖夜雨十年灯 (album 101) once its first programme page shows. */
    protected CategoryActivity openAlbum(String fileId, int time) {
        Bundle data = FileFragment.generateExtraData(server.baseUrl() + "files/cover_red.png",
                "一个少年侠客的成长故事", "2024-01-05", "", "林清风", fileId, time, false);
        albumPage = Robolectric.buildActivity(CategoryActivity.class,
                CategoryActivity.newIntent(app, CategoryActivity.ShowType.FILE, ALBUM, "101", data)).setup();
        final CategoryActivity activity = albumPage.get();
        idleUntil(() -> programmes(activity).getAdapter() != null
                && programmes(activity).getAdapter().getCount() > 1);
        return activity;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static ListView programmes(CategoryActivity activity) {
        return (ListView) activity.findViewById(R.id.category_list);
    }

    /** Taps the n-th programme row (0 is the first) and returns the service start it asked for. */
    protected Intent tap(CategoryActivity activity, int n) {
        ListView list = programmes(activity);
        int position = n + list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(app).getNextStartedService();
    }

    /** Runs the service from a start intent, as the device would, until the programme plays. */
    protected PlayService play(Intent start) {
        if (service == null) {
            service = Robolectric.buildService(PlayService.class, start).create();
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, PlayService.class);
            manager().setServices(Collections.singletonList(info));
        } else {
            service.withIntent(start);
        }
        statuses.clear();
        service.startCommand(0, 1);
        idleUntil(() -> statuses.contains("STATUS_PLAY"));
        return service.get();
    }
}
