/*
 * Wraps a bottom-anchored, non-cancelable DialogPlus that holds a list of strings with either
 * single or multiple selection. Both constructors copy the values into valueList, build the
 * matching selectable adapter with the initial selection, and attach it to a ListHolder whose
 * buttons report to this object. Cancel closes the dialog and then notifies the dismiss listener.
 * Done only forwards the click, with the underlying DialogPlus, to the caller's listener and
 * leaves the dialog open, so that listener decides when to call dismiss.
 */
package com.evrinix.trandr.presentation.widget.dialog;

import android.content.Context;
import android.view.View;

import com.evrinix.trandr.R;
import com.evrinix.trandr.presentation.widget.MultiSelectAdapter;
import com.evrinix.trandr.presentation.widget.SelectableAdapter;
import com.evrinix.trandr.presentation.widget.SingleSelectAdapter;
import com.evrinix.trandr.presentation.widget.dialog.plus.DialogPlus;
import com.evrinix.trandr.presentation.widget.dialog.plus.ListHolder;
import com.evrinix.trandr.presentation.widget.dialog.plus.OnClickListener;
import com.evrinix.trandr.presentation.widget.dialog.plus.OnDismissListener;
import com.evrinix.trandr.presentation.widget.dialog.plus.OnHolderListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The mode constants are passed to ListHolder.setSelectMode and tell it whether one or several
 * rows may be selected.
 */
public class ListDialog implements View.OnClickListener {
    public static final int SINGLE_SELECT_MODE = 1;
    public static final int MULTIPLE_SELECT_MODE = 2;

    private ListHolder listHolder;
    private DialogPlus dialog;
    private OnClickListener doneClickListener;
    private OnDismissListener dismissListener;
    private SelectableAdapter adapter;
    private List<String> valueList = new ArrayList<>();

    public ListDialog(Context context, String[] values, int selectedIndex) {
        // The values are copied into valueList before the adapter is built, so the adapter
        // receives a list that already holds every entry. A null array fails here on data.length.
        initValueList(values);
        adapter = new SingleSelectAdapter(context, valueList);
        adapter.setSelectedIndex(selectedIndex);

        listHolder = new ListHolder();
        dialog = new DialogPlus.Builder(context).setContentHolder(listHolder).setGravity(DialogPlus.Gravity.BOTTOM)
                .setBackgroundColorResourceId(android.R.color.white).setCancelable(false).create();

        listHolder.setAdapter(adapter);
        listHolder.setSelectMode(SINGLE_SELECT_MODE);
        listHolder.setOnClickListener(this);
    }

    /**
     * Multi-select variant: the same layout as the single-select constructor, but with a
     * MultiSelectAdapter seeded from an index list.
     */
    public ListDialog(Context context, String[] values, List<Integer> selectedIndexList) {
        initValueList(values);

        adapter = new MultiSelectAdapter(context, valueList);
        adapter.setSelectedIndexList(selectedIndexList);

        listHolder = new ListHolder();
        dialog = new DialogPlus.Builder(context).setContentHolder(listHolder).setGravity(DialogPlus.Gravity.BOTTOM)
                .setBackgroundColorResourceId(android.R.color.white).setCancelable(false).create();

        listHolder.setAdapter(adapter);
        listHolder.setSelectMode(MULTIPLE_SELECT_MODE);
        listHolder.setOnClickListener(this);
    }

    /**
     * Replaces the current selection and redraws the rows. Both constructors set adapter, so the
     * null check never skips once construction has finished.
     */
    public void setSelectedIndexList(List<Integer> selectedIndexList) {
        if (adapter != null) {
            adapter.setSelectedIndexList(selectedIndexList);
            adapter.notifyDataSetChanged();
        }
    }

    public void setOnItemClickListener(OnHolderListener listener) {
        listHolder.setOnItemClickListener(listener);
    }

    public void setOnDismissListener(OnDismissListener listener) {
        dismissListener = listener;
    }

    public void setOnClickListener(OnClickListener listener) {
        doneClickListener = listener;
    }

    private void initValueList(String[] data) {
        for (int i = 0; i < data.length; i++) {
            valueList.add(data[i]);
        }
    }

    public void show() {
        dialog.show();
    }

    /**
     * The dismiss listener is called from here, after the DialogPlus is closed, and receives that
     * DialogPlus. The Cancel button goes through this method.
     */
    public void dismiss() {
        dialog.dismiss();
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    public void makeSelectItemVisible() {
        listHolder.makeSelectItemVisible();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_cancel:
                dismiss();
                break;
            // Done does not dismiss. With no listener set, tapping it has no effect. Ids other
            // than Cancel and Done are ignored.
            case R.id.dialog_done:
                if (doneClickListener != null) {
                    doneClickListener.onClick(dialog, v);
                }
                break;
        }
    }
}
