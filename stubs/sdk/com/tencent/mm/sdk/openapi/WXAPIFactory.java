// Stand-in for the WeChat SDK's factory (com.tencent.mm.sdk.openapi.WXAPIFactory): the WeChat share
// service can't be had here. Its API shares nothing: sendReq records each share (target "WeChat",
// title, link, scene) in SENT; handleIntent hands WeChat's answer, an intent carrying the int extra
// EXTRA_ERR_CODE, to the handler's onResp.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {
    public static final String EXTRA_ERR_CODE = "wx_err_code";
    public static final List<String[]> SENT = new ArrayList<>();

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                BaseResp resp = new BaseResp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
                handler.onResp(resp);
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                SendMessageToWX.Req r = (SendMessageToWX.Req) req;
                SENT.add(new String[]{"WeChat", r.message.title, r.message.mediaObject.webpageUrl, String.valueOf(r.scene)});
                return true;
            }
        };
    }
}
