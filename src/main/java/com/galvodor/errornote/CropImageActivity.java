/*
 * Runs the crop step for a photo taken elsewhere. The bitmap comes from the shared Container and
 * is shown rotated and scaled in a CropImageView, and the user may cycle through four rotations
 * before confirming. Confirming Base64-encodes the cropped bitmap, and uploadImage encrypts and
 * posts it on a worker thread with the login cookie. The worker reports through mHandler: case 1
 * uses the returned URL in cutImg and the Container mode to choose the next screen or caller
 * result, and case 2 shows an error and unlocks the button. searchBD instead uploads a JPEG copy
 * for an image search and opens the returned URL in a web view.
 */
package com.galvodor.errornote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.edmodo.cropper.CropImageView;
import com.galvodor.errornote.util.AesEncryptUtil;
import com.galvodor.errornote.util.Container;
import com.galvodor.errornote.util.MyUtil;
import com.galvodor.errornote.util.Util;
import com.galvodor.util.HttpUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CropImageActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "CropImageActivity";
    CropImageView mCropImageView;
    /**
     * Photo read from the Container at start; every rotation is computed from this bitmap, not
     * from the one on screen.
     */
    private Bitmap mOriginalBitmap;
    /**
     * Degrees indexed by the rotate button's tag: index 0 is the unrotated start, and successive
     * presses step through 270, 180 and 90, then back to 0.
     */
    private static final int[] mRotation = {0, 270, 180, 90};
    RelativeLayout loading;
    /**
     * Blocks a second upload: it is set once an upload thread starts and cleared only by the
     * failure message, so pressing next again while waiting shows a warning toast instead.
     */
    boolean repeat;
    /**
     * Latest cropped image, kept so that case 1 of mHandler can put it in the Container for the
     * next screen.
     */
    Bitmap bitmap;
    SharedPreferences sp;
    /**
     * cutImg holds the server URL of the uploaded crop, which is what the next screen or caller
     * result receives; base64Str is the encoded crop that the upload thread reads.
     */
    String cookie, cutImg, base64Str = "";

    @SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Case 0 comes from searchBD and carries the result page URL in msg.obj.
                    String url = String.valueOf(msg.obj);
                    //用intent跳转到webview查看结果
                    Intent intent = new Intent();
                    intent.putExtra("data", url);
                    intent.setClass(CropImageActivity.this, WebViewActity.class);
                    // NEW_TASK together with CLEAR_TASK removes the task's existing activities, so
                    // the web view becomes the only screen and back from it does not return here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    //销毁裁剪图片的页面
                    finish();
                    break;
                case 1:
                    // Case 1 means the upload succeeded, and cutImg already holds the server URL
                    // because the worker assigns it before sending this message.
                    loading.setVisibility(View.GONE);
                    // Replaces the shared bitmap with the crop, so the following screen works on
                    // the cropped image instead of the original.
                    Container.getInstance().setBitmap(bitmap);
                    // The mode is set by whichever screen opened the cropper and decides where the
                    // crop goes; a mode not listed below just leaves this activity open with the
                    // loading view hidden.
                    if (Container.getInstance().getMode() == 0) {
                        System.out.println("\u53bb\u5230\u7f16\u8f91\u56fe\u7247");
                        Intent intent1 = new Intent();
                        //将裁剪的答案的地址传到编辑答案的页面
                        intent1.putExtra("cut_img", cutImg);
                        //如果是从编辑答案的页面进来裁剪的，那么，返回跳转至编辑页面
                        intent1.setClass(CropImageActivity.this, EditImageActivity.class);
                        startActivity(intent1);
                        finish();
                        // Zero animation ids turn off the transition for this switch; the same
                        // call follows the other branches for the same reason.
                        overridePendingTransition(0, 0);
                    } else if (Container.getInstance().getMode() == 1) {
                        //如果是从搜题页面进来裁剪的，那么裁剪的图片应该做搜索
                        System.out.println("\u53bb\u5230\u641c\u7d22\u7ed3\u679c");
                        //发请求搜索
                        toSearchAnswer();
                    } else if (Container.getInstance().getMode() == 2){
                        //将裁剪的答案的地址传到编辑答案的页面
                        System.out.println("\u53bb\u5230\u7f16\u8f91\u56fe\u7247");
                        Intent intent1 = new Intent();
                        //将裁剪的答案的地址传到编辑答案的页面
                        intent1.putExtra("cut_img", cutImg);
                        //如果是从编辑答案的页面进来裁剪的，那么，返回跳转至编辑页面
                        intent1.setClass(CropImageActivity.this, EditImageActivity.class);
                        // Unlike mode 0, this branch does not call finish, so the crop screen
                        // stays beneath the editor.
                        startActivity(intent1);
                        overridePendingTransition(0, 0);
                    } else if (Container.getInstance().getMode() == 5) {
                        Intent intent1 = new Intent();
                        intent1.putExtra("cut_img", cutImg);
                        intent1.setClass(CropImageActivity.this, EditImageActivity.class);
                        // Request code 5 is matched in onActivityResult, which forwards the
                        // editor's denoise path to this activity's caller only when the editor
                        // answers with code 6.
                        startActivityForResult(intent1, 5);
                        overridePendingTransition(0, 0);
                    } else if (Container.getInstance().getMode() == 6) {
                        //从裁剪图片的页面回到拍摄题目页面
                        Intent intent1 = new Intent();
                        intent1.setClass(CropImageActivity.this, ErrorDetailActivity2.class);
                        intent1.putExtra("newCutPath", cutImg);
                        // Result code 6 carries the crop URL as newCutPath; modes 7 and 8 do the
                        // same with codes 7 and 8 under newAnswerPath, so the caller tells them
                        // apart by the code.
                        setResult(6, intent1);
                        finish();
                        overridePendingTransition(0, 0);
                    } else if (Container.getInstance().getMode() == 7) {
                        //从裁剪图片的页面回到拍摄答案页面
                        Intent intent2 = new Intent();
                        intent2.putExtra("newAnswerPath", cutImg);
                        intent2.setClass(CropImageActivity.this, ErrorDetailActivity2.class);
                        setResult(7, intent2);
                        finish();
                        overridePendingTransition(0, 0);
                    } else if (Container.getInstance().getMode() == 8) {
                        //从裁剪图片的页面回到拍照页面
                        Intent intent2 = new Intent();
                        intent2.putExtra("newAnswerPath", cutImg);
                        intent2.setClass(CropImageActivity.this, CameraActivity.class);
                        setResult(8, intent2);
                        //销毁裁剪页面
                        finish();
                    }else if (Container.getInstance().getMode() == 9){
                        Intent intent1 = new Intent();
                        intent1.putExtra("cut_img", cutImg);
                        intent1.setClass(CropImageActivity.this, EditImageActivity.class);
                        // Mode 9 uses request code 10, and onActivityResult passes the editor's
                        // supplement_img on as result 10.
                        startActivityForResult(intent1, 10);
                        overridePendingTransition(0, 0);
                    }
                    break;
                case 2:
                    loading.setVisibility(View.GONE);
                    // Clearing repeat lets the user press next again after a failed upload.
                    repeat = false;
                    // Shown for any failed reply, including one that is not JSON at all.
                    Toast.makeText(CropImageActivity.this, "\u7f51\u7edc\u9519\u8bef\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Sends the crop URL to the upload screen as supplement_img and closes the cropper.
     */
    private void toUpload() {
        Intent intent = new Intent();
        intent.putExtra("supplement_img", cutImg);
        intent.setClass(CropImageActivity.this, UpLoadActivity.class);
        startActivity(intent);
        //销毁裁剪页面
        finish();
    }

    /**
     * Used for mode 1: hands the uploaded crop's URL to the search screen and closes the cropper,
     * so back from the search does not land here.
     */
    private void toSearchAnswer() {
        Intent intent = new Intent();
        //将裁剪图片的地址传到搜索页面
        intent.putExtra("img", cutImg);
        intent.putExtra("from", "1");
        System.out.println("\u524d\u8fdb");

        intent.setClass(CropImageActivity.this, SearchActivity.class);
        startActivity(intent);
        finish();
    }


    /**
     * Builds a string of the requested length by drawing each character at random from the
     * alphanumeric table; a length of 0 gives an empty string. For example, randomid(16) yields
     * the 16 characters appended to the multipart boundary in searchBD.
     */
    static String randomid(int length) {
        String str = "";
        String b = "0123456789abcdefghigklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        char[] chars = b.toCharArray();
        Random random = new Random();
        for (int i = 0; i < length; i++) {
            str += chars[random.nextInt(chars.length)];
        }
        return str;
    }

    /**
     * Writes the bitmap to a uniquely named JPEG in the cache directory, then posts that file as a
     * multipart form to an image-search upload endpoint. A JSON reply with status 0 sends data.url
     * to mHandler as case 0, which opens the web view; other statuses only print the msg field.
     * Exceptions while saving or building the request are printed and end the method.
     */
    void searchBD(Bitmap bitmap) {
        try {
            // A random UUID file name keeps repeated searches from overwriting each other's files.
            String filename = getCacheDir().getAbsolutePath() + "/" + UUID.randomUUID().toString() + ".jpg";
            Log.d(TAG, "saveBitmap: " + filename);
            Util.saveBitmap(bitmap, filename);
            // A browser-style boundary with 16 random characters separates the form parts.
            String boundary = "----WebKitFormBoundary" + randomid(16);
            File file = new File(filename);
            RequestBody photo = RequestBody.create(MediaType.parse("image/jpg"), file);
            MultipartBody body = new MultipartBody.Builder(boundary).setType(MultipartBody.FORM)
                    .addFormDataPart("image", "image", photo)
                    .addFormDataPart("imagetype", "multipart/form-data")
                    .addFormDataPart("tn", "wise")
                    .addFormDataPart("jsup", "{\"srcp\":\"sousuoshouye\"}").build();

            // The system http.agent property supplies the device's default user agent for the
            // request.
            String UA = System.getProperty("http.agent");
            HashMap<String, String> headers = new HashMap<String, String>();
            HttpUtil.getInstance().httpPostFile("https://graph.baidu.com/upload", UA, headers, body, new HttpUtil.HttpUtilCallback(){
                @Override
                public void onSuccess(String r) {
                    try {
                        JSONObject json = new JSONObject(r);
                        if (json.getInt("status") == 0) {
                            String answer = json.getJSONObject("data").getString("url");
                            System.out.println(answer);
                            if (answer != null) {
                                Message msg = new Message();
                                msg.what = 0;
                                msg.obj = answer;
                                // Navigation is left to mHandler case 0, so the activity switch
                                // happens on the main thread whichever thread runs this callback.
                                mHandler.sendMessage(msg);
                            }
                        } else {
                            String msg = json.getString("msg");
                            if (msg == null) msg = "null";
                            System.out.println(msg);
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onFailure(String r) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the session cookie saved under login, or an empty string when none is stored; it
        // is attached to the upload requests.
        sp = getSharedPreferences("login", Context.MODE_PRIVATE);
        cookie = sp.getString("cookie", "");
        Log.d(TAG, "onCreate: ");
        // The title feature must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_cropimage);
        loading = findViewById(R.id.loading);
        repeat = false;
        // The caller must place the photo in the Container before starting this activity; without
        // it the activity closes at once and returns before any listener is set.
        mOriginalBitmap = Container.getInstance().getBitmap();
        if (mOriginalBitmap ==null){
            Log.e(TAG, "mOriginalBitmap == null");
            finish();
            return;
        }

        mCropImageView = findViewById(R.id.crop_image);

        findViewById(R.id.iv_next).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_rotate).setOnClickListener(this);
        if (mCropImageView != null) {
            // The first display uses index 0, so the image starts unrotated and scaled to the
            // width kept in the Container.
            Bitmap bitmap = rotationNScaleBitmap(mOriginalBitmap, mRotation[0], Container.getInstance().getImageWidth());
            mCropImageView.setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onResume() {
        overridePendingTransition(0, 0);
        super.onResume();
    }

    @Override
    protected void onPause() {
        overridePendingTransition(0, 0);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.iv_next:
                loading.setVisibility(View.VISIBLE);
                // Only a press with no upload pending crops and uploads; repeat stays set after a
                // success.
                if (repeat == false){
                    if (mCropImageView == null)
                        return;
                    // A null crop skips the upload and leaves repeat false, so another press can
                    // retry.
                    bitmap = mCropImageView.getCroppedImage();
                    if (bitmap != null) {
                        // The Base64 text is stored in a field because the upload thread reads it
                        // from there instead of taking a parameter.
                        base64Str = MyUtil.getBitmapBase64String(bitmap);
                        uploadImage();
                        repeat = true;
                    }
                }else {
                    Toast.makeText(CropImageActivity.this, "\u8bf7\u52ff\u91cd\u590d\u64cd\u4f5c", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_rotate:
                if (mOriginalBitmap != null && mCropImageView != null) {
                    // The view's tag holds the next index into mRotation, and with no tag yet it
                    // starts at 1. Tracing the presses: the first shows 270 degrees and stores 2,
                    // then 180 and 3, then 90 and 0, then 0 degrees and 1 again.
                    Object tag = v.getTag();
                    int rotation = 1;
                    if (tag != null) {
                        rotation = (Integer) tag;
                    }
                    Log.d(TAG, "onClick: tag = " + rotation);
                    // Each rotation starts from the unrotated original, so the angle shown is
                    // absolute rather than added to the previous one.
                    Bitmap bitmap = rotationNScaleBitmap(mOriginalBitmap, mRotation[rotation], Container.getInstance().getImageWidth());
                    mCropImageView.setImageBitmap(bitmap);
                    // Modulo 4 wraps index 3 back to 0, keeping the index inside mRotation.
                    v.setTag((rotation + 1) % 4);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The blocking Post runs on a worker thread because network calls may not run on the main
     * thread; results reach the UI only as mHandler messages 1 and 2.
     */
    private void uploadImage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
                BasicNameValuePair nameValuePair = null;
                try {
                    // The encoded crop is encrypted with AesEncryptUtil before being sent as the
                    // image field.
                    nameValuePair = new BasicNameValuePair("image", AesEncryptUtil.Encrypt(base64Str));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                nameValuePairs.add(nameValuePair);
                long l1 = System.currentTimeMillis();
                String str = com.galvodor.errornote.util.HttpUtil.Post("https://app-server.example/index/uploadImage", nameValuePairs, cookie);
                System.out.println("\u8fd4\u56de\u7ed3\u679c === " + str);
                // A reply that is not a valid JSON object becomes an empty object, whose missing
                // code leads to failure message 2.
                com.alibaba.fastjson.JSONObject obj = JSON.isValidObject(str) ? JSON.parseObject(str) : new com.alibaba.fastjson.JSONObject();
                Message message = new Message();
                if ("200".equals(obj.getString("code"))) {
                    long l2 = System.currentTimeMillis();
                    System.out.println("\u672c\u6b21\u8bf7\u6c42\u8017\u65f6 === " + (l2 - l1));
                    // cutImg is assigned before sendMessage, so case 1 of the handler reads the
                    // new URL.
                    cutImg = obj.getString("url");
                    message.what = 1;
                    mHandler.sendMessage(message);
                } else {
                    message.what = 2;
                    mHandler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Same flow as uploadImage, but it posts to the second upload endpoint through PostFile, with
     * the given file attached next to the encrypted image field.
     */
    private void uploadImage(final File file) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
                BasicNameValuePair nameValuePair = null;
                try {
                    nameValuePair = new BasicNameValuePair("image", AesEncryptUtil.Encrypt(base64Str));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                nameValuePairs.add(nameValuePair);
                long l1 = System.currentTimeMillis();
                System.out.println("\u8bf7\u6c42\u524d === ");
                String str = com.galvodor.errornote.util.HttpUtil.PostFile("https://app-server.example/index/uploadImage2", nameValuePairs, file, cookie);
                System.out.println("\u8fd4\u56de\u7ed3\u679c\uff08\u8bf7\u6c42\u540e\uff09 === " + str);
                com.alibaba.fastjson.JSONObject obj = JSON.isValidObject(str) ? JSON.parseObject(str) : new com.alibaba.fastjson.JSONObject();
                Message message = new Message();
                if ("200".equals(obj.getString("code"))) {
                    long l2 = System.currentTimeMillis();
                    System.out.println("\u672c\u6b21\u8bf7\u6c42\u8017\u65f6 === " + (l2 - l1));
                    cutImg = obj.getString("url");
                    message.what = 1;
                    mHandler.sendMessage(message);
                } else {
                    message.what = 2;
                    mHandler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Rotates first and hands the rotated bitmap to the scale step, so the target width applies to
     * the image as it will be shown.
     */
    Bitmap rotationNScaleBitmap(Bitmap bitmap, int degree, int width) {
        Bitmap rotatedBitmap = Util.rotateToDegrees(bitmap, degree);
        Bitmap scaledBitmap = Util.scaleBitmap(rotatedBitmap, width);
        return scaledBitmap;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the editor opened for mode 5 that answers with code 6 is forwarded: its denoise_img
        // path goes back to this activity's caller as result 5, and the cropper closes.
        if (requestCode == 5 && resultCode == 6) {
            Container.getInstance().setBitmap(Container.getInstance().getBitmap());
            //跳回到录入页面
            Intent mIntent = new Intent();
            mIntent.putExtra("newDenoisePath", data.getStringExtra("denoise_img"));
            mIntent.setClass(CropImageActivity.this, ErrorDetailActivity2.class);
            setResult(5, mIntent);
            //销毁裁剪图片的页面
            finish();
            overridePendingTransition(0, 0);
        }
        // The editor opened for mode 9 that answers with code 10 has its supplement_img forwarded
        // as newSupplement_img with result 10; any other request and result pair is ignored and
        // the cropper stays open.
        if (requestCode == 10 && resultCode == 10){
            Container.getInstance().setBitmap(Container.getInstance().getBitmap());
            //跳回到录入页面
            Intent mIntent = new Intent();
            mIntent.putExtra("newSupplement_img", data.getStringExtra("supplement_img"));
            mIntent.setClass(CropImageActivity.this, ErrorDetailActivity2.class);
            setResult(10, mIntent);
            //销毁裁剪图片的页面
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // A back key release returns false, meaning it is not consumed here, while any other
            // key release returns true and counts as consumed.
            case KeyEvent.KEYCODE_BACK:
                return false;
        }
        return true;
    }


}
