/*
 * Provides the pull-to-refresh header for a SmartRefreshLayout. It is built the same way as the
 * matching footer: a centered 40dp image holding a LoadingMaterialDrawable on white. Drag progress
 * reshapes the drawable in onMoving, onStartAnimator makes it opaque and starts it when refreshing
 * begins, and onFinish stops it. The only state these callbacks share is mDrawable, which every
 * constructor sets.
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

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.util.SmartUtil;

public class LoadingRefreshHeader extends RelativeLayout implements RefreshHeader {

    private LoadingMaterialDrawable mDrawable;

    public LoadingRefreshHeader(Context context) {
        super(context);
        initView(context);
    }

    public LoadingRefreshHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LoadingRefreshHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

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
        // Translate makes the header slide down with the content instead of being stretched.
        return SpinnerStyle.Translate;
    }

    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {
        // At percent 1 this gives alpha 255, end trim capped at 0.8, arrow scale 1, strokeStart
        // 0.15 and endTrim 2, so the rotation is 1.075. Past 1, the trim and arrow scale stay
        // capped while the rotation keeps growing.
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
        // invalidateSelf requests one more redraw so that the stopped drawable is shown. The
        // returned 200 is the number of milliseconds the layout waits before it finishes the
        // refresh.
        mDrawable.invalidateSelf();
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
}
