/*
 * Shows a full-screen, landscape-locked camera preview from which the user either takes a photo or
 * picks one from the gallery. Either way the image is decoded to a Bitmap, stored in the shared
 * Container singleton, and CropImageActivity is opened to work on it. Camera callbacks hand the
 * captured bytes to mHandler, which does the decoding and navigation. When Container's mode is 8
 * the crop screen is started for a result, and a result code 8 coming back is passed to this
 * activity's own caller with the new answer path before finishing. The camera and orientation
 * listener run only between onResume and onPause.
 */
package com.galvodor.errornote;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.cameraview.CameraView;
import com.galvodor.errornote.util.Container;
import com.galvodor.errornote.util.MyUtil;

public class CameraActivity extends Activity implements View.OnClickListener {
    /**
     * Request code for the gallery pick, matched in onActivityResult.
     */
    private static final int IMAGE = 1;
    private static final String TAG = "CameraActivity";


    /**
     * Points at the live instance from onCreate until that same instance is destroyed. onDestroy
     * clears it only if it still refers to itself, so an older instance destroyed after a newer
     * one started does not wipe the newer reference.
     */
    static CameraActivity cameraActivity;

    CameraView mCameraView;
    ImageView ivFlash;
    RelativeLayout rlCamera;
    OrientationEventListener mOrientationEventListener;

    /**
     * Copied from the launching intent's extras. from decides where the close button goes, and the
     * two ids are passed on only when from is "1". They stay null and 0 when the intent has no
     * extras.
     */
    String from;
    int subjectId;
    int folderId;


