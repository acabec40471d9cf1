/*
 * Shows a full-screen, swipeable viewer of album photos passed in by the launching intent: the
 * serializable images list, start_index and the owner's uid. onCreate reads these extras and exits
 * early on an empty album. initView then builds a PagerAdapter that inflates one PhotoView per
 * photo, loads each image asynchronously and draws a circular progress drawable while the bytes
 * arrive. Transition names of the form AlbumPhoto plus an index let the pager take part in a
 * shared-element transition. Tapping a photo or pressing back both leave through finishAndBack.
 */
package com.evrinix.trandr.presentation.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.evrinix.trandr.R;
import com.evrinix.trandr.model.AlbumData;
import com.evrinix.trandr.presentation.activity.base.ToolbarActivity;
import com.evrinix.trandr.presentation.photo.ImageLoaderHelper;
import com.evrinix.trandr.presentation.photo.PhotoUtils;
import com.evrinix.trandr.presentation.widget.CircleIndicator;
import com.evrinix.trandr.presentation.widget.SimpleViewPager;
import com.evrinix.trandr.presentation.widget.circularprogress.CircularLoadingDrawable;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.ToastUtil;
import com.evrinix.trandr.tool.UiViewHelper;

import java.util.ArrayList;

/**
 * Full-screen pager for browsing a user's album photos.
 */

public class AlbumManageActivity extends ToolbarActivity {
    private ArrayList<AlbumData> images;
    private SimpleViewPager viewPager;
    private PagerAdapter adapter;
    private CircleIndicator indicator;
    private int startIndex = 0;
    private String ownerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs ahead of
        // super.onCreate and setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setEnterTransition(new Fade());
            getWindow().setExitTransition(new Fade());
        }
        Intent data = getIntent();
        if (data != null) {
            // The extra must hold an ArrayList of AlbumData; any other serializable type makes
            // this cast throw ClassCastException.
            images = (ArrayList<AlbumData>) data.getSerializableExtra("images");
            startIndex = data.getIntExtra("start_index", 0);
            ownerId = data.getStringExtra("uid");
        }
        // An empty or missing album shows a toast, calls finishAndBack and sets up nothing more.
        if (CommonUtil.empty(images)) {
            ToastUtil.showShort("Album is empty.");
            finishAndBack();
            // super.onCreate is still called on this early exit because the framework requires
            // every onCreate to call it.
            super.onCreate(savedInstanceState);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_manage);
        UiViewHelper.setNavigationBarColor(this, getResources().getColor(android.R.color.black));
        toolbarId = R.id.main_toolbar;
        toolbarTitleId = R.id.toolbar_title;
        initToolbar(R.string.photo_album);
        initView();
    }

    private void initView() {
        viewPager = findViewById(R.id.image_browse_pager);
        indicator = findViewById(R.id.image_browse_indicator);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The pager takes the start photo's transition name so it can match a shared element
            // of that name. For example, start_index 2 gives AlbumPhoto2.
            viewPager.setTransitionName("AlbumPhoto" + startIndex);
        }
        viewPager.setViewPagerScrollerDuration(300);
        // Keeps every other page in memory, so swiping back never reloads an image. For example, 5
        // photos give a limit of 4.
        viewPager.setOffscreenPageLimit(images.size() - 1);
        adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                // The raw photo value is stored as the view tag, while the URL actually loaded
                // comes from PhotoUtils.getImageUrl with argument 1 and the owner id.
                String imageUrl = images.get(position).photo;
                View photoView = LayoutInflater.from(AlbumManageActivity.this).inflate(R.layout.layout_photo_view, null);
                PhotoView imageView = photoView.findViewById(R.id.photo_view_image);
                imageView.setTag(imageUrl);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    imageView.setTransitionName("AlbumPhoto" + position);
                }
                ImageLoader.getInstance().displayImage(PhotoUtils.getImageUrl(imageUrl, 1, ownerId),
                        imageView, ImageLoaderHelper.getDisplayOptions(new SimpleBitmapDisplayer(),
                                R.drawable.default_image, false), null, new ImageLoadingProgressListener() {
                            @Override
                            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                                int colorProgress = getResources().getColor(R.color.main_color);
                                CircularLoadingDrawable loadDrawable = new CircularLoadingDrawable(view.getWidth(), view.getHeight(), colorProgress, colorProgress, (float) current / total);
                                ((PhotoView) view).setImageDrawable(loadDrawable);
                            }
                        });
                // The page is inflated without a parent and attached here, and destroyItem
                // detaches it again.
                container.addView(photoView);
                imageView.setOnPhotoTapListener(new OnPhotoTapListener() {
                    @Override
                    public void onPhotoTap(ImageView view, float x, float y) {
                        onBackPressed();
                    }
                });
                return photoView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes the pager destroy and re-create every page whenever
                // notifyDataSetChanged is called.
                return POSITION_NONE;
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }
        };
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(startIndex);
        // The dot indicator is attached only when there are two or more photos; with a single
        // photo it stays unbound.
        if (images.size() > 1) {
            indicator.setViewPager(viewPager);
        }
    }

    @Override
    public void onBackPressed() {
        finishAndBack();
    }
}
