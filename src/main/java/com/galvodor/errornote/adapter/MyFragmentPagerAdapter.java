/*
 * Supplies four pages to a ViewPager: HomeActivity, MistakesCollectionActivity,
 * SearchListsActivity and MineActivity, all returned as Fragments. All four are created once in
 * the constructor, and getItem hands back those same instances by position: 0 is home, 1 is book,
 * 2 is search and 3 is my. instantiateItem and destroyItem only delegate to FragmentPagerAdapter.
 */
package com.galvodor.errornote.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.galvodor.errornote.HomeActivity;
import com.galvodor.errornote.MineActivity;
import com.galvodor.errornote.MistakesCollectionActivity;
import com.galvodor.errornote.SearchListsActivity;

public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
    /**
     * Must match the four switch cases in getItem; a position outside 0–3 returns null.
     */
    private final int PAGER_COUNT = 4;
    private HomeActivity home = null;
    private MistakesCollectionActivity book = null;
    private SearchListsActivity search=null;
    private MineActivity my = null;

    public MyFragmentPagerAdapter(FragmentManager fm) {

        super(fm);
        home= new HomeActivity();
        book= new MistakesCollectionActivity();
        search= new SearchListsActivity();
        my= new MineActivity();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // FragmentPagerAdapter first looks for a fragment already added under this position's tag
        // and calls getItem only when none is found.
        return super.instantiateItem(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = home;
                break;
            case 1:
                fragment =book;
                break;
            case 2:
                fragment = search;
                break;
            case 3:
                fragment = my;
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {

        return PAGER_COUNT;
    }
}
