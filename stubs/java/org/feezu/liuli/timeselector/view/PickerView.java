// Stand-in for TimeSelector's PickerView (org.feezu.liuli:timeselector, not served by any registry): only the members this app calls.
package org.feezu.liuli.timeselector.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of strings: the centre row is the selected one. Dragging moves the rows; on
 * release the wheel settles on the row nearest the centre and reports it. By default the rows
 * wrap around.
 */
public class PickerView extends View {

    private static final int VISIBLE_ROWS = 5;

    private final List<String> mData = new ArrayList<>();
    private int mSelected;
    /** How far the rows are dragged from their resting place, in px; positive is downwards. */
    private float mOffset;
    private boolean mLoop = true;
    private boolean mCanScroll = true;
    private onSelectListener mSelectListener;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRowHeight;
    private final float mTextSize;
    private float mLastY;
    private ValueAnimator mSettleAnimator;

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics());
        mRowHeight = mTextSize * 2;
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Shows a copy of data, with the first row selected.
     */
    public void setData(List<String> data) {
        mData.clear();
        mData.addAll(data);
        setSelected(0);
    }

    public void setSelected(int selected) {
        mSelected = selected;
        mOffset = 0;
        invalidate();
    }

    public void setCanScroll(boolean canScroll) {
        mCanScroll = canScroll;
    }

    public void setIsLoop(boolean isLoop) {
        mLoop = isLoop;
    }

    public void setOnSelectListener(onSelectListener listener) {
        mSelectListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (mRowHeight * VISIBLE_ROWS), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData.isEmpty()) {
            return;
        }
        float centreY = getHeight() / 2f;
        int reach = (int) (centreY / mRowHeight) + 1;
        for (int i = -reach; i <= reach; i++) {
            int index = mSelected + i;
            if (mLoop) {
                index = wrap(index);
            } else if (index < 0 || index >= mData.size()) {
                continue;
            }
            float y = centreY + i * mRowHeight + mOffset;
            // Rows shrink and fade with their distance from the centre.
            float distance = Math.min(1f, Math.abs(y - centreY) / (centreY + 1));
            mPaint.setTextSize(mTextSize * (1 - 0.4f * distance));
            mPaint.setColor(i == 0 ? 0xFF333333 : 0xFF999999);
            mPaint.setAlpha((int) (255 * (1 - 0.7f * distance)));
            Paint.FontMetrics metrics = mPaint.getFontMetrics();
            canvas.drawText(mData.get(index), getWidth() / 2f, y - (metrics.ascent + metrics.descent) / 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mCanScroll || mData.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mSettleAnimator != null) {
                    mSettleAnimator.cancel();
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                moveBy(event.getY() - mLastY);
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                settle();
                break;
        }
        return true;
    }

    /**
     * Keeps the offset within half a row by moving the selection, and stops at the ends when the
     * rows do not wrap.
     */
    private void moveBy(float dy) {
        mOffset += dy;
        while (mOffset > mRowHeight / 2 && (mLoop || mSelected > 0)) {
            mSelected = mLoop ? wrap(mSelected - 1) : mSelected - 1;
            mOffset -= mRowHeight;
        }
        while (mOffset < -mRowHeight / 2 && (mLoop || mSelected < mData.size() - 1)) {
            mSelected = mLoop ? wrap(mSelected + 1) : mSelected + 1;
            mOffset += mRowHeight;
        }
        if (!mLoop && (mSelected == 0 && mOffset > 0 || mSelected == mData.size() - 1 && mOffset < 0)) {
            mOffset = 0;
        }
        invalidate();
    }

    private int wrap(int index) {
        return (index % mData.size() + mData.size()) % mData.size();
    }

    private void settle() {
        mSettleAnimator = ValueAnimator.ofFloat(mOffset, 0).setDuration(150);
        mSettleAnimator.addUpdateListener(animation -> {
            mOffset = (float) animation.getAnimatedValue();
            invalidate();
        });
        mSettleAnimator.start();
        if (mSelectListener != null) {
            mSelectListener.onSelect(mData.get(mSelected));
        }
    }

    public interface onSelectListener {
        void onSelect(String text);
    }
}
