package com.galvodor.errornote;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;

import com.galvodor.errornote.adapter.MyFragmentPagerAdapter;
import com.galvodor.util.PermissionUtils;

/**
 * 主界面：首页、错题本、搜题记录、我的 四个标签页；未登录先去注册
 */
public class MenuActivity extends FragmentActivity {
    ViewPager viewPager;
    RadioGroup tabs;
    int[] tabIds = {R.id.tab_home, R.id.tab_book, R.id.tab_search, R.id.tab_mine};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
        if (!sp.getBoolean("isLogin", false)) {
            startActivity(new Intent(MenuActivity.this, RegisterActivity.class));
            finish();
            return;
        }
        PermissionUtils.requestMorePermissions(this, new String[]{Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        setContentView(R.layout.activity_menu);
        viewPager = findViewById(R.id.viewpager);
        tabs = findViewById(R.id.tabs);
        viewPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabs.check(tabIds[position]);
            }
        });
        tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int i = 0; i < tabIds.length; i++) {
                    if (tabIds[i] == checkedId) {
                        viewPager.setCurrentItem(i, false);
                    }
                }
            }
        });
        //  其他页面带 menu_flag 回来时，打开对应的标签页
        String flag = getIntent().getStringExtra("menu_flag");
        tabs.check(tabIds[flag == null ? 0 : Integer.parseInt(flag)]);
    }
}
