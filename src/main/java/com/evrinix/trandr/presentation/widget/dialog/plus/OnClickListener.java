package com.evrinix.trandr.presentation.widget.dialog.plus;

import android.view.View;

/**
 * Called for a click on any view with an id in the dialog's content.
 */
public interface OnClickListener {
    void onClick(DialogPlus dialog, View view);
}
