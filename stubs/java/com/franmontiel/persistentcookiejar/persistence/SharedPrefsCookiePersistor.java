// Stand-in for PersistentCookieJar's SharedPrefsCookiePersistor, which Maven Central does not
// serve. Http only constructs it.
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;

public class SharedPrefsCookiePersistor {
    public final Context context;

    public SharedPrefsCookiePersistor(Context context) {
        // Unlike the library's constructor, this only keeps the context and opens no shared
        // preferences.
        this.context = context;
    }
}
