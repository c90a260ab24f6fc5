/*
 * First registration step: collects a mobile number and forwards it to VerificationActivity. While
 * the activity starts, a worker thread fetches a cookie, and the handler stores it in the "login"
 * preferences. A text watcher enables the next button only for an 11-character entry that matches
 * the number pattern. It keeps the accepted number in phoneNum and the state in flag. Tapping the
 * agreement link shows a web page in an overlay frame, which the back key closes before it will
 * finish the activity.
 */
package com.galvodor.errornote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvodor.errornote.util.HttpUtil;
import com.galvodor.errornote.util.MyUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends Activity{
    EditText phone;
    Button btn;
    TextView  agree_ment;
    FrameLayout frame;
    WebView webView;
    String phoneNum = "";
    /**
     * True only while the text has 11 characters and has passed the pattern check; the next button
     * does nothing while it is false.
     */
    Boolean flag = false; //  输入手机号 后  标记
    ProgressBar progressBar;
    SharedPreferences sp;
    String cookie;
    /**
     * Tracks whether the agreement frame is showing, so the back key closes it instead of
     * finishing the activity.
     */
    boolean isOpen = false;

    /**
     * Cases 1 and 3 both write the cookie field into the "login" preferences; getCookies sends 3.
     */
    Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case 1:
                    sp = getSharedPreferences("login", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("cookie", cookie);
                    editor.commit();
                    break;
                case 3:
                    saveCookie();
                    break;
                }
        }
    };
    //  保存cookie数据
    private void saveCookie(){
        sp = getSharedPreferences("login", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("cookie", cookie);
        // commit writes synchronously, so the cookie is stored once this returns.
        editor.commit();
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        MyUtil.setStatusBarColor(RegisterActivity.this,R.color.bar_color);
        // The cookie fetch starts before the views are bound; this is fine because its handler
        // only writes preferences and touches no view.
        checkCache();
        //  控件
        phone = findViewById(R.id.phone);
        btn = findViewById(R.id.btn);
        agree_ment = findViewById(R.id.agree_ment);
        frame = findViewById(R.id.frame);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);

        //  同意隐私协议  webview
        agree_ment.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("JavascriptInterface")
            @Override
            public void onClick(View v) {
                frame.setVisibility(View.VISIBLE);
                webView.loadUrl("http://api.example:8080/webpage/agreement.html");
                // Loads the agreement page into the web view inside the now-visible frame.
                isOpen = true;
            }
        });
        //  下一步  按钮 点击事件
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flag){
                    Bundle bundle = new Bundle();
                    bundle.putString("phone",phoneNum);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    intent.setClass(RegisterActivity.this,VerificationActivity.class);
                    startActivity(intent);
                    // Finishing removes this screen, so going back from verification does not
                    // return here.
                    finish();
                }
            }
        });

        //  输入框 文本监听
        phone.addTextChangedListener(new TextWatcher() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //  开始输入  默认 false
                flag = false;
                btn.setBackground(getResources().getDrawable(R.drawable.btn_bg));
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //  手机号码格式  验证  输入11位  判断  进行颜色修改
                if (count > 0){
                    if (s.length() == 11){
                        btn.setBackground(getResources().getDrawable(R.drawable.btn_bg_enable));
                        flag = true;
                    }else {
                        btn.setBackground(getResources().getDrawable(R.drawable.btn_bg));
                        flag = false;
                    }
                }else {
                    btn.setBackground(getResources().getDrawable(R.drawable.btn_bg));
                    flag = false;
                }
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            public void afterTextChanged(Editable s) {
                //  flag true 是可以跳到下一页
                if (flag){
                    //  正则验证手机号码格式是否正确
                    Pattern pattern = Pattern.compile("^((13[0-9])|(15[^4])|(16[^4])|(19[^4])|(18[0-9])|(17[0-8])|(147)|(145))\\d{8}$");
                    Matcher matcher = pattern.matcher(s.toString());
                    if (matcher.matches()){
                        phoneNum = s.toString();
                    }else{
                        Toast.makeText(RegisterActivity.this,"手机号码格式有误",Toast.LENGTH_SHORT).show();
                        btn.setBackground(getResources().getDrawable(R.drawable.btn_bg));
                        flag = false;
                    }
                }
            }
        });
    }
    private void checkCache(){
        getCookies();
    }

    //  获取cookie
    private void getCookies(){
        // The Get result is stored in the cookie field before message 3 is sent, so saveCookie on
        // the main thread writes the fetched value.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                cookie = HttpUtil.Get("https://api.example/login/getAndroidCookie");
                Message msg = new Message();
                msg.what = 3;
                handler.sendMessage(msg);
            }
        });
        thread.start();
    }

    //  按键处理
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // With the agreement frame open, back only hides the frame and consumes the key by
        // returning true; otherwise the activity finishes and false is returned.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (isOpen) {
                isOpen = false;
                frame.setVisibility(View.GONE);
                return true;
            }
            finish();
        }
        return false;
    }
}
