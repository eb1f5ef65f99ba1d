/*
 * Thin wrappers around one shared Gson instance, which is reused for every conversion on any
 * thread.
 */
package com.calnotix.callkit.utils;

import com.google.gson.Gson;

public class JsonUtils {

    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /**
     * A null text gives null.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        return json == null ? null : GSON.fromJson(json, clazz);
    }
}
