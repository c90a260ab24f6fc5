/*
 * Shows the logged-in user's subjects as a grid of mistake books, with a summary print-record tile
 * added at the end. initEvent reads the saved user and cookie from the "login" preferences and
 * attaches MistakesAdapter to the shared lists field. onLazyLoad then starts a worker thread that
 * posts the encrypted grade id to the server. The worker stores the returned data array in
 * jsonArray and signals handler, which rebuilds lists and refreshes the adapter, so initEvent must
 * have run before a success message arrives. Tapping a subject opens ProjectActivity, and a result
 * of 1 from it triggers a reload.
 */
package com.galvodor.errornote;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvodor.errornote.adapter.MistakesAdapter;
import com.galvodor.errornote.entity.Subject;
import com.galvodor.errornote.util.AesEncryptUtil;
import com.galvodor.errornote.util.HttpUtil;
import com.galvodor.errornote.view.BaseLazyLoadFragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * f2-错题集
 */


public class MistakesCollectionActivity  extends BaseLazyLoadFragment {

    /**
     * Session cookie read from preferences in initEvent and sent with the subject request.
     */
    String cookie;
    private GridView error_book_list;
    private SharedPreferences sp;
    JSONObject user = new JSONObject();

    /**
     * Read from the saved user JSON in initEvent, then encrypted and sent as grade_id.
     */
    private int gradeId;// 个人资料年级
    /**
     * Backing list shared with MistakesAdapter and refilled only in handler; after each successful
     * load its last entry is the summary tile that the click listener checks for.
     */
    private List < Subject > lists = new ArrayList < Subject > ();
    MistakesAdapter mistakesAdapter;
    /**
     * Written by the worker thread before it sends message 1, and read by handler; an empty array
     * leaves only the summary tile in the grid.
     */
    JSONArray jsonArray = new JSONArray();



     @Override
     public void onLazyLoad(){
         Log.d("aaaa","f2数据加载");
         getError();
    }


    @Override
    public View initView(LayoutInflater inflater,@Nullable ViewGroup container) {
        View v=inflater.inflate(R.layout.activity_error_question,container,false);
        error_book_list = v.findViewById(R.id.error_book_list);
        error_book_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView < ? > parent, View view, int position, long id) {
                // The last position is the summary tile added after the subjects, so it opens the
                // print history with request code 2, which onActivityResult does not reload for.
                if (position == parent.getCount() - 1) { //jump to print record
                    Intent intent = new Intent();
                    intent.setClass(getContext(), PrintRecordActivity.class);
                    startActivityForResult(intent, 2);
                } else { //jump to error book
                    Intent intent = new Intent(getActivity(), ProjectActivity.class);
                    // The subject id is passed as a string, e.g. id 3 becomes "3".
                    intent.putExtra("subjectId", Integer.toString(lists.get(position).getSubjectId()));
                    startActivityForResult(intent, 1);
                }
            }
        });
        return v;
    }

    @Override
    public void initEvent() {
        Log.d("aaaa","f2初始化。。。");
        // Preferences must already hold a user JSON containing gradeId; the cookie defaults to
        // empty when absent.
        sp = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
        String userString = sp.getString("user", "");
        cookie = sp.getString("cookie", "");
        user = JSON.parseObject(userString);
        gradeId = user.getInteger("gradeId");
        // The adapter holds the same lists instance, so handler can change lists in place and only
        // call notifyDataSetChanged.
        mistakesAdapter = new MistakesAdapter(getActivity(), lists);

        error_book_list.setAdapter(mistakesAdapter);
        mistakesAdapter.notifyDataSetChanged();
    }

    private void getError(){
        Log.d("aaaa","f2数据加载中。。。");

        // Calls the private no-argument initView, which fetches data; it is separate from the
        // overridden initView that inflates the layout.
        initView();
    }

    /**
     * Receives the worker's result: 1 rebuilds the grid from jsonArray, 2 shows a network-error
     * toast. Created at field initialization, it runs on the looper of the thread that constructs
     * the fragment.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: { //success
                    lists.clear();
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject ob = jsonArray.getJSONObject(i);
                        Subject subject = new Subject();
                        subject.setSubjectId(ob.getInteger("id"));
                        // The icon comes from the subject id through loadImage, not from the
                        // response.
                        subject.setSubjectImg(loadImage(ob.getInteger("id")));
                        subject.setSubjectTitle(ob.getString("subject"));
                        subject.setSubjectNum(ob.getInteger("num"));
                        subject.setCount(ob.getInteger("count"));
                        lists.add(subject);
                    }

                    //总打印记录
                    Subject subject = new Subject();
                    subject.setSubjectTitle("汇总打印记录");
                    subject.setSubjectId(10);
                    // The summary count copies the first subject's count, e.g. data
                    // [{count:7},{count:2}] gives 7; an empty array gives 0.
                    subject.setCount(jsonArray.isEmpty() ? 0 : jsonArray.getJSONObject(0).getInteger("count"));
                    lists.add(subject);
                    mistakesAdapter.notifyDataSetChanged();
                    break;
                }
                case 2: {
                    // The request can finish after the fragment is detached, when getActivity() is
                    // null and no toast can be shown.
                    if (getActivity() == null) break; //已离开本页
                    Toast.makeText(getActivity(), "网络错误，请稍后再试", Toast.LENGTH_SHORT).show();
                    break;
                }

            }
        };
    };

    private void initView() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List < BasicNameValuePair > paramsList = new ArrayList < BasicNameValuePair > ();
                BasicNameValuePair basicNameValuePair = null;
                try {
                    // grade_id is sent encrypted through AesEncryptUtil.
                    basicNameValuePair = new BasicNameValuePair("grade_id", AesEncryptUtil.Encrypt("" + gradeId));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                paramsList.add(basicNameValuePair);
                System.out.println("参数 === " +paramsList.toString());
                String returnString = HttpUtil.Post("https://api.example/index/userSubject", paramsList, cookie);
                System.out.println("返回结果 === " + returnString);
                JSONObject json = JSON.parseObject(returnString);
                Message message = new Message();

                // Only a parsed body whose code is the string 200 counts as success; a null or
                // unparseable response, or any other code, sends message 2.
                if (json != null && "200".equals(json.getString("code"))) {
                    // Assigned before sendMessage so that handler reads the new array.
                    jsonArray = json.getJSONArray("data");
                    message.what = 1;
                    handler.sendMessage(message);
                } else {
                    message.what = 2;
                    handler.sendMessage(message);
                }
            }
        }).start();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // Only a return from ProjectActivity with result code 1 reloads the data; other results
        // keep the current grid.
        if (requestCode == 1 && resultCode == 1) {
            Log.d("bbbb","f2数据加载中。。。");
            getError();

        }
    }


    /**
     * Maps subject ids 1 to 8 to their drawables; any other id, such as 0 or 9, falls through to
     * the final drawable.
     */
    private int loadImage(int id) {
        if (id == 1) {
            return R.drawable.error_chinese;
        } else if (id == 2) {
            return R.drawable.error_math;
        } else if (id == 3) {
            return R.drawable.error_english;
        } else if (id == 4) {
            return R.drawable.error_physics;
        } else if (id == 5) {
            return R.drawable.error_chemistry;
        } else if (id == 6) {
            return R.drawable.error_geography;
        } else if (id == 7) {
            return R.drawable.error_history;
        } else if (id == 8) {
            return R.drawable.error_biology;
        } else {
            return R.drawable.error_politics;
        }
    }


}
