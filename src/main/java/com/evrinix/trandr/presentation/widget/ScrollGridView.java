/*
 * Asks the grid to measure with an AT_MOST height larger than any real content, so it reports its
 * full content height instead of scrolling itself.
 */
package com.evrinix.trandr.presentation.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 *  GridView that expands to show all rows, for use inside a ScrollView
 */
public class ScrollGridView extends GridView {
    public ScrollGridView(Context context) {
        super(context);
    }

    public ScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The top two bits of a MeasureSpec hold the mode, so the size is shifted right by 2 to
        // fit the remaining size bits.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
