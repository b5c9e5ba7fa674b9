/*
 * Runs a search screen where the user types a keyword, sees a history view while the field is
 * empty and a result view after searching, and hands the keyword back to the caller. Callers start
 * it with the static newIntent and a type, and read the answer with getKeyword from the RESULT_OK
 * intent. Only a non-empty type keeps history: it opens the private search.db, loads that type's
 * past keywords into the static historys list and lets later searches be stored. Typing enter and
 * the search button both lead into search, which updates the bar, stores the keyword, notifies the
 * static KeywordListener and swaps in the result fragment.
 */
package com.ixretec.android.nvlisten.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.ixretec.android.nvlisten.R;
import com.ixretec.android.nvlisten.fragment.SearchFragment;
import com.ixretec.android.nvlisten.fragment.SearchResultFragment;
import com.ixretec.android.nvlisten.util.ToolUtil;

import java.util.ArrayList;

public class SearchActivity extends BasePlayerActivity implements View.OnClickListener {

    /**
     * Callback told of each keyword that search accepts, just before the result fragment is shown.
     */
    public interface KeywordListener {
        void onKeywordChanged(String keyword);
    }

    /**
     * Type value a caller may pass to newIntent; any non-empty type turns on stored history.
     */
    public static final String TYPE_LISTEN = "listen";

    private static final String KEY_EXTRA_KEYWORD = "keyword";
    private static final String KEY_EXTRA_TYPE = "type";
    private static final String KEY_SEARCH = "search";
    private static final String KEY_TYPE = "type";
    private static final String DATABASE_NAME = "search.db";
    private static final String TABLE_NAME = "search_history";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_KEYWORD = "keyword";

    private EditText search;
    private ImageButton cancel;
    private ImageButton searchButton;
    private View searchDelete;
    private View searchArea;
    private String type;
    private SQLiteDatabase database;

