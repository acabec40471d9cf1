// Stand-in for uCrop's UCropActivity (not served by any registry): crops at once, with no user interaction.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Cuts the centre of the source image to the asked aspect ratio, scales it down to the asked
 * maximum size, writes it as JPEG to the destination and finishes with RESULT_OK. On a failure
 * it finishes with RESULT_CANCELED.
 */
public class UCropActivity extends Activity {

    private static final String TAG = "UCropActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri output = intent.getParcelableExtra(UCrop.EXTRA_DESTINATION);
        try {
            Bitmap cropped = crop(intent, decode(intent.getParcelableExtra(UCrop.EXTRA_SOURCE)));
            try (OutputStream out = getContentResolver().openOutputStream(output)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_DESTINATION, output));
        } catch (IOException e) {
            Log.e(TAG, "Crop failed", e);
        }
        finish();
    }

    private Bitmap decode(Uri source) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(source)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new FileNotFoundException("Not an image: " + source);
            }
            return bitmap;
        }
    }

    private static Bitmap crop(Intent intent, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float ratioX = intent.getFloatExtra(UCrop.EXTRA_RATIO_X, width);
        float ratioY = intent.getFloatExtra(UCrop.EXTRA_RATIO_Y, height);
        int cropWidth = Math.min(width, Math.round(height * ratioX / ratioY));
        int cropHeight = Math.min(height, Math.round(width * ratioY / ratioX));
        float scale = Math.min(1f, Math.min(intent.getIntExtra(UCrop.EXTRA_MAX_WIDTH, cropWidth) / (float) cropWidth,
                intent.getIntExtra(UCrop.EXTRA_MAX_HEIGHT, cropHeight) / (float) cropHeight));
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight, matrix, true);
    }
}
