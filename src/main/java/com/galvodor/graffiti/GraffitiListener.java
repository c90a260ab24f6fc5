/*
 * Callbacks from GraffitiView. That view calls only onReady, once its size is first non-zero, and
 * onSaved, with null as the second bitmap.
 */
package com.galvodor.graffiti;

import android.graphics.Bitmap;

/**
 * GraffitiView 的回调
 */
public interface GraffitiListener {

    /**
     * 保存：bitmap 为擦过的图片（图片原大小）；bitmapEraser 为橡皮擦用的底图，本视图擦成白色，没有底图时为 null
     */
    void onSaved(Bitmap bitmap, Bitmap bitmapEraser);

    void onError(int i, String msg);

    /** 视图有了大小，可以开始涂擦 */
    void onReady();

    void onCreateSelectableItem(GraffitiView.Pen pen, float x, float y);

    void onSelectedItem(GraffitiSelectableItem selectableItem, boolean selected);
}
