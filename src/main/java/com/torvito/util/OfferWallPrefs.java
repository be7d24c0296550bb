/*
 * Thin wrapper over the private torvito_offer_wall preferences. Getters return the supplied
 * default when a key is absent, and setters save each value through apply.
 */
package com.torvito.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the SDK's preferences file, torvito_offer_wall.
 */
public class OfferWallPrefs {
    public SharedPreferences prefs;

    public OfferWallPrefs(Context context) {
        prefs = context.getSharedPreferences("torvito_offer_wall", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background, but the new value is visible to reads straight
        // away.
        prefs.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
