/*
 * Drives the search history, print record, marking, print sheet and sharing screens end to end
 * against the StubServer that WithServer starts for each test. Each test first files its own data
 * through post, picture and print, which send the app's own encrypted requests with the cached
 * cookie. It then clicks through the activities and checks both the views and, through post, what
 * the server stored. Worker threads answer asynchronously, so checks wait with await, which keeps
 * idling the main looper. Lists show the newest entry first, and the row indexes below rely on
 * that.
 */
package com.galvodor.errornote;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvodor.errornote.util.AesEncryptUtil;
import com.galvodor.errornote.util.HttpUtil;
import com.galvodor.errornote.util.MyUtil;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search history (J5), print records and marking (J8), the print sheet (J9) and sharing (J10). */
public class RecordsTest extends WithServer {
    /**
     * Error ids in the order print files them, across every print call of one test: print(1) then
     * print(2) gives index 0, then 1 and 2, which the marking checks read back.
     */
    private final List<String> mistakes = new ArrayList<>();
    /**
     * Id of the folder that print files into; it is created on the first print call and reused
     * after that.
     */
    private String folder;

    @Test
    public void searchHistoryListReopenDeleteClear() {
        login("13800000001", "一年级（上）");
        // Two different fill colours give two distinct uploads, and each referenceAnswer post is
        // expected to add one search history entry, which the row count of 2 below depends on.
        String first = picture(0xFF3366CC), second = picture(0xFFCC6633);
        post("referenceAnswer", "imgUrl", first);
        post("referenceAnswer", "imgUrl", second);

        Activity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // Opening the search tab loads the history from the server; await runs the main looper
        // until both rows are laid out.
        menu.findViewById(R.id.tab_search).performClick();
        ListView list = menu.findViewById(R.id.sreach_list_book);
        await(() -> list.getChildCount() == 2);
        // Rows are newest first, so row 1 is the first picture; clicking it should reopen
        // SearchActivity with that image and with from set to "2".
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent reopened = shadowOf(menu).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals(first, reopened.getStringExtra("img"));
        assertEquals("2", reopened.getStringExtra("from"));
        Activity search = Robolectric.buildActivity(SearchActivity.class, reopened).setup().get();
        // Waits for the reopened search to show its result pane before counting the history on the
        // server.
        await(() -> search.findViewById(R.id.scroll_2).getVisibility() == View.VISIBLE);
        assertEquals(2, post("getSearchHis").getJSONArray("data").size()); // reopening records no new search

        // Deleting row 0, the newest entry, must leave only the first picture, both in the adapter
        // and on the server.
        list.getChildAt(0).findViewById(R.id.search_del).performClick();
        await(() -> list.getAdapter().getCount() == 1);
        JSONArray left = post("getSearchHis").getJSONArray("data");
        assertEquals(first, left.getJSONObject(0).getString("img"));

        // shown again while the network is down: the list empties and says so
        menu.findViewById(R.id.tab_mine).performClick();
        // With the proxy port changed, the reload is expected to fail with the network error toast
        // and an empty list; useAsProxy below routes requests back to the server.
        System.setProperty("https.proxyPort", "1");
        menu.findViewById(R.id.tab_search).performClick();
        await(() -> "网络错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list.getChildCount());
        server.useAsProxy();

        // Clear asks for confirmation first; confirm presses the dialog's positive button, and the
        // list is then both emptied and hidden.
        menu.findViewById(R.id.btn_clear).performClick();
        confirm();
        await(() -> "清空成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(0, post("getSearchHis").getJSONArray("data").size());
    }

    @Test
    public void printRecordsMarkSaveDeleteClear() throws Exception {
        login("13800000002", "一年级（上）");
        // print(1) files mistake 0 into a one-question sheet, and print(2) files mistakes 1 and 2
        // into a second sheet whose id is kept.
        print(1);
        String sheet = print(2);
        PrintRecordActivity records = Robolectric.setupActivity(PrintRecordActivity.class);
        ListView list = records.findViewById(R.id.print_rec_list);
        await(() -> list.getChildCount() == 2);
        records.getPrintRecord(); // loaded again while shown: the rows change only on the UI thread
        // Waits up to 750 × 20 ms, 15 s, for the reload to post work to the main looper without
        // running it, so the count below is read before that posted update is applied.
        for (int i = 0; i < 750 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is the newer two-question sheet, still unmarked.
        assertEquals("未批改", text(list.getChildAt(0), R.id.print_status));
        assertEquals("共2道题", text(list.getChildAt(0), R.id.print_count));
        // Its correct button should open marking with the sheet's id as print_id.
        list.getChildAt(0).findViewById(R.id.print_correct).performClick();
        Intent open = shadowOf(records).getNextStartedActivity();
        assertEquals(sheet, open.getStringExtra("print_id"));

        CorrectActivity correct = Robolectric.buildActivity(CorrectActivity.class, open).setup().get();
        ListView rows = correct.findViewById(R.id.correct_listview);
        await(() -> rows.getChildCount() == 2);
        // Row 0 is marked right and row 1 wrong; after saving, the server should hold
        // doCorrect/doError of 1/0 for mistake 1 and 0/1 for mistake 2.
        rows.getChildAt(0).findViewById(R.id.do_correct).performClick();
        rows.getChildAt(1).findViewById(R.id.do_error).performClick();
        correct.findViewById(R.id.save_update).performClick();
        await(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject right = post("getErrorDetail", "error_id", mistakes.get(1)).getJSONObject("data");
        JSONObject wrong = post("getErrorDetail", "error_id", mistakes.get(2)).getJSONObject("data");
        assertEquals("1/0", right.getIntValue("doCorrect") + "/" + right.getIntValue("doError"));
        assertEquals("0/1", wrong.getIntValue("doCorrect") + "/" + wrong.getIntValue("doError"));

        // Row 1 is the older one-question sheet, so after its deletion the only record left is
        // sheet.
        list.getChildAt(1).findViewById(R.id.print_delete).performClick();
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals(sheet, post("getPrintHis").getJSONArray("data").getJSONObject(0).getString("id"));
        // Clear needs confirmation; once all records are gone, the nothing placeholder shows.
        records.findViewById(R.id.clear).performClick();
        confirm();
        await(() -> records.findViewById(R.id.nothing).getVisibility() == View.VISIBLE);
        assertEquals(0, post("getPrintHis").getJSONArray("data").size());
    }

    @Test
    public void printSheetWordFileDownloadedAndShared() throws Exception {
        login("13800000003", "一年级（上）");
        // print(2) gives only its first mistake a supplement picture, so summary row 0 has image2
        // and row 1 does not.
        String id = print(2);
        PrintRecordActivity records = Robolectric.setupActivity(PrintRecordActivity.class);
        ListView list = records.findViewById(R.id.print_rec_list);
        await(() -> list.getChildCount() == 1);
        // Clicking the row itself, rather than its correct button, opens the summary with the same
        // print_id.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = shadowOf(records).getNextStartedActivity();
        assertEquals(id, open.getStringExtra("print_id"));

        SummaryActivity summary = Robolectric.buildActivity(SummaryActivity.class, open).setup().get();
        LinearLayout book = summary.findViewById(R.id.list_book);
        ImageView qr = summary.findViewById(R.id.qr_code);
        // The images arrive asynchronously, so the wait covers the QR code, row 0's supplement
        // picture and row 1's main picture, not just the row count.
        await(() -> book.getChildCount() == 2 && qr.getDrawable() != null
                && ((ImageView) book.getChildAt(0).findViewById(R.id.image2)).getDrawable() != null
                && ((ImageView) book.getChildAt(1).findViewById(R.id.image)).getDrawable() != null);
        assertEquals(View.GONE, book.getChildAt(1).findViewById(R.id.image2).getVisibility());
        // Rows are numbered from 1, so the second row reads "2.".
        assertEquals("2.", text(book.getChildAt(1), R.id.print_id));

        // The loading view shows at once on the click, while the share screen starts only after
        // the file has been fetched.
        summary.findViewById(R.id.btn_word).performClick();
        assertEquals(View.VISIBLE, summary.findViewById(R.id.loading).getVisibility());
        await(() -> shadowOf(summary).peekNextStartedActivity() != null);
        Intent share = shadowOf(summary).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("2", share.getStringExtra("shareType"));
        File doc = new File(share.getStringExtra("docUrl"));
        // The local file is named from the print id; with id 7 it would be sheet7.docx.
        assertEquals("sheet" + id + ".docx", doc.getName());
        byte[] word = Files.readAllBytes(doc.toPath());
        // A .docx file is a ZIP archive, so its first two bytes must be "PK".
        assertEquals("PK", new String(word, 0, 2)); // the Word file as the server made it

        Activity sheet = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        // QQ is opened through a chooser whose EXTRA_INTENT targets the QQ package and carries the
        // file Uri as EXTRA_STREAM.
        sheet.findViewById(R.id.qq).performClick();
        Intent toQq = shadowOf(sheet).getNextStartedActivity();
        Intent target = toQq.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.tencent.mobileqq", target.getComponent().getPackageName());
        assertEquals(Uri.fromFile(doc), target.getParcelableExtra(Intent.EXTRA_STREAM));
        assertNull(shadowOf(sheet).getNextStartedActivity()); // QQ opened once, with the file
        assertTrue(sheet.isFinishing());
    }

    @Test
    public void shareAppAndDocumentToEveryTarget() {
        // Tencent.SHARED and WXAPIFactory.SENT are static lists that record each share, so they
        // are emptied before this test reads index 0.
        Tencent.SHARED.clear();
        WXAPIFactory.SENT.clear();
        Activity set = Robolectric.setupActivity(Mine_SetActivity.class);
        // The share_app button starts ShareActivity; its intent is reused below to build several
        // fresh share screens.
        set.findViewById(R.id.share_app).performClick();
        Intent app = shadowOf(set).getNextStartedActivity();
        Activity sheet = Robolectric.buildActivity(ShareActivity.class, app).setup().get();
        // Each share button finishes the screen, so the QQ click needs a new ShareActivity built
        // from the same intent.
        sheet.findViewById(R.id.weixin).performClick();
        assertTrue(sheet.isFinishing());
        sheet = Robolectric.buildActivity(ShareActivity.class, app).setup().get();
        sheet.findViewById(R.id.qq).performClick();
        String link = "http://api.example:8080/install/downloadapp/index.html";
        // Entries hold target, title, link and a flag: weixin sends "0" here, the friend button
        // sends "1" in the timeline test, and QQ records an empty fourth field.
        assertArrayEquals(new String[]{"WeChat", "满分错题本", link, "0"}, WXAPIFactory.SENT.get(0));
        assertArrayEquals(new String[]{"QQ", "满分错题本", link, ""}, Tencent.SHARED.get(0));

        // With shareType "2" and a local docUrl the sheet shares a document, and the friend and
        // qq_kongjian buttons are hidden.
        Intent doc = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
                .putExtra("type", "2").putExtra("shareType", "2").putExtra("docUrl", "/sdcard/sheet.docx");
        sheet = Robolectric.buildActivity(ShareActivity.class, doc).setup().get();
        assertEquals(View.GONE, sheet.findViewById(R.id.friend).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.qq_kongjian).getVisibility());
        // Email goes through a chooser that wraps an ACTION_SEND of type message/rfc822 with the
        // document path as its stream.
        sheet.findViewById(R.id.email).performClick();
        Intent mail = shadowOf(sheet).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("/sdcard/sheet.docx", ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        // ShareActivity also receives WeChat's answer: an intent carrying EXTRA_ERR_CODE makes it
        // toast the outcome and finish, here for a user cancel.
        Activity answered = Robolectric.buildActivity(ShareActivity.class,
                new Intent(app).putExtra(WXAPIFactory.EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL)).setup().get();
        assertTrue(answered.isFinishing());
        assertEquals("取消分享", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lastRowDeletedShowsPlaceholderAndRefusedDeleteKeepsRow() {
        login("13800000004", "一年级（上）");
        // Two searches and one one-question print record give a search list with two rows and a
        // record list with a single row.
        post("referenceAnswer", "imgUrl", picture(0xFF3366CC));
        post("referenceAnswer", "imgUrl", picture(0xFFCC6633));
        print(1);

        Activity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.tab_search).performClick();
        ListView searches = menu.findViewById(R.id.sreach_list_book);
        await(() -> searches.getChildCount() == 2);
        // Removes the newest entry, shown as row 0, on the server only, so the app's delete of
        // that row is expected to be refused.
        post("delAllSearchHis", "id", post("getSearchHis").getJSONArray("data").getJSONObject(0).getString("id"));
        searches.getChildAt(0).findViewById(R.id.search_del).performClick(); // gone on the server: refused
        await(() -> "网络错误".equals(ShadowToast.getTextOfLatestToast()));
        // A refused delete keeps the row in the adapter.
        assertEquals(2, searches.getAdapter().getCount());
        searches.getChildAt(1).findViewById(R.id.search_del).performClick();
        await(() -> searches.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, searches.getVisibility()); // a row is left: no placeholder yet

        PrintRecordActivity records = Robolectric.setupActivity(PrintRecordActivity.class);
        ListView list = records.findViewById(R.id.print_rec_list);
        await(() -> list.getChildCount() == 1);
        // Deleting the only print record hides the list and shows the nothing placeholder.
        list.getChildAt(0).findViewById(R.id.print_delete).performClick();
        await(() -> records.findViewById(R.id.nothing).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(0, post("getPrintHis").getJSONArray("data").size());
    }

    @Test
    public void sheetWithDeletedMistakeUnmarkedSaveAndRefusedWordFile() {
        login("13800000005", "一年级（上）");
        String id = print(2);
        // print(2) filed mistakes 0 and 1; after this updateError call with type "2" on mistake 1,
        // the marking screen is expected to show row 1's nothing view in place of text_line.
        post("updateError", "id", mistakes.get(1), "type", "2");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CorrectActivity.class).putExtra("print_id", id);
        CorrectActivity correct = Robolectric.buildActivity(CorrectActivity.class, open).setup().get();
        ListView rows = correct.findViewById(R.id.correct_listview);
        await(() -> rows.getChildCount() == 2);
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.text_line).getVisibility());
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.nothing).getVisibility());
        // Saving with no row marked is checked straight after the click, without await, so this
        // toast must come on the main thread.
        correct.findViewById(R.id.save_update).performClick();
        assertEquals("本次未修改", ShadowToast.getTextOfLatestToast());

        // The summary is opened from the marking intent, reusing its print_id, with from set to
        // "2".
        SummaryActivity summary = Robolectric.buildActivity(SummaryActivity.class, new Intent(open)
                .setClass(RuntimeEnvironment.getApplication(), SummaryActivity.class).putExtra("from", "2")).setup().get();
        LinearLayout book = summary.findViewById(R.id.list_book);
        await(() -> book.getChildCount() == 2);
        assertEquals(View.VISIBLE, book.getChildAt(1).findViewById(R.id.nothing).getVisibility());
        // With the print record deleted on the server, sharing must fail: an error toast, no
        // activity started, and the loading view hidden again.
        post("delAllPrintRecord", "id", id);
        summary.findViewById(R.id.btn_share).performClick();
        await(() -> "网络错误，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(summary).getNextStartedActivity());
        assertEquals(View.GONE, summary.findViewById(R.id.loading).getVisibility());
        server.stop(); // no answer at all
        // Even with no server at all, the Word request must end by hiding the loading view within
        // await's 15 s.
        summary.findViewById(R.id.btn_word).performClick();
        await(() -> summary.findViewById(R.id.loading).getVisibility() == View.GONE);
    }

    @Test
    public void shareTimelineQzoneAndEveryWeChatAnswer() {
        // Both static share logs are cleared so that index 0 holds this test's first share.
        WXAPIFactory.SENT.clear();
        Tencent.SHARED.clear();
        Intent doc = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
                .putExtra("shareType", "2").putExtra("docUrl", "a.doc");
        // The friend button shares the document to the timeline, with a link built from docUrl and
        // flag "1".
        Robolectric.buildActivity(ShareActivity.class, doc).setup().get().findViewById(R.id.friend).performClick();
        assertArrayEquals(new String[]{"WeChat", "文档分享", "http://203.0.113.10:8080/member/docServeice?docUrl=a.doc", "1"},
                WXAPIFactory.SENT.get(0));
        // With shareType "1" the qq_kongjian button is usable, and it records a Qzone share.
        Intent app = new Intent(doc).putExtra("shareType", "1");
        Robolectric.buildActivity(ShareActivity.class, app).setup().get().findViewById(R.id.qq_kongjian).performClick();
        assertEquals("Qzone", Tencent.SHARED.get(0)[0]);

        // Each WeChat answer code maps to its own toast: ERR_OK to the success text,
        // ERR_AUTH_DENIED to the refused text, and any other code, here 99, to the third text.
        int[] codes = {BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_AUTH_DENIED, 99};
        String[] told = {"分享成功", "分享被拒绝", "发送返回"};
        for (int i = 0; i < codes.length; i++) {
            Activity answered = Robolectric.buildActivity(ShareActivity.class,
                    new Intent(app).putExtra(WXAPIFactory.EXTRA_ERR_CODE, codes[i])).setup().get();
            assertTrue(answered.isFinishing());
            assertEquals(told[i], ShadowToast.getTextOfLatestToast());
        }
    }

    // ---- filing data through the app's own requests ----

    private JSONObject post(String path, String... kv) {
        // kv alternates keys and values and must have even length; keys go plain and each value is
        // AES-encrypted, so post("getErrorDetail", "error_id", id) sends one pair.
        List<BasicNameValuePair> p = new ArrayList<>();
        for (int i = 0; i < kv.length; i += 2) {
            p.add(new BasicNameValuePair(kv[i], AesEncryptUtil.Encrypt(kv[i + 1])));
        }
        // The cached cookie goes with every request, and the reply is parsed as a JSON object.
        return JSON.parseObject(HttpUtil.Post("https://api.example/index/" + path, p,
                MyUtil.getCache(RuntimeEnvironment.getApplication(), "cookie")));
    }

    private String picture(int color) {
        // A 48×48 bitmap of one colour is sent as Base64, and the server's "url" field is returned
        // for use as an image address in later posts.
        Bitmap b = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return post("uploadImage", "image", MyUtil.getBitmapBase64String(b)).getString("url");
    }

    /** Files n mistakes of subject 1 (the first with a supplement picture) and prints them. */
    private String print(int n) {
        // The folder is made once, and its id is read back as the first folder of subject 1, grade
        // 1.
        if (folder == null) {
            post("newFolder", "subject_id", "1", "grade_id", "1", "title", "复习");
            folder = post("getSubjectFolder2", "subject_id", "1", "grade_id", "1").getJSONArray("data").getJSONObject(0).getString("id");
        }
        // ids joins the new error ids with commas, e.g. "5,6" for n = 2.
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // The colour grows with the mistakes filed so far: the first is 0xFF402010 and the
            // second 0xFF804020, so the pictures differ.
            String img = picture(0xFF000000 + 0x402010 * (mistakes.size() + 1));
            // Only the first mistake of each call gets a supplement picture; the rest send an
            // empty string.
            mistakes.add(post("uploadError", "folder_id", folder, "denoise_img", img, "cut_img", img,
                    "supplement_img", i == 0 ? picture(0xFF00AA00) : "").getJSONObject("data").getString("errorId"));
            ids.append(i == 0 ? "" : ",").append(mistakes.get(mistakes.size() - 1));
        }
        // Returns the new sheet's print_id, with n sent as text in count.
        return post("addPringRecord", "subject_id", "1", "count", "" + n, "ids", ids.toString()).getString("print_id");
    }

    /**
     * Presses the positive button of the latest dialog, which must be a support AlertDialog.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Reads the text of a TextView found by id inside one list row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
