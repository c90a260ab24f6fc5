/*
 * Menu screen of four tiles. Each tile opens LessionActivity with a flag extra from "1" to "4"
 * telling it which tile was chosen, and a back button returns to the previous screen.
 */
package com.galvodor.errornote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvodor.errornote.util.MyUtil;

public class CourseActivity extends Activity{
    RelativeLayout ctrr;
    RelativeLayout hzdy;
    RelativeLayout pzst;
    RelativeLayout smpg;
    RelativeLayout cgBack;

    /**
     * Set by the tile just clicked and read by toLession, so it must be assigned before toLession
     * is called. The tiles ctrr, hzdy, pzst and smpg map to "1" through "4" in that order.
     */
    String flag = "";
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course);
        MyUtil.setStatusBarColor(CourseActivity.this,R.color.bar_color);
        ctrr = findViewById(R.id.ctrr);
        hzdy = findViewById(R.id.hzdy);
        pzst = findViewById(R.id.pzst);
        smpg = findViewById(R.id.smpg);
        cgBack = findViewById(R.id.cg_back);
        // Requests a garbage collection before the default back handling closes this screen.
        cgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.gc();
                CourseActivity.this.onBackPressed();
            }
        });
        ctrr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag = "1";
                toLession();

            }
        });
        hzdy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag = "2";
                toLession();
            }
        });

        pzst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag = "3";
                toLession();
            }
        });

        smpg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag = "4";
                toLession();
            }
        });

    }

    /**
     * Starts LessionActivity with the current flag as its "flag" extra. This activity stays on the
     * back stack.
     */
    private void toLession() {
        Intent intent = new Intent();
        intent.setClass(CourseActivity.this, LessionActivity.class);
        intent.putExtra("flag",flag);
        startActivity(intent);
    }

}
