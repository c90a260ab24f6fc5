package com.galvodor.errornote.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galvodor.errornote.R;
import com.galvodor.errornote.SearchListsActivity;
import com.galvodor.errornote.entity.SearchEntity;
import com.galvodor.errornote.util.AesEncryptUtil;
import com.galvodor.errornote.util.HttpUtil;
import com.galvodor.errornote.util.MyUtil;
import com.galvodor.errornote.view.MyImageView;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜题记录一行：图片、时间；删除在服务器上删去该记录
 */
public class SearchListsAdapter extends BaseAdapter {
    private SearchListsActivity fragment;
    private Context context;
    private List<SearchEntity> list;

    public SearchListsAdapter(SearchListsActivity fragment, Context context, List<SearchEntity> list) {
        this.fragment = fragment;
        this.context = context;
        this.list = list;
    }

    // 删除成功后移去该行，没有记录时显示空页
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                list.remove(msg.obj);
                notifyDataSetChanged();
                if (list.size() == 0) {
                    fragment.reFresh();
                }
            } else {
                Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SearchEntity search = list.get(position);
        View view = LayoutInflater.from(context).inflate(R.layout.search_list_item, parent, false);
        ((MyImageView) view.findViewById(R.id.search_img)).setImageURL(search.getImgage());
        ((TextView) view.findViewById(R.id.search_time)).setText(search.getCreateTime());
        view.findViewById(R.id.search_del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String cookie = MyUtil.getCache(context, "cookie");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                        params.add(new BasicNameValuePair("id", AesEncryptUtil.Encrypt(search.getId() + "")));
                        String result = HttpUtil.Post("https://api.example/index/delAllSearchHis", params, cookie);
                        JSONObject json = JSON.parseObject(result);
                        Message msg = new Message();
                        msg.what = "200".equals(json.getString("code")) ? 1 : 2;
                        msg.obj = search;
                        handler.sendMessage(msg);
                    }
                }).start();
            }
        });
        return view;
    }
}
