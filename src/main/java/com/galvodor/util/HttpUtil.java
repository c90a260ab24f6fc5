/*
 * Sends GET, single-body POST and multipart POST requests asynchronously through OkHttp and
 * reports each outcome through a two-method callback. A shared instance holds proxy and timeout
 * settings. Each request method builds a fresh client from them through proxy() and timeout(),
 * adds the User-Agent through ua() and any extra headers, then enqueues the call. Settings changed
 * with setProxy or setTimeout therefore apply only to requests started afterwards. Callbacks run
 * on OkHttp's worker threads, not on the caller's thread.
 */
package com.galvodor.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpUtil {
    private static final String TAG = "HttpUtil";
    /**
     * Created on the first getInstance call and reused after that; the class has an implicit
     * public constructor, so separate instances can still be made.
     */
    private static HttpUtil mInstance;

    /**
     * Stays null until setProxy is called; together with a proxyPort of -1 it means no proxy is
     * used.
     */
    private String proxyIp = null;//代理的IP
    private int proxyPort = -1;//代理的端口
    /**
     * Both values are in milliseconds, and soTimeout serves as both the read timeout and the write
     * timeout.
     */
    private int connectionTimeout = 3000;//connectionTimeout
    private int soTimeout = 3000;//soTimeout

    public static HttpUtil getInstance() {
        if (mInstance == null) {
            mInstance = new HttpUtil();
        }
        return mInstance;
    }

    /**
     * 设置代理
     *
     * @param proxyIp
     * @param proxyPort
     */
    public void setProxy(String proxyIp, int proxyPort) {
        // The proxy takes effect only when the IP is non-null and the port is not -1, so passing
        // null or -1 turns it off for later requests.
        this.proxyIp = proxyIp;
        this.proxyPort = proxyPort;
    }


    /**
     * 设置超时时间
     *
     * @param connectionTimeout
     * @param soTimeout
     */
    public void setTimeout(int connectionTimeout, int soTimeout) {
        this.connectionTimeout = connectionTimeout;
        this.soTimeout = soTimeout;
    }

    /**
     * post
     *
     * @param url
     * @param postContent
     * @param ua
     * @param contentType
     * @param headerMap
     * @param pCallback
     * @throws Exception
     */
    public void httpPost(String url, final String postContent, String ua, String contentType, HashMap<String, String> headerMap, final HttpUtilCallback pCallback) throws Exception {
        // A new client is built for each call, so the proxy and timeout values are read at this
        // moment.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        proxy(builder);
        timeout(builder);
        OkHttpClient client = builder.build();
        // Request.Builder.url throws IllegalArgumentException for a malformed URL, and it reaches
        // the caller before anything is enqueued.
        Request.Builder request_builder = new Request.Builder();
        //使用url
        request_builder.url(url);
        //post
        request_builder.post(RequestBody.create(MediaType.parse(contentType), postContent));
        //ua
        ua(request_builder, ua);
        //header
        if (headerMap != null) {
            // addHeader appends rather than replaces, so a map entry named User-Agent is sent
            // alongside the ua argument.
            for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                request_builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        Call call = client.newCall(request_builder.build());
        // enqueue returns at once, and the outcome arrives later in one of the methods below on an
        // OkHttp thread.
        call.enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Non-2xx responses are closed and reach onFailure.
                if (!response.isSuccessful()) {
                    response.close();
                    if (pCallback != null) {
                        // The status code is not passed on, and the callback receives null.
                        pCallback.onFailure(null);
                    }
                    return;
                }
                // string() reads the whole body into memory and closes the response.
                String rlt = response.body().string();
                if (pCallback != null) {
                    pCallback.onSuccess(rlt);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (pCallback != null) {
                    pCallback.onFailure(null);
                }
                // The exception goes only to the stack trace, and the callback still gets null.
                e.printStackTrace();
            }

        });
    }

    /**
     * post
     *
     * @param url
     * @param ua
     * @param headerMap
     * @param requestBody
     * @param pCallback
     * @throws Exception
     */
    public void httpPostFile(String url, String ua, HashMap<String, String> headerMap, MultipartBody requestBody, final HttpUtilCallback pCallback) throws Exception {
        // Follows the same flow as httpPost, except that the caller supplies the multipart body,
        // so its boundary and part types set the Content-Type.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        proxy(builder);
        timeout(builder);
        OkHttpClient client = builder.build();
        Request.Builder request_builder = new Request.Builder();
        //使用url
        request_builder.url(url);
        //post
        request_builder.post(requestBody);
        //ua
        ua(request_builder, ua);
        //header
        if (headerMap != null) {
            for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                request_builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        Call call = client.newCall(request_builder.build());
        call.enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    if (pCallback != null) {
                        pCallback.onFailure(null);
                    }
                    return;
                }
                String rlt = response.body().string();
                if (pCallback != null) {
                    pCallback.onSuccess(rlt);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (pCallback != null) {
                    pCallback.onFailure(null);
                }
                e.printStackTrace();
            }

        });
    }

    /**
     * get
     *
     * @param url
     * @param ua
     * @param headerMap
     * @param pCallback
     * @throws Exception
     */
    public void httpGet(String url, String ua, HashMap<String, String> headerMap, final HttpUtilCallback pCallback) throws Exception {
        // No body is attached, so the builder keeps its default GET method.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        proxy(builder);
        timeout(builder);
        OkHttpClient client = builder.build();
        Request.Builder request_builder = new Request.Builder();
        //使用url
        request_builder.url(url);
        //ua
        ua(request_builder, ua);
        //header
        if (headerMap != null) {
            for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                request_builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        Call call = client.newCall(request_builder.build());
        call.enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    if (pCallback != null) {
                        pCallback.onFailure(null);
                    }
                    return;
                }
                String rlt = response.body().string();
                if (pCallback != null) {
                    pCallback.onSuccess(rlt);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (pCallback != null) {
                    pCallback.onFailure(null);
                }
                e.printStackTrace();
            }

        });
    }

    private void proxy(OkHttpClient.Builder builder) {
        //如果代理不为空
        if (proxyIp != null && proxyPort != -1) {
            // Only an HTTP-type proxy is configured here.
            builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyIp, proxyPort)));
        }
    }

    private void timeout(OkHttpClient.Builder builder) {
        // For example, setTimeout(5000, 10000) gives a 5 s connect limit and a 10 s limit for each
        // read and each write.
        builder.connectTimeout(connectionTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(soTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(soTimeout, TimeUnit.MILLISECONDS);
    }

    private void ua(Request.Builder builder, String ua) {
        //如果ua不为空
        if (ua != null) {
            // When ua is null this step is skipped, and OkHttp supplies its own default
            // User-Agent.
            builder.addHeader("User-Agent", ua);
        }
    }

    /**
     * 回调接口
     */
    public interface HttpUtilCallback {
        /**
         * Receives the full response body as text, and only for 2xx responses.
         */
        void onSuccess(String data);

        /**
         * Every failure path in this class passes null here.
         */
        void onFailure(String msg);
    }

}
