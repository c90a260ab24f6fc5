package com.galvodor.errornote;

import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galvodor.errornote.util.AesEncryptUtil;
import com.galvodor.errornote.util.HttpUtil;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import backend.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh server stand-in, reached through the JVM's proxy setting as the
 * README's start command does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WithServer {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        server.useAsProxy();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, while the app's worker threads go on. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Signs a pupil up through the app's own requests and stores the "login" preferences as PersonActivity does. */
    protected JSONObject login(String phone, String grade) {
        String cookie = HttpUtil.Get("https://api.example/login/getAndroidCookie");
        JSONObject answer = JSON.parseObject(HttpUtil.Post("https://api.example/login/register", Arrays.asList(
                new BasicNameValuePair("phone", AesEncryptUtil.Encrypt(phone)),
                new BasicNameValuePair("name", AesEncryptUtil.Encrypt("小明")),
                new BasicNameValuePair("relation", AesEncryptUtil.Encrypt("本人")),
                new BasicNameValuePair("grade", AesEncryptUtil.Encrypt(grade)),
                new BasicNameValuePair("city", AesEncryptUtil.Encrypt("北京市北京市东城区"))), cookie));
        JSONObject user = answer.getJSONObject("data");
        RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
                .putString("cookie", cookie).putString("user", user.toString()).putBoolean("isLogin", true).commit();
        return user;
    }
}
