package com.galvodor.errornote;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.galvodor.errornote.util.MyUtil;

/**
 * 使用教程：flag 1 错题录入，2 汇总打印，3 拍照搜题，4 扫码批改
 */
public class LessionActivity extends Activity {
    int[] titles = {R.string.lession_title_1, R.string.lession_title_2, R.string.lession_title_3, R.string.lession_title_4};
    int[] texts = {R.string.lession_text_1, R.string.lession_text_2, R.string.lession_text_3, R.string.lession_text_4};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lession);
        MyUtil.setStatusBarColor(this, R.color.bar_color);
        int i = Integer.parseInt(getIntent().getStringExtra("flag")) - 1;
        ((TextView) findViewById(R.id.lession_title)).setText(titles[i]);
        ((TextView) findViewById(R.id.lession_text)).setText(texts[i]);
        findViewById(R.id.lession_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
