package com.evrinix.trandr.presentation.widget.dialog.plus;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evrinix.trandr.R;
import com.evrinix.trandr.presentation.widget.SelectableAdapter;
import com.evrinix.trandr.presentation.widget.dialog.ListDialog;

/**
 * Content of a {@link DialogPlus} made of a list with cancel and done buttons above it. The
 * setters work on the inflated views, so they must be called after the dialog is created.
 */
public class ListHolder extends ViewHolder {
    private View view;
    private ListView listView;
    private SelectableAdapter adapter;
    private int selectMode;
    private OnHolderListener onItemClickListener;

    public ListHolder() {
        super(R.layout.dialog_plus_list);
    }

    @Override
    View inflate(ViewGroup parent) {
        view = super.inflate(parent);
        listView = view.findViewById(R.id.dialog_plus_list_view);
        listView.setOnItemClickListener((adapterView, itemView, position, id) ->
                onItemClickListener.onItemClick(adapter.getItem(position), itemView, position));
        return view;
    }

    public void setAdapter(SelectableAdapter adapter) {
        this.adapter = adapter;
        listView.setAdapter(adapter);
    }

    /**
     * Takes ListDialog's SINGLE_SELECT_MODE or MULTIPLE_SELECT_MODE; only multiple selection shows
     * the done button.
     */
    public void setSelectMode(int selectMode) {
        this.selectMode = selectMode;
        view.findViewById(R.id.dialog_done).setVisibility(
                selectMode == ListDialog.MULTIPLE_SELECT_MODE ? View.VISIBLE : View.GONE);
    }

    /**
     * Receives the clicks of the cancel and done buttons.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        view.findViewById(R.id.dialog_cancel).setOnClickListener(listener);
        view.findViewById(R.id.dialog_done).setOnClickListener(listener);
    }

    public void setOnItemClickListener(OnHolderListener listener) {
        onItemClickListener = listener;
    }

    /**
     * Scrolls to the adapter's visible selected index, which is 1-based in multiple mode; nothing
     * happens when there is no selection.
     */
    public void makeSelectItemVisible() {
        int index = adapter.getVisibleSelectedIndex();
        listView.setSelection(selectMode == ListDialog.MULTIPLE_SELECT_MODE ? index - 1 : index);
    }
}
