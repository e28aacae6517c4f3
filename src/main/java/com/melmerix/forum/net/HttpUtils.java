/*
 * Sends a POST through Apache HttpClient. buildUrl joins the host, path and query parameters;
 * createClient makes a fresh DefaultHttpClient for each call and registers an https scheme when
 * the host asks for it; post adds the headers and an optional UTF-8 body before executing. The
 * HttpResponse is handed back to the caller unread.
 */
package com.melmerix.forum.net;

import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpUtils {

    /**
     * An entry with an empty key contributes its value raw and unencoded, and an entry with a key
     * but an empty value contributes the bare key. Otherwise it adds key=value with the value
     * URL-encoded, so {q: "a b"} gives host + url + "?q=a+b".
     */
    private static String buildUrl(String host, String url, Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        sb.append(host);

        if (!TextUtils.isEmpty(url)) {
            sb.append(url);
        }

        if (params != null) {
            StringBuilder urlParams = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (urlParams.length() > 0) {
                    urlParams.append("&");
                }

                if (TextUtils.isEmpty(entry.getKey())) {
                    if (!TextUtils.isEmpty(entry.getValue())) {
                        urlParams.append(entry.getValue());
                    }
                }
                if (!TextUtils.isEmpty(entry.getKey())) {
                    urlParams.append(entry.getKey());
                }
                if (!TextUtils.isEmpty(entry.getValue()) && !TextUtils.isEmpty(entry.getKey())) {
                    urlParams.append("=").append(URLEncoder.encode(entry.getValue(), "utf-8"));
                }
            }
            if (urlParams.length() > 0) {
                sb.append("?").append(urlParams);
            }
        }

        return sb.toString();
    }

    /**
     * header must not be null, since its entries are iterated directly. params may be null, and
     * body may be empty, in which case no entity is set.
     */
    public static HttpResponse post(String host, String url, String token, Map<String,String> header, Map<String, String> params, String body) throws IOException {
        HttpClient httpClient = createClient(host);

        HttpPost httpPost = new HttpPost(buildUrl(host, url, params));

        for (Map.Entry<String, String> entry : header.entrySet()) {
            httpPost.addHeader(entry.getKey(), entry.getValue());
        }

        if (!TextUtils.isEmpty(body)) {
            httpPost.setEntity(new StringEntity(body, "utf-8"));
        }

        return httpClient.execute(httpPost);
    }

    private static HttpClient createClient(String host) {
        DefaultHttpClient client = new DefaultHttpClient();

        if (host.startsWith("https://")) {
            configureHttps(client);
        }

        return client;
    }

    // 使用系统证书校验，并校验主机名
    private static void configureHttps(HttpClient client) {
        SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        // Registering under the name https on port 443 replaces the client's default https scheme
        // with this factory and its hostname verifier.
        client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", sslSocketFactory, 443));
    }
}
