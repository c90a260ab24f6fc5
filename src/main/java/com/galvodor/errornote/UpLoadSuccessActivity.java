/*
 * Screen shown after a mistake image upload succeeds, offering to photograph another item or to
 * open the folder's list. onCreate reads folder_id and subject_id from the intent and requests
 * camera and storage permissions up front. The camera button re-checks those permissions, then
 * either posts message 0 to mHandler, which opens the camera with both ids, or requests them
 * again. The back key and the return icon both go to the menu and finish.
 */
package com.galvodor.errornote;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.galvodor.errornote.util.Container;
import com.galvodor.errornote.util.MyUtil;
import com.galvodor.util.PermissionUtils;

/* 本activity用于显示 "拍错题"或"错题录入"后上传错题图片成功的显示界面
 */
public class UpLoadSuccessActivity extends Activity implements View.OnClickListener{
    Button bt1,bt2;
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0://from系统相机
                    Container.getInstance().setMode(0);//照片模式
                    Intent intent = new Intent();//进入系统相机,并输入该科目ID和文件夹ID
                    intent.setClass(UpLoadSuccessActivity.this, CameraActivity.class);
                    intent.putExtra("subject_id", subjectId);
                    intent.putExtra("folder_id", folderId);
                    intent.putExtra("from", "1");
                    startActivity(intent);
                    break;
                case 1://拍错题
                    Container.getInstance().setMode(1);//拍错题模式
                    Intent intent2 = new Intent();
                    intent2.setClass(UpLoadSuccessActivity.this, CameraActivity.class);
                    startActivity(intent2);
                    break;
            }
        }
    };
    /**
     * Both ids are set in onCreate from the extras. Bundle.getInt gives 0 when a key is missing.
     */
    int folderId;
    int subjectId;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        MyUtil.setStatusBarColor(this, R.color.bar_color);
        Bundle extras = getIntent().getExtras();
        folderId = extras.getInt("folder_id");
        subjectId = extras.getInt("subject_id");

        PermissionUtils.requestMorePermissions(this,new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},0 );

        bt1 = findViewById(R.id.bt1);
        bt2 = findViewById(R.id.bt2);
        bt1.setOnClickListener(this);
        bt2.setOnClickListener(this);
        findViewById(R.id.img_return).setOnClickListener(this);
    }
    /**
     * Only checks permissions; it never requests them. The camera is checked first, so when
     * everything is missing only the camera toast appears. Returns true only when all three
     * permissions are granted.
     */
    private boolean requestPermission(){
        if(!(PermissionUtils.checkPermission(UpLoadSuccessActivity.this, Manifest.permission.CAMERA))) {//是否有相机权限
            Toast.makeText(UpLoadSuccessActivity.this, "请打开相机权限!", Toast.LENGTH_SHORT).show();
            return false;
        }
        if(!(PermissionUtils.checkPermission(UpLoadSuccessActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)&&
                PermissionUtils.checkPermission(UpLoadSuccessActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE))) {//是否有读写存储权限
            Toast.makeText(UpLoadSuccessActivity.this, "请打开读写手机存储权限!", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bt1://from系统相机
                // Uses the same three permissions and request code 0 as the request made in
                // onCreate.
                if (requestPermission())
                    mHandler.sendEmptyMessage(0);
                else
                    PermissionUtils.requestMorePermissions(this,new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},0 );

                break;
            case R.id.bt2://返回
                // The ids are passed as strings here, although this screen received them as ints.
                // from is set to "3".
                Intent i = new Intent(this, ErrorListActivity.class);
                i.putExtra("folderId", ""+folderId);
                i.putExtra("subjectId",""+subjectId);
                i.putExtra("from", "3");
                startActivity(i);
                finish();
                break;
            case R.id.img_return:
                Intent intent = new Intent(UpLoadSuccessActivity.this, MenuActivity.class);
                startActivity(intent);
                finish();
                break;
        }
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back leads to the menu screen rather than to the previous activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.setClass(UpLoadSuccessActivity.this, MenuActivity.class);
            startActivity(intent);
            finish();
        }
        return false;
    }
}
