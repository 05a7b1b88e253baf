/*
 * Converts int arrays, and arrays of int arrays, to and from org.json JSONArray, one element at a
 * time in order.
 */
package ru.yandex.dictation.util;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Conversions between int arrays and JSON arrays.
 */
public class JsonUtil {

    private JsonUtil() {
        // forbidden
    }

    /** A null array gives an empty JSON array. */
    public static JSONArray intArrayToJsonArray(int[] values) {
        JSONArray array = new JSONArray();
        if (values != null) {
            for (int value : values) {
                array.put(value);
            }
        }
        return array;
    }

    public static int[] jsonArrayToIntArray(JSONArray array) throws JSONException {
        int[] values = new int[array.length()];
        for (int i = 0; i < values.length; i++) {
            // getInt() throws JSONException for an element that is neither a number nor a numeric
            // string; a null array argument throws NullPointerException.
            values[i] = array.getInt(i);
        }
        return values;
    }

    public static int[][] jsonArrayToArrayOfIntArray(JSONArray array) throws JSONException {
        int[][] values = new int[array.length()][];
        for (int i = 0; i < values.length; i++) {
            // Each inner array keeps its own length: [[1, 2], [3]] gives {{1, 2}, {3}}.
            values[i] = jsonArrayToIntArray(array.getJSONArray(i));
        }
        return values;
    }
}
