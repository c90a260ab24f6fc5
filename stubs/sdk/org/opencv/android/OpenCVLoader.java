// Stand-in for OpenCV for Android's OpenCVLoader (org.opencv.android): hands on to the served desktop
// OpenCV (org.openpnp:opencv), whose loader unpacks and loads the native library for this machine
// (Linux x86_64 or ARMv8).
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public class OpenCVLoader {
    public static final String OPENCV_VERSION_2_4_2 = "2.4.2";

    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            Log.e("OpenCVLoader", "load failed", e);
            return false;
        }
    }

    public static boolean initAsync(String version, Context context, LoaderCallbackInterface callback) {
        boolean loaded = initDebug();
        callback.onManagerConnected(loaded ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED);
        return loaded;
    }
}
