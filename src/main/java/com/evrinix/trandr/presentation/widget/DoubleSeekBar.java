package com.evrinix.trandr.presentation.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evrinix.trandr.R;
import com.evrinix.trandr.tool.CommonUtil;

/**
 * Age range slider from 18 to 99 with one thumb for each end. A press moves the nearer thumb, and
 * the thumbs cannot pass each other. The listener must be set before the first touch.
 */
public class DoubleSeekBar extends View {
    private static final int MIN = 18;
    private static final int MAX = 99;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int thumbRadius;
    private int minValue = MIN;
    private int maxValue = MAX;
    private boolean movingMin;
    private RangeSliderListener rangeSliderListener;

    public DoubleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = CommonUtil.dip2px(context, 10);
        paint.setStrokeWidth(CommonUtil.dip2px(context, 2));
    }

    public void setRangeSliderListener(RangeSliderListener listener) {
        rangeSliderListener = listener;
    }

    /**
     * Places the thumbs without calling the listener.
     */
    public void setStartingMinMax(int min, int max) {
        minValue = Math.max(MIN, min);
        maxValue = Math.max(minValue, Math.min(MAX, max));
        invalidate();
    }

    /**
     * Moves the thumbs back to 18 and 99 and reports both values.
     */
    public void reset() {
        setStartingMinMax(MIN, MAX);
        rangeSliderListener.onMinChanged(MIN);
        rangeSliderListener.onMaxChanged(MAX);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 2 * thumbRadius + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    private float trackLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float xOf(int value) {
        return trackLeft() + (trackRight() - trackLeft()) * (value - MIN) / (MAX - MIN);
    }

    private int valueAt(float x) {
        int value = Math.round(MIN + (x - trackLeft()) * (MAX - MIN) / (trackRight() - trackLeft()));
        return Math.max(MIN, Math.min(MAX, value));
    }

    /**
     * The range between the thumbs is drawn in the main color, the rest of the track in gray.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getPaddingTop() + thumbRadius;
        float minX = xOf(minValue);
        float maxX = xOf(maxValue);
        paint.setColor(0xFFCCCCCC);
        canvas.drawLine(trackLeft(), centerY, trackRight(), centerY, paint);
        paint.setColor(getResources().getColor(R.color.main_color));
        canvas.drawLine(minX, centerY, maxX, centerY, paint);
        canvas.drawCircle(minX, centerY, thumbRadius, paint);
        canvas.drawCircle(maxX, centerY, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // With both thumbs on one value, a press left of them takes the min thumb.
                movingMin = Math.abs(x - xOf(minValue)) < Math.abs(x - xOf(maxValue)) || x < xOf(minValue);
                getParent().requestDisallowInterceptTouchEvent(true);
                moveThumb(valueAt(x));
                break;
            case MotionEvent.ACTION_MOVE:
                moveThumb(valueAt(x));
                break;
        }
        return true;
    }

    private void moveThumb(int value) {
        if (movingMin) {
            value = Math.min(value, maxValue);
            if (value != minValue) {
                minValue = value;
                rangeSliderListener.onMinChanged(value);
            }
        } else {
            value = Math.max(value, minValue);
            if (value != maxValue) {
                maxValue = value;
                rangeSliderListener.onMaxChanged(value);
            }
        }
        invalidate();
    }

    public interface RangeSliderListener {
        void onMinChanged(int min);

        void onMaxChanged(int max);
    }
}
