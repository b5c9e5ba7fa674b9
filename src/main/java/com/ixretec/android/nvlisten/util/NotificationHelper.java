/*
 * Builds and posts the app's ongoing status notifications, using notification channels on Android
 * O and later and a minimum-priority builder on older releases. A static table holds one row per
 * channel (id, display name, description), and the public CHANNEL_* constants pick a row. Row
 * numbers at or above the table size wrap by modulo. Every getNotificationBuilder overload goes
 * through getNotificationBuilderInternal, which on O first creates or reuses the channel and then
 * sets the launcher icon, the app-name title and the ongoing flags. Callers then add content text,
 * a click intent, a RemoteViews layout or vibration, and hand the builder to notify.
 */
package com.ixretec.android.nvlisten.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.widget.RemoteViews;

import com.ixretec.android.nvlisten.R;

public class NotificationHelper {

    /**
     * Row indexes into the channels table, so their values must stay in step with the row order
     * there.
     */
    public final static int CHANNEL_DEFAULT = 0;
    public final static int CHANNEL_MUSIC = 1;
    public final static int CHANNEL_COUNTDOWN = 2;
    public final static int CHANNEL_DOWNLOAD = 3;
    /**
     * Column indexes within one channels row.
     */
    private final static int CHANNEL_ID = 0;
    private final static int CHANNEL_NAME = 1;
    private final static int CHANNEL_DESCRIPTION = 2;
    /**
     * Each row is {channel id, user-visible name, description}; the id is what the system stores,
     * so changing it creates a new channel instead of updating the old one.
     */
    private static String[][] channels = {
            { "com.ixretec.android.nvlisten.default", "默认", "默认通知" },
            { "com.ixretec.android.nvlisten.music", "音乐", "音频播放通知" },
            { "com.ixretec.android.nvlisten.countdown", "倒计时", "倒计时通知" },
            { "com.ixretec.android.nvlisten.download", "下载", "下载通知" } };

    /**
     * 获取NotificationManager通知管理器
     * @param context
     * @return NotificationManager通知管理器
     */
    public static NotificationManager getNotificationManager(Context context) {
        if (context != null) {
            // Returns null for a null context, and every caller here treats null as "do nothing".
            return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return null;
    }

    /**
     * 发送通知
     * @param context
     * @param what
     * @param builder
     */
    public static void notify(Context context, int what, Notification.Builder builder) {
        NotificationManager manager = getNotificationManager(context);
        if (manager == null) {
            return;
        }
        // The what value is the notification id: posting again with the same id replaces the shown
        // notification, and cancelling it needs the same id.
        manager.notify(what, builder.build());
    }

    /**
     * 创建通知通道
     * @param context
     * @param index 通道号，值参照NotificationHelper.CHANNEL_*常量
     * @param vibrate 震动
     * @return 返回通知通道
     */
    public static NotificationChannel createNotificationChannel(Context context, int index, long[] vibrate) {
        // Below O there are no channels, so the method returns null without side effects.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Example: index 5 with four rows becomes 5 % 4 = 1, the music channel.
            if (index >= channels.length) {
                index = index % channels.length;
            }
            NotificationManager manager = getNotificationManager(context);
            if (manager == null) {
                return null;
            }
            // An existing channel is returned unchanged, so its importance and vibration stay as
            // first created even if a later call passes a different vibrate pattern.
            NotificationChannel channel = manager.getNotificationChannel(channels[index][CHANNEL_ID]);
            if (channel != null) {
                return channel;
            }
            // Every channel is created silent, and at minimum importance, which suits ongoing
            // status notifications, unless given a vibrate pattern: a channel vibrates only from
            // default importance up.
            channel = new NotificationChannel(channels[index][CHANNEL_ID],
                    channels[index][CHANNEL_NAME],
                    vibrate == null ? NotificationManager.IMPORTANCE_MIN : NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channels[index][CHANNEL_DESCRIPTION]);
            channel.setSound(null, null);
            channel.setVibrationPattern(vibrate);
            manager.createNotificationChannel(channel);
            return channel;
        }
        return null;
    }

