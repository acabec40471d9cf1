package com.evrinix.trandr.presentation.widget.refreshlist;

import android.content.Context;
import android.view.View;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

/**
 * The Material spinner with its arrow, sized like SwipeRefreshLayout's. It redraws through the
 * view it is set on, so parent is not needed.
 */
public class LoadingMaterialDrawable extends CircularProgressDrawable {

    public LoadingMaterialDrawable(Context context, View parent) {
        super(context);
        setStyle(DEFAULT);
        setArrowEnabled(true);
    }
}
