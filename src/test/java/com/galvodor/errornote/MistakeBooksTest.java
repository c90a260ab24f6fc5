/*
 * Drives the mistake-book screens end to end in Robolectric against the server reached through
 * WithServer. The server-backed tests log in, seed folders and mistakes by posting straight to the
 * server with post, folder and file, and then open screens either with start or from the intent a
 * previous screen fired. Each test clicks through the screens and checks both the views and what
 * the server now holds. settle moves the main looper's clock in 20 ms steps until a condition
 * holds, while waitOffMain sleeps on the real clock for toasts raised on worker threads; running
 * lets a test wait for background loads to end before idling the looper. Two tests exercise
 * FlowLayout and LabelAdapter directly, with no server.
 */
package com.galvodor.errornote;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galvodor.errornote.adapter.LabelAdapter;
import com.galvodor.errornote.util.AesEncryptUtil;
import com.galvodor.errornote.util.HttpUtil;
import com.galvodor.errornote.util.MyUtil;
import com.galvodor.errornote.view.FlowLayout;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6 (mistake books) and J7 (mistake detail) through the app's screens against the server stand-in. */
@Config(qualifiers = "h1000dp")
public class MistakeBooksTest extends WithServer {

    @Test
    public void mistakeBooksListMoveDeleteAndPrint() {
        // folder reads gradeId from the cached "user" entry and post sends the cached cookie, so
        // login must come before any seeding.
        login("13800000001", "三年级（上）");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Three mistakes go into subject 1's folder and one into subject 2's, which is why the
        // grid's first two tiles read 3 and 1 below.
        int unit = folder(1, "第一单元");
        file(unit);
        file(unit);
        file(unit);
        file(folder(2, "计算"));

        // menu_flag "1" selects the tab that holds the error_book_list grid; setup runs the whole
        // create, start and resume sequence.
        Activity menu = Robolectric.buildActivity(MenuActivity.class, new Intent().putExtra("menu_flag", "1")).setup().get();
        GridView subjects = menu.findViewById(R.id.error_book_list);
        settle(() -> subjects.getChildCount() == 4);
        assertEquals("3", text(subjects.getChildAt(0), R.id.subject_num));
        assertEquals("1", text(subjects.getChildAt(1), R.id.subject_num));
        subjects.performItemClick(subjects.getChildAt(0), 0, 0);

        ProjectActivity project = start(ProjectActivity.class, shadowOf(menu).getNextStartedActivity());
        ListView books = project.findViewById(R.id.list_view);
        settle(() -> books.getChildCount() == 1);
        assertEquals("3道", text(project, R.id.error_count));
        // 两次加载同时进行（如返回列表又新建），错题本不重复
        project.loadFolder();
        project.loadFolder();
        // Both loads run off the main thread. The test first waits until no thread running
        // ProjectActivity's inner classes is alive, then idles the looper so every result they
        // posted is applied before the count of 1 is checked.
        settle(() -> !running(ProjectActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, books.getAdapter().getCount());
        project.findViewById(R.id.new_pro).performClick();
        // Confirming with the title still empty must fail with the failure toast; only after a
        // title is typed does the second confirm add the book as row 1.
        project.findViewById(R.id.confirm).performClick();
        settle(() -> "新建文件夹失败！".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) project.findViewById(R.id.edit_title)).setText("错题二");
        project.findViewById(R.id.confirm).performClick();
        settle(() -> books.getChildCount() == 2 && "新建错题本成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("错题二", text(books.getChildAt(1), R.id.notes_title));
        project.findViewById(R.id.all_exercise).performClick();

        ErrorListActivity list = start(ErrorListActivity.class, shadowOf(project).getNextStartedActivity());
        ListView rows = list.findViewById(R.id.error_list);
        settle(() -> rows.getChildCount() == 3);
        assertEquals("共3道错题", text(list, R.id.count));
        // 最新一道移到新错题本
        operate(rows, 0, R.id.list_remove);
        ListView targets = list.findViewById(R.id.folder_listview);
        settle(() -> targets.getChildCount() == 2);
        // Target index 1 is the book just created, so after the move row 0's source line names
        // that book.
        targets.performItemClick(targets.getChildAt(1), 1, 1);
        list.findViewById(R.id.remove_sure).performClick();
        settle(() -> "来源:错题二".equals(text(rows.getChildAt(0), R.id.error_source)));
        // 删一道
        operate(rows, 1, R.id.list_delete);
        // The delete only takes effect after list_confirm; the test waits for both the row count
        // and the header to drop to 2.
        list.findViewById(R.id.list_confirm).performClick();
        settle(() -> rows.getChildCount() == 2 && "共2道错题".equals(text(list, R.id.count)));
        // 选两道打印
        list.findViewById(R.id.count_print).performClick();
        // In print mode a row click selects the row instead of opening it. Two selections lead to
        // a SummaryActivity whose print_id the server resolves to exactly two entries.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        list.findViewById(R.id.print).performClick();
        settle(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent sheet = shadowOf(list).getNextStartedActivity();
        assertEquals(SummaryActivity.class.getName(), sheet.getComponent().getClassName());
        assertEquals(2, post("getPrintDetail", "print_id", sheet.getStringExtra("print_id")).getJSONArray("data").size());
    }

    @Test
    public void mistakeDetailLabelsRemarkAndLeaving() {
        login("13800000002", "初一（上）");
        int id = file(folder(2, "几何"));
        // Here the project screen is started directly with a subjectId extra instead of through
        // the menu grid.
        ProjectActivity project = start(ProjectActivity.class, new Intent().putExtra("subjectId", "2"));
        ListView books = project.findViewById(R.id.list_view);
        settle(() -> books.getChildCount() == 1);
        books.getChildAt(0).performClick();
        ErrorListActivity list = start(ErrorListActivity.class, shadowOf(project).getNextStartedActivity());
        ListView rows = list.findViewById(R.id.error_list);
        settle(() -> rows.getChildCount() == 1);
        assertEquals("共1道错题", text(list, R.id.count));
        // The row's picture, not the row itself, is what opens the detail screen.
        rows.getChildAt(0).findViewById(R.id.error_img).performClick();

        ErrorDetailActivity2 detail = start(ErrorDetailActivity2.class, shadowOf(list).getNextStartedActivity());
        FlowLayout levels = detail.findViewById(R.id.id_flowlayout1), reasons = detail.findViewById(R.id.id_flowlayout3);
        settle(() -> reasons.getChildCount() == 5);
        // Level cell 2 is chosen here, and its text is what the server later stores as labels,
        // checked against "较难".
        levels.getChildAt(2).performClick();
        // 添加原因：等服务器收下再刷新
        reasons.getChildAt(4).performClick();
        ((EditText) detail.findViewById(R.id.reason_name)).setText("看错题");
        // delays is keyed by request path. The 300 ms delay means the group must grow to six cells
        // only after the reply arrives, and the success toast comes from a worker thread, hence
        // waitOffMain.
        server.delays.put("/index/insertLabelReason", 300L);
        detail.findViewById(R.id.detail_confirm2).performClick();
        settle(() -> reasons.getChildCount() == 6);
        waitOffMain("添加成功");
        View own = reasons.getChildAt(4);
        assertEquals("看错题", ((TextView) own).getText().toString());
        // The new label is selected before the rename so that the later check can confirm a
        // renamed label keeps its selection.
        own.performClick();
        // 改名
        own.performLongClick();
        // A long click starts DelOrUpdateLabelActivity. Its result is not delivered on its own, so
        // receiveResult passes the edit screen's code and intent back to the detail screen by
        // hand.
        Intent asked = shadowOf(detail).getNextStartedActivity();
        DelOrUpdateLabelActivity edit = start(DelOrUpdateLabelActivity.class, asked);
        ((EditText) edit.findViewById(R.id.label_name)).setText("看错了");
        edit.findViewById(R.id.save).performClick();
        settle(edit::isFinishing);
        shadowOf(detail).receiveResult(asked, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        settle(() -> reasons.getChildCount() == 6 && "看错了".equals(((TextView) reasons.getChildAt(4)).getText().toString()));
        assertTrue(reasons.getChildAt(4).isSelected());
        // 删除
        reasons.getChildAt(4).performLongClick();
        asked = shadowOf(detail).getNextStartedActivity();
        edit = start(DelOrUpdateLabelActivity.class, asked);
        // 没有回复时报修改失败
        System.setProperty("https.proxyPort", "1");
        edit.findViewById(R.id.save).performClick();
        waitOffMain("修改失败");
        server.useAsProxy();
        // Deleting through del_img finishes the edit screen; once its result is fed back, the
        // group drops back to five cells.
        edit.findViewById(R.id.del_img).performClick();
        settle(edit::isFinishing);
        shadowOf(detail).receiveResult(asked, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        settle(() -> reasons.getChildCount() == 5);
        // 备注，保存
        EditText remark = detail.findViewById(R.id.remark);
        remark.setText("多练几遍");
        // The save writes both the chosen level label and the remark, which are then read back
        // from the server with getErrorDetail.
        detail.findViewById(R.id.detail_btn_save).performClick();
        waitOffMain("保存成功");
        JSONObject saved = post("getErrorDetail", "error_id", "" + id).getJSONObject("data");
        assertEquals("较难", saved.getString("labels"));
        assertEquals("多练几遍", saved.getString("remark"));
        // 有改动时返回先问
        settle(() -> "多练几遍".equals(detail.newRemark));
        remark.setText("再看一遍");
        detail.findViewById(R.id.img_retrun).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // The positive button saves the new remark and closes the screen, which the server copy
        // then shows.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(detail::isFinishing);
        assertEquals("再看一遍", post("getErrorDetail", "error_id", "" + id).getJSONObject("data").getString("remark"));
        // 清空备注也算改动：返回先问，保存空备注
        ErrorDetailActivity2 again = start(ErrorDetailActivity2.class, new Intent().putExtra("error_id", "" + id));
        EditText cleared = again.findViewById(R.id.remark);
        settle(() -> "再看一遍".equals(cleared.getText().toString()));
        cleared.setText("");
        // reset drops the earlier prompt, so getLatestDialog returns the one opened by this back
        // press.
        ShadowDialog.reset();
        again.findViewById(R.id.img_retrun).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(again::isFinishing);
        // The cleared remark is stored as an empty string rather than left at its old value.
        assertEquals("", post("getErrorDetail", "error_id", "" + id).getJSONObject("data").getString("remark"));
        // 弹过 Toast 的子线程在 Toast 显示完后结束
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        settle(() -> !running(ErrorDetailActivity2.class) && !running(DelOrUpdateLabelActivity.class));
    }

    @Test
    public void flowLayoutWrapsRowsKeepingMargins() {
        FlowLayout flow = new FlowLayout(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 3; i++) {
            View child = new View(flow.getContext());
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(80, 30);
            lp.setMargins(5, 4, 5, 4);
            flow.addView(child, lp);
        }
        // Each child takes 80+5+5 = 90 px across, so two fit in 200 (180) and the third wraps.
        // Each row is 30+4+4 = 38 tall, giving 76 for two rows. Child 1 starts at 90+5 = 95, child
        // 2 starts at its left margin 5, and the second row's top is 38+4 = 42.
        flow.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, 200, flow.getMeasuredHeight());
        assertEquals(76, flow.getMeasuredHeight());
        assertEquals(95, flow.getChildAt(1).getLeft());
        assertEquals(5, flow.getChildAt(2).getLeft());
        assertEquals(42, flow.getChildAt(2).getTop());
    }

    /** 打印没选题、移动没选错题本都不做；空错题本显示自己的名称和 0 道 */
    @Test
    public void errorListRefusesEmptyChoices() {
        login("13800000003", "三年级（上）");
        int unit = folder(3, "单词");
        file(unit);
        int empty = folder(3, "语法");
        // The list screen is opened directly with folderId, subjectId and count extras, all passed
        // as strings.
        ErrorListActivity list = start(ErrorListActivity.class, new Intent().putExtra("folderId", "" + unit).putExtra("subjectId", "3").putExtra("count", "1"));
        ListView rows = list.findViewById(R.id.error_list);
        settle(() -> rows.getChildCount() == 1);
        // Entering and confirming print mode with no row selected only shows the empty-print
        // toast; concel_print leaves print mode before the move menu is used.
        list.findViewById(R.id.count_print).performClick();
        list.findViewById(R.id.print).performClick();
        assertEquals("打印内容为空", ShadowToast.getTextOfLatestToast());
        list.findViewById(R.id.concel_print).performClick();
        // Confirming a move with no target folder picked shows the choose-folder toast, ending in
        // 0.
        operate(rows, 0, R.id.list_remove);
        list.findViewById(R.id.remove_sure).performClick();
        assertEquals("请选择文件夹0", ShadowToast.getTextOfLatestToast());

        ErrorListActivity none = start(ErrorListActivity.class, new Intent().putExtra("folderId", "" + empty).putExtra("subjectId", "3").putExtra("count", "0"));
        settle(() -> "共0道错题".equals(text(none, R.id.count)));
        assertEquals("语法", text(none, R.id.subject));
    }

    /** 原因不能为空；同组标签单选；没改动直接返回不问 */
    @Test
    public void mistakeDetailRules() {
        login("13800000004", "三年级（上）");
        int id = file(folder(1, "阅读"));
        // An error_id extra alone is enough to open the detail screen.
        ErrorDetailActivity2 detail = start(ErrorDetailActivity2.class, new Intent().putExtra("error_id", "" + id));
        FlowLayout reasons = detail.findViewById(R.id.id_flowlayout3);
        settle(() -> reasons.getChildCount() == 5);
        // 两次刷新同时进行，标签不重复
        detail.getContent();
        detail.getContent();
        // Both refreshes run on worker threads; waiting for them to end and then idling the looper
        // applies every posted update before the cells are counted.
        settle(() -> !running(ErrorDetailActivity2.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, reasons.getChildCount());
        // Confirming an add with an empty reason name shows the empty-reason toast.
        detail.findViewById(R.id.detail_confirm2).performClick();
        assertEquals("原因内容不能为空", ShadowToast.getTextOfLatestToast());
        // Cells 0 and 3 are in one group, so picking 3 deselects 0. Clicking 3 again deselects it,
        // leaving the labels as loaded, so going back finishes at once with result code 1 and no
        // dialog.
        reasons.getChildAt(0).performClick();
        reasons.getChildAt(3).performClick();
        assertFalse(reasons.getChildAt(0).isSelected());
        assertTrue(reasons.getChildAt(3).isSelected());
        reasons.getChildAt(3).performClick();
        ShadowDialog.reset();
        detail.findViewById(R.id.img_retrun).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(detail.isFinishing());
        assertEquals(1, shadowOf(detail).getResultCode());
        // 没有答案图时拍一张，点开的是新拍的那张
        ErrorDetailActivity2 answered = start(ErrorDetailActivity2.class, new Intent().putExtra("error_id", "" + id));
        // cutImg is present once the detail has loaded. That path is handed back as newAnswerPath
        // with result code 8, as if a picture had just been taken.
        settle(() -> answered.data.getString("cutImg") != null);
        answered.findViewById(R.id.detail_camero).performClick();
        shadowOf(answered).receiveResult(shadowOf(answered).getNextStartedActivity(), 8,
                new Intent().putExtra("newAnswerPath", answered.data.getString("cutImg")));
        answered.findViewById(R.id.answerImg).performClick();
        settle(() -> shadowOf(answered).peekNextStartedActivity() != null);
        assertEquals(CropImageActivity.class.getName(), shadowOf(answered).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void lastTileOpensPrintRecordsWhenNotAllTilesShow() {
        login("13800000005", "初一（上）");
        // At h300dp fewer than ten tiles get views, so position 9 is clicked with a null view, and
        // that click must still open the print records screen.
        Activity menu = Robolectric.buildActivity(MenuActivity.class, new Intent().putExtra("menu_flag", "1")).setup().get();
        GridView subjects = menu.findViewById(R.id.error_book_list);
        settle(() -> subjects.getCount() == 10 && subjects.getChildCount() > 0);
        assertTrue(subjects.getChildCount() < 10);
        subjects.performItemClick(null, 9, 9);
        assertEquals(PrintRecordActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    /** 可扩展的标签格：标签不够时多出的最后一格照常显示 */
    @Test
    public void labelGridShowsItsExtraCell() {
        // One label plus the extra cell gives a count of 2; the extra cell sits at position 1.
        LabelAdapter labels = new LabelAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList("较难")), 3, true);
        assertEquals(2, labels.getCount());
        assertEquals("", text(labels.getView(1, null, null), R.id.text_label));
    }

    /** 错题本页在读取失败的回复到来前关掉：不再为它弹提示（页面已不在，设备上没有 context 会崩溃） */
    @Test
    public void mistakeBooksClosedBeforeAFailedLoad() {
        login("13800000006", "初一（上）");
        // The invalid cookie makes the subject load fail. The 2000 ms delay on that request makes
        // its reply arrive after the menu is destroyed.
        RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit().putString("cookie", "expired").commit();
        server.delays.put("/index/userSubject", 2000L);
        Robolectric.buildActivity(MenuActivity.class, new Intent().putExtra("menu_flag", "1")).setup().pause().stop().destroy();
        // The test waits for the load's worker thread to end and idles the looper so anything it
        // posted runs; after that, no toast may have appeared.
        settle(() -> !running(MistakesCollectionActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** Whether a worker thread of the screen is still alive (one left in a Toast's message loop never ends). */
    private static boolean running(Class<?> screen) {
        // Matches stack frames whose class name starts with the screen's name plus "$", so threads
        // running the screen's inner or anonymous classes count and threads of other classes do
        // not.
        return Thread.getAllStackTraces().values().stream()
                .anyMatch(s -> Arrays.stream(s).anyMatch(f -> f.getClassName().startsWith(screen.getName() + "$")));
    }

    /** Like await, with the clock moving so that layout passes run. */
    private static void settle(BooleanSupplier done) {
        // Each poll moves the main looper 20 ms of simulated time forward before checking, so
        // posted callbacks and layout passes run between checks.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return done.getAsBoolean();
        });
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Object in, int id) {
        // in must be an Activity or a View, and the found view must be a TextView; anything else
        // throws ClassCastException.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** Opens a row's menu and taps one of its entries. */
    private static void operate(ListView rows, int row, int entry) {
        // The entry is looked up in the application's latest popup window, so it must be the popup
        // that this list_caozuo click showed.
        rows.getChildAt(row).findViewById(R.id.list_caozuo).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
    }

    /** Waits for a toast shown from a worker thread while the main looper stands still. */
    private static void waitOffMain(String toast) {
        // Polls the real clock every 20 ms for up to 15 s without idling the main looper, and
        // fails with the expected toast text in the message.
        long end = System.currentTimeMillis() + 15000;
        while (!toast.equals(ShadowToast.getTextOfLatestToast())) {
            assertTrue("no toast " + toast, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static JSONObject post(String path, String... keysAndValues) {
        List<BasicNameValuePair> params = new ArrayList<>();
        // Arguments come as key, value pairs, and only the values are encrypted. An odd count
        // throws ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.add(new BasicNameValuePair(keysAndValues[i], AesEncryptUtil.Encrypt(keysAndValues[i + 1])));
        }
        // The cookie saved at login goes with every request, so these posts act as the logged-in
        // user.
        String cookie = MyUtil.getCache(RuntimeEnvironment.getApplication(), "cookie");
        return JSON.parseObject(HttpUtil.Post("https://api.example/index/" + path, params, cookie));
    }

    private static int folder(int subject, String title) {
        // After the folder is created, the subject's folders are listed again and the last entry's
        // id is taken as the new folder's id.
        String grade = JSON.parseObject(MyUtil.getCache(RuntimeEnvironment.getApplication(), "user")).getString("gradeId");
        post("newFolder", "subject_id", "" + subject, "grade_id", grade, "title", title);
        List<JSONObject> all = post("getSubjectFolder2", "subject_id", "" + subject, "grade_id", grade).getJSONArray("data").toJavaList(JSONObject.class);
        return all.get(all.size() - 1).getIntValue("id");
    }

    /** Files a mistake as SubmitErrorBookActivity does: the picture first, then the mistake. */
    private static int file(int folderId) {
        // A 40x30 grey picture is uploaded first. Its url serves as both the cleaned and the
        // cropped image, with an empty supplement, and the new errorId is returned.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GRAY);
        String url = post("uploadImage", "image", MyUtil.getBitmapBase64String(picture)).getString("url");
        return post("uploadError", "folder_id", "" + folderId, "denoise_img", url, "cut_img", url, "supplement_img", "")
                .getJSONObject("data").getIntValue("errorId");
    }
}
