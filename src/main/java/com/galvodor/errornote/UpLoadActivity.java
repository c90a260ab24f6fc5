/*
 * Lets the user review a mistake photo, optionally add a supplement photo, pick a subject, and
 * then continue to the submit screen. onCreate reads the denoised, cut and supplement image paths
 * from the launching intent and copies them into the "login" SharedPreferences. When a later
 * launch carries only a supplement path, the other two paths are restored from there. The three
 * radio groups act as one subject picker: choosing a button clears the other groups, records
 * subjectId and starts a background server check. The next button forwards the three paths and
 * subjectId, but only after a subject has been chosen.
 */
package com.galvodor.errornote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galvodor.errornote.adapter.AddImageAdapter;
import com.galvodor.errornote.util.AesEncryptUtil;
import com.galvodor.errornote.util.Container;
import com.galvodor.errornote.util.HttpUtil;
import com.galvodor.errornote.util.MyUtil;
import com.galvodor.errornote.view.MyImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class UpLoadActivity extends Activity implements RadioGroup.OnCheckedChangeListener{
    String cookie;
    /**
     * Holds the live instance. onDestroy clears it only if it still points at this instance, so a
     * newer instance's reference is left alone.
     */
    static Activity activity;
    /**
     * Re-entry guard for onCheckedChanged. clearCheck on the other groups fires that callback
     * again, and this flag makes those nested calls return at once.
     */
    private boolean changeedGroup = false;
    private RadioButton chinese, math, english, physics, chemistry, geography, history,
            biology, politics;
    private LinearLayout sc;
    private RadioGroup uplaod_tab1, uplaod_tab2, uplaod_tab3;
    SharedPreferences sp;
    private Button btn_next;
    GridView grid_photo;
    AddImageAdapter mAdapter;
    List<Bitmap> mDatas =new ArrayList<>();
    TextView list_concel,list_confirm;
    RelativeLayout sure_delete;

    String denoiseImg;//去噪后的图像路径
    String cutImg;//切割后的图像路径
    String supplementImg;//补充描述图像路径
    int selectMax = 2;//保留 去噪后 才补充 的图像
    private MyImageView img1,img2;
    private ImageView img3;
    int subjectId;//科目ID
    /**
     * 1 while img2 shows a supplement image, 0 while it shows the placeholder. It gates the img2
     * click and the last branch of the restore logic in onCreate.
     */
    int sup=0;//判断img2是否有值

    String subject;
    /**
     * Set to true only inside radioButton_checked. btn_next refuses to continue until it is true.
     */
    boolean flag =false;

    /**
     * Replaced in onCreate by the JSON stored under "user". Its gradeId picks which subject groups
     * are shown and is sent with checkError.
     */
    JSONObject user = new JSONObject();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_error);
        activity = UpLoadActivity.this;
        MyUtil.setStatusBarColor(this, R.color.bar_color);
        list_concel = findViewById(R.id.list_concel);
        list_confirm = findViewById(R.id.list_confirm);
        sure_delete = findViewById(R.id.sure_delete);
        img1 = findViewById(R.id.img1);
        img2 = findViewById(R.id.img2);
        img3  = findViewById(R.id.img3);
        sp = getSharedPreferences("login", Context.MODE_PRIVATE);
        final SharedPreferences.Editor ed=sp.edit();

        cookie = sp.getString("cookie", "");
        user = JSON.parseObject(sp.getString("user", ""));

        // The launching intent must carry extras. Each image key counts as absent when it is null
        // or an empty string.
        final Bundle extras = getIntent().getExtras();
        if (extras.getString("denoise_img")!=null&&!"".equals(extras.getString("denoise_img"))) {
            denoiseImg=extras.getString("denoise_img");
            img1.setImageURL(denoiseImg);
            ed.putString("denoise_img", denoiseImg);
            ed.commit();
            // A flag of 1 marks a fresh denoised image, so any stored supplement is discarded. Any
            // other value keeps a previously stored supplement, if there is one.
            if(extras.getInt("flag")==1)//不是选择补图判断情况跳转的
            {
                ed.putString("supplement_img", null);
                ed.commit();
                img2.setImageDrawable(getResources().getDrawable(R.drawable.create_img));
                img3.setVisibility(View.GONE);
                sup=0;
            }
            else {
                if(sp.getString("supplement_img",null)!=null)
                {
                    supplementImg = sp.getString("supplement_img", null);
                    img2.setImageURL(supplementImg);
                    img3.setVisibility(View.VISIBLE);
                    sup = 1;
                } else {
                    img2.setImageDrawable(getResources().getDrawable(R.drawable.create_img));
                    img3.setVisibility(View.GONE);
                    sup = 0;
                }
            }
        }
        if (extras.getString("cut_img")!=null&&!"".equals(extras.getString("cut_img"))) {
            cutImg=extras.getString("cut_img");
            ed.putString("cut_img",cutImg);
            ed.commit();
        }
        // A supplement path in the intent means the screen was reopened with a supplement photo.
        // The denoised and cut paths then come from the values saved on the earlier launch.
        if (extras.getString("supplement_img")!=null&&!"".equals(extras.getString("supplement_img"))) {
            supplementImg=extras.getString("supplement_img");
            ed.putString("supplement_img",supplementImg);
            ed.commit();
            img2.setImageURL(supplementImg);
            img3.setVisibility(View.VISIBLE);
            denoiseImg = sp.getString("denoise_img",null);
            cutImg = sp.getString("cut_img",null);
            img1.setImageURL(denoiseImg);
            sup=1;//img2还原
        }
        else if (sup == 0)
        {
            img2.setImageDrawable(getResources().getDrawable(R.drawable.create_img));
            img3.setVisibility(View.GONE);
            sup=0;
        }

        // Confirms removal of the supplement. It clears the view, the stored preference and the
        // field, and resets sup so that tapping img2 opens the camera again.
        list_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                img2.setImageDrawable(getResources().getDrawable(R.drawable.create_img));
                img3.setVisibility(View.GONE);
                sure_delete.setVisibility(View.GONE);
                ed.putString("supplement_img", null);
                ed.commit();
                supplementImg = null;
                sup = 0;
            }
        });
        list_concel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sure_delete.setVisibility(View.GONE);
            }
        });
        // img3 is visible only while a supplement is shown. Tapping it opens the delete
        // confirmation panel instead of deleting straight away.
        img3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sure_delete.setVisibility(View.VISIBLE);
            }
        });
        // Sets the shared Container mode to 2 before starting the camera screen. Taps are ignored
        // while a supplement is already shown (sup is 1).
        img2.setOnClickListener(new View.OnClickListener() {//点击拍照补图
            @Override
            public void onClick(View v) {
                if (sup==0) {
                    Container.getInstance().setMode(2);
                    Intent intent = new Intent();
                    intent.setClass(UpLoadActivity.this, CameraActivity.class);
                    startActivity(intent);
                }
            }
        });

        chinese = findViewById(R.id.chinese);
        math = findViewById(R.id.math);
        english = findViewById(R.id.english);
        physics = findViewById(R.id.physics);
        chemistry= findViewById(R.id.chemistry);
        geography = findViewById(R.id.geography);
        history  = findViewById(R.id.history);
        biology  = findViewById(R.id.biology);
        politics  = findViewById(R.id.politics);

        btn_next = findViewById(R.id.btn_next);

        uplaod_tab1 = this.findViewById(R.id.uplaod_tab1);
        uplaod_tab2 = this.findViewById(R.id.uplaod_tab2);
        uplaod_tab3 = this.findViewById(R.id.uplaod_tab3);
