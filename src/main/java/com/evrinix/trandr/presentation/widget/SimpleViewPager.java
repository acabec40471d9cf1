package com.evrinix.trandr.presentation.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * ViewPager whose page scrolls can be given a fixed duration.
 */
public class SimpleViewPager extends ViewPager {

    public SimpleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Every later page scroll, by code or by a fling, takes this many milliseconds. ViewPager has no
     * setter for it, so its private scroller is replaced.
     */
    public void setViewPagerScrollerDuration(int duration) {
        try {
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scrollerField.set(this, new Scroller(getContext(), new DecelerateInterpolator()) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int ignoredDuration) {
                    super.startScroll(startX, startY, dx, dy, duration);
                }
            });
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // Scrolls keep ViewPager's own duration.
            Log.w("SimpleViewPager", e);
        }
    }
}
