// Stand-in for the Android-PickerView library's option picker (no registry serves it): a dialog that
// lists the first level (provinces), then the chosen item's second level (cities), and hands the two
// chosen positions to the listener (the third is 0: the callers set two levels).
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.model.IPickerViewData;

import java.util.ArrayList;
import java.util.List;

public class OptionsPickerView {
    private final Context context;
    private final OnOptionsSelectListener listener;
    private final String title;
    private final int dividerColor;
    private final int textColor;
    private final int textSize;
    private List<?> options1Items;
    private List<? extends List<?>> options2Items;

    public OptionsPickerView(Context context, OnOptionsSelectListener listener, String title,
                             int dividerColor, int textColor, int textSize) {
        this.context = context;
        this.listener = listener;
        this.title = title;
        this.dividerColor = dividerColor;
        this.textColor = textColor;
        this.textSize = textSize;
    }

    public void setPicker(List<?> options1Items, List<? extends List<?>> options2Items) {
        this.options1Items = options1Items;
        this.options2Items = options2Items;
    }

    /**
     * Unlike the library, which shows all levels as wheels side by side and reports once the
     * confirm button is pressed, this stub opens one list dialog per level and reports as soon as
     * an item is tapped.
     */
    public void show() {
        choose(title, options1Items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int options1) {
                List<?> second = options2Items == null ? null : options2Items.get(options1);
                if (second == null || second.isEmpty()) {
                    listener.onOptionsSelect(options1, 0, 0, null);
                    return;
                }
                choose(text(options1Items.get(options1)), second, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int options2) {
                        listener.onOptionsSelect(options1, options2, 0, null);
                    }
                });
            }
        });
    }

    private void choose(String title, List<?> items, DialogInterface.OnClickListener onChosen) {
        List<String> texts = new ArrayList<>();
        for (Object item : items) {
            texts.add(text(item));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, texts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(textColor);
                view.setTextSize(textSize);
                return view;
            }
        };
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setAdapter(adapter, onChosen)
                .setNegativeButton("取消", null).show();
        ListView list = dialog.getListView();
        list.setDivider(new ColorDrawable(dividerColor));
        list.setDividerHeight(1);
    }

    private static String text(Object item) {
        return item instanceof IPickerViewData ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item);
    }
}
