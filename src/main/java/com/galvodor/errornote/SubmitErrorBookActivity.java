/*
 * Shows a bottom-anchored panel where the user files a set of captured question images into an
 * error-book folder. onCreate reads the image values and subject id from the intent extras and the
 * stored user and cookie from the "login" preferences. It then calls getFolder, which fetches the
 * folders for that subject and grade on a worker thread. Every worker thread reports to handler on
 * the main thread with a numbered Message: 1 rebuilds the radio list through loadLayout, 2 shows a
 * failure toast, 3 opens the success screen and 4 closes the title popup and refetches the
 * folders. The checked radio button's id is kept in folderId, which uploadError sends along with
 * the three image values.
 */
package com.galvodor.errornote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvodor.errornote.util.AesEncryptUtil;
import com.galvodor.errornote.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * The activity-level onClick is empty, so every click is handled by the anonymous listeners set in
 * onCreate.
 */
public class SubmitErrorBookActivity extends Activity implements View.OnClickListener{

    /**
     * mask holds the new-folder title popup. It is shown when the create entry is picked and
     * hidden by tapping it, by cancel or by a successful create.
     */
    RelativeLayout mask;
    RelativeLayout input_name;
    TextView cancel, confirm;
    private RadioGroup radioGroup;
    private LinearLayout layout;
    private Button btn_submit;
    /**
     * Server id of the chosen folder. It is set from the checked radio button or, after each
     * reload, from the first folder, and uploadError sends it.
     */
    int folderId;
    /**
     * These values come from the caller's extras and are forwarded encrypted by uploadError. Only
     * supplementImg has an initializer, and onCreate overwrites it with the extra.
     */
    String cutImg, denoiseImg ,supplementImg = "";
    int subjectId;
    /**
     * Folder list from the last successful getFolder response; each entry supplies the id and
     * title that loadLayout reads. It starts empty, so loadLayout can run before any response
     * arrives.
     */
    JSONArray array = new JSONArray();
    /**
     * Logged-in user parsed from the stored JSON; only its gradeId is read here.
     */
    JSONObject user;
    /**
     * Set from data.errorId when an upload succeeds.
     */
    int errorId;
    /**
     * Session cookie passed to every HttpUtil.Post call in this class.
     */
    String cookie;
    EditText edit_title;

