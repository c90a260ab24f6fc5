/*
 * Thin wrapper that feeds touch events to a platform ScaleGestureDetector. The listener base
 * supplies an empty onScaleEnd, so subclasses implement only onScale and onScaleBegin.
 */
package com.galvodor.graffiti;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * 双指缩放手势，交给 OnTouchGestureListener 处理
 */
public class TouchGestureDetector {

    public static abstract class OnTouchGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

    private final ScaleGestureDetector mScaleGestureDetector;

    public TouchGestureDetector(Context context, OnTouchGestureListener listener) {
        mScaleGestureDetector = new ScaleGestureDetector(context, listener);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Returns the scale detector's own result for the event.
        return mScaleGestureDetector.onTouchEvent(event);
    }
}
