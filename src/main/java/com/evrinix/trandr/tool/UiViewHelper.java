package com.evrinix.trandr.tool;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.StringRes;

import com.evrinix.trandr.network.ErrorCode;
import com.evrinix.trandr.network.NetworkService;

import org.json.JSONObject;

public class UiViewHelper {

    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void setNavigationBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setNavigationBarColor(color);
        }
    }

    /**
     * In pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * In pixels; 0 when the platform does not say.
     */
    public static int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * Logs the failure and toasts the message for the response's error_code. message is for the
     * log only; error may be null.
     */
    public static void showErrorMessage(String tag, String message, JSONObject error) {
        Log.e(tag, message + ": " + error);
        ToastUtil.showShort(ErrorCode.getErrorMessageResource(getErrorCode(error)));
    }

    /**
     * Toasts the message for the response's error_code, or message when it has none.
     */
    public static void showErrorMessage(String tag, @StringRes int message, JSONObject error) {
        Log.e(tag, "Request failed: " + error);
        int errorCode = getErrorCode(error);
        ToastUtil.showShort(errorCode != 0 ? ErrorCode.getErrorMessageResource(errorCode) : message);
    }

    private static int getErrorCode(JSONObject error) {
        return error == null ? 0 : error.optInt(NetworkService.ERROR_CODE);
    }
}
