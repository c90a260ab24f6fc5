package com.galvodor.errornote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galvodor.errornote.util.AesEncryptUtil;
import com.galvodor.errornote.util.HttpUtil;
import com.galvodor.errornote.util.MyUtil;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * 短信验证：进入时发送验证码，输入正确后去完善个人信息
 */
public class VerificationActivity extends Activity {
    TextView phoneText;
    EditText code;
    Button btnCheck;
    String phone;
    String cookie;

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Bundle bundle = new Bundle();
                    bundle.putString("phone", phone);
                    Intent intent = new Intent(VerificationActivity.this, PersonActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                    break;
                case 2:
                    Toast.makeText(VerificationActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(VerificationActivity.this, "验证码发送失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        MyUtil.setStatusBarColor(this, R.color.bar_color);
        phone = getIntent().getExtras().getString("phone");
        cookie = MyUtil.getCache(this, "cookie");
        phoneText = findViewById(R.id.phone_text);
        code = findViewById(R.id.code);
        btnCheck = findViewById(R.id.btn_check);
        phoneText.setText("验证码已发送至 " + phone);
        sendCode();

        btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String input = code.getText().toString().trim();
                if ("".equals(input)) {
                    Toast.makeText(VerificationActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<BasicNameValuePair> list = new ArrayList<>();
                        list.add(new BasicNameValuePair("phone", AesEncryptUtil.Encrypt(phone)));
                        list.add(new BasicNameValuePair("code", AesEncryptUtil.Encrypt(input)));
                        JSONObject ret = JSON.parseObject(HttpUtil.Post("https://api.example/login/checkCode", list, cookie));
                        handler.sendEmptyMessage(ret != null && "200".equals(ret.getString("code")) ? 1 : 2);
                    }
                }).start();
            }
        });
    }

    //  发送短信验证码
    private void sendCode() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> list = new ArrayList<>();
                list.add(new BasicNameValuePair("phone", AesEncryptUtil.Encrypt(phone)));
                JSONObject ret = JSON.parseObject(HttpUtil.Post("https://api.example/login/sendCode", list, cookie));
                if (ret == null || !"200".equals(ret.getString("code"))) {
                    handler.sendEmptyMessage(3);
                }
            }
        }).start();
    }
}
