package com.evrinix.trandr.tool;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GalleryUtil {
    private static final String TAG = "GalleryUtil";

    /**
     * Copies a picked image into the app's cache and returns the copy's path, or null when the
     * image cannot be read. Callers compress and rotate the file in place, so the user's own
     * picture is never touched, and a path works under scoped storage. Each picked Uri gets its
     * own copy, so several picks can be held at once.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        File copy = new File(context.getCacheDir(), "gallery_" + Integer.toHexString(uri.toString().hashCode()) + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            return copy.getPath();
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Read picked image failed: " + uri, e);
            return null;
        }
    }
}
