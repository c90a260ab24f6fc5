// Stand-in for OpenCV for Android's BaseLoaderCallback (org.opencv.android): the base the app's
// loader callback extends; a failed load is logged.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    protected Context mAppContext;

    public BaseLoaderCallback(Context context) {
        mAppContext = context;
    }

    @Override
    public void onManagerConnected(int status) {
        if (status != SUCCESS) {
            Log.e("OpenCVLoader", "OpenCV native library not loaded, status " + status);
        }
    }
}
