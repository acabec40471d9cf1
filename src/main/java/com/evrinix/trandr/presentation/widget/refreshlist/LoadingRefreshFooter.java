/*
 * Provides the load-more footer for a SmartRefreshLayout: a centered 40dp image that shows a
 * LoadingMaterialDrawable on a white background. While the user drags, onMoving maps the drag
 * fraction onto the drawable's alpha, trim, arrow scale and rotation. When loading begins,
 * onStartAnimator makes the drawable fully opaque and starts it, and onFinish stops it. The layout
 * calls all of these, and their only shared state is mDrawable, which every constructor creates
 * before any callback can run.
 */
package com.evrinix.trandr.presentation.widget.refreshlist;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.util.SmartUtil;

public class LoadingRefreshFooter extends RelativeLayout implements RefreshFooter {

    private LoadingMaterialDrawable mDrawable;

    public LoadingRefreshFooter(Context context) {
        super(context);
        initView(context);
    }

    public LoadingRefreshFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LoadingRefreshFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * The drawable receives this view as well as the context. It sits in a fixed 40dp ImageView,
     * which the RelativeLayout centers within the footer.
     */
    private void initView(Context context) {
        setGravity(Gravity.CENTER);
        ImageView img = new ImageView(context);
        LayoutParams params = new LayoutParams(SmartUtil.dp2px(40), SmartUtil.dp2px(40));
        img.setLayoutParams(params);
        mDrawable = new LoadingMaterialDrawable(context, this);
        mDrawable.setBackgroundColor(Color.WHITE);
        img.setImageDrawable(mDrawable);
        addView(img);
    }


    @NonNull
    @Override
    public SpinnerStyle getSpinnerStyle() {
        // Translate makes the layout move the footer along with the content as it is pulled,
        // rather than stretching it.
        return SpinnerStyle.Translate;
    }

    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {
        // Only a finger drag reshapes the spinner, so rebounds and automatic scrolls leave the
        // state set by start or stop alone. At percent 0.5 this gives alpha 127, end trim 0.4 and
        // arrow scale 0.5; strokeStart is -0.05 and endTrim is 1.0, so the rotation is (-0.05 +
        // 1.0) × 0.5 = 0.475.
        if (isDragging) {
            mDrawable.setAlpha((int) (255 * percent));
            mDrawable.setStartEndTrim(0f, Math.min(0.8f, 0.8f * percent));
            mDrawable.setArrowScale(Math.min(1f, percent));
            float strokeStart = ((percent) * .4f) - 0.25f;
            final float endTrim = (percent * 2f);
            mDrawable.setProgressRotation((strokeStart + endTrim) * .5f);
            invalidate();
        }
    }

    @Override
    public void onStartAnimator(@NonNull RefreshLayout layout, int height, int maxDragHeight) {
        mDrawable.setAlpha(255);
        mDrawable.start();
    }

    @Override
    public int onFinish(@NonNull RefreshLayout layout, boolean success) {
        mDrawable.stop();
        // The layout waits this many milliseconds before it finishes the load-more.
        return 200;
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onInitialized(@NonNull RefreshKernel kernel, int height, int maxDragHeight) {

    }

    @Override
    public void onReleased(@NonNull RefreshLayout layout, int height, int maxDragHeight) {

    }

    @Override
    public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {

    }

    @Override
    public void setPrimaryColors(int... colors) {

    }

    @Override
    public boolean isSupportHorizontalDrag() {
        return false;
    }

    @Override
    public void onHorizontalDrag(float percentX, int offsetX, int offsetMax) {

    }

    @Override
    public boolean setNoMoreData(boolean noMoreData) {
        // False tells the layout that this footer shows nothing special when there is no more
        // data.
        return false;
    }
}
