/*
 * Callback interface taking the DialogPlus it reports on.
 */
package com.evrinix.trandr.presentation.widget.dialog.plus;

public interface OnDismissListener {
    void onDismiss(DialogPlus dialog);
}
