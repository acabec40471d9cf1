package com.evrinix.trandr.tool;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Working files (camera output, crop output, picked photos, the downloaded APK) live in the app's
 * external files directory, or its internal one when there is no external storage. Other apps
 * reach them through the FileProvider of authority {package}.fileprovider.
 */
public class FileUtils {

    public static File getFile(String fileName, Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return new File(dir, fileName);
    }

    public static Uri getFileUri(String fileName, Context context, boolean isImage) {
        return getFileUri(fileName, context, isImage, false);
    }

    /**
     * A Uri of getFile(fileName). An image used inside the app (the uCrop output) gets a file://
     * Uri. A file another app opens (the APK for the installer) or writes (the camera output,
     * isCapture) gets a FileProvider content:// Uri, since file:// Uris may not leave the app.
     */
    public static Uri getFileUri(String fileName, Context context, boolean isImage, boolean isCapture) {
        File file = getFile(fileName, context);
        if (isImage && !isCapture) {
            return Uri.fromFile(file);
        }
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * The local path as Universal Image Loader takes it: file:///...
     */
    public static String getFilePath(String path) {
        return "file://" + path;
    }

    public static String getFilePath(File file) {
        return getFilePath(file.getAbsolutePath());
    }

    /**
     * A string Universal Image Loader can load: file:// with the path for a file Uri (or a bare
     * path), else the Uri itself, which the loader reads through the content resolver.
     */
    public static String getRealFilePath(Context context, Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return getFilePath(uri.getPath());
        }
        return uri.toString();
    }
}
