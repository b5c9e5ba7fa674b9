/*
 * Binds a list of albums to ListView rows and offers a long-press menu to favourite or unfavourite
 * an album and, in history mode, to delete it from history. getView fills the cover, name and
 * author from the shared list, and the ShowType fixed at construction decides both the row text
 * and the menu entries. A long click on a non-header row runs showOperation, whose popup choice
 * calls addFavourite, removeFavourite or removeHistory. Each of these sends the user to login when
 * logged out, otherwise issues a User request and, on code 0, updates or removes the item in the
 * same list and refreshes the view. Any other code shows the returned message as a toast.
 */
package com.ixretec.android.nvlisten.widget;

import android.content.Context;
import android.util.Log;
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
import com.ixretec.android.nvlisten.module.AuthorInfo;
import com.ixretec.android.nvlisten.module.Module;
import com.ixretec.android.nvlisten.module.User;
import com.ixretec.android.nvlisten.module.UserInfo;

import java.util.List;

/**
 * 专辑列表适配器
 */
public class AlbumAdapter extends BaseAdapter implements AdapterView.OnItemLongClickListener {
    /**
     * Chosen once per adapter: HISTORY and FAVOURITE rows show a combined history line instead of
     * name and author, only HISTORY adds the delete-history menu entry, and in FAVOURITE an
     * unfavourited album is dropped from the list.
     */
    public enum ShowType {
        NORMAL,
        HISTORY,
        FAVOURITE
    }

    /**
     * View ids in the order cover image, name text, author text, read by index in getView.
     */
    private int ids[] = {R.id.list_item_img, R.id.list_item_name, R.id.list_item_author};
    /**
     * Held by reference: the callbacks remove items from this same list or change their flags, so
     * the caller's list changes too.
     */
    private List<AlbumInfo> list;
    private Context context;
    private ShowType type = ShowType.NORMAL;
    /**
     * Favourite button whose icon updateFavouriteState swaps; while it is null only the item's
     * flag changes.
     */
    private ImageButton operation;

    public AlbumAdapter(Context context, List<AlbumInfo> list){
        this.context = context;
        this.list = list;
    }
    public AlbumAdapter(Context context, List<AlbumInfo> list, ShowType type){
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
        // The id is just the position, so it shifts when items are removed.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // Reuses the recycled row when the ListView passes one, otherwise inflates a new row
        // without attaching it to the parent.
        View v = (view==null)?(LayoutInflater.from(context).inflate(R.layout.list_album_item, viewGroup, false)):view;

        InternetImageView image = v.findViewById(ids[0]);
        image.setImageURL(list.get(i).getCover());
        TextView textName = v.findViewById(ids[1]);
        // In these modes the author view is not written, and the name view gets the history_item
        // string built from file name, play time and album name.
        if(type==ShowType.HISTORY || type==ShowType.FAVOURITE){
            String aName = context.getString(R.string.history_item,
                    list.get(i).getFileName(), list.get(i).getPlayTime(),
                    list.get(i).getName());
            textName.setText(aName);
        }
        else{
            AuthorInfo authorInfo = list.get(i).getAuthorInfo();
            // A missing author falls back to the unknown string.
            String authorName = authorInfo==null ? context.getString(R.string.unknown) : authorInfo.getName();
            TextView author = v.findViewById(ids[2]);
            author.setText(context.getString(R.string.list_author_info, authorName));
            textName.setText(list.get(i).getName());
        }

        return v;
    }

    private void addFavourite(final int index){
        // When logged out, login opens and no request is sent.
        if(!MineApp.isLogin()) {
            context.startActivity(LoginActivity.newIntent(context));
            return;
        }
        // Each request gets its own User, as a User keeps one listener per method. Uid and token
        // are copied from MineApp on every call.
        User user = new User(context, 0);
        UserInfo userInfo = MineApp.getUserInfo();
        if(userInfo!=null){
            user.setUid(userInfo.getUid());
            user.setAccessToken(userInfo.getAccessToken());
        }
        // The callback finds the row again through this item with indexOf, not through index.
        final AlbumInfo item = list.get(index);
        String id = item.getId();
        // Album favourites pass the album id third, followed by an empty string and 0.
        user.favouriteAdd(context, User.FavouriteType.FAVOURITE, id, "", 0,
                new Module.ResultListener() {
                    @Override
                    public void onFinish(int code, String message) {
                        if(code!=0){
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // indexOf gives the item's position when the callback runs, which may
                        // differ from index if rows were removed meanwhile.
                        updateFavouriteState(list.indexOf(item), true);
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
        final AlbumInfo item = list.get(index);
        String id = item.getId();
        user.favouriteDelete(context, User.FavouriteType.FAVOURITE,
                id, new Module.ResultListener() {
                    @Override
                    public void onFinish(int code, String message) {
                        if(code!=0){
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // In the favourites view an unfavourited album leaves the list; in other
                        // views it stays and only its flag is cleared.
                        if(type==ShowType.FAVOURITE) {
                            list.remove(item);
                            notifyDataSetChanged();
                        }
                        else
                            updateFavouriteState(list.indexOf(item), false);
                        Toast.makeText(context, R.string.favourite_remove_success,
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Sets the flag on the item at index, then, if operation is set, switches its icon and content
     * description to match; for mark true the description offers to unfavourite.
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

    private void showOperation(View v, final int index){
        final OperationPopup popup = new OperationPopup(context, v);
        AlbumInfo info = list.get(index);
        String fStr = context.getString(R.string.list_favourite_album);
        // Read once when the popup opens, so the chosen action follows the state shown in the
        // menu.
        final boolean isFavourite = info.isFavourite();
        Log.i("album list", "popup, isfavourite:"+isFavourite + " " + info);
        if(isFavourite)
            fStr = context.getString(R.string.list_not_favourite_album);
        String[] opStr = {fStr};
        // Menu positions: 0 is the favourite toggle, and 1 exists only in HISTORY mode, where it
        // deletes the history entry.
        if(type == ShowType.HISTORY)
            opStr = new String[]{fStr,
                    context.getString(R.string.list_item_delete_history)};

        popup.setTitle(info.getName());
        popup.setItems(opStr);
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
                        removeHistory(index);
                        break;
                }
                // Closes the popup after any choice, including positions the switch does not
                // handle.
                popup.close();
            }
        });
        popup.show();
    }

    private void removeHistory(final int index){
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
        final AlbumInfo item = list.get(index);
        String id = item.getId();
        // History deletion uses favouriteDelete with the HISTORY type.
        user.favouriteDelete(context, User.FavouriteType.HISTORY,
                id, new Module.ResultListener() {
                    @Override
                    public void onFinish(int code, String message) {
                        if(code!=0){
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Removed by item, not by index, so a removal that shifted the rows
                        // earlier does not delete the wrong album.
                        list.remove(item);
                        notifyDataSetChanged();
                        Toast.makeText(context, R.string.history_remove_success,
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        ListView listView = (ListView) parent;
        // Header rows get no menu, and returning false leaves the long click unconsumed.
        if(position < listView.getHeaderViewsCount()) return false;

        // The list index is the position minus the header count; for example, with one header,
        // position 3 opens the menu for item 2.
        showOperation(view, position - listView.getHeaderViewsCount());

        return true;
    }
}
