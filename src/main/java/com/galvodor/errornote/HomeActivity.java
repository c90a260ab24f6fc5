package com.galvodor.errornote;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvodor.errornote.util.Container;
import com.galvodor.errornote.view.BaseLazyLoadFragment;

/**
 * 首页：错题录入（模式0）、拍照搜题（模式1），都先去拍照
 */
public class HomeActivity extends BaseLazyLoadFragment {

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container) {
        View view = inflater.inflate(R.layout.activity_home, container, false);
        view.findViewById(R.id.error_input).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toCamera(0);
            }
        });
        view.findViewById(R.id.photo_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toCamera(1);
            }
        });
        return view;
    }

    private void toCamera(int mode) {
        Container.getInstance().setMode(mode);
        Intent intent = new Intent(getActivity(), CameraActivity.class);
        startActivity(intent);
    }

    @Override
    public void initEvent() {
    }

    @Override
    public void onLazyLoad() {
    }
}
