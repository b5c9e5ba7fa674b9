/*
 * Builds the personal page: a login button, short history and favourite album lists fetched from
 * the server, and a sleep timer with a live countdown. Each list is tracked per favourite type
 * through parallel arrays indexed by the type's ordinal, and getList moves its views through
 * loading, content, empty and error states, with hideAllView resetting them first. The timer keeps
 * its length in minutes and its start in milliseconds in default shared preferences; startShutdown
 * writes both and schedules ShutdownBroadcast, and a runnable reposted every second re-renders the
 * remaining time while the fragment is started. Long-pressing a listed album opens a popup that
 * changes favourites or history and then redraws the affected list in place.
 */
package com.ixretec.android.nvlisten.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.ixretec.android.nvlisten.MineApp;
import com.ixretec.android.nvlisten.R;
import com.ixretec.android.nvlisten.activity.AuthorActivity;
import com.ixretec.android.nvlisten.activity.CategoryActivity;
import com.ixretec.android.nvlisten.activity.FavouriteActivity;
import com.ixretec.android.nvlisten.activity.FavouriteProgramActivity;
import com.ixretec.android.nvlisten.activity.LoginActivity;
import com.ixretec.android.nvlisten.activity.MainActivity;
import com.ixretec.android.nvlisten.activity.ProfileActivity;
import com.ixretec.android.nvlisten.activity.RecentActivity;
import com.ixretec.android.nvlisten.broadcast.ShutdownBroadcast;
import com.ixretec.android.nvlisten.module.AlbumInfo;
import com.ixretec.android.nvlisten.module.AuthorInfo;
import com.ixretec.android.nvlisten.module.Listen;
import com.ixretec.android.nvlisten.module.Module;
import com.ixretec.android.nvlisten.module.User;
import com.ixretec.android.nvlisten.module.UserInfo;
import com.ixretec.android.nvlisten.util.DialogUtil;
import com.ixretec.android.nvlisten.util.ToolUtil;
import com.ixretec.android.nvlisten.widget.OperationPopup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class MineFragment extends Fragment implements View.OnClickListener {
    /**
     * Preference key holding the chosen timer length in minutes, or SHUTDOWN_STOP_VALUE when no
     * timer is set.
     */
    private static final String KEY_SHUTDOWN_TIME = "shutdown_time_value";
    /**
     * Preference key holding the wall-clock time in milliseconds when the current timer started;
     * countShutdownTime adds the stored minutes to it to find the end.
     */
    private static final String KEY_SHUTDOWN_START = "shutdown_time_start";
    /**
     * Marker stored under both timer keys when no timer runs; it is also the default getShutdown
     * returns when the key was never written.
     */
    public static final long SHUTDOWN_STOP_VALUE = -1;
    /**
     * Cap on how many albums showListInfo draws per list; the full list stays in the list map.
     */
    private static final int SHOW_COUNT = 10;
    /**
     * Number of favourite-type slots; every per-type array below is this long and is indexed by
     * the type's ordinal.
     */
    private static int COUNT = 2;
    private LinearLayout[] area = new LinearLayout[COUNT];
    private Button login;
    private ImageButton logout;
    private SharedPreferences sp;
    /**
     * Maps a favourite type's ordinal to its fetched albums. An entry is null before the first
     * fetch and after logout, so readers check for null before using it.
     */
    private HashMap<Integer, ArrayList<AlbumInfo>> list = new HashMap<>();
    private View[] connectionArea = new View[COUNT];
    private View[] errorArea = new View[COUNT];
    /**
     * Per-type flag that is true while a list request is in flight; getList returns early when it
     * is set, so repeated calls from onCreate, onStart and the login callback do not stack
     * requests.
     */
    private boolean[] connecting = new boolean[]{false, false};
    private TextView[] errorAlert = new TextView[COUNT];
    private View[] initialView = new View[COUNT];
    private TextView shutdown;
    /**
     * The dialog's working choice in minutes, seeded from the stored timer when the dialog opens
     * and changed by row taps; SHUTDOWN_STOP_VALUE means nothing is chosen.
     */
    private long selectedTime;
    /**
     * The preset value whose row opens the custom picker instead of starting a timer directly.
     */
    private Long SHUTDOWN_CUSTOME_VALUE = 0L;
    /**
     * Reused by addFavourite, removeFavourite and removeHistory, created on first use; getList
     * builds its own instance instead.
     */
    private User user;

    /**
     * Ticks the countdown: each run redraws the remaining time and reposts itself one second later
     * while a timer length is still stored, otherwise it removes any pending post.
     */
    private Runnable shutdownRunnable = new Runnable() {
        @Override
        public void run() {
            shutdown.setText("" + countShutdownTime());
            if (getShutdown() != SHUTDOWN_STOP_VALUE) {
                startShutdownCycle();
            } else {
                stopShutdownCycle();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the getList calls below and before onCreateView, since getShutdown depends
        // on it.
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Runs before onCreateView, so every view slot is still null; getList and hideAllView skip
        // null slots, and if a request starts its connecting flag makes the onStart calls return
        // early until it finishes, by which time the views exist.
        getList(User.FavouriteType.HISTORY);
        getList(User.FavouriteType.FAVOURITE);
    }

    @Override
    public void onStart() {
        super.onStart();
        getList(User.FavouriteType.HISTORY);
        getList(User.FavouriteType.FAVOURITE);
        // Restarts the ticking that onStop stopped. shutdown is assigned in onCreateView, which
        // runs before onStart.
        if (getShutdown() != SHUTDOWN_STOP_VALUE) {
            shutdown.setText("" + countShutdownTime());
            startShutdownCycle();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing the callback keeps the runnable from updating the view while the fragment is
        // stopped. onStart posts it again.
        stopShutdownCycle();
    }

    private void startShutdownCycle() {
        // Posting through the view puts the runnable on the UI thread, so it may touch the text
        // view directly.
        shutdown.postDelayed(shutdownRunnable, 1000);
    }

    private void stopShutdownCycle() {
        // Removes pending posts only; a run already executing may still repost, which is why the
        // runnable itself checks the stored value.
        shutdown.removeCallbacks(shutdownRunnable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, as the fragment's container adds the returned view itself.
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        login = view.findViewById(R.id.mine_button_login);
        logout = view.findViewById(R.id.mine_button_logout);
        login.setOnClickListener(this);
        logout.setOnClickListener(this);
        view.findViewById(R.id.mine_button_recent).setOnClickListener(this);
        shutdown = view.findViewById(R.id.mine_textview_shutdown);
        view.findViewById(R.id.mine_button_shutdown).setOnClickListener(this);
        // Shows the remaining time immediately instead of waiting for the first tick; the ticking
        // itself starts in onStart.
        if (getShutdown() != SHUTDOWN_STOP_VALUE) {
            shutdown.setText(" " + countShutdownTime());
        }
        view.findViewById(R.id.mine_button_program).setOnClickListener(this);
        TextView version = view.findViewById(R.id.mine_button_version);
        // The version row, not the text view holding the version name, receives the click that
        // calls MainActivity.update.
        view.findViewById(R.id.mine_version).setOnClickListener(this);
        version.setText(Listen.getVersionName(getActivity()));
        view.findViewById(R.id.mine_button_permission).setOnClickListener(this);
        // Called before the list views are looked up, so any list refresh it triggers here finds
        // null slots and only fires the request; the result callback arrives later and fills the
        // views assigned below.
        handleAutoLogin();
        initialView[User.FavouriteType.HISTORY.ordinal()] = view.findViewById(R.id.history_initial_message);
        initialView[User.FavouriteType.FAVOURITE.ordinal()] = view.findViewById(R.id.collection_initial_message);
        area[User.FavouriteType.HISTORY.ordinal()] = view.findViewById(R.id.mine_history_list);
        area[User.FavouriteType.FAVOURITE.ordinal()] = view.findViewById(R.id.mine_collection_list);
        connectionArea[User.FavouriteType.HISTORY.ordinal()] = view.findViewById(R.id.history_connect);
        connectionArea[User.FavouriteType.FAVOURITE.ordinal()] = view.findViewById(R.id.collection_connect);
        errorArea[User.FavouriteType.HISTORY.ordinal()] = view.findViewById(R.id.history_error);
        // The retry button inside the error area refetches only its own list, so a failure in one
        // list leaves the other untouched.
        errorArea[User.FavouriteType.HISTORY.ordinal()].findViewById(R.id.history_error_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getList(User.FavouriteType.HISTORY);
            }
        });
        errorArea[User.FavouriteType.FAVOURITE.ordinal()] = view.findViewById(R.id.collection_error);
        errorArea[User.FavouriteType.FAVOURITE.ordinal()].findViewById(R.id.collection_error_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getList(User.FavouriteType.FAVOURITE);
            }
        });
        errorAlert[User.FavouriteType.HISTORY.ordinal()] = view.findViewById(R.id.history_error_message);
        errorAlert[User.FavouriteType.FAVOURITE.ordinal()] = view.findViewById(R.id.collection_error_message);
        view.findViewById(R.id.mine_button_history).setOnClickListener(this);
        view.findViewById(R.id.mine_button_collection).setOnClickListener(this);
        view.findViewById(R.id.mine_button_share).setOnClickListener(this);
        view.findViewById(R.id.mine_button_exception).setOnClickListener(this);
        view.findViewById(R.id.mine_button_show).setOnClickListener(this);
        return view;
    }

    /**
     * Returns the stored timer length in minutes, or SHUTDOWN_STOP_VALUE when none is stored.
     */
    private long getShutdown() {
        return sp.getLong(KEY_SHUTDOWN_TIME, SHUTDOWN_STOP_VALUE);
    }

    /**
     * Formats the remaining timer time as HH:MM:SS, or returns an empty string when no timer is
     * stored, the start is unset or the end has passed.
     */
    private String countShutdownTime() {
        long totalMinute = getShutdown();
        if (totalMinute == SHUTDOWN_STOP_VALUE) {
            return "";
        }
        long startTime = sp.getLong(KEY_SHUTDOWN_START, SHUTDOWN_STOP_VALUE);
        // A start of zero is treated like an unset start, so a missing timestamp never yields a
        // countdown measured from the epoch.
        if (startTime == SHUTDOWN_STOP_VALUE || startTime == 0) {
            return "";
        }
        long current = System.currentTimeMillis();
        // Converts the stored minutes to milliseconds; for 30 minutes started at time S the end is
        // S + 1,800,000.
        long end = startTime + (totalMinute * 60 * 1000);
        if (current >= end) {
            return "";
        }
        // Whole seconds left; the custom picker caps a timer at 23 hours 55 minutes, 86,100
        // seconds, so the int fits.
        int time = (int) ((end - current) / 1000);
        StringBuffer buffer = new StringBuffer();
        // Peels off hours, minutes and seconds with divisors 3600, 60 and 1. For 3725 seconds:
        // 3725 / 3600 = 1 leaves 125, 125 / 60 = 2 leaves 5, then 5, giving 01:02:05 once each
        // part is padded to two digits.
        for (int i = 2; i >= 0; i--) {
            int tmp = (int) (time / Math.pow(60, i));
            if (tmp >= 10) {
                buffer.append(tmp);
            } else {
                buffer.append("0" + tmp);
            }
            buffer.append(":");
            time = (int) (time % Math.pow(60, i));
        }
        // Drops the colon appended after the seconds part.
        buffer.delete(buffer.length() - 1, buffer.length());
        return buffer.toString();
    }

    @Override
    public void onClick(View v) {
        // Dispatches every button registered with this fragment as listener in onCreateView;
        // unknown ids fall through to the empty default.
        switch (v.getId()) {
            case R.id.mine_version: {
                MainActivity.update(getActivity(), true);
                break;
            }
            case R.id.mine_button_shutdown: {
                shutdown();
                break;
            }
            case R.id.mine_button_login: {
                login();
                break;
            }
            case R.id.mine_button_logout: {
                logout();
                break;
            }
            case R.id.mine_button_history: {
                // History and favourites each open the full list screen, while this page shows at
                // most SHOW_COUNT entries.
                getActivity().startActivity(FavouriteActivity.newIntent(getActivity(), User.FavouriteType.HISTORY));
                break;
            }
            case R.id.mine_button_collection: {
                getActivity().startActivity(FavouriteActivity.newIntent(getActivity(), User.FavouriteType.FAVOURITE));
                break;
            }
            case R.id.mine_button_recent: {
                startActivity(RecentActivity.newIntent(getActivity()));
                break;
            }
            case R.id.mine_button_share: {
                // The same share text is passed for both text arguments, together with the web
                // address resource.
                ToolUtil.showShare(getActivity(), getString(R.string.share_text), getString(R.string.share_text),
                        getString(R.string.web_address));
                break;
            }
            case R.id.mine_button_exception: {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.web_exception_address))));
                break;
            }
            case R.id.mine_button_program: {
                startActivity(FavouriteProgramActivity.newIntent(getActivity()));
                break;
            }
            case R.id.mine_button_permission: {
                showPermission(getActivity());
                break;
            }
            case R.id.mine_button_show: {
                startActivity(AuthorActivity.newIntent(getActivity()));
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Opens the timer dialog: one row per preset from two parallel string arrays, values in
     * minutes and display names, with the stored timer's row marked. Rows can be tapped to change
     * selectedTime; the open button starts the choice and the close button cancels any timer.
     */
    private void shutdown() {
        selectedTime = getShutdown();
        String[] times = getResources().getStringArray(R.array.dialog_item_shutdown_value);
        String[] times_name = getResources().getStringArray(R.array.dialog_item_shutdown);
        final ArrayList<HashMap<String, String>> list = new ArrayList<>();
        // The custom entry is marked only for a set time that is none of the presets.
        boolean preset = Arrays.asList(times).contains(String.valueOf(selectedTime));
        // Rows are built in the order of the value array, so row i matches times[i] in the item
        // click handler; both arrays must have the same length.
        for (int i = 0; i < times.length; i++) {
            HashMap<String, String> map = new HashMap<>();
            map.put("time", times_name[i]);
            map.put("value", times[i]);
            // Rows that match neither branch below get no selected key; Boolean.valueOf on a
            // missing value returns false, so they show as unmarked.
            if (selectedTime == SHUTDOWN_STOP_VALUE) {
                map.put("selected", String.valueOf(false));
                list.add(map);
            } else {
                if (Long.valueOf(times[i]) == selectedTime) {
                    map.put("selected", String.valueOf(true));
                } else if (Long.valueOf(times[i]) == SHUTDOWN_CUSTOME_VALUE && !preset) {
                    map.put("selected", String.valueOf(true));
                }
                list.add(map);
            }
        }
        // The throwaway LinearLayout parent lets the root's layout parameters be resolved without
        // attaching the view; the dialog hosts it.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.shutdown_popup, new LinearLayout(getActivity()), false);
        final Dialog dialog = DialogUtil.showDialog(getActivity(), "", "", v);
        // Close cancels the timer outright: both preference keys are reset to the stop marker, the
        // scheduled broadcast is cancelled and the ticking stops.
        v.findViewById(R.id.shutdown_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shutdown.setText("");
                dialog.dismiss();
                saveShutdown(getActivity(), SHUTDOWN_STOP_VALUE);
                saveCurrentTime(getActivity(), SHUTDOWN_STOP_VALUE);
                ShutdownBroadcast.cancelShutdown(getActivity());
                stopShutdownCycle();
            }
        });
        // Starting from the stored choice restarts it from now: with 75 custom minutes stored,
        // pressing open schedules a fresh 75-minute timer.
        v.findViewById(R.id.shutdown_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (selectedTime != SHUTDOWN_STOP_VALUE) {
                    startShutdown(selectedTime);
                }
            }
        });
        ListView listView = v.findViewById(R.id.shutdown_list);
        // Reports each row to accessibility services as a checkable item, reading the tag getView
        // sets: 1 for the marked row, 0 otherwise.
        final View.AccessibilityDelegate delegate = new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setCheckable(true);
                if (Integer.valueOf(host.getTag().toString()) == 1) {
                    info.setChecked(true);
                } else {
                    info.setChecked(false);
                }
            }
        };
        final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return list.size();
            }

            @Override
            public Object getItem(int i) {
                return list.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // Rows are recycled, so both the image and the tag are set on every call to clear
                // state left by a previous position.
                if (view == null) {
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.shutdown_item, viewGroup, false);
                }
                ((TextView) view.findViewById(R.id.shutdown_item_time)).setText(list.get(i).get("time"));
                ImageView imageView = view.findViewById(R.id.shutdown_item_selected);
                if (Boolean.valueOf(list.get(i).get("selected"))) {
                    imageView.setImageResource(R.mipmap.shutdown_selected);
                    view.setTag(1);
                } else {
                    imageView.setImageResource(R.mipmap.shutdown_not_selected);
                    view.setTag(0);
                }
                view.setAccessibilityDelegate(delegate);
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Parses the tapped row's value, in minutes, from the same array the rows were
                // built from.
                long time = Long.valueOf(times[i]);
                // One row is marked at a time: a tap moves the mark. Tapping the entry that is
                // already chosen clears the choice and its mark, so the open button then does
                // nothing.
                for (HashMap<String, String> row : list) {
                    row.put("selected", String.valueOf(false));
                }
                if (time == selectedTime) {
                    selectedTime = SHUTDOWN_STOP_VALUE;
                } else {
                    selectedTime = time;
                    list.get(i).put("selected", String.valueOf(true));
                    // Choosing the custom row closes this dialog and opens the hour and minute
                    // picker; the timer starts only from that picker's finish button.
                    if (selectedTime == SHUTDOWN_CUSTOME_VALUE) {
                        dialog.dismiss();
                        shutdownCustom();
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Shows a picker for hours 0 to 23 and minutes in five-minute steps, then starts a timer of
     * the picked length; cancel closes it without touching the stored timer.
     */
    private void shutdownCustom() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.shutdown_custom, new LinearLayout(getActivity()), false);
        final Dialog dialog = DialogUtil.showDialog(getActivity(), "", "", v);
        v.findViewById(R.id.shutdown_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        final NumberPicker hour = v.findViewById(R.id.shutdown_hour);
        hour.setMaxValue(23);
        hour.setMinValue(0);
        final NumberPicker minute = v.findViewById(R.id.shutdown_minute);
        // Picker values 1 to 11 are displayed and used as 5 to 55 minutes, so the minute part is
        // never zero.
        minute.setMinValue(1);
        minute.setMaxValue(11);
        hour.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                // Labels each hour value with a Chinese hour suffix.
                return i + "小时";
            }
        });
        minute.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return 5 * i + "分钟";
            }
        });
        v.findViewById(R.id.shutdown_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Total minutes are hours times 60 plus the minute step times 5; hour 1 and step 3
                // give 60 + 15 = 75.
                startShutdown(hour.getValue() * 60 + minute.getValue() * 5);
            }
        });
    }

    /**
     * Starts a timer of the given minutes from now: any earlier alarm and ticking are cleared
     * first so only one timer is scheduled, then the length and start are saved before the
     * broadcast is set and the countdown redrawn.
     */
    public void startShutdown(long time) {
        ShutdownBroadcast.cancelShutdown(getActivity());
        stopShutdownCycle();
        saveShutdown(getActivity(), time);
        saveCurrentTime(getActivity(), System.currentTimeMillis());
        // ShutdownBroadcast takes a delay in milliseconds; 75 minutes become 4,500,000.
        ShutdownBroadcast.shutdown(getActivity(), time * 60 * 1000);
        shutdown.setText("" + countShutdownTime());
        startShutdownCycle();
    }

    /**
     * Static and taking a Context, so the timer keys can be written without a fragment instance;
     * commit writes synchronously, so a following read sees the new value.
     */
    public static void saveCurrentTime(Context context, long time) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(KEY_SHUTDOWN_START, time).commit();
    }

    public static void saveShutdown(Context context, long time) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(KEY_SHUTDOWN_TIME, time).commit();
    }

    /**
     * 退出登录
     */
    private void logout() {
        // Confirms before logging out; cancel only dismisses the dialog.
        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_logout),
                getString(R.string.dialog_message_logout),
                getString(R.string.dialog_button_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, getString(R.string.dialog_button_logout),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Logout clears the login flag and the saved password, resets this page to its
                // logged-out state and opens the login screen; with no user info nothing happens.
                UserInfo userInfo = MineApp.getUserInfo();
                if (userInfo != null) {
                    userInfo.setIsLogin(false);
                    UserInfo.forgetPassword(getActivity());
                    updateLoginInfo(false);
                    startActivity(LoginActivity.newIntent(getActivity()));
                }
            }
        });
    }

    /**
     * Empties one list for the logged-out state: its rows are removed, its map entry is set to
     * null and the initial message shown. Unlike hideAllView it expects the views to exist.
     */
    private void resumeFavouriteList(User.FavouriteType favouriteType) {
        area[favouriteType.ordinal()].removeAllViews();
        hideAllView(favouriteType);
        list.put(favouriteType.ordinal(), null);
        initialView[favouriteType.ordinal()].setVisibility(View.VISIBLE);
    }

    /**
     * The same button opens the profile when logged in and the login screen otherwise.
     */
    private void login() {
        if (MineApp.isLogin()) {
            startActivity(ProfileActivity.newIntent(getActivity()));
        } else {
            startActivity(LoginActivity.newIntent(getActivity()));
        }
    }

    private void handleAutoLogin() {
        // Registers this fragment in the app-wide login listener slot so a later login result,
        // including the automatic one, updates this page.
        MineApp.loginListener = new LoginActivity.LoginListener() {
            @Override
            public void afterLogin(boolean success) {
                updateLoginInfo(success);
            }
        };
        if (MineApp.isLogin()) {
            updateLoginInfo(true);
        } else {
            // When not yet logged in the page waits for the automatic login to report back through
            // the listener above.
            MainActivity.autoLogin(getActivity());
        }
    }

    /**
     * Shows the username and the logout button only for a successful login with a non-empty
     * username, otherwise the default login label. Lists are then reloaded or cleared by the login
     * flag, which is checked separately from the success argument.
     */
    private void updateLoginInfo(boolean success) {
        if (success && MineApp.getUserInfo() != null && !TextUtils.isEmpty(MineApp.getUserInfo().getUsername())) {
            if (login != null) {
                login.setText(MineApp.getUserInfo().getUsername());
            }
            if (logout != null) {
                logout.setVisibility(View.VISIBLE);
            }
        } else {
            if (logout != null) {
                logout.setVisibility(View.GONE);
            }
            if (login != null) {
                login.setText(R.string.mine_button_login);
            }
        }
        if (MineApp.isLogin()) {
            getList(User.FavouriteType.HISTORY);
            getList(User.FavouriteType.FAVOURITE);
        } else {
            resumeFavouriteList(User.FavouriteType.HISTORY);
            resumeFavouriteList(User.FavouriteType.FAVOURITE);
        }
    }

    private void showListInfo(final User.FavouriteType type) {
        // Each album row gets an 8-pixel margin on every side.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int padding = 8;
        params.setMargins(padding, padding, padding, padding);
        String unknown = getString(R.string.unknown);
        // Draws at most SHOW_COUNT rows; the list map entry for the type must be non-null here,
        // which every caller ensures first.
        for (int i = 0; i < list.get(type.ordinal()).size() && i < SHOW_COUNT; i++) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.mine_album_item, area[type.ordinal()], false);
            final Button item = v.findViewById(R.id.category_item_name);
            AuthorInfo authorInfo = list.get(type.ordinal()).get(i).getAuthorInfo();
            // The row label shows a placeholder text when the album has no author info, while the
            // click handler below passes an empty name.
            String authorName = authorInfo == null ? unknown : authorInfo.getName();
            item.setText(getString(R.string.album_info,
                    list.get(type.ordinal()).get(i).getName(),
                    authorName));
            // Copied to a final local so the click handlers can look up the same album later.
            final int index = i;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The album is read from the list at click time, so rows must be redrawn
                    // whenever the list changes, as each add or remove callback does.
                    AlbumInfo info = list.get(type.ordinal()).get(index);
                    AuthorInfo authorInfo = info.getAuthorInfo();
                    String authorName = authorInfo == null ? "" : authorInfo.getName();
                    // Packs the album details into the extras the category screen needs to show
                    // the album's files without fetching them again.
                    Bundle extra = FileFragment.generateExtraData(info.getCover(),
                            info.getDescription(), info.getCreateTime(), info.getUpdateTime(),
                            authorName, info.getFileId(), info.getPlayTime(), info.isFavourite());
                    startActivity(CategoryActivity.newIntent(getActivity(), CategoryActivity.ShowType.FILE,
                            info.getName(), info.getId(), extra));
                }
            });
            item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Only history rows get the extra delete-history entry in the popup.
                    showOperation(v, list.get(type.ordinal()).get(index), type == User.FavouriteType.HISTORY);
                    return true;
                }
            });
            area[type.ordinal()].addView(v, params);
        }
    }

    /**
     * Fetches one list from the server and shows it. While a request is in flight only the loading
     * view is visible; the callback then shows the rows, the initial message for an empty result,
     * or the error area. When logged out it just shows the initial message.
     */
    private void getList(final User.FavouriteType type) {
        if (connecting[type.ordinal()]) {
            return;
        }
        hideAllView(type);
        if (MineApp.isLogin()) {
            // A fresh User per request, held in a final local, so the callback reads the albums of
            // this request even when both lists load at once.
            final User user = new User(getActivity(), 0);
            UserInfo userInfo = MineApp.getUserInfo();
            if (userInfo != null) {
                user.setUid(userInfo.getUid());
                user.setAccessToken(userInfo.getAccessToken());
            }
            connecting[type.ordinal()] = true;
            if (connectionArea[type.ordinal()] != null) {
                connectionArea[type.ordinal()].setVisibility(View.VISIBLE);
            }
            user.favouriteList(getActivity(), type, new Module.ResultListener() {
                @Override
                public void onFinish(int code, String message) {
                    hideAllView(type);
                    // The fragment is detached, so no views are updated; the flag is still cleared
                    // so a later getList can run.
                    if (getActivity() == null) {
                        connecting[type.ordinal()] = false;
                        return;
                    }
                    if (code == 0) {
                        // This local shadows the field, hence MineFragment.this.list when storing
                        // it below.
                        ArrayList<AlbumInfo> list = user.getAlbumList();
                        if (list == null || list.isEmpty()) {
                            if (initialView[type.ordinal()] != null) {
                                initialView[type.ordinal()].setVisibility(View.VISIBLE);
                            }
                        } else {
                            MineFragment.this.list.put(type.ordinal(), list);
                            showListInfo(type);
                        }
                    } else {
                        // This fixed server message is treated as an empty list, showing the
                        // initial message rather than an error.
                        if (TextUtils.equals(message, "没有相关专辑！！")) {
                            if (initialView[type.ordinal()] != null) {
                                initialView[type.ordinal()].setVisibility(View.VISIBLE);
                            }
                        } else {
                            showError(type, message);
                        }
                    }
                    connecting[type.ordinal()] = false;
                }
            });
        } else {
            if (initialView[type.ordinal()] != null) {
                initialView[type.ordinal()].setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the error area with the server message inserted into a format string; both views are
     * null-checked as the request may outlive them.
     */
    private void showError(User.FavouriteType type, String message) {
        if (errorArea[type.ordinal()] != null) {
            errorArea[type.ordinal()].setVisibility(View.VISIBLE);
            if (errorAlert[type.ordinal()] != null) {
                errorAlert[type.ordinal()].setText(getString(R.string.main_error_message, message));
            }
        }
    }

    /**
     * Clears one list to a blank state before any of its states is shown, so only one of loading,
     * content, empty or error is visible at a time. Null slots are skipped, which lets it run
     * before onCreateView.
     */
    private void hideAllView(User.FavouriteType type) {
        if (area[type.ordinal()] != null) {
            area[type.ordinal()].removeAllViews();
        }
        if (errorArea[type.ordinal()] != null) {
            errorArea[type.ordinal()].setVisibility(View.GONE);
        }
        if (connectionArea[type.ordinal()] != null) {
            connectionArea[type.ordinal()].setVisibility(View.GONE);
        }
        if (initialView[type.ordinal()] != null) {
            initialView[type.ordinal()].setVisibility(View.GONE);
        }
    }

    /**
     * Static so other screens can open the same permission page with any Context; the address
     * comes from a string resource.
     */
    public static void showPermission(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.web_permission))));
    }

    /**
     * Builds the long-press popup for one album: the first entry toggles favourite and reads add
     * or remove from the album's current flag, and history rows add a second entry that deletes
     * the album from history.
     */
    private void showOperation(View anchor, final AlbumInfo info, boolean history) {
        final OperationPopup popup = new OperationPopup(getActivity(), anchor);
        String[] items;
        String addFavourite = getString(R.string.list_favourite_album);
        // Captured once, so the chosen action follows the label shown even if the flag changes
        // while the popup is open.
        final boolean favourite = info.isFavourite();
        if (favourite) {
            addFavourite = getString(R.string.list_not_favourite_album);
        }
        if (history) {
            items = new String[]{addFavourite, getString(R.string.list_item_delete_history)};
        } else {
            items = new String[]{addFavourite};
        }
        popup.setTitle(info.getName());
        popup.setItems(items);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0: {
                        if (!favourite) {
                            addFavourite(info);
                        } else {
                            removeFavourite(info);
                        }
                        break;
                    }
                    case 1: {
                        removeHistory(info);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                popup.close();
            }
        });
        popup.show();
    }

    /**
     * Adds the album to favourites on the server when logged in, otherwise opens the login screen.
     * On success the album is flagged, appended to the favourite list and that list is redrawn.
     */
    private void addFavourite(final AlbumInfo info) {
        if (!MineApp.isLogin()) {
            startActivity(LoginActivity.newIntent(getActivity()));
        } else {
            // Credentials are copied from the current user info on every call, so the reused
            // instance never keeps a stale token.
            if (user == null) {
                user = new User(getActivity(), 0);
            }
            UserInfo userInfo = MineApp.getUserInfo();
            if (userInfo != null) {
                user.setUid(userInfo.getUid());
                user.setAccessToken(userInfo.getAccessToken());
            }
            String albumId = info.getId();
            // An album-level favourite passes an empty program id and zero play time.
            String programId = "";
            int playTime = 0;
            user.favouriteAdd(getActivity(), User.FavouriteType.FAVOURITE, albumId, programId, playTime,
                    new Module.ResultListener() {
                @Override
                public void onFinish(int code, String message) {
                    // The fragment is detached: no toast, and no views left to redraw.
                    if (getActivity() == null) {
                        return;
                    }
                    if (code == 0) {
                        // Creates the list when the favourite list was never fetched or was
                        // cleared by logout, so the append below has a target.
                        if (list.get(User.FavouriteType.FAVOURITE.ordinal()) == null) {
                            list.put(User.FavouriteType.FAVOURITE.ordinal(), new ArrayList<AlbumInfo>());
                        }
                        info.setFavourite(true);
                        list.get(User.FavouriteType.FAVOURITE.ordinal()).add(info);
                        hideAllView(User.FavouriteType.FAVOURITE);
                        showListInfo(User.FavouriteType.FAVOURITE);
                        Toast.makeText(getActivity(), R.string.favourite_add_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Removes the album from favourites on the server. On success its flag is cleared in the
     * history list too, so a later long press there offers adding it back, and the favourite list
     * is redrawn or shows its initial message when now empty.
     */
    private void removeFavourite(final AlbumInfo info) {
        if (!MineApp.isLogin()) {
            startActivity(LoginActivity.newIntent(getActivity()));
        } else {
            if (user == null) {
                user = new User(getActivity(), 0);
            }
            UserInfo userInfo = MineApp.getUserInfo();
            if (userInfo != null) {
                user.setUid(userInfo.getUid());
                user.setAccessToken(userInfo.getAccessToken());
            }
            String albumId = info.getId();
            user.favouriteDelete(getActivity(), User.FavouriteType.FAVOURITE, albumId,
                    new Module.ResultListener() {
                @Override
                public void onFinish(int code, String message) {
                    // The fragment is detached: no toast, and no views left to redraw.
                    if (getActivity() == null) {
                        return;
                    }
                    if (code == 0) {
                        Toast.makeText(getActivity(), R.string.favourite_remove_success, Toast.LENGTH_SHORT).show();
                        if (list.get(User.FavouriteType.HISTORY.ordinal()) != null) {
                            // Finds the matching entry in the history list by indexOf, since the
                            // history list may hold its own object for the same album.
                            int position = list.get(User.FavouriteType.HISTORY.ordinal()).indexOf(info);
                            if (position != -1) {
                                list.get(User.FavouriteType.HISTORY.ordinal()).get(position).setFavourite(false);
                            }
                        }
                        info.setFavourite(false);
                        // With no favourite list loaded there are no rows to redraw.
                        if (list.get(User.FavouriteType.FAVOURITE.ordinal()) == null) {
                            return;
                        }
                        list.get(User.FavouriteType.FAVOURITE.ordinal()).remove(info);
                        hideAllView(User.FavouriteType.FAVOURITE);
                        if (!list.get(User.FavouriteType.FAVOURITE.ordinal()).isEmpty()) {
                            showListInfo(User.FavouriteType.FAVOURITE);
                        } else {
                            initialView[User.FavouriteType.FAVOURITE.ordinal()].setVisibility(View.VISIBLE);
                        }
                    } else {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Deletes the album from the server history and redraws the history list, or shows its initial
     * message when the last entry is gone; logged-out users are sent to the login screen.
     */
    private void removeHistory(final AlbumInfo info) {
        if (!MineApp.isLogin()) {
            startActivity(LoginActivity.newIntent(getActivity()));
        } else {
            if (user == null) {
                user = new User(getActivity(), 0);
            }
            UserInfo userInfo = MineApp.getUserInfo();
            if (userInfo != null) {
                user.setUid(userInfo.getUid());
                user.setAccessToken(userInfo.getAccessToken());
            }
            String albumId = info.getId();
            user.favouriteDelete(getActivity(), User.FavouriteType.HISTORY, albumId,
                    new Module.ResultListener() {
                @Override
                public void onFinish(int code, String message) {
                    // The fragment is detached: no toast, and no views left to redraw.
                    if (getActivity() == null) {
                        return;
                    }
                    if (code == 0) {
                        Toast.makeText(getActivity(), R.string.history_remove_success, Toast.LENGTH_SHORT).show();
                        // With no history list loaded there are no rows to redraw.
                        if (list.get(User.FavouriteType.HISTORY.ordinal()) == null) {
                            return;
                        }
                        list.get(User.FavouriteType.HISTORY.ordinal()).remove(info);
                        hideAllView(User.FavouriteType.HISTORY);
                        if (!list.get(User.FavouriteType.HISTORY.ordinal()).isEmpty()) {
                            showListInfo(User.FavouriteType.HISTORY);
                        } else {
                            initialView[User.FavouriteType.HISTORY.ordinal()].setVisibility(View.VISIBLE);
                        }
                    } else {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

}
