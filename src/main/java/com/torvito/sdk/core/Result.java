/*
 * Holds an error kind, a body and an optional message in final fields. The two-argument
 * constructor leaves message null.
 */
package com.torvito.sdk.core;

/**
 * What Http.Request.send() gives: the body, or the error that stopped it.
 */
public class Result {
    public final Error error;
    public final String data;
    public final String message;

    public Result(Error error, String data) {
        this(error, data, null);
    }

    public Result(Error error, String data, String message) {
        this.error = error;
        this.data = data;
        this.message = message;
    }
}
