/*
 * Binds ErrorList entries into recycled rows through a ViewHolder, showing subject, image, date,
 * source and a row of tag chips that is rebuilt on each bind. When flag is 0, tapping the
 * operation area records the row index and opens a popup anchored to it. Tapping the image in that
 * mode starts ErrorDetailActivity2 for a result. When flag is any other value, both taps toggle
 * the entry's checked drawable instead. The popup content must be set through popupWindowView
 * before showPopupWindow runs; popupWindowMiss dismisses the popup most recently shown, and
 * getIndex tells the host which row opened it.
 */
package com.galvodor.errornote.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvodor.errornote.ErrorDetailActivity2;
import com.galvodor.errornote.R;
import com.galvodor.errornote.entity.ErrorList;
import com.galvodor.errornote.view.AutoNewLineLayout;
import com.galvodor.errornote.view.MyImageView;

import java.util.List;

public class ErrorListAdapter extends BaseAdapter {
    private List<ErrorList> list = null;
    private Context context;
    /**
     * Controls whether the check icon is visible. setIsshow does not refresh the list, so rows
     * change only when they are next bound.
     */
    private boolean isshow = false;
    /**
     * 0 is the browsing mode; any other value makes taps on the image and operation area toggle
     * selection.
     */
    int flag = 0;
    private final int resourceId;
    private PopupWindow popupWindow;
    private View v;
    /**
     * Position of the row whose operation area last opened the popup.
     */
    private int index;

    public ErrorListAdapter(Context context, int resourceId, List<ErrorList> list) {
        this.resourceId=resourceId;
        this.context = context;
        this.list = list;
    }

    public boolean isIsshow() {
        return isshow;
    }

    public void setIsshow(boolean isshow) {
        this.isshow = isshow;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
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
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        //convertView 为空时 重新创建一个 view
        //定义一个viewholder 的内部类 提高效率及运行速度
        if(view==null){
            view=LayoutInflater.from(context).inflate(resourceId,null);
            viewHolder=new ViewHolder(view);
            // The holder rides on the row view, so a recycled view skips every findViewById call.
            view.setTag(viewHolder);
        }else {
            viewHolder=(ViewHolder) view.getTag();
        }
        final ErrorList errorList = list.get(i);
        final List<String> tags = errorList.getTags();
        viewHolder.subject.setText(errorList.getSubject());
        viewHolder.image.setImageURL(errorList.getImage());

        if(!isshow){
            viewHolder.check.setVisibility(View.GONE);
        }else{
            viewHolder.check.setVisibility(View.VISIBLE);
        }
        // The checked field stores a drawable resource id, so R.drawable.checked or
        // R.drawable.no_check is both the state and the icon shown.
        viewHolder.check.setImageResource(errorList.getChecked());
        viewHolder.date.setText(errorList.getDate());
        viewHolder.source.setText("来源:"+errorList.getSource());

        // 复用的 view 可能还留着上一条的标签
        viewHolder.errorTags.removeAllViews();
        {
            // A single LayoutParams instance is shared by every chip in this row, and the loop
            // sets the same margins on each pass.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            for (int j=0;j < tags.size(); j++){
                TextView textView = new TextView(context);
                layoutParams.setMargins(10,0,10,5);
                textView.setTextSize(12);
                textView.setGravity(Gravity.CENTER);
                textView.setBackgroundResource(R.drawable.tags_radius);
                textView.setCompoundDrawables(viewHolder.drawable,null,null,null);
                textView.setCompoundDrawablePadding(5);
                textView.setTextColor(Color.parseColor("#00c0c9"));
                textView.setText(tags.get(j));
                textView.setLayoutParams(layoutParams);
                viewHolder.errorTags.addView(textView);
            }}

        viewHolder.list_caozuo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Storing i before showing the popup lets the popup's own actions find the row
                // through getIndex.
                if(getFlag()==0){
                    index =i;
                    showPopupWindow(view);
                }else{
                    if(errorList.getChecked()==R.drawable.checked){
                        errorList.setChecked(R.drawable.no_check);
                    }else{
                        errorList.setChecked(R.drawable.checked);
                    }
                    list.set(i,errorList);
                    // Rebinding makes the check icon pick up the new resource id.
                    notifyDataSetChanged();
                }

            }
        });

        viewHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getFlag()==0){
                    Intent intent = new Intent(context, ErrorDetailActivity2.class);
                    // The id is concatenated with "" so it travels as a String extra under
                    // "error_id". Request code 1 comes back in the host's onActivityResult, and
                    // the cast requires the adapter's context to be an Activity.
                    intent.putExtra("error_id",errorList.getId()+"");
                    ((Activity) context).startActivityForResult(intent,1);
                }else{
                    if(errorList.getChecked()==R.drawable.checked){
                        errorList.setChecked(R.drawable.no_check);
                    }else{
                        errorList.setChecked(R.drawable.checked);
                    }
                    list.set(i,errorList);
                    notifyDataSetChanged();
                }

            }
        });

        // The check icon toggles selection whatever the flag is.
        viewHolder.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(errorList.getChecked()==R.drawable.checked){
                    errorList.setChecked(R.drawable.no_check);
                }else{
                    errorList.setChecked(R.drawable.checked);
                }
                list.set(i,errorList);
                notifyDataSetChanged();
            }
        });

        return view;
    }

    /**
     * Each call builds a new focusable, wrap-content popup around the view set by popupWindowView.
     * It is shown 260 px left of and 5 px above the anchor's bottom-left corner. Only this latest
     * popup is kept for popupWindowMiss.
     */
    public void showPopupWindow(View view) {
        PopupWindow popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.showAsDropDown(view, -260, -5);
        this.popupWindow = popupWindow;
    }

    public void popupWindowView(View v) {
        this.v = v;
    }
    /**
     * Must only be called after showPopupWindow has stored a popup.
     */
    public void popupWindowMiss(){
        popupWindow.dismiss();
    }

    public int getIndex() {
        return index;
    }

    /**
     * Looks up each child view once per inflated row, and also loads the bg_radius_shape drawable
     * that each tag chip uses as its left icon.
     */
    private final class ViewHolder{
        TextView subject;
        AutoNewLineLayout errorTags;
        MyImageView  image;
        ImageView check;
        TextView date;
        TextView source;
        RelativeLayout list_caozuo;
        Drawable drawable;
        ViewHolder(View view){
            subject=view.findViewById(R.id.error_subject);
            errorTags= view.findViewById(R.id.tags);
            image= view.findViewById(R.id.error_img);
            check = view.findViewById(R.id.iv_check);
            date=view.findViewById(R.id.error_date);
            source=view.findViewById(R.id.error_source);
            list_caozuo= view.findViewById(R.id.list_caozuo);
            drawable= view.getResources().getDrawable(R.drawable.bg_radius_shape);
        }
    }
}
