/*
 * Lets the user clean up a bitmap taken from the shared Container, in full-screen landscape,
 * before uploading it. Three panels (root, denoise, eraser) take turns in one FrameLayout, and
 * each one redraws from two shared values: the unfiltered mBitmap and the committed denoise level
 * VerticalSeekBarProgress, which is applied through Util.threshWithBf. Pressing next filters the
 * image, Base64-encodes and encrypts it, and posts it on a worker thread. The server reply returns
 * to the main thread as a Message code. Depending on the Container mode, the handler then either
 * opens UpLoadActivity in a fresh task or returns a result to the caller. OpenCV must be loaded
 * before the first panel is built, so the loader callback triggers the first gotoRoot.
 */
package com.galvodor.errornote;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galvodor.errornote.util.AesEncryptUtil;
import com.galvodor.errornote.util.Container;
import com.galvodor.errornote.util.HttpUtil;
import com.galvodor.errornote.util.MyUtil;
import com.galvodor.errornote.util.Util;
import com.galvodor.errornote.view.VerticalSeekBar;
import com.galvodor.graffiti.GraffitiListener;
import com.galvodor.graffiti.GraffitiSelectableItem;
import com.galvodor.graffiti.GraffitiView;
import com.galvodor.graffiti.TouchGestureDetector;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

