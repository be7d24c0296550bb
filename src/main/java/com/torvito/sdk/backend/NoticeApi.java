/*
 * Parses the notice response stored under notice_response in the SDK's preferences, using the
 * shared Gson.
 */
package com.torvito.sdk.backend;

import android.content.Context;

import com.torvito.sdk.backend.model.NoticeResponse;
import com.torvito.sdk.core.App;
import com.torvito.util.OfferWallPrefs;

public class NoticeApi {
    public static final String NOTICE_RESPONSE = "notice_response";

    /**
     * The notice response kept as JSON in the SDK's prefs, or null when none is kept.
     */
    public static NoticeResponse getNoticeResponse(Context context) {
        if (context == null) return null;
        String json = new OfferWallPrefs(context).getString(NOTICE_RESPONSE, "");
        // The empty default for a missing key means nothing is stored. Any other text goes to
        // Gson, which throws on malformed JSON.
        return json.isEmpty() ? null : App.gson().fromJson(json, NoticeResponse.class);
    }
}