    private SharedPreferences sp;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_errorbook);

        input_name = findViewById(R.id.input_name);
        edit_title = findViewById(R.id.edit_title);
        cancel = findViewById(R.id.cancel);
        confirm = findViewById(R.id.confirm);

        // getExtras returns null when the intent carries no extras, so these reads expect the
        // caller to always pass them.
        Bundle bundle = getIntent().getExtras();
        cutImg = bundle.getString("cut_img");
        denoiseImg = bundle.getString("denoise_img");
        subjectId = bundle.getInt("subject_id");
        supplementImg = bundle.getString("supplement_img");

        // The user and cookie are read once here and reused by every request this screen makes.
        sp = this.getSharedPreferences("login", Context.MODE_PRIVATE);
        user = (JSONObject) JSON.parse(sp.getString("user",""));
        cookie = sp.getString("cookie","");

        // Anchoring the window to the bottom edge at full width and content height, and removing
        // the decor padding, makes the activity show as a bottom panel rather than a full screen.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().getDecorView().setPadding(0,0,0,0);
        getWindow().setAttributes(params);

        mask = findViewById(R.id.mask);
        layout = findViewById(R.id.pop_layout);
        // The empty listener makes the panel clickable. Touches inside it are then consumed there
        // and never reach onTouchEvent, which would otherwise finish the activity.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Tapping the backdrop hides the popup but keeps any title already typed; only cancel
        // clears it.
        mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mask.setVisibility(View.GONE);
            }
        });

        // Creates a folder from the typed title on a worker thread, because the HTTP call must
        // stay off the main thread. Success posts 4, so the main thread reloads the folder list;
        // any other outcome posts 2.
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Each value is encrypted with AesEncryptUtil before it is sent. The grade
                        // comes from the stored user and the title from edit_title.
                        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                        BasicNameValuePair pair1 = new BasicNameValuePair("subject_id", AesEncryptUtil.Encrypt(subjectId+""));//学科Id；
                        BasicNameValuePair pair2 = new BasicNameValuePair("grade_id", AesEncryptUtil.Encrypt(user.getInteger("gradeId")+""));//年级Id
                        BasicNameValuePair pair3 = new BasicNameValuePair("title", AesEncryptUtil.Encrypt(edit_title.getText().toString()));

                        params.add(pair1);
                        params.add(pair2);
                        params.add(pair3);

                        String result = HttpUtil.Post("https://api.example/index/newFolder", params, cookie);
                        // A null or non-JSON response becomes an empty object, so code reads as
                        // null and the failure branch runs instead of a parse throwing.
                        JSONObject jsonObject = JSON.isValidObject(result) ? JSON.parseObject(result) : new JSONObject();
                        String code = jsonObject.getString("code");
                        Message msg = new Message();
                        if ("200".equals(code)){
                            msg.what = 4;
                            handler.sendMessage(msg);
                        }else {
                            msg.what = 2;
                            handler.sendMessage(msg);
                        }
                    }
                }).start();
            }
        });

        // Unlike tapping the mask, cancel also clears the title field.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mask.setVisibility(View.GONE);
                edit_title.setText("");
            }
        });

        // Submitting sends whatever folderId holds at that moment.
        btn_submit = findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadError();
            }
        });

        // getFolder returns at once; the buttons appear only after message 1 reaches handler.
        radioGroup = findViewById(R.id.radioGroup);
        getFolder();

        // The create entry has id 0. Picking it unchecks it again and opens the title popup, so it
        // never becomes the folder choice. Any other id is a folder's server id and is stored as
        // folderId.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == 0){
                    ((RadioButton)group.findViewById(checkedId)).setChecked(false);
                    mask.setVisibility(View.VISIBLE);
                }else{
                    folderId = checkedId;
                }
            }
        });

    }

    /**
     * Sends the chosen folder and the three image values on a worker thread. On code 200 it stores
     * data.errorId and posts 3; otherwise it posts 2.
     */
    private void uploadError(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                BasicNameValuePair pair1 = null;
                BasicNameValuePair pair2 = null;
                BasicNameValuePair pair3 = null;
                BasicNameValuePair pair4 = null;
                try {
                    // folderId is sent as its decimal text before encryption, so 12 becomes "12".
                    pair1 = new BasicNameValuePair("folder_id", AesEncryptUtil.Encrypt(folderId+""));
                    pair2 = new BasicNameValuePair("denoise_img", AesEncryptUtil.Encrypt(denoiseImg));
                    pair3 = new BasicNameValuePair("cut_img", AesEncryptUtil.Encrypt(cutImg));
                    pair4 = new BasicNameValuePair("supplement_img", AesEncryptUtil.Encrypt(supplementImg));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                params.add(pair1);
                params.add(pair2);
                params.add(pair3);
                params.add(pair4);

                String result = HttpUtil.Post("https://api.example/index/uploadError", params, cookie);
                System.out.println("返回结果 === " + result);
                JSONObject jsonObject = JSON.isValidObject(result) ? JSON.parseObject(result) : new JSONObject();
                Message msg = new Message();
                // Calling equals on the literal "200" also handles a missing code, which reads as
                // null, and sends it to the failure branch.
                if ("200".equals(jsonObject.getString("code"))){
                    errorId = jsonObject.getJSONObject("data").getInteger("errorId");
                    msg.what = 3;
                    handler.sendMessage(msg);
                }else {
                    msg.what = 2;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Requests the folders for the current subject and the user's grade. On code 200 it replaces
     * array with the data list and posts 1, so loadLayout rebuilds the buttons on the main thread.
     * It runs once from onCreate and again after each folder is created.
     */
    private void getFolder(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                BasicNameValuePair pair1 = null;
                BasicNameValuePair pair2 = null;

                try {
                    pair1 = new BasicNameValuePair("subject_id",AesEncryptUtil.Encrypt(subjectId+""));
                    pair2 = new BasicNameValuePair("grade_id",AesEncryptUtil.Encrypt(user.getInteger("gradeId")+""));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                params.add(pair1);
                params.add(pair2);

                String result = HttpUtil.Post("https://api.example/index/getSubjectFolder2", params, cookie);
                System.out.println("返回结果 === " + result);
                JSONObject jsonObject = JSON.isValidObject(result) ? JSON.parseObject(result) : new JSONObject();
                Message msg = new Message();
                if ("200".equals(jsonObject.getString("code"))){
                    // array is replaced here on the worker thread and is read by loadLayout only
                    // once the message is handled.
                    array = jsonObject.getJSONArray("data");
                    msg.what = 1;
                    handler.sendMessage(msg);
                }else {
                    msg.what = 2;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * The handler is created during field initialization on the main thread, so it binds to the
     * main looper and handleMessage runs where views may be changed. Its codes are 1 for folders
     * loaded, 2 for any failed request, 3 for upload succeeded and 4 for folder created.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    loadLayout();
                    break;
                case 2:
                    Toast.makeText(SubmitErrorBookActivity.this, "网络错误，请稍后再试", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    // The success screen receives the folder and subject ids. This activity then
                    // finishes, so going back does not return to the filing panel.
                    Intent intent = new Intent();
                    intent.putExtra("folder_id", folderId);
                    intent.putExtra("subject_id", subjectId);
                    intent.setClass(SubmitErrorBookActivity.this, UpLoadSuccessActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case 4:
                    // Resets the popup and refetches the folders so the new folder appears as a
                    // button.
                    mask.setVisibility(View.GONE);
                    edit_title.setText("");
                    getFolder();
                    break;
            }
        }
    };

    /**
     * A touch that no view consumes ends up here and closes the activity, so taps outside the
     * clickable panel dismiss it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {

    }


    /**
     * Rebuilds the radio list from array. A create entry with id 0 comes first, then one button
     * per folder. Each folder button uses the folder's server id as its view id, so the check
     * listener can read the folder id directly.
     */
    public void loadLayout(){

        // Clearing first keeps a reload after a folder is created from duplicating buttons.
        radioGroup.removeAllViews();
        //lp1是按钮的所需的参数
        RadioGroup.LayoutParams lp1 = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,
                RadioGroup.LayoutParams.WRAP_CONTENT, 1.0f);

        RadioButton button = new RadioButton(this);
        //这里尤为重要给其设置id
        button.setLayoutParams(lp1);
        // Id 0 is the value the check listener tests to recognise this entry.
        button.setId(0);
        Drawable drawable = getResources().getDrawable(R.drawable.create);
        // setCompoundDrawables draws a drawable only with the bounds already set on it, so the
        // icon is fixed here at 100 by 100 pixels.
        drawable.setBounds(0,0,100,100);
        button.setCompoundDrawables(drawable,null,null,null);

        button.setText("新建错题本");
        button.setBackgroundResource(R.drawable.background_shape);
        button.setTextColor(getResources().getColorStateList(R.color.new_error_book));//设置按钮文本颜色
        button.setTextSize(18f);//设置大小
        button.setPadding(60,15,0,15);
        button.setButtonDrawable(getResources().getDrawable(
                android.R.color.transparent));//隐藏单选按钮
        button.setCompoundDrawablePadding(30);
        radioGroup.addView(button);

        // With an empty array only the create entry is shown, and folderId keeps its previous
        // value.
        for (int i=0; i<array.size(); i++){
            JSONObject object = array.getJSONObject(i);
            RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT,1.0f);

            RadioButton bt = new RadioButton(this);
            //这里尤为重要给其设置id
            bt.setLayoutParams(lp);
            bt.setId(object.getInteger("id"));
            // The first folder is preselected and stored as folderId, so submitting without
            // touching the list files the images into the first folder.
            if (i == 0){
                bt.setChecked(true);
                folderId = bt.getId();
            }

            Drawable img = getResources().getDrawable(R.drawable.pro_new);
            img.setBounds(0,0,100,100);
            bt.setCompoundDrawables(img,null,null,null);

            bt.setText(object.getString("title"));
            //设置背景色
            bt.setBackgroundResource(R.drawable.background_shape);
            bt.setTextColor(getResources().getColorStateList(R.color.new_error_book));//设置按钮文本颜色

            bt.setTextSize(18f);//设置大小
            bt.setPadding(60,15,0,15);
            bt.setButtonDrawable(getResources().getDrawable(
                    android.R.color.transparent));//隐藏单选按钮
            bt.setCompoundDrawablePadding(30);

            //添加到RadioGroup中

            radioGroup.addView(bt);
        }
    }

}
