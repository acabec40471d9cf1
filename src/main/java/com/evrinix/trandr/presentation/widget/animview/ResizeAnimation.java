/*
 * An Animation that changes the target view's layout height frame by frame, from a start height to
 * a target height set through setParams.
 */
package com.evrinix.trandr.presentation.widget.animview;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation {
    private int startHeight;
    private int deltaHeight;
    private View view;

    public ResizeAnimation(View view) {
        this.view = view;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The height moves linearly in interpolated time: with start 100 and target 300, t = 0.5
        // gives 100 + 200 * 0.5 = 200.
        view.getLayoutParams().height = (int) (startHeight + deltaHeight * interpolatedTime);
        view.requestLayout();
    }

    /**
     * Call this before the animation starts; until then both fields are 0 and the height stays 0.
     */
    public void setParams(int startHeight, int targetHeight) {
        this.startHeight = startHeight;
        deltaHeight = targetHeight - this.startHeight;
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
