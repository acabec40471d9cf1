/*
 * Writes a 1875×1000 black JPEG into the app's cache directory and passes it to
 * BitmapUtil.compressBitmapFileForUpload. It then checks that the returned Size and the bounds of
 * the file written back are both 750×400.
 */
package com.evrinix.trandr.tool;

import android.graphics.BitmapFactory;

import com.google.android.gms.common.images.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilTest {
    @Test
    public void aPhotoTwoAndAHalfTimesTooWideIsWrittenAtTheReturnedSize() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wide.jpg");
        // 1875/750 and 1000/400 both equal 2.5, so the expected size keeps the aspect ratio.
        ImageIO.write(new BufferedImage(1875, 1000, BufferedImage.TYPE_INT_RGB), "jpg", file);
        Size size = BitmapUtil.compressBitmapFileForUpload(file);
        BitmapFactory.Options written = new BitmapFactory.Options();
        // Decoding with inJustDecodeBounds reads only the dimensions and decodes no pixels.
        written.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), written);
        assertEquals(new Size(750, 400), size);
        assertEquals(new Size(750, 400), new Size(written.outWidth, written.outHeight));
    }
}
