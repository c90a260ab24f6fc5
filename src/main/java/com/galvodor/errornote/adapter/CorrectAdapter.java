/*
 * Renders Correct entries, each row showing its index, two images loaded from URLs and a pair of
 * correct/error toggles whose backgrounds follow the entry's status. Tapping a toggle sets the
 * status to 1 or 2 on the entry and stores it back at its position. The same listener recolors
 * both toggles directly, so the change shows without rebinding. Rows whose first image is empty or
 * null hide text_line and show the nothing layout instead. A new row is inflated from resourceId
 * on every call, so no visibility or listener carries over from another entry.
 */
package com.galvodor.errornote.adapter;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvodor.errornote.R;
import com.galvodor.errornote.entity.Correct;
import com.galvodor.errornote.view.MyImageView;

import java.util.List;

public class CorrectAdapter extends BaseAdapter {
    private List<Correct> list = null;
    private Context context;
    private final int resourceId;

    public CorrectAdapter(Context context, int resourceId, List<Correct> list) {
        this.resourceId=resourceId;
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null or empty list yields zero rows, so getView is only reached when entries exist.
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
        return 0;
    }

    /**
     * The annotation covers View.setBackground(Drawable), which is available from API 16.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {

        final Correct correct = list.get(i);
        // Inflating each time rather than reusing the passed view means the nothing/text_line
        // visibility switched in one row never shows up in another.
        view= LayoutInflater.from(context).inflate(resourceId,null);
        TextView id = view.findViewById(R.id.correct_id);
        // Index 3, for example, is shown as "3、".
        id.setText((correct.getIndex()) + "、");

        // Both an empty string and null lead to the else branch: "".equals(null) is false, so a
        // null value passes the first test and fails the second.
        if(!"".equals(correct.getImg1())&&correct.getImg1()!=null){
            final RelativeLayout doCorrect = view.findViewById(R.id.do_correct);
            final RelativeLayout doError = view.findViewById(R.id.do_error);
            MyImageView img1 = view.findViewById(R.id.img1);
            MyImageView img2 = view.findViewById(R.id.img2);
            img1.setImageURL(correct.getImg1());
            img2.setImageURL(correct.getImg2());
            // 状态: 0 未选, 1 正确, 其他 错误
            if(correct.getStatus()==0){
                doCorrect.setBackground(view.getResources().getDrawable(R.drawable.text_bg_gray));
                doError.setBackground(view.getResources().getDrawable(R.drawable.text_bg_gray));
            }else if(correct.getStatus()==1){
                doCorrect.setBackground(view.getResources().getDrawable(R.drawable.text_bg_green));
                doError.setBackground(view.getResources().getDrawable(R.drawable.text_bg_gray));
            }else {
                doError.setBackground(view.getResources().getDrawable(R.drawable.text_bg_red));
                doCorrect.setBackground(view.getResources().getDrawable(R.drawable.text_bg_gray));
            }

            // The status is kept on the Correct object, so when the row is rebuilt later the
            // status branch above redraws the same colors.
            doCorrect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doCorrect.setBackground(view.getResources().getDrawable(R.drawable.text_bg_green));
                    doError.setBackground(view.getResources().getDrawable(R.drawable.text_bg_gray));
                    correct.setStatus(1);
                    list.set(i,correct);
                }
            });

            doError.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doError.setBackground(view.getResources().getDrawable(R.drawable.text_bg_red));
                    doCorrect.setBackground(view.getResources().getDrawable(R.drawable.text_bg_gray));
                    // Status 2 is not 0 or 1, so on rebind it falls into the else branch and draws
                    // the error toggle red.
                    correct.setStatus(2);
                    list.set(i,correct);
                }
            });
        }else{
            RelativeLayout nothing = view.findViewById(R.id.nothing);
            RelativeLayout text_line = view.findViewById(R.id.text_line);
            text_line.setVisibility(View.GONE);
            nothing.setVisibility(View.VISIBLE);
        }
        return view;
    }


}
