package com.evrinix.trandr.presentation.widget;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter that shows which rows are selected. Each subclass keeps the kind of selection it
 * supports and ignores the other setter.
 */
public abstract class SelectableAdapter extends BaseAdapter {

    public abstract void setSelectedIndexList(List<Integer> indexes);

    public abstract void setSelectedIndex(int index);

    /**
     * The selection to scroll into view when the list opens.
     */
    public abstract int getVisibleSelectedIndex();
}
