/*
 * Backs a grid of picked bitmaps, adding one trailing "add image" cell while fewer than selectMax
 * bitmaps are held. getView inflates a fresh cell for each position and shows either the bitmap at
 * that position or the create_img drawable. The delete view in each bitmap cell removes that
 * bitmap from the list passed in by the caller, which this adapter keeps by reference, and then
 * refreshes the grid.
 */
package com.galvodor.errornote.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galvodor.errornote.R;

import java.util.List;

public class AddImageAdapter extends BaseAdapter {

    LayoutInflater layoutInflater;

    private Context context;
    private ImageView mImageView;

    private ImageView delImg;
    //可选择图片的上限
    private int selectMax = 2;

    private List<Bitmap> list;

    public AddImageAdapter(Context context, List<Bitmap> list) {
        this.context = context;
        this.list = list;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // With 0 or 1 bitmaps the count is size + 1, so one bitmap gives 2 cells: the bitmap and
        // the add cell. With 2 bitmaps the count is 2 and the add cell disappears.
        if (list.size() < selectMax) {
            return list.size() + 1;
        }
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
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = layoutInflater.inflate(R.layout.item_grid_icon, null);
        mImageView = view.findViewById(R.id.aa);
        delImg = view.findViewById(R.id.bb);

        // The captured position is the bitmap's index at bind time; notifyDataSetChanged rebuilds
        // every cell, so later bitmaps shift down and get fresh positions.
        delImg.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                list.remove(position);
                notifyDataSetChanged();
            }
            });

        // Only the trailing add cell has a position at or past the list size.
        if (position < this.list.size()) {
            mImageView.setImageBitmap(list.get(position));
        } else {
            // 最后一格为“添加图片”按钮
            delImg.setVisibility(View.GONE);
            mImageView.setBackgroundResource(R.drawable.create_img);}

        return view;
    }
    }
