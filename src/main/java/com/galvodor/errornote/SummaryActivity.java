package com.galvodor.errornote;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvodor.errornote.util.AesEncryptUtil;
import com.galvodor.errornote.util.HttpUtil;
import com.galvodor.errornote.util.MyUtil;
import com.galvodor.errornote.view.MyImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class SummaryActivity extends Activity {

    private LinearLayout list_book;
    private RelativeLayout img_return;
    private File localFile;
    private TextView btn_share;
    private Button btn_word;
    String print_id = "";
    String from;
    /**
     * Entries of the sheet from getPrintDetail. The first entry also carries the QR code URL and
     * the creation time.
     */
    JSONArray array = new JSONArray();
    JSONObject user = new JSONObject();
    /**
     * Download URL of the generated document, set by getDocUrl before message 4 is posted.
     */
    String url = "";
    String fileName = "/storage/emulated/0/UZMap/";
    /**
     * Saved document, set on the download thread before message 3 is posted and read by the
     * handler to fill docUrl.
     */
    File downloadfile;
    SharedPreferences sp;
    String cookie;
    MyImageView qr_code;
    /**
     * These are filled only when from is "1".
     */
    String folderId, subjectId, count;
    TextView create_time;
    /**
     * The overlay is shown when a document request starts and hidden by message 3 on success or
     * message 2 on failure.
     */
    RelativeLayout loading;

    /**
     * The handler is created during field initialization on the main thread, so handleMessage runs
     * on the main looper and may touch views.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1){
                loadData();
            }else if (msg.what == 2){
                loading.setVisibility(View.GONE);
                Toast.makeText(SummaryActivity.this, "网络错误，请稍后再试", Toast.LENGTH_SHORT).show();
            }else if (msg.what == 3){
                loading.setVisibility(View.GONE);
                Intent intent = new Intent(SummaryActivity.this, ShareActivity.class);
                intent.putExtra("type", "2");
                intent.putExtra("shareType", "2");
                // ShareActivity receives the local file path as docUrl, with type and shareType
                // both set to "2".
                intent.putExtra("docUrl", downloadfile.toString());
                startActivity(intent);
            }else if (msg.what == 4){
                toDownLoad();
            }
        }
    };

    /**
     * Takes the local name from the URL's last path segment, so a URL ending in /files/sheet.docx
     * saves as sheet.docx in the external storage root. The copy runs on a new thread, which posts
     * 3 with the file or 2 on failure.
     */
    private void toDownLoad(){
        int start = url.lastIndexOf("/")+1;
        String filePath = url.substring(start);
        fileName = fileName + getFileName(filePath);
        // filePath has already been cut after its last slash, so getFileName finds no slash here
        // and returns it unchanged.
        localFile = new File(Environment.getExternalStorageDirectory(), getFileName(filePath));
        new Thread(){
            public void run() {
                downloadfile = downLoadWord(url, localFile.toString());
                Message msg = Message.obtain();
                if (downloadfile != null) {
                    msg.obj = downloadfile;
                    msg.what = 3;
                } else {
                    msg.what = 2;
                }
                handler.sendMessage(msg);
            };
        }.start();

    }
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary);
        MyUtil.setStatusBarColor(this, R.color.bar_color);
        Bundle bundle = getIntent().getExtras();
        // The caller must pass print_id; it is read as a CharSequence and turned into a String.
        print_id = bundle.getCharSequence("print_id").toString();
        from = bundle.getString("from");
        if ("1".equals(from)){
            folderId = bundle.getString("folder_id");
            subjectId = bundle.getString("subject_id");
            count = bundle.getString("count");
            System.out.println("打印接收 folderId == " + folderId + ",subjectId == " + subjectId);
        }

        // user supplies the name sent with the document request, and cookie is sent with every
        // request.
        sp = getSharedPreferences("login", Context.MODE_PRIVATE);
        user = JSON.parseObject(sp.getString("user", ""));
        cookie = sp.getString("cookie", "");

        create_time = findViewById(R.id.create_time);
        qr_code = findViewById(R.id.qr_code);
        list_book = findViewById(R.id.list_book);
        loading = findViewById(R.id.loading);
        // The views that loadData uses are looked up before the fetch starts.
        getPrintDetail();

        btn_share = findViewById(R.id.btn_share);
        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Both buttons show the overlay and start the same document chain; message 2
                    // or 3 hides the overlay again.
                    loading.setVisibility(View.VISIBLE);
                    createWord();
            }
        });

        btn_word = findViewById(R.id.btn_word);
        btn_word.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    loading.setVisibility(View.VISIBLE);
                    createWord();
            }
        });

        img_return = findViewById(R.id.img_return);
        img_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                onBackPressed();
            }
        });
    }

    /**
     * createWord only delegates to getDocUrl; the download follows once message 4 arrives.
     */
    private void createWord(){
        getDocUrl();
    }

    /**
     * Asks the server to build a Word file for print_id and the user's name. On code 200 it stores
     * the returned url and posts 4; otherwise it posts 2.
     */
    private void getDocUrl(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                BasicNameValuePair pair1 = null;
                BasicNameValuePair pair2 = null;
                try {
                    pair1 = new BasicNameValuePair("print_id", AesEncryptUtil.Encrypt(print_id));
                    pair2 = new BasicNameValuePair("user_name", AesEncryptUtil.Encrypt(user.getString("name")));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                params.add(pair1);
                params.add(pair2);

                String result = HttpUtil.Post("https://api.example/index/createWordFile", params, cookie);
                System.out.println("返回结果 === " + result);
                JSONObject object = JSON.parseObject(result);
                Message msg = new Message();
                // The null check covers a parse that yields no object. Only a response with code
                // "200" goes on to the download.
                if (object != null && "200".equals(object.getString("code"))){
                    url = object.getString("url");
                    msg.what = 4;
                    handler.sendMessage(msg);
                }else {
                    msg.what = 2;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    private static File downLoadWord(String url, String localPath){

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Only connecting is capped at 5 seconds; no read timeout is set.
            conn.setConnectTimeout(5000);
            if (conn.getResponseCode() == 200){
                int len = -1;
                conn.getContentLength();
                File file = new File(localPath);
                // createNewFile does nothing if the file already exists, and FileOutputStream then
                // truncates it, so an earlier download with the same name is overwritten.
                file.createNewFile();
                // try-with-resources closes both streams even when the copy throws.
                try (InputStream is = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(file)) {
                    byte[] buffer = new byte[1024];
                    // Copies in 1 KB chunks until read returns -1. Writing only len bytes keeps
                    // leftover buffer bytes from a shorter last read out of the file.
                    while ((len = is.read(buffer)) != -1){
                        fos.write(buffer, 0, len);
                    }

                    fos.flush();
                }
                return file;
            }else{
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the text after the last slash. If there is no slash, lastIndexOf gives -1 and
     * substring starts at 0, so the whole string comes back; a/b/c.docx gives c.docx.
     */
    public static String getFileName(String pathandname){
        int start=pathandname.lastIndexOf("/");
        return pathandname.substring(start+1);
    }

    /**
     * Fetches the entries for print_id. On code 200 it stores the data array and posts 1;
     * otherwise it posts 2.
     */
    private void getPrintDetail(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                BasicNameValuePair pair1 = null;
                try {
                    pair1 = new BasicNameValuePair("print_id", AesEncryptUtil.Encrypt(print_id));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                params.add(pair1);

                String result = HttpUtil.Post("https://api.example/index/getPrintDetail", params, cookie);
                System.out.println("返回结果 === " + result);
                JSONObject object = JSON.parseObject(result);
                Message msg = new Message();
                if (object != null && "200".equals(object.getString("code"))){
                    array = object.getJSONArray("data");
                    msg.what = 1;
                    handler.sendMessage(msg);
                }else {
                    msg.what = 2;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Expects array to hold at least one entry, because the header reads qrUrl and createTime from
     * entry 0. Each entry inflates one print_item row, which is appended to list_book.
     */
    private void loadData(){
        String qrUrl = array.getJSONObject(0).getString("qrUrl");
        String createTime = array.getJSONObject(0).getString("createTime");
        qr_code.setImageURL(qrUrl);
        create_time.setText("错题复习卷（" + createTime + "）");

        for(int i=0; i<array.size(); i++) {
            View view = View.inflate(this, R.layout.print_item, null);
            // This local label hides the print_id field and shows the item's number.
            TextView print_id = view.findViewById(R.id.print_id);
            JSONObject object = array.getJSONObject(i);
            // An empty or missing denoiseImg shows the nothing placeholder and leaves both images
            // unset.
            if ("".equals(object.getString("denoiseImg")) || object.getString("denoiseImg") == null){
                LinearLayout nothing = view.findViewById(R.id.nothing);
                nothing.setVisibility(View.VISIBLE);
            }else{
                MyImageView image = view.findViewById(R.id.image);
                MyImageView image2 = view.findViewById(R.id.image2);
                image.setImageURL(object.getString("denoiseImg"));
                // The second image is shown only when supplementImg is present and not empty.
                if ("".equals(object.getString("supplementImg")) || object.getString("supplementImg") == null){
                    image2.setVisibility(View.GONE);
                }else{
                    image2.setVisibility(View.VISIBLE);
                    image2.setImageURL(object.getString("supplementImg"));
                }
            }
            // Numbers start at 1, so the entry at index 0 is labelled "1.".
            int index = i +1;
            print_id.setText(index + ".");
            // Rows are only appended, so calling loadData again would add new rows after the
            // existing ones.
            list_book.addView(view);
        }
    }
}
