/*
 * Exercises HttpUtil's shared instance against an in-process HttpServer on a free loopback port,
 * which the client uses as its HTTP proxy, so requests for api.example never leave the machine.
 * The server echoes one line of host, method, User-Agent, X-Test and body. The callback turns each
 * outcome into "ok:" plus that line, or into "failed", and puts it on a queue; next() waits for
 * it. start() and stop() both reset the proxy and set both timeouts to 3000, since the instance
 * carries them from one test to the next.
 */
package com.galvodor.util;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J13: the public okhttp client against a loopback server, reached as an HTTP proxy. */
public class HttpUtilTest {
    private HttpServer server;
    private final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();
    private final HttpUtil http = HttpUtil.getInstance();
    private final HttpUtil.HttpUtilCallback callback = new HttpUtil.HttpUtilCallback() {
        public void onSuccess(String data) {
            answers.add("ok:" + data);
        }

        public void onFailure(String msg) {
            answers.add("failed");
        }
    };

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, read back when the proxy is set; a backlog of
        // 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // echoes host, method, agent, header and body; "/missing" answers 404, "/slow" answers late
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/slow")) sleep(1500);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            for (int b; (b = in.read()) != -1; ) body.write(b);
            // getHost() is filled because a proxied request carries the absolute URL, so this
            // reads api.example; a header that is absent is written as "null".
            byte[] out = (ex.getRequestURI().getHost() + " " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("User-Agent")
                    + " " + ex.getRequestHeaders().getFirst("X-Test") + " " + body.toString("UTF-8")).getBytes("UTF-8");
            ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        http.setProxy("127.0.0.1", server.getAddress().getPort());
        http.setTimeout(3000, 3000);
    }

    @After
    public void stop() {
        server.stop(0);
        http.setProxy(null, -1);
        http.setTimeout(3000, 3000);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * poll gives null after ten seconds, so a lost callback fails the assert instead of hanging
     * the test.
     */
    private String next() throws InterruptedException {
        return answers.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void bodiesReachOnSuccessThroughTheProxy() throws Exception {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Test", "h");
        http.httpGet("http://api.example/get", "agent", headers, callback);
        // The trailing space stands for the empty GET body.
        assertEquals("ok:api.example GET agent h ", next());

        http.httpPost("http://api.example/post", "a=1", null, "application/x-www-form-urlencoded", null, callback);
        String post = next();
        // With no agent given, okhttp's default "okhttp/<version>" User-Agent arrives, and the
        // missing X-Test header is echoed as "null".
        assertTrue(post, post.startsWith("ok:api.example POST okhttp/") && post.endsWith(" null a=1"));

        MultipartBody multipart = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "q.txt", RequestBody.create(MediaType.parse("text/plain"), "picture")).build();
        http.httpPostFile("http://api.example/file", "agent", null, multipart, callback);
        String file = next();
        // The echoed body starts with the "--" of the first boundary line, and the part's content
        // follows the blank line after its headers.
        assertTrue(file, file.startsWith("ok:api.example POST agent null --") && file.contains("filename=\"q.txt\"")
                && file.contains("\r\n\r\npicture\r\n"));
    }

    @Test
    public void errorsReachOnlyOnFailure() throws Exception {
        http.httpGet("http://api.example/missing", null, null, callback);
        assertEquals("failed", next());
        http.httpPost("http://api.example/missing", "a=1", null, "text/plain", null, callback);
        assertEquals("failed", next());
        http.httpPostFile("http://api.example/missing", null, null, new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("a", "1").build(), callback);
        assertEquals("failed", next());

        // The second value, 300 ms, is shorter than the 1500 ms that /slow sleeps, so the call is
        // expected to end in onFailure.
        http.setTimeout(3000, 300);
        http.httpGet("http://api.example/slow", null, null, callback);
        assertEquals("failed", next());

        int closed;
        // Binding and then closing a socket yields a port with no listener, so the connection to
        // the proxy is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        http.setProxy("127.0.0.1", closed);
        // The timeouts go back to 3000 so that the failure comes from the refused connection, not
        // from the short wait set above.
        http.setTimeout(3000, 3000);
        http.httpPost("http://api.example/post", "a=1", null, "text/plain", null, callback);
        assertEquals("failed", next());
    }
}
