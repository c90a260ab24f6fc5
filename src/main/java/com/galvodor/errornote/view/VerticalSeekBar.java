/*
 * Vertical slider drawn as a gray track, a green fill from the thumb down and a round thumb.
 * Progress 0..max maps to bottom..top, and drags are reported to an optional listener.
 */
package com.galvodor.errornote.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 竖直的滑动条：上端为最大值，下端为 0，拖动时改变进度
 */
public class VerticalSeekBar extends View {

    public interface OnVerticalSeekBarChangeListener {
        void onProgressChanged(VerticalSeekBar SeekBar, int progress);

        void onStartTrackingTouch(VerticalSeekBar SeekBar, int progress);

        void onStopTrackingTouch(VerticalSeekBar SeekBar, int progress);
    }

    private int max = 100;
    private int progress;
    private OnVerticalSeekBarChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMax(int max) {
        this.max = max;
        // Clamps the current progress into the new range again.
        setProgress(progress);
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(max, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setOnVerticalSeekBarChangeListener(OnVerticalSeekBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * The thumb radius is a quarter of the width. The track runs from r to height - r, so the
     * thumb never leaves the view.
     */
    private float radius() {
        return getWidth() / 4f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = radius(), x = getWidth() / 2f;
        // Example: width 40 and height 200 give r = 10; progress 25 of 100 puts the thumb at 10 +
        // 180 * 75/100 = 145.
        float y = r + (getHeight() - 2 * r) * (max - progress) / (float) max;
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(r / 2);
        canvas.drawLine(x, r, x, getHeight() - r, paint);
        paint.setColor(Color.rgb(0x2E, 0x7D, 0x32));
        canvas.drawLine(x, y, x, getHeight() - r, paint);
        canvas.drawCircle(x, y, r, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float r = radius();
        // Inverse of the mapping in onDraw: on that view, a touch at y 145 gives (200 - 10 -
        // 145)/180 = 0.25, so value 25. Touches beyond either end are clamped.
        float ratio = (getHeight() - r - event.getY()) / (getHeight() - 2 * r);
        int value = Math.max(0, Math.min(max, Math.round(ratio * max)));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press only reports the start; the thumb moves on the first MOVE or on release.
                if (listener != null) listener.onStartTrackingTouch(this, progress);
                break;
            case MotionEvent.ACTION_MOVE:
                if (value != progress) {
                    setProgress(value);
                    if (listener != null) listener.onProgressChanged(this, progress);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setProgress(value);
                if (listener != null) listener.onStopTrackingTouch(this, progress);
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
}
