/*
 * Adapter for a list of strings in which at most one row shows the checked icon. The stored index
 * is read by getView to pick each row's icon, and by getVisibleSelectedIndex for callers such as
 * ListHolder that scroll to the selection.
 */
package com.evrinix.trandr.presentation.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrinix.trandr.R;

import java.util.List;

/**
 * The selection is one 0-based position; -1 selects nothing. Rows use the multi-select row layout.
 */
public class SingleSelectAdapter extends SelectableAdapter {

    private Context mContext;
    private List<String> valueList;
    private int selectedIndex = -1;

    public SingleSelectAdapter(Context context, List<String> values) {
        this.mContext = context;
        this.valueList = values;
    }

    /**
     * A list selection is not supported; this call does nothing.
     */
    @Override
    public void setSelectedIndexList(List<Integer> indexes) {

    }

    @Override
    public void setSelectedIndex(int index) {
        // There is no range check: an index outside the list matches no row, so every row shows
        // unchecked. The new index shows only in rows bound after this call.
        selectedIndex = index;
    }

    @Override
    public int getVisibleSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public int getCount() {
        return valueList.size();
    }

    @Override
    public Object getItem(int position) {
        return valueList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a row only while the list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and both its label and icon are set on each call, so nothing
        // from its old position remains.
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.layout_multiple_select_list_item, parent, false);
        ((TextView) view.findViewById(R.id.multi_select_node_label)).setText(valueList.get(position));
        ((ImageView) view.findViewById(R.id.multi_select_node_checked)).setImageResource(position == selectedIndex ?
                R.drawable.checked : R.drawable.unchecked);
        return view;
    }
}
