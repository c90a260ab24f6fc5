/*
 * Lists the user's print history fetched from the server, opens one record's summary on tap, and
 * clears all records after a confirmation dialog. onCreate wires the views and adapter, creates
 * handler, and then calls getPrintRecord. Both background requests report back only through
 * handler messages: 1 shows the empty view, 2 carries parsed records in msg.obj, and 3 shows a
 * network-error toast. The return button and the back key both finish with result code 2 and a
 * menu_flag extra of "1".
 */
package com.galvodor.errornote;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvodor.errornote.adapter.PrintRecordAdapter;
import com.galvodor.errornote.entity.PrintRecord;
import com.galvodor.errornote.util.AesEncryptUtil;
import com.galvodor.errornote.util.HttpUtil;
import com.galvodor.errornote.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class PrintRecordActivity extends Activity{
    RelativeLayout returnImg;
    RelativeLayout clear;
    /**
     * Shared with PrintRecordAdapter; it is changed only inside handler on the main thread, never
     * by the worker threads.
     */
    private List <PrintRecord> list=new ArrayList<>();
    /**
     * Empty-state view shown in place of listView when message 1 arrives.
     */
    RelativeLayout nothing;
    ListView listView;
    String cookie;
    JSONObject user=new JSONObject();
    SharedPreferences sp;
    PrintRecordAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printrecord);

        MyUtil.setStatusBarColor(this,R.color.bar_color);

        sp=getSharedPreferences("login", Context.MODE_PRIVATE);
        // This cookie from the login preferences is sent with both the history request and the
        // clear request.
        cookie=sp.getString("cookie","");
        user= JSON.parseObject(MyUtil.getCache(this,"user"));


        returnImg=findViewById(R.id.return_img);
        nothing=findViewById(R.id.nothing);
        listView=findViewById(R.id.print_rec_list);
        clear=findViewById(R.id.clear);

        returnImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent();
                intent.putExtra("menu_flag","1");
                intent.setClass(PrintRecordActivity.this,MenuActivity.class);
                // The fragment started this screen with request code 2 and reloads only for
                // request and result code 1, so this result does not refresh the subject grid.
                setResult(2,intent);
                finish();
            }
        });



        // The adapter shares the list field, so handler refreshes it with notifyDataSetChanged
        // after replacing the contents.
        adapter=new PrintRecordAdapter(this,PrintRecordActivity.this, R.layout.print_record,list);

        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Assigned before getPrintRecord starts its thread, because the worker calls
        // handler.sendMessage and would find the field null otherwise.
        handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what==1){
                    // Message 1 only swaps visibility; list keeps its old records, hidden behind
                    // the empty view.
                    listView.setVisibility(View.GONE);
                    nothing.setVisibility(View.VISIBLE);
                } else if(msg.what==2){
                    listView.setVisibility(View.VISIBLE);
                    nothing.setVisibility(View.GONE);
                    list.clear();
                    // Records are copied from the worker's list into the adapter's list, so the
                    // adapter keeps the same list reference.
                    list.addAll((List<PrintRecord>) msg.obj);
                    adapter.notifyDataSetChanged();
                } else if(msg.what==3){
                    Toast.makeText(PrintRecordActivity.this,"网络错误，请稍后再试",Toast.LENGTH_SHORT).show();
                }
            }
        };
        getPrintRecord();

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Clicked("确定清空以下打印记录？");
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The record id is sent as the string extra print_id with from set to "2", e.g. id
                // 15 becomes "15".
                int id =list.get(i).getId();

                Intent intent=new Intent();
                intent.putExtra("print_id",id+"");
                intent.putExtra("from","2");
                intent.setClass(PrintRecordActivity.this,SummaryActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Null until onCreate assigns it, so getPrintRecord and reFresh must not run before onCreate.
     */
    private Handler handler;

    public void getPrintRecord() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                List < BasicNameValuePair > paramsList = new ArrayList < BasicNameValuePair > ();
                BasicNameValuePair basicNameValuePair = null;
                try {
                    basicNameValuePair = new BasicNameValuePair("id", AesEncryptUtil.Encrypt(""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                paramsList.add(basicNameValuePair);
                System.out.println("参数 === " + paramsList.toString());
                String returnString = HttpUtil.Post("https://api.example/index/getPrintHis", paramsList, cookie);
                JSONObject resultObject=JSON.parseObject(returnString);
                System.out.println("返回结果============"+resultObject);
                Message message=new Message();
                // Success needs a parsed body whose code is the string 200; anything else sends
                // message 3.
                if(resultObject!=null&&"200".equals(resultObject.getString("code"))){
                    JSONArray resultArray=resultObject.getJSONArray("data");
                    // An empty data array becomes message 1 rather than an empty message 2, so the
                    // empty view is shown.
                    if(resultArray.size()==0) {
                        System.out.println("没有数据============");

                        message.what=1;
                        handler.sendMessage(message);
                    } else {
                        //解析json，获取打印记录
                        List<PrintRecord> records=new ArrayList<>();
                        for(int i=0;i<resultArray.size();i++){
                            PrintRecord pr=new PrintRecord();
                            // Each element maps createTime to the record's date and count to its
                            // num.
                            JSONObject j=(JSONObject)resultArray.get(i);

                            pr.setId(j.getInteger("id"));
                            pr.setSubject(j.getString("subject"));
                            pr.setDate(j.getString("createTime"));
                            pr.setNum(j.getInteger("count"));
                            pr.setStatus(j.getString("status"));

                            records.add(pr);
                        }
                        message.what=2;
                        // Records are built on the worker and handed over whole in msg.obj, so
                        // list is never touched off the main thread.
                        message.obj=records;
                        handler.sendMessage(message);
                        System.out.println("处理结果============");
                    }
                } else {
                    message.what=3;
                    handler.sendMessage(message);
                }
            }
        }).start();
    }

    //监听物理返回键
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key finishes with the same result and extra as the return button; returning
        // false leaves the key event unconsumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent=new Intent(PrintRecordActivity.this,MenuActivity.class);
            intent.putExtra("menu_flag","1");
            setResult(2,intent);
            finish();
        }
        return false;
    }

    //弹框
    public void Clicked(String mess) {
        // Shows a confirmation with the given message; confirming posts an empty parameter list to
        // the clear endpoint on a new thread.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(mess);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List < BasicNameValuePair > paramsList = new ArrayList < BasicNameValuePair > ();
                        String returnString = HttpUtil.Post("https://api.example/index/delAllPrintRecord", paramsList, cookie);
                        JSONObject json = JSON.parseObject(returnString);
                        String err=json==null?null:json.get("code").toString();
                        Message msg=new Message();
                        // Success sends message 1, which switches to the empty view without
                        // fetching again; any other code sends 3.
                        if("200".equals(err)){
                            msg.what=1;
                            handler.sendMessage(msg);

                        } else {
                            msg.what=3;
                            handler.sendMessage(msg);

                        }
                    }
                }).start();
            }
        });
        // Cancel has an empty listener, so the dialog just closes and nothing is sent.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }


    /**
     * Sends message 1, which shows the empty view; no request is made.
     */
    public void reFresh(){
        Message msg = new Message();
        msg.what = 1;
        handler.sendMessage(msg);
    }

}
