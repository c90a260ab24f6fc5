/*
 * Lists Folder entries, each row showing a fixed folder icon and the folder's name. The row
 * background is light blue when the folder's flag is true and white otherwise. A new row is
 * inflated from resourceId on every call, and the background is always set from the current flag.
 * The no-argument constructor leaves the list null, in which case getCount reports 0 rows.
 */
package com.galvodor.errornote.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvodor.errornote.R;
import com.galvodor.errornote.entity.Folder;

import java.util.List;

public class FolderAdapter extends BaseAdapter {
    private List<Folder> list = null;
    private Context context;
    private int resourceId;
    public FolderAdapter() {
    }

    public FolderAdapter(Context context, int resourceId, List<Folder> list) {
        this.resourceId=resourceId;
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        if (list != null && list.size() > 0) {
            return list.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The item id is just the position.
        return position;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {

        Folder folder = list.get(i);
        view= LayoutInflater.from(context).inflate(resourceId,null);
        ImageView imageView= view.findViewById(R.id.image);
        TextView title=view.findViewById(R.id.title);
        RelativeLayout item=view.findViewById(R.id.item);
        // 选中的文件夹高亮显示
        if(folder.getFlag()){
            // rgb(219,243,255) gives the pale blue used for the highlight.
            item.setBackgroundColor(Color.rgb(219,243,255));
        }else{
            item.setBackgroundColor(Color.WHITE);
        }
        imageView.setImageResource(R.drawable.pro_new);
        title.setText(folder.getName());
        return view;
    }
}
