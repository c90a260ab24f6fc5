/*
 * Checks, through HttpUtil and AesEncryptUtil, what the server's index endpoints answer to
 * encrypted form posts: the cookie decides whose folders a call sees, and unknown cookies get code
 * "100". It also checks that a null value in updateErrorContent still saves, and that a multipart
 * upload is served back byte for byte. Each test calls login with a phone and a grade, then reads
 * the cookie from MyUtil's cache and passes it to every post.
 */
package com.galvodor.errornote.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galvodor.errornote.WithServer;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The network rules the jobs rest on, through the app's HttpUtil and AesEncryptUtil against the stand-in. */
public class NetworkTest extends WithServer {

    /** Posts name/value pairs, each encrypted as the screens do. */
    private static JSONObject post(String path, String cookie, String... pairs) {
        // pairs alternates name and value, so an odd count throws at pairs[i + 1]; each value is
        // encrypted before it is sent, while the names go as they are.
        List<BasicNameValuePair> params = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) {
            params.add(new BasicNameValuePair(pairs[i], AesEncryptUtil.Encrypt(pairs[i + 1])));
        }
        return JSON.parseObject(HttpUtil.Post("https://api.example/index/" + path, params, cookie));
    }

    private String cookie() {
        return MyUtil.getCache(RuntimeEnvironment.getApplication(), "cookie");
    }

    @Test
    public void cookieNamesTheSession() {
        login("13800000001", "初一（上）");
        // Read right after each login, since the next login is expected to replace the cached
        // cookie.
        String pupil = cookie();
        login("13800000002", "一年级（上）");
        String other = cookie();
        assertEquals("200", post("newFolder", pupil, "subject_id", "4", "grade_id", "13", "title", "力学").getString("code"));
        assertEquals("力学", post("getSubjectFolder2", pupil, "subject_id", "4", "grade_id", "13").getJSONArray("data").getJSONObject(0).getString("title"));
        // The second user asks for the same subject 4 and grade 13 and must get an empty list, so
        // the test shows that folders follow the cookie rather than the subject and grade.
        assertEquals(0, post("getSubjectFolder2", other, "subject_id", "4", "grade_id", "13").getJSONArray("data").size());

        String unregistered = HttpUtil.Get("https://api.example/login/getAndroidCookie");
        // A cookie fetched but never registered, a made-up session and an empty string must each
        // get code "100"; the cookie is the assert message, so a failure names it.
        for (String unknown : Arrays.asList(unregistered, "session=0", "")) {
            assertEquals(unknown, "100", post("userSubject", unknown, "grade_id", "13").getString("code"));
        }
    }

    @Test
    public void nullValueDoesNotStopASave() {
        login("13800000003", "初一（上）");
        String cookie = cookie();
        post("newFolder", cookie, "subject_id", "2", "grade_id", "13", "title", "方程");
        int folder = post("getSubjectFolder2", cookie, "subject_id", "2", "grade_id", "13").getJSONArray("data").getJSONObject(0).getIntValue("id");
        String url = post("uploadImage", cookie, "image", "/9j/4AAQ").getString("url");
        String error = post("uploadError", cookie, "folder_id", "" + folder, "denoise_img", url, "cut_img", url, "supplement_img", url)
                .getJSONObject("data").getString("errorId");

        // supplement_img goes in as null, and the test expects code "200", with supplementImg read
        // back as an empty string and remark stored.
        assertEquals("200", post("updateErrorContent", cookie, "error_id", error, "denoise_img", url, "supplement_img", null,
                "cut_img", url, "answer_img", "", "label", "粗心大意", "remark", "移项变号").getString("code"));
        JSONObject detail = post("getErrorDetail", cookie, "error_id", error).getJSONObject("data");
        assertEquals("", detail.getString("supplementImg"));
        assertEquals("移项变号", detail.getString("remark"));
    }

    @Test
    public void postFileMultipartReachesUploadImage2() throws Exception {
        login("13800000004", "初一（上）");
        File file = File.createTempFile("cut", ".jpg");
        // The bytes contain CR LF and two dashes, as a multipart boundary line does, so the
        // comparison shows the body survives such a sequence.
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, '\r', '\n', '-', '-', 4, (byte) 0xFF, (byte) 0xD9};
        Files.write(file.toPath(), picture);
        JSONObject answer = JSON.parseObject(HttpUtil.PostFile("https://app-server.example/index/uploadImage2",
                Arrays.asList(new BasicNameValuePair("image", AesEncryptUtil.Encrypt("unused"))), file, cookie()));
        assertEquals("200", answer.getString("code"));
        try (InputStream in = new URL(answer.getString("url")).openStream()) {
            byte[] served = new byte[64];
            int n = 0;
            // Reads until end of stream or a full 64-byte buffer; the 12 picture bytes give n =
            // 12, and any extra served byte makes the arrays differ.
            for (int r; (r = in.read(served, n, served.length - n)) > 0; ) n += r;
            assertArrayEquals(picture, Arrays.copyOf(served, n));
        }
    }
}
