/*
 * Shows a bottom panel of share targets and sends the chosen content through the QQ or WeChat
 * SDKs, a chooser intent, or an email intent. onCreate reads shareType from the launching intent.
 * "2" makes it a document share built from docUrl, and any other value shares the app download
 * page. Those values fill title, content, shareUrl and imgUrl, which the share handlers read
 * later. When type is "2", the panel shows email in place of the moments and QQ zone targets. Each
 * handler calls finish() after it starts its share, and a WeChat reply delivered to onResp also
 * finishes the activity.
 */
package com.galvodor.errornote;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

public class ShareActivity extends Activity implements IWXAPIEventHandler {
    private String type;
    private String shareUrl;
    private String docUrl;
    private String imgUrl;
    private String content;
    /**
     * Chooses the content being shared, while type chooses which targets are visible; the two are
     * read from separate extras.
     */
    private String shareType;
    private String title;
    private Bitmap bitmap;
    SharedPreferences sp;
    String cookie;

    private LinearLayout qq_kongjian,email;
    private LinearLayout weixin;
    private LinearLayout email_Layout;
    private LinearLayout friend;
    private LinearLayout linearLayout;
    private TextView textView;
    // 分享div
    private LinearLayout share_layout;
    // 调用api需要的
    private IWXAPI iwxapi; //微信分享的api接口
    private String WX_APP_ID = "YOUR_WX_APP_ID";
    private Button remove_sure;
    private Tencent mTencent;
    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    private QQShareUiListener mIUiListener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        linearLayout = findViewById(R.id.linearLayout);
        email_Layout = findViewById(R.id.email_Layout);
        friend = findViewById(R.id.friend);
        qq_kongjian = findViewById(R.id.qq_kongjian);
        email = findViewById(R.id.email);
        textView = findViewById(R.id.textView);

