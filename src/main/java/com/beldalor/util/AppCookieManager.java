package com.beldalor.util;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.JavaNetCookieJar;

/**
 * Cookie jar for OkHttp that keeps cookies in a java.net.CookieManager. A null store means the
 * default in-memory one.
 */
public class AppCookieManager implements CookieJar {
    private final JavaNetCookieJar cookieJar;

    public AppCookieManager(CookieStore store, CookiePolicy policy) {
        cookieJar = new JavaNetCookieJar(new CookieManager(store, policy));
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        cookieJar.saveFromResponse(url, cookies);
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        return cookieJar.loadForRequest(url);
    }
}
