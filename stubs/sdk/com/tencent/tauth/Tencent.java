// Stand-in for the QQ SDK's Tencent entry point (com.tencent.tauth.Tencent): the QQ share service
// can't be had here. It shares nothing: it records each share (target, title, link, scene) in SHARED
// and answers the listener with onComplete.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Tencent {
    /** What was asked to be shared: {target "QQ" or "Qzone", title, link, scene ""}. */
    public static final List<String[]> SHARED = new ArrayList<>();

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share("QQ", params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share("Qzone", params, listener);
    }

    private void share(String target, Bundle params, IUiListener listener) {
        SHARED.add(new String[]{target, params.getString("title"), params.getString("targetUrl"), ""});
        listener.onComplete(params);
    }
}
