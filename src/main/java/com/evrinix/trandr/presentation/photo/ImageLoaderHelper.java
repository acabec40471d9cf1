/*
 * Configures the global Universal Image Loader and offers shortcuts that show an image as rounded,
 * blurred and rounded, or circular. init builds the singleton's caches and default options, and
 * must run before any show method, since each one calls ImageLoader.getInstance().displayImage.
 * Most shortcuts build their options through getDisplayOptions, which uses one placeholder for
 * loading, empty and failed states. The Uri overloads first turn the Uri into a local path through
 * FileUtils.getRealFilePath. showMomentImage builds its own options with no placeholder and
 * reports progress to a listener.
 */
package com.evrinix.trandr.presentation.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.L;
import com.evrinix.trandr.tool.FileUtils;

import java.io.File;
import java.io.IOException;

public class ImageLoaderHelper {

    /**
     * Fade length in milliseconds used by the custom rounded displayers. The default options in
     * init use their own 300 ms fade.
     */
    public static final int FADE_DISPLAY_DURATION = 800;

    private static final String IMAGE_PIPELINE_CACHE_DIR = "image_cache";


    /**
     * The memory cache gets a quarter of the VM's maximum heap; for example, a 256 MB heap gives
     * 64 MB. The disk cache is capped at 104857600 bytes, which is 100 MiB.
     */
    private static final int MAX_HEAP_SIZE = (int) Runtime.getRuntime().maxMemory();
    private static final int MAX_DISK_CACHE_SIZE = 104857600;
    private static final int MAX_MEMORY_CACHE_SIZE = MAX_HEAP_SIZE / 4;


    public static void init(Context context) {
        // These defaults apply only to calls that pass no options; each helper below passes its
        // own. RGB_565 uses 2 bytes per pixel and has no alpha channel. FadeInBitmapDisplayer(300,
        // true, false, false) fades only images that come from the network, not from disk or
        // memory.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .displayer(new FadeInBitmapDisplayer(300, true, false, false))
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.threadPoolSize(5);
        // Keeps one decoded size per image URI in the memory cache instead of one per target view
        // size.
        config.denyCacheImageMultipleSizesInMemory();
        config.memoryCache(new LruMemoryCache(MAX_MEMORY_CACHE_SIZE));
        config.memoryCacheSize(MAX_MEMORY_CACHE_SIZE);
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(MAX_DISK_CACHE_SIZE);

        // The cache folder sits inside the app's private cache directory, so the system may clear
        // it.
        File cacheDir = context.getApplicationContext().getCacheDir();
        File photoCacheDir = new File(cacheDir, IMAGE_PIPELINE_CACHE_DIR);
        if (!photoCacheDir.exists()) {
            photoCacheDir.mkdir();
        }

        try {
            config.diskCache(new LruDiskCache(photoCacheDir, new Md5FileNameGenerator(), MAX_DISK_CACHE_SIZE));
        } catch (IOException e) {
            // Left unset, the loader makes its own cache from the size and name generator above.
        }
        // Queued load tasks run in the order they were requested.
        config.tasksProcessingOrder(QueueProcessingType.FIFO);
        config.defaultDisplayImageOptions(options);
        ImageLoader.getInstance().init(config.build());

        L.disableLogging();
    }

    public static void showRoundCornerImage(Context context, Uri uri, ImageView destView,
                                            int radius, int placeHolderId, boolean disableCache) {
        // The Uri is resolved to a local file path first; what the loader does with that path
        // depends on what getRealFilePath returns.
        String localPath = FileUtils.getRealFilePath(context, uri);
        BitmapDisplayer bitmapDisplayer = new CenterCropRoundedBitmapDisplayer(radius);
        ImageLoader.getInstance().displayImage(localPath, destView, getDisplayOptions(bitmapDisplayer, placeHolderId, disableCache));
    }

    public static void showRoundCornerImage(Context context, String url, ImageView destView,
                                            int radius, int placeHolderId, boolean disableCache) {
        BitmapDisplayer bitmapDisplayer = new CenterCropRoundedBitmapDisplayer(radius);
        ImageLoader.getInstance().displayImage(url, destView, getDisplayOptions(bitmapDisplayer, placeHolderId, disableCache));
    }

    public static void showBlurRoundCornerImage(Context context, String url, ImageView destView,
                                                int radius, int placeHolderId, boolean disableCache) {
        // The single-argument constructor is used, so radius sets the corner radius and the blur
        // keeps its default of 60.
        BitmapDisplayer bitmapDisplayer = new BlurRoundedBitmapDisplayer(radius);
        ImageLoader.getInstance().displayImage(url, destView, getDisplayOptions(bitmapDisplayer, placeHolderId, disableCache));
    }

    public static void showCircleImage(Context context, Uri uri, ImageView destView, int placeHolderId) {
        String localPath = FileUtils.getRealFilePath(context, uri);
        ImageLoader.getInstance().displayImage(localPath, destView, getDisplayOptions(new CircleBitmapDisplayer(), placeHolderId, false));
    }

    public static void showCircleImage(Context context, String url, ImageView destView, int placeHolderId) {
        ImageLoader.getInstance().displayImage(url, destView, getDisplayOptions(new CircleBitmapDisplayer(), placeHolderId, false));
    }

    public static void showCircleDrawableResource(int resId, ImageView destView) {
        ImageLoader.getInstance().displayImage("drawable://" + resId, destView, getDisplayOptions(new CircleBitmapDisplayer(), 0, false));
    }

    /**
     * Unlike the other helpers, this caches in both memory and disk regardless of any flag, sets
     * no placeholder and no EXIF handling, and forwards load events to listener.
     */
    public static void showMomentImage(String url, ImageView destView, int radius, ImageLoadingListener listener) {
        BitmapDisplayer bitmapDisplayer = new CenterCropRoundedBitmapDisplayer(radius);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(bitmapDisplayer)
                .bitmapConfig(Bitmap.Config.ARGB_8888).build();
        ImageLoader.getInstance().displayImage(url, destView, options, listener);
    }

    /**
     * When disableCache is true, both memory and disk caching are switched off together.
     * considerExifParams lets the loader apply the EXIF orientation so camera photos display
     * upright. ARGB_8888 keeps alpha at 4 bytes per pixel.
     */
    public static DisplayImageOptions getDisplayOptions(BitmapDisplayer bitmapDisplayer, int placeHolderId, boolean disableCache) {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(placeHolderId)
                .showImageForEmptyUri(placeHolderId)
                .showImageOnFail(placeHolderId)
                .cacheInMemory(!disableCache)
                .cacheOnDisk(!disableCache)
                .considerExifParams(true)
                .displayer(bitmapDisplayer)
                .bitmapConfig(Bitmap.Config.ARGB_8888).build();
    }
}
