// Stand-in for PhotoView 2.x (not served by any registry): only the members this app calls.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView that reports taps landing on the shown photo.
 */
public class PhotoView extends ImageView {

    private OnPhotoTapListener mPhotoTapListener;

    private final GestureDetector mGestureDetector = new GestureDetector(getContext(),
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    Drawable drawable = getDrawable();
                    if (mPhotoTapListener == null || drawable == null) {
                        return false;
                    }
                    RectF rect = new RectF(drawable.getBounds());
                    getImageMatrix().mapRect(rect);
                    rect.offset(getPaddingLeft(), getPaddingTop());
                    if (!rect.contains(e.getX(), e.getY())) {
                        return false;
                    }
                    mPhotoTapListener.onPhotoTap(PhotoView.this,
                            (e.getX() - rect.left) / rect.width(), (e.getY() - rect.top) / rect.height());
                    return true;
                }
            });

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        mPhotoTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This stub passes touches only to the tap detector. The real PhotoView also pinch-zooms,
        // zooms on double tap and pans the photo.
        mGestureDetector.onTouchEvent(event);
        return true;
    }
}
