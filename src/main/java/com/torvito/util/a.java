package com.torvito.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the SDK's preferences file, torvito_offer_wall.
 */
public class a {
    public SharedPreferences prefs;

    public a(Context context) {
        prefs = context.getSharedPreferences("torvito_offer_wall", Context.MODE_PRIVATE);
    }

    public String a(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public boolean a(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void b(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void b(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
