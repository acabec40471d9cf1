/*
 * Turns stored photo ids into full image URLs and extracts ids from URLs. getImageUrl returns
 * http, https and file paths unchanged. Other paths get the base URL, user id and a folder for
 * avatar and moment types, plus a .jpg or _s.jpg ending; every other type gives "". The type
 * constants are also sent as the upload "type" field, as in VerifyPhotoSubmitFragment.
 */
package com.evrinix.trandr.presentation.photo;

import com.evrinix.trandr.tool.CommonUtil;

public class PhotoUtils {

    /**
     * The base URL can be overridden with the trandr.image.url system property; otherwise the
     * built-in default is used.
     */
    public static final String IMAGE_SERVER_URL = System.getProperty("trandr.image.url", "https://cdn.photo-service.example/User/");

    public static final String JPG_SUFFIX = ".jpg";

    public static final String THUMB_SUFFIX = "_s.jpg";

    public static final String AVATAR_PREFIX = "/userimg/";

    public static final String MOMENT_PREFIX = "/moment/";

    public static final int AVATAR = 1;
    public static final int MOMENT = 2;
    public static final int ALBUM = 3;
    public static final int PRIVATE_ALBUM = 4;
    public static final int INCOME = 5;
    public static final int VERIFICATION = 6;

    public static String getImageUrl(String path, int type, String userId, boolean isThumbnail) {

        // Example: path "abc", type AVATAR, userId "42", thumbnail true gives IMAGE_SERVER_URL +
        // "42/userimg/abc_s.jpg". A path that CommonUtil.empty accepts also takes this branch, so
        // for an avatar it gives the folder URL followed by the suffix.
        if (CommonUtil.empty(path) || (!path.startsWith("http://") && !path.startsWith("https://") && !path.startsWith("file://"))) {

            String prefix = "";

            switch (type) {
                case AVATAR:
                    prefix = IMAGE_SERVER_URL + userId + AVATAR_PREFIX;
                    break;
                case MOMENT:
                    prefix = IMAGE_SERVER_URL + userId + MOMENT_PREFIX;
                    break;
            }

            String suffix = "";

            if (isThumbnail) {
                suffix = THUMB_SUFFIX;
            } else {
                suffix = JPG_SUFFIX;
            }

            // Only avatar and moment types have a server URL
            return prefix.isEmpty() ? "" : prefix + path + suffix;
        } else {
            return path;
        }
    }

    public static String getImageUrl(String path, int type, String userId) {
        boolean isThumbnail = false;

        return getImageUrl(path, type, userId, isThumbnail);
    }

    public static String getPhotoIdFromURL(String url) {
        // Example: ".../moment/abc.jpg" gives "abc", and "x/abc_s.jpg" gives "abc_s". A URL whose
        // only slash is at index 0, or that does not end in .jpg, is returned unchanged.
        if (url.lastIndexOf("/") > 0 && url.endsWith(JPG_SUFFIX)) {
            return url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf(JPG_SUFFIX));
        } else {
            return url;
        }
    }

    public static boolean isLocal(String path) {
        if (CommonUtil.empty(path) || !path.startsWith("file://")) {
            return false;
        } else {
            return true;
        }


    }
}
