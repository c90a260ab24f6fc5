/*
 * Shows the bitmap held in the shared Container in a plain ImageView, closes when there is none,
 * and opens the menu screen when back is released.
 */
package com.galvodor.errornote;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.galvodor.errornote.util.Container;

public class Demo3 extends Activity {
    private static final String TAG = "Demo3";
    ImageView mCropImageView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);
        Bitmap mOriginalBitmap = Container.getInstance().getBitmap();
        // finish only schedules closing and the method keeps running, so the null check below
        // keeps a missing bitmap out of the view.
        if (mOriginalBitmap == null) {
            finish();
        }
        mCropImageView = findViewById(R.id.crop_image);
        if (mCropImageView != null && mOriginalBitmap != null) {
            mCropImageView.setImageBitmap(mOriginalBitmap);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent();
                intent.setClass(Demo3.this, MenuActivity.class);
                startActivity(intent);
                finish();
                break;
        }
        // Even after opening the menu and finishing, false is returned, so the key release is not
        // reported as consumed.
        return false;
    }
}
