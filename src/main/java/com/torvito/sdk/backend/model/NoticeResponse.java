/*
 * Gson model whose field names mirror the JSON keys, for example credential.app_key.
 */
package com.torvito.sdk.backend.model;

public class NoticeResponse {
    public Credential credential;

    public static class Credential {
        public String app_key;
    }
}
