/*
 * Runtime permission helpers: one checks a single permission, and the other requests, in one
 * batch, only those listed permissions not yet granted.
 */
package com.galvodor.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限：检查、一次申请多个
 */
public class PermissionUtils {

    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    //  只申请还没有的权限
    public static void requestMorePermissions(Activity activity, String[] permissions, int requestCode) {
        List<String> need = new ArrayList<>();
        for (String permission : permissions) {
            if (!checkPermission(activity, permission)) {
                need.add(permission);
            }
        }
        // When everything is already granted, no request is made, so no permission result arrives
        // for this requestCode.
        if (need.size() > 0) {
            ActivityCompat.requestPermissions(activity, need.toArray(new String[0]), requestCode);
        }
    }
}
