/*
 * Wraps Gson for turning objects into JSON text and for reading values out of parsed objects.
 * parseObject turns any input into a JsonObject, falling back to an empty one, and parseToMap
 * builds on it; getIntOr and getStringOr look a key up directly or by a dotted path and return a
 * default when anything is missing or null. The Gson instances and the parser are shared statics.
 */
package com.belrozo.ntv.util2;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class JsonUtils {


    private static Gson prettyGson = (new GsonBuilder()).setPrettyPrinting().create();
    private static Gson gson = (new GsonBuilder()).create();
    private static JsonParser parser = new JsonParser();

    public JsonUtils() {
    }

    // A key that is not present directly is treated as a dotted path into nested objects.
    public static Integer getIntOr(JsonObject object, String key, Integer defaultValue) {
        if (object != null && key != null) {
            if (object.has(key)) {
                JsonElement element = object.get(key);
                // A JSON null counts as missing, so the default is returned rather than a
                // conversion being attempted.
                return element.isJsonNull() ? defaultValue : element.getAsInt();
            } else {
                String[] parts = key.split("\\.");
                int last = parts.length - 1;
                // A missing key with no dot splits into one part, so it gives the default.
                if (last <= 0) {
                    return defaultValue;
                } else {
                    for(int index = 0; index < last; ++index) {
                        if (!object.has(parts[index]) || !object.get(parts[index]).isJsonObject()) {
                            return defaultValue;
                        }

                        // Descends one level per part; e.g. key "a.b" on {"a":{"b":5}} moves into
                        // the "a" object here, and the recursive call then finds b and returns 5.
                        object = object.getAsJsonObject(parts[index]);
                    }

                    // The last part holds no dot, so this call ends at a direct lookup or the
                    // default.
                    return getIntOr(object, parts[last], defaultValue);
                }
            }
        } else {
            return defaultValue;
        }
    }

    public static String getString(JsonObject object, String key) {
        return getStringOr(object, key, null);
    }

    // A key that is not present directly is treated as a dotted path into nested objects.
    public static String getStringOr(JsonObject object, String key, String defaultValue) {
        if (object != null && key != null) {
            if (object.has(key)) {
                return object.get(key).isJsonNull() ? defaultValue : object.get(key).getAsString();
            } else {
                String[] parts = key.split("\\.");
                int last = parts.length - 1;
                // Same path rules as getIntOr: a missing key without a dot, or any step that is
                // absent or not an object, yields the default.
                if (last <= 0) {
                    return defaultValue;
                } else {
                    for(int index = 0; index < last; ++index) {
                        if (!object.has(parts[index]) || !object.get(parts[index]).isJsonObject()) {
                            return defaultValue;
                        }

                        object = object.getAsJsonObject(parts[index]);
                    }

                    return getStringOr(object, parts[last], defaultValue);
                }
            }
        } else {
            return defaultValue;
        }
    }

    public static String toJson(Object value) {
        return toJsonWithFormat(value, false);
    }

    public static String toJsonWithFormat(Object value, boolean pretty) {
        return pretty ? prettyGson.toJson(value) : gson.toJson(value);
    }

    /**
     * Values are text, not converted objects: a string, number or boolean gives its value's text
     * and any other member its JSON text. {"a":"x","b":1} maps a to "x" and b to "1".
     */
    public static Map<String, Object> parseToMap(String json) {
        Map<String, Object> map = new HashMap<>();
        // Invalid or non-object input gives an empty map, since parseObject never fails.
        Iterator<Entry<String, JsonElement>> iterator = parseObject(json).entrySet().iterator();

        while(iterator.hasNext()) {
            Entry<String, JsonElement> entry = iterator.next();
            JsonElement value = entry.getValue();
            map.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }

        return map;
    }

    /**
     * Never returns null: null input, unparsable text, a JSON null and a non-object top level such
     * as an array all give an empty object, the last because getAsJsonObject throws and the catch
     * takes over.
     */
    public static JsonObject parseObject(String json) {
        try {
            if (json == null) {
                return new JsonObject();
            } else {
                JsonElement element = parser.parse(json);
                if (element != null && !element.isJsonNull()) {
                    return element.getAsJsonObject();
                } else {
                    return new JsonObject();
                }
            }
        } catch (Exception e) {
            return new JsonObject();
        }
    }
}
