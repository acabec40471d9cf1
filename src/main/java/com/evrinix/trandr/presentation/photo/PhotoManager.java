/*
 * Launches the camera, the gallery picker or the uCrop cropper from a BaseActivity. Each launch
 * first registers the caller's result callback on the activity under the request code the launch
 * uses. For the camera and the picker it also registers a permission callback under a fixed
 * permission request code, then asks for the needed permissions. If all are already granted it
 * launches at once; otherwise the launch waits for that callback. Camera output goes to one
 * fixed-name file whose Uri is kept in a static field, and cropping writes a square image to
 * another fixed-name file.
 */
package com.evrinix.trandr.presentation.photo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.evrinix.trandr.permission.OnRequestPermissionCallBack;
import com.evrinix.trandr.permission.PermissionManager;
import com.evrinix.trandr.presentation.activity.base.BaseActivity;
import com.evrinix.trandr.presentation.activity.base.OnActivityResultCallback;
import com.evrinix.trandr.tool.Constants;
import com.evrinix.trandr.tool.FileUtils;
import com.yalantis.ucrop.UCrop;

public class PhotoManager {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static PhotoManager instance;

    public static final String PHOTO_UPLOAD = "photo_upload";
    public static final String TAKE_PHOTO_FILE_NAME = "take_photo.jpg";
    public static final String CROP_IMAGE_FILE_NAME = "crop_image.jpg";

    private Uri cropPhotoUri;
    /**
     * Static and filled on the first getTakePhotoUri call, so every later capture in the process
     * targets the same take_photo.jpg Uri.
     */
    private static Uri uploadPhotoUri;

    public static PhotoManager getInstance() {
        if (instance == null) {
            instance = new PhotoManager();
        }

        return instance;
    }

    /*
     * @return The Uri where the photo is stored after taking photo is finished.
     */
    public static Uri getTakePhotoUri(Context context) {
        if (uploadPhotoUri == null) {
            uploadPhotoUri = FileUtils.getFileUri(TAKE_PHOTO_FILE_NAME, context, true, true);
        }
        return uploadPhotoUri;
    }

    /**
     * The shorter overloads default to Constants.REQ_TAKE_PHOTO for the result and to the rear
     * camera (isFrontCamera false).
     */
    public void takePhoto(final BaseActivity activity, OnActivityResultCallback callback) {
        takePhoto(activity, callback, false);
    }

    public void takePhoto(final BaseActivity activity, OnActivityResultCallback callback, boolean isFrontCamera) {
        takePhoto(activity, Constants.REQ_TAKE_PHOTO, callback, isFrontCamera);
    }

    public void takePhoto(final BaseActivity activity, int activityRequestCode, OnActivityResultCallback callback) {
        takePhoto(activity, activityRequestCode, callback, false);
    }

    /**
     * The camera starts under activityRequestCode, at once if the permissions are already granted, else
     * after the permission prompt (REQ_TAKE_PHOTO_PERMISSION) is granted.
     */
    public void takePhoto(final BaseActivity activity, int activityRequestCode, OnActivityResultCallback callback, boolean isFrontCamera) {
        // The result callback is registered before anything is launched, so it is in place
        // whichever path starts the camera.
        activity.registerActivityResultCallback(activityRequestCode, callback);

        final int requestCode = Constants.REQ_TAKE_PHOTO_PERMISSION;
        activity.registerPermissionRequestCallback(requestCode, new OnRequestPermissionCallBack() {
            @Override
            public void onPermissionRequested(int permissionRequestCode) {
                // Only REQ_TAKE_PHOTO_PERMISSION starts the camera from this listener.
                if (permissionRequestCode == requestCode) {
                    activity.startActivityForResult(
                            getTakePhotoIntent(getTakePhotoUri(activity), isFrontCamera),
                            activityRequestCode);
                }
            }
        });

        // Permissions of camera and SD card
        boolean isGrantedAll = PermissionManager.checkAndRequestPermissions(activity,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);

        if (isGrantedAll) {
            activity.startActivityForResult(getTakePhotoIntent(getTakePhotoUri(activity), isFrontCamera), activityRequestCode);
        }
    }

    public Intent getTakePhotoIntent(Uri uri, boolean isFrontCamera) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (isFrontCamera) {
            intent.putExtra("camerasensortype", 2); // use front camera
        }

        // With EXTRA_OUTPUT set, the camera app writes the full image to the given Uri instead of
        // returning a small bitmap in the result intent.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);

        return intent;
    }

    public void cropImage(BaseActivity activity, Uri sourceUri, final OnActivityResultCallback callback) {
        // A fresh Uri for the same crop_image.jpg name is built on every call.
        cropPhotoUri = FileUtils.getFileUri(CROP_IMAGE_FILE_NAME, activity, true);

        // uCrop reports its result under UCrop.REQUEST_CROP, so the callback is keyed to that code
        // rather than a caller-supplied one.
        activity.registerActivityResultCallback(UCrop.REQUEST_CROP, callback);

        // The crop is fixed to a 1:1 aspect ratio, and the output is at most 1000 by 1000 pixels.
        UCrop.of(sourceUri, cropPhotoUri)
                .withAspectRatio(1, 1)
                .withMaxResultSize(1000, 1000)
                .start(activity);
    }

    public void selectPhoto(BaseActivity activity, OnActivityResultCallback callback) {
        // Defaults the result code to Constants.REQ_SELECT_PHOTO.
        selectPhoto(activity, Constants.REQ_SELECT_PHOTO, callback);
    }

    public void selectPhoto(final BaseActivity activity, int activityRequestCode, OnActivityResultCallback callback) {
        activity.registerActivityResultCallback(activityRequestCode, callback);

        final int requestCode = Constants.REQ_SELECT_PHOTO_PERMISSION;

        activity.registerPermissionRequestCallback(requestCode, new OnRequestPermissionCallBack() {
            @Override
            public void onPermissionRequested(int permissionRequestCode) {
                // Unlike takePhoto there is no request code check; every call of this listener
                // opens the picker under activityRequestCode.
                activity.startActivityForResult(
                        new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
                        activityRequestCode);
            }
        });

        // Permission of SD card
        boolean isGrantedAll = PermissionManager.checkAndRequestPermissions(activity,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);

        // With the permissions already granted the picker starts under activityRequestCode.
        if (isGrantedAll) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            activity.startActivityForResult(intent, activityRequestCode);
        }
    }
}
