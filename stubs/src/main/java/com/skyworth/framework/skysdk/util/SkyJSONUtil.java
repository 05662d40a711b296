package com.skyworth.framework.skysdk.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;

/** Stand-in for the platform SDK's JSON helper, handing on to Gson. */
public class SkyJSONUtil {
    private static final SkyJSONUtil INSTANCE = new SkyJSONUtil();

    private final Gson gson = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .create();

    public static SkyJSONUtil getInstance() {
        return INSTANCE;
    }

    /** The JSON of an object's fields, or of a map or a list. */
    public String compile(Object obj) {
        return gson.toJson(obj);
    }

    /** An instance of clazz read from text; null when the text is empty or isn't JSON of that shape. */
    public <T> T parse(String text, Class<T> clazz) {
        if (text == null || text.trim().isEmpty())
            return null;
        try {
            return gson.fromJson(text, clazz);
        } catch (JsonParseException | IllegalStateException | ClassCastException e) {
            return null;
        }
    }
}
