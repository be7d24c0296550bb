/*
 * A static slot for preferences that other code fills; it is null until then.
 */
package com.torvito.util;

import android.content.SharedPreferences;

/**
 * The torvito_offer_wall preferences, opened by ScreenshotService.
 */
public class Preferences {
    public static SharedPreferences sharedPreferences;
}
