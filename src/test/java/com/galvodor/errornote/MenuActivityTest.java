/*
 * Robolectric test of MenuActivity's entry flow. Without a login it finishes and opens
 * RegisterActivity. After login it asks for camera and storage permissions, shows four pages with
 * the home tab selected, sends both home entries to CameraActivity with different Container modes,
 * switches tabs, and follows the "menu_flag" extra.
 */
package com.galvodor.errornote;

import android.Manifest;
import android.content.Intent;

import com.galvodor.errornote.util.Container;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuActivityTest extends WithServer {

    @Test
    public void launcherSignsUpFirstThenShowsTabsAndMenuFlagPicksOne() {
        MenuActivity out = Robolectric.setupActivity(MenuActivity.class);
        // No login is stored yet, so the activity closes itself and the next activity started is
        // registration.
        assertTrue(out.isFinishing());
        assertEquals(RegisterActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());

        login("13800000001", "初一（上）");
        MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
        // 登录后先申请相机和读写存储权限
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(shadowOf(menu).getLastRequestedPermission().requestedPermissions));
        // Four pages, starting on page 0 with the home radio button checked.
        assertEquals(4, menu.viewPager.getAdapter().getCount());
        assertEquals(0, menu.viewPager.getCurrentItem());
        assertEquals(R.id.tab_home, menu.tabs.getCheckedRadioButtonId());
        // 首页两个入口：错题录入是模式0，拍照搜题是模式1
        menu.findViewById(R.id.photo_search).performClick();
        assertEquals(CameraActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, Container.getInstance().getMode());
        menu.findViewById(R.id.error_input).performClick();
        assertEquals(CameraActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, Container.getInstance().getMode());
        menu.findViewById(R.id.tab_mine).performClick();
        assertEquals(3, menu.viewPager.getCurrentItem());

        // The string extra "1" selects page 1 and checks the book tab along with it.
        MenuActivity books = Robolectric.buildActivity(MenuActivity.class, new Intent().putExtra("menu_flag", "1")).setup().get();
        assertEquals(1, books.viewPager.getCurrentItem());
        assertEquals(R.id.tab_book, books.tabs.getCheckedRadioButtonId());
    }
}
