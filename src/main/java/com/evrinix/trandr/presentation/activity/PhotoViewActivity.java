/*
 * Shows one image full screen against a black status bar and navigation bar, and closes when the
 * image is tapped. onCreate reads the image name, owner id, type and size from the intent. It then
 * calls initViewNew, which builds the URL with PhotoUtils, loads it into the zoomable photoOpView
 * and goes back with a fade-out on tap. initView and closeAndBack make a second path: it sizes
 * photoView from the supplied dimensions, loads both views and reveals photoOpView half a second
 * later.
 */
package com.evrinix.trandr.presentation.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.githang.statusbar.StatusBarCompat;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.evrinix.trandr.R;
import com.evrinix.trandr.presentation.activity.base.BaseActivity;
import com.evrinix.trandr.presentation.photo.ImageLoaderHelper;
import com.evrinix.trandr.presentation.photo.PhotoUtils;
import com.evrinix.trandr.tool.UiViewHelper;

public class PhotoViewActivity extends BaseActivity {
    private PhotoView photoView;
    private PhotoView photoOpView;
    private int imageType;
    private String imageUrl;
    private String ownerId;
    private int imageWidth;
    private int imageHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate, so the fields are already set when the base
        // class runs. The type defaults to 1 and missing dimensions default to 0; the width
        // arrives under the "weight" key.
        Intent intent = getIntent();
        imageUrl = intent.getStringExtra("images");
        ownerId = intent.getStringExtra("uid");
        imageType = intent.getIntExtra("type", 1);
        imageWidth = intent.getIntExtra("weight", 0);
        imageHeight = intent.getIntExtra("height", 0);
        super.onCreate(savedInstanceState);
        StatusBarCompat.setStatusBarColor(this, Color.BLACK);
        UiViewHelper.setNavigationBarColor(this, Color.BLACK);
        setContentView(R.layout.activity_photo_view);
        initViewNew();
    }

    private void initView() {
        photoView = findViewById(R.id.photo_view_image);
        photoOpView = findViewById(R.id.photo_view_image_op);
        // With both dimensions known, photoView is made screen-wide and keeps the image's aspect
        // ratio. For example, a 1000 x 500 image on a 1080-pixel-wide screen gets a height of 500
        // / 1000 * 1080 = 540. If either dimension is 0 or less, the layout is left alone and the
        // whole image is fitted instead.
        if (imageWidth > 0 && imageHeight > 0) {
            ViewGroup.LayoutParams params = photoView.getLayoutParams();
            params.width = UiViewHelper.getScreenWidth(this);
            params.height = (int) (1.0f * imageHeight / imageWidth * params.width);
            photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // photoOpView gets the same URL below but becomes visible only after a 500 ms delay.
            photoOpView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    photoOpView.setVisibility(View.VISIBLE);
                }
            }, 500);
        } else {
            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        String url = PhotoUtils.getImageUrl(imageUrl, imageType, ownerId);
        ImageLoader.getInstance().displayImage(url,
                photoView, ImageLoaderHelper.getDisplayOptions(new SimpleBitmapDisplayer(), R.drawable.empty_image, false));
        ImageLoader.getInstance().displayImage(url,
                photoOpView, ImageLoaderHelper.getDisplayOptions(new SimpleBitmapDisplayer(), R.drawable.empty_image, false));
        // A tap on either view leaves through closeAndBack.
        photoView.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(ImageView view, float x, float y) {
                closeAndBack();
            }
        });
        photoOpView.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(ImageView view, float x, float y) {
                closeAndBack();
            }
        });
    }

    private void initViewNew() {
        photoOpView = findViewById(R.id.photo_view_image_op);
        // Only the zoomable photoOpView is used on this path. It is shown at once, and empty_image
        // is displayed until the image loads or when it cannot be loaded.
        photoOpView.setVisibility(View.VISIBLE);
        String url = PhotoUtils.getImageUrl(imageUrl, imageType, ownerId);
        ImageLoader.getInstance().displayImage(url,
                photoOpView, ImageLoaderHelper.getDisplayOptions(new SimpleBitmapDisplayer(), R.drawable.empty_image, false));
        photoOpView.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(ImageView view, float x, float y) {
                onBackPressed();
                // The transition is set straight after onBackPressed, so the closing screen fades
                // out instead of using the default animation.
                overridePendingTransition(R.anim.no_anim,R.anim.fade_out);
            }
        });

    }
    private void closeAndBack() {
        // With both dimensions known, the zoomable view is hidden before leaving. Without them,
        // photoView switches to center crop instead.
        if (imageWidth != 0 && imageHeight != 0) {
            photoOpView.setVisibility(View.GONE);
        } else {
            photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        onBackPressed();
    }
}
