/*
 * Creates one Gson on the first call to gson() and returns the same instance afterwards.
 */
package com.torvito.sdk.core;

import com.google.gson.Gson;

public class App {
    public static Gson sGson;

    public static Gson gson() {
        if (sGson == null) {
            sGson = new Gson();
        }
        return sGson;
    }
}
