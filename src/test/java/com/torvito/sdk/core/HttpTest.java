/*
 * Robolectric tests of Http against a local MockWebServer: each post goes through the
 * Http.request(app, key).url(...).post(form).send() chain and yields a Result with either the body
 * or an Error. Http keeps static state (the shared OkHttpClient sClient and mPrefUtil) and the
 * WebView CookieManager is process-wide, so setUp destroys the client, clears mPrefUtil and
 * removes all cookies before each test. Stored prefs such as "dbm", "az_dbm", "moo_dbm",
 * "notice_response" and Http.COOKIES decide what is sent.
 */
package com.torvito.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import com.torvito.util.OfferWallPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.HttpCookie;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    Application app;
    MockWebServer server = new MockWebServer();
    OfferWallPrefs prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = new OfferWallPrefs(app);
        server.start();
        Http.destroy();
        Http.mPrefUtil = null;
        CookieManager.getInstance().removeAllCookies(null);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * The server runs on localhost, so sdkhost.example and rewardhost.example appear only in the
     * path; the choice of auth fields is thus expected to match on the URL text.
     */
    Result post(String path, Map<String, String> form) {
        return Http.request(app, "given-key").url(server.url(path).toString()).post(form).send();
    }

    static Map<String, String> form() {
        Map<String, String> form = new HashMap<>();
        form.put("offer", "7");
        return form;
    }

    @Test
    public void postSendsTheFormWithHeadersAndAuthFieldsByHostAndReturnsTheBody() throws Exception {
        prefs.putString("dbm", "D1");
        prefs.putString("az_dbm", "AZ");
        prefs.putString("moo_dbm", "MOO");
        server.enqueue(new MockResponse().setBody("{\"ok\":1}"));
        Result result = post("/sdkhost.example/api", form());
        assertNull(result.error);
        assertEquals("{\"ok\":1}", result.data);
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("given-key", request.getHeader("App-Key"));
        assertEquals(WebSettings.getDefaultUserAgent(app), request.getHeader("User-Agent"));
        // Fields are compared as sets since neither the form map nor the added fields have a fixed
        // order; dbm is always added and the sdkhost URL also gets dbm_key from az_dbm.
        assertEquals(fields("offer=7", "dbm=D1", "dbm_key=AZ"), fields(request.getBody().readUtf8().split("&")));
        // Logger.TAG logs are expected to include the status code.
        assertTrue(ShadowLog.getLogsForTag(Logger.TAG).stream().anyMatch(log -> log.msg.contains("Code: 200")));

        // A cached notice response's key wins; the reward host takes its own key.
        prefs.putString("notice_response", "{\"credential\":{\"app_key\":\"notice-key\"}}");
        server.enqueue(new MockResponse().setBody("ok"));
        post("/rewardhost.example/api", form());
        request = server.takeRequest();
        assertEquals("notice-key", request.getHeader("App-Key"));
        assertEquals(fields("offer=7", "dbm=D1", "dbm_key=MOO"), fields(request.getBody().readUtf8().split("&")));

        server.enqueue(new MockResponse().setBody("ok"));
        post("/other", form());
        // A URL naming neither host gets only dbm.
        assertEquals(fields("offer=7", "dbm=D1"), fields(server.takeRequest().getBody().readUtf8().split("&")));
    }

    /**
     * Sets make the comparison ignore order and duplicates.
     */
    static java.util.Set<String> fields(String... pairs) {
        return new java.util.HashSet<>(java.util.Arrays.asList(pairs));
    }

    @Test
    public void failedCallOrStatusGivesNetworkAndNoNetworkGivesOfflineWithoutSending() throws Exception {
        // A 500 counts as a network failure and its body "down" is dropped.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("down"));
        Result result = post("/api", form());
        assertEquals(Error.NETWORK, result.error);
        assertNull(result.data);

        // With the server shut down the connection fails, which also gives NETWORK.
        server.shutdown();
        assertEquals(Error.NETWORK, post("/api", form()).error);

        // No active network gives OFFLINE before anything is sent: the count stays 1, the only
        // request to arrive being the 500 one.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(Error.OFFLINE, post("/api", form()).error);
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void clientCookiesAndWebViewCookiesStayInStepUntilDestroy() throws Exception {
        String url = server.url("/api").toString();
        CookieManager.getInstance().setCookie(url, "lang=en");
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "sid=abc; Path=/").setBody("ok"));
        post("/api", form());
        // The client sends the WebView's cookie for the URL and copies the response's Set-Cookie
        // into the CookieManager.
        assertEquals("lang=en", server.takeRequest().getHeader("Cookie"));
        assertTrue(CookieManager.getInstance().getCookie(url).contains("sid=abc"));

        OkHttpClient client = Http.sClient;
        // After destroy the next post builds a new client, which still sends both cookies, so they
        // outlive the client.
        Http.destroy();
        assertNull(Http.sClient);
        server.enqueue(new MockResponse().setBody("ok"));
        post("/api", form());
        assertNotSame(client, Http.sClient);
        String cookies = server.takeRequest().getHeader("Cookie");
        assertTrue(cookies.contains("lang=en") && cookies.contains("sid=abc"));
    }

    @Test
    public void storedCookiesAreKeptByNameAndHandedToTheWebView() {
        // AsyncTask work now runs inline, so anything init or the cookie updates hand to a task
        // has finished when the next line runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Http.init(app);
        // An older list, single-separated.
        HttpCookie old = new HttpCookie("a", "0");
        HttpCookie kept = new HttpCookie("k", "9");
        // Read back below, the saved list is split on "||"; the stored "k" must survive the older
        // format.
        prefs.putString(Http.COOKIES, App.gson().toJson(old, HttpCookie.class) + "|" + App.gson().toJson(kept, HttpCookie.class));
        // The sdkhost cookies replace the stored "a" by name, keep "b" whole though its value
        // holds "=" signs, and take the domain .sdkhost.example; the elsewhere.example cookie is
        // not saved, so only a, b and k remain.
        Http.updateWebViewCookies("https://www.sdkhost.example/page", "a=1; b=Yg==");
        Http.updateWebViewCookies("https://elsewhere.example/page", "c=3");

        String[] saved = prefs.getString(Http.COOKIES, "").split("\\|\\|");
        Map<String, HttpCookie> byName = new HashMap<>();
        for (String json : saved) {
            HttpCookie cookie = App.gson().fromJson(json, HttpCookie.class);
            byName.put(cookie.getName(), cookie);
        }
        assertEquals(fields("a", "b", "k"), byName.keySet());
        assertEquals("1", byName.get("a").getValue());
        assertEquals("Yg==", byName.get("b").getValue());
        assertEquals(".sdkhost.example", byName.get("b").getDomain());

        prefs.putString("dbm", "D1");
        prefs.putString("az_dbm", "AZ");
        // Setup for the page is expected to put dbm, dbm_key from az_dbm, and every stored cookie
        // into the WebView under .sdkhost.example.
        Http.setupWebViewCookies(app, "https://www.sdkhost.example/page");
        String cookies = CookieManager.getInstance().getCookie(".sdkhost.example");
        assertNotNull(cookies);
        for (String pair : new String[] {"dbm=D1", "dbm_key=AZ", "a=1", "b=Yg==", "k=9"}) {
            assertTrue(cookies, cookies.contains(pair));
        }
    }
}
