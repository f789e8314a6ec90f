package com.jaldelia.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Couldn't use Gson here, as Gson is not clever enough to handle arbitrary and assume invalid types
 * and throw exception for an invalid arbitrary field.Hence trying to do it manually this way
 *
 *         <p/>
 *         All of the "getAs" functions of this class receive a key
 *         and return respective non-null values (instead of throwing exception)
 *         <p/>
 *         This class is for circumventing Gson's constraining exception
 *
 */
public class DataHandler {


    public static String getAsString(JSONObject item, String key) {
        return item.optString(key);
    }

    /**
     * optInt yields 0 when the key is missing or cannot be converted.
     */
    public static int getAsInt(JSONObject item, String key) {
        return item.optInt(key);
    }

    public static long getAsLong(JSONObject item, String key) {
        return item.optLong(key);
    }

    public static boolean getAsBoolean(JSONObject item, String key) {
        return item.optBoolean(key);
    }

    /**
     * This is true only when the value reads as the integer 1. A missing key, 0, 2 or a
     * non-numeric value all give false.
     */
    public static boolean getAsBooleanFromInt(JSONObject item, String key) {
        return (item.optInt(key) == 1);
    }

    /**
     * This never returns null. A missing or non-array value yields a fresh empty array, so callers
     * can iterate without checks.
     */
    public static JSONArray getAsJsonArray(JSONObject item, String key) {
        JSONArray jsonArray = item.optJSONArray(key);
        if (jsonArray == null) {
            jsonArray = new JSONArray();
        }

        return jsonArray;
    }

    /**
     * Likewise, a new empty object is returned when the key is absent or not an object.
     */
    public static JSONObject getAsJsonObject(JSONObject item, String key) {
        JSONObject jsonObject = item.optJSONObject(key);
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }

        return jsonObject;
    }


}