//        判断用户年级来确定显示初高中科目
        if (user.getInteger("gradeId")<13){
            uplaod_tab2.setVisibility(View.GONE);
            uplaod_tab3.setVisibility(View.GONE);
        }else{
            uplaod_tab2.setVisibility(View.VISIBLE);
            uplaod_tab3.setVisibility(View.VISIBLE);
        }
        // All three groups report to the same onCheckedChanged, which keeps a single subject
        // selected across them.
        uplaod_tab1.setOnCheckedChangeListener(this);
        uplaod_tab2.setOnCheckedChangeListener(this);
        uplaod_tab3.setOnCheckedChangeListener(this);

        ImageView img_return = findViewById(R.id.img_return);

        img_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UpLoadActivity.this, MenuActivity.class);
                startActivity(intent);
                finish();
            }
        });
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(flag) {
                    //传参传subject_id (科目id)
                    Intent intent = new Intent();
                    intent.putExtra("cut_img", cutImg);
                    intent.putExtra("denoise_img", denoiseImg);
                    // May be null when no supplement was added or it was deleted.
                    intent.putExtra("supplement_img", supplementImg);
                    intent.putExtra("subject_id", subjectId);
                    intent.setClass(UpLoadActivity.this, SubmitErrorBookActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(UpLoadActivity.this, "请先选择科目", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Example: tapping math in tab1 runs the outer call, which clears tab2 and tab3. Each
        // clear can fire this callback with checkedId -1; with the guard set, those nested calls
        // skip clearing again and skip radioButton_checked.
        if (!changeedGroup) {
            changeedGroup = true;
            if (group == uplaod_tab1) {
                uplaod_tab2.clearCheck();
                uplaod_tab3.clearCheck();
                radioButton_checked(checkedId);
            } else if(group == uplaod_tab2){
                uplaod_tab1.clearCheck();
                uplaod_tab3.clearCheck();
                radioButton_checked(checkedId);
            }else if(group == uplaod_tab3){
                uplaod_tab1.clearCheck();
                uplaod_tab2.clearCheck();
                radioButton_checked(checkedId);
            }
            changeedGroup = false;
        }
    }
    /**
     * Maps each subject button id to a fixed subjectId from 1 to 9 (physics gives 4, for example)
     * and stores the button's label in subject. flag is set before the switch, so an unmatched id
     * still sets it but starts no check.
     */
    public void radioButton_checked(int radioButton_id){
        flag=true;
        switch (radioButton_id) {
            case R.id.chinese:
                subject=chinese.getText()+"";
                subjectId=1;
                checkError();
                break;
            case R.id.math:
                subject=math.getText()+"";
                subjectId=2;
                checkError();
                break;
            case R.id.english:
                subject=english.getText()+"";
                subjectId=3;
                checkError();
                break;
            case R.id.physics:
                subject=physics.getText()+"";
                subjectId=4;
                checkError();
                break;
            case R.id.chemistry:
                subject=chemistry.getText()+"";
                subjectId=5;
                checkError();
                break;
            case R.id.geography:
                subject=geography.getText()+"";
                subjectId=6;
                checkError();
                break;
            case R.id.history:
                subject=history.getText()+"";
                subjectId=7;
                checkError();
                break;
            case R.id.biology:
                subject=biology.getText()+"";
                subjectId=8;
                checkError();
                break;
            case R.id.politics:
                subject=politics.getText()+"";
                subjectId=9;
                checkError();
                break;
            default:
                break;
        }
    }

    //检查选择科目是否有权限
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    Toast.makeText(UpLoadActivity.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    /**
     * Runs on a new thread because Android does not allow network calls on the main thread.
     * subject_id and grade_id are each AES-encrypted with AesEncryptUtil and posted with the saved
     * cookie. Only a parsed reply whose code is "100" produces a message, which makes handler show
     * its toast; any other reply shows nothing.
     */
    private void checkError(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
                BasicNameValuePair bp1 = null,bp2 = null;
                try {
                    bp1 = new BasicNameValuePair("subject_id", AesEncryptUtil.Encrypt(subjectId + ""));
                    bp2 = new BasicNameValuePair("grade_id", AesEncryptUtil.Encrypt(user.getInteger("gradeId") + ""));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                list.add(bp1);
                list.add(bp2);
                JSONObject jsonObject = JSON.parseObject(HttpUtil.Post("https://errornote.example/index/checkFolder",list,cookie));
                Message msg = new Message();
                if (jsonObject != null && "100".equals(jsonObject.getString("code"))) {
                    msg.what=2;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }




    @Override
    protected void onDestroy() {
        // A newer instance may already have replaced the static reference, so it is cleared only
        // when it still refers to this instance.
        if (activity == this) {
            activity = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back goes to MenuActivity and finishes this screen instead of returning to the previous
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.setClass(UpLoadActivity.this, MenuActivity.class);
            startActivity(intent);
            finish();
        }
        return false;
    }
}
