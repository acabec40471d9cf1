/*
 * Lists string labels, each row with a check icon. The selection is a list of stored indexes that
 * setSelectedIndexList replaces as a whole, and setSelectedIndex does nothing. Stored indexes are
 * one-based: the row at position p is checked when the list contains p+1, so [1, 3] checks rows 0
 * and 2. getView inflates a new row on every call and never reuses convertView.
 */
package com.evrinix.trandr.presentation.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrinix.trandr.R;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectAdapter extends SelectableAdapter {

    private Context mContext;
    private List<String> valueList;
    /**
     * Filled by clear plus addAll, so later changes to the caller's list do not affect the
     * selection.
     */
    private List<Integer> selectedIndexList = new ArrayList<>();

    public MultiSelectAdapter(Context context, List<String> values) {
        this.mContext = context;
        this.valueList = values;
    }

    @Override
    public void setSelectedIndexList(List<Integer> indexes) {
        selectedIndexList.clear();
        selectedIndexList.addAll(indexes);
    }

    @Override
    public void setSelectedIndex(int index) {

    }

    @Override
    public int getVisibleSelectedIndex() {
        // Returns the first stored (one-based) index as is, or 0 when nothing is selected.
        return selectedIndexList.size()>0?selectedIndexList.get(0):0;
    }

    @Override
    public int getCount() {
        return this.valueList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.valueList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_multiple_select_list_item, null);
        String text = valueList.get(position);
        ((TextView)view.findViewById(R.id.multi_select_node_label)).setText(text);
        ((ImageView)view.findViewById(R.id.multi_select_node_checked)).setImageResource(selectedIndexList.contains(position+1)?
                R.drawable.checked:R.drawable.unchecked);
        return view;
    }
}
