// Stand-in for OpenCV for Android's loader callback (org.opencv.android), with the members this app
// calls. The desktop OpenCV package (org.openpnp:opencv) does the image work.
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
