package com.galvodor.errornote.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvodor.errornote.ErrorListActivity;
import com.galvodor.errornote.entity.Notes;
import com.galvodor.errornote.R;

import java.util.List;

/**
 * 学科下的错题本列表：一行一个错题本（名称、错题数），点击进入该错题本的错题列表
 */
public class NotesAdapter extends ArrayAdapter<Notes> {
    private final int resourceId;

    public NotesAdapter(Context context, int resource, List<Notes> list) {
        super(context, resource, list);
        this.resourceId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Notes notes = getItem(position);
        View view = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
        ((ImageView) view.findViewById(R.id.notes_img)).setImageResource(notes.getImg());
        ((TextView) view.findViewById(R.id.notes_title)).setText(notes.getTitle());
        ((TextView) view.findViewById(R.id.notes_num)).setText(notes.getNum() + "道");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ErrorListActivity.class);
                intent.putExtra("folderId", "" + notes.getId());
                intent.putExtra("count", "" + notes.getNum());
                intent.putExtra("subjectId", notes.getSubjectId());
                ((Activity) getContext()).startActivityForResult(intent, 1);
            }
        });
        return view;
    }
}
