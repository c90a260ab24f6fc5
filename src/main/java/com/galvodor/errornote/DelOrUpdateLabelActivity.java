/*
 * Screen for renaming or deleting one label, identified by the id extra, with its current name
 * filled in from the name extra. Save and delete each start a worker thread that sends encrypted
 * fields to the same update endpoint, using type 1 for a rename and type 2 for a delete. On code
 * 200 the worker messages the handler, which returns result 9 to the caller with the type and, for
 * a rename, the new name, and then finishes; toasts report the outcome from the worker thread.
 */
package com.galvodor.errornote;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galvodor.errornote.util.AesEncryptUtil;
import com.galvodor.errornote.util.HttpUtil;
import com.galvodor.errornote.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class DelOrUpdateLabelActivity extends Activity{
	LinearLayout returnImg,delImg;
	EditText labelName;
	Button save;
	String cookie,errorId;
	SharedPreferences sp;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compile);
		sp = getSharedPreferences("login",MODE_PRIVATE);
		// The saved login cookie, or an empty string if none is stored, goes with both requests.
		cookie = sp.getString("cookie","");
		setContentView(R.layout.activity_compile);
		returnImg = findViewById(R.id.return_img);
		delImg = findViewById(R.id.del_img);
		labelName = findViewById(R.id.label_name);
		save = findViewById(R.id.save);
		
		MyUtil.setStatusBarColor(DelOrUpdateLabelActivity.this, R.color.bar_color);
		
		// getExtras() is dereferenced directly, so this activity must be started with extras
		// present.
		errorId = getIntent().getExtras().getString("error_id");
		
		String name = getIntent().getStringExtra("name");
		labelName.setText(name);
		// Places the cursor after the last character of the filled-in name.
		labelName.setSelection(labelName.getText().toString().length());
		
		returnImg.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
			
		});
		
		//保存
		save.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				new Thread(new Runnable(){

					@Override
					public void run() {
						String labelId = getIntent().getStringExtra("id");
						List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
						// Each field is encrypted separately; type 1 tells the endpoint to rename
						// the label to the edited text.
						nameValuePairs.add(new BasicNameValuePair("id",AesEncryptUtil.Encrypt(labelId)));
						nameValuePairs.add(new BasicNameValuePair("type",AesEncryptUtil.Encrypt("1")));
						nameValuePairs.add(new BasicNameValuePair("name",AesEncryptUtil.Encrypt(labelName.getText().toString())));
						String st = HttpUtil.Post("https://app-server.example/index/updateLabelName", nameValuePairs, cookie);
						JSONObject obj = JSON.parseObject(st);
						String result = obj == null ? "100" : obj.getString("code");//没有回复按失败处理
						Message msg = new Message();
						// Only code 200 counts as success; the message makes the handler close the
						// screen while this thread shows the toast.
						if ("200".equals(result)){
							msg.what = 1;
							handler.sendMessage(msg);
							// Looper.prepare and loop give this worker thread a message loop,
							// which a Toast needs when it is shown off the main thread.
							Looper.prepare();
							Toast.makeText(DelOrUpdateLabelActivity.this, "\u4fee\u6539\u6210\u529f", Toast.LENGTH_SHORT).show();
							MyUtil.quitAfterToast();
							Looper.loop();
						}else{
							Looper.prepare();
							Toast.makeText(DelOrUpdateLabelActivity.this, "\u4fee\u6539\u5931\u8d25", Toast.LENGTH_SHORT).show();
							MyUtil.quitAfterToast();
							Looper.loop();
						}
					}
					
				}).start();
			}
		});
		
		//删除
		delImg.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				new Thread(new Runnable(){

					@Override
					public void run() {
						String labelId = getIntent().getStringExtra("id");
						List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
						nameValuePairs.add(new BasicNameValuePair("id",AesEncryptUtil.Encrypt(labelId)));
						// Type 2 on the same endpoint requests deletion, so no name is sent.
						nameValuePairs.add(new BasicNameValuePair("type",AesEncryptUtil.Encrypt("2")));
						String st = HttpUtil.Post("https://app-server.example/index/updateLabelName", nameValuePairs, cookie);
						JSONObject obj = JSON.parseObject(st);
						String result = obj == null ? "100" : obj.getString("code");//没有回复按失败处理
						Message msg = new Message();
						if ("200".equals(result)){
							msg.what = 2;
							handler.sendMessage(msg);
							Looper.prepare();
							Toast.makeText(DelOrUpdateLabelActivity.this, "\u5220\u9664\u6210\u529f", Toast.LENGTH_SHORT).show();
							MyUtil.quitAfterToast();
							Looper.loop();
						}
						// A failure toast appears only for code 100, which includes the case of no
						// parseable reply; any other code besides 200 shows nothing.
						if ("100".equals(result)){
							Looper.prepare();
							Toast.makeText(DelOrUpdateLabelActivity.this, "\u5220\u9664\u5931\u8d25", Toast.LENGTH_SHORT).show();
							MyUtil.quitAfterToast();
							Looper.loop();
						}
					}
					
				}).start();
			}
		});
		
	}
	
	/**
	 * Built on the main thread together with the activity, so setResult and finish run on the UI
	 * thread. Both cases return result code 9; the caller reads type to tell a rename, which also
	 * carries the new name under lebal, from a delete.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				Intent intent1 = new Intent(DelOrUpdateLabelActivity.this,ErrorDetailActivity2.class);
				intent1.putExtra("type", "1");
				intent1.putExtra("lebal", labelName.getText().toString());
				setResult(9,intent1);
				DelOrUpdateLabelActivity.this.finish();
				break;
			case 2:
				Intent intent2 = new Intent(DelOrUpdateLabelActivity.this,ErrorDetailActivity2.class);
				intent2.putExtra("type", "2");
				setResult(9,intent2);
				DelOrUpdateLabelActivity.this.finish();
				break;
			}
		}
		
	};
	
}
