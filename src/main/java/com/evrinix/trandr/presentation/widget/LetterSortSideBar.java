/*
 * Shows a vertical A–Z index bar that lets the user jump through an attached ListView by letter.
 * onDraw spaces the 26 letters evenly down the view's height, and onTouchEvent maps the finger's
 * vertical position back to one of those letters. While the finger is down or moving, the letter
 * is shown in an optional popup TextView and the list scrolls to the position its SectionIndexer
 * adapter gives. setListView must run before the first touch, because the touch handler uses the
 * stored list.
 */
package com.evrinix.trandr.presentation.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.evrinix.trandr.R;
import com.evrinix.trandr.tool.CommonUtil;

public class LetterSortSideBar extends View {
    /**
     * Letter order fixes each letter's vertical slot, both for drawing and for hit-testing
     * touches.
     */
    private char[] letterList;
    private Paint mPaint;
    private TextView mDialogText;
    private ListView list;

    public LetterSortSideBar(Context context) {
        super(context);
        init();
    }

    public LetterSortSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LetterSortSideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        letterList = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R',
                'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',};
        mPaint = new Paint();
        mPaint.setColor(getResources().getColor(R.color.gray_bfbfbf));
        mPaint.setTextSize(CommonUtil.dip2px(getContext(), 16));
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Paint.Align.CENTER);

        setBackgroundResource(R.color.white_alpha);
    }

    /**
     * The adapter must implement SectionIndexer, or this cast throws ClassCastException.
     */
    public void setListView(ListView list) {
        this.list = list;
        sectionIndexer = (SectionIndexer) list.getAdapter();
    }

    public void setTextView(TextView mDialogText) {
        this.mDialogText = mDialogText;
    }

    /**
     * Stays null if the list had no adapter when setListView ran, and is read again from the list
     * on the next touch.
     */
    private SectionIndexer sectionIndexer = null;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Map the touch position to a letter, clamped to the valid range
        int index = (int) event.getY() / (getMeasuredHeight() / letterList.length);
        // Worked example: with a measured height of 520, each slot is 520/26 = 20 px, so a touch
        // at y 65 gives 65/20 = 3, which is 'D'; touches past either end are clamped to 'A' or
        // 'Z'.
        if (index >= letterList.length) {
            index = letterList.length - 1;
        } else if (index < 0) {
            index = 0;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                setBackgroundResource(R.color.white_overlay);
                if (mDialogText != null) {
                    mDialogText.setVisibility(VISIBLE);
                    mDialogText.setText("" + letterList[index]);
                    mDialogText.setTextSize(34);
                }
                if (sectionIndexer == null) {
                    sectionIndexer = (SectionIndexer) list.getAdapter();
                }
                // The section number passed is the letter's character code, for example 'D' gives
                // 68, so the adapter's sections must be numbered that way.
                int position = sectionIndexer.getPositionForSection((int) letterList[index]);
                // No list entry starts with this letter
                if (position == -1) {
                    return true;
                }
                list.setSelection(position);
                break;
            // Up and any other action hide the popup letter.
            default:
                if (mDialogText != null) {
                    mDialogText.setVisibility(INVISIBLE);
                }
                break;
        }
        // Only ACTION_UP restores the resting background that ACTION_DOWN and ACTION_MOVE
        // replaced.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            setBackgroundResource(R.color.white_alpha);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getMeasuredWidth() / 2;
        if (letterList.length > 0) {
            // Each letter's baseline sits at the bottom of its slot: with a slot of 20 px, 'A' is
            // drawn at y 20 and 'Z' at y 520. Centre alignment puts each letter on x.
            float cellHeight = getMeasuredHeight() / letterList.length;
            for (int index = 0, size = letterList.length; index < size; index++) {
                canvas.drawText(String.valueOf(letterList[index]), x, cellHeight * (index + 1), mPaint);
            }
        }
        invalidate();
        super.onDraw(canvas);
    }

}
