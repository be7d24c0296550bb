/*
 * Builds OkHttp requests carrying app-key and user-agent headers, sends them on the calling
 * thread, and keeps authentication cookies in step between preferences and the WebView cookie
 * store. request() creates the single shared OkHttpClient on first use; url, post and tag are
 * chained on the returned Request before send() executes it and wraps the outcome in a Result.
 * Cookie text from responses goes to updateWebViewCookies, whose background task merges it into a
 * JSON list saved under "set-cookie". setupWebViewCookies later reads that list plus stored tokens
 * and writes them into CookieManager. Static fields hold the client, user agent, app key and
 * preferences for all calls.
 */
package com.torvito.sdk.core;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.media.SdkUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;

import com.torvito.sdk.backend.NoticeApi;
import com.torvito.sdk.backend.model.NoticeResponse;
import com.torvito.sdk.common.SyncCookieHandler;
import com.torvito.util.OfferWallPrefs;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class Http {
    /**
     * Preference key whose value is a list of JSON-encoded HttpCookie objects joined by "||" (a
     * single "|" separator is also read).
     */
    public static final String COOKIES = "set-cookie";
    public static OkHttpClient sClient;
    public static String sUserAgent;
    public static String mAppKey;
    public static PersistentCookieJar mCookieJar;
    public static OfferWallPrefs mPrefUtil;

    /**
     * Formats a Set-Cookie style string; name "dbm", value "abc", domain ".sdkhost.example", path
     * "/" gives "dbm=abc; domain=.sdkhost.example; path=/". Returns null when no domain is set,
     * and callers then skip the cookie.
     */
    public static String getCookieString(HttpCookie cookie) {
        String cookieValue = cookie.getName() + "=" + cookie.getValue();
        String domain = cookie.getDomain();
        if (domain == null) return null;
        cookieValue += "; domain=" + domain;

        String path = cookie.getPath();
        if (path != null) cookieValue += "; path=" + path;

        if (cookie.getSecure()) cookieValue += "; secure";
        return cookieValue;
    }

    public static String getDefaultAgent(Context context) {
        // The WebView user agent is looked up once and cached in the static field for every later
        // request.
        if (sUserAgent == null || sUserAgent.isEmpty()) {
            sUserAgent = WebSettings.getDefaultUserAgent(context);
        }
        return sUserAgent;
    }

    public static String getDomain(String url) {
        String domain = null;
        if (url != null) {
            if (url.contains("sdkhost.example")) {
                domain = ".sdkhost.example";
            } else if (url.contains("filehost.example")) {
                domain = ".filehost.example";
            } else if (url.contains("rewardhost.example")) {
                domain = ".rewardhost.example";
            }
        }
        return domain;
    }

    /**
     * The background cookie merge reads this static mPrefUtil, so init or setupWebViewCookies must
     * have run before updateWebViewCookies.
     */
    public static void init(Context context) {
        if (context != null) {
            mPrefUtil = new OfferWallPrefs(context);
        }
    }

    /**
     * The key is kept statically, so later request(Context) calls send it too.
     */
    public static Request request(Context context, String appKey) {
        mAppKey = appKey;
        return request(context);
    }

    public static void setupWebViewCookies(Context context, String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        if (context != null) {
            if (mPrefUtil == null) {
                mPrefUtil = new OfferWallPrefs(context);
            }
            List<HttpCookie> cookies = new ArrayList<>();

            // Both hosts get "dbm" plus a "dbm_key" cookie whose value comes from "az_dbm"; empty
            // stored values are not sent.
            if (url.contains("www.sdkhost.example") || url.contains("www.filehost.example")) {
                // Auth cookies for the main hosts
                HttpCookie dbm = new HttpCookie("dbm", mPrefUtil.getString("dbm", ""));
                dbm.setDomain(getDomain(url));
                dbm.setPath("/");

                HttpCookie dbm_key = new HttpCookie("dbm_key", mPrefUtil.getString("az_dbm", ""));
                dbm_key.setDomain(getDomain(url));
                dbm_key.setPath("/");

                if (!mPrefUtil.getString("dbm", "").isEmpty()) {
                    cookies.add(dbm);
                }
                if (!mPrefUtil.getString("az_dbm", "").isEmpty()) {
                    cookies.add(dbm_key);
                }
            }
            // The reward host shares "dbm" but takes its "dbm_key" value from "moo_dbm".
            if (url.contains("app.rewardhost.example")) {
                // Auth cookies for the reward app host
                HttpCookie dbm = new HttpCookie("dbm", mPrefUtil.getString("dbm", ""));
                dbm.setDomain(getDomain(url));
                dbm.setPath("/");

                HttpCookie dbm_key = new HttpCookie("dbm_key", mPrefUtil.getString("moo_dbm", ""));
                dbm_key.setDomain(getDomain(url));
                dbm_key.setPath("/");

                if (!mPrefUtil.getString("dbm", "").isEmpty()) {
                    cookies.add(dbm);
                }
                if (!mPrefUtil.getString("moo_dbm", "").isEmpty()) {
                    cookies.add(dbm_key);
                }
            }
            // Handle Cookies
            String saved = mPrefUtil.getString(COOKIES, "");
            // UpdateCookieTask ends every entry with "||", so even one saved cookie is found by
            // the first branch.
            if (!saved.isEmpty()) {
                if (saved.contains("||")) {
                    String[] rawCookies = saved.split("\\|\\|");
                    for (String raw : rawCookies) {
                        HttpCookie savedCookie = App.gson().fromJson(raw, HttpCookie.class);
                        if (savedCookie != null) {
                            // Saved cookies are re-scoped to the current URL's domain; when that
                            // domain is null, getCookieString returns null and the cookie is not
                            // written.
                            savedCookie.setDomain(getDomain(url));
                            String cookieValue = getCookieString(savedCookie);
                            if (cookieValue != null) {
                                cookieManager.setCookie(savedCookie.getDomain(), cookieValue);
                            }
                        }
                    }
                } else if (saved.contains("|")) {
                    String[] rawCookies = saved.split("\\|");
                    for (String raw : rawCookies) {
                        HttpCookie savedCookie = App.gson().fromJson(raw, HttpCookie.class);
                        if (savedCookie != null) {
                            savedCookie.setDomain(getDomain(url));
                            String cookieValue = getCookieString(savedCookie);
                            if (cookieValue != null) {
                                cookieManager.setCookie(savedCookie.getDomain(), cookieValue);
                            }
                        }
                    }
                }
            }

            // Set all App Cookies to WebView
            for (HttpCookie cookie : cookies) {
                // Token cookies are written after the saved ones, so for the same name, domain and
                // path they replace what was just set.
                String cookieValue = getCookieString(cookie);
                if (cookieValue != null) {
                    cookieManager.setCookie(cookie.getDomain(), cookieValue);
                }
            }
            // flush persists cookies on API 21+; older releases use CookieSyncManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.flush();
            } else {
                CookieSyncManager.createInstance(context).sync();
            }
        }
    }

    public static void updateWebViewCookies(String url, String cookies) {
        if (cookies != null) {
            // The merge runs off the calling thread; a null cookie string writes nothing.
            new UpdateCookieTask(url, cookies).execute();
        }
    }

    public static Request request(Context context) {
        // Built once and reused until destroy() clears it, with 20-second connect, read and write
        // timeouts and cookies handled by SyncCookieHandler.
        if (sClient == null) {
            mCookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context));
            sClient = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .cookieJar(new SyncCookieHandler())
                    .build();
        }
        return new Request(context);
    }

    public static class Request {
        public Context mContext;
        public List<String> mLog = new ArrayList<String>();
        public okhttp3.Request.Builder mBuilder = new okhttp3.Request.Builder();
        public String mUrl;
        public OfferWallPrefs mPrefUtil;

        public Request(Context context) {
            if (context != null) {
                mPrefUtil = new OfferWallPrefs(context);
            }
            // set App key to Header
            if (mAppKey != null) {
                // Prefer the app key from the cached notice response
                NoticeResponse response = NoticeApi.getNoticeResponse(context);
                if (response != null) {
                    String appKey = response.credential.app_key;
                    if (appKey != null) {
                        mAppKey = appKey;
                    }
                }
                // End update app key
                mBuilder.addHeader("App-Key", mAppKey);
                mLog.add("App-Key: " + mAppKey);
            }

            String userAgent = getDefaultAgent(context);
            if (userAgent != null) {
                mBuilder.addHeader("User-Agent", userAgent);
                mLog.add("User Agent: " + userAgent);
            }
            mContext = context;
        }

        /**
         * Returns an unexecuted Call so the caller can run or enqueue it; the collected log is not
         * printed on this path.
         */
        public Call call() {
            return sClient.newCall(mBuilder.build());
        }

        /**
         * Adds token fields into the caller's map itself; url() must be called first because mUrl
         * is read whenever preferences exist.
         */
        public Request post(Map<String, String> dataList) {
            if (dataList != null) {
                FormBody.Builder builder = new FormBody.Builder();

                if (mPrefUtil != null) {
                    if (!mPrefUtil.getString("dbm", "").isEmpty()) {
                        dataList.put("dbm", mPrefUtil.getString("dbm", ""));
                    }
                    if (mUrl.contains("sdkhost.example") && !mPrefUtil.getString("az_dbm", "").isEmpty()) {
                        dataList.put("dbm_key", mPrefUtil.getString("az_dbm", ""));
                    }
                    // Checked after the sdkhost test, so a URL containing both host names gets the
                    // "moo_dbm" value.
                    if (mUrl.contains("rewardhost.example") && !mPrefUtil.getString("moo_dbm", "").isEmpty()) {
                        dataList.put("dbm_key", mPrefUtil.getString("moo_dbm", ""));
                    }
                }

                for (Map.Entry<String, String> entry : dataList.entrySet()) {
                    String value = entry.getValue();
                    // Null values are sent as empty strings instead of failing the form builder.
                    if (value == null) {
                        Logger.d("Http post(), value is null, key=" + entry.getKey());
                        value = "";
                    }
                    builder.add(entry.getKey(),  value);
                }
                // Only parameter names are logged, the values may hold auth tokens
                mLog.add("PARAM: " + dataList.keySet().toString());
                mBuilder.post(builder.build());
            }
            return this;
        }

        public Request tag(String tag) {
            mBuilder.tag(tag);
            return this;
        }

        public Request url(String url) {
            mUrl = url;
            mBuilder.url(url);
            // Inserted at the front so the URL prints first even if headers or params were logged
            // before it.
            mLog.add(0, "URL: " + url);
            return this;
        }

        /**
         * Blocks on the network call. Result is OFFLINE when there is no connection or destroy()
         * cleared the client, NETWORK for a non-2xx response or IOException, and otherwise carries
         * the body text.
         */
        public Result send() {
            Result result;

            String data = null;
            if (SdkUtils.isOnline(mContext) && sClient != null) {
                try {
                    Response response = sClient.newCall(mBuilder.build()).execute();
                    mLog.add("Code: " + response.code() + " " + response.message());

                    if (response.isSuccessful()) {
                        // The body is read before close(), which releases the connection.
                        data = response.body().string();
                    }
                    response.close();

                } catch (IOException e) {
                    mLog.add("Error: " + e.getMessage());
                }

                if (data != null) {
                    mLog.add("Response: " + data);
                    result = new Result(null, data);
                } else {
                    result = new Result(Error.NETWORK, null, null);
                }
            } else {
                result = new Result(Error.OFFLINE, null, null);
            }
            for (String log : mLog) {
                // Each line is prefixed with this request's hash code so lines from concurrent
                // requests can be told apart.
                Logger.d("HTTP[" + Integer.toHexString(hashCode()) + "] " + log);
            }
            return result;
        }
    }

    private static class UpdateCookieTask extends AsyncTask<Void, Void, Void> {
        public String mUrl, mCookieString;

        public UpdateCookieTask(String url, String cookieString) {
            mUrl = url;
            mCookieString = cookieString;
        }

        @Override
        public Void doInBackground(Void... voids) {
            if (!mCookieString.isEmpty()) {
                try {
                    String cacheValue = mPrefUtil.getString(COOKIES, "");
                    Map<String, String> cookiesMap = new HashMap<>();

                    if (!cacheValue.isEmpty()) {
                        // Existing entries are keyed by cookie name and keep their raw JSON, so
                        // untouched cookies are written back unchanged.
                        if (cacheValue.contains("||")) {
                            String[] rawCookies = cacheValue.split("\\|\\|");
                            for (String raw : rawCookies) {
                                HttpCookie savedCookie = App.gson().fromJson(raw, HttpCookie.class);
                                cookiesMap.put(savedCookie.getName(), raw);
                            }
                        } else if (cacheValue.contains("|")) {
                            String[] rawCookies = cacheValue.split("\\|");
                            for (String raw : rawCookies) {
                                HttpCookie savedCookie = App.gson().fromJson(raw, HttpCookie.class);
                                cookiesMap.put(savedCookie.getName(), raw);
                            }
                        }
                    }

                    // Parse the incoming cookies
                    String[] cookies = mCookieString.split(";");

                    // "a=1; b=x=y" splits into "a=1" and " b=x=y"; the limit of 2 keeps "=" inside
                    // values, giving key "b" and value "x=y". Pieces without "=" are skipped, as
                    // is every piece when the URL maps to no domain.
                    for (String cookie : cookies) {
                        String[] keyVal = cookie.split("=", 2);
                        if (keyVal.length >= 2) {
                            String domain = getDomain(mUrl);
                            if (domain != null) {
                                String key = keyVal[0].trim();
                                String val = keyVal[1].trim();

                                HttpCookie incCookie = new HttpCookie(key, val);
                                incCookie.setDomain(domain);
                                incCookie.setPath("/");
                                // 365 × 24 × 3600 = 31,536,000 seconds.
                                incCookie.setMaxAge(365 * 24 * 3600); // Set MaxAge for 1 year

                                // Check existing cookies
                                if (cookiesMap.containsKey(key)) {
                                    cookiesMap.remove(key);
                                }
                                // A new cookie replaces any saved one with the same name, whatever
                                // its domain.
                                cookiesMap.put(key, App.gson().toJson(incCookie, HttpCookie.class));
                            }
                        }
                    }
                    // Save for next time
                    StringBuilder builder = new StringBuilder();
                    Iterator iterator = cookiesMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry pair = (Map.Entry) iterator.next();
                        // Every entry is followed by "||", matching the separator
                        // setupWebViewCookies checks first; order follows HashMap iteration.
                        builder.append(pair.getValue()).append("||");
                    }
                    mPrefUtil.putString(COOKIES, builder.toString());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * The next request() call builds a fresh client and cookie jar.
     */
    public static void destroy() {
        sClient = null;
    }
}
