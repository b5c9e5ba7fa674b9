/*
 * Home screen. It switches between two bottom tabs by replacing the fragment in main_content, and
 * it sets a custom action bar with recent and search buttons. The play button's icon follows
 * PlayService status broadcasts, from a receiver registered in onStart and unregistered in onStop.
 * initial() starts auto-login, restores the play list and last play position from default
 * preferences, checks for updates, and shows the first tab. The static helpers autoLogin, update
 * and operationDialog are also called from other activities; FavouriteProgramActivity, for
 * example, calls operationDialog. Destroying this activity stops PlayService.
 */
package com.ixretec.android.nvlisten.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ixretec.android.nvlisten.MineApp;
import com.ixretec.android.nvlisten.R;
import com.ixretec.android.nvlisten.fragment.MainFragment;
import com.ixretec.android.nvlisten.fragment.MineFragment;
import com.ixretec.android.nvlisten.list.DataItem;
import com.ixretec.android.nvlisten.list.PlayList;
import com.ixretec.android.nvlisten.module.Listen;
import com.ixretec.android.nvlisten.module.Module;
import com.ixretec.android.nvlisten.module.User;
import com.ixretec.android.nvlisten.service.PlayService;
import com.ixretec.android.nvlisten.service.UpdateService;
import com.ixretec.android.nvlisten.util.DialogUtil;
import com.ixretec.android.nvlisten.util.ToolUtil;

import java.util.HashMap;

/**
 * 电台主界面
 */

