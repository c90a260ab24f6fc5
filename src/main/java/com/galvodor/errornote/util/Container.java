package com.galvodor.errornote.util;

import android.graphics.Bitmap;

/**
 * 拍照、裁剪、编辑几个页面之间共用的图片和模式
 * 模式：0 录入错题，1 搜题，2 补图，5-9 错题详情里重拍
 */
public class Container {
    // 图片统一缩放到的宽度
    private static final int IMAGE_WIDTH = 800;

    private static Container instance;

    private Bitmap bitmap;
    private int mode;

    public static synchronized Container getInstance() {
        if (instance == null) {
            instance = new Container();
        }
        return instance;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getImageWidth() {
        return IMAGE_WIDTH;
    }
}
