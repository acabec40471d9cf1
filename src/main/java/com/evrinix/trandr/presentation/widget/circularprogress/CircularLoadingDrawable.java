/*
 * Draws a round progress indicator: a 2-pixel ring in the given color, a disc inside it filled
 * with a fixed translucent color, and a pie wedge in the given color whose angle grows with the
 * progress fraction. The centre comes from the width and height passed to the constructor, not
 * from the drawable's bounds, and the radius is a fixed pixel value.
 */
package com.evrinix.trandr.presentation.widget.circularprogress;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CircularLoadingDrawable extends Drawable {
    private Paint mPaint;
    private int mColor;
    private int mBackgroundColor;
    /**
     * Fraction of the circle to fill: 0 draws no wedge and 1 draws a full disc.
     */
    private float mProgress;
    private int centerX; //圆心横坐标
    private int centerY; //圆心纵坐标
    /**
     * Radius in pixels. It is not scaled to the given width and height.
     */
    private int radius = 50;
    private int width;
    private int height;

    public CircularLoadingDrawable(int width, int height, int pColor, int pBackgroundColor, float pProgress) {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mColor = pColor;
        mBackgroundColor = pBackgroundColor;
        mProgress = pProgress;
        this.width = width;
        this.height = height;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Recomputed on every draw from the constructor size. For example, 120 by 80 puts the
        // centre at (60, 40).
        centerX = width / 2;
        centerY = height / 2;

        //画外边框圆圈
        mPaint.setColor(mColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2F);
        canvas.drawCircle(centerX, centerY, radius, mPaint);
        //填充背景
        mPaint.setColor(0xAA5E5E5E);
        mPaint.setStyle(Paint.Style.FILL);
        // Shrinking the radius by 2 keeps the fill inside the 2-pixel outline stroke.
        canvas.drawCircle(centerX, centerY, radius - 2, mPaint);
        //画表示进度的扇形
        mPaint.setColor(mColor);
        // The sweep starts at -90 degrees, which is the top of the circle, and runs 360 *
        // mProgress degrees. For example, 0.25 gives a 90-degree wedge from the top to the right
        // side. The oval is inset by 2 pixels to match the background disc.
        canvas.drawArc(new RectF(centerX - radius + 2, centerY - radius + 2, centerX + radius - 2, centerY + radius - 2), -90, 360 * mProgress, true, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reports translucent because the fill color includes alpha.
        return PixelFormat.TRANSLUCENT;
    }
}
