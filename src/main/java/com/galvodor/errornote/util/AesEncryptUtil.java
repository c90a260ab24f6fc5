package com.galvodor.errornote.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 请求参数加密：AES/CBC/PKCS5Padding，再 Base64；服务端用同一密钥解密
 */
public class AesEncryptUtil {
    private static final String KEY = "errornote2019key";
    private static final String IV = "errornote2019ivs";

    public static String Encrypt(String data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"),
                    new IvParameterSpec(IV.getBytes("UTF-8")));
            // 空值按空串加密，不打断保存
            byte[] encrypted = cipher.doFinal((data == null ? "" : data).getBytes("UTF-8"));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
