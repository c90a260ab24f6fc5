// Stand-in for the camera device view (com.google.android.cameraview.CameraView), with the members
// CameraActivity calls. It has no camera: start/stop open and close it, and takePicture() hands
// onPictureTaken the bytes of the picture file named by the system property "cameraview.picture".
package com.google.android.cameraview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {

    public abstract static class Callback {
        public void onCameraOpened(CameraView cameraView) {
        }

        public void onCameraClosed(CameraView cameraView) {
        }

        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }
    }

    private final List<Callback> mCallbacks = new ArrayList<Callback>();
    private boolean mOpened;
    private int mFlash;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addCallback(Callback callback) {
        mCallbacks.add(callback);
    }

    public void start() {
        mOpened = true;
        for (Callback callback : mCallbacks) {
            callback.onCameraOpened(this);
        }
    }

    public void stop() {
        if (mOpened) {
            mOpened = false;
            for (Callback callback : mCallbacks) {
                callback.onCameraClosed(this);
            }
        }
    }

    public boolean isCameraOpened() {
        return mOpened;
    }

    public int getFlash() {
        return mFlash;
    }

    public void setFlash(int flash) {
        mFlash = flash;
    }

    /**
     * The library's Camera1 implementation throws IllegalStateException when takePicture() comes
     * before start() has opened the camera; this stub never checks mOpened.
     */
    public void takePicture() {
        String path = System.getProperty("cameraview.picture");
        try {
            byte[] data = Files.readAllBytes(new File(String.valueOf(path)).toPath());
            for (Callback callback : mCallbacks) {
                callback.onPictureTaken(this, data);
            }
        } catch (IOException e) {
            Log.e("CameraView", "no picture at cameraview.picture=" + path, e);
        }
    }
}
