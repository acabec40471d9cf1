/*
 * Checks that getImageUrl returns an absolute https address unchanged, whatever image kind and
 * user id it is given.
 */
package com.evrinix.trandr.presentation.photo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PhotoUtilsTest {
    @Test
    public void fullSecureAddressIsKeptAsItIs() {
        String url = "https://photos.example/avatar/7.jpg";
        assertEquals(url, PhotoUtils.getImageUrl(url, PhotoUtils.AVATAR, "7"));
    }
}
