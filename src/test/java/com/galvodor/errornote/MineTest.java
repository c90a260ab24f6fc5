/*
 * Robolectric test of the mine page against the test server. It covers renaming with an empty and
 * a valid name, failures while the network is cut, changing the grade, picking a city from two
 * dialogs, and the links to the group, course, settings, share and logout screens. Results are
 * checked both on screen and in the cached user JSON.
 */
package com.galvodor.errornote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galvodor.errornote.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class MineTest extends WithServer {

    /**
     * Parses the "user" entry cached in the "login" preferences.
     */
    static JSONObject user() {
        return JSON.parseObject(MyUtil.getCache(RuntimeEnvironment.getApplication(), "user"));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void mineTabRenamesRegradesAndPicksCityThroughTheServer() {
        login("13800000002", "初一（上）");
        // The "menu_flag" value "3" opens page 3, whose fragment view is the mine page.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, new Intent().putExtra("menu_flag", "3")).setup().get();
        View mine = ((FragmentPagerAdapter) menu.viewPager.getAdapter()).getItem(3).getView();
        assertEquals("小明", text(mine, R.id.name1));
        assertEquals("初一（上）", text(mine, R.id.grade_text));

        // 改名：空名字不提交，再输入新名字
        mine.findViewById(R.id.update_name).performClick();
        // Confirming with nothing typed is rejected with a toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertEquals("请输入正确的姓名", ShadowToast.getTextOfLatestToast());
        mine.findViewById(R.id.update_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText("小红");
        dialog.findViewById(R.id.confirm).performClick();
        // The new name is checked on the label through await, and only then in the cached user
        // JSON.
        await(() -> "小红".equals(text(mine, R.id.name1)));
        assertEquals("小红", user().getString("name"));

        // 断网：选城市不致崩溃，改名提示失败
        List<Throwable> crashes = new ArrayList<>();
        // Records uncaught exceptions from any thread; the list must still be empty at the end.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        // Port 1 makes proxied HTTPS requests fail to connect, so the next city pick and rename
        // run offline until server.useAsProxy() is called.
        System.setProperty("https.proxyPort", "1");
        mine.findViewById(R.id.update_location).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Runs pending main-thread tasks, so anything the failed city update posts happens before
        // the next step.
        shadowOf(Looper.getMainLooper()).idle();
        mine.findViewById(R.id.update_name).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText("小刚");
        dialog.findViewById(R.id.confirm).performClick();
        await(() -> "修改失败！".equals(ShadowToast.getTextOfLatestToast()));
        server.useAsProxy();

        mine.findViewById(R.id.update_grade).performClick();
        // Level button, then term button: this pair yields the label "高二（下）" and gradeId 22 in the
        // cache.
        mine.findViewById(R.id.junior_heigh).performClick();
        mine.findViewById(R.id.heigh_2_down).performClick();
        await(() -> "高二（下）".equals(text(mine, R.id.grade_text)));
        assertEquals(22, user().getIntValue("gradeId"));

        // 城市：先选省，再选市
        mine.findViewById(R.id.update_location).performClick();
        AlertDialog provinces = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("城市选择", shadowOf(provinces).getTitle().toString());
        shadowOf(provinces).clickOnItem(2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The label is asserted at once, while the cached city is checked only through await.
        assertEquals("广东省深圳市", text(mine, R.id.city));
        await(() -> "广东省深圳市".equals(user().getString("city")));
        // Restores the default handler before asserting that no crashes were recorded.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals("[]", crashes.toString());

        mine.findViewById(R.id.join).performClick();
        // The join button starts an intent whose data URI has the scheme "mqqopensdkapi".
        assertEquals("mqqopensdkapi", shadowOf(menu).getNextStartedActivity().getData().getScheme());
        mine.findViewById(R.id.course).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(CourseActivity.class.getName(), next.getComponent().getClassName());
        // Each next screen is built from the intent the previous one started, following the course
        // link and then the pzst entry to a lesson titled "拍照搜题".
        CourseActivity course = Robolectric.buildActivity(CourseActivity.class, next).setup().get();
        course.findViewById(R.id.pzst).performClick();
        LessionActivity lession = Robolectric.buildActivity(LessionActivity.class,
                shadowOf(course).getNextStartedActivity()).setup().get();
        assertEquals("拍照搜题", text(lession.getWindow().getDecorView(), R.id.lession_title));

        mine.findViewById(R.id.mine_set).performClick();
        Mine_SetActivity set = Robolectric.buildActivity(Mine_SetActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        set.findViewById(R.id.share_app).performClick();
        assertEquals("1", shadowOf(set).getNextStartedActivity().getStringExtra("shareType"));
        set.findViewById(R.id.logout).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
        // Logout opens registration and removes "isLogin" from the "login" preferences.
        assertFalse(set.getSharedPreferences("login", 0).contains("isLogin"));
    }
}
