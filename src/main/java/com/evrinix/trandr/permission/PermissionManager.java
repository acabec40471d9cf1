/*
 * Checks runtime permissions and requests any that are not yet granted. Both methods return true
 * when nothing needs asking, including below Android M, where permissions are granted at install
 * time. They return false after launching a request, whose answer later reaches the activity's
 * permission result callback under requestCode.
 */
package com.evrinix.trandr.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {
    public static boolean checkAndRequestPermission(Activity activity, String permission, int requestCode) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Only the missing subset is requested. For example, with CAMERA already granted, {CAMERA,
     * RECORD_AUDIO} prompts for RECORD_AUDIO alone. An empty array returns true.
     */
    public static boolean checkAndRequestPermissions(Activity activity, String[] permissions, int requestCode) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            List<String> list = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    list.add(permission);
                }
            }
            if (list.size() > 0) {
                ActivityCompat.requestPermissions(activity, list.toArray(new String[0]), requestCode);
                return false;
            }
        }
        return true;
    }
}
