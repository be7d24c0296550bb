// Stand-in for PersistentCookieJar, which Maven Central does not serve. Http only constructs it;
// the client's cookies go through SyncCookieHandler.
package com.franmontiel.persistentcookiejar;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

/**
 * Unlike the library's class, this one implements no okhttp3 CookieJar, so it cannot serve a
 * client's cookies.
 */
public class PersistentCookieJar {
    public final SetCookieCache cache;
    public final SharedPrefsCookiePersistor persistor;

    public PersistentCookieJar(SetCookieCache cache, SharedPrefsCookiePersistor persistor) {
        this.cache = cache;
        this.persistor = persistor;
    }
}
