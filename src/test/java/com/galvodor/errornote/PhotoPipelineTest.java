/*
 * Runs the photo flow end to end in Robolectric. A picture file is handed to the camera screen,
 * and the test then taps through crop, edit (denoise and eraser), upload and filing into a folder,
 * checking the stored mistake and the pixels of the uploaded pictures. next waits for a screen to
 * fire its next intent and builds that screen, so each step runs on the intent the app actually
 * sent. offline runs one step with the HTTPS proxy on port 1 until the network-error toast shows,
 * then restores the route so the same step can be repeated. pipelineRules also checks Util's
 * rotate, scale and threshold helpers and GraffitiView's undo, clear and save directly.
 */
package com.galvodor.errornote;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galvodor.errornote.util.AesEncryptUtil;
import com.galvodor.errornote.util.Container;
import com.galvodor.errornote.util.HttpUtil;
import com.galvodor.errornote.util.MyUtil;
import com.galvodor.errornote.util.Util;
import com.galvodor.errornote.view.VerticalSeekBar;
import com.galvodor.graffiti.GraffitiListener;
import com.galvodor.graffiti.GraffitiSelectableItem;
import com.galvodor.graffiti.GraffitiView;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.opencv.android.OpenCVLoader;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhotoPipelineTest extends WithServer {
    /**
     * The user set in setUp; enterMistake reads its gradeId for the list query.
     */
    JSONObject user;

    /**
     * Runs before each test, so the login and the camera and storage permissions are in place
     * before any screen starts.
     */
    @Before
    public void setUp() {
        user = login("13800000001", "三年级（上）");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** A 400x300 "question": white paper, three black lines of writing and faint grey specks. */
    static Bitmap question() {
        // The lines sit at y 100, 130 and 160, each 5 tall and spanning x 60 to 340. Speck i is
        // centred at (30 + 37i mod 340, 20 + 53i mod 260), so i = 1 gives (67, 73), each with
        // radius 3 in grey 215.
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        for (int y = 100; y < 180; y += 30) c.drawRect(60, y, 340, y + 5, p);
        p.setColor(Color.rgb(215, 215, 215));
        for (int i = 0; i < 40; i++) c.drawCircle(30 + (i * 37) % 340, 20 + (i * 53) % 260, 3, p);
        return b;
    }

    /** Gives the camera stand-in a picture file. */
    static void camera(byte[] png) throws Exception {
        // Only the file's path is passed, through the cameraview.picture system property, so a
        // later call replaces the picture for every capture that follows.
        File f = File.createTempFile("camera", ".png");
        FileOutputStream out = new FileOutputStream(f);
        out.write(png);
        out.close();
        System.setProperty("cameraview.picture", f.getPath());
    }

    static byte[] png(Bitmap b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies in 8192-byte chunks until read returns -1, then closes the stream.
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n);
        in.close();
        return out.toByteArray();
    }

    static Bitmap fetch(String url) throws Exception {
        // decodeByteArray returns null if the downloaded bytes are not an image.
        byte[] data = read(new URL(url).openStream());
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /** Waits for the activity to start the next one, then starts it. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivity consumes the intent, so each started screen can be taken only
        // once; the class check fails early if the app went somewhere else.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static void drag(View v, float x1, float y1, float x2, float y2) {
        // Sends down, one move at the midpoint, and up, 10 ms apart, straight to the view.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /** Home tab's first button through to the taken picture's crop screen. */
    CropImageActivity homeToCrop(int button) {
        // Built without extras, the menu shows the tab holding the button. iv_take_picture takes
        // the picture set earlier by camera().
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(button).performClick();
        CameraActivity camera = next(menu, CameraActivity.class);
        camera.findViewById(R.id.iv_take_picture).performClick();
        return next(camera, CropImageActivity.class);
    }

    /** Runs the step with the network down until the screen shows the network error, then brings the network back. */
    void offline(Runnable step) {
        // Requests fail while the proxy port is 1. Toasts are reset first so that an older
        // network-error toast cannot end the wait.
        System.setProperty("https.proxyPort", "1");
        ShadowToast.reset();
        step.run();
        await(() -> "网络错误，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        server.useAsProxy();
    }

    @Test
    public void enterMistake() throws Exception {
        camera(png(question()));
        CropImageActivity crop = homeToCrop(R.id.error_input);
        crop.findViewById(R.id.iv_next).performClick();
        EditImageActivity edit = next(crop, EditImageActivity.class);
        // cut_img is the url of the cropped picture, already uploaded. It is fetched now so its
        // size can be compared with the cleaned picture at the end.
        String cutUrl = edit.getIntent().getStringExtra("cut_img");
        Bitmap cut = fetch(cutUrl);

        denoise(edit);

        // erase the picture's left half with the rectangle and keep it
        edit.findViewById(R.id.iv_eraser).performClick();
        // The graffiti view is the first child of the edit container and has no size until it is
        // laid out, so the drag waits for a width.
        GraffitiView graffiti = (GraffitiView) ((ViewGroup) edit.findViewById(R.id.edit)).getChildAt(0);
        await(() -> graffiti.getWidth() > 0);
        edit.findViewById(R.id.iv_eraser_rect).performClick();
        // The rectangle runs from the view's top-left corner to half its width at full height.
        drag(graffiti, 0, 0, graffiti.getWidth() / 2f, graffiti.getHeight());
        edit.findViewById(R.id.iv_eraser_next).performClick();
        edit.findViewById(R.id.iv_next).performClick();

        UpLoadActivity upload = next(edit, UpLoadActivity.class);
        String denoiseUrl = upload.getIntent().getStringExtra("denoise_img");

        // a supplement picked from the album, cleaned and uploaded, then removed
        upload.findViewById(R.id.img2).performClick();
        CameraActivity supplementCamera = next(upload, CameraActivity.class);
        supplementCamera.findViewById(R.id.iv_album).performClick();
        Intent pick = shadowOf(supplementCamera).getNextStartedActivity();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "album.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // The album picture is written into MediaStore, and its uri is returned as the pick
        // result.
        Uri picked = supplementCamera.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        OutputStream album = supplementCamera.getContentResolver().openOutputStream(picked);
        album.write(png(question()));
        album.close();
        shadowOf(supplementCamera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        CropImageActivity supplementCrop = next(supplementCamera, CropImageActivity.class);
        supplementCrop.findViewById(R.id.iv_next).performClick();
        EditImageActivity supplementEdit = next(supplementCrop, EditImageActivity.class);
        denoise(supplementEdit);
        supplementEdit.findViewById(R.id.iv_next).performClick();
        supplementEdit.findViewById(R.id.iv_next).performClick(); // a second tap starts no second upload
        assertEquals("请勿重复操作", ShadowToast.getTextOfLatestToast());
        upload = next(supplementEdit, UpLoadActivity.class);
        assertEquals(View.VISIBLE, upload.findViewById(R.id.img3).getVisibility());
        // opened again without the flag, the screen shows the kept supplement
        UpLoadActivity reopened = Robolectric.buildActivity(UpLoadActivity.class, new Intent().putExtra("denoise_img", denoiseUrl)).setup().get();
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.img3).getVisibility());
        // Tapping the supplement and confirming removes it, which is why the server later holds an
        // empty supplementImg. math picks subject 2, the id used in the list query.
        upload.findViewById(R.id.img3).performClick();
        upload.findViewById(R.id.list_confirm).performClick();
        upload.findViewById(R.id.math).performClick();
        upload.findViewById(R.id.btn_next).performClick();

        // with the network down, loading the folders, making one and filing each show the network error
        Intent toSubmit = shadowOf(upload).peekNextStartedActivity();
        offline(() -> Robolectric.buildActivity(SubmitErrorBookActivity.class, toSubmit).setup());
        SubmitErrorBookActivity submit = next(upload, SubmitErrorBookActivity.class);
        RadioGroup group = submit.findViewById(R.id.radioGroup);
        // The group starts with a single entry, and clicking it shows the mask; once the folder is
        // created there are two entries.
        await(() -> group.getChildCount() == 1);
        group.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, submit.findViewById(R.id.mask).getVisibility());
        ((EditText) submit.findViewById(R.id.edit_title)).setText("期中错题");
        offline(() -> submit.findViewById(R.id.confirm).performClick());
        submit.findViewById(R.id.confirm).performClick();
        await(() -> group.getChildCount() == 2);
        offline(() -> submit.findViewById(R.id.btn_submit).performClick());
        submit.findViewById(R.id.btn_submit).performClick();
        UpLoadSuccessActivity success = next(submit, UpLoadSuccessActivity.class);
        // The defaults differ, 0 here and -1 below, so a missing extra on either side fails the
        // equality.
        int folderId = success.getIntent().getIntExtra("folder_id", 0);

        // "next photo", then closing the camera, comes back to the same folder
        success.findViewById(R.id.bt1).performClick();
        CameraActivity nextCamera = next(success, CameraActivity.class);
        nextCamera.findViewById(R.id.iv_close_camera).performClick();
        assertEquals(folderId, next(nextCamera, UpLoadSuccessActivity.class).getIntent().getIntExtra("folder_id", -1));

        // the server holds the filed mistake with the cropped and the cleaned pictures
        String cookie = MyUtil.getCache(RuntimeEnvironment.getApplication(), "cookie");
        // Values are encrypted and the login cookie is sent, as the app posts. Subject 2 and the
        // user's grade select the list that holds the new folder.
        JSONObject list = JSON.parseObject(HttpUtil.Post("https://api.example/index/getErrorList", Arrays.asList(
                new BasicNameValuePair("folder_id", AesEncryptUtil.Encrypt("" + folderId)),
                new BasicNameValuePair("subject_id", AesEncryptUtil.Encrypt("2")),
                new BasicNameValuePair("grade_id", AesEncryptUtil.Encrypt(user.getString("gradeId")))), cookie));
        JSONObject mistake = list.getJSONArray("data").getJSONObject(0);
        assertEquals(denoiseUrl, mistake.getString("denoiseImg"));
        JSONObject detail = JSON.parseObject(HttpUtil.Post("https://api.example/index/getErrorDetail", Arrays.asList(
                new BasicNameValuePair("error_id", AesEncryptUtil.Encrypt(mistake.getString("id")))), cookie));
        assertEquals(cutUrl, detail.getJSONObject("data").getString("cutImg"));
        assertEquals("", detail.getJSONObject("data").getString("supplementImg"));
        // Every 7th pixel in both directions must be near black (red below 60) or near white
        // (above 200), so no grey specks or mid tones remain.
        Bitmap clean = fetch(denoiseUrl);
        assertEquals(cut.getWidth(), clean.getWidth());
        assertEquals(cut.getHeight(), clean.getHeight());
        for (int x = 0; x < clean.getWidth(); x += 7) {
            for (int y = 0; y < clean.getHeight(); y += 7) {
                int v = Color.red(clean.getPixel(x, y));
                assertTrue(v < 60 || v > 200);
            }
        }
        // The first 45% of the columns was erased and must hold no dark pixel; the writing must
        // remain from 55% onward. The band around the midline is left out so that the rectangle's
        // edge does not matter.
        assertEquals(0, black(clean, 0, clean.getWidth() * 45 / 100));
        assertTrue(black(clean, clean.getWidth() * 55 / 100, clean.getWidth()) > 100);
    }

    /** Denoise: drags the slider to the top (20) and keeps it. */
    static void denoise(EditImageActivity edit) {
        edit.findViewById(R.id.iv_quzao).performClick();
        VerticalSeekBar bar = edit.findViewById(R.id.vsb_quzao);
        await(() -> bar.getHeight() > 0);
        // The drag starts at 80% of the height and ends at the top, which on this vertical bar is
        // the maximum, 20.
        drag(bar, bar.getWidth() / 2f, bar.getHeight() * 0.8f, bar.getWidth() / 2f, 0);
        assertEquals(20, bar.getProgress());
        edit.findViewById(R.id.iv_quzao_next).performClick();
    }

    /** Dark pixels between columns x1 and x2. */
    static int black(Bitmap b, int x1, int x2) {
        // Counts pixels with red below 128 in columns x1 up to but not including x2, over the full
        // height; x2 must not exceed the width.
        int n = 0;
        for (int x = x1; x < x2; x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                if (Color.red(b.getPixel(x, y)) < 128) n++;
            }
        }
        return n;
    }

    @Test
    public void pipelineRules() throws Exception {
        // rotation turns the picture clockwise; scaling keeps the aspect
        Bitmap q = question();
        // A red top-left pixel shows the turn direction. After 90 degrees the 400x300 picture is
        // 300x400 and the pixel sits at the top-right, (299, 0), so the turn is clockwise.
        q.setPixel(0, 0, Color.RED);
        Bitmap turned = Util.rotateToDegrees(q, 90);
        assertEquals(Arrays.asList(300, 400, Color.RED), Arrays.asList(turned.getWidth(), turned.getHeight(), turned.getPixel(299, 0)));
        Bitmap scaled = Util.scaleBitmap(q, Container.getInstance().getImageWidth());
        // The 4:3 aspect is checked as width*3 == height*4, which needs no division.
        assertEquals(scaled.getWidth() * 3, scaled.getHeight() * 4);
        // the crop screen's rotate button crops the turned picture
        Container.getInstance().setMode(0);
        Container.getInstance().setBitmap(question());
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class).setup().get();
        crop.findViewById(R.id.iv_rotate).performClick();
        // The looper is idled so the rotation is applied before the crop is uploaded.
        shadowOf(Looper.getMainLooper()).idle();
        offline(() -> crop.findViewById(R.id.iv_next).performClick());
        crop.findViewById(R.id.iv_next).performClick();
        EditImageActivity edit = next(crop, EditImageActivity.class);
        Bitmap cut = fetch(edit.getIntent().getStringExtra("cut_img"));
        // A 400x300 picture turned a quarter turn must come back taller than wide.
        assertTrue(cut.getHeight() > cut.getWidth());
        // denoise level 0 sends the picture as it is, and a failed upload can be tried again
        edit.findViewById(R.id.iv_quzao).performClick();
        ((VerticalSeekBar) edit.findViewById(R.id.vsb_quzao)).setProgress(0);
        // Level 0 is set directly on the bar rather than dragged.
        edit.findViewById(R.id.iv_quzao_next).performClick();
        offline(() -> edit.findViewById(R.id.iv_next).performClick());
        edit.findViewById(R.id.iv_next).performClick();
        next(edit, UpLoadActivity.class);
        // with no picture to crop the crop screen just closes
        Container.getInstance().setBitmap(null);
        // With no bitmap in the Container, the crop screen finishes during setup.
        assertTrue(Robolectric.buildActivity(CropImageActivity.class).setup().get().isFinishing());

        // a higher level cleans more specks off; the result is black and white at the picture's size
        OpenCVLoader.initDebug();
        Bitmap low = Util.threshWithBf(scaled, 2), high = Util.threshWithBf(scaled, 20);
        assertEquals(scaled.getHeight(), high.getHeight());
        assertTrue(black(low, 0, 800) > black(high, 0, 800));

        // the eraser: undo takes back the last stroke; clear takes back all; save gives the picture at its own size
        Bitmap dark = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        dark.eraseColor(Color.BLACK);
        List<Bitmap> saved = new ArrayList<>();
        GraffitiView g = new GraffitiView(crop, dark, new GraffitiListener() {
            public void onSaved(Bitmap bitmap, Bitmap eraser) { saved.add(bitmap); }
            public void onError(int i, String msg) { }
            public void onReady() { }
            public void onCreateSelectableItem(GraffitiView.Pen pen, float x, float y) { }
            public void onSelectedItem(GraffitiSelectableItem item, boolean selected) { }
        });
        crop.setContentView(g);
        await(() -> g.getWidth() > 0);
        // toX maps a screen x to a picture x, so toX(1) - toX(0) is picture pixels per screen
        // pixel and f is its inverse. x0 and y0 are where picture (0, 0) sits on screen, so x0 +
        // 130*f is picture column 130.
        float f = 1 / (g.toX(1) - g.toX(0)), x0 = -g.toX(0) * f, y0 = -g.toY(0) * f; // picture to screen
        g.setShape(GraffitiView.Shape.FILL_RECT);
        // The rectangle starts 10 screen pixels outside the picture and ends at picture (130,
        // 310), past the bottom edge, so the erased columns cover the full height.
        drag(g, x0 - 10, y0 - 10, x0 + 130 * f, y0 + 310 * f);
        g.setShape(GraffitiView.Shape.HAND_WRITE);
        g.setPaintSize(30);
        // This 30-wide stroke at column 300 is undone before the first save, so it must leave no
        // mark.
        drag(g, x0 + 300 * f, y0, x0 + 300 * f, y0 + 300 * f);
        g.undo();
        g.save();
        g.clear();
        g.save();
        assertEquals(Arrays.asList(400, 300, 400, 300), Arrays.asList(saved.get(0).getWidth(), saved.get(0).getHeight(),
                saved.get(1).getWidth(), saved.get(1).getHeight()));
        // In the first save, columns 0 to 127 hold no black pixel and columns 136 to 399 are all
        // black (264*300 = 79200); columns 128 to 135 are skipped because of the rectangle's edge.
        // After clear, the second save is black in all 400*300 pixels.
        assertEquals(Arrays.asList(0, 264 * 300, 400 * 300),
                Arrays.asList(black(saved.get(0), 0, 128), black(saved.get(0), 136, 400), black(saved.get(1), 0, 400)));
    }

    @Test
    public void searchByPhoto() throws Exception {
        // q3.png comes from the test resources and is a question the search matches. The answer
        // text and the question image both arrive asynchronously, hence the two waits.
        camera(read(getClass().getResourceAsStream("/bank/q3.png")));
        CropImageActivity crop = homeToCrop(R.id.photo_search);
        crop.findViewById(R.id.iv_next).performClick();
        SearchActivity search = next(crop, SearchActivity.class);
        TextView answer = search.findViewById(R.id.jieda);
        await(() -> answer.getText().length() > 0);
        assertEquals("2/4 = 1/2", answer.getText().toString());
        ImageView questionImg = search.findViewById(R.id.question_img);
        await(() -> questionImg.getDrawable() != null);

        // The drawn question matches nothing, so the no-result text shows and the question image
        // is hidden.
        camera(png(question()));
        crop = homeToCrop(R.id.photo_search);
        crop.findViewById(R.id.iv_next).performClick();
        search = next(crop, SearchActivity.class);
        TextView question = search.findViewById(R.id.timu);
        await(() -> question.getText().length() > 0);
        assertEquals("暂无搜索结果", question.getText().toString());
        assertEquals(View.GONE, search.findViewById(R.id.question_img).getVisibility());
    }
}
