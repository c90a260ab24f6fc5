/*
 * Walks a new pupil through sign-up against the server that WithServer starts: agreement page,
 * phone entry, SMS code check and profile form, ending on the menu with the login stored. Each
 * screen's next intent is taken from the shadow and used to build the following activity, so the
 * steps must run in this order. The SMS code is read back from the server, and a network failure
 * is produced by changing the proxy port.
 */
package com.galvodor.errornote;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galvodor.errornote.util.MyUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignUpTest extends WithServer {
    /**
     * Used both to type the number and to look up the SMS code the server sent for it.
     */
    static final String PHONE = "13812345678";

    @Test
    public void phoneCodeAndProfileRegisterAndLogIn() {
        RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
        await(() -> !MyUtil.getCache(register, "cookie").isEmpty());
        register.findViewById(R.id.agree_ment).performClick();
        assertEquals(View.VISIBLE, register.findViewById(R.id.frame).getVisibility());
        assertEquals("http://api.example:8080/webpage/agreement.html",
                shadowOf((WebView) register.findViewById(R.id.webView)).getLastLoadedUrl());
        // Back while the agreement is open returns true and only hides the frame.
        assertTrue(register.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, register.findViewById(R.id.frame).getVisibility());

        // 手机号按位输入：第11位时校验号段
        EditText phone = register.findViewById(R.id.phone);
        // The check runs when the eleventh digit is typed: "1234567890" plus "1" gives the format
        // toast, and the button then starts nothing.
        phone.setText("1234567890");
        phone.append("1");
        assertEquals("手机号码格式有误", ShadowToast.getTextOfLatestToast());
        register.findViewById(R.id.btn).performClick();
        assertNull(shadowOf(register).getNextStartedActivity());
        phone.setText(PHONE); // 整个号码粘贴进来，替换原有内容
        register.findViewById(R.id.btn).performClick();
        assertEquals(VerificationActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        // Typing ten digits and then the last one also passes the check and starts verification.
        phone.setText(PHONE.substring(0, 10));
        phone.append(PHONE.substring(10));
        register.findViewById(R.id.btn).performClick();
        Intent next = shadowOf(register).getNextStartedActivity();
        assertEquals(VerificationActivity.class.getName(), next.getComponent().getClassName());

        VerificationActivity verify = Robolectric.buildActivity(VerificationActivity.class, next).setup().get();
        // The server records the code it sent for the phone, and the test waits until it is there.
        await(() -> server.smsCode(PHONE) != null);
        String code = server.smsCode(PHONE);
        EditText codeText = verify.findViewById(R.id.code);
        verify.findViewById(R.id.btn_check).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        // The wrong code can never match the real one: "1111" when the real code is "0000",
        // otherwise "0000".
        codeText.setText(code.equals("0000") ? "1111" : "0000");
        verify.findViewById(R.id.btn_check).performClick();
        await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(verify).getNextStartedActivity());
        codeText.setText(code);
        verify.findViewById(R.id.btn_check).performClick();
        await(() -> shadowOf(verify).peekNextStartedActivity() != null);
        next = shadowOf(verify).getNextStartedActivity();
        assertEquals(PersonActivity.class.getName(), next.getComponent().getClassName());

        PersonActivity person = Robolectric.buildActivity(PersonActivity.class, next).setup().get();
        // The dad button sets relation to the father value, and the junior middle first-year-up
        // choice shows its label and is stored as gradeId 13.
        person.findViewById(R.id.dad).performClick();
        person.findViewById(R.id.grade).performClick();
        person.findViewById(R.id.junior_middle).performClick();
        person.findViewById(R.id.middle_1_up).performClick();
        assertEquals("初一（上）", ((TextView) person.findViewById(R.id.grade_text)).getText().toString());
        person.findViewById(R.id.location).performClick();
        // The location dialog is answered twice, item 3 and then item 1, giving the city text
        // checked below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("江苏省苏州市", ((TextView) person.findViewById(R.id.city_text)).getText().toString());
        EditText name = person.findViewById(R.id.edit_name);
        name.setText("小明");
        System.setProperty("https.proxyPort", "1"); // 断网：提示失败，之后可再提交
        person.findViewById(R.id.per_complete).performClick();
        await(() -> "注册失败".equals(ShadowToast.getTextOfLatestToast()));
        server.useAsProxy();
        // Once requests reach the server again, a second click while the first request is pending
        // is refused with the repeated-operation toast.
        person.findViewById(R.id.per_complete).performClick();
        person.findViewById(R.id.per_complete).performClick();
        assertEquals("重复操作", ShadowToast.getTextOfLatestToast());
        await(() -> shadowOf(person).peekNextStartedActivity() != null);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertEquals(MenuActivity.class.getName(), shadowOf(person).getNextStartedActivity().getComponent().getClassName());
        // Success sets isLogin in the login preferences and caches the user JSON that the profile
        // checks below read.
        assertTrue(person.getSharedPreferences("login", 0).getBoolean("isLogin", false));
        JSONObject user = JSON.parseObject(MyUtil.getCache(RuntimeEnvironment.getApplication(), "user"));
        assertEquals("小明", user.getString("name"));
        assertEquals(PHONE, user.getString("phone"));
        assertEquals("爸爸", user.getString("relation"));
        assertEquals("江苏省苏州市", user.getString("city"));
        assertEquals(13, user.getIntValue("gradeId"));
    }
}
