/*
 * Inflates the add-favourite loading layout into this RelativeLayout and, as soon as the view is
 * constructed, starts two looping-style animations on its images: the progressbar animation on the
 * light image and the rose_up animation on the heart image. No later call is needed to start them.
 */
package com.evrinix.trandr.presentation.widget.animview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.evrinix.trandr.R;

public class AddFavAnimationView extends RelativeLayout {
    /**
     * Delegates to the two-argument constructor, so every instance goes through initView.
     */
    public AddFavAnimationView(Context context) {
        this(context, null);
    }

    public AddFavAnimationView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // The layout is attached to this view, so findViewById below can resolve its children.
        LayoutInflater.from(context).inflate(R.layout.loading_add_fav, this, true);
        ImageView lightImageView = findViewById(R.id.loading_light_img);
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.progressbar);
        lightImageView.startAnimation(anim);

        ImageView roseImageView = findViewById(R.id.loading_heart_img);
        // The heart image reuses the same rose_up animation as SendRoseAnimationView.
        Animation roseAnim = AnimationUtils.loadAnimation(context, R.anim.rose_up);
        roseImageView.startAnimation(roseAnim);
    }
}
