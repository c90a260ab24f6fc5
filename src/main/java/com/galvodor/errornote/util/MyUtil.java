/*
 * Shared helpers: tint the status bar from a color resource, read a string from the private
 * "login" preferences, encode a bitmap as Base64 JPEG text, and end a worker thread's message loop
 * after a toast.
 */
package com.galvodor.errornote.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class MyUtil {

    // 状态栏颜色
    public static void setStatusBarColor(Activity activity, int colorRes) {
        activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorRes));
    }

    // "login" 里缓存的值
    public static String getCache(Context context, String key) {
        // Returns an empty string rather than null for a key that was never stored.
        return context.getSharedPreferences("login", Context.MODE_PRIVATE).getString(key, "");
    }

    // 图片转 JPEG 的 Base64
    public static String getBitmapBase64String(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    // 子线程里弹 Toast 后调用：Toast 显示完就结束本线程的消息循环，线程随之结束
    public static void quitAfterToast() {
        // The calling thread must already have a Looper, because new Handler() binds to it. The
        // delayed task runs on that same thread, and quitSafely lets messages that are already due
        // finish first.
        new Handler().postDelayed(() -> Looper.myLooper().quitSafely(), 3500);
    }
}
