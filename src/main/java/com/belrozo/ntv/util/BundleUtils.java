/*
 * Builds Android Bundles in two ways. jsonToBundle reads the top-level entries of a JSON object
 * and stores each one as an int or a string. pairsToBundle reads alternating key and value
 * arguments and stores each value according to its runtime type. Neither method creates nested
 * bundles.
 */
package com.belrozo.ntv.util;

import android.os.Bundle;

import com.belrozo.ntv.util2.JsonUtils;
import com.google.gson.JsonElement;

import java.util.Map;

public class BundleUtils {

    /**
     * json 转 Bundle
     */
    public static Bundle jsonToBundle(String json) {
        // Null or empty input returns an empty bundle. If parsing fails, the stack trace is
        // printed and the bundle is returned with whatever it already holds.
        Bundle bundle = new Bundle();
        if (json != null && json.length() > 0) {
            try {
                for (Map.Entry<String, JsonElement> entry : JsonUtils.parseObject(json).entrySet()) {
                    String key = entry.getKey();
                    JsonElement value = entry.getValue();
                    try {
                        // Each value is tried as an int first, so numeric strings like "12" become
                        // ints and fractional numbers are truncated. Anything getAsInt rejects is
                        // stored as text: a string without its quotes, anything else as its JSON text.
                        bundle.putInt(key, value.getAsInt());
                    } catch (Exception ex) {
                        bundle.putString(key, value.isJsonPrimitive() ? value.getAsString() : value.toString());
                    }
                }
            } catch (Exception exJson) {
                exJson.printStackTrace();
            }
        }
        return bundle;
    }

    /**
     * key value分别相邻放在一起的数组转bundle
     * 支持：Boolean、String、Integer、Float、Double，其余均以String类型处理
     */
    public static Bundle pairsToBundle(Object... pairs) {
        // A null argument, zero arguments or an odd count returns null rather than an empty
        // bundle, so ("a", 1, "b") gives null.
        if (pairs == null || pairs.length == 0 || pairs.length % 2 > 0) {
            return null;
        }

        Bundle bundle = new Bundle();
        Object key;
        Object value;
        for (int i = 0; i < pairs.length; i += 2) {
            key = pairs[i];
            value = pairs[i + 1];
            // Picks the storage type by the lowercased simple class name. Integer, Float and
            // Double are all stored as doubles, so ("n", 5) reads back as getDouble("n") == 5.0,
            // while Long and other types are stored as their toString text.
            String valueTypeName = value.getClass().getSimpleName().toLowerCase();
            switch (valueTypeName) {
                case "boolean":
                    bundle.putBoolean(key.toString(), (Boolean) value);
                    break;
                case "string":
                    bundle.putString(key.toString(), (String) value);
                    break;
                case "integer":
                case "float":
                case "double":
                    bundle.putDouble(key.toString(), ((Number) value).doubleValue());
                    break;
                default:
                    // 其他类型以String处理
                    bundle.putString(key.toString(), value.toString());
                    break;
            }
        }

        return bundle;
    }
}
