/*
 * Shows one stored wrong-question record fetched by its error_id and lets the user re-crop its
 * images, pick labels in four flow-layout groups, edit the remark, add custom labels, view a
 * reference answer and save the record back. All network calls run on short-lived worker threads
 * that post to the server and report back by sending numbered Message codes to the main-thread
 * handler, which updates the views. Crop and camera results return through onActivityResult by
 * request code and replace the pending paths. Change detection compares the live selection
 * selecteList with the server baseline selectedLables and the remark with newRemark; the change
 * flags decide whether saving or the back prompt does anything.
 */
package com.galvodor.errornote;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvodor.errornote.adapter.LabelAdapter;
import com.galvodor.errornote.entity.Label;
import com.galvodor.errornote.util.AesEncryptUtil;
import com.galvodor.errornote.util.Container;
import com.galvodor.errornote.util.HttpUtil;
import com.galvodor.errornote.util.MyUtil;
import com.galvodor.errornote.view.FlowLayout;
import com.galvodor.errornote.view.MyImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class ErrorDetailActivity2 extends Activity implements View.OnClickListener,View.OnLayoutChangeListener{
    /**
     * Holds the label groups for types 1 to 4 in order; initView clears and refills each one on
     * every content load.
     */
    private FlowLayout mFlowLayout1, mFlowLayout2, mFlowLayout3, mFlowLayout4;
    GridView gridView1;
    /**
     * One per group; it points at the label that is selected in that group, or is null when none
     * is, so a tap can deselect the previous choice.
     */
    TextView checkLabel1, checkLabel2, checkLabel3, checkLabel4;//该TextView记住选中的label
    MyImageView supplement_img, denoiseImg, cutImg, answerImg, img,questionImg;
    LabelAdapter labelAdapter1;
    RelativeLayout returnImg, answer, content, answerLayout, newReason, newTags, loading;
    EditText remark, reasonName, tagName;
    LinearLayout result;
    TextView jiexi, jieda, timu, tital, subject;
    ImageView camero, delError, proImg;
    ScrollView scrollContent, scrollAnswer;
    /**
     * Paths that are sent on save. They start empty, getContent fills them from the server values
     * when they are still empty, and crop results overwrite them, so a local edit survives a
     * reload.
     */
    String newDenoisePath = "", newCutPath = "", newAnswerPath = "",newSupplement_img;
    /**
     * The last data object from getErrorDetail, written by the worker in getContent and read by
     * handler case 4 for the supplement image.
     */
    JSONObject data = new JSONObject();
    /**
     * newRemark is the remark as loaded from the server and is the baseline for getRemark;
     * getNewSupplementPath is the server supplement image URL that tapping supplement_img
     * downloads for cropping.
     */
    String newRemark = "", errorId, kemu, subjectId, folderId, cookie, getNewSupplementPath;
    /**
     * isImg is set by any crop or camera result and cleared after a successful save, isLabel is
     * set by isLists, and isRamerk is set by getRemark; any one of them being true makes a save
     * send data.
     */
    boolean isImg = false, isLabel = false, isRamerk = false;
    /**
     * Name of a selected custom label that was long-pressed for editing, so the edit result can
     * rename or drop it in selecteList; empty when there is none.
     */
    String update = "";
    Bitmap bitmap;
    RelativeLayout mask, mask2, btnSave;
    TextView confirm1, cancel1, confirm2, cancel2, contentText, answerText;
    /**
     * Original server image paths from the last load, used as download sources when the denoise
     * and cut images are tapped for re-cropping.
     */
    String denoisePath = "", cutPath ="",answerPath = "";
    String type = "";
    boolean firstAnswer = true;
    /**
     * Filled by the getAnswer worker and read by handler case 7; they keep their last values when
     * a later fetch fails.
     */
    String questiomImgPath = "";
    String timuText = "";
    String jiexiText = "";
    String jiedaText = "";
    /**
     * Rows for gridView1: the first entry is the correct/wrong count string, followed by at most
     * three label names.
     */
    List<String> list = new ArrayList<>();
    /**
     * list1 to list4 hold the labels of types 1 to 4; custom labels are appended only to list3 and
     * list4.
     */
    List<Label> list1 = new ArrayList<>();
    List<Label> list2 = new ArrayList<>();
    List<Label> list3 = new ArrayList<>();
    List<Label> list4 = new ArrayList<>();
    /**
     * Every label name the server reports as attached to this record, used as the baseline that
     * selecteList is compared against.
     */
    private List<String> selectedLables = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_errordetail);
        // The cached cookie is sent with every HTTP post that this screen makes.
        cookie = MyUtil.getCache(ErrorDetailActivity2.this, "cookie");
        MyUtil.setStatusBarColor(ErrorDetailActivity2.this, R.color.bar_color);
        Bundle bundle = getIntent().getExtras();
        // The activity needs an error_id extra; it is encrypted and sent by getContent and by both
        // save methods.
        errorId = bundle.getString("error_id");
        //虚拟键盘隐藏判断
        activityRootView = findViewById(R.id.show);
        // keyHeight is one third of the screen height, for example 640 for a 1920-pixel screen,
        // and onLayoutChange uses it as the threshold for keyboard detection.
        screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
        keyHeight = screenHeight / 3;


        result = findViewById(R.id.result);
        loading = findViewById(R.id.loading);
        mFlowLayout1 = findViewById(R.id.id_flowlayout1);
        mFlowLayout2 = findViewById(R.id.id_flowlayout2);
        mFlowLayout3 = findViewById(R.id.id_flowlayout3);
        mFlowLayout4 = findViewById(R.id.id_flowlayout4);
        supplement_img = findViewById(R.id.supplement_img);
        denoiseImg = findViewById(R.id.denoiseImg);
        cutImg = findViewById(R.id.cutImg);
        answerImg = findViewById(R.id.answerImg);
        camero = findViewById(R.id.detail_camero);
        delError = findViewById(R.id.delError);
        answerLayout = findViewById(R.id.answerLayout);
        returnImg = findViewById(R.id.img_retrun);
        remark = findViewById(R.id.remark);
        tital = findViewById(R.id.tital);
        img = findViewById(R.id.img);
        timu = findViewById(R.id.timu);
        questionImg = findViewById(R.id.question_img);
        jiexi = findViewById(R.id.jiexi);
        jieda = findViewById(R.id.jieda);
        subject = findViewById(R.id.subject);
        mask = findViewById(R.id.mask);
        mask2 = findViewById(R.id.mask2);

        // The worker started here calls setImageURL on denoiseImg, cutImg, img and answerImg
        // directly, so those views must already be found above this call. Views used only by
        // handler case 4, such as gridView1 and proImg, can be found later because the handler
        // runs on the main thread after onCreate returns.
        getContent();
        returnImg.setOnClickListener(this);
        denoiseImg.setOnClickListener(this);
        supplement_img.setOnClickListener(this);
        cutImg.setOnClickListener(this);
        answerImg.setOnClickListener(this);
        camero.setOnClickListener(this);
        delError.setOnClickListener(this);
        //遮罩隐藏
        mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mask.setVisibility(View.GONE);
            }
        });
        mask2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mask2.setVisibility(View.GONE);
            }
        });


        contentText = findViewById(R.id.error_content_text);
        answerText = findViewById(R.id.error_answer_text);
        content = findViewById(R.id.error_content);
        answer = findViewById(R.id.error_answer);
        scrollContent = findViewById(R.id.scroll_1);
        scrollAnswer = findViewById(R.id.scroll_2);
        btnSave = findViewById(R.id.detail_btn_save);

        btnSave.setOnClickListener(this);
        content.setOnClickListener(this);
        answer.setOnClickListener(this);


        newReason = findViewById(R.id.new_reason);
        newTags = findViewById(R.id.new_tags);
        cancel1 = findViewById(R.id.detail_cancel1);
        cancel2 = findViewById(R.id.detail_cancel2);
        confirm1 = findViewById(R.id.detail_confirm1);
        confirm2 = findViewById(R.id.detail_confirm2);
        tagName = findViewById(R.id.tag_name);
        reasonName = findViewById(R.id.reason_name);
        cancel1.setOnClickListener(this);
        cancel2.setOnClickListener(this);
        confirm1.setOnClickListener(this);
        confirm2.setOnClickListener(this);
        newReason.setOnClickListener(this);
        newTags.setOnClickListener(this);
        proImg = findViewById(R.id.pro_img);
        gridView1 = findViewById(R.id.gridView_1);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The answer image is re-cropped from the server path when one exists, otherwise from
            // newAnswerPath, for example after a camera capture; flag 3 leads to handler code 3
            // and crop request 7.
            case R.id.answerImg:
                if(answerPath !=null && !"".equals(answerPath)){
                    setImageURL(answerPath, 3);
                }else {
                    setImageURL(newAnswerPath, 3);
                }
                break;
            //跳转图片
            case R.id.denoiseImg:
                // Flag 1 leads to handler code 1, which opens the cropper with mode 5 and request
                // 5.
                setImageURL(denoisePath, 1);
                break;
            case R.id.cutImg:
                setImageURL(cutPath, 2);
                break;
            //跳转摄像头
            case R.id.detail_camero:
                Intent intent = new Intent();
                Container.getInstance().setMode(8);
                intent.setClass(ErrorDetailActivity2.this,CameraActivity.class);
                startActivityForResult(intent,8);
                break;
            case R.id.supplement_img:
                // Flag 11 leads to handler code 11, which uses mode 9 but request code 10.
                setImageURL(getNewSupplementPath, 11);
                break;
            //返回
            case R.id.img_retrun:
                // Back first refreshes isLabel and isRamerk; if anything changed the save prompt
                // opens, otherwise result 1 goes back and the screen closes. When both label lists
                // are empty, isLists leaves isLabel at its previous value.
                isLists(selecteList, selectedLables);
                getRemark();
                if (isImg || isLabel || isRamerk) {
                    clicked();
                } else {
                    setResult(1, new Intent(ErrorDetailActivity2.this, ErrorListActivity.class));
                    finish();
                }
                break;
            //更改bar的颜色
            case R.id.error_answer:
                // Switching to the answer tab hides the content scroll and the save button, and
                // calls getAnswer again on every switch; handler code 7 fills the result.
                tital.setText("错题内容");
                content.setBackgroundColor(Color.parseColor("#bccad2"));
                answerText.setTextColor(Color.parseColor("#00a4ff"));
                contentText.setTextColor(Color.parseColor("#ffffff"));
                answer.setBackgroundColor(Color.parseColor("#ffffff"));
                scrollContent.setVisibility(View.GONE);
                btnSave.setVisibility(View.GONE);
                getAnswer();
                scrollAnswer.setVisibility(View.VISIBLE);
                break;
            // Switching back restores the content scroll and the save button.
            case R.id.error_content:
                tital.setText("错题内容");
                content.setBackgroundColor(Color.parseColor("#ffffff"));
                scrollAnswer.setVisibility(View.GONE);
                contentText.setTextColor(Color.parseColor("#00a4ff"));
                answerText.setTextColor(Color.parseColor("#ffffff"));
                answer.setBackgroundColor(Color.parseColor("#bccad2"));
                scrollContent.setVisibility(View.VISIBLE);
                btnSave.setVisibility(View.VISIBLE);
                break;
            //保存
            case R.id.detail_btn_save:
                saveError2();
                break;
            case R.id.detail_cancel1:
                mask.setVisibility(View.GONE);
                break;
            case R.id.detail_confirm1:
                // Adding the Editable to "" turns it into a String, so an empty field fails the
                // check; addLabel(4) posts the name as type 4, and the box closes before the
                // server replies.
                if (!"".equals(tagName.getText() + "") && tagName.getText() != null) {
                    addLabel(4);
                    mask.setVisibility(View.GONE);
                } else {
                    Toast.makeText(ErrorDetailActivity2.this, "标签内容不能为空", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.detail_cancel2:
                mask2.setVisibility(View.GONE);
                break;
            case R.id.detail_confirm2:
                // The same flow for a reason, posted as type 3 with mask2.
                if (!"".equals(reasonName.getText() + "") && reasonName.getText() != null) {
                    addLabel(3);
                    mask2.setVisibility(View.GONE);
                } else {
                    Toast.makeText(ErrorDetailActivity2.this, "原因内容不能为空", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    //返回按钮点击的操作：是否保存
    public void clicked() {
        // With the positive choice, saveError runs and closes the screen through handler code 10
        // only on success; with the negative choice, the screen closes without calling setResult.
        AlertDialog.Builder builder = new AlertDialog.Builder(ErrorDetailActivity2.this);
        builder.setMessage("是否保存当前操作记录？");
        builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveError();
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                onBackPressed();
            }
        });
        builder.create().show();
    }

    /**
     * Created on the main thread, so every handleMessage runs there. Codes 1, 2, 3 and 11 carry a
     * downloaded bitmap to the cropper, 4 applies loaded content, 5 and 6 switch between the
     * answer image and the camera button, 7 shows the answer search, 8 reloads, 9 shows a network
     * error toast and 10 closes with result 1.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Denoise image: the bitmap and mode 5 go into Container before
                    // CropImageActivity starts with request 5; overridePendingTransition(0, 0)
                    // removes the switch animation.
                    bitmap = (Bitmap) msg.obj;
                    Container.getInstance().setBitmap(bitmap);
                    Container.getInstance().setMode(5);
                    Intent intent = new Intent();
                    intent.setClass(ErrorDetailActivity2.this, CropImageActivity.class);
                    startActivityForResult(intent, 5);
                    overridePendingTransition(0, 0);
                    break;
                case 2:
                    // Cut image: mode 6 and request 6.
                    bitmap = (Bitmap) msg.obj;
                    Container.getInstance().setBitmap(bitmap);
                    Container.getInstance().setMode(6);
                    Intent intent2 = new Intent();
                    intent2.setClass(ErrorDetailActivity2.this, CropImageActivity.class);
                    startActivityForResult(intent2, 6);
                    overridePendingTransition(0, 0);
                    break;
                case 3:
                    // Answer image: mode 7 and request 7.
                    bitmap = (Bitmap) msg.obj;
                    Container.getInstance().setBitmap(bitmap);
                    Intent intent3 = new Intent();
                    Container.getInstance().setMode(7);
                    intent3.setClass(ErrorDetailActivity2.this, CropImageActivity.class);
                    startActivityForResult(intent3, 7);
                    overridePendingTransition(0, 0);
                    break;
                case 4:
                    // msg.obj is the array built in getContent in the same order as lists, so
                    // fresh[i] replaces the contents of lists[i]; for example fresh[5] becomes
                    // selectedLables. Clearing and refilling keeps the field List objects the
                    // same, so other references to them remain valid.
                    List[] fresh = (List[]) msg.obj, lists = {list, list1, list2, list3, list4, selectedLables};
                    for (int i = 0; i < lists.length; i++) {
                        lists[i].clear();
                        lists[i].addAll(fresh[i]);
                    }
                    //已经选过的label
                    if (selecteList.size() == 0) {
                        selecteList.addAll(selectedLables);
                    }
                    // The server remark is written only into an empty field, so text typed before
                    // a reload is not overwritten.
                    if(remark.getText().length()==0){
                        remark.setText(newRemark);
                    }
                    // No supplement image from the server hides the view; both the empty and the
                    // null case hide it.
                    if ("".equals(data.getString("supplementImg")) || data.getString("supplementImg") == null) {
                        supplement_img.setVisibility(View.GONE);
                    } else {
                        supplement_img.setVisibility(View.VISIBLE);
                        getNewSupplementPath = data.getString("supplementImg");
                        // A locally cropped supplement path takes precedence over the server
                        // image; otherwise the server URL is shown and adopted as the value to
                        // save.
                        if (newSupplement_img == null || "".equals(newSupplement_img)) {
                            supplement_img.setImageURL(data.getString("supplementImg"));
                            newSupplement_img = data.getString("supplementImg");
                        } else {
                            supplement_img.setImageURL(newSupplement_img);
                        }
                    }
                    subject.setText("【" + kemu + "】");
                    // initView1 builds a fresh adapter over list before it is notified.
                    initView1();
                    labelAdapter1.notifyDataSetChanged();
                    // All four groups are passed checkType true, so each allows one pick at a
                    // time; only groups 3 and 4 get the add button.
                    initView(1, false, true, list1, mFlowLayout1);
                    initView(2, false, true, list2, mFlowLayout2);
                    initView(3, true, true, list3, mFlowLayout3);
                    initView(4, true, true, list4, mFlowLayout4);
                    break;
                case 5:
                    // Code 5 means an answer image exists, so it is shown and the camera button is
                    // hidden; code 6 does the opposite.
                    answerLayout.setVisibility(View.VISIBLE);
                    camero.setVisibility(View.GONE);
                    break;
                case 6:
                    answerLayout.setVisibility(View.GONE);
                    camero.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    // The loading view is hidden and the result area is shown even when the fetch
                    // failed.
                    loading.setVisibility(View.GONE);
                    result.setVisibility(View.VISIBLE);
                    // With no question text, all four fields fall back to the placeholder;
                    // otherwise each of analysis and answer falls back on its own, and the
                    // question image shows only when a path was returned.
                    if (timuText != null && !"".equals(timuText)) {
                        timu.setText(timuText);
                        if (jiexiText != null && !"".equals(jiexiText)) {
                            jiexi.setText(jiexiText);
                        } else {
                            jiexi.setText("暂无搜索结果");
                        }
                        if (jiedaText != null && !"".equals(jiedaText)) {
                            jieda.setText(jiedaText);
                        } else {
                            jieda.setText("暂无搜索结果");
                        }
                        if (questiomImgPath != null && !"".equals(questiomImgPath)) {
                            questionImg.setVisibility(View.VISIBLE);
                            questionImg.setImageURL(questiomImgPath);
                        } else {
                            questionImg.setVisibility(View.GONE);
                        }
                    } else {
                        timu.setText("暂无搜索结果");
                        jiexi.setText("暂无搜索结果");
                        jieda.setText("暂无搜索结果");
                        questionImg.setVisibility(View.GONE);
                    }
                    break;
                case 8:
                    // Refetches the whole record; sent after a save, after a label is added and
                    // after a label edit returns.
                    getContent();
                    break;
                case 9:
                    Toast.makeText(ErrorDetailActivity2.this,"网络错误，请稍后再试",Toast.LENGTH_SHORT).show();
                    break;
                case 10:
                    // Sent only by saveError after a successful save, so the list screen receives
                    // result 1.
                    setResult(1, new Intent(ErrorDetailActivity2.this, ErrorListActivity.class));
                    finish();
                    break;
                case 11:
                    // Supplement image: mode 9 but request 10, which matches the branch in
                    // onActivityResult.
                    bitmap = (Bitmap) msg.obj;
                    Container.getInstance().setBitmap(bitmap);
                    Container.getInstance().setMode(9);
                    Intent intent1 = new Intent();
                    intent1.setClass(ErrorDetailActivity2.this, CropImageActivity.class);
                    startActivityForResult(intent1, 10);
                    overridePendingTransition(0, 0);
                    break;
                default:
                    break;
            }

        }
    };
    //展示图片
    public void setImageURL(final String path, final int flag) {
        // Downloads on a new thread with GET and a 10-second connect timeout, then sends the
        // decoded bitmap with a what code equal to flag. A non-200 reply sends nothing, and an
        // empty path makes new URL throw MalformedURLException, which is caught, so the tap has no
        // visible effect. A flag other than 1, 2, 3 or 11 leaves what at 0, which the handler
        // ignores.
        new Thread() {
            @Override
            public void run() {
                try {
                    //创建一个url对象
                    URL url = new URL(path);
                    //创建一个Http连接
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    //使用GET方法访问网络
                    connection.setRequestMethod("GET");
                    //超时时间为10秒
                    connection.setConnectTimeout(10000);
                    //获取返回码
                    int code = connection.getResponseCode();
                    // This local variable shadows the field; the field is set only in the handler.
                    Bitmap bitmap = null;
                    Message msg = new Message();
                    // Only a 200 reply is decoded; any other code just disconnects.
                    if (code == 200) {
                        InputStream inputStream = connection.getInputStream();
                        bitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        msg.obj = bitmap;
                        if (flag == 1) {
                            msg.what = 1;
                        } else if (flag == 2) {
                            msg.what = 2;
                        }  else if (flag == 3) {
                            msg.what = 3;
                        }else if(flag == 11){
                            msg.what = 11;
                        }
                        handler.sendMessage(msg);
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    //备注是否发生改变  isRamerk  boolean
    private void getRemark() {
        // Sets isRamerk against the loaded baseline newRemark. A non-empty field with a non-empty
        // baseline is a change only if the two differ, a non-empty field with an empty or null
        // baseline is always a change, and an empty field is a change only if the baseline had
        // text, for example baseline "abc" with an empty field.
        if (remark.getText().length() != 0) {
            if (newRemark != null && !"".equals(newRemark)) {
                if (!newRemark.equals(remark.getText().toString())) {
                    isRamerk = true;
                } else {
                    isRamerk = false;
                }
            } else {
                isRamerk = true;
            }
        } else {
            isRamerk = newRemark != null && !"".equals(newRemark);//备注被清空
        }
    }


    /**
     * *是否发生改变 isLabel  boolean
     *
     * @param list1
     * @param list2
     */
    private void isLists(List list1, List list2) {
        // A size difference alone sets isLabel; for example, 2 picks against 3 server labels gives
        // true.
        if (list1.size() != list2.size()) {
            isLabel = true;
        } else {
            // Both lists empty: isLabel keeps whatever value it had before.
            if (list1.size() == 0 || list2.size() == 0) {

            } else {
                // Sorts both lists in place, which also reorders selecteList and so the comma
                // string sent on save. It then counts matching pairs across the two lists; with
                // ["b","a"] against ["a","b"], j becomes 2, equal to the size, so isLabel is
                // false. Duplicate names add one count for each matching pair.
                Collections.sort(list1);
                Collections.sort(list2);
                int j = 0;
                for (int i = 0; i < list1.size(); i++) {
                    for (int t = 0; t < list2.size(); t++) {
                        if (list1.get(i).equals(list2.get(t))) {
                            j++;
                            continue;
                        }
                    }
                }
                if (list1.size() != j) {
                    isLabel = true;
                } else {
                    isLabel = false;
                }
            }
        }
    }

    //继续保存
    private void saveError2() {
        // Saves and stays on the screen. Nothing is sent unless one of the change flags is true
        // after the refresh above.
        isLists(selecteList, selectedLables);
        getRemark();
        if (isImg || isLabel || isRamerk) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Joins the picks with commas and no trailing comma; for example ["x","y"]
                    // becomes "x,y", and no picks gives an empty string.
                    StringBuffer sb = new StringBuffer("");
                    for (int i = 0; i < selecteList.size(); i++) {
                        if (i == (selecteList.size() - 1)) {
                            sb.append(selecteList.get(i));
                        } else {
                            sb.append(selecteList.get(i) + ",");
                        }
                    }
                    List<BasicNameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("error_id", AesEncryptUtil.Encrypt(errorId)));
                    params.add(new BasicNameValuePair("denoise_img", AesEncryptUtil.Encrypt(newDenoisePath)));
                    params.add(new BasicNameValuePair("supplement_img", AesEncryptUtil.Encrypt(newSupplement_img)));
                    params.add(new BasicNameValuePair("cut_img", AesEncryptUtil.Encrypt(newCutPath)));
                    params.add(new BasicNameValuePair("answer_img", AesEncryptUtil.Encrypt(newAnswerPath)));
                    params.add(new BasicNameValuePair("label", AesEncryptUtil.Encrypt(sb.toString())));
                    params.add(new BasicNameValuePair("remark", AesEncryptUtil.Encrypt(remark.getText().toString())));
                    // Every field is encrypted and sent, changed or not; a null parse result
                    // counts as code 100.
                    JSONObject jsonObject = JSON.parseObject(HttpUtil.Post("https://server.example/index/updateErrorContent", params, cookie));
                    String code = jsonObject == null ? "100" : jsonObject.getString("code");//没有回复按失败处理

                    // On success the image flag is cleared and code 8 reloads, which also
                    // refreshes the newRemark baseline. The message goes out before Looper.loop,
                    // because loop blocks this worker until its looper is quit.
                    if ("200".equals(code)) {
                        isImg = false;
                        Message message = Message.obtain();
                        message.what = 8;
                        handler.sendMessage(message);
                        // A worker thread needs its own prepared Looper before it can show a
                        // Toast.
                        Looper.prepare();
                        Toast.makeText(ErrorDetailActivity2.this, "保存成功", Toast.LENGTH_SHORT).show();
                        MyUtil.quitAfterToast();
                        Looper.loop();
                    }
                    // Only codes 200 and 100 produce a toast; any other code ends the thread
                    // silently.
                    if ("100".equals(code)) {
                        Looper.prepare();
                        Toast.makeText(ErrorDetailActivity2.this, "保存失败", Toast.LENGTH_SHORT).show();
                        MyUtil.quitAfterToast();
                        Looper.loop();
                    }
                }
            }).start();
        }

    }

    //保存后返回列表
    private void saveError() {
        // Same as saveError2, but success sends code 10, so the screen returns to the list instead
        // of reloading.
        isLists(selecteList, selectedLables);
        getRemark();
        if (isImg || isLabel || isRamerk) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    StringBuffer sb = new StringBuffer("");
                    for (int i = 0; i < selecteList.size(); i++) {
                        if (i == (selecteList.size() - 1)) {
                            sb.append(selecteList.get(i));
                        } else {
                            sb.append(selecteList.get(i) + ",");
                        }
                    }
                    List<BasicNameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("error_id", AesEncryptUtil.Encrypt(errorId)));
                    params.add(new BasicNameValuePair("denoise_img", AesEncryptUtil.Encrypt(newDenoisePath)));
                    params.add(new BasicNameValuePair("supplement_img", AesEncryptUtil.Encrypt(newSupplement_img)));
                    System.out.println("这里是扫码    =================   ：："+newSupplement_img);
                    params.add(new BasicNameValuePair("cut_img", AesEncryptUtil.Encrypt(newCutPath)));
                    params.add(new BasicNameValuePair("answer_img", AesEncryptUtil.Encrypt(newAnswerPath)));
                    params.add(new BasicNameValuePair("label", AesEncryptUtil.Encrypt(sb.toString())));
                    params.add(new BasicNameValuePair("remark", AesEncryptUtil.Encrypt(remark.getText().toString())));
                    JSONObject jsonObject = JSON.parseObject(HttpUtil.Post("https://server.example/index/updateErrorContent", params, cookie));
                    String code = jsonObject == null ? "100" : jsonObject.getString("code");//没有回复按失败处理

                    if ("200".equals(code)) {
                        isImg = false;
                        Message message = Message.obtain();
                        message.what = 10;
                        handler.sendMessage(message);
                        Looper.prepare();
                        Toast.makeText(ErrorDetailActivity2.this, "保存成功", Toast.LENGTH_SHORT).show();
                        MyUtil.quitAfterToast();
                        Looper.loop();
                    }
                    if ("100".equals(code)) {
                        Looper.prepare();
                        Toast.makeText(ErrorDetailActivity2.this, "保存失败", Toast.LENGTH_SHORT).show();
                        MyUtil.quitAfterToast();
                        Looper.loop();
                    }
                }
            }).start();
        }

    }

    /**
     * The live picks across all four groups, compared with selectedLables and sent as the label
     * parameter. It is declared here but initialised with the other fields, before onCreate.
     */
    private List<String> selecteList = new ArrayList<>();

    //展示标签，showAdd 是否显示添加按钮，checkType 是否单选
    private void initView(final int flag, boolean showAdd, final boolean checkType, List<Label> mList, FlowLayout mFlowLayout) {
        // Rebuilds one group. Each label becomes a TextView whose view id is the label id and
        // whose text is its name; it is marked selected when its name is in selecteList.
        LayoutInflater inflater = LayoutInflater.from(this);
        // Clearing first keeps reloads from duplicating the chips.
        mFlowLayout.removeAllViews();
        for (int i = 0; i < mList.size(); i++) {
            final TextView mLabel = (TextView) inflater.inflate(R.layout.item_errordetails, mFlowLayout, false);
            mLabel.setId(mList.get(i).getId());
            mLabel.setText(mList.get(i).getLabelName());
            // Selection is matched by name, so two labels with the same name both appear selected
            // and checkLabel ends on the later one.
            if (selecteList != null && selecteList.size() > 0) {
                if (selecteList.contains(mList.get(i).getLabelName())) {
                    if (flag == 1) {
                        checkLabel1 = mLabel;
                    } else if (flag == 2) {
                        checkLabel2 = mLabel;
                    } else if (flag == 3) {
                        checkLabel3 = mLabel;
                    } else if (flag == 4) {
                        checkLabel4 = mLabel;
                    }
                    mLabel.setSelected(true);
                    mLabel.setTextColor(getResources().getColor(R.color.top));
                } else {
                    mLabel.setSelected(false);
                    mLabel.setTextColor(getResources().getColor(R.color.tv_gray));
                }
            } else {
                // When nothing is picked, the field is swapped for a new empty list.
                selecteList = new ArrayList<>();
            }

            mLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Single-choice tap: the previous pick of the group is deselected and its name
                    // removed, then the tapped label is selected unless it was that previous pick.
                    // For example, with A picked, tapping B leaves only B; tapping B again leaves
                    // none and clears checkLabel.
                    if (checkType) {
                        if (flag == 1) {
                            if (checkLabel1 != null) {
                                checkLabel1.setSelected(false);
                                selecteList.remove(checkLabel1.getText().toString());
                                checkLabel1.setTextColor(getResources().getColor(R.color.tv_gray));
                            }
                            // Comparing with mLabel tells a tap on the current pick, which turns
                            // it off, apart from a tap on another chip.
                            if (checkLabel1 != mLabel) {
                                mLabel.setSelected(true);
                                mLabel.setTextColor(getResources().getColor(R.color.top));
                                selecteList.add(mLabel.getText().toString());
                                checkLabel1 = mLabel;
                            } else {
                                mLabel.setSelected(false);
                                mLabel.setTextColor(getResources().getColor(R.color.tv_gray));
                                selecteList.remove(mLabel.getText().toString());
                                checkLabel1 = null;
                            }
                        } else if (flag == 2) {
                            if (checkLabel2 != null) {
                                checkLabel2.setSelected(false);
                                selecteList.remove(checkLabel2.getText().toString());
                                checkLabel2.setTextColor(getResources().getColor(R.color.tv_gray));
                            }
                            if (checkLabel2 != mLabel) {
                                mLabel.setSelected(true);
                                mLabel.setTextColor(getResources().getColor(R.color.top));
                                selecteList.add(mLabel.getText().toString());
                                checkLabel2 = mLabel;
                            } else {
                                mLabel.setSelected(false);
                                mLabel.setTextColor(getResources().getColor(R.color.tv_gray));
                                selecteList.remove(mLabel.getText().toString());
                                checkLabel2 = null;
                            }
                        } else if (flag == 3) {
                            if (checkLabel3 != null) {
                                checkLabel3.setSelected(false);
                                selecteList.remove(checkLabel3.getText().toString());
                                checkLabel3.setTextColor(getResources().getColor(R.color.tv_gray));
                            }
                            if (checkLabel3 != mLabel) {
                                mLabel.setSelected(true);
                                mLabel.setTextColor(getResources().getColor(R.color.top));
                                selecteList.add(mLabel.getText().toString());
                                checkLabel3 = mLabel;
                            } else {
                                mLabel.setSelected(false);
                                mLabel.setTextColor(getResources().getColor(R.color.tv_gray));
                                selecteList.remove(mLabel.getText().toString());
                                checkLabel3 = null;
                            }
                        } else if (flag == 4) {
                            if (checkLabel4 != null) {
                                checkLabel4.setSelected(false);
                                selecteList.remove(checkLabel4.getText().toString());
                                checkLabel4.setTextColor(getResources().getColor(R.color.tv_gray));
                            }
                            if (checkLabel4 != mLabel) {
                                mLabel.setSelected(true);
                                mLabel.setTextColor(getResources().getColor(R.color.top));
                                selecteList.add(mLabel.getText().toString());
                                checkLabel4 = mLabel;
                            } else {
                                mLabel.setSelected(false);
                                mLabel.setTextColor(getResources().getColor(R.color.tv_gray));
                                selecteList.remove(mLabel.getText().toString());
                                checkLabel4 = null;
                            }
                        }
                    } else {
                        // Multi-choice tap toggles only this chip and its name.
                        if (mLabel.isSelected()) {
                            mLabel.setSelected(false);
                            selecteList.remove(mLabel.getText().toString());
                            mLabel.setTextColor(getResources().getColor(R.color.tv_gray));
                        } else {
                            mLabel.setSelected(true);
                            selecteList.add(mLabel.getText().toString());
                            mLabel.setTextColor(getResources().getColor(R.color.top));
                        }
                    }
                }
            });

            // Reason and tag chips support a long press that opens DelOrUpdateLabelActivity with
            // request 9.
            if (flag == 3 || flag == 4) {
                mLabel.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        String temp = mLabel.getText().toString();
                        // The four fixed names listed here ignore the long press, so only custom
                        // labels can be edited.
                        if ("概念模糊".equals(temp) || "思路错误".equals(temp) || "运算错误".equals(temp) || "粗心大意".equals(temp)) {

                        } else {
                            if (selecteList.contains(temp)) {
                                update = temp;
                            }
                            // If the pressed label is picked, update remembers its name so that
                            // the edit result can adjust selecteList.
                            Intent intent = new Intent();
                            intent.putExtra("id", Integer.toString(mLabel.getId()));
                            intent.putExtra("name", mLabel.getText().toString());
                            intent.setClass(ErrorDetailActivity2.this, DelOrUpdateLabelActivity.class);
                            startActivityForResult(intent, 9);
                        }
                        return true;
                    }
                });
            }
            mFlowLayout.addView(mLabel);
        }

        // The add chip is always last in the group; in group 3 it opens mask2 for a reason, and in
        // group 4 it opens mask for a tag.
        if (showAdd) {
            final TextView mLabel = (TextView) inflater.inflate(R.layout.item_label_add, mFlowLayout, false);
            if (flag == 3) {
                mLabel.setText("添加其它原因");
            }
            if (flag == 4) {
                mLabel.setText("添加更多标签");
            }
            mLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (flag == 3) {
                        mask2.setVisibility(View.VISIBLE);
                    }
                    if (flag == 4) {
                        mask.setVisibility(View.VISIBLE);
                    }
                }
            });
            mFlowLayout.addView(mLabel);
        }
    }

    /**
     * proImg shows when list has 4 or more rows, meaning the count row plus three label names;
     * labels "a,b" give 3 rows, so it stays hidden.
     */
    private void initView1() {
        if(list.size()>=4){
            proImg.setVisibility(View.VISIBLE);
        }else {
            proImg.setVisibility(View.GONE);
        }
        // A new adapter is created on every load rather than reused.
        labelAdapter1 = new LabelAdapter(this, list, 4, false);
        gridView1.setAdapter(labelAdapter1);
    }

    //获取参考答案
    private void getAnswer() {
        // Looks up a reference answer for the current cut image.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> params = new ArrayList<>();
                // Sends newCutPath, so a freshly cropped cut image is what gets searched.
                params.add(new BasicNameValuePair("imgUrl", AesEncryptUtil.Encrypt(newCutPath)));
                JSONObject jsonObject = JSON.parseObject(HttpUtil.Post("https://server.example/index/referenceAnswer2",
                        params, cookie));
                String code = jsonObject == null ? "100" : jsonObject.getString("code");//没有回复按失败处理
                // On success, the four answer fields are replaced before code 7 is sent.
                if ("200".equals(code)) {
                    JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                    questiomImgPath = jsonObject1.getString("questionImg");
                    timuText = jsonObject1.getString("question");
                    jiexiText = jsonObject1.getString("analysis");
                    jiedaText = jsonObject1.getString("answer");
                    Message message = Message.obtain();
                    message.what = 7;
                    handler.sendMessage(message);
                } else {
                    // On failure the fields keep their previous values, so code 7 shows the last
                    // result or the placeholders.
                    handler.sendEmptyMessage(7);//没有结果也收起加载中
                }
            }
        }).start();
    }

    //获取错题内容
    public void getContent() {
        // Loads the record on a worker thread and hands the new lists to the handler as code 4,
        // with codes 5 or 6 sent first for the answer area and code 9 sent on failure.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("error_id", AesEncryptUtil.Encrypt(errorId)));
                JSONObject jsonObject = JSON.parseObject(HttpUtil.Post("https://server.example/index/getErrorDetail", params, cookie));
                String code = jsonObject == null ? "100" : jsonObject.getString("code");//没有回复按失败处理
                if ("200".equals(code)) {
                    //新列表在子线程里装进同名的局部列表，到主线程（消息 4）再换进界面用的列表
                    List<String> list = new ArrayList<>(), selectedLables = new ArrayList<>();
                    List<Label> list1 = new ArrayList<>(), list2 = new ArrayList<>(), list3 = new ArrayList<>(), list4 = new ArrayList<>();
                    // data, kemu, folderId and subjectId are fields written from this worker
                    // thread and read later on the main thread.
                    data = jsonObject.getJSONObject("data");
                    kemu = data.getString("subject");
                    folderId = data.getString("folderId");
                    subjectId = data.getString("subjectId");
                    JSONArray mJsonArray = data.getJSONArray("labelCommon");
                    //常用标签
                    Label label;
                    JSONObject jsonObject1;
                    // Built-in labels are sorted by type into the four groups; any type other than
                    // 1 to 4 is dropped.
                    for (int i = 0; i < mJsonArray.size(); i++) {
                        jsonObject1 = mJsonArray.getJSONObject(i);
                        label = new Label(Integer.parseInt(jsonObject1.get("id").toString()), jsonObject1.get("name").toString());
                        if ("1".equals(jsonObject1.get("type").toString())) {
                            list1.add(label);
                        } else if ("2".equals(jsonObject1.get("type").toString())) {
                            list2.add(label);
                        } else if ("3".equals(jsonObject1.get("type").toString())) {
                            list3.add(label);
                        } else if ("4".equals(jsonObject1.get("type").toString())) {
                            list4.add(label);
                        }
                    }
                    // Custom labels only go into groups 3 and 4 and come after the built-in ones
                    // there.
                    JSONArray mJsonArray1 = data.getJSONArray("labelPerson");
                    JSONObject jsonObject2;
                    //自定义标签
                    for (int i = 0; i < mJsonArray1.size(); i++) {
                        jsonObject2 = mJsonArray1.getJSONObject(i);
                        label = new Label(Integer.parseInt(jsonObject2.get("id").toString()), jsonObject2.get("name").toString());
                        if ("3".equals(jsonObject2.get("type").toString())) {
                            list3.add(label);
                        } else if ("4".equals(jsonObject2.get("type").toString())) {
                            list4.add(label);
                        }
                    }
                    // A missing count becomes "0"; for example, doCorrect 2 and no doError give
                    // the row "对2 错0".
                    String doCorrect = data.getString("doCorrect");
                    if (doCorrect == null) {
                        doCorrect = "0";
                    }
                    String doError = data.getString("doError");
                    if (doError == null) {
                        doError = "0";
                    }
                    list.add("对" + doCorrect + " 错" + doError);
                    // labels is a comma-separated string; for example "a,b,c,d" puts a, b and c in
                    // the grid and all four names into selectedLables.
                    String labels = data.getString("labels");
                    if (labels != null) {
                        List<String> items = Arrays.asList(labels.split(","));
                        if (items != null) {
                            //最多展示3条
                            if (items.size() > 3) {
                                for (int i = 0; i < 3; i++) {
                                    list.add(items.get(i).toString());
                                }
                            } else {
                                for (int i = 0; i < items.size(); i++) {
                                    list.add(items.get(i).toString());
                                }
                            }
                            //储存出现过的所有label
                            for (int t = 0; t < items.size(); t++) {
                                selectedLables.add(items.get(t).toString());
                            }
                        }
                    }

                    //题目图片
                    denoisePath = data.getString("denoiseImg");
                    // A local denoise path wins; otherwise the server path is shown and adopted,
                    // so a save sends it unchanged.
                    if (newDenoisePath != null && !"".equals(newDenoisePath)) {
                        denoiseImg.setImageURL(newDenoisePath);
                    } else {
                        denoiseImg.setImageURL(denoisePath);
                        newDenoisePath = denoisePath;
                    }
                    //切割图片
                    cutPath = data.getString("cutImg");
                    // Likewise for the cut image; img mirrors the server cut image only when no
                    // local cut path exists.
                    if (newCutPath != null && !"".equals(newCutPath)) {
                        cutImg.setImageURL(newCutPath);
                    } else {
                        cutImg.setImageURL(cutPath);
                        img.setImageURL(cutPath);
                        newCutPath = cutPath;
                    }

                    //答案图片
                    answerPath = data.getString("answerImg");
                    // Any answer path, local or from the server, leads to code 5; when there is
                    // none, code 6 shows the camera button instead.
                    if (newAnswerPath != null && !"".equals(newAnswerPath)) {
                        answerImg.setImageURL(newAnswerPath);
                        Message message = Message.obtain();
                        message.what = 5;
                        handler.sendMessage(message);
                    } else {
                        if (answerPath != null && !"".equals(answerPath)) {
                            answerImg.setImageURL(answerPath);
                            newAnswerPath = answerPath;
                            Message message = Message.obtain();
                            message.what = 5;
                            handler.sendMessage(message);
                        } else {
                            Message message = Message.obtain();
                            message.what = 6;
                            handler.sendMessage(message);
                        }
                    }
                    // The baseline is refreshed on each load, so after a save and reload the saved
                    // remark stops counting as a change.
                    newRemark = data.getString("remark");
                    Message message = Message.obtain();
                    message.what = 4;
                    // The order must match the lists array in handler case 4.
                    message.obj = new List[]{list, list1, list2, list3, list4, selectedLables};
                    handler.sendMessage(message);
                } else {
                    // On failure nothing is changed except the toast.
                    Message message = Message.obtain();
                    message.what = 9;
                    handler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Posts a new reason (type 3) or tag (type 4) with the text read from the matching EditText;
     * any other type sends no parameters.
     */
    private void addLabel(final int type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                // A type value of 3 selects the reason field.
                if (type == 3) {
                    params.add(new BasicNameValuePair("type", AesEncryptUtil.Encrypt("3")));
                    params.add(new BasicNameValuePair("name", AesEncryptUtil.Encrypt(reasonName.getText().toString())));
                }
                if (type == 4) {
                    params.add(new BasicNameValuePair("type", AesEncryptUtil.Encrypt("4")));
                    params.add(new BasicNameValuePair("name", AesEncryptUtil.Encrypt(tagName.getText().toString())));
                }
                //调用Http通讯类请求数据
                JSONObject resultJson = JSON.parseObject(HttpUtil.Post("https://server.example/index/insertLabelReason", params, cookie));
                String code = resultJson == null ? "100" : resultJson.getString("code");//没有回复按失败处理

                // Code 8 reloads the record so that the new label appears in its group.
                if ("200".equals(code)) {
                    //服务器收下后再刷新标签
                    Message message = Message.obtain();
                    message.what = 8;
                    handler.sendMessage(message);
                    Looper.prepare();
                    Toast.makeText(ErrorDetailActivity2.this, "添加成功", Toast.LENGTH_SHORT).show();
                    MyUtil.quitAfterToast();
                    Looper.loop();
                }
                if ("100".equals(code)) {
                    Looper.prepare();
                    Toast.makeText(ErrorDetailActivity2.this, "添加失败", Toast.LENGTH_SHORT).show();
                    MyUtil.quitAfterToast();
                    Looper.loop();
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the request code and the result code must match. Each crop branch shows the bitmap
        // taken from Container, stores the new path from the extras and sets isImg.
        if(requestCode==5&&resultCode==5){
            isImg = true;
            denoiseImg.setImageBitmap(Container.getInstance().getBitmap());
            newDenoisePath = data.getStringExtra("newDenoisePath");
        }
        if(requestCode==6&&resultCode==6){
            isImg = true;
            cutImg.setImageBitmap(Container.getInstance().getBitmap());
            newCutPath = data.getStringExtra("newCutPath");
        }
        if(requestCode==7&&resultCode==7){
            isImg = true;
            answerImg.setImageBitmap(Container.getInstance().getBitmap());
            newAnswerPath = data.getStringExtra("newAnswerPath");
        }
        // The camera result fills the answer image and also sends code 5, because the answer area
        // may still be showing the camera button.
        if(requestCode==8&&resultCode==8){
            isImg = true;
            answerImg.setImageBitmap(Container.getInstance().getBitmap());
            newAnswerPath = data.getStringExtra("newAnswerPath");
            Message message = Message.obtain();
            message.what = 5;
            handler.sendMessage(message);
        }
        // After a label edit, a picked label named in update is renamed when type is "1" (old name
        // removed, new name from the "lebal" extra added) or dropped when type is "2"; for example
        // [X] renamed to Y gives [Y]. The record is reloaded in every case.
        if(requestCode==9&&resultCode==9){
            if (update != null && !"".equals(update)) {
                // If update is empty, the pressed label was not picked, so the selection is left
                // as it is.
                String type = data.getStringExtra("type");
                if ("1".equals(type)) {
                    selecteList.remove(update);
                    selecteList.add(data.getStringExtra("lebal"));
                    update = "";
                }
                if ("2".equals(type)) {
                    selecteList.remove(update);
                    update = "";
                }
            }
            Message message = Message.obtain();
            message.what=8;
            handler.sendMessage(message);
        }
        // The supplement crop uses request 10 even though the cropper was started with mode 9.
        if (requestCode == 10 && resultCode == 10) {
            isImg = true;
             supplement_img.setImageBitmap(Container.getInstance().getBitmap());
            newSupplement_img = data.getStringExtra("newSupplement_img");
            System.out.println("newSupplement_img   ========   "+newSupplement_img);
        }

    }


    /**
     * Both values are set in onCreate before the layout listener is attached in onResume.
     */
    private int screenHeight = 0;//屏幕高度
    private int keyHeight = 0; //软件盘弹起后所占高度阀值
    /**
     * The view with id show, whose bottom edge is watched for changes in height.
     */
    private View activityRootView; //根布局



    @Override
    protected void onResume() {
        // The listener is attached here, after onCreate has found activityRootView.
        super.onResume();
        //最外部的布局
        activityRootView.addOnLayoutChangeListener(this);
    }


    /**
     * 监听软键盘弹起与收起
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        //old是改变前的左上右下坐标点值，没有old的是改变后的左上右下坐标点值

        //现在认为只要控件将Activity向上推的高度超过了1/3屏幕高，就认为软键盘弹起
        if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > keyHeight)) {
            // A bottom edge that moves up by more than keyHeight counts as the keyboard opening
            // and hides the save button; with keyHeight 640, a change from 1920 to 1100 is a drop
            // of 820, so the button hides. A zero bottom, as in a first layout, is ignored.
            btnSave.setVisibility(View.GONE);
        } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom > keyHeight)) {
            // A rise of more than keyHeight counts as the keyboard closing and shows the button
            // again.
            btnSave.setVisibility(View.VISIBLE);
        }
    }


}
