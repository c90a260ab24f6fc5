/*
 * Sends a cropped image URL, received as the extra "img", to a search endpoint and shows the
 * returned question, analysis and answer. A loading view stays up until the worker thread replies.
 * The reply then goes through the main-thread handler: message 1 fills the result views from data,
 * and message 2 shows a network error. The "from" extra chooses between two search endpoints. The
 * home button opens MenuActivity with menu_flag "0" and closes this screen.
 */
package com.galvodor.errornote;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galvodor.errornote.util.AesEncryptUtil;
import com.galvodor.errornote.util.HttpUtil;
import com.galvodor.errornote.util.MyUtil;
import com.galvodor.errornote.view.MyImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

//  将图片信息发送至接口，拿  题库信息，  显示题目模式，回答
public class SearchActivity extends Activity{
    String cutImg,cookie,from;
    JSONObject user = new JSONObject();
    /**
     * Holds the reply's "data" object; the worker thread assigns it before sending message 1, and
     * the handler reads it after.
     */
    JSONObject data = new JSONObject();
    RelativeLayout loading;
    ImageView loading_img;
    MyImageView img;
    TextView timu,jiexi,jieda;
    RelativeLayout re1,re2,re3;
    ScrollView scroll_2;
    MyImageView question_img;
    RelativeLayout toIndex;
    private SharedPreferences sp;
    /**
     * Bound to the main thread, so all view updates from the search happen here.
     */
    Handler handler = new Handler()
    {
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case 1:
                    loading.setVisibility(View.GONE);
                    scroll_2.setVisibility(View.VISIBLE);
                    img.setImageURL(cutImg);
                    // fastjson's getString returns null for a missing key, which "".equals
                    // rejects, so the null check covers that case. Either way all three fields
                    // show the no-result text and the question image is hidden.
                    if ("".equals(data.getString("question")) || data.getString("question") == null){
                        timu.setText("暂无搜索结果");
                        jiexi.setText("暂无搜索结果");
                        jieda.setText("暂无搜索结果");
                        question_img.setVisibility(View.GONE);
                    }else {
                        timu.setText(data.getString("question"));
                        // Analysis and answer are checked separately, so one can fall back to the
                        // no-result text while the other is shown.
                        if ("".equals(data.getString("analysis"))){
                            jiexi.setText("暂无搜索结果");
                        }else {
                            jiexi.setText(data.getString("analysis"));
                        }
                        if ("".equals(data.getString("answer"))){
                            jieda.setText("暂无搜索结果");
                        }else {
                            jieda.setText(data.getString("answer"));
                        }
                        // A non-empty questionImg shows the image view with that URL; an empty
                        // string hides it.
                        if (!"".equals(data.getString("questionImg"))){
                            question_img.setVisibility(View.VISIBLE);
                            question_img.setImageURL(data.getString("questionImg"));
                        }else {
                            question_img.setVisibility(View.GONE);
                        }
                    }
                    break;
                case 2:
                    // On failure the scroll view is shown without the fields or the cropped image
                    // being filled in.
                    loading.setVisibility(View.GONE);
                    scroll_2.setVisibility(View.VISIBLE);
                    Toast.makeText(SearchActivity.this,"网络错误，请稍后再试",Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        MyUtil.setStatusBarColor(SearchActivity.this,R.color.bar_color);

        sp = getSharedPreferences("login", MODE_PRIVATE);
        cookie = sp.getString("cookie", "");
        user = JSON.parseObject(sp.getString("user", ""));

        scroll_2 = findViewById(R.id.scroll_2);
        //  显示loading
        loading = findViewById(R.id.loading);
        loading_img = findViewById(R.id.loading_img);

        //  题目图片
        question_img = findViewById(R.id.question_img);
        //  返回首页 按钮
        toIndex = findViewById(R.id.toIndex);

        //  原试题，题型分析，作答思路
        re1 = findViewById(R.id.re1);
        re2 = findViewById(R.id.re2);
        re3 = findViewById(R.id.re3);
        //  切出图片
        img = findViewById(R.id.img);
        //  题目，解析，解答
        timu = findViewById(R.id.timu);
        jiexi = findViewById(R.id.jiexi);
        jieda = findViewById(R.id.jieda);

        //  获取切出图片地址
        Bundle bundle = getIntent().getExtras();
        // img is the cropped image URL. It is displayed and sent to the search API. from selects
        // the endpoint.
        cutImg = bundle.getString("img");
        from = bundle.getString("from");

        //  搜题
        searchAnswer();

        toIndex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchActivity.this,MenuActivity.class);
                // Opens MenuActivity with menu_flag "0" as a new activity instead of returning a
                // result, then closes this screen.
                intent.putExtra("menu_flag","0");
                startActivity(intent);
                finish();
            }
        });
    }

    //  发送图片地址到搜题接口，返回 题型信息
    private void searchAnswer(){
        // Posts the encrypted image URL. A reply with code "200" stores data and sends 1; any
        // other code sends 2.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> params = new ArrayList<>();
                BasicNameValuePair param1 = null;
                // On an encryption exception the stack trace is printed and param1 keeps its
                // initial null when added.
                try {
                    param1 = new BasicNameValuePair("imgUrl", AesEncryptUtil.Encrypt(cutImg));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                params.add(param1);
                System.out.println("参数 ===== " + params.toString());
                String result;
                // from "2" uses referenceAnswer2; any other value, including null, uses
                // referenceAnswer.
                if ("2".equals(from)){
                    result = HttpUtil.Post("https://api.example/index/referenceAnswer2",params,cookie);
                }else {
                    result = HttpUtil.Post("https://api.example/index/referenceAnswer",params,cookie);
                }
                System.out.println("返回结果 === " + result);
                JSONObject object = JSON.parseObject(result);
                Message msg = new Message();
                if ("200".equals(object.getString("code"))){
                    data = object.getJSONObject("data");
                    msg.what = 1;
                    handler.sendMessage(msg);
                }else {
                    msg.what = 2;
                    handler.sendMessage(msg);
                }
            }
        });
        thread.start();
    }
}
