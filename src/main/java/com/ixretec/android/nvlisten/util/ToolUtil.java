/*
 * Static helpers used across the app's screens for list views, the soft keyboard, the clipboard,
 * permissions, launcher shortcuts, sharing, device and app identity, drawables, audio setup and
 * install intents. Where the platform API differs by release, a public method checks
 * Build.VERSION.SDK_INT and calls a small private wrapper. Each wrapper carries the @RequiresApi
 * or deprecation annotation for its branch, so the public caller needs none. The class holds no
 * state apart from one action-string constant, so the methods can be called in any order.
 */
package com.ixretec.android.nvlisten.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.ixretec.android.nvlisten.R;
import com.ixretec.android.nvlisten.widget.RefreshListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ToolUtil {

    /**
     * Broadcast action read by launchers to add a home-screen shortcut; only createShortcutLower
     * sends it, on releases before O.
     */
    private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    /**
     * Shows one placeholder row and disables the list so the row cannot be tapped.
     */
    public static void initialListView(Context context, ListView listView) {
        String[] data = new String[]{context.getString(R.string.list_view_initial)};
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_expandable_list_item_1, data));
        listView.setEnabled(false);
    }

    public static void connectListView(Context context, ListView listView) {
        String[] data = new String[]{context.getString(R.string.connection_dialog_message)};
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_expandable_list_item_1, data));
        listView.setEnabled(false);
    }

    /**
     * A single status message is shown disabled, while the array overload below enables the list
     * so real rows respond to taps.
     */
    public static void showListView(Context context, ListView listView, String data) {
        String[] ary = new String[]{data};
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_expandable_list_item_1, ary));
        listView.setEnabled(false);
    }

    public static void showListView(Context context, ListView listView, String[] data) {
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_expandable_list_item_1, data));
        listView.setEnabled(true);
    }

    //隐藏软键盘
    public static void hideSoftInput(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard whether it was opened implicitly or explicitly.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    //显示软键盘
    public static void showSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, for example through
        // hideSoftInput.
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    // 文本复制到剪贴板
    public static void copyToClipboard(Context context, String text, String success, String failure) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData cd = ClipData.newPlainText(null, text);
        cm.setPrimaryClip(cd);
        // Reports success when the clipboard holds a clip after the set, and shows the matching
        // caller-supplied toast text.
        if (cm.hasPrimaryClip()) {
            Toast.makeText(context, success, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, failure, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks only when the permission is not yet granted; the answer reaches the activity's
     * onRequestPermissionsResult with the same code.
     */
    public static void getPermission(Activity activity, String permission, int code) {
        if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{ permission }, code);
        }
    }

    public static void getPermission(Activity activity, String[] permissions, int code) {
        // Unlike the single-permission overload, this requests every permission without checking
        // which are already granted.
        ActivityCompat.requestPermissions(activity, permissions, code);
    }

    /**
     * 创建导航快捷图标
     *
     * @param context 上下文
     * @param id 图标唯一标识，必须唯一，否则自带新的图标覆盖旧的
     * @param text 图标长名称
     * @param resid 图标资源id
     * @param intent 行为意图，点击图标的广播接收器
     */
    public static void createShortcut(Context context, String id, String text, int resid, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createShortcutUpper(context, id, text, resid, intent);
        } else {
            createShortcutLower(context, id, text, resid, intent);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createShortcutUpper(Context context, String id, String text, int resid, Intent intent) {
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        // Launchers that cannot pin shortcuts make this return silently, with no fallback to the
        // broadcast path.
        if(!manager.isRequestPinShortcutSupported()){
            return;
        }
        // The id identifies the pinned shortcut, so reusing an id refers to the same shortcut.
        ShortcutInfo info = new ShortcutInfo.Builder(context, id)
                .setShortLabel(text)
                .setIcon(Icon.createWithResource(context, resid))
                .setIntent(intent)
                .build();
        // Wraps the system's result intent in a broadcast PendingIntent (request code 0, no
        // flags), which the system fires once the user accepts the pin.
        IntentSender intentSender = PendingIntent.getBroadcast(context, 0, manager.createShortcutResultIntent(info), 0)
                .getIntentSender();
        manager.requestPinShortcut(info, intentSender);
    }

    private static void createShortcutLower(Context context, String id, String text, int resid, Intent intent) {
        Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, text);
        // Asks the launcher not to add a second icon when one with the same name already exists.
        shortcut.putExtra("duplicate", false);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(context, resid);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        context.sendBroadcast(shortcut);
    }

    public static void showPermissionDialog(Activity activity, String message) {
        if (activity == null) {
            return;
        }
        // A one-button dialog whose only action is to dismiss itself.
        DialogUtil.showDialog(activity
                , activity.getString(R.string.dialog_title_permission), message
                , activity.getString(R.string.dialog_button_know)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * 分享信息
     */
    public static void showShare(Context context, String title, String msg, String url) {
        // A null or empty url falls back to the web_address string resource, which is used both as
        // the title link and as the shared link.
        if (url == null || url.equals("")) {
            url = context.getString(R.string.web_address);
        }

        OnekeyShare oks = new OnekeyShare();

        // title标题，微信、QQ和QQ空间等平台使用
        oks.setTitle(title);
        // titleUrl是标题的网络链接，仅在人人网和QQ空间使用
        oks.setTitleUrl(url);
        // text是分享文本，所有平台都需要这个字段
        oks.setText(msg);
        //分享网络图片
        oks.setImageUrl("http://a3.att.hudong.com/68/61/300000839764127060614318218_950.jpg");
        // url仅在微信（包括好友和朋友圈）中使用
        oks.setUrl(url);
        // comment是我对这条分享的评论，仅在人人网和QQ空间使用
        oks.setComment("不错。不错。非常不错。");
        // site是分享此内容的网站名称，仅在QQ空间使用
        oks.setSite(context.getString(R.string.app_name));
        // siteUrl是分享此内容的网站地址，仅在QQ空间使用
        oks.setSiteUrl(context.getString(R.string.web_address));

        // 启动分享GUI
        oks.show(context);
    }

    /**
     * Compares the fully qualified class name with the top activity of the most recent task only,
     * and returns false for a null context or an empty name.
     */
    public static boolean isActivityForeground(Context context, String activityClassName) {
        if (context == null || TextUtils.isEmpty(activityClassName)) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (list != null && list.size() > 0) {
            ComponentName cpn = list.get(0).topActivity;
            if (activityClassName.equals(cpn.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins each map's values for the given keys with two spaces and then trims. Example: the row
     * {name=A, size=3} with keys [name, size, x] gives "A  3"; missing keys are skipped, and a row
     * with none of them yields "". Returns null for a null or empty list or keys.
     */
    public static String[] getStringArrayFromList(ArrayList<HashMap<String, String>> list, String[] keys) {
        String[] ary = null;
        if (list == null || list.isEmpty()) {
            return ary;
        }
        if (keys == null || keys.length < 1) {
            return ary;
        }
        ary = new String[list.size()];
        // One buffer is reused across rows and cleared after each row is stored.
        StringBuffer sdb = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            for (String key : keys) {
                if (list.get(i).containsKey(key)) {
                    sdb.append("  " + list.get(i).get(key));
                }
            }
            ary[i] = sdb.toString().trim();
            sdb.delete(0, sdb.length());
        }
        return ary;
    }

    /**
     * Single-key form: each element is that key's value, trimmed; returns null for an empty list
     * or empty key.
     */
    public static String[] getStringArrayFromList(ArrayList<HashMap<String, String>> list, String key) {
        String[] ary = null;
        if (list == null || list.isEmpty()) {
            return ary;
        }
        if (TextUtils.isEmpty(key)) {
            return ary;
        }
        ary = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            ary[i] = list.get(i).get(key);
            ary[i] = ary[i].trim();
        }
        return ary;
    }

    @SuppressWarnings("deprecation")
    public static String getDeviceId(Context context) {
        if (context == null) {
            return "";
        }
        String id = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Before O the deprecated getDeviceId is used; from O on, getImei.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                id = getDeviceIdLow(tm);
            } else {
                id = getDeviceIdUpper(tm);
            }
            id = TextUtils.isEmpty(id) ? Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : id;
        } catch (Exception ex) {
            ex.printStackTrace();
            id = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return id;
    }

    @SuppressWarnings("deprecation")
    private static String getDeviceIdLow(TelephonyManager telephonyManager) {
        return telephonyManager.getDeviceId();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static String getDeviceIdUpper(TelephonyManager telephonyManager) {
        return telephonyManager.getImei();
    }

    public static Drawable getDrawable(Context context, int id) {
        // From Lollipop, Context.getDrawable resolves the drawable against the context's theme;
        // before that, the deprecated Resources call is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getDrawableUpper(context, id);
        } else {
            return getDrawableLowwer(context, id);
        }
    }

    @SuppressWarnings("deprecation")
    private static Drawable getDrawableLowwer(Context context, int id) {
        return context.getResources().getDrawable(id);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static Drawable getDrawableUpper(Context context, int id) {
        return context.getDrawable(id);
    }

    /**
     * From O the player is configured through AudioAttributes and streamType is ignored; below O
     * only streamType is applied.
     */
    public static void setAudioStreamType(MediaPlayer player, int streamType, AudioAttributes attributes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setAudioAttributes(player, attributes);
        } else {
            setAudioStreamType(player, streamType);
        }
    }

    @SuppressWarnings("deprecation")
    private static void setAudioStreamType(MediaPlayer player, int streamType) {
        player.setAudioStreamType(streamType);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void setAudioAttributes(MediaPlayer player, AudioAttributes attributes) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        // With null attributes the player is set up as media usage with music content.
        if (attributes == null) {
            attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
        }
        player.setAudioAttributes(attributes);
    }

    // 模拟手机Back键点击
    public static void performClickBack(final Activity activity) {
        // Runs on a new thread because sendKeyDownUpSync waits for the event to be handled and may
        // not be called on the main thread. If injection throws, the activity is finished instead,
        // which also closes it.
        new Thread() {
            @Override
            public void run() {
                try {
                    // 摸拟物理键盘事件
                    Instrumentation inst = new Instrumentation();
                    // 点击返回键
                    inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                } catch (Exception e) {
                    if (activity != null) {
                        activity.finish();
                    }
                }
            }
        }.start();
    }

    /**
     * 兼容两种创建 SoundPool 的方式
     *
     * @param maxStreams  设置音池的最大同时播放数。超过该数量，则先前播放的声音将被停止。
     * @param streamType  播放音频时使用的AudioManager音频流类型
     * @return
     */
    public static SoundPool createSoundPool(int maxStreams, int streamType) {
        // From Lollipop the builder sets only maxStreams; the older constructor also takes
        // streamType and a source quality of 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new SoundPool.Builder().setMaxStreams(maxStreams).build();
        } else {
            return new SoundPool(maxStreams, streamType, 0);
        }
    }

    /**
     * Calls listener.refresh whenever the list is scrolled to its very bottom, for loading the
     * next page.
     */
    public static void setListViewRefresh(final ListView listView, final RefreshListener listener) {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            /**
             * 状态改变的时候调用的方法
             * 三种状态
             *  1、停止滚动SCROLL_STATE_IDLE = 0;
             *  2、滚动开始，并且手指在触摸屏幕的时候SCROLL_STATE_TOUCH_SCROLL = 1;
             *  3、滚动开始，并且手指没有触摸屏幕，由于之前的惯性继续滚动的时SCROLL_STATE_FLING = 2;
             */
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            /**
             * 当listView处于滚动状态的时候会调用的的分发事件。
             * @param view 触发该接口方法的视图
             * @param firstVisibleItem 当前第一个被看到的position
             * @param visibleItemCount 当前可看到item的数量
             * @param totalItemCount 当前总共的item数量
             */
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                //第一个可见的item和可见的item数量之和等于总数，说明到底
                if(firstVisibleItem + visibleItemCount == totalItemCount){
                    //最后一个子视图的底部达到或超过列表的高度，说明已滚动到列表底部
                    View lastView = listView.getChildAt(listView.getChildCount() - 1);
                    // onScroll fires repeatedly while the list sits at the bottom, so refresh can
                    // run several times and the listener must tolerate repeats. An empty list has
                    // 0 + 0 == 0, but getChildAt(-1) is null, so it never refreshes.
                    if(lastView != null && lastView.getBottom() >= listView.getHeight()) {
                        //加载下一页的内容
                        if(listener != null){
                            listener.refresh();
                        }
                    }
                }
            }
        });
    }

    /**
     * 获取应用程序的版本号（整数）
     *
     * @param context
     *            上下文信息
     * @return 返回当前应用程序的版本号；如果产生异常则返回 0 。
     */
    public static int getVersionCode(Context context) {
        // Returns 0 for a null context and when the app's own package cannot be found.
        if (context == null) {
            return 0;
        }
        int versionCode = 0;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionCode = 0;
        }
        return versionCode;
    }

    /**
     * Builds, but does not start, a view intent for an APK, and returns null when the file is null
     * or missing.
     */
    public static Intent getInstallIntent(Context context, File file) {
        if (file == null) {
            return null;
        }
        if (!file.exists()) {
            return null;
        }
        Uri uri;
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From N a content URI is issued through a FileProvider whose authority must equal the
            // package name plus ".fileProvider" as declared in the manifest, along with read
            // access for the installer. setFlags replaces any earlier flags rather than adding to
            // them.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 读取的权限
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
        } else {
            // Before N a plain file URI is used, and FLAG_ACTIVITY_NEW_TASK lets the intent be
            // started from a non-activity context.
            uri = Uri.fromFile(file);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // 设置安卓安装APK的类型
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        return intent;
    }

    /**
     * Scans up to 100 running services and returns true on the first exact class-name match, false
     * otherwise.
     */
    public static Boolean isServiceRunning(Context cxt, String className) {
        ActivityManager manager = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> infoList = manager.getRunningServices(100);
        for (ActivityManager.RunningServiceInfo serviceInfo : infoList) {
            if (className.equals(serviceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