    /**
     * Keywords shown as history, shared statically; null means nothing was loaded, either because
     * the type is empty or because no row matched it.
     */
    static public ArrayList<String> historys = new ArrayList<>();
    /**
     * Held statically, so it stays set after this activity ends until setKeywordListener replaces
     * it; search calls it only when it is non-null.
     */
    private static KeywordListener mKeywordListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_search);
        getSupportActionBar().hide();
        // initial must run first: it finds the views the restore below writes into, and it resets
        // type and historys.
        initial();
        if (savedInstanceState != null) {
            String keyword = savedInstanceState.getString(KEY_SEARCH);
            if (search != null && keyword != null && !keyword.equals("")) {
                search.setText(keyword);
            }
            // A type restored here is replaced just below when the activity has an intent.
            type = savedInstanceState.getString(KEY_TYPE);
        }
        if (getIntent() != null) {
            type = getType(getIntent());
        }
        // getHistory needs the final type, so it runs after both the restore and the intent read;
        // the screen always starts in the history view.
        getHistory();
        showHistory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An empty keyword is not saved, so onCreate has nothing to restore and the field stays
        // empty.
        if (!search.getText().toString().equals("")) {
            outState.putString(KEY_SEARCH, search.getText().toString());
        }
        outState.putString(KEY_TYPE, type);
    }

    @Override
    protected void createOptionMenu(Menu menu) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_button_cancel:
                setResult(Activity.RESULT_CANCELED);
                this.finish();
                break;
            case R.id.search_button_delete:
                // Clearing the text also fires the text watcher, which switches the bar back to
                // the history look and shows history again.
                ToolUtil.showSoftInput(this, search);
                search.setText("");
                break;
            case R.id.search_button_search:
                search(search.getText().toString().trim());
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    private void initial() {
        // Stays null unless getHistory opens the database; while it is null, search stores nothing
        // and deleteHistory reports failure.
        database = null;
        cancel = (ImageButton) findViewById(R.id.search_button_cancel);
        cancel.setOnClickListener(this);
        searchButton = (ImageButton) findViewById(R.id.search_button_search);
        searchButton.setOnClickListener(this);
        searchArea = findViewById(R.id.search_top);
        searchDelete = findViewById(R.id.search_button_delete);
        searchDelete.setOnClickListener(this);
        search = (EditText) findViewById(R.id.search_edittext_search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // An empty field hides the delete button, restores the default icons and black
                // background and brings back the history fragment; any text only shows the delete
                // button, since the result look is set by search.
                if (search.getText().length() == 0) {
                    searchDelete.setVisibility(View.GONE);
                    searchButton.setImageResource(R.mipmap.search);
                    cancel.setImageResource(R.mipmap.return_icon);
                    searchArea.setBackgroundColor(Color.parseColor("#000000"));
                    showHistory();
                } else {
                    searchDelete.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        View.OnKeyListener keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key-down half of enter starts a search, so one press runs one search;
                // returning true consumes the key.
                if (keyCode == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    search(search.getText().toString().trim());
                    return true;
                }
                return false;
            }
        };
        search.setOnKeyListener(keyListener);
        // Defaults for onCreate to overwrite; historys is cleared because it is static and can
        // still hold a list from an earlier instance.
        type = "";
        historys = null;
    }

    public void search(String keyword) {
        ToolUtil.hideSoftInput(this, search);
        // An empty keyword only shows a toast and changes nothing else; this class trims before
        // calling, so "   " also lands here.
        if (keyword.equals("")) {
            Toast.makeText(SearchActivity.this,
                    getString(R.string.search_content_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        // A keyword passed from outside, such as a history entry, is written into the field so it
        // shows what was searched.
        if (!TextUtils.equals(keyword, search.getText())) {
            search.setText(keyword);
        }
        search.setSelection(search.getText().length());
        // Switches the bar to the result look; the text watcher undoes this when the field is
        // emptied.
        cancel.setImageResource(R.mipmap.return_icon_result);
        searchButton.setImageResource(R.mipmap.search_result);
        searchArea.setBackgroundColor(Color.parseColor("#0061bc"));
        if (database != null) {
            try {
                // keyword is UNIQUE in the table, so repeating a keyword makes the insert throw;
                // the catch lets the search go on and the existing row is kept unchanged.
                String query = "INSERT INTO " + TABLE_NAME + " (" + COLUMN_TYPE + ","
                        + COLUMN_KEYWORD + ") VALUES(?,?)";
                database.execSQL(query, new Object[]{type, keyword});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The in-memory list is updated even without a database and skips duplicates; searching
        // "news" twice leaves one "news" entry.
        if (historys == null) {
            historys = new ArrayList<>();
        }
        if (!historys.contains(keyword)) {
            historys.add(keyword);
        }
        // The result is set before the fragment swap, so leaving the screen from now on returns
        // RESULT_OK with this keyword.
        Intent intent = newIntent(keyword);
        if (mKeywordListener != null) {
            mKeywordListener.onKeywordChanged(keyword);
        }
        SearchActivity.this.setResult(Activity.RESULT_OK, intent);
        showResult(keyword);
    }

    /**
     * Also creates the table on first use; historys is left null when the type is empty or no row
     * matches.
     */
    private void getHistory() {
        if (type == null || type.equals("")) {
            historys = null;
            return;
        }
        database = openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY," + COLUMN_TYPE + " TEXT NOT NULL,"
                + COLUMN_KEYWORD + " TEXT UNIQUE)");
        String query = "SELECT " + COLUMN_KEYWORD + " FROM " + TABLE_NAME
                + " WHERE " + COLUMN_TYPE + "=?";
        // Only keywords stored under this type are read: with type "listen" and rows
        // ("listen","a") and ("other","b"), historys becomes ["a"].
        Cursor cursor = database.rawQuery(query, new String[]{type});
        if (cursor == null) {
            historys = null;
            return;
        }
        if (cursor.getCount() < 1) {
            historys = null;
            cursor.close();
            return;
        }
        if (historys == null) {
            historys = new ArrayList<>();
        }
        historys.clear();
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            historys.add(i, cursor.getString(0));
        }
        cursor.close();
    }

    public static Intent newIntent(Context context, String type) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra(KEY_EXTRA_TYPE, type);
        return intent;
    }

    /**
     * A missing extra yields "", which turns history off in getHistory.
     */
    private String getType(Intent intent) {
        if (intent.hasExtra(KEY_EXTRA_TYPE)) {
            return intent.getStringExtra(KEY_EXTRA_TYPE);
        }
        return "";
    }

    private Intent newIntent(String keyword) {
        Intent intent = new Intent();
        intent.putExtra(KEY_EXTRA_KEYWORD, keyword);
        return intent;
    }

    /**
     * Returns "" rather than null when the intent has no keyword extra.
     */
    public static String getKeyword(Intent intent) {
        if (intent.hasExtra(KEY_EXTRA_KEYWORD)) {
            return intent.getStringExtra(KEY_EXTRA_KEYWORD);
        }
        return "";
    }

    public static void setKeywordListener(KeywordListener listener) {
        mKeywordListener = listener;
    }

    @Override
    protected void onDestroy() {
        if (database != null) {
            database.close();
        }
        super.onDestroy();
    }

    /**
     * Each call replaces whatever the container holds with a new history fragment, so repeated
     * calls do not stack fragments.
     */
    private void showHistory() {
        FragmentManager fm = getSupportFragmentManager();
        SearchFragment sf = new SearchFragment();
        fm.beginTransaction().replace(R.id.search_container, sf).commit();
    }

    /**
     * The keyword travels under the "url" argument with an empty "title", the same argument keys
     * the album and category list fragments read.
     */
    private void showResult(String keyword) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment sf = new SearchResultFragment();
        Bundle args = new Bundle();
        args.putString("title", "");
        args.putString("url", keyword);
        sf.setArguments(args);
        fm.beginTransaction().replace(R.id.search_container, sf).commit();
    }

    /**
     * Removes every stored keyword of the current type and empties the in-memory list; without an
     * open database it only shows the failure toast.
     */
    public void deleteHistory() {
        if (database != null) {
            String query = "DELETE FROM " + TABLE_NAME + " WHERE "
                    + COLUMN_TYPE + " = ?";
            database.execSQL(query, new Object[]{type});
            if (historys != null) {
                historys.clear();
            }
            Toast.makeText(this, R.string.search_clear_history_success, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.search_clear_history_fail, Toast.LENGTH_SHORT).show();
        }
    }
}
