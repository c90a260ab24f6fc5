/*
 * Shows a bitmap fitted and centred in the view, with an extra zoom and pan, and lets a finger
 * paint white over it. Strokes are recorded in bitmap coordinates: touches go through toX and toY,
 * onDraw maps back by translating and scaling the canvas, and save replays the same strokes on an
 * unscaled canvas the size of the bitmap. Committed strokes live in mStrokes for undo and clear,
 * while mCurrent holds the stroke under the finger until it lifts.
 */
package com.galvodor.graffiti;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 橡皮擦视图：显示图片，手指拖动把图片擦成白色（圆头笔 HAND_WRITE 或实心矩形 FILL_RECT），
 * 每一笔可撤销；save 把擦过的图片按原大小交给 GraffitiListener.onSaved
 */
public class GraffitiView extends View {

    public enum Pen {
        ERASER
    }

    public enum Shape {
        HAND_WRITE, FILL_RECT
    }

    // 一笔：图片坐标下的路径或矩形
    private static class Stroke implements Undoable {
        /**
         * Shape and size are copied when the stroke is created, so setShape and setPaintSize
         * affect only strokes started later.
         */
        final Shape shape;
        final float size;
        final Path path = new Path();
        final RectF rect = new RectF();
        float startX, startY;

        Stroke(Shape shape, float size, float x, float y) {
            this.shape = shape;
            this.size = size;
            startX = x;
            startY = y;
            path.moveTo(x, y);
            rect.set(x, y, x, y);
        }

        void moveTo(float x, float y) {
            path.lineTo(x, y);
            // The rectangle spans the start point and the latest point, normalised with min/max so
            // that dragging up or left also works.
            rect.set(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x), Math.max(startY, y));
        }

        void draw(Canvas canvas, Paint paint) {
            if (shape == Shape.FILL_RECT) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(rect, paint);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(size);
                // The width is in bitmap pixels, so on screen it grows with zoom.
                canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.FILL);
                // The start dot makes a tap without movement leave a mark; its diameter matches
                // the stroke width.
                canvas.drawCircle(startX, startY, size / 2, paint);
            }
        }
    }

    private final GraffitiListener mListener;
    private Bitmap mBitmap;
    /**
     * Only Stroke instances are ever added, which the cast in drawPicture relies on.
     */
    private final List<Undoable> mStrokes = new ArrayList<Undoable>();
    private Stroke mCurrent;
    private Shape mShape = Shape.HAND_WRITE;
    private float mPaintSize = 20;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float mFitScale = 1, mCentreX, mCentreY; // 图片适应视图的缩放和居中偏移
    private float mScale = 1, mTransX, mTransY;
    private boolean mReady;

    public GraffitiView(Context context, Bitmap bitmap, GraffitiListener listener) {
        super(context);
        mBitmap = bitmap;
        mListener = listener;
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        // Old strokes are in the previous bitmap's coordinates, so they are dropped; zoom and pan
        // are kept.
        mStrokes.clear();
        mCurrent = null;
        fit();
        invalidate();
    }

    public void setPaintSize(float paintSize) {
        mPaintSize = paintSize;
    }

    public void setShape(Shape shape) {
        mShape = shape;
    }

    public void undo() {
        if (!mStrokes.isEmpty()) {
            mStrokes.remove(mStrokes.size() - 1);
            invalidate();
        }
    }

    public void clear() {
        mStrokes.clear();
        invalidate();
    }

    public void save() {
        // Drawn at scale 1, so the result has the bitmap's pixel size whatever the current zoom. A
        // stroke still under the finger is included.
        Bitmap result = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        drawPicture(canvas);
        mListener.onSaved(result, null);
    }

    public void setScale(float scale, float pivotX, float pivotY) {
        float screenX = toScreenX(pivotX), screenY = toScreenY(pivotY);
        mScale = scale;
        // Keeps the pivot, given in bitmap coordinates, at the same screen point. Its screen
        // position is taken before the change, and the translation is then solved so that
        // toScreenX and toScreenY return that point again.
        mTransX = screenX - mCentreX - pivotX * mFitScale * mScale;
        mTransY = screenY - mCentreY - pivotY * mFitScale * mScale;
        invalidate();
    }

    public float getScale() {
        return mScale;
    }

    public void setTrans(float transX, float transY) {
        mTransX = transX;
        mTransY = transY;
        invalidate();
    }

    public float getTransX() {
        return mTransX;
    }

    public float getTransY() {
        return mTransY;
    }

    // 屏幕坐标转成图片坐标
    public float toX(float touchX) {
        // Inverse of the transform in onDraw. With a 1080x1920 view, a 2000x1000 bitmap, scale 1
        // and no pan, a touch at (540, 960) maps to (1000, 500), the bitmap centre.
        return (touchX - mCentreX - mTransX) / (mFitScale * mScale);
    }

    public float toY(float touchY) {
        return (touchY - mCentreY - mTransY) / (mFitScale * mScale);
    }

    private float toScreenX(float x) {
        return mCentreX + mTransX + x * mFitScale * mScale;
    }

    private float toScreenY(float y) {
        return mCentreY + mTransY + y * mFitScale * mScale;
    }

    private void fit() {
        // Until a bitmap and a non-zero size both exist, the previous fit values are kept.
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Letterbox fit: for the example above the scale is min(0.54, 1.92) = 0.54, which leaves
        // 690 pixels above and below the image.
        mFitScale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
        mCentreX = (getWidth() - mBitmap.getWidth() * mFitScale) / 2;
        mCentreY = (getHeight() - mBitmap.getHeight() * mFitScale) / 2;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
        // onReady fires only on the first non-zero size, not on later resizes.
        if (!mReady && w > 0 && h > 0) {
            mReady = true;
            mListener.onReady();
        }
    }

    private void drawPicture(Canvas canvas) {
        canvas.drawBitmap(mBitmap, 0, 0, null);
        for (Undoable stroke : mStrokes) {
            ((Stroke) stroke).draw(canvas, mPaint);
        }
        if (mCurrent != null) {
            mCurrent.draw(canvas, mPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null) {
            return;
        }
        canvas.save();
        canvas.translate(mCentreX + mTransX, mCentreY + mTransY);
        canvas.scale(mFitScale * mScale, mFitScale * mScale);
        drawPicture(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = toX(event.getX()), y = toY(event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mCurrent = new Stroke(mShape, mPaintSize, x, y);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // 双指是缩放，不是擦除
                mCurrent = null;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mCurrent != null) {
                    mCurrent.moveTo(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mCurrent != null) {
                    mCurrent.moveTo(x, y);
                    mStrokes.add(mCurrent);
                    mCurrent = null;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mCurrent = null;
                break;
        }
        // Redrawn on every event so the current stroke follows the finger.
        invalidate();
        return true;
    }
}