        // 接收类型
        if(getIntent()!=null){
            shareType = getIntent().getStringExtra("shareType");
            // Branches "1" and the final else set the same app-download values, so a missing
            // shareType acts like "1".
            if("1".equals(shareType)){
                title = "满分错题本";
                content = "这是一个校园应用";
                shareUrl = "http://api.example:8080/install/downloadapp/index.html";
                imgUrl = "http://203.0.113.10:8080/icon/logo.jpg";
            }else if("2".equals(shareType)){
                docUrl = getIntent().getStringExtra("docUrl");
                title = "文档分享";
                content = "错题不再错，越学越轻松！";
                // docUrl is appended URL-encoded. For example, "a.doc" gives
                // "...docServeice?docUrl=a.doc".
                shareUrl = "http://203.0.113.10:8080/member/docServeice?docUrl=" + Uri.encode(docUrl);
                imgUrl = "http://203.0.113.10:8080/icon/doc.jpg";
            }else{
                title = "满分错题本";
                content = "这是一个校园应用";
                shareUrl = "http://api.example:8080/install/downloadapp/index.html";
                imgUrl = "http://203.0.113.10:8080/icon/logo.jpg";
            }
            // 类型1分享到app,2分享到邮箱
            type = getIntent().getStringExtra("type");
            // Any type other than "2", including none, keeps the default set of targets.
            if("2".equals(type)){
                // 朋友圈、QQ空间隐藏，显示邮箱
                textView.setText("发送至");
                friend.setVisibility(View.GONE);
                qq_kongjian.setVisibility(View.GONE);
                email.setVisibility(View.VISIBLE);
            }
        }
        sp = getSharedPreferences("login",MODE_PRIVATE);
        cookie = sp.getString("cookie","");
        // 初始化QQ分享
        mTencent = Tencent.createInstance(QQ_APP_ID, this.getApplicationContext());
        iwxapi = WXAPIFactory.createWXAPI(this, WX_APP_ID, false);//初始化微信API
        // Lets an intent that carries a WeChat result be dispatched to onReq or onResp on this
        // instance.
        iwxapi.handleIntent(getIntent(), this);
        iwxapi.registerApp(WX_APP_ID);//注册分享到微信的应用id
        // 窗口置于底部，宽度铺满
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Without removing the decor padding, the MATCH_PARENT width would not reach the screen
        // edges.
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        getWindow().setAttributes(layoutParams);
        share_layout = findViewById(R.id.share_layout);
        // The empty listener makes the panel clickable, so taps inside it are consumed and never
        // reach onTouchEvent, which would close the activity.
        share_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        remove_sure = findViewById(R.id.remove_sure);
        remove_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * 邮箱
     * @param v
     */
    public void emailShare(View v){
        System.out.println("分享到邮箱");
        String subject = "subject";
        String content = "body";
        // docUrl is set only when shareType is "2"; it is attached as EXTRA_STREAM below.
        String filepath = docUrl;
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        String s1 = "someone@mail.example";
        String s2 = "someone@mail.example";
        String s3 = "someone@mail.example";

        String[] emailReciver = new String[]{s1};
        String[] emailReciver1 = new String[]{s2};
        String[] emailReciver2 = new String[]{s3};

        emailIntent.putExtra(Intent.EXTRA_EMAIL, emailReciver);
        emailIntent.putExtra(Intent.EXTRA_CC, emailReciver1);
        emailIntent.putExtra(Intent.EXTRA_BCC, emailReciver2);
        emailIntent.putExtra(Intent.EXTRA_TEXT, content);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,subject);

        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(filepath));
        emailIntent.setType("*/*");
        // The second setType replaces the first, so the chooser is filtered by message/rfc822.
        emailIntent.setType("message/rfc822");
        startActivity(Intent.createChooser(emailIntent, "Choose Email Client"));
        finish();

    }

    /**
     * qq分享事件
     * @param v
     */
    public void qqShare(View v){
        // Only shareType "1" uses the QQ SDK web share; every other value goes to shareFile, which
        // returns without sharing when docUrl is empty, for example when shareType is absent.
        if("1".equals(shareType)){
        // 校园app分享
            final Bundle params = new Bundle();
            params.putInt("req_type", 1);
            params.putString("title", title);
            params.putString("summary", content);
            params.putString("targetUrl", shareUrl);
            params.putString("imageUrl", imgUrl);
            params.putString("appName", "满分错题本");
            mTencent.shareToQQ(ShareActivity.this, params, new QQShareUiListener());
        }else{
            // 文档分享
            shareFile(this,docUrl,"com.tencent.mobileqq","com.tencent.mobileqq.activity.JumpActivity");
        }

        // 分享后关闭当前界面
        finish();
    }

    /**
     * qq空间分享事件
     * @param v
     */
    public void qqQzoneShare(View v){
        // Unlike qqShare, this always shares shareUrl as a web link, even in document mode.
        final Bundle params = new Bundle();
        params.putInt("req_type", 0);
        params.putString("title", title);
        params.putString("summary", content);
        params.putString("targetUrl", shareUrl);
        ArrayList<String> imageUrls = new ArrayList<>();
        imageUrls.add(imgUrl);
        // QQ zone takes the image as a list, so the single imgUrl is wrapped.
        params.putStringArrayList("imageUrl", imageUrls);
        // The listener's callbacks are empty, so the share result is ignored here and the activity
        // closes straight away.
        mTencent.shareToQzone(ShareActivity.this, params, new QQShareUiListener());
        // 分享后关闭当前界面
        finish();
    }

    /**
     * 微信好友分享
     * @param v
     */
    public void shareWXSceneSession(View v){
        // 校园app分享
        if("1".equals(shareType)){
            // Only the app share goes to WeChat as a web page; document mode hands the file to
            // WeChat's share screen through shareFile.
            share(SHARE_TYPE.Type_WXSceneSession);
        }else{
        // 文档分享到微信
            shareFile(this,docUrl, "com.tencent.mm","com.tencent.mm.ui.tools.ShareImgUI");
        }
        // 分享后关闭当前界面
        finish();
    }

    /**
     * 朋友圈分享
     * @param v
     */
    public void shareWXSceneTimeline(View v){
        // Not gated by shareType, so a document share sent to moments goes out as a web link to
        // shareUrl.
        share(SHARE_TYPE.Type_WXSceneTimeline);
    }

    // 向微信好友或者朋友圈分享应用
    private void share(SHARE_TYPE share_type) {
        // 创建一个webPage对象，用于传输一个网址
        WXWebpageObject webpageObject = new WXWebpageObject();
        // The same shareUrl and title fields serve both scenes; only req.scene differs below.
        webpageObject.webpageUrl = shareUrl;
        //构造一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        msg.title = title;
        msg.description = content;
        Bitmap thumb;
        // The thumbnail follows shareType, and the bitmap is recycled inside bmpToByteArray once
        // it is encoded.
        if("2".equals(shareType)){
            thumb = BitmapFactory.decodeResource(this.getResources(), R.mipmap.doc);
        }else{
            thumb = BitmapFactory.decodeResource(this.getResources(),R.drawable.logo);
        }
        //设置缩略图
        msg.thumbData = bmpToByteArray(thumb, true);

        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Appends the current millisecond time to "Req", for example "Req123456789", so requests
        // sent in separate milliseconds get distinct ids.
        req.transaction = buildTransaction("Req"); //transaction字段用于唯一标识一个请求
        req.message = msg;
        //根据分享类型设置req.scene，分享到好友或朋友圈
        switch (share_type) {
            // Maps each SHARE_TYPE constant to its WeChat scene; the enum has only these two
            // values, so each value sets a scene.
            case Type_WXSceneSession:
                //  好友
                req.scene = SendMessageToWX.Req.WXSceneSession;
                break;
            case Type_WXSceneTimeline:
                //  朋友圈
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                break;
        }

        // finish() follows at once, so any WeChat result reaches onResp only when it is delivered
        // through an intent handled by a new instance.
        iwxapi.sendReq(req);
        // 分享后关闭当前界面
        finish();
    }
    /**
     * Selects the WeChat scene for share(); it exists only to feed the switch there.
     */
    enum SHARE_TYPE {
        Type_WXSceneSession, Type_WXSceneTimeline
    }

    //实现IWXAPIEventHandler接口，必须重写以下两个方法
    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Every result code shows a toast, with unmatched codes falling to the default text, and
        // then closes the activity.
        switch (baseResp.errCode) {
            //发送成功
            case BaseResp.ErrCode.ERR_OK:
                Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
                break;
            //用户取消
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Toast.makeText(this, "取消分享", Toast.LENGTH_SHORT).show();
                break;
            //发送被拒绝
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                Toast.makeText(this, "分享被拒绝", Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(this, "发送返回", Toast.LENGTH_SHORT).show();
                break;
        }
        finish();
    }

    private String buildTransaction(final String type) {
        // A null type yields only the timestamp digits.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value of 100.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        // After recycling, the caller's bitmap can no longer be drawn; share() passes true because
        // its thumbnail is used only once.
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            // Closing a ByteArrayOutputStream has no effect, so this catch cannot change the
            // returned bytes.
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Android calls this only for touches that no view consumed, which makes taps outside the
        // clickable panel close the activity.
        finish();
        return true;
    }

    /**
     * 分享文件
     *
     * @param context     context
     * @param path        文件路径
     * @param packageName 包名
     * @param mainName    入口activity
     */
    public static void shareFile(Context context, String path, String packageName, String mainName) {
        //文件路径为空时不分享
        if (TextUtils.isEmpty(path)) {
            // With an empty path no intent is started, and the calling handler still finishes the
            // activity.
            return;
        }
        checkFileUriExposure();
        Intent intent = new Intent();
        // The explicit component sends the intent to one app, and the chooser around it shows that
        // app as the target.
        ComponentName comp = new ComponentName(packageName, mainName);
        intent.setComponent(comp);
        intent.setAction(Intent.ACTION_SEND);
        // NEW_TASK is needed because this static method may get a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        intent.setType("*/*");//此处可发送多种文件
        context.startActivity(Intent.createChooser(intent, "分享"));
    }


    private static void checkFileUriExposure() {
        // Replaces the process VM policy with a freshly built one; the later detectFileUriExposure
        // call changes only the builder, not the policy already installed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }
    }

    /** 自定义监听器实现IUiListener接口后，需要实现的3个方法
     *  onComplete完成 onError错误 onCancel取消
     *
     */
    private class QQShareUiListener implements IUiListener {

        /**
         * Left empty, so the result of a QQ share or QQ zone share is not reported to the user.
         */
        @Override
        public void onComplete(Object response) {
            //分享成功
        }

        @Override
        public void onError(UiError e) {
            //分享失败
        }

        @Override
        public void onCancel() {
            //分享取消

        }
    }


}
