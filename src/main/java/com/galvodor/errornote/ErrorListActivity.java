/*
 * Shows the error notes of one folder, or of every folder when the folder id is "0", and lets the
 * user print, move or delete them. Each network call runs on a new thread, posts AES-encrypted
 * form fields with the saved login cookie, and stores the parsed reply in a field before sending a
 * numbered message to the handler. The handler then runs on the main thread and updates views and
 * adapters. Print mode, the move panel and the delete overlay are toggled by showing and hiding
 * views, and share the selected position and the target folder id through fields.
 */
package com.galvodor.errornote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvodor.errornote.adapter.ErrorListAdapter;
import com.galvodor.errornote.adapter.FolderAdapter;
import com.galvodor.errornote.entity.ErrorList;
import com.galvodor.errornote.entity.Folder;
import com.galvodor.errornote.util.AesEncryptUtil;
import com.galvodor.errornote.util.HttpUtil;
import com.galvodor.errornote.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class ErrorListActivity extends Activity {
	/**
	 * Cached user record, parsed in onCreate; its gradeId is sent with the folder and note list
	 * requests.
	 */
	JSONObject user = new JSONObject();
	ImageView back, errorImg, removeSure,ivCheck;
	RelativeLayout img_return2;
	RelativeLayout concelPrint, countPrint, selectAll;
	TextView remove, concel,del,confirm;
	LinearLayout view_yes,sc;
	RelativeLayout view_no, mask,mask_del, input_add, sureDelete;
	TextView subject, count;
	RelativeLayout toIndex,print,caozuo,operate;
	LinearLayout removeto;
	ScrollView noteNames;
	ListView errorList,folder_listview;
	FolderAdapter folderAdapter;
	String from;
	/**
	 * Backing list for the note adapter; it is cleared and refilled in place so the adapter keeps
	 * seeing the same instance.
	 */
	private List<ErrorList> list = new ArrayList<ErrorList>();
	/**
	 * Backing list for the folder adapter in the move panel, rebuilt from folderArray.
	 */
	private List<Folder> list2 = new ArrayList<>();
	ErrorListAdapter adapter;
	SharedPreferences sp;
	String cookie;
	String folderId,subjectId;
	/**
	 * Raw note records from the last list request; index points into it when a move or delete
	 * request is built.
	 */
	JSONArray array = new JSONArray();
	JSONArray folderArray = new JSONArray();
	/**
	 * Row position taken from the adapter when its popup's move or delete action is tapped; -1
	 * until then.
	 */
	int index = -1;
	/**
	 * Print record id from the server, written before message 4 so the handler can pass it on.
	 */
	int printId = 0;
	/**
	 * target_id stays -1 until a folder is picked in the move panel, and the move button checks
	 * that value; total is the note count passed in the intent and is shown as the header count in
	 * the all-folders view.
	 */
	int flag = 0 , before = 0, total = 0, target_id = -1;
	/**
	 * True while the checkboxes are shown; row taps only toggle selection in this mode.
	 */
	boolean isPrint = false;
	/**
	 * Reply payload of getFolderAndCount, read by the handler for message 6.
	 */
	JSONObject data = new JSONObject();
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notelist);
		sp = getSharedPreferences("login", MODE_PRIVATE);
		cookie = sp.getString("cookie", "");
		back = findViewById(R.id.img_return);
		MyUtil.setStatusBarColor(this, R.color.bar_color);

		user =JSON.parseObject(MyUtil.getCache(ErrorListActivity.this , "user"));

		Bundle bundle = this.getIntent().getExtras();
		folderId = bundle.getString("folderId");
		subjectId = bundle.getString("subjectId");
		System.out.println("进来 folderId == "+folderId+",subjectId == "+subjectId);

		// A "from" of "3" changes the back icon and sends the home and back actions to
		// MenuActivity instead of returning a result.
		if ("3".equals(bundle.getString("from"))) {
			back.setImageDrawable(getResources().getDrawable(R.drawable.index));
			from = "3";
		}
		// The empty check comes first, so a null count reaches the null check and is skipped; a
		// count that is not numeric would make Integer.valueOf throw.
		if (!"".equals(bundle.getString("count")) && bundle.getString("count") != null) {
			total = Integer.valueOf(bundle.getString("count"));
		}

		img_return2 = findViewById(R.id.no_back);
		view_yes = findViewById(R.id.view_yes);
		view_no = findViewById(R.id.view_no);
		folder_listview  = findViewById(R.id.folder_listview);
		input_add = findViewById(R.id.input_add);
		subject = findViewById(R.id.subject);
		count = findViewById(R.id.count);
		print = findViewById(R.id.print);

		countPrint = findViewById(R.id.count_print);
		selectAll = findViewById(R.id.select_all);
		concelPrint = findViewById(R.id.concel_print);
		toIndex = findViewById(R.id.to_index);

		mask = findViewById(R.id.mask);
		removeSure = findViewById(R.id.remove_sure);
		removeto = findViewById(R.id.list_removeto);
		concel = findViewById(R.id.list_concel);
		confirm = findViewById(R.id.list_confirm);

		sureDelete = findViewById(R.id.sure_delete);
		mask_del = findViewById(R.id.mask_del);


		errorList = findViewById(R.id.error_list);
		adapter = new ErrorListAdapter(ErrorListActivity.this, R.layout.error_list, list);
		folderAdapter = new FolderAdapter(ErrorListActivity.this,R.layout.folder,list2);
		// Both loads are asynchronous, so the adapters are attached to empty lists and are filled
		// when messages 3 and 1 arrive.
		getFolderList();
		getErrorList();
		errorList.setAdapter(adapter);
		folder_listview.setAdapter(folderAdapter);
		adapter.notifyDataSetChanged();
		folderAdapter.notifyDataSetChanged();
		mask_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mask_del.setVisibility(View.GONE);
			}
		});
		sureDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {


			}
		});
		// Single selection: the tapped folder gets flag true and supplies target_id, and every
		// other folder is cleared.
		folder_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				for(int i = 0; i < list2.size(); i++){
					if(i == position){
						Folder item = list2.get(i);
						target_id = item.getId();
						item.setFlag(true);
						list2.set(i,item);
					}else{
						Folder item = list2.get(i);
						item.setFlag(false);
						list2.set(i,item);
					}
				}
				folderAdapter.notifyDataSetChanged();
			}
		});

		img_return2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				ErrorListActivity.this.onBackPressed();
			}
		});
		// With from "3" the home button opens MenuActivity with menu_flag "0"; otherwise it
		// finishes with result code 1 for the caller.
		toIndex.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("3".equals(from)) {
					Intent intent = new Intent(ErrorListActivity.this, MenuActivity.class);
					intent.putExtra("menu_flag", "0");
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent(ErrorListActivity.this, ProjectActivity.class);
					setResult(1, intent);
					finish();
				}
			}
		});
		// Selection is stored as a drawable id, so an item counts as picked when getChecked equals
		// R.drawable.checked.
		print.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final List<ErrorList> list1 = new ArrayList();
				int count = 0;
				for(int i =0; i < list.size(); i++){
					if(list.get(i).getChecked() == R.drawable.checked){
						list1.add(list.get(i));
					}
				}
				if(list1.size() > 0){
					final String[] ids = {""};
					count = list1.size();
					// Joins the ids with commas and no trailing comma, for example ids 5, 7 and 9
					// give "5,7,9" and a single id 5 gives "5".
					for(int i = 0; i < list1.size(); i++){
						if(list1.size()!=1 && i != list1.size()-1){
							ids[0] += list1.get(i).getId() +",";
						}else{
							ids[0] += list1.get(i).getId();
						}
					}
					final String finalIds = ids[0];
					final int finalCount = count;
					new Thread(new Runnable() {
						@Override
						public void run() {
							List<BasicNameValuePair> pair = new ArrayList();
							BasicNameValuePair subject_id=null,count=null,ids=null;
							try {
								subject_id = new BasicNameValuePair("subject_id", AesEncryptUtil.Encrypt(subjectId));
								count = new BasicNameValuePair("count", AesEncryptUtil.Encrypt(finalCount+""));
								ids = new BasicNameValuePair("ids", AesEncryptUtil.Encrypt(finalIds));
							} catch (Exception e) {
								e.printStackTrace();
							}
							// If encryption threw, the trace is printed and that pair is still
							// null when it is added.
							pair.add(subject_id);
							pair.add(count);
							pair.add(ids);
							System.out.println("参数 ===== "+pair.toString());
							String result = HttpUtil.Post("https://server.example/index/addPringRecord",pair ,cookie);
							System.out.println("返回结果 === " + result);
							JSONObject data = JSON.parseObject(result);
							Message msg = new Message();
							// A missing reply or any code other than "200" becomes message 2, the
							// generic network error toast.
							if (data != null && "200".equals(data.getString("code"))) {
								printId = data.getInteger("print_id");
								msg.what=4;
								handler.sendMessage(msg);
							} else {
								msg.what=2;
								handler.sendMessage(msg);
							}
						}
					}).start();

				}else{
					Toast.makeText(ErrorListActivity.this , "打印内容为空" , Toast.LENGTH_LONG).show();
				}
			}
		});

		// Leaves print mode: visible rows hide their checkboxes at once, and setFlag and setIsshow
		// on the adapter cover rows drawn later.
		concelPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					isPrint = false;
					adapter.setFlag(0);
				for(int i = 0 ; i < errorList.getChildCount() ; i ++){
					View view = errorList.getChildAt(i);
					ivCheck = view.findViewById(R.id.iv_check);
					ivCheck.setVisibility(View.GONE);
				}
				countPrint.setVisibility(View.VISIBLE);
				toIndex.setVisibility(View.VISIBLE);
				selectAll.setVisibility(View.GONE);
				concelPrint.setVisibility(View.GONE);
				print.setVisibility(View.GONE);
				adapter.setIsshow(false);
				adapter.notifyDataSetChanged();
			}
		});

		// Marks every note as checked and refills list with the same objects, so the adapter
		// redraws every row with a tick.
		selectAll.setOnClickListener(new View.OnClickListener() {
			@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public void onClick(View v) {
				List<ErrorList> list1 = new ArrayList<ErrorList>();
				for(int i = 0; i < list.size(); i++){
					ErrorList item = list.get(i);
					item.setChecked(R.drawable.checked);
					list1.add(item);
				}
				list.clear();
				list.addAll(list1);
				adapter.notifyDataSetChanged();
			}
		});

		// Enters print mode, swapping the print-count and home buttons for print, select-all and
		// cancel, and showing the checkboxes.
		countPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isPrint = true;
				adapter.setFlag(1);
				print.setVisibility(View.VISIBLE);
				countPrint.setVisibility(View.GONE);
				toIndex.setVisibility(View.GONE);
				selectAll.setVisibility(View.VISIBLE);
				concelPrint.setVisibility(View.VISIBLE);

				for(int i = 0 ; i < errorList.getChildCount() ; i ++){
					View view = errorList.getChildAt(i);
					ivCheck = view.findViewById(R.id.iv_check);
					ivCheck.setVisibility(View.VISIBLE);
				}
				adapter.setIsshow(true);
				adapter.notifyDataSetChanged();
			}
		});
		// Tapping the dimmed mask closes the move panel without sending a request.
		mask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				before = 0;
				removeto.setVisibility(View.GONE);
				mask.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
			}
		});
		// Move request: type "1", the note id from array at index, the source folder and the
		// chosen target_id.
		removeSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(target_id == -1){
					Toast.makeText(ErrorListActivity.this , "请选择文件夹"+index , Toast.LENGTH_SHORT).show();
				}else{

					new Thread(new Runnable() {
						@Override
						public void run() {
							List<BasicNameValuePair> pair = new ArrayList();
							BasicNameValuePair id=null,target=null,type=null,folder=null;
							try {
								id = new BasicNameValuePair("id", AesEncryptUtil.Encrypt(array.getJSONObject(index).getInteger("id")+""));
								type=new BasicNameValuePair("type", AesEncryptUtil.Encrypt("1"));
								// In a real folder the current folderId is the source; in the
								// all-folders view ("0") the note's own folderId from its record
								// is used.
								if(!"0".equals(folderId)){
									folder = new BasicNameValuePair("folder_id", AesEncryptUtil.Encrypt(folderId));
								}else{
									folder = new BasicNameValuePair("folder_id", AesEncryptUtil.Encrypt(array.getJSONObject(index).getInteger("folderId")+""));
								}
								target = new BasicNameValuePair("target_id", AesEncryptUtil.Encrypt(target_id+""));
							} catch (Exception e) {
								e.printStackTrace();
							}
							pair.add(id);
							pair.add(type);
							pair.add(folder);
							pair.add(target);
							String result = HttpUtil.Post("https://server.example/index/updateError",pair ,cookie);
							System.out.println("返回结果 === " + result);
							JSONObject data = JSON.parseObject(result);
							Log.d("json" , data+"");
							Message msg = new Message();
							if (data != null && "200".equals(data.getString("code"))) {
								msg.what=5;
								handler.sendMessage(msg);
							} else {
								msg.what=2;
								handler.sendMessage(msg);
							}
						}
					}).start();
				}
			}
		});

		// Cancel on the delete overlay only hides it; nothing is sent.
		concel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mask_del.setVisibility(View.GONE);
				before = 0;
			}
		});

		// Delete request: same id and source-folder rules as the move request but type "2", with
		// no target; success becomes message 8.
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						List<BasicNameValuePair> pair = new ArrayList();
						BasicNameValuePair id=null,type=null,folder=null;

							id = new BasicNameValuePair("id", AesEncryptUtil.Encrypt(array.getJSONObject(index).getInteger("id")+""));
							type=new BasicNameValuePair("type", AesEncryptUtil.Encrypt("2"));
							if(!"0".equals(folderId)){
								folder = new BasicNameValuePair("folder_id", AesEncryptUtil.Encrypt(folderId));
							}else{
								folder = new BasicNameValuePair("folder_id", AesEncryptUtil.Encrypt(array.getJSONObject(index).getInteger("folderId")+""));
							}
						pair.add(id);
						pair.add(type);
						pair.add(folder);
						String result = HttpUtil.Post("https://server.example/index/updateError",pair ,cookie);
						Message msg = new Message();
						JSONObject data = JSON.parseObject(result);
						if (data != null && "200".equals(data.getString("code"))) {
							msg.what=8;
							handler.sendMessage(msg);
						} else {
							msg.what=2;
							handler.sendMessage(msg);
						}
					}
				}).start();

			}
		});


		// Outside print mode row taps do nothing here; in print mode they toggle the item between
		// checked and no_check.
		errorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view2, int position, long id) {
				if(isPrint){
					ErrorList item = list.get(position);
					if(item.getChecked() == R.drawable.checked){
						item.setChecked(R.drawable.no_check);
					}else{
						item.setChecked(R.drawable.checked);
					}
					list.set(position, item);
					adapter.notifyDataSetChanged();
				}
			}
		});

		getView();
	}
	@Override
	protected void onResume() {
		super.onResume();
		isPrint = false;
		adapter.setFlag(0);
		for(int i = 0 ; i < errorList.getChildCount() ; i ++){
			View view = errorList.getChildAt(i);
			ivCheck = view.findViewById(R.id.iv_check);
			ivCheck.setVisibility(View.GONE);
		}
		countPrint.setVisibility(View.VISIBLE);
		toIndex.setVisibility(View.VISIBLE);
		selectAll.setVisibility(View.GONE);
		concelPrint.setVisibility(View.GONE);
		print.setVisibility(View.GONE);
		adapter.setIsshow(false);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Fetches the folders for this subject and grade; on code "200" the data array is stored in
	 * folderArray and message 3 rebuilds list2.
	 */
	private void getFolderList(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<BasicNameValuePair> pair = new ArrayList();
				BasicNameValuePair subject_id = null;
				BasicNameValuePair grade_id = null;
				try {
					subject_id = new BasicNameValuePair("subject_id", AesEncryptUtil.Encrypt(subjectId));
					grade_id = new BasicNameValuePair("grade_id", AesEncryptUtil.Encrypt(user.getString("gradeId")));
				} catch (Exception e) {
					e.printStackTrace();
				}
				pair.add(subject_id);
				pair.add(grade_id);
				String result = HttpUtil.Post("https://server.example/index/getSubjectFolder",pair ,cookie);
				System.out.println("返回结果 === " + result);
				JSONObject data = JSON.parseObject(result);
				Message msg = new Message();
				if (data != null && "200".equals(data.getString("code"))) {
					folderArray = data.getJSONArray("data");
					msg.what=3;
					handler.sendMessage(msg);
				} else {
					msg.what=2;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Folder id "0" selects the all-notes endpoint, any other id the per-folder one; the data
	 * array replaces array and message 1 is sent.
	 */
	private void getErrorList(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<BasicNameValuePair> pair = new ArrayList();
				BasicNameValuePair folder_id=null, subject_id=null, grade_id=null;
				try {
					folder_id = new BasicNameValuePair("folder_id", AesEncryptUtil.Encrypt(folderId));
					subject_id = new BasicNameValuePair("subject_id", AesEncryptUtil.Encrypt(subjectId));
					grade_id = new BasicNameValuePair("grade_id", AesEncryptUtil.Encrypt(user.getString("gradeId")));
				} catch (Exception e) {
					e.printStackTrace();
				}
				pair.add(folder_id);
				pair.add(subject_id);
				pair.add(grade_id);
				String result = "";
				if("0".equals(folderId)){
					result = HttpUtil.Post("https://server.example/index/getAllErrorList",pair ,cookie);
				}else{
					result = HttpUtil.Post("https://server.example/index/getErrorList",pair ,cookie);
				}
				System.out.println("返回结果 === " + result);
				JSONObject data = JSON.parseObject(result);
				Message msg = new Message();
				if (data != null && "200".equals(data.getString("code"))) {
					array = data.getJSONArray("data");
					msg.what=1;
					handler.sendMessage(msg);
				} else {
					msg.what=2;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	@SuppressLint("ResourceAsColor")
	public void loadNotes() {
		if(folderArray.size() > 0){
			list2.clear();
			for(int i = 0; i < folderArray.size(); i++){
				JSONObject items = folderArray.getJSONObject(i);
				Folder item = new Folder();
				item.setId(items.getInteger("id"));
				item.setImg(R.drawable.pro_new);
				item.setFlag(false);
				item.setName(items.getString("title"));
				item.setCount(items.getInteger("error_num"));
				list2.add(item);
				folderAdapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Called only when array has at least one record, because the header in a real folder is read
	 * from record 0.
	 */
	private void loadData() {
		JSONObject object = array.getJSONObject(0);
		// The all-folders view shows a fixed title and the intent total; a real folder takes its
		// name and errorNum from the first record.
		if("0".equals(folderId)){
			subject.setText("错题全集");
			count.setText("共"+total + "道错题");
		}else{
			subject.setText(object.getString("folder"));
			count.setText("共" + object.getInteger("errorNum") + "道错题");
		}
		list.clear();
		for (int i = 0; i < array.size(); i++) {
			ErrorList item = new ErrorList();
			List<String> tags = new ArrayList();
			JSONObject items = array.getJSONObject(i);
			item.setId(items.getInteger("id"));
			item.setSubject("【"+items.getString("subject")+"】");
			item.setSource(items.getString("folder"));
			item.setImage(items.getString("denoiseImg"));
			item.setDate(items.getString("createTime"));

			// The first tag joins the correct and wrong counts, for example doCorrect 3 and
			// doError 1 give "对3错1"; the labels field then adds one tag per comma-separated part,
			// so "a,b" adds "a" and "b".
			tags.add("对" + items.getInteger("doCorrect") + "错" + items.getInteger("doError"));
			if (!"".equals(items.getString("labels")) && items.getString("labels") != null) {
				String[] label = items.getString("labels").split(",");
				for (int j = 0; j < label.length; j++) {
					tags.add(label[j]);
				}
			}
			item.setTags(tags);
			// Every reloaded note starts unchecked, which clears any earlier print selection.
			item.setChecked(R.drawable.no_check);
			list.add(item);
		}
		adapter.notifyDataSetChanged();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == 1) {
			Message msg = new Message();
			msg.what = 7;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Builds the popup content that the adapter shows for one row; each action stores the row's
	 * position from adapter.getIndex() in index before anything else uses it.
	 */
	private void getView() {
		View view = LayoutInflater.from(this).inflate(R.layout.error_list_operate,null);
		remove = view.findViewById(R.id.list_remove);
		remove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mask.setVisibility(View.VISIBLE);
				// An alpha of 180 out of 255 dims the list behind the move panel.
				mask.getBackground().setAlpha(180);
				removeto.setVisibility(View.VISIBLE);
				adapter.popupWindowMiss();
				index = adapter.getIndex();
					// Folders are fetched again only if some exist; with none, a toast asks the
					// user to create a notebook before moving.
					if(folderArray.size() > 0){
						getFolderList();
					}else{
						Toast.makeText(ErrorListActivity.this , "请您新建错题本再移动" , Toast.LENGTH_SHORT).show();
					}
			}
		});
		del = view.findViewById(R.id.list_delete);
		del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mask_del.setVisibility(View.VISIBLE);
				adapter.popupWindowMiss();
				index = adapter.getIndex();
				flag = 0;
			}
		});
		adapter.popupWindowView(view);
	}

	/**
	 * Created on the main thread in a field initializer, so each message posted by a worker thread
	 * is handled on the UI thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// With no records, the header comes from total in the all-folders view, or from a
				// folder-title-and-count request (message 6) otherwise.
				if (array.size() > 0) {
					view_no.setVisibility(View.GONE);
					view_yes.setVisibility(View.VISIBLE);
					loadData();
				} else {
					if("0".equals(folderId)){
						subject.setText("错题全集");
						count.setText("共" + total + "道错题");
					}else{
						getFolderAndCount();
					}
					view_no.setVisibility(View.VISIBLE);
					view_yes.setVisibility(View.GONE);
				}
			}else if (msg.what == 2) {
				Toast.makeText(ErrorListActivity.this, "网络错误，请稍后再试", Toast.LENGTH_SHORT).show();
			}else if (msg.what == 3) {
				loadNotes();
			}else if (msg.what == 4) {
				Toast.makeText(ErrorListActivity.this, "打印成功", Toast.LENGTH_LONG).show();
				// After a print record is created, SummaryActivity opens with its print id, the
				// subject, the folder, the total and from "1".
				Intent i = new Intent(ErrorListActivity.this , SummaryActivity.class);
				Bundle bundle = new Bundle();
				System.out.println("去打印 folderId == "+folderId+",subjectId == "+subjectId);
				bundle.putString("print_id" , printId+"");
				bundle.putString("subject_id" , subjectId);
				bundle.putString("folder_id" , folderId);
				bundle.putString("count" , total+"");
				bundle.putString("from" , "1");
				i.putExtras(bundle);
				startActivity(i);
			} else if (msg.what == 5) {
				Toast.makeText(ErrorListActivity.this,"移动成功" , Toast.LENGTH_LONG).show();
				// The moved note is removed from list at once and the full list is then fetched
				// again to match the server.
				before = 0;
				list.remove(index);
				adapter.notifyDataSetChanged();
				removeto.setVisibility(View.GONE);
				mask.setVisibility(View.GONE);
				getErrorList();
			} else if (msg.what == 6) {
				subject.setText(data.getString("title"));
				count.setText("共"+data.getInteger("count") +"道错题");
			} else if (msg.what == 7) {
				getErrorList();
			} else if (msg.what == 8){
				Toast.makeText(ErrorListActivity.this, "删除成功！", Toast.LENGTH_SHORT).show();

				// Only the all-folders header uses total, so only that view decrements it after a
				// delete.
				if("0".equals(folderId)){
					total--;
				}
				list.remove(index);
				mask_del.setVisibility(View.GONE);
				getErrorList();
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if ("3".equals(from)) {
				Intent intent = new Intent(ErrorListActivity.this, MenuActivity.class);
				intent.putExtra("menu_flag", "0");
				startActivity(intent);
				finish();
			} else {
				Intent intent1 = new Intent(this, ProjectActivity.class);
				setResult(1, intent1);
				finish();
			}
		}
		return false;
	}
	/**
	 * Used only when a real folder has no notes, so the header can still show the folder's title
	 * and count from the server.
	 */
	private void getFolderAndCount(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				List list = new ArrayList();
				BasicNameValuePair folder_id = null;
				try {
					folder_id=new BasicNameValuePair("folder_id" , AesEncryptUtil.Encrypt(folderId));
				} catch (Exception e) {
					e.printStackTrace();
				}
				list.add(folder_id);
				System.out.println("参数 ===== " + list.toString());
				String result = HttpUtil.Post("https://server.example/index/getFolderAndCount", list, cookie);
				System.out.println("返回结果 === " + result);
				JSONObject resultObject = JSON.parseObject(result);
				Message msg = new Message();
				if (resultObject != null && "200".equals(resultObject.getString("code"))) {
					data = resultObject.getJSONObject("data");
					msg.what =6;
					handler.sendMessage(msg);
				} else {
					msg.what = 2;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}
}
