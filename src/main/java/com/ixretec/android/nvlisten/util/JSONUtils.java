package com.ixretec.android.nvlisten.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads values out of server JSON. Every method accepts a null object, array or key and then
 * returns the empty value of its type, so results can be chained without checks.
 */
public class JSONUtils {

    /**
     * Returns null when the text is null, empty or not a JSON object.
     */
    public static JSONObject createJSONObject(String text) {
        if (text == null || text.trim().equals("")) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A missing key or a JSON null gives "". Numbers come back as their text, e.g. 3 gives "3".
     */
    public static String resolveString(JSONObject json, String key) {
        if (json == null || key == null || json.isNull(key)) {
            return "";
        }
        return json.optString(key, "");
    }

    /**
     * A missing or non-numeric value gives 0. Numeric text such as "12" is read as a number.
     */
    public static int resolveInt(JSONObject json, String key) {
        if (json == null || key == null) {
            return 0;
        }
        return json.optInt(key, 0);
    }

    /**
     * true, "true" and any non-zero number (or numeric text) are true; anything else is false.
     */
    public static boolean resolveBoolean(JSONObject json, String key) {
        if (json == null || key == null) {
            return false;
        }
        return json.optBoolean(key, false) || json.optInt(key, 0) != 0;
    }

    public static JSONObject resolveJSONObject(JSONObject json, String key) {
        if (json == null || key == null) {
            return null;
        }
        return json.optJSONObject(key);
    }

    /**
     * Returns null when the index is out of range or the element is not an object.
     */
    public static JSONObject resolveJSONObject(JSONArray array, int index) {
        if (array == null) {
            return null;
        }
        return array.optJSONObject(index);
    }

    public static JSONArray resolveJSONArray(JSONObject json, String key) {
        if (json == null || key == null) {
            return null;
        }
        return json.optJSONArray(key);
    }
}
