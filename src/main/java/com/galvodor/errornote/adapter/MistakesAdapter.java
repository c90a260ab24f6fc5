/*
 * Renders Subject entries into item_error_question cells, showing each entry's id, image, title
 * and number. An entry whose subjectId is 10 hides the image, shows its title with the label
 * "已生成:" and its count, and centers question_layout. Each cell is inflated fresh, so that
 * centering and hidden image never carry over to other rows. The widget fields are reassigned on
 * every getView call and refer only to the cell bound most recently.
 */
package com.galvodor.errornote.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvodor.errornote.R;
import com.galvodor.errornote.entity.Subject;

import java.util.List;

public class MistakesAdapter extends BaseAdapter {
    LayoutInflater layoutInflater;
    private Context context;
    private TextView subject_id, subject_num, subject_title, subject_question;
    private ImageView subject_img;

    private List<Subject> list;

    public MistakesAdapter(Context context, List<Subject> list) {
        this.context = context;
        this.list = list;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        if (list.size() > 0) {
            return list.size();
        } else {
            return 0;
        }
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

        View view = layoutInflater.inflate(R.layout.item_error_question, null);
        Subject subject = list.get(position);
        subject_id = view.findViewById(R.id.subject_id);
        subject_img = view.findViewById(R.id.subject_img);
        subject_title = view.findViewById(R.id.subject_title);
        subject_num = view.findViewById(R.id.subject_num);
        subject_question = view.findViewById(R.id.subject_question);
        LinearLayout question_layout = view.findViewById(R.id.question_layout);


            // subjectId 为 10 的条目显示已生成数量
            if(subject.getSubjectId()==10){
                // In this branch subject_id is never set, so it keeps the text from the layout.
                subject_img.setVisibility(View.GONE);
                subject_title.setText(subject.getSubjectTitle());
                subject_question.setText("已生成:");
                // Adding "" turns the int into a String; setText(int) would instead look the
                // number up as a string resource id.
                subject_num.setText(subject.getCount()+"");
                question_layout.setGravity(Gravity.CENTER);
            }else{
            // The same int-to-String step is used for the id and the number.
            subject_id.setText(subject.getSubjectId() + "");
            subject_img.setImageResource(subject.getSubjectImg());
            subject_title.setText(subject.getSubjectTitle());
            subject_num.setText(subject.getSubjectNum() + "");}

        return view;

    }
}
