/*
 * Binds a list of programs to ListView rows and offers a long-press menu to toggle a program's
 * favourite state or show its details. getView fills the cover, the name, and a line with duration
 * and size; in SEARCH and FAVOURITE modes the album name is appended to the title. A long click on
 * a non-header row runs showOperation, whose popup calls addFavourite, removeFavourite or
 * showDetail. The favourite calls require login, send a User request with the PROGRAM type and, on
 * code 0, update the flag or remove the item from the shared list, while any other code shows the
 * returned message as a toast.
 */
package com.ixretec.android.nvlisten.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixretec.android.nvlisten.MineApp;
import com.ixretec.android.nvlisten.R;
import com.ixretec.android.nvlisten.activity.LoginActivity;
import com.ixretec.android.nvlisten.module.AlbumInfo;
import com.ixretec.android.nvlisten.module.FileInfo;
import com.ixretec.android.nvlisten.module.Module;
import com.ixretec.android.nvlisten.module.User;
import com.ixretec.android.nvlisten.module.UserInfo;
import com.ixretec.android.nvlisten.util.DialogUtil;

import java.util.List;

/**
 * 节目列表适配器
 */

public class FileAdapter extends BaseAdapter implements AdapterView.OnItemLongClickListener {
    /**
     * SEARCH and FAVOURITE append the album name to row titles; FAVOURITE also drops a program
     * from the list once it is unfavourited.
     */
    public enum ShowType {
        NORMAL,
        SEARCH,
        FAVOURITE
    }

    /**
     * Row layout inflated by getView; ids index into it as cover image, name, and second line.
     */
    private int res = R.layout.list_file_item;
    private int ids[] = {R.id.list_item_img, R.id.list_item_name, R.id.list_item_author};
    /**
     * Shared with the caller; removeFavourite removes items from it directly.
     */
    private List<FileInfo> list;
    private Context context;
    private ShowType type = ShowType.NORMAL;
    private ImageButton operation;

    public FileAdapter(Context context, List<FileInfo> list){
        this.context = context;
        this.list = list;
    }
    public FileAdapter(Context context, List<FileInfo> list, ShowType type){
        this.context = context;
        this.list = list;
        this.type = type;
    }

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
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // Reuses the recycled row when one is given, otherwise inflates a new one without
        // attaching it.
        View v = (view==null)?(LayoutInflater.from(context)
                .inflate(res, viewGroup, false)):view;

        InternetImageView image = v.findViewById(ids[0]);
        image.setImageURL(list.get(i).getCover());
        TextView textName = v.findViewById(ids[1]);
        String name = list.get(i).getName();
        if(type== ShowType.SEARCH || type==ShowType.FAVOURITE){
            AlbumInfo albumInfo = list.get(i).getAlbumInfo();
            // For example, program "A" in album "B" shows as "A -> B"; with no album, or an album
            // with an empty name, it shows just "A".
            name = albumInfo==null || TextUtils.isEmpty(albumInfo.getName()) ?
                    name :
                    name + " -> " + albumInfo.getName();
        }
        textName.setText(name);
        TextView author = v.findViewById(ids[2]);
        // Duration and size are shown as the raw values from FileInfo after fixed labels.
        author.setText("时常:" + list.get(i).getTime() +
                " 大小:" + list.get(i).getSize());

