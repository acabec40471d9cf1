// Stand-in for SmartRefreshLayout 1.x SmartUtil (not served by any registry): only the members this app calls.
package com.scwang.smartrefresh.layout.util;

import android.content.res.Resources;

public class SmartUtil {

    /**
     * Converts dp to whole pixels on the screen's density.
     */
    public static int dp2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
