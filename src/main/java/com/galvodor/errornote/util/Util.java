/*
 * Image helpers for the capture pipeline: write a bitmap to a JPEG file, rotate it, scale it to a
 * width, and clean a photo into a black-and-white bitmap by running grayscale, bilateral smoothing
 * and adaptive thresholding through OpenCV.
 */
package com.galvodor.errornote.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.io.FileOutputStream;
import java.io.IOException;

public class Util {

    // 图片存成 JPEG 文件
    public static void saveBitmap(Bitmap bitmap, String path) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    // 顺时针旋转 degree 度
    public static Bitmap rotateToDegrees(Bitmap bitmap, int degree) {
        // Any multiple of 360, including 0 and negatives such as -720, returns the same bitmap
        // instance rather than a copy.
        if (degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // 按宽度等比缩放
    public static Bitmap scaleBitmap(Bitmap bitmap, int width) {
        // Float math keeps the aspect ratio: 400x300 scaled to width 200 gives 150. A 1000x1 strip
        // scaled to width 100 rounds to 0, so the height is floored at 1.
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    // 去噪：灰度后双边滤波，再自适应二值化；level 越大，滤波越强，淡的杂点越多被去成白色
    public static Bitmap threshWithBf(Bitmap bitmap, int level) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] gray = new byte[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Weighted luma in thousandths: pure red 0xFFFF0000 gives 255*299/1000 = 76.
            gray[i] = (byte) ((((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000);
        }
        Mat src = new Mat(h, w, CvType.CV_8UC1);
        src.put(0, 0, gray);
        Mat filtered = new Mat();
        Imgproc.bilateralFilter(src, filtered, level, level * 4, level * 2);
        Mat dst = new Mat();
        // A pixel turns white when it is above its 25x25 neighbourhood mean minus level, so a
        // larger level whitens more faint marks.
        Imgproc.adaptiveThreshold(filtered, dst, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 25, level);
        dst.get(0, 0, gray);
        src.release();
        filtered.release();
        dst.release();
        for (int i = 0; i < pixels.length; i++) {
            // Multiplying by 0x010101 copies the byte into red, green and blue, so 255 becomes
            // opaque white and 0 becomes opaque black.
            pixels[i] = 0xff000000 | (gray[i] & 0xff) * 0x010101;
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }
}
