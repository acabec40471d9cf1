/*
 * A Universal Image Loader displayer that shows a bitmap as a rounded rectangle scaled to fill the
 * view. The bitmap is scaled up or down to cover the bounds, the overflow is cropped equally from
 * both sides, and the view fades in. display wraps the bitmap in RoundedDrawable. Each time the
 * drawable's bounds are set, onBoundsChange rebuilds the shader matrix, and draw then fills the
 * inset rounded rectangle through the shader paint.
 */
package com.evrinix.trandr.presentation.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class CenterCropRoundedBitmapDisplayer implements BitmapDisplayer {

    protected final int cornerRadius;
    /**
     * An inset in pixels applied to every side of the drawn rectangle; 0 fills the whole bounds.
     */
    protected final int margin;

    public CenterCropRoundedBitmapDisplayer(int cornerRadius) {
        this(cornerRadius, 0);
    }

    public CenterCropRoundedBitmapDisplayer(int cornerRadius, int margin) {
        this.cornerRadius = cornerRadius;
        this.margin = margin;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        // Only ImageViewAware is accepted, because the result is set as a drawable on a wrapped
        // ImageView. Any other ImageAware throws.
        if (!(imageAware instanceof ImageViewAware)) {
            throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
        }

        imageAware.setImageDrawable(new RoundedDrawable(bitmap, cornerRadius, margin));
        animate(imageAware.getWrappedView(), ImageLoaderHelper.FADE_DISPLAY_DURATION);
    }

    public static void animate(View view, int durationMillis) {
        if (view != null) {
            AlphaAnimation fadeImage = new AlphaAnimation(0, 1);
            fadeImage.setDuration(durationMillis);
            fadeImage.setInterpolator(new DecelerateInterpolator());
            view.startAnimation(fadeImage);
        }
    }

    public static class RoundedDrawable extends Drawable {
        protected final float cornerRadius;
        protected final int margin;

        /**
         * mRect is the area draw fills. It is empty until onBoundsChange runs, so nothing is drawn
         * before the bounds are set.
         */
        protected RectF mRect = new RectF(), mBitmapRect;
        protected final BitmapShader bitmapShader;
        protected final Paint paint;
        protected Bitmap mBitmap;

        public RoundedDrawable(Bitmap bitmap, int cornerRadius, int margin) {
            this.cornerRadius = cornerRadius;
            this.margin = margin;

            mBitmap = bitmap;

            // With CLAMP, the shader repeats edge pixels for any area the scaled bitmap does not
            // cover.
            bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            mBitmapRect = new RectF(margin, margin, bitmap.getWidth() - margin, bitmap.getHeight() - margin);

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(bitmapShader);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);

            mRect.set(margin, margin, bounds.width() - margin, bounds.height() - margin);

            Matrix shaderMatrix = new Matrix();

            int width = bounds.right - bounds.left;
            int height = bounds.bottom - bounds.top;

            // The scale is first chosen to match the width; if the scaled height would fall short,
            // it is chosen to match the height instead. For example, a 200x100 bitmap in 100x100
            // bounds gives 0.5, then 50 < 100, so the scale becomes 1.0.
            float scale = 1F * width / mBitmap.getWidth();
            if (mBitmap.getHeight() * scale < height) {
                scale = 1F * height / mBitmap.getHeight();
            }

            int scaleWidth = Math.round(mBitmap.getWidth() * scale);
            int scaleHeight = Math.round(mBitmap.getHeight() * scale);

            shaderMatrix.postScale(scale, scale);

            int offsetX = 0;
            int offsetY = 0;
            // If the width matched, the extra height is cropped evenly from top and bottom;
            // otherwise the extra width is cropped from the sides. In the 200x100 example,
            // scaleWidth is 200, which is not 100, so offsetX is -(200-100)/2 = -50. A 100x200
            // bitmap gives scale 1, scaleWidth 100 equals the width, and offsetY is -50.
            if (scaleWidth == width) {
                offsetY = (-1) * (scaleHeight - height) / 2;
            } else {
                offsetX = (-1) * (scaleWidth - width) / 2;
            }

            shaderMatrix.postTranslate(offsetX, offsetY);
            // Setting the local matrix maps bitmap pixels onto the bounds, so draw needs no
            // scaling of its own.
            bitmapShader.setLocalMatrix(shaderMatrix);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawRoundRect(mRect, cornerRadius, cornerRadius, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha and the color filter go through the shared paint, so they apply to every later
            // draw.
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            // TRANSLUCENT because the corners outside the rounded rectangle are left transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
