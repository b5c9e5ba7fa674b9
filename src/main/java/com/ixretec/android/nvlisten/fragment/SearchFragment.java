/*
 * Shows the search history kept in `SearchActivity.historys` as a numbered grid. Tapping an entry
 * asks the host activity to search it, and the delete button hides the history area and asks the
 * activity to delete it. Both actions do nothing unless the host is a `SearchActivity`. The
 * history is read once, when the view is created.
 */
package com.ixretec.android.nvlisten.fragment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixretec.android.nvlisten.R;
import com.ixretec.android.nvlisten.activity.SearchActivity;

public class SearchFragment extends Fragment implements OnClickListener {


  //历史搜索框
  private LinearLayout history_field;
  //历史搜索列表
  private GridView history_listview;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_search, container, false);
    v.findViewById(R.id.search_button_delete).setOnClickListener(this);
    history_field = (LinearLayout) v.findViewById(R.id.search_history);
    history_listview = (GridView) v.findViewById(R.id.search_listview_history);
    history_listview.setOnItemClickListener(new OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FragmentActivity activity = getActivity();
        // The grid rows follow the order of `historys`, so the clicked position indexes it
        // directly.
        if (activity != null && activity instanceof SearchActivity)
          ((SearchActivity) activity).search(SearchActivity.historys.get(position));
      }
    });
    showHistory();
    return v;
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.search_button_delete) {
      FragmentActivity activity = getActivity();
      if (activity != null && activity instanceof SearchActivity) {
        // Hides the area before the activity clears the history; the grid's adapter is left as it
        // was.
        history_field.setVisibility(View.GONE);
        ((SearchActivity) activity).deleteHistory();
      }
    }
  }

  private void showHistory() {
    // With no history, the area keeps whatever visibility the layout gives it.
    if (SearchActivity.historys != null && !SearchActivity.historys.isEmpty()) {
      history_field.setVisibility(View.VISIBLE);
      String[] data = new String[SearchActivity.historys.size()];
      // Numbering starts at 1, so the first entry shows as "1. " followed by the text.
      for ( int i = 1; i <= data.length; i++ )
        data[i - 1] = i + ". " + SearchActivity.historys.get(i - 1);
      history_listview.setAdapter(new HistoryAdapter(getActivity(), data));
    }
  }

  /**
   * Adapter over the numbered history strings, with one text row per entry.
   */
  private class HistoryAdapter extends BaseAdapter {

    private int layoutRes;
    private int itemTextId;
    private Context context;
    private String[] datas;
    // The row layout's own text color, taken from the first row before any color is set.
    private ColorStateList itemColor;

    public HistoryAdapter(Context context, String[] datas) {
      layoutRes = R.layout.search_history_item;
      itemTextId = R.id.search_item_text;
      this.context = context;
      this.datas = datas;
    }

    @Override
    public int getCount() {
      return datas.length;
    }

    @Override
    public Object getItem(int position) {
      return datas[position];
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);
      TextView tv = (TextView) convertView.findViewById(itemTextId);
      // Read only once, on the first row drawn.
      if (itemColor == null) itemColor = tv.getTextColors();
      tv.setText(datas[position]);
      // Positions 0 to 2 get their own color; a recycled row at a later position gets the layout's
      // color back.
      switch ( position ) {
      case 0:
        tv.setTextColor(0xFFFF2730);
        break;
      case 1:
        tv.setTextColor(0xFFFF6540);
        break;
      case 2:
        tv.setTextColor(0xFFFF9C2E);
        break;
      default:
        tv.setTextColor(itemColor);
        break;
      }
      return convertView;
    }

  }

}
