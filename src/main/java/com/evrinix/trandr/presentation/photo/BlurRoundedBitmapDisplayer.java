/*
 * Shows a loaded image blurred and rounded. The bitmap is blurred with StackBlur at the configured
 * radius, then passed to the center-crop rounded displayer, and the view is faded in. The blur
 * radius is 60 unless the two-argument constructor sets it.
 */
package com.evrinix.trandr.presentation.photo;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import net.qiujuer.genius.blur.StackBlur;

public class BlurRoundedBitmapDisplayer extends CenterCropRoundedBitmapDisplayer {

    /**
     * The one-argument constructor keeps this default of 60.
     * ImageLoaderHelper.showBlurRoundCornerImage uses that constructor, so its radius argument
     * sets only the corner radius.
     */
    private int radius = 60;


    public BlurRoundedBitmapDisplayer(int cornerRadius, int radius) {
        super(cornerRadius);
        this.radius = radius;
    }

    public BlurRoundedBitmapDisplayer(int roundPixels) {
        super(roundPixels);
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        Bitmap blurBitmap = StackBlur.blurNatively(bitmap, radius, false);
        // super.display already starts the same fade on the wrapped view, so the call below starts
        // that fade again.
        super.display(blurBitmap, imageAware, loadedFrom);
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
}
