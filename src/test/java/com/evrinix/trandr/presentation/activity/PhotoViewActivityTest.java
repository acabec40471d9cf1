package com.evrinix.trandr.presentation.activity;

import android.content.Intent;
import android.view.View;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.R;
import com.evrinix.trandr.Touch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewActivityTest {

    @Test
    public void tapOnPhotoCloses() {
        Backend.server();
        Intent intent = new Intent().putExtra("images", "photo1").putExtra("uid", "7");
        PhotoViewActivity activity = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
        View photo = activity.findViewById(R.id.photo_view_image_op);
        Backend.waitFor("the photo laid out", () -> photo.getWidth() > 0);

        Touch.drag(photo, photo.getWidth() / 2f, photo.getHeight() / 2f, 0, 0);
        Backend.waitFor("the viewer closing", activity::isFinishing);
    }
}