public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 初始显示的标签
     */
    private static final int START_LABEL = 0;
    /**
     * Row indexes into label_icon: row 0 holds normal tab icons, row 1 the highlighted ones.
     */
    private static final int NOT_SELECTED = 0;
    private static final int SELECTED = 1;
    /**
     * 搜索界面请求码
     */
    private static final int REQUEST_CODE_SEARCH = 0;
    /**
     * 更新过的版本号
     */
    protected static final String KEY_CURRENT_CODE = "currentCode";
    private static final String KEY_OPERATION_DIALOG = "operationdialog";
    /**
     * 底部菜单栏
     */
    private int[] labels = new int[]{R.id.main_label_main, R.id.main_label_mine};
    /**
     * 底部菜单栏图片
     */
    private int[][] label_icon = new int[][]{{R.mipmap.home, R.mipmap.mine},
            {R.mipmap.home_selected, R.mipmap.mine_selected}};

    /**
     * 各菜单对应的界面
     */
    private String[] fragments = new String[]{MainFragment.class.getName(), MineFragment.class.getName()};

    /**
     * 当前界面
     */
    private int currentLabel;

    private SharedPreferences sp;
    /**
     * 返回键退出时间
     */
    private long exitTime;

    /**
     * 无障碍代理
     */
    private View.AccessibilityDelegate accessibilityDelegate = new
            View.AccessibilityDelegate() {  // 添加Accessibility代理,控制无障碍浏览
                @Override
                public void onInitializeAccessibilityNodeInfo(View host,
                                                              AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    // Each tab is exposed as checkable, and only the selected tab reports itself
                    // as checked, so screen readers announce the selection state.
                    info.setCheckable(true);
                    if (currentLabel == host.getId())
                        info.setChecked(true);
                    else
                        info.setChecked(false);
                }
            };

    private String resumeName;
    /**
     * Playback position read from preferences and passed to PlayService the first time play()
     * starts the service.
     */
    private int resumeProgress;
    /**
     * 播放按钮
     */
    private ImageButton player;

    /**
     * 监听播放状态
     */
    private BroadcastReceiver mMusicReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (player == null)
                return;
            final String action = intent.getAction();
            // Status.getInstance maps the broadcast action to a status. Playing shows the
            // highlighted icon; pause, stop and completion restore the normal icon.
            switch (PlayService.Status.getInstance(action)) {
                case STATUS_PLAY:
                    player.setImageResource(R.mipmap.player_selected);
                    break;
                case STATUS_PAUSE:
                case STATUS_STOP:
                case STATUS_COMPLETE:
                    player.setImageResource(R.mipmap.player);
                    break;
                default:
                    break;
            }
        }
    };


    public static Intent newIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        initial(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // A successful search returns its keyword, which opens CategoryActivity in SEARCH
            // mode.
            if (requestCode == REQUEST_CODE_SEARCH) {
                Intent intent = CategoryActivity.newIntent(this,
                        CategoryActivity.ShowType.SEARCH,
                        getString(R.string.search_result),
                        SearchActivity.getKeyword(data), null);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Paired with the registration in onStart, so icon updates are received only while this
        // screen is visible.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMusicReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // 删除ActionBar标题，加入自定义播放按钮,并去掉ActionBar默认色系
        ActionBar actionBar = getSupportActionBar();  //获取ActionBar
        // The custom action bar view is set on every start, and its buttons are looked up through
        // findViewById once it is attached.
        actionBar.setCustomView(R.layout.main_actionbar);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(null);
        // 加入ActionBar右边布局按钮监听时间自定义实现
        findViewById(R.id.action_recent).setOnClickListener(this);
        findViewById(R.id.action_search).setOnClickListener(this);

        IntentFilter filter = new IntentFilter();
        // The filter covers the action of every PlayService status, and onReceive then sorts them.
        for (PlayService.Status status : PlayService.Status.values())
            filter.addAction(status.getAction());
        LocalBroadcastManager.getInstance(this).registerReceiver(mMusicReceiver, filter);

        // Called after the receiver is registered, so any status broadcast it triggers reaches the
        // receiver and the icon matches the current state.
        PlayService.getStatus(this);
    }

    @Override
    protected void onDestroy() {
        // Closing the home screen also stops the playback service.
        PlayService.stopService(this);

        super.onDestroy();
    }

    @Override
    protected boolean searchOption() {
        startActivityForResult(SearchActivity.newIntent(this, "listen"),
                REQUEST_CODE_SEARCH);
        return true;
    }

    @Override
    protected boolean handleOptionItem(MenuItem item) {
        if (item.getItemId() != R.id.action_recent)
            return super.handleOptionItem(item);
        else {
            startActivity(RecentActivity.newIntent(this));
            return true;
        }
    }

    @Override
    protected void createOptionMenu(Menu menu) {

    }

    /**
     * 根据编号获得对应Fragment
     *
     * @return 当前Fragment
     */
    private Fragment createFragment() {
        // Finds the tab position of currentLabel and creates that fragment by reflection. It
        // returns null for an empty class name, for no match, or if instantiation throws, and
        // showFragment then leaves the current content in place.
        for (int i = 0; i < labels.length; i++) {
            if (currentLabel == labels[i]) {
                String fragmentName = fragments[i];
                if (fragmentName == null || fragmentName.equals("")) {
                    return null;
                } else
                    try {
                        return (Fragment) Class.forName(fragmentName)
                                .newInstance();
                    } catch (Exception e) {
                        return null;
                    }
            }
        }
        return null;
    }

    /**
     * 根据编号显示对应的Fragment
     */
    protected void showFragment() {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = createFragment();
        if (fragment == null) {
            return;
        }
        manager.beginTransaction().replace(R.id.main_content, fragment)
                .commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back exits only if pressed again within 2000 ms. For example, presses at t and
            // t+1500 ms exit; a second press at t+2500 ms shows the toast again and restarts the
            // window.
            if ((System.currentTimeMillis() - exitTime) < 2000) {
                return super.onKeyDown(keyCode, event);
            } else {
                Toast.makeText(this, R.string.exit_application, Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 初始化各个组件
     *
     * @param savedInstanceState 保存的实例
     */
    protected void initial(Bundle savedInstanceState) {
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        autoLogin(this);//自动登录请求

        PlayList play = PlayList.getInstance();//获取播放列表
        play.setStyle(PlayService.getStyle(this));

        //读取上次的播放位置
        int index = sp.getInt("play_index", -1);
        // The index -1 marks that no play position was saved.
        if (index != -1) {

            play.setIndex(index);
            String name = sp.getString("play_name", "");
            if (name != null && !name.equals(""))
                resumeName = name;
            try {
                // The progress is stored as a string. A value that does not parse, such as "abc",
                // resets it to 0.
                resumeProgress = Integer.valueOf(sp.getString("play_progress",
                        "0"));
            } catch (Exception e) {
                resumeProgress = 0;
            }
        }

        play.resumeList(getFilesDir());//恢复播放列表
        update(this, false);//版本更新

        isShowReturn = false;
        RecentActivity.getHistory(this);

        // Starts on the tab at START_LABEL, which is the home tab.
        currentLabel = labels[START_LABEL];

        player = (ImageButton) findViewById(R.id.main_player);  //获取播放按钮
        player.setOnClickListener(this);

        for (int i = 0; i < labels.length; i++) { //设置菜单栏点击事件和跳转事件
            View label = findViewById(labels[i]);
            label.setOnClickListener(this);       //添加点击事件监听
            label.setAccessibilityDelegate(accessibilityDelegate);
        }

        showFragment();
    }

    /**
     * 自动登录
     *
     * @param context 当前上下文
     */
    public static void autoLogin(Context context) {
        // Does nothing if a user is already logged in. Failures are ignored silently, and user
        // info is stored only when the returned user reports a logged-in state.
        if (MineApp.isLogin())
            return;
        final User user = new User(context, 0);
        user.autoLogin(context, new Module.ResultListener() {
            @Override
            public void onFinish(int code, String message) {
                if (code != 0) {
                    return;
                }

                if (user.getUserInfo() != null
                        && user.getUserInfo().isLogin()) {
                    MineApp.setUserInfo(user.getUserInfo());
                    if (MineApp.loginListener != null) {
                        MineApp.loginListener.afterLogin(MineApp.isLogin());
                    }
                }
            }
        });
    }

    /**
     * 版本更新
     *
     * @param context 当前上下文
     * @param isUser  是否手动触发
     */
    public static void update(final Activity context, final boolean isUser) {
        final Listen listen = new Listen(context, 0);
        listen.clientInfo(context, new Module.ResultListener() {
            @Override
            public void onFinish(int code, String message) {
                final HashMap<String, String> data = listen
                        .getClientInfo();
                if (data == null)
                    return;

                int versionNumberNow;//新版本号
                try {
                    // A missing or non-numeric version_num becomes 0, which is never newer than a
                    // positive installed version code, so no prompt appears.
                    versionNumberNow = Integer.valueOf(data.get("version_num"));
                } catch (Exception e) {
                    versionNumberNow = 0;
                }

                int versionNumber = ToolUtil.getVersionCode(context);//当前版本号

                if (versionNumberNow > versionNumber) {//如果新版本比当前版本大则提示更新
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(context);

                    // KEY_CURRENT_CODE holds the version the user chose to skip. Automatic checks
                    // stay silent only for that exact version, while a manual check still shows
                    // the dialog. For example, with "12" skipped, server version 12 stays silent
                    // and 13 prompts.
                    String currentCode = sp.getString(KEY_CURRENT_CODE, "");
                    if (currentCode != null
                            && currentCode.equals(versionNumberNow + "")
                            && !isUser)
                        return;
                    updateDialog(context, data);
                } else if (isUser)
                    Toast.makeText(context, R.string.not_update,
                            Toast.LENGTH_SHORT).show();
            }
        });
        // Feedback for a manual check, shown right after the request is issued.
        if (isUser) {
            Toast.makeText(context, R.string.check_updating, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * 更新版本对话框
     *
     * @param context 当前上下文
     * @param data    版本信息
     */
    private static void updateDialog(final Activity context,
                                     final HashMap<String, String> data) {
        if (context == null)
            return;
        // The response can arrive after the user has left, so the dialog appears only while this
        // activity is in the foreground.
        if (!ToolUtil.isActivityForeground(context,
                context.getClass().getName()))
            return;

        LayoutInflater inflater = context.getLayoutInflater();
        // Inflating against the content view without attaching it gives the dialog view proper
        // layout params.
        View updateView = inflater.inflate(R.layout.update_dialog,
                (ViewGroup) context.findViewById(android.R.id.content), false);
        TextView version = (TextView) updateView
                .findViewById(R.id.dialog_new_version);//获取布局中的元素然后设置数值方便之后显示
        TextView update_log = (TextView) updateView
                .findViewById(R.id.dialog_update_log);
        TextView update_time = (TextView) updateView
                .findViewById(R.id.dialog_update_time);
        version.setText(context.getString(R.string.dialog_new_version)
                + data.get("version_name"));
        update_log.setText(context.getString(R.string.dialog_update_log)
                + data.get("update_log"));
        update_time.setText(data.get("update_time"));

        final Dialog dialog = DialogUtil.showDialog(context,
                context.getString(R.string.update_dialog),
                context.getString(R.string.update_message_dialog), updateView);

        updateView.findViewById(R.id.dialog_button_update).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(context, context.getString(R.string.updating),
                                Toast.LENGTH_SHORT).show();
                        // Starts UpdateService with the download URL from the server data, then
                        // closes the dialog.
                        Intent intent = UpdateService.newIntent(context, data.get("down_url"));
                        context.startService(intent);

                        dialog.dismiss();
                    }
                });
        updateView.findViewById(R.id.dialog_button_notversion)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Records this version as skipped, so later automatic checks ignore it
                        // until a newer version appears.
                        PreferenceManager
                                .getDefaultSharedPreferences(context)
                                .edit()
                                .putString(KEY_CURRENT_CODE,
                                        "" + data.get("version_num"))
                                .commit();

                        dialog.dismiss();
                    }
                });
        updateView.findViewById(R.id.dialog_button_not_update)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Plain dismissal records nothing, so the next automatic check prompts
                        // again.
                        dialog.dismiss();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_recent:  //历史
                startActivity(RecentActivity.newIntent(this));
                break;
            case R.id.action_search:  //查找
                startActivity(SearchActivity.newIntent(this, "listen"));
                break;
            case R.id.main_player:    //播放
                play();
                break;
            default:
                //点击底部导航栏切换界面
                for (int i = 0; i < labels.length; i++) {
                    if (labels[i] == v.getId()) {
                        currentLabel = labels[i];
                        ImageButton btn = (ImageButton) v;
                        btn.setImageResource(label_icon[SELECTED][i]);
                        showFragment();

                        if (i == 0) {
                            getSupportActionBar().show();
                        } else {
                            getSupportActionBar().hide();
                        }
                    } else
                        ((ImageButton) findViewById(labels[i]))
                                .setImageResource(label_icon[NOT_SELECTED][i]);
                }
        }
    }

    /**
     * 播放当前列表
     */
    private void play() {
        PlayList list = PlayList.getInstance();
        // An empty list only shows a toast, and neither the service nor PlayActivity is started.
        if (list.size() <= 0) {
            Toast.makeText(this, R.string.player_list_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // 服务未开始
        if (!ToolUtil.isServiceRunning(this, PlayService.class.getName())) {
            if (list.size() >= 1)
                PlayService.runService(
                        this,
                        list.getIndex() == PlayList.INVALID_INDEX ? 0 : list
                                .getIndex(), resumeProgress);
            resumeProgress = 0;
        } else {
            PlayService.operatePlayer(this,
                    PlayService.Operation.ACTION_OPERATION_PLAY.getAction());
        }

        // The title shown in PlayActivity defaults to a fixed string; otherwise it is the current
        // item's name, with " -- " and the album name when one exists.
        String name = getString(R.string.float_player_name);
        if (list.size() != 0 && list.getIndex() >= 0) {
            DataItem item = list.get(list.getIndex());
            if (item != null && !TextUtils.isEmpty(item.getName())) {
                name = item.getName();
                if (!TextUtils.isEmpty(item.get("album_name")))
                    name += " -- " + item.get("album_name");
            }
        }
        startActivity(PlayActivity.newIntent(this, name, list.getIndex(), resumeProgress));
    }

    /**
     * Only the dialog button's handler stores the acknowledged flag, so the hint reappears on each
     * call until that button has been pressed.
     */
    public static void operationDialog(Activity activity) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean acknowledged = sp.getBoolean(KEY_OPERATION_DIALOG, false);

        if (!acknowledged) {
            DialogUtil.showDialog(activity,
                    activity.getString(R.string.dialog_title_operation),
                    activity.getString(R.string.dialog_message_operation),
                    activity.getString(R.string.dialog_button_know),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sp.edit().putBoolean(KEY_OPERATION_DIALOG, true).commit();
                        }
                    }, false);
        }
    }
}
