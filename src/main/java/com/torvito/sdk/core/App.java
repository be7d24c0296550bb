package com.torvito.sdk.core;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class App {
    public static Json sJson;

    public static Json gson() {
        if (sJson == null) {
            sJson = new Json(new Gson());
        }
        return sJson;
    }

    public static class Json {
        public final Gson gson;

        public Json(Gson gson) {
            this.gson = gson;
        }

        public <T> T a(String json, Class<T> type) {
            return gson.fromJson(json, type);
        }

        public String a(Object src, Type type) {
            return gson.toJson(src, type);
        }
    }
}
