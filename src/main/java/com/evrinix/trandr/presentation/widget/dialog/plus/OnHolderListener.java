package com.evrinix.trandr.presentation.widget.dialog.plus;

import android.view.View;

/**
 * Called for a click on a row of a {@link ListHolder}; position is the adapter index.
 */
public interface OnHolderListener {
    void onItemClick(Object item, View view, int position);
}
