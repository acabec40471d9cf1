// Stand-in for PhotoView's OnPhotoTapListener (not served by any registry): only the members this app calls.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {

    /**
     * @param x where the tap fell across the shown photo, 0 at its left edge and 1 at its right
     * @param y the same from its top edge to its bottom edge
     */
    void onPhotoTap(ImageView view, float x, float y);
}
