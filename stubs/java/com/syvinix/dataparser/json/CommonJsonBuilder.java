// Stand-in for the maker's JSON library (com.syvinix.dataparser), which no registry serves: the
// members this app calls, handing on to Gson.
package com.syvinix.dataparser.json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CommonJsonBuilder {
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /** Null or empty text gives null. */
    public static <T> T toObject(String json, Class<T> cls) {
        return fromJson(json, cls);
    }

    public static <T> T fromJson(String json, Class<T> cls) {
        return json == null || json.isEmpty() ? null : GSON.fromJson(json, cls);
    }

    public static <T> T fromJson(String json, Type type) {
        return json == null || json.isEmpty() ? null : GSON.fromJson(json, type);
    }

    /** A JSON array as a list (an ArrayList, as the callers cast it); null or empty text gives an empty list. */
    public static <T> List<T> toObjectArray(String json, Class<T> cls) {
        ArrayList<T> list = new ArrayList<>();
        if (json == null || json.isEmpty()) {
            return list;
        }
        for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
            list.add(GSON.fromJson(element, cls));
        }
        return list;
    }
}
