/*
 * Resizes and reorients image files in place, re-encoding each result as quality-90 JPEG over the
 * original file. compressBitmapFileForUpload first reads only the bounds and scales both sides by
 * one ratio to fit 750 by 1334 or the given limits. It then decodes with sampling and scales to
 * the exact size. rotateBitmapFile applies the EXIF rotation, and both methods write through
 * compressToFile.
 */
package com.evrinix.trandr.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import com.google.android.gms.common.images.Size;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {
    public static final int MAX_BITMAP_WIDTH = 750;
    public static final int MAX_BITMAP_HEIGHT = 1334;
    private static final String TAG = "BitmapUtils";

    public static Size compressBitmapFileForUpload(File file) {
        return compressBitmapFileForUpload(file, MAX_BITMAP_WIDTH, MAX_BITMAP_HEIGHT);
    }

    public static Size compressBitmapFileForUpload(File file, int maxWidth, int maxHeight) {
        Size targetSize = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            int width = options.outWidth;
            int height = options.outHeight;
            Log.i(TAG, "source width: " + width + " height: " + height);
            double reduceRate = 0;
            // The larger ratio wins, so both sides fit and the aspect ratio is kept. For example,
            // 1500×2000 against 750×1334 gives ratios 2.0 and about 1.5, so reduceRate is 2 and
            // the result is 750×1000. An image within bounds keeps its size, with reduceRate 0.
            if (width > maxWidth || height > maxHeight) {
                double rate = (double) width / maxWidth;
                double rateH = (double) height / maxHeight;
                if (rate > rateH) {
                    reduceRate = rate;
                } else {
                    reduceRate = rateH;
                }

                height = (int) (height / reduceRate);
                width = (int) (width / reduceRate);
            }
            options.inJustDecodeBounds = false;
            options.outHeight = height;
            options.outWidth = width;
            // Integer part, so the decoded image is never smaller than the target: a ratio of 2.5
            // gives 2, and an image within bounds (ratio 0) gives full size.
            options.inSampleSize = (int) reduceRate;

            Bitmap bitmap =  BitmapFactory.decodeFile(file.getPath(), options);
            // Sampling only gets near the target, and BitmapFactory rounds inSampleSize down to a
            // power of two, so createScaledBitmap sets the exact width and height.
            compressToFile(Bitmap.createScaledBitmap(bitmap, width, height, true), file);

            targetSize = new Size(width, height);
        } catch (Exception e) {
            Log.e(TAG, "Compress bitmap failed: "+e.getMessage());
            // Any failure, including a file that cannot be decoded, returns a 0×0 size instead of
            // throwing, so callers must check for it.
            targetSize = new Size(0, 0);
        }
        return targetSize;
    }

    public static void rotateBitmapFile(File file) {
        int rotate = 0;
        try {
            ExifInterface exif = new ExifInterface(file.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations are handled. Flipped or transposed orientations, or
            // an unreadable tag, leave rotate at 0, and the file is still re-encoded.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        Matrix matrix = new Matrix();
        matrix.postRotate(rotate);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        try {
            // The rewritten JPEG carries no EXIF data, so its orientation tag is dropped and the
            // image will not be turned a second time.
            compressToFile(rotatedBitmap, file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void compressToFile(Bitmap bitmap, File file) throws IOException {
        // Encoding into memory first means the target file, which is the source itself here, is
        // truncated only after the JPEG bytes exist.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);

        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(stream.toByteArray());
            fos.flush();
        }
    }
}
