/*
 * Shows the per-album play history and keeps it in a SQLite table in history.db. One static list
 * of maps is shared by all instances: getHistory fills it from the table, update merges played
 * items into it by album name, and updateDatabase writes every entry back with an insert or an
 * update keyed by album_name. onCreate loads the list if it is empty and binds it to the list
 * view, and onStart sets up the custom action bar and rebinds. Tapping a row opens
 * CategoryActivity at the stored file and progress. Clearing asks for confirmation, then deletes
 * every row and empties the list.
 */
package com.ixretec.android.nvlisten.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixretec.android.nvlisten.R;
import com.ixretec.android.nvlisten.fragment.FileFragment;
import com.ixretec.android.nvlisten.list.DataItem;
import com.ixretec.android.nvlisten.util.DialogUtil;
import com.ixretec.android.nvlisten.util.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class RecentActivity extends BasePlayerActivity implements AdapterView.OnItemClickListener,View.OnClickListener {

    private ListView history_listview;

    /**
     * Map keys are the table's column names, so one constant serves as both the map key and the
     * SQL column; update only merges correctly when the item's data map uses these same keys.
     */
    public static final String COLUMN_FILE_ID = "value";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_ALBUM_ID = "album_id";
    private static final String COLUMN_ALBUM_NAME = "album_name";
    private static final String COLUMN_FILE_NAME = "name";
    private static final String COLUMN_PROGRESS = "progress";
    private static final String TABLE_NAME = "play_history";
    private static final String DATABASE_NAME = "history.db";

    /**
     * Stays null until getHistory runs, and update and updateDatabase do nothing while it is null.
     * It holds at most one map per album name: rows come in database order, and new albums are
     * appended after them.
     */
    private static ArrayList<HashMap<String, String>> historyData;

    //-------------------------------------------------------------------//
    //-------------------- Override Function(Play) --------------------//
    //-----------------------------------------------------------------//

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent);
        // initial loads and binds the list before onStart rebinds it.
        initial();
    }

    /**
     * Nothing extra is saved, because the history lives in the static list and the database.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActionBar actionBar=getSupportActionBar();
        actionBar.setCustomView(R.layout.recent_actionbar);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setBackgroundDrawable(null);
        findViewById(R.id.action_return).setOnClickListener(this);
        findViewById(R.id.action_clear).setOnClickListener(this);
        // Runs on every start, so entries that update added while the activity was stopped appear
        // when it returns.
        showHistory();
    }

    /**
     * Left empty; clearing is reached through the action bar's clear button or through
     * handleOptionItem.
     */
    @Override
    protected void createOptionMenu(Menu menu) {
    }

    @Override
    protected boolean handleOptionItem(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_clear:
                clear();
                return true;
            default:
                return super.handleOptionItem(item);
        }
    }

    /**
     * An empty or unloaded list only shows a toast. Otherwise a confirmation dialog opens, and its
     * clear button removes the rows from the database before emptying the in-memory list.
     */
    private void clear(){
        if(historyData==null || historyData.isEmpty()){
            Toast.makeText(this,R.string.recent_list_empty,Toast.LENGTH_SHORT).show();
            return;
        }
        DialogUtil.showDialog(this,
                getString(R.string.dialog_title_clear_history),
                getString(R.string.dialog_message_clear_history),
                getString(R.string.dialog_button_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                getString(R.string.dialog_button_clear),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteHistory();
                        // The list is emptied in place because the adapter holds this same list
                        // object.
                        historyData.clear();
                        ToolUtil.showListView(RecentActivity.this,history_listview,getString(R.string.history_empty));
                        dialog.dismiss();
                    }
                }
        );
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the shared list directly, because the adapter is built over that
        // list.
        HashMap<String,String> historyInfo=historyData.get(position);
        // Progress falls back to 0 when it is missing or not numeric: a null or "abc" value makes
        // Integer.valueOf throw, and the catch keeps the 0.
        int progress=0;
        try{
            progress=Integer.valueOf(historyInfo.get(COLUMN_PROGRESS));
        }catch (Exception e){}
        // Only the file id and the progress come from the history entry; the other text arguments
        // are passed empty.
        Bundle bundle= FileFragment.generateExtraData("","","","","",historyInfo.get(COLUMN_FILE_ID),progress,false);
        startActivity(CategoryActivity.newIntent(this, CategoryActivity.ShowType.FILE,historyInfo.get(COLUMN_ALBUM_NAME),historyInfo.get(COLUMN_ALBUM_ID),bundle));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //-------------------------------------------------------------------//
    //----------------------- Public Function     ----------------------//
    //-----------------------------------------------------------------//

    private void initial(){

        MainActivity.operationDialog(this);

        //Views
        history_listview=(ListView)findViewById(R.id.history_listview_history);
        history_listview.setOnItemClickListener(this);

        // Reads from the database only when the list is absent or empty, so a list already filled
        // in this process is reused. An empty list is read again on every create.
        if(historyData==null || historyData.isEmpty())
            getHistory(this);

        showHistory();
    }

    /**
     * Merges one played item into the in-memory history by album name and does not touch the
     * database. An unknown album is appended. For a known album, every key in the new map
     * overwrites the stored value, and keys the new map lacks are kept. For example, a stored
     * {album_name:A, progress:30} merged with {album_name:A, progress:45, name:x} becomes progress
     * 45 with name x. Nothing happens until getHistory has created the list.
     */
    public static void update(DataItem newItem){

        if(historyData==null || newItem==null)
            return;

        HashMap<String,String> newInfo=newItem.getData();
        HashMap<String,String> oldInfo=searchData(newInfo.get(COLUMN_ALBUM_NAME));
        if(oldInfo==null){

            // A copy, so a later merge does not write into the play-list item's own map.
            historyData.add(new HashMap<String,String>(newInfo));

        }else{

            // Only keys present in the new map are written, so older fields survive a partial
            // update.
            Set<String> keySets=newInfo.keySet();
            for (String key : keySets) {
                oldInfo.put(key,newInfo.get(key));
            }
        }
    }

    /**
     * Linear scan that returns the first entry whose album name equals albumName, or null.
     */
    public static HashMap<String,String> searchData(String albumName){
        if(historyData==null || historyData.isEmpty()){
            return null;
        }else{
            for(HashMap<String,String> infoOfFile : historyData) {
                // equals is called on the stored value, so every stored entry needs a non-null
                // album name, while albumName itself may be null.
                if ((infoOfFile.get(COLUMN_ALBUM_NAME)).equals(albumName))
                    return infoOfFile;
            }
        }
        return null;
    }

    /**
     * Persists every in-memory entry. For each one it selects by album_name, then inserts when no
     * row matches or updates the matched row otherwise. Rows are never removed here, and an empty
     * list returns before the database is opened.
     */
    public static void updateDatabase(Context context){

        if(historyData==null || historyData.isEmpty())
            return;
        SQLiteDatabase history_database=context.openOrCreateDatabase(DATABASE_NAME,Context.MODE_PRIVATE,null);
        if(history_database==null)
            return;

        // The three buffers are reused for every entry and emptied at the end of each pass.
        StringBuffer strBufSql=new StringBuffer();
        StringBuffer strBufColum=new StringBuffer();
        StringBuffer strBufParam=new StringBuffer();
        // Sets the column order for the insert; the bind arguments are added in the same order, so
        // both lists must stay aligned.
        String param[]={COLUMN_ALBUM_NAME,COLUMN_ALBUM_ID,COLUMN_FILE_NAME,COLUMN_FILE_ID,COLUMN_PROGRESS};

        for(HashMap<String,String> infoOfFile : historyData) {

            boolean bInsertData = true;
            // values bound to the ? placeholders of the statement
            ArrayList<Object> bindArgs=new ArrayList<>();

            // 检查是否存在该数据项
            strBufSql.append("SELECT album_name FROM play_history WHERE album_name=?");
            // String.valueOf turns a missing album name into the text "null" rather than a null
            // argument.
            Cursor dataCount = history_database.rawQuery(strBufSql.toString(), new String[]{String.valueOf(infoOfFile.get(COLUMN_ALBUM_NAME))});
            if (dataCount != null && dataCount.getCount() >= 1)
                bInsertData = false;
            if (dataCount != null)
                dataCount.close();
            strBufSql.delete(0, strBufSql.length());
            String progress=infoOfFile.get(COLUMN_PROGRESS);
            // A missing progress is written as "0" into the in-memory map itself, not only into
            // the statement.
            if(progress==null)
                infoOfFile.put(COLUMN_PROGRESS,"0");

            if (bInsertData) {

                strBufSql.append("INSERT INTO ");
                strBufSql.append(TABLE_NAME);
                strBufSql.append(" (");
                strBufParam.append("VALUES(");

                // Builds INSERT INTO play_history (album_name,album_id,name,value,progress)
                // VALUES(?,?,?,?,?) with five bind values.
                for(int i=0;i<param.length;i++){
                    String pa=param[i];
                    strBufColum.append(pa+",");
                    strBufParam.append("?,");
                    bindArgs.add(String.valueOf(infoOfFile.get(pa)));
                }
                // The last appended comma in each buffer is replaced by the closing parenthesis.
                strBufColum.setCharAt(strBufColum.length()-1,')');
                strBufParam.setCharAt(strBufParam.length()-1,')');
                strBufSql.append(strBufColum);
                strBufSql.append(" ");
                strBufSql.append(strBufParam);

            } else {

                strBufSql.append("UPDATE ");
                strBufSql.append(TABLE_NAME);
                strBufSql.append(" SET ");

                for(int i=0;i<param.length;i++){
                    String pa=param[i];
                    // album_name is the match key and album_id is left as first inserted, so the
                    // update binds only name, value and progress.
                    if(pa.equals(COLUMN_ALBUM_NAME)||pa.equals(COLUMN_ALBUM_ID))
                        continue;
                    strBufSql.append(pa);
                    strBufSql.append("=?,");
                    bindArgs.add(String.valueOf(infoOfFile.get(pa)));
                }
                // Turns the trailing comma into a space, giving UPDATE play_history SET
                // name=?,value=?,progress=? WHERE album_name=?, with the album name bound last.
                strBufSql.setCharAt(strBufSql.length()-1,' ');
                strBufSql.append("WHERE album_name=?");
                bindArgs.add(String.valueOf(infoOfFile.get(COLUMN_ALBUM_NAME)));
            }

            history_database.execSQL(strBufSql.toString(), bindArgs.toArray());
            strBufSql.delete(0, strBufSql.length());
            strBufParam.delete(0, strBufParam.length());
            strBufColum.delete(0, strBufColum.length());
        }
        history_database.close();
    }

    /**
     * Replaces the shared list with a fresh one read from the database, so any unsaved merges are
     * dropped. It creates the table if it is absent and copies every row into a map keyed by
     * column name, without the id column.
     */
    public static void getHistory(Context context){

        // The list is created before any read, so an empty table still leaves a non-null empty
        // list that update can append to.
        historyData=new ArrayList<>();

        SQLiteDatabase history_database=context.openOrCreateDatabase(DATABASE_NAME,Context.MODE_PRIVATE,null);
        //（判断表不存在,则创建表格）
        String sqlCreateTable="CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                " (id INTEGER PRIMARY KEY," +
                "album_id TEXT NOT NULL," +
                "album_name TEXT UNIQUE," +
                "value TEXT NOT NULL," +
                "name TEXT NOT NULL," +
                "progress INTEGER)";
        // The UNIQUE constraint on album_name backs the one-row-per-album rule that updateDatabase
        // relies on.
        history_database.execSQL(sqlCreateTable);

        //读取数据
        String sql="SELECT *  FROM " + TABLE_NAME ;
        Cursor cursor=history_database.rawQuery(sql,null);
        //判断是否查询成功
        if(cursor==null)
            return;

        if(cursor.getCount()<1) {
            cursor.close();
            history_database.close();
            return;
        }

        for(int i=0;i<cursor.getCount();i++){

            HashMap<String,String> historyInfo=new HashMap<>();
            cursor.moveToPosition(i);
            historyInfo.put(COLUMN_ALBUM_NAME,getColumnData(cursor,COLUMN_ALBUM_NAME));
            historyInfo.put(COLUMN_ALBUM_ID,getColumnData(cursor,COLUMN_ALBUM_ID));
            historyInfo.put(COLUMN_FILE_NAME,getColumnData(cursor,COLUMN_FILE_NAME));
            historyInfo.put(COLUMN_FILE_ID,getColumnData(cursor,COLUMN_FILE_ID));
            // Progress is read as an integer and stored as text, so a NULL column becomes "0".
            historyInfo.put(COLUMN_PROGRESS,""+cursor.getInt(cursor.getColumnIndex(COLUMN_PROGRESS)));
            historyData.add(historyInfo);
        }

        cursor.close();

        history_database.close();

    }

    /**
     * Returns "" when the cursor has no column of that name; otherwise it returns the string
     * value.
     */
    private static String getColumnData(Cursor cursor,String column){

        int index=cursor.getColumnIndex(column);
        if(index==-1)
            return "";
        return cursor.getString(index);
    }

    //-------------------------------------------------------------------//
    //----------------------- Private Function ----------------------//
    //-----------------------------------------------------------------//

    private void showHistory(){

        // An empty or unloaded list shows the empty-list view instead of an adapter.
        if((historyData==null || historyData.isEmpty())){
            ToolUtil.showListView(this,history_listview,getString(R.string.recent_list_empty));
        }else{
            // The adapter wraps the shared list itself, so it reflects whatever the list holds
            // when views are built.
            history_listview.setAdapter(new RecentAdapter(this,historyData));
            history_listview.setEnabled(true);
        }
    }

    private void deleteHistory(){
        SQLiteDatabase history_database=openOrCreateDatabase(DATABASE_NAME,Context.MODE_PRIVATE,null);
        String sqlDeleteTable="DELETE FROM "+TABLE_NAME;
        history_database.execSQL(sqlDeleteTable);
        history_database.close();
    }

    //-------------------------------------------------------------------//
    //----------------------- Inner Class                    ----------------------//
    //-----------------------------------------------------------------//

    private class RecentAdapter extends BaseAdapter{

        private Context context;
        private ArrayList<HashMap<String,String>> list;
        private int layoutRes= R.layout.list_recent_item;
        /**
         * getView fills only entries 1 to 3: the album name, the file name and the progress.
         */
        private int[] viewIds={
                R.id.list_item_img,
                R.id.list_item_name,
                R.id.list_item_program,
                R.id.list_item_progress,
                R.id.list_item_delete
        };

        public RecentAdapter(Context context,ArrayList<HashMap<String,String>> list){
            this.context=context;
            this.list=list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View tempView=convertView;

            // A recycled row view is reused, and a new one is inflated only when none is given.
            if(tempView==null)
               tempView= LayoutInflater.from(context).inflate(layoutRes,parent,false);

            ((TextView)tempView.findViewById(viewIds[1])).setText(list.get(position).get(COLUMN_ALBUM_NAME));
            ((TextView)tempView.findViewById(viewIds[2])).setText(list.get(position).get(COLUMN_FILE_NAME));
            TextView progress=(TextView)tempView.findViewById(viewIds[3]);
            String progress_str=list.get(position).get(COLUMN_PROGRESS);
            // A missing progress is shown as "0" inside the recent_progress format string.
            progress.setText(getString(R.string.recent_progress,(progress_str==null?"0":progress_str)));

            return tempView;
        }

    }

    public static Intent newIntent(Context packageContext){
        return new Intent(packageContext, RecentActivity.class);
    }


    //-------------------------------------------------------------------//
    //-----------------------Listener-----------------//
    //-----------------------------------------------------------------//

    @Override
    public void onClick(View v) {
        // The return button finishes the activity and the clear button asks for confirmation. The
        // click is then passed on to the base class for every id.
        switch (v.getId()){
            case R.id.action_return:
                finish();
                break;
            case R.id.action_clear:
                clear();
                break;
            default:break;
        }
        super.onClick(v);
    }
}
