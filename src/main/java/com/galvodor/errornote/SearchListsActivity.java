/*
 * Shows the signed-in user's search history in a list and lets the user clear it. A lazy load
 * calls the private initView(), which empties the list and posts to getSearchHis on a background
 * thread with the saved cookie. The result comes back to the main thread as a message code (1
 * rows, 2 empty, 3 failure, 4 cleared), and handleMessage turns that code into list rows or the
 * empty image. The clear button asks for confirmation and then posts delAllSearchHis the same way.
 * The worker thread passes the response array to handleMessage through the shared field array.
 */
package com.galvodor.errornote;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvodor.errornote.adapter.SearchListsAdapter;
import com.galvodor.errornote.entity.SearchEntity;
import com.galvodor.errornote.util.AesEncryptUtil;
import com.galvodor.errornote.util.HttpUtil;
import com.galvodor.errornote.view.BaseLazyLoadFragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class SearchListsActivity extends BaseLazyLoadFragment {
    private ListView listView;
    /**
     * Rows for the list; it is handed to SearchListsAdapter in initEvent, and each change to it
     * here is followed by notifyDataSetChanged on the main thread.
     */
    private List<SearchEntity> sreachList = new ArrayList<>();
    String cookie;
    private RelativeLayout btn_clear;
    ImageView nothing;
    private SharedPreferences sp;
    /**
     * Holds the last non-empty data array from getSearchHis; the worker thread writes it just
     * before sending message 1, and handleMessage reads it to build entries.
     */
    JSONArray array = new JSONArray();
    JSONObject user = new JSONObject();
    private LinearLayout linearLayout;
    // 删除按钮
    private TextView del;
    private RelativeLayout list_layout;
    SearchListsAdapter searchAdapter;

    @Override
    public void onLazyLoad() {
        Log.d("aaaa","f3数据加载");
        // Every lazy load refetches the whole history, because getError only delegates to the
        // private initView().
        getError();
    }

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container) {
        View view = inflater.inflate(R.layout.activity_search_list, container, false);
        listView = view.findViewById(R.id.sreach_list_book);
        nothing = view.findViewById(R.id.nothing);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes sreachList directly, so that list must match what the adapter
                // shows; the tapped record's image goes to SearchActivity with from set to "2".
                String imgage = sreachList.get(i).getImgage();
                Intent intent = new Intent();
                intent.putExtra("img",imgage);
                intent.putExtra("from","2");
                intent.setClass(getContext(),SearchActivity.class);
                startActivity(intent);
            }
        });
        //清除搜索记录
        btn_clear = view.findViewById(R.id.btn_clear);
        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchAdapter.notifyDataSetChanged();
                Clicked(v,"确定删除以下搜题记录？");
            }
        });
        return view;
    }

    @Override
    public void initEvent() {
        Log.d("aaaa","f3初始化。。。");
        sp = getActivity().getSharedPreferences("login",Activity.MODE_PRIVATE);
        String userMessage = sp.getString("user","");
        // cookie
        cookie = sp.getString("cookie","");
        // user is replaced only when a saved profile string exists; otherwise it stays the empty
        // object created with the field.
        if(!"".equals(userMessage)){
            user = JSON.parseObject(userMessage);
        }
        // The adapter is created here, so initEvent must run before any load: the private
        // initView() and handleMessage both call searchAdapter.
        searchAdapter = new SearchListsAdapter(this,getActivity(),sreachList);
        listView.setAdapter(searchAdapter);
    }

    /**
     * 获取搜题记录列表
     */
    private void getError (){
        Log.d("aaaa","f3数据加载中。。。");
        initView();
    }

    // 异步消息处理
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1){
                listView.setVisibility(View.VISIBLE);
                nothing.setVisibility(View.GONE);
                // Rows are appended to the list, which initView() emptied before the request; for
                // example, a data array of 3 objects adds 3 SearchEntity rows built from id, img
                // and createTime.
                for (int i =0;i < array.size(); i++) {
                    JSONObject temp = array.getJSONObject(i);
                    SearchEntity listBook = new SearchEntity(temp.getIntValue("id"),temp.getString("img"),temp.getString("createTime"));
                    sreachList.add(listBook);
                }
                searchAdapter.notifyDataSetChanged();
            }else if(msg.what == 2){
                listView.setVisibility(View.GONE);
                nothing.setVisibility(View.VISIBLE);
            }else if(msg.what == 3){
                Toast.makeText(getContext(),"网络错误",Toast.LENGTH_SHORT).show();
            }else if(msg.what == 4){
                // Code 4 comes only after the server confirms the delete, so local rows are
                // dropped only on success.
                sreachList.clear();
                Toast.makeText(getActivity(), "清空成功", Toast.LENGTH_SHORT).show();
                listView.setVisibility(View.GONE);
                nothing.setVisibility(View.VISIBLE);
                searchAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Overloads the inflating initView; this one does the network fetch and needs searchAdapter
     * and cookie to be set already.
     */
    private void initView() {
        // Clearing before the request keeps message 1 from appending a second copy of the earlier
        // rows.
        sreachList.clear();
        searchAdapter.notifyDataSetChanged();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                String str = HttpUtil.Post("https://api.example/index/getSearchHis",params,cookie);
                // A response that is not a JSON object becomes an empty object, so code is null
                // and the branch below reports code 3.
                JSONObject last = JSON.isValidObject(str) ? JSON.parseObject(str) : new JSONObject();
                String code = last.getString("code");
                Message msgg = new Message();
                if("200".equals(code)){
                    JSONArray allData = last.getJSONArray("data");
                    // A 200 response with an empty array sends code 2, which hides the list and
                    // shows the empty image instead of adding rows.
                    if(allData.size() > 0 ){
                        array = allData;
                        msgg.what = 1;
                        handler.sendMessage(msgg);
                    }else{
                        msgg.what = 2;
                        handler.sendMessage(msgg);
                    }
                }else{
                    msgg.what = 3;
                    handler.sendMessage(msgg);
                }
            }
        }).start();
    }

    // 删除搜索记录
    public void Clicked(View view,String str){
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setMessage(str);
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                        params.add(new BasicNameValuePair("id", AesEncryptUtil.Encrypt("")));
                        String str = HttpUtil.Post("https://api.example/index/delAllSearchHis",params,cookie);
                        JSONObject obj = JSON.isValidObject(str) ? JSON.parseObject(str) : new JSONObject();
                        String code = obj.getString("code");
                        Message msg = new Message();
                        // Any reply other than 200 sends no message, so the list stays unchanged
                        // and no toast appears.
                        if("200".equals(code)){
                            msg.what = 4;
                            handler.sendMessage(msg);
                        }
                    }
                }).start();
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        dialog.create().show();
    }

    /**
     * Only switches to the empty view; it neither clears sreachList nor contacts the server.
     */
    public void reFresh(){
         Message msgg = new Message();
         msgg.what = 2;
         handler.sendMessage(msgg);
    }
}
