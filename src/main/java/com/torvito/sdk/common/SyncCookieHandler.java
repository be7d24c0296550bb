/*
 * Keeps the OkHttp client's cookies in the WebView CookieManager. Responses write their cookies
 * there, and requests read back what it holds for the URL, so both share one store.
 */
package com.torvito.sdk.common;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * The HTTP client's cookie jar. It keeps the client's cookies and the WebView's in step through
 * CookieManager.
 */
public class SyncCookieHandler implements CookieJar {
    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        CookieManager cookieManager = CookieManager.getInstance();
        for (Cookie cookie : cookies) {
            // Each cookie is written in Set-Cookie form, so attributes such as path and expiry go
            // along with name and value.
            cookieManager.setCookie(url.toString(), cookie.toString());
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> cookies = new ArrayList<>();
        String header = CookieManager.getInstance().getCookie(url.toString());
        // getCookie gives null when nothing is stored for the URL, which yields an empty list.
        if (header != null) {
            // The header is name=value pairs separated by semicolons. Each pair is parsed against
            // the request URL, and pairs that fail to parse are dropped.
            for (String pair : header.split(";")) {
                Cookie cookie = Cookie.parse(url, pair.trim());
                if (cookie != null) {
                    cookies.add(cookie);
                }
            }
        }
        return cookies;
    }
}