public class EditImageActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "EditImageActivity";

    /**
     * The image exactly as it was sent in the last upload; each success branch of the handler puts
     * it back into the Container before navigating.
     */
    Bitmap bitmap;
    /**
     * Stays null unless the "cut_img" extra is present and non-empty; it is forwarded only by
     * handler case 1.
     */
    String cutImg;
    /**
     * Set from the worker thread by uploadImage, or on the main thread by handler case 4 from
     * msg.obj.
     */
    String denoiseImg;
    String supplement_img;
    /**
     * Pinch zoom is clamped to the range 1x to 4x; reaching 1x also resets panning.
     */
    private final float mMaxScale = 4.0f;
    private final float mMinScale = 1.0f;
    FrameLayout mFrameLayout;

    TouchGestureDetector mTouchGestureDetector;

    SharedPreferences sp;
    String cookie;

    ImageView mImageView;
    GraffitiView mGraffitiView;

    Bitmap mBitmap;
    String base64Str;
    /**
     * The committed denoise level, where 0 means no filtering; the seek bar's maximum is 20, set
     * in onCreate.
     */
    int VerticalSeekBarProgress = 8;
    int VerticalSeekBarProgressMax = 20;
    /**
     * Filled by uploadImage2 and read by handler case 3; supplement_img is a separate field, used
     * only by case 5.
     */
    String supplementImg;
    /**
     * Guards the next button against double taps while an upload is running; only failure code 2
     * clears it again.
     */
    boolean repeat;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.activity_editimage);

        sp = this.getSharedPreferences("login", MODE_PRIVATE);
        // Yields an empty string when no login cookie has been stored; the value is sent with
        // every upload.
        cookie = sp.getString("cookie","");

        repeat=false;
        Bundle bundle=this.getIntent().getExtras();
        // Because "".equals(null) is false, the null test after it is what keeps a missing extra
        // out; in both cases cutImg keeps its null default.
        if(!"".equals(bundle.getString("cut_img")) && bundle.getString("cut_img") != null) {
            cutImg =bundle.getString("cut_img");
        }

        // With no bitmap in the Container there is nothing to edit, so the activity asks to close.
        mBitmap = Container.getInstance().getBitmap();
        if (mBitmap == null) {
            finish();
        }
        mFrameLayout = findViewById(R.id.edit);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_next).setOnClickListener(this);
        findViewById(R.id.iv_eraser).setOnClickListener(this);
        findViewById(R.id.iv_quzao).setOnClickListener(this);

        // Dragging the seek bar only previews a level; iv_quzao_next commits it and iv_quzao_back
        // discards it.
        findViewById(R.id.iv_quzao_back).setOnClickListener(this);
        ((VerticalSeekBar) findViewById(R.id.vsb_quzao)).setMax(VerticalSeekBarProgressMax);
        ((VerticalSeekBar) findViewById(R.id.vsb_quzao)).setOnVerticalSeekBarChangeListener(mOnVerticalSeekBarChangeListener);
        findViewById(R.id.iv_quzao_next).setOnClickListener(this);

        findViewById(R.id.iv_eraser_back).setOnClickListener(this);
        findViewById(R.id.iv_eraser_next).setOnClickListener(this);
        findViewById(R.id.iv_eraser_undo).setOnClickListener(this);
        findViewById(R.id.iv_eraser_1).setOnClickListener(this);
        findViewById(R.id.iv_eraser_2).setOnClickListener(this);
        findViewById(R.id.iv_eraser_3).setOnClickListener(this);
        findViewById(R.id.iv_eraser_rect).setOnClickListener(this);
        // Must exist before initGraffitiView attaches its touch listener, because that listener
        // forwards every event to this detector.
        initTouchGestureDetector();
    }

    // 处理图片上传结果
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Container.getInstance().setBitmap(bitmap);

                    Intent intent4 = new Intent();
                    intent4.putExtra("cut_img",cutImg);
                    intent4.putExtra("denoise_img",denoiseImg);
                    intent4.putExtra("flag",1);
                    intent4.setClass(EditImageActivity.this,UpLoadActivity.class);
                    // CLEAR_TASK together with NEW_TASK starts UpLoadActivity as the only activity
                    // of its task, which drops this screen from the back stack.
                    intent4.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent4);
                    break;
                case 2:
                    Toast.makeText(EditImageActivity.this,"网络错误，请稍后再试",Toast.LENGTH_SHORT).show();
                    // Reopens the next button so the user can retry the upload.
                    repeat=false;
                    break;
                case 3:
                    Container.getInstance().setBitmap(bitmap);

                    Intent intent3 = new Intent();
                    intent3.putExtra("supplement_img",supplementImg);
                    intent3.setClass(EditImageActivity.this,UpLoadActivity.class);
                    intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent3);
                    break;
                case 4:
                    Container.getInstance().setBitmap(bitmap);
                    // uploadImage3 passes the URL in msg.obj rather than through a field.
                    denoiseImg = (String) msg.obj;

                    Intent intent2 = new Intent();
                    intent2.putExtra("denoise_img",denoiseImg);
                    intent2.setClass(EditImageActivity.this,CropImageActivity.class);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Result code 6 tells the caller that "denoise_img" holds the URL; case 5 uses
                    // code 10 with "supplement_img" for the same purpose.
                    setResult(6,intent2);
                    finish();
                    break;
                case 5:
                    Container.getInstance().setBitmap(bitmap);
                    supplement_img = (String) msg.obj;

                    Intent intent1 = new Intent();
                    intent1.putExtra("supplement_img",supplement_img);
                    intent1.setClass(EditImageActivity.this,CropImageActivity.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
                    setResult(10,intent1);
                    finish();

                    break;
            }
        }
    };

    @Override
    protected void onPause() {
        overridePendingTransition(0, 0);
        super.onPause();
    }

    @Override
    public void onResume() {
        overridePendingTransition(0, 0);
        super.onResume();
        // initDebug tries the OpenCV libraries bundled with the app. If that fails, the OpenCV
        // manager loads them asynchronously and calls mLoaderCallback later; otherwise the
        // callback is invoked directly.
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_2, this, mLoaderCallback);
        } else {
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                    // 一旦OpenCV库加载成功，就开始处理图像数据...（回到页面时留在原来的编辑状态）
                    if (mFrameLayout.getChildCount() == 0) {
                        gotoRoot();
                    }
                    Log.i(TAG, "成功加载");
                    break;
                default:
                    super.onManagerConnected(status);
                    Log.i(TAG, "加载失败");
                    break;
            }
        }
    };

    // 去噪音
    VerticalSeekBar.OnVerticalSeekBarChangeListener mOnVerticalSeekBarChangeListener = new VerticalSeekBar.OnVerticalSeekBarChangeListener() {
        @Override
        public void onProgressChanged(VerticalSeekBar SeekBar, int progress) {

        }

        @Override
        public void onStartTrackingTouch(VerticalSeekBar SeekBar, int progress) {

        }

        @Override
        public void onStopTrackingTouch(VerticalSeekBar SeekBar, int progress) {
            // Runs only when the finger is released, so the costly filter is not recomputed on
            // every step of the drag. The level is not stored here, and level 0 shows the
            // unfiltered image.
            if (mBitmap != null && mImageView != null) {
                Bitmap bitmap = mBitmap;
                if (progress != 0) {
                    bitmap = Util.threshWithBf(mBitmap, progress);
                }

                mImageView.setImageBitmap(bitmap);
            }
        }
    };


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_next:
                // The Container mode picks the upload variant and, through it, the handler code.
                // For example, mode 5 leads to uploadImage3, then code 4, then result 6 for
                // CropImageActivity; any mode other than 2, 5 or 9 takes the UpLoadActivity path
                // with code 1.
                if(!repeat) {
                    if(Container.getInstance().getMode() == 2) {
                        // The committed level is applied once to build the bitmap that is sent; at
                        // level 0 the same mBitmap object is used.
                        bitmap = VerticalSeekBarProgress != 0 ? Util.threshWithBf(mBitmap, VerticalSeekBarProgress) : mBitmap;
                        base64Str = MyUtil.getBitmapBase64String(bitmap);

                        uploadImage2();
                    } else if(Container.getInstance().getMode() == 5) {
                        bitmap = VerticalSeekBarProgress != 0 ? Util.threshWithBf(mBitmap, VerticalSeekBarProgress) : mBitmap;
                        base64Str = MyUtil.getBitmapBase64String(bitmap);

                        uploadImage3();
                    } else if(Container.getInstance().getMode() == 9) {
                        bitmap = VerticalSeekBarProgress != 0 ? Util.threshWithBf(mBitmap, VerticalSeekBarProgress) : mBitmap;
                        base64Str = MyUtil.getBitmapBase64String(bitmap);

                        uploadImage4();
                    } else {
                        bitmap = VerticalSeekBarProgress != 0 ? Util.threshWithBf(mBitmap, VerticalSeekBarProgress) : mBitmap;
                        base64Str = MyUtil.getBitmapBase64String(bitmap);

                        uploadImage();
                    }
                    // Set right after the thread starts, so a second tap during the request only
                    // shows a toast.
                    repeat=true;
                }else {
                    Toast.makeText(this,"请勿重复操作",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_eraser:
                gotoEraser();
                break;

            case R.id.iv_quzao:
                gotoQuzao();
                break;
            case R.id.iv_quzao_back:
                gotoRoot();
                break;
            case R.id.iv_quzao_next:
                // Commits the level the seek bar shows; gotoRoot then redraws from mBitmap with
                // that level.
                VerticalSeekBarProgress = ((VerticalSeekBar) findViewById(R.id.vsb_quzao)).getProgress();
                gotoRoot();
                break;
            case R.id.iv_eraser_1:
                setEraserType(1);
                break;

            case R.id.iv_eraser_2:
                setEraserType(2);
                break;

            case R.id.iv_eraser_3:
                setEraserType(3);
                break;

            case R.id.iv_eraser_rect:
                setEraserType(4);
                break;
            case R.id.iv_eraser_back:
                if (mGraffitiView != null) {
                    // Discards the strokes that have not been saved; mBitmap is left untouched.
                    mGraffitiView.clear();
                }
                gotoRoot();
                break;
            case R.id.iv_eraser_next:
                if (mGraffitiView != null) {
                    // Saving reports back through onSaved, which replaces mBitmap and returns to
                    // the root panel.
                    mGraffitiView.save();
                }
                break;
            case R.id.iv_eraser_undo:
                if (mGraffitiView != null) {
                    mGraffitiView.undo();
                }
                break;
        }
    }

    private void uploadImage4() {
        // Runs the network request off the main thread; it reads base64Str, which onClick sets
        // before starting it.
        Thread thread = new Thread(new Runnable() {
            public void run() {

                List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();

                BasicNameValuePair nameValuePair = null;
                try {
                    // The image string is AES-encrypted before it is posted; any exception is only
                    // printed.
                    nameValuePair = new BasicNameValuePair("image", AesEncryptUtil.Encrypt(base64Str));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                paramList.add(nameValuePair);

                String s= HttpUtil.Post("https://api.example/index/uploadImage",paramList,cookie);

                System.out.println("返回结果 === "+s);
                // A reply that is not a JSON object is treated as an empty object, so the "code"
                // check below fails and the failure message is sent.
                JSONObject jsonObject = JSON.isValidObject(s) ? JSON.parseObject(s) : new JSONObject();
                Message message = new Message();
                // Success requires the "code" field to equal the string "200"; the URL then
                // travels in msg.obj with code 5, which returns result 10 to the caller.
                if("200".equals(jsonObject.getString("code"))) {
                    message.obj=jsonObject.getString("url");
                    message.what=5;
                    handler.sendMessage(message);
                } else {
                    message.what=2;
                    handler.sendMessage(message);
                }
            }
        });
        thread.start();
    }

    /**
     * Greys all four icons first and then highlights the chosen one. Types 1 to 3 draw freehand
     * with paint sizes 10, 20 and 30; type 4 draws filled rectangles and leaves the paint size
     * unchanged. The icons are greyed even when no GraffitiView exists yet.
     */
    void setEraserType(int type) {
        ((ImageView) findViewById(R.id.iv_eraser_1)).setImageResource(R.drawable.cg_eraser_1_grey);
        ((ImageView) findViewById(R.id.iv_eraser_2)).setImageResource(R.drawable.cg_eraser_2_grey);
        ((ImageView) findViewById(R.id.iv_eraser_3)).setImageResource(R.drawable.cg_eraser_3_grey);
        ((ImageView) findViewById(R.id.iv_eraser_rect)).setImageResource(R.drawable.cg_eraser_rect_grey);
        if (mGraffitiView != null) {
            switch (type) {
                case 1:
                    mGraffitiView.setShape(GraffitiView.Shape.HAND_WRITE);
                    mGraffitiView.setPaintSize(10);
                    ((ImageView) findViewById(R.id.iv_eraser_1)).setImageResource(R.drawable.cg_eraser_1);
                    break;
                case 2:
                    mGraffitiView.setShape(GraffitiView.Shape.HAND_WRITE);
                    mGraffitiView.setPaintSize(20);
                    ((ImageView) findViewById(R.id.iv_eraser_2)).setImageResource(R.drawable.cg_eraser_2);
                    break;
                case 3:
                    mGraffitiView.setShape(GraffitiView.Shape.HAND_WRITE);
                    mGraffitiView.setPaintSize(30);
                    ((ImageView) findViewById(R.id.iv_eraser_3)).setImageResource(R.drawable.cg_eraser_3);
                    break;
                case 4:
                    mGraffitiView.setShape(GraffitiView.Shape.FILL_RECT);
                    ((ImageView) findViewById(R.id.iv_eraser_rect)).setImageResource(R.drawable.cg_eraser_rect);
                    break;
            }
        }
    }

    /**
     * Exactly one of the three panels is visible at a time; the back arrow is shown only on the
     * root panel.
     */
    void gotoEraser() {
        findViewById(R.id.iv_back).setVisibility(View.GONE);
        findViewById(R.id.rl_root).setVisibility(View.GONE);
        findViewById(R.id.rl_eraser).setVisibility(View.VISIBLE);
        findViewById(R.id.rl_quzao).setVisibility(View.GONE);
        initGraffitiView();
    }

    void gotoRoot() {
        findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
        findViewById(R.id.rl_root).setVisibility(View.VISIBLE);
        findViewById(R.id.rl_eraser).setVisibility(View.GONE);
        findViewById(R.id.rl_quzao).setVisibility(View.GONE);
        initImageView();
    }

    void gotoQuzao() {
        ((VerticalSeekBar) findViewById(R.id.vsb_quzao)).setProgress(VerticalSeekBarProgress);
        findViewById(R.id.iv_back).setVisibility(View.GONE);
        findViewById(R.id.rl_root).setVisibility(View.GONE);
        findViewById(R.id.rl_eraser).setVisibility(View.GONE);
        findViewById(R.id.rl_quzao).setVisibility(View.VISIBLE);
        initImageView();
    }

    void initImageView() {
        // All panels share this one FrameLayout, so the previous child must be removed first; the
        // ImageView is created once and reused.
        mFrameLayout.removeAllViews();
        if (mImageView == null) {
            mImageView = new ImageView(this);
        }
        Bitmap bitmap = mBitmap;
        // The filter is always recomputed from the unfiltered mBitmap, so moving between panels
        // never stacks filters.
        if (VerticalSeekBarProgress != 0) {
            bitmap = Util.threshWithBf(mBitmap, VerticalSeekBarProgress);
        }
        mImageView.setImageBitmap(bitmap);
        mFrameLayout.addView(mImageView);
    }

    void initGraffitiView() {
        mFrameLayout.removeAllViews();
        if (mGraffitiView == null) {
            // The GraffitiView is built once from mBitmap. Later entries only swap in the
            // currently filtered bitmap through setBitmap, so earlier strokes are replaced by that
            // bitmap.
            mGraffitiView = new GraffitiView(this, mBitmap, new GraffitiListener() {
                @Override
                public void onSaved(Bitmap bitmap, Bitmap bitmapEraser) {
                    // The copy is mutable and ARGB_8888. For example, saving at level 8 stores
                    // already-filtered pixels here; the level is then set to 0 so that gotoRoot
                    // shows them unchanged.
                    mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    // 保存的图已按当前等级去过噪，不再重复去噪
                    VerticalSeekBarProgress = 0;
                    gotoRoot();
                }

                @Override
                public void onError(int i, String msg) {

                }

                @Override
                public void onReady() {
                    setEraserType(2);
                }

                @Override
                public void onCreateSelectableItem(GraffitiView.Pen pen, float x, float y) {

                }

                @Override
                public void onSelectedItem(GraffitiSelectableItem selectableItem, boolean selected) {

                }
            });
            mGraffitiView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mTouchGestureDetector.onTouchEvent(event);
                    // Returning false lets the GraffitiView still handle the touch for drawing,
                    // while the detector only watches for pinch gestures.
                    return false;
                }
            });
        }
        Bitmap bitmap = mBitmap;
        if (VerticalSeekBarProgress != 0) {
            bitmap = Util.threshWithBf(mBitmap, VerticalSeekBarProgress);
        }
        mGraffitiView.setBitmap(bitmap);
        // Each time the eraser panel opens, the medium brush (size 20) is selected.
        setEraserType(2);
        mFrameLayout.addView(mGraffitiView);
    }

    /**
     * The detector is fed only from the GraffitiView touch listener, which is why mGraffitiView is
     * non-null in these callbacks.
     */
    void initTouchGestureDetector() {
        mTouchGestureDetector = new TouchGestureDetector(this, new TouchGestureDetector.OnTouchGestureListener() {

            private float mTouchCentreX;
            private float mTouchCentreY;
            private float mToucheCentreXOnGraffiti;
            private float mToucheCentreYOnGraffiti;
            private Float mLastFocusX;
            private Float mLastFocusY;

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Clears the last focus so that the first onScale of a new pinch does not pan from
                // the end point of the previous pinch.
                mLastFocusX = null;
                mLastFocusY = null;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mTouchCentreX = detector.getFocusX();
                mTouchCentreY = detector.getFocusY();
                // The focus is converted to GraffitiView coordinates before the scale changes, so
                // zooming stays anchored under the fingers.
                mToucheCentreXOnGraffiti = mGraffitiView.toX(mTouchCentreX);
                mToucheCentreYOnGraffiti = mGraffitiView.toY(mTouchCentreY);
                if (mLastFocusX != null && mLastFocusY != null) {
                    // Moving the two-finger midpoint pans the image by the same number of pixels
                    // between events.
                    float dx = mTouchCentreX - mLastFocusX,
                            dy = mTouchCentreY - mLastFocusY;
                    mGraffitiView.setTrans(mGraffitiView.getTransX() + dx, mGraffitiView.getTransY() + dy);
                }
                // For example, a scale of 3.5 and a factor of 1.2 gives 4.2, which is clamped to
                // 4.0; a factor of 0.8 at 1.1 gives 0.88, which becomes 1.0.
                float newScale = detector.getScaleFactor() * mGraffitiView.getScale();
                if (newScale > mMaxScale) {
                    newScale = mMaxScale;
                } else if (newScale < mMinScale) {
                    newScale = mMinScale;
                }
                mGraffitiView.setScale(newScale, mToucheCentreXOnGraffiti, mToucheCentreYOnGraffiti);
                if (newScale == mMinScale) {
                    // At the minimum scale the image is recentred, so it cannot be left half off
                    // screen.
                    mGraffitiView.setTrans(0, 0);
                }

                mLastFocusX = mTouchCentreX;
                mLastFocusY = mTouchCentreY;
                return true;
            }
        });
    }

    // 返回键
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // KEYCODE_BACK returns false, so the key-up is not consumed; every other key-up returns
        // true, which marks it as handled.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return false;
            default:
                return true;
        }
    }

    private void uploadImage() {
        Thread thread = new Thread(new Runnable() {
            public void run() {

                List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();

                BasicNameValuePair nameValuePair = null;
                try {
                    nameValuePair = new BasicNameValuePair("image", AesEncryptUtil.Encrypt(base64Str));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                paramList.add(nameValuePair);

                String s= HttpUtil.Post("https://api.example/index/uploadImage",paramList,cookie);

                System.out.println("返回结果 === "+s);
                JSONObject jsonObject = JSON.isValidObject(s) ? JSON.parseObject(s) : new JSONObject();
                Message message = new Message();
                if("200".equals(jsonObject.getString("code"))) {
                    // The URL is written to a field from the worker thread. Case 1 then forwards
                    // it together with cutImg and flag 1 to UpLoadActivity.
                    denoiseImg = jsonObject.getString("url");;
                    message.what=1;
                    handler.sendMessage(message);
                } else {
                    message.what=2;
                    handler.sendMessage(message);
                }
            }
        });
        thread.start();
    }

    private void uploadImage2() {
        Thread thread = new Thread(new Runnable() {
            public void run() {

                List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();

                BasicNameValuePair nameValuePair = null;
                try {
                    nameValuePair = new BasicNameValuePair("image", AesEncryptUtil.Encrypt(base64Str));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                paramList.add(nameValuePair);

                String s= HttpUtil.Post("https://api.example/index/uploadImage",paramList,cookie);

                System.out.println("返回结果 === "+s);
                JSONObject jsonObject = JSON.isValidObject(s) ? JSON.parseObject(s) : new JSONObject();
                Message message = new Message();
                if("200".equals(jsonObject.getString("code"))) {
                    // Stored in supplementImg, which case 3 sends to UpLoadActivity under
                    // "supplement_img".
                    supplementImg=jsonObject.getString("url");
                    message.what=3;
                    handler.sendMessage(message);
                } else {
                    message.what=2;
                    handler.sendMessage(message);
                }
            }
        });
        thread.start();
    }

    private void uploadImage3() {
        Thread thread = new Thread(new Runnable() {
            public void run() {

                List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();

                BasicNameValuePair nameValuePair = null;
                try {
                    nameValuePair = new BasicNameValuePair("image", AesEncryptUtil.Encrypt(base64Str));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                paramList.add(nameValuePair);

                String s= HttpUtil.Post("https://api.example/index/uploadImage",paramList,cookie);

                System.out.println("返回结果 === "+s);
                JSONObject jsonObject = JSON.isValidObject(s) ? JSON.parseObject(s) : new JSONObject();
                Message message = new Message();
                if("200".equals(jsonObject.getString("code"))) {
                    // The URL rides in msg.obj with code 4, so the handler returns it to the
                    // caller under "denoise_img".
                    message.obj=jsonObject.getString("url");
                    message.what=4;
                    handler.sendMessage(message);
                } else {
                    message.what=2;
                    handler.sendMessage(message);
                }
            }
        });
        thread.start();
    }
}
