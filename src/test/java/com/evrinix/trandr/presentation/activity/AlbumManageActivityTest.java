/*
 * Opens AlbumManageActivity with an empty intent, no uid or images. It checks that the screen
 * finishes during setup and shows the toast "Album is empty." instead of staying open.
 */
package com.evrinix.trandr.presentation.activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AlbumManageActivityTest {
    @Test
    public void missingAlbumClosesWithANotice() {
        AlbumManageActivity album = Robolectric.buildActivity(AlbumManageActivity.class).setup().get();
        assertTrue(album.isFinishing());
        assertEquals("Album is empty.", ShadowToast.getTextOfLatestToast());
    }
}
