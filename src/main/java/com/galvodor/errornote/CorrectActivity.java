/*
 * Loads the items of one print, named by the print_id extra, from the server and sends back the
 * ones whose status is nonzero. Network calls run on new threads that post to a Handler. Message 1
 * means the item array is ready to turn into Correct rows, and 2 or 3 means the save succeeded or
 * failed. The shared array field is written by the loading thread before message 1 is sent and is
 * read in the handler. Requests carry the cookie saved in the "login" preferences and one
 * parameter passed through AesEncryptUtil.Encrypt.
 */
package com.galvodor.errornote;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvodor.errornote.adapter.CorrectAdapter;
import com.galvodor.errornote.entity.Correct;
import com.galvodor.errornote.util.AesEncryptUtil;
import com.galvodor.errornote.util.HttpUtil;
import com.galvodor.errornote.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class CorrectActivity extends Activity {
    RelativeLayout doCorrect;
    RelativeLayout toIndex;
    RelativeLayout doError;
    RelativeLayout save;
    ListView listView;
    CorrectAdapter adapter;
    /**
     * Backs the adapter. It is filled in the handler on message 1 and read again when saving.
     */
    private List<Correct> list = new ArrayList<Correct>();
    SharedPreferences sp;
    String printId;
    String cookie;
    private Handler handler;
    JSONObject obj;
    JSONArray array;
    /**
     * Reused for every save. It is cleared at the start of each click, then filled with one {id,
     * type} object per item whose status is nonzero.
     */
    JSONArray listArr = new JSONArray();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_correct);
        sp = this.getSharedPreferences("login", MODE_PRIVATE);
        cookie = sp.getString("cookie","");
        MyUtil.setStatusBarColor(CorrectActivity.this,R.color.bar_color);
        // Created in onCreate on the main thread, so the list and adapter updates run there. For
        // message 1 each element of array becomes a Correct with a 1-based index; for example, the
        // third element gets index 3.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    for (int i = 0; i < array.size(); i++ ) {
                        obj = array.getJSONObject(i);
                        Correct c = new Correct();
                        c.setId(obj.getInteger("id"));
                        c.setIndex(i + 1);
                        c.setStatus(obj.getInteger("status"));
                        c.setImg1(obj.getString("denoiseImg"));
                        // The second image falls back to cutImg when answerImg is null or empty.
                        if ("".equals(obj.getString("answerImg")) || obj.getString("answerImg") == null) {
                            c.setImg2(obj.getString("cutImg"));
                        } else {
                            c.setImg2(obj.getString("answerImg"));
                        }
                        list.add(c);
                    }
                    adapter.notifyDataSetChanged();
                } else if (msg.what == 2) {
                    Toast.makeText(CorrectActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                } else if (msg.what == 3) {
                    Toast.makeText(CorrectActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
                }
            }
        };
        // The launching intent must carry extras with print_id. It is read before the views are
        // set up.
        printId = this.getIntent().getExtras().getString("print_id");
        toIndex = findViewById(R.id.to_index);
        save = findViewById(R.id.save_update);
        listView = findViewById(R.id.correct_listview);
        adapter = new CorrectAdapter(CorrectActivity.this,R.layout.correct,list);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Starts the background load. Rows appear only after the handler receives message 1.
        getPrintDetail();


        toIndex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CorrectActivity.this.finish();
                CorrectActivity.this.onBackPressed();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: items with statuses 0, 1 and 2 give two entries, {second id, type 1}
                // and {third id, type 2}. If no status is nonzero, no request is sent and a toast
                // is shown instead.
                listArr.clear();
                for (int i = 0; i < list.size(); i++) {
                    Correct c = list.get(i);
                    JSONObject obj = new JSONObject();
                    if (c.getStatus() != 0) {
                        obj.put("id",c.getId());
                        obj.put("type",c.getStatus());
                        listArr.add(obj);
                    }
                }
                if (listArr.size() > 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String url = "https://api.example/index/checkError";
                            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                            BasicNameValuePair param = null;
                            try {
                                // The only parameter sent is "list", the JSON text of listArr
                                // passed through Encrypt.
                                param = new BasicNameValuePair("list", AesEncryptUtil.Encrypt(listArr.toString()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            params.add(param);
                            String result = HttpUtil.Post(url,params,cookie);
                            JSONObject json = JSON.parseObject(result);
                            System.out.println("返回结果============" + json);
                            Message msg = new Message();
                            // Success means a parsed response whose code field equals the string
                            // "200". A null parse result or any other code posts message 3.
                            if (json != null && "200".equals(json.getString("code"))) {
                                msg.what = 2;
                                handler.sendMessage(msg);

                            } else {
                                msg.what = 3;
                                handler.sendMessage(msg);
                            }
                        }
                    }).start();
                } else {
                    Toast.makeText(CorrectActivity.this, "本次未修改", Toast.LENGTH_SHORT).show();
                }

            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Correct c = list.get(position);
            }
        });

    }
    /**
     * Posts the print id. Only when the reply has code "200" and a non-empty data array does it
     * store that array in the field and post message 1. Otherwise no message is sent and the list
     * stays empty.
     */
    public void getPrintDetail() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "https://api.example/index/getPrintDetail" ;
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                BasicNameValuePair param = null;
                try {
                    param = new BasicNameValuePair("print_id", AesEncryptUtil.Encrypt(printId));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                params.add(param);
                String result = HttpUtil.Post(url,params,cookie);
                JSONObject json = JSON.parseObject(result);
                System.out.println("返回结果============" + json);
                if (json != null && "200".equals(json.getString("code"))) {
                    Message msg = new Message();
                    array = json.getJSONArray("data");
                    if (array.size() > 0) {
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }
                }
            }
        }).start();
    }

    /**
     * Appends three Correct objects with ids 1 to 3 and no other fields set.
     */
    public void addObj() {
        Correct c1 = new Correct();
        Correct c2 = new Correct();
        Correct c3 = new Correct();
        c1.setId(1);
        c2.setId(2);
        c3.setId(3);
        list.add(c1);
        list.add(c2);
        list.add(c3);
    }


}
