package com.galvodor.errornote.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galvodor.errornote.CorrectActivity;
import com.galvodor.errornote.PrintRecordActivity;
import com.galvodor.errornote.R;
import com.galvodor.errornote.entity.PrintRecord;
import com.galvodor.errornote.util.AesEncryptUtil;
import com.galvodor.errornote.util.HttpUtil;
import com.galvodor.errornote.util.MyUtil;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * 打印记录一行：科目、日期、题数、状态；批改打开 CorrectActivity，删除在服务器上删去该记录
 */
public class PrintRecordAdapter extends ArrayAdapter<PrintRecord> {
    private int resourceId;
    private PrintRecordActivity activity;
    private List<PrintRecord> list;

    public PrintRecordAdapter(Context context, PrintRecordActivity activity, int resource, List<PrintRecord> list) {
        super(context, resource, list);
        this.resourceId = resource;
        this.activity = activity;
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
                    activity.reFresh();
                }
            } else {
                Toast.makeText(getContext(), "网络错误，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PrintRecord record = getItem(position);
        View view = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
        ((TextView) view.findViewById(R.id.print_subject)).setText(record.getSubject());
        ((TextView) view.findViewById(R.id.print_date)).setText(record.getDate());
        ((TextView) view.findViewById(R.id.print_count)).setText("共" + record.getNum() + "道题");
        ((TextView) view.findViewById(R.id.print_status)).setText("1".equals(record.getStatus()) ? "已批改" : "未批改");

        view.findViewById(R.id.print_correct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, CorrectActivity.class);
                intent.putExtra("print_id", record.getId() + "");
                activity.startActivity(intent);
            }
        });

        view.findViewById(R.id.print_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String cookie = MyUtil.getCache(getContext(), "cookie");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                        params.add(new BasicNameValuePair("id", AesEncryptUtil.Encrypt(record.getId() + "")));
                        String result = HttpUtil.Post("https://api.example/index/delAllPrintRecord", params, cookie);
                        JSONObject json = JSON.parseObject(result);
                        Message msg = new Message();
                        msg.what = "200".equals(json.getString("code")) ? 1 : 2;
                        msg.obj = record;
                        handler.sendMessage(msg);
                    }
                }).start();
            }
        });
        return view;
    }
}
