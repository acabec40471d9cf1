/*
 * Callback carrying the request code of a completed permission request.
 */
package com.evrinix.trandr.permission;

public interface OnRequestPermissionCallBack {
    void onPermissionRequested(int requestCode);
}
