/*
 * Wraps one lazily created, shared Gson used to convert objects to and from JSON, including
 * turning a JSON array into a typed list.
 */
package com.landenex.android.share.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

public class landenexGsonUtil {
    private static Gson gson;

    /**
     * On a parse error, returns a new instance from the class's no-argument constructor, or null
     * if that fails too; null or empty input gives null from Gson without any error.
     */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        try {
            return getGson().fromJson(json, classOfT);
        } catch (Exception e) {
            landenexLog.e("landenexGsonUtil.fromJson failed: "+e.getMessage());
            landenexLog.exception(e);
            T t;
            try {
                t = classOfT.newInstance();
            } catch (Exception e1) {
                landenexLog.e("landenexGsonUtil.fromJson failed: "+e1.getMessage());
                landenexLog.exception(e1);
                t = null;
            }
            return t;
        }
    }

    /**
     * Synchronized so concurrent first calls never build two instances.
     */
    private static synchronized Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder().create();
        }
        return gson;
    }

    public static String toJson(Object object) {
        return getGson().toJson(object);
    }

    /**
     * Null or empty input gives an empty list. Each element is converted on its own with clazz, so
     * [{...},{...}] yields two items. Non-array input throws.
     */
    public static <T> List<T> toList(String jsonString, Class<T> clazz) {
        List<T> list = new ArrayList<T>();
        if (TextUtils.isEmpty(jsonString)) {
            return list;
        }
        JsonArray jsonArray = getGson().fromJson(jsonString, JsonArray.class);
        for (int i = 0; i < jsonArray.size(); i++) {
            list.add(getGson().fromJson(jsonArray.get(i), clazz));
        }
        return list;
    }

}
