/*
 * Fragment base that builds its view through initView and initEvent. It then calls onLazyLoad
 * whenever the page is visible and its view exists, so data loads each time the page is shown
 * rather than when it is created.
 */
package com.galvodor.errornote.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 懒加载：视图建好后，页面每次显示时才加载数据
 */
public abstract class BaseLazyLoadFragment extends Fragment {
    /**
     * True only between onActivityCreated and onDestroyView. A visibility hint that arrives before
     * then is ignored here, and onActivityCreated catches up on it.
     */
    private boolean isViewCreated = false;

    public abstract View initView(LayoutInflater inflater, @Nullable ViewGroup container);

    public abstract void initEvent();

    public abstract void onLazyLoad();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = initView(inflater, container);
        initEvent();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isViewCreated = true;
        if (getUserVisibleHint()) {
            onLazyLoad();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs again every time the page becomes visible, so onLazyLoad must cope with repeated
        // calls.
        if (isVisibleToUser && isViewCreated) {
            onLazyLoad();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isViewCreated = false;
    }
}