        return v;
    }

    private void showOperation(View v, final int index){
        final OperationPopup popup = new OperationPopup(context, v);
        FileInfo info = list.get(index);
        final String fStr = context.getString(R.string.list_favourite);
        // Captured when the popup opens, so the menu acts on the state it displayed.
        final boolean isFavourite = info.isFavourite();
        String favStr = isFavourite ?
                context.getString(R.string.list_not_favourite):
                fStr;
        popup.setTitle(info.getName());
        // Position 0 toggles the favourite state and position 1 opens the detail dialog.
        popup.setItems(new String[]{favStr,
                context.getString(R.string.list_item_program_detail)});
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int i, long l) {
                switch (i){
                    case 0:
                        if(!isFavourite)
                            addFavourite(index);
                        else
                            removeFavourite(index);
                        break;
                    case 1:
                        showDetail(index);
                        break;
                }
                popup.close();
            }
        });
        popup.show();
    }

    private void showDetail(int index){
        // The dialog needs an Activity context; with none, nothing is shown.
        if(this.context==null) return;
        if(!(this.context instanceof Activity)) return;
        Activity activity = (Activity) this.context;
        // Six lines: name, album (the unknown string when the album is missing or its name is
        // empty), size, duration, update time and creation time.
        String[] message = {"节目名称：" + list.get(index).getName(),
        "所属专辑：" + (list.get(index).getAlbumInfo()==null
                || TextUtils.isEmpty(list.get(index).getAlbumInfo().getName())?
                this.context.getString(R.string.unknown):
                list.get(index).getAlbumInfo().getName()),
        "文件大小：" + list.get(index).getSize(),
        "播放时常:" + list.get(index).getTime(),
        "更新时间：" + list.get(index).getUpdateTime(),
        "创建时间:" + list.get(index).getCreateTime()};

        DialogUtil.showDialog(activity, this.context.
                getString(R.string.list_item_program_detail), message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The click listener only dismisses the dialog.
                dialog.dismiss();
            }
        });
    }

    private void addFavourite(final int index){
        if(!MineApp.isLogin()) {
            context.startActivity(LoginActivity.newIntent(context));
            return;
        }
        // Each request gets its own User, as a User keeps one listener per method. Uid and token
        // are refreshed from MineApp on each call.
        User user = new User(context, 0);
        UserInfo userInfo = MineApp.getUserInfo();
        if(userInfo!=null){
            user.setUid(userInfo.getUid());
            user.setAccessToken(userInfo.getAccessToken());
        }
        String id = list.get(index).getId();
        // The program id goes fourth, with "0" third, whereas album favourites pass their id
        // third.
        user.favouriteAdd(context, User.FavouriteType.PROGRAM, "0", id, 0,
                new Module.ResultListener() {
                    @Override
                    public void onFinish(int code, String message) {
                        if(code!=0){
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Marks the row at the index the request was made for.
                        updateFavouriteState(index, true);
                        Toast.makeText(context, R.string.favourite_add_success,
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }
    private void removeFavourite(final int index){
        if(!MineApp.isLogin()) {
            context.startActivity(LoginActivity.newIntent(context));
            return;
        }
        User user = new User(context, 0);
        UserInfo userInfo = MineApp.getUserInfo();
        if(userInfo!=null){
            user.setUid(userInfo.getUid());
            user.setAccessToken(userInfo.getAccessToken());
        }
        // The row is kept by its item: an earlier callback may have moved it by then.
        final FileInfo item = list.get(index);
        String id = item.getId();
        user.favouriteDelete(context, User.FavouriteType.PROGRAM,
                id, new Module.ResultListener() {
                    @Override
                    public void onFinish(int code, String message) {
                        if(code!=0){
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // In the favourites view the program is removed by item; elsewhere only
                        // its flag is cleared, at the original index.
                        if(type==ShowType.FAVOURITE) {
                            list.remove(item);
                            notifyDataSetChanged();
                        }
                        else
                            updateFavouriteState(index, false);
                        Toast.makeText(context, R.string.favourite_remove_success,
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Sets the item's flag; if operation is set, its icon and content description follow mark.
     */
    public void updateFavouriteState(int index, boolean mark){
        list.get(index).setFavourite(mark);
        if(operation==null) return;
        if(mark){
            operation.setImageResource(R.drawable.favouriteselected);
            operation.setContentDescription(context.
                    getString(R.string.list_not_favourite));
        }
        else{
            operation.setImageResource(R.drawable.favourite);
            operation.setContentDescription(context.
                    getString(R.string.list_favourite));
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                               int position, long id) {
        ListView listView = (ListView) parent;
        // Header rows get no menu, and the long click is not consumed.
        if(position < listView.getHeaderViewsCount()) return false;

        // Subtracts the header count to get the list index; for example, with two headers,
        // position 5 gives item 3.
        showOperation(view, position - listView.getHeaderViewsCount());

        return true;
    }
}
