/*
 * Inflates the send-rose loading layout into this RelativeLayout and, at construction, starts the
 * progressbar animation on the light image and the rose_up animation on the rose image. It works
 * the same way as AddFavAnimationView but uses a different layout and a different image id.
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

public class SendRoseAnimationView extends RelativeLayout {

    /**
     * Delegates to the two-argument constructor, so initView always runs.
     */
    public SendRoseAnimationView(Context context) {
        this(context, null);
    }

    public SendRoseAnimationView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // The layout is attached to this view, so the findViewById calls below resolve its
        // children.
        LayoutInflater.from(context).inflate(R.layout.loading_send_rose, this, true);
        ImageView lightImageView = findViewById(R.id.loading_light_img);
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.progressbar);
        lightImageView.startAnimation(anim);

        // In this layout the rising image is the rose, not a heart.
        ImageView roseImageView = findViewById(R.id.loading_rose_img);
        Animation roseAnim = AnimationUtils.loadAnimation(context, R.anim.rose_up);
        roseImageView.startAnimation(roseAnim);
    }
}
