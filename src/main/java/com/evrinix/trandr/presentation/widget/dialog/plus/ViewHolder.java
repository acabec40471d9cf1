package com.evrinix.trandr.presentation.widget.dialog.plus;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;

/**
 * Content of a {@link DialogPlus} taken from a layout resource.
 */
public class ViewHolder {
    private final int layoutId;

    public ViewHolder(@LayoutRes int layoutId) {
        this.layoutId = layoutId;
    }

    View inflate(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
    }
}
