package com.jallafen.android.common.utils;

import android.net.Uri;
import android.webkit.CookieManager;

import com.jallafen.android.common.services.Settings;

import org.apache.http.client.HttpClient;
import org.apache.http.cookie.Cookie;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * Keeps one cookie jar for the app's own HTTP client (the volley requests) and copies its cookies
 * to and from the web views' CookieManager for the web site, so both are signed in alike.
 */
public class FuzzyCookieMonster {

    private static final BasicCookieStore cookieStore = new BasicCookieStore();
    private static HttpClient client;

    /**
     * Built from the client API that Android's own org.apache.http classes (the platform's
     * SSLSocketFactory among them) share; a thread-safe pool, as volley sends from several threads.
     */
    public static synchronized HttpClient getClient() {
        if (client == null) {
            HttpParams params = new BasicHttpParams();
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            DefaultHttpClient defaultClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
            defaultClient.setCookieStore(cookieStore);
            client = defaultClient;
        }
        return client;
    }

    /**
     * Drops the cookies of both the app's client and the web views.
     */
    public static void clearCookies() {
        cookieStore.clear();
        CookieManager.getInstance().removeAllCookies(null);
    }

    /**
     * Copies the web site's cookies from the web views into the app's client.
     */
    public static void webviewToAsync() {
        String webBaseUrl = Settings.webBaseUrl();
        String cookies = CookieManager.getInstance().getCookie(webBaseUrl);
        if (cookies == null) {
            return;
        }
        for (String pair : cookies.split(";")) {
            int equals = pair.indexOf('=');
            if (equals < 1) {
                continue;
            }
            BasicClientCookie cookie = new BasicClientCookie(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
            cookie.setDomain(Uri.parse(webBaseUrl).getHost());
            cookie.setPath("/");
            cookieStore.addCookie(cookie);
        }
    }

    /**
     * Copies the app's client cookies into the web views.
     */
    public static void asyncToWebview() {
        CookieManager cookieManager = CookieManager.getInstance();
        String scheme = Uri.parse(Settings.webBaseUrl()).getScheme();
        for (Cookie cookie : cookieStore.getCookies()) {
            String path = cookie.getPath() == null ? "/" : cookie.getPath();
            cookieManager.setCookie(scheme + "://" + cookie.getDomain() + path, cookie.getName() + "=" + cookie.getValue() + "; path=" + path);
        }
        cookieManager.flush();
    }
}
