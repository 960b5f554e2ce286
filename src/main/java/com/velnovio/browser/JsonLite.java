/*
 * The account screen's JSON needs: a quoted string for request bodies and a one-level object read
 * from the relay's responses. Both hand on to JsonCodec.
 */
package com.velnovio.browser;

import java.util.LinkedHashMap;
import java.util.Map;

/** Flat JSON helpers over {@link JsonCodec}. Android-free. */
public final class JsonLite {

    private JsonLite() {}

    /** A JSON string literal, quotes included. */
    public static String jsString(String s) {
        return JsonCodec.quote(s);
    }

    /**
     * The top-level members of a JSON object (strings as String, numbers as Long or Double,
     * nested values as JsonCodec types), or null when the text is not a valid object. Never throws.
     */
    public static Map<String, Object> parseFlatObject(String json) {
        try {
            JsonCodec.JsonObject obj = JsonCodec.parseObject(json);
            if (obj == null) return null;
            Map<String, Object> out = new LinkedHashMap<>();
            for (String key : obj.keys()) out.put(key, obj.get(key));
            return out;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
