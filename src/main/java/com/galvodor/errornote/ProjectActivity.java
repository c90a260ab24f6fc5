/*
 * Shows the error-note folders for one subject, lets the user create a new folder, and opens the
 * list of all errors for the subject. onCreate reads the login cookie and user JSON (for gradeId)
 * from the "login" preferences, and the subjectId from the intent. Network calls run on worker
 * threads: loadFolder builds Notes objects and hands them to the main-thread handler (message 2),
 * which swaps them into the adapter's list. addProject posts the new title, and on success sends
 * message 3, which reloads the folders. Folders are also reloaded when ErrorListActivity returns
 * result 1.
 */
package com.galvodor.errornote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvodor.errornote.adapter.NotesAdapter;
import com.galvodor.errornote.entity.Notes;
import com.galvodor.errornote.util.AesEncryptUtil;
import com.galvodor.errornote.util.HttpUtil;
import com.galvodor.errornote.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class ProjectActivity extends Activity{
    RelativeLayout mask,all_exercise;
    ImageView newPro;
    String cookie;
    RelativeLayout inputName;
    TextView cancel,confirm,subject_title_book,error_count;
    EditText edit_title,reset_name;
    /**
     * Holds the last "data" array returned by getSubjectFolder; loadFolder reassigns it from its
     * worker thread on each successful load.
     */
    JSONArray jsonArray = new JSONArray();
    JSONObject user = new JSONObject();
    private  SharedPreferences sp;
    private int gradeId;
    String subjectId;
    /**
     * Total error count for the subject, read from "error_count". It is written on the worker
     * thread before message 2 is sent, so the handler and the all-errors click see the fresh
     * value.
     */
    private int count = 0;
    ListView listView;
    NotesAdapter adapter;
    /**
     * Backing list shared with the adapter; it is only changed in handler case 2, which runs on
     * the main thread.
     */
    private List<Notes> list = new ArrayList<>();
    TextView rename;
    TextView delete;
    int flag = 1;
    int index = -1;
    LinearLayout ivDelete;
    String title;
    /**
     * Created without a Looper argument, so it is bound to the thread that builds the activity
     * (the main thread). Worker threads send 2 with a new folder list, 3 after a folder is
     * created, and 1 for a plain refresh.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case 1:
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    error_count.setText(count+"道");
                    // Clearing before addAll replaces the list instead of appending, so repeated
                    // loads do not duplicate folders.
                    list.clear();
                    list.addAll((List<Notes>) msg.obj);
                    adapter.notifyDataSetChanged();
                    break;
                case 3:
                    // Reloads from the server instead of inserting locally, so the new folder gets
                    // its server id and error count; then empties the title box for the next
                    // entry.
                    loadFolder();
                    edit_title.setText("");
                    Toast.makeText(ProjectActivity.this,"新建错题本成功！",Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project);
        MyUtil.setStatusBarColor(ProjectActivity.this,R.color.bar_color);

        reset_name = findViewById(R.id.reset_name);

        sp = getSharedPreferences("login", MODE_PRIVATE);
        String userInfo = sp.getString("user", "");
        cookie = sp.getString("cookie", "");
        user = JSON.parseObject(userInfo);
        // The stored user JSON must contain "gradeId"; its Integer is unboxed into the int field
        // and later sent with every request.
        gradeId = user.getInteger("gradeId");

        subjectId = getIntent().getStringExtra("subjectId");

        //新建文件夹输入框
        edit_title = findViewById(R.id.edit_title);
        // Starting the load before the adapter is assigned still works: the result is delivered
        // through the main-thread handler, which cannot run until onCreate returns, and by then
        // adapter and error_count are set.
        loadFolder();
        mask = findViewById(R.id.mask);
        error_count = findViewById(R.id.error_count);
        confirm = findViewById(R.id.confirm);
        cancel = findViewById(R.id.cancel);
        inputName = findViewById(R.id.input_name);
        newPro = findViewById(R.id.new_pro);
        adapter = new NotesAdapter(ProjectActivity.this,R.layout.notes,list);
        listView = findViewById(R.id.list_view);
        TextView cancel2 = findViewById(R.id.cancel2);
        TextView confirm2 = findViewById(R.id.confirm2);

        all_exercise  = findViewById(R.id.all_exercise);

        //  所有错题点击事件
        all_exercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProjectActivity.this,ErrorListActivity.class);
                // The whole-subject entry passes folderId "0" and the current total as a string.
                // Request code 1 lets onActivityResult reload the folders when this screen returns
                // result 1.
                intent.putExtra("folderId", "0");
                intent.putExtra("count",""+count); //  题目数量
                intent.putExtra("subjectId",subjectId);
                startActivityForResult(intent,1);
            }
        });
        //  学科标题
        subject_title_book = findViewById(R.id.subject_title_book);
        setSubjectTitleBook(subjectId);

        //  返回按钮
        ImageView return_icon = findViewById(R.id.img_return);
        return_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProjectActivity.this, MenuActivity.class);
                intent.putExtra("menu_flag","1");
                // Result 1 with menu_flag "1" is the same result that onKeyUp sends for the back
                // key.
                setResult(1,intent);
                finish();
            }
        });
        listView.setAdapter(adapter);

        //新建文件夹按钮点击事件
        newPro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mask layer holds the new-folder input; a tap on the mask itself hides it
                // again.
                mask.setVisibility(View.VISIBLE);
            }
        });

        //  蒙层 -> 消失
        mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mask.setVisibility(View.GONE);

            }
        });
        //  取消按钮点击事件
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide_keyboard_from(ProjectActivity.this,v);
                mask.setVisibility(View.GONE);

            }
        });
        //  确定按钮点击事件
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // addProject reads the title on its worker thread. The dialog closes at once,
                // without waiting for the server reply.
                addProject(v);
                Log.d("list",""+list.size());

                mask.setVisibility(View.GONE);
            }
        });
        //  输入框点击 -> 不处理
        inputName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                }
        });

    }
    //  添加  文件夹功能
    public void addProject(final View view){
        // Sends the encrypted subject id, grade id and title. A reply with code "200" sends
        // message 3. A missing or unparsable reply counts as "100" and shows a failure toast. Any
        // other code does nothing.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("subject_id", AesEncryptUtil.Encrypt(subjectId)));
                params.add(new BasicNameValuePair("grade_id", AesEncryptUtil.Encrypt(Integer.toString(gradeId))));
                params.add(new BasicNameValuePair("title", AesEncryptUtil.Encrypt(edit_title.getText().toString())));
                String result = HttpUtil.Post("https://api.example/index/newFolder",params,cookie);
                JSONObject object = JSON.parseObject(result);
                String code = object == null ? "100" : object.getString("code");//没有回复按失败处理

                Message message = new Message();
                if ("200".equals(code)){
                    message.what = 3;
                    handler.sendMessage(message);
                }
                if ("100".equals(code)){
                    // Toast.makeText needs a Looper on the calling thread, so this worker thread
                    // prepares one before showing the toast and then enters Looper.loop().
                    Looper.prepare();
                    Toast.makeText(ProjectActivity.this,"新建文件夹失败！",Toast.LENGTH_SHORT).show();
                    MyUtil.quitAfterToast();
                    Looper.loop();
                }
            }
        });
        thread.start();
        // Runs on the calling (main) thread right after the request starts, using the clicked
        // view's window token.
        hide_keyboard_from(ProjectActivity.this,view);
    }
    //  加载文件夹
    public void loadFolder(){
        // Posts the encrypted subject and grade ids to getSubjectFolder. On code "200" it sets
        // count, builds one Notes per entry in "data", and sends message 2. A null reply counts as
        // "100" and shows a toast.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("subject_id", AesEncryptUtil.Encrypt(subjectId)));
                params.add(new BasicNameValuePair("grade_id",AesEncryptUtil.Encrypt(Integer.toString(gradeId))));
                String result = HttpUtil.Post("https://api.example/index/getSubjectFolder",params,cookie);
                JSONObject object = JSON.parseObject(result);
                String code = object == null ? "100" : object.getString("code");//没有回复按失败处理
                if ("200".equals(code)) {
                    List<Notes> list = new ArrayList<>();//子线程里装好，到主线程再换进列表
                    jsonArray = object.getJSONArray("data");
                    System.out.println("data ====== " + jsonArray.toString());
                    // count is assigned before the message is sent, so case 2 displays the count
                    // that matches this list.
                    count = object.getIntValue("error_count");
                    for(int i = 0;i < jsonArray.size();i++){
                        JSONObject json = jsonArray.getJSONObject(i);

                        // Example: {"id":5,"title":"T","error_num":3} becomes Notes(5, "T",
                        // pro_new, 3, subjectId). fastjson's getIntValue gives 0 for a missing
                        // key.
                        Notes notes = new Notes(json.getIntValue("id"), json.getString("title"), R.drawable.pro_new,json.getIntValue("error_num"),subjectId);
                        notes.setFlag(true);
                        list.add(notes);
                    }
                    handler.obtainMessage(2, list).sendToTarget();
                }
                if ("100".equals(code)){
                    Looper.prepare();
                    Toast.makeText(ProjectActivity.this,"获取错题本失败，稍后再试！",Toast.LENGTH_SHORT).show();
                    MyUtil.quitAfterToast();
                    Looper.loop();
                }
            }
        }); thread.start();
    }
    //  设置学科标题
    public void setSubjectTitleBook(String subject_id){
        // Ids "1" to "9" each map to one subject title. Any other id, including null, leaves the
        // title text as the layout set it.
        if("1".equals(subject_id)){
            subject_title_book.setText("语文错题本");
        }else if("2".equals(subject_id)){
            subject_title_book.setText("数学错题本");
        }else if("3".equals(subject_id)){
            subject_title_book.setText("英语错题本");
        }else if("4".equals(subject_id)){
            subject_title_book.setText("物理错题本");
        }else if("5".equals(subject_id)){
            subject_title_book.setText("化学错题本");
        }else if("6".equals(subject_id)){
            subject_title_book.setText("地理错题本");
        }else if("7".equals(subject_id)){
            subject_title_book.setText("历史错题本");
        }else if("8".equals(subject_id)){
            subject_title_book.setText("生物错题本");
        }else if("9".equals(subject_id)){
            subject_title_book.setText("政治错题本");
        }
    }
    //  隐藏软键盘
    public void hide_keyboard_from(Context context, View view){
        InputMethodManager imm=(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS lets the input method service skip hiding when the keyboard was
        // explicitly forced open.
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1 returning result 1 triggers a reload; any other result keeps the current
        // list.
        if (requestCode == 1 && resultCode == 1){
            loadFolder();
        }
    }
    //  按键功能处理
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key sets the same result as the return icon and finishes. The method returns
        // false for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //  跳转至主界面
            Intent intent = new Intent(ProjectActivity.this, MenuActivity.class);
            intent.putExtra("menu_flag","1");
            setResult(1,intent);
            finish();
        }
        return false;
    }
}
