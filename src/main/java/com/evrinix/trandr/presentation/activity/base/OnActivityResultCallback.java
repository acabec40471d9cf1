package com.evrinix.trandr.presentation.activity.base;

import android.content.Intent;

/**
 * Receives an activity result registered through BaseActivity.registerActivityResultCallback.
 * Called only for RESULT_OK.
 */
public interface OnActivityResultCallback {
    void onActivityResult(int requestCode, Intent data);
}
