package com.evrinix.trandr.presentation.activity;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewActivityTest {

    @Test
    public void tapOnPhotoCloses() {
        Backend.server();
        Intent intent = new Intent().putExtra("images", "photo1").putExtra("uid", "7");
        PhotoViewActivity activity = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
        View photo = activity.findViewById(R.id.photo_view_image_op);
        Backend.waitFor("the photo laid out", () -> photo.getWidth() > 0);

        float x = photo.getWidth() / 2f, y = photo.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Backend.waitFor("the viewer closing", activity::isFinishing);
    }
}
