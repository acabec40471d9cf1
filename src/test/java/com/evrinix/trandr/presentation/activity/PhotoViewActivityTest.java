/*
 * Seeds a moment with a photo posted by another user, then opens the moments list as a second
 * user. Tapping the moment's picture must start the photo viewer, with that photo passed in the
 * "images" extra. The viewer is built from that intent and left to load the picture, and a single
 * tap on it must finish the screen.
 */
package com.evrinix.trandr.presentation.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.evrinix.trandr.MomentSeed.await;
import static com.evrinix.trandr.MomentSeed.logIn;
import static com.evrinix.trandr.MomentSeed.openMoments;
import static com.evrinix.trandr.MomentSeed.photo;
import static com.evrinix.trandr.MomentSeed.post;
import static com.evrinix.trandr.MomentSeed.row;
import static com.evrinix.trandr.MomentSeed.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewActivityTest {
    @Before
    public void setUp() {
        Backend.server();
    }

    @Test
    public void momentPhotoOpensFullScreenAndATapCloses() {
        String[] ann = user("Ann");
        String photo = photo(ann[1]);
        post(ann[1], photo, "look at this");
        logIn("Me");
        HomeActivity home = openMoments();
        View image = row(home, "look at this").findViewById(R.id.moment_image);
        await("the moment's photo", () -> ((ImageView) image.findViewById(R.id.pending_image_img)).getDrawable() != null);

        image.performClick();
        // Read from the home screen's shadow, because the click on the row's image starts the
        // viewer from there.
        Intent viewer = shadowOf(home).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(photo, viewer.getStringExtra("images"));
        PhotoViewActivity screen = Robolectric.buildActivity(PhotoViewActivity.class, viewer).setup().get();
        ImageView full = screen.findViewById(R.id.photo_view_image_op);
        // Only a BitmapDrawable exactly 64 pixels wide counts, so the wait ends once the viewer
        // shows a decoded bitmap of that width rather than any drawable.
        await("the full photo", () -> full.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth() == 64);

        long t = SystemClock.uptimeMillis();
        float x = full.getWidth() / 2f, y = full.getHeight() / 2f;
        // DOWN and UP at the same point, 50 ms apart, make a tap with no movement, which the
        // assertion expects to close the viewer.
        full.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        full.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(screen.isFinishing());
    }
}