    /**
     * 打开通知通道设置页面
     * @param context
     * @param index
     */
    public static void openChannelSetting(Context context, int index) {
        // Same modulo wrap as createNotificationChannel, so both methods map a given index to the
        // same channel id.
        if (index >= channels.length) {
            index = index % channels.length;
        }
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, channels[index][CHANNEL_ID]);
        // Starts the screen only when some activity resolves the intent, so a device without this
        // settings page does nothing instead of throwing.
        if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * 获取通知的建造者，但不添加通知内容，更不会发送通知
     *
     * @param context
     * @param index 通道号，值参照NotificationHelper.CHANNEL_*常量
     * @return 返回通知建造者
     */
    public static Notification.Builder getNotificationBuilder(Context context, int index) {
        return getNotificationBuilderInternal(context, index, null);
    }

    public static Notification.Builder getNotificationBuilder(Context context, int index,
                                                              RemoteViews remoteViews,
                                                              PendingIntent intent, String text) {
        // Gets the click intent and text from the four-argument overload, then adds the custom
        // layout.
        Notification.Builder builder = getNotificationBuilder(context, index, intent, text);
        return setNotificationView(builder, remoteViews);
    }

    public static Notification.Builder getNotificationBuilder(Context context, int index,
                                                              RemoteViews remoteViews,
                                                              PendingIntent intent) {
        Notification.Builder builder = getNotificationBuilderInternal(context, index, null);
        builder = setNotificationView(builder, remoteViews);
        builder.setContentIntent(intent);
        return builder;
    }

    public static Notification.Builder getNotificationBuilder(Context context, int index,
                                                              PendingIntent intent, String text) {
        Notification.Builder builder = getNotificationBuilderInternal(context, index, null);
        builder.setContentIntent(intent);
        builder.setContentText(text);
        return builder;
    }

    /**
     * The only overload that passes vibrate through to channel creation, so on O a newly created
     * channel gets default importance; setVibrate on the builder covers releases before O.
     */
    public static Notification.Builder getNotificationBuilder(Context context, int index,
                                                              RemoteViews remoteViews,
                                                              PendingIntent intent,
                                                              String text, long[] vibrate) {
        Notification.Builder builder = getNotificationBuilderInternal(context, index, vibrate);
        builder = setNotificationView(builder, remoteViews);
        builder.setContentIntent(intent);
        builder.setContentText(text);
        builder.setVibrate(vibrate);
        return builder;
    }

    private static Notification.Builder getNotificationBuilderInternal(Context context, int index, long[] vibrate) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = newBuilderInMaxVersion(context, index, vibrate);
        } else {
            builder = newBuilderInMinVersion(context);
        }
        builder.setSmallIcon(R.drawable.ic_launcher);
        // The launcher drawable is cast to BitmapDrawable to obtain the Bitmap that setLargeIcon
        // takes.
        builder.setLargeIcon(((BitmapDrawable)ToolUtil.getDrawable(context, R.drawable.ic_launcher)).getBitmap());
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setAutoCancel(false);
        // Ongoing and not auto-cancelled, so the user cannot swipe or tap it away; it stays until
        // cancelled by id through the NotificationManager.
        builder.setOngoing(true);
        return builder;
    }

    @SuppressWarnings("deprecation")
    private static Notification.Builder newBuilderInMinVersion(Context context) {
        // Uses the application context so the builder holds no reference to an activity.
        return new Notification.Builder(context.getApplicationContext())
                .setPriority(Notification.PRIORITY_MIN);
    }

    private static Notification.Builder newBuilderInMaxVersion(Context context, int index, long[] vibrate) {
        // The channel must exist before a builder names its id. The index is wrapped again here
        // because the wrap inside createNotificationChannel changes only its own copy.
        createNotificationChannel(context, index, vibrate);
        if (index >= channels.length) {
            index = index % channels.length;
        }
        return new Notification.Builder(context.getApplicationContext(), channels[index][CHANNEL_ID]);
    }

    /**
     * 设置内容视图
     *
     * @param builder
     * @param remoteViews
     */
    private static Notification.Builder setNotificationView(Notification.Builder builder, RemoteViews remoteViews) {
        // setCustomContentView exists from N onward; older releases fall back to the deprecated
        // setContent, and both attach the same RemoteViews.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return setCustomContent(builder, remoteViews);
        } else {
            return setContent(builder, remoteViews);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private static Notification.Builder setCustomContent(Notification.Builder builder, RemoteViews remoteViews) {
        return builder.setCustomContentView(remoteViews);
    }

    @SuppressWarnings("deprecation")
    private static Notification.Builder setContent(Notification.Builder builder, RemoteViews remoteViews) {
        return builder.setContent(remoteViews);
    }

}
