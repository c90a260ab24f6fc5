/*
 * Shows label strings in item_errordetail cells. When isExtend is true and fewer than maxNum
 * labels are held, one extra cell with no label text is appended after them.
 */
package com.galvodor.errornote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvodor.errornote.R;

import java.util.ArrayList;
import java.util.List;

public class LabelAdapter extends BaseAdapter {

    LayoutInflater layoutInflater;

    boolean isExtend;
    /**
     * The constructor replaces this empty list with the caller's list.
     */
    private List<String> lists = new ArrayList<>();

    private Context context;
    private TextView textView;
    //可扩展时的最大条目数
    private int maxNum;

    public LabelAdapter(Context context, List<String> lists, int maxNum,boolean isExtend) {
        this.context = context;
        this.lists = lists;
        this.maxNum = maxNum;
        this.isExtend = isExtend;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        if (isExtend) {
            // With maxNum 5 and 3 labels there are 4 cells; with 5 labels there are 5. When
            // isExtend is false the count always equals the list size.
            if (lists.size() < maxNum) {
                return lists.size() + 1;
            }
        }
        return lists.size();
    }

    @Override
    public Object getItem(int position) {
        return lists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = layoutInflater.inflate(R.layout.item_errordetail, null);
        textView = view.findViewById(R.id.text_label);
        if (position < lists.size()) { //可扩展时多出的最后一格没有标签
            textView.setText(lists.get(position).toString());
        }

        return view;

    }
}
