package com.evrinix.trandr.presentation.activity.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import com.evrinix.trandr.R;
import com.evrinix.trandr.permission.OnRequestPermissionCallBack;
import com.evrinix.trandr.presentation.widget.dialog.DialogFactory;

import org.json.JSONObject;

/**
 * Base of every screen: starts the next screen with a window transition, plays the back
 * transition on leaving, and hands activity and permission results to registered callbacks.
 * <p>
 * Transition codes: 1 slide in from the right, 2 slide up from the bottom, 3 slide down (back of 2),
 * 7 fade in from the centre, 8 fade out (back of 9), 9 scale in, 10 slide in from the left (back of 1).
 */
public class BaseActivity extends AppCompatActivity {

    private final SparseArray<OnActivityResultCallback> activityResultCallbacks = new SparseArray<>();
    private final SparseArray<OnRequestPermissionCallBack> permissionRequestCallbacks = new SparseArray<>();

    public void startNextActivity(Intent intent) {
        startNextActivity(intent, 1);
    }

    public void startNextActivity(Intent intent, int transition) {
        startActivity(intent);
        setNextActivityTransition(transition);
    }

    public void startNextActivity(Context context, Class<?> activityClass) {
        startNextActivity(new Intent(context, activityClass));
    }

    public void startNextActivity(Context context, Class<?> activityClass, int transition) {
        startNextActivity(new Intent(context, activityClass), transition);
    }

    public void startNextActivityForResult(Intent intent, int requestCode, int transition) {
        startActivityForResult(intent, requestCode);
        setNextActivityTransition(transition);
    }

    /**
     * Sets the window animations of the activity change just started or finished.
     */
    public void setNextActivityTransition(int transition) {
        switch (transition) {
            case 1:
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case 2:
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_anim);
                break;
            case 3:
                overridePendingTransition(R.anim.no_anim, R.anim.slide_out_bottom);
                break;
            case 7:
                overridePendingTransition(R.anim.fade_in_center, R.anim.no_anim);
                break;
            case 8:
                overridePendingTransition(R.anim.no_anim, R.anim.fade_out);
                break;
            case 9:
                overridePendingTransition(R.anim.scale_in, R.anim.no_anim);
                break;
            case 10:
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
        }
    }

    /**
     * Transition played when this screen closes through finishAndBack or the back key.
     */
    protected void setBackTransition() {
        setNextActivityTransition(10);
    }

    public void finishAndBack() {
        finish();
        setBackTransition();
    }

    @Override
    public void onBackPressed() {
        finishAndBack();
    }

    /**
     * Log error message and display alert dialog.
     *
     * @param tag          Log message tag
     * @param errorMsg     String resource of the message to display on dialog
     * @param errorCodeMsg JSON object containing the error, sent to Log; may be null
     */
    protected void showErrorMessage(String tag, @StringRes int errorMsg, JSONObject errorCodeMsg) {
        Log.e(tag, String.valueOf(errorCodeMsg));
        DialogFactory.showAlertDialog(this, getString(R.string.alert), errorMsg);
    }

    /**
     * Log error message and display alert dialog.
     *
     * @param tag          Log message tag
     * @param errorMsg     Message to display on dialog
     * @param errorCodeMsg JSON object containing the error, sent to Log; may be null
     */
    protected void showErrorMessage(String tag, String errorMsg, JSONObject errorCodeMsg) {
        Log.e(tag, String.valueOf(errorCodeMsg));
        DialogFactory.showAlertDialog(this, getString(R.string.alert), errorMsg);
    }

    /**
     * The callback receives the result of requestCode when it comes back with RESULT_OK. A later
     * registration under the same code replaces it.
     */
    public void registerActivityResultCallback(int requestCode, OnActivityResultCallback callback) {
        activityResultCallbacks.put(requestCode, callback);
    }

    /**
     * The callback runs when the permission request under requestCode ends with every
     * permission granted.
     */
    public void registerPermissionRequestCallback(int requestCode, OnRequestPermissionCallBack callback) {
        permissionRequestCallbacks.put(requestCode, callback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        OnActivityResultCallback callback = activityResultCallbacks.get(requestCode);
        if (resultCode == RESULT_OK && callback != null) {
            callback.onActivityResult(requestCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        OnRequestPermissionCallBack callback = permissionRequestCallbacks.get(requestCode);
        // An interrupted request comes back with no results.
        if (callback == null || grantResults.length == 0) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        callback.onPermissionRequested(requestCode);
    }
}
