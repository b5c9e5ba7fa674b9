/*
 * Implements a sleep timer: shutdown schedules a one-shot wall-clock alarm that later delivers
 * this receiver, which resets the saved timer values to -1 and pauses playback through
 * PlayService. cancelShutdown builds an equal pending intent, with request code 0 and this class
 * as target, so the alarm manager matches and drops the alarm; calling shutdown again likewise
 * replaces the earlier alarm.
 */
package com.ixretec.android.nvlisten.broadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixretec.android.nvlisten.fragment.MineFragment;
import com.ixretec.android.nvlisten.service.PlayService;

public class ShutdownBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 marks both saved values as meaning no timer is running.
        MineFragment.saveShutdown(context, -1L);
        MineFragment.saveCurrentTime(context, -1L);
        PlayService.operatePlayer(context, PlayService.Operation.ACTION_OPERATION_PAUSE.getAction());
    }

    public static void shutdown(Context context, long delayTime) {
        AlarmManager alarmMgr
                = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent shutdown = new Intent(context.getApplicationContext(), ShutdownBroadcast.class);
        PendingIntent pendingShutdown
                = PendingIntent.getBroadcast(context.getApplicationContext(), 0, shutdown, 0);
        // RTC fires at now plus delayTime milliseconds, so 1800000 gives thirty minutes; it does
        // not wake a sleeping device.
        alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + delayTime, pendingShutdown);
    }

    public static void cancelShutdown(Context context) {
        AlarmManager alarmMgr
                = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent shutdown = new Intent(context.getApplicationContext(), ShutdownBroadcast.class);
        PendingIntent pendingShutdown
                = PendingIntent.getBroadcast(context.getApplicationContext(), 0, shutdown, 0);
        alarmMgr.cancel(pendingShutdown);
    }
}
