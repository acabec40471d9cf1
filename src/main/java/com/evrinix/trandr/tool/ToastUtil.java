/*
 * Shows short or long toasts from a literal message or a string resource id, always through the
 * context that EvriNix.getContext() returns.
 */
package com.evrinix.trandr.tool;

import android.widget.Toast;

import androidx.annotation.StringRes;

import com.evrinix.trandr.EvriNix;

/**
 * Toasts on the application context, so they outlive the screen that shows them.
 */
public class ToastUtil {

    public static void showShort(String message) {
        Toast.makeText(EvriNix.getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The int overload looks the id up in that context's resources, so it must be a real string
     * resource id, not a plain number.
     */
    public static void showShort(@StringRes int resId) {
        Toast.makeText(EvriNix.getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(String message) {
        Toast.makeText(EvriNix.getContext(), message, Toast.LENGTH_LONG).show();
    }

    public static void showLong(@StringRes int resId) {
        Toast.makeText(EvriNix.getContext(), resId, Toast.LENGTH_LONG).show();
    }
}