    /**
     * Handles what == 0 messages carrying the captured picture bytes, decodes them and opens the
     * crop screen. It is built when the activity is constructed, so decoding and startActivity run
     * on that thread's looper wherever onPictureTaken was called from.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message.what == 0) {
                byte[] data = (byte[]) message.obj;
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                Container.getInstance().setBitmap(bitmap);
                // Mode 8 starts the crop screen with request code 8 so its result can be relayed
                // in onActivityResult. Any other mode just opens it with no transition animation.
                if (Container.getInstance().getMode() == 8) {
                    Intent intent = new Intent();
                    intent.setClass(CameraActivity.this,CropImageActivity.class);
                    startActivityForResult(intent,8);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(CameraActivity.this, CropImageActivity.class);
                    startActivity(intent);
                    CameraActivity.this.overridePendingTransition(0, 0);
                }

            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature and fullscreen flags have to be set before setContentView, because
        // requestWindowFeature throws once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_camera);
        cameraActivity = this;
        rlCamera = findViewById(R.id.rl_camera);
        mCameraView = findViewById(R.id.camera);
        ivFlash = findViewById(R.id.iv_falsh);
        MyUtil.setStatusBarColor(CameraActivity.this,R.color.bar_color);
        findViewById(R.id.iv_take_picture).setOnClickListener(this);
        findViewById(R.id.iv_close_camera).setOnClickListener(this);
        findViewById(R.id.iv_album).setOnClickListener(this);
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            from = bundle.getString("from");
            subjectId = bundle.getInt("subject_id");
            folderId = bundle.getInt("folder_id");
        }
        // Registering mCallback here means onPictureTaken feeds mHandler once the camera is
        // started in onResume.
        if (mCameraView != null) {
            mCameraView.addCallback(mCallback);
        }
        if (ivFlash != null) {
            ivFlash.setOnClickListener(this);
        }

        // Shows the iv_orientation hint while the device is held roughly upright, which on a
        // landscape-locked screen means the phone should be turned. Example: 180 falls in (135,
        // 225] and shows it. 90 and 270 hide it, and -1, reported when the device lies flat, also
        // hides it.
        mOrientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int degree) {
                if ((degree >= 0 && degree <= 45) || degree > 315 || (degree > 135 && degree <= 225)) {
                    rlCamera.findViewById(R.id.iv_orientation).setVisibility(View.VISIBLE);
                } else {
                    rlCamera.findViewById(R.id.iv_orientation).setVisibility(View.GONE);
                }
            }
        };
        Toast.makeText(CameraActivity.this, R.string.camera_tips, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only checks the camera permission and never requests it. Without it the preview and
     * orientation listener are not started, and a short toast is shown instead.
     */
    @Override
    protected void onResume() {
        CameraActivity.this.overridePendingTransition(0, 0);
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            if (mCameraView != null) {
                mCameraView.start();
            }
            if (mOrientationEventListener != null) {
                mOrientationEventListener.enable();
            }
        } else {
            Toast.makeText(this,"摄像头权限没开  ",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops the camera and the listener before super.onPause, so the camera is released whenever
     * the activity leaves the foreground. onResume restarts both.
     */
    @Override
    protected void onPause() {
        CameraActivity.this.overridePendingTransition(0, 0);
        if (mCameraView != null) {
            mCameraView.stop();
        }
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }
        super.onPause();
    }

    private CameraView.Callback mCallback = new CameraView.Callback() {
        @Override
        public void onCameraOpened(CameraView cameraView) {
            Log.d(TAG, "onCameraOpened");
        }
        @Override
        public void onCameraClosed(CameraView cameraView) {
            Log.d(TAG, "onCameraClosed");
        }
        @Override
        public void onPictureTaken(CameraView cameraView, byte[] data) {
            Message message = new Message();
            message.what = 0;
            message.obj = data;
            mHandler.sendMessage(message);
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_falsh:
                if (mCameraView != null && mCameraView.isCameraOpened()) {
                    // Toggles between flash mode 0 and mode 2 and swaps the icon to match. Any
                    // nonzero mode counts as on and is set back to 0. Nothing happens while the
                    // camera is closed.
                    if (mCameraView.getFlash() == 0) {
                        mCameraView.setFlash(2);
                        ivFlash.setImageResource(R.drawable.cg_flash);
                    } else {
                        mCameraView.setFlash(0);
                        ivFlash.setImageResource(R.drawable.cg_flash_grey);
                    }
                }
                break;

            case R.id.iv_take_picture:
                // takePicture is skipped while the camera is not open, for example when the
                // permission was missing in onResume.
                if (mCameraView == null || !mCameraView.isCameraOpened()) {
                    return;
                }
                mCameraView.takePicture();
                break;

            case R.id.iv_close_camera:
                Intent intent = new Intent();
                // When opened with from "1", closing goes to UpLoadSuccessActivity carrying the
                // folder and subject ids. Otherwise the activity finishes and then runs the
                // default back handling.
                if ("1".equals(from)) {
                    intent.setClass(this, UpLoadSuccessActivity.class);
                    intent.putExtra("folder_id", folderId);
                    intent.putExtra("subject_id", subjectId);
                    this.startActivity(intent);
                    this.finish();
                } else {
                    finish();
                    onBackPressed();
                }
                break;

            case R.id.iv_album:
                // ACTION_PICK on the external images URI lets the user choose a gallery image. The
                // reply comes back with request code IMAGE.
                Intent imageIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(imageIntent, IMAGE);
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 相册的返回成功回调
        if (requestCode == IMAGE && resultCode == RESULT_OK && data != null) {
            // The picked content URI is resolved to a file path through the MediaStore DATA
            // column. If the cursor is null or empty, or lacks the column, nothing is shown. The
            // cursor is closed either way.
            Uri uri = data.getData();
            String[] filePathColumns = { MediaStore.Images.Media.DATA };
            Cursor c = this.getContentResolver().query(uri, filePathColumns, null, null, null);
            if (c != null && c.moveToFirst() && c.getColumnIndex(filePathColumns[0]) >= 0) {
                String path = c.getString(c.getColumnIndex(filePathColumns[0]));
                showImage(path);
            }
            if (c != null) {
                c.close();
            }
        }
        // Result code 8 comes from the crop screen started in mHandler's mode-8 branch. The
        // newAnswerPath extra is copied into a result intent, returned to this activity's caller
        // with code 8, and then this screen finishes.
        if (requestCode == 8 && resultCode == 8) {
            Container.getInstance().setBitmap(Container.getInstance().getBitmap());
            Intent intent2 = new Intent();
            intent2.putExtra("newAnswerPath",data.getStringExtra("newAnswerPath"));
            intent2.setClass(CameraActivity.this, ErrorDetailActivity2.class);
            CameraActivity.this.setResult(8,intent2);
            CameraActivity.this.finish();
        }
    }
    /**
     * Decodes the whole file at full size. If decoding returns null, the crop screen is not opened
     * and nothing else happens.
     */
    private void showImage(String imaePath) {
        Bitmap bitmap = BitmapFactory.decodeFile(imaePath);
        if (bitmap != null) {
            Container.getInstance().setBitmap(bitmap);
            Intent intent = new Intent();
            intent.setClass(CameraActivity.this, CropImageActivity.class);
            startActivity(intent);
            CameraActivity.this.overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        if (cameraActivity == this) {
            cameraActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Returns false for Back so the key-up is not consumed here, and true for every other key,
     * which marks them handled.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return true;
    }

}
