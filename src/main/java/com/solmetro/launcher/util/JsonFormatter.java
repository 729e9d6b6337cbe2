/*
 * Turns a JSONObject into indented text for logs, recursing through nested objects and arrays.
 * Keys that start with "sip:" or look like e-mail addresses go through Logger.mask, as do the
 * simple values of any key not in reservedHeaders. Array elements are masked only when they are
 * strings starting with "sip" or looking like e-mail. Objects and arrays with one member stay on
 * one line; larger ones put each member on its own line, indented two spaces per nesting level.
 */
package com.solmetro.launcher.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Formats JSON objects for logging, masking values that may hold user data.
 */
public class JsonFormatter {
    /**
     * Keys whose simple values are printed without masking.
     */
    final static String[] reservedHeaders = new String[] {
            "Content-Type",
            "Accept",
            "x-user-agent",
            "x-gc-version",
            "X-Good-GD-AuthToken",
            "X-Good-GNP-Token",
            "Contacts",
            "expiry",
            "notify",
            "presence",
            "secondarypresence",
            "availability",
            "transfer-encoding",
            "target",
            "sequence",
            "error",
    };
    /**
     * Built on first use inside the synchronized isReservedHeader.
     */
    private static Set<String> reservedHeaderSet = null;

    public static String format(JSONObject root) {
        try {
            return formatObject(root, 0);
        } catch (JSONException e) {
            // A JSONException from the walk makes the whole result null; a null root also gives
            // null.
            return null;
        }
    }

    public static String formatObject(JSONObject jsonObject,
                                      int nestingLevel) throws JSONException {
        if (jsonObject == null) {
            return null;
        }
        if (jsonObject.length() == 0) {
            return "{}";
        }
        // A single entry stays inline at the parent's nesting level, e.g. {"a":{"Accept":"json"}}
        // prints as one line.
        if (jsonObject.length() == 1) {
            String key = jsonObject.keys().next();
            StringBuilder builder = new StringBuilder("{");
            builder.append(formatEntry(key, jsonObject.get(key), nestingLevel));
            builder.append("}");
            return builder.toString();
        }
        List<String> values = new ArrayList<String>(jsonObject.length());
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Members are formatted one level deeper, so nested multi-line blocks indent under
            // their key.
            values.add(formatEntry(key, jsonObject.get(key), nestingLevel + 1));
        }
        //prepare indentation
        String currentIndent = new String(new char[nestingLevel]).replace("\0", "  ");
        // new char[n] holds n NUL characters, each replaced by two spaces, giving 2n spaces: at
        // level 1 the closing brace gets 2 spaces and the members get 4.
        String nextIndent = new String(new char[nestingLevel + 1]).replace("\0", "  ");
        StringBuilder builder = new StringBuilder("{\n");
        builder.append(nextIndent);
        builder.append(TextUtils.join(",\n" + nextIndent, values));
        builder.append("\n");
        builder.append(currentIndent);
        builder.append("}");
        return builder.toString();
    }

    private static String formatEntry(String key, Object value, int nestingLevel) throws JSONException {
        boolean isEmail = UrlUtils.isValidEmail(key);
        String maskedKey = key;
        // The key itself is masked when it starts with "sip:" or matches the e-mail pattern; the
        // untrimmed key is tested.
        if (key.startsWith("sip:") || isEmail) {
            maskedKey = Logger.mask(key);
        }
        String formattedValue = null;
        // Objects and arrays are never masked as a whole; masking happens at their leaves.
        if (value instanceof JSONObject) {
            formattedValue = formatObject((JSONObject) value, nestingLevel);
        } else if (value instanceof JSONArray) {
            formattedValue = formatArray((JSONArray) value, nestingLevel);
        } else {          //Probably simple type which allows string creation
            String trimmedKey = key.trim();
            // Simple values are masked unless the trimmed key is reserved, e.g.
            // "Content-Type":"text/plain" prints as is while "name":"value" prints Logger.mask of
            // "value".
            if (!isReservedHeader(trimmedKey)) {
                formattedValue = JSONObject.quote(Logger.mask(value.toString()));
            } else if (isEmail) {
                formattedValue = JSONObject.quote(Logger.mask(value.toString()));
            } else {
                formattedValue = JSONObject.quote(value.toString());
            }
        }

        StringBuilder builder = new StringBuilder(JSONObject.quote(maskedKey));
        builder.append(":");
        builder.append(formattedValue);
        return builder.toString();
    }

    private static String formatArray(JSONArray jsonArray,
                                      int nestingLevel) throws JSONException {
        if (jsonArray == null) {
            return null;
        }
        if (jsonArray.length() == 0) {
            return "[]";
        }
        if (jsonArray.length() == 1) {
            StringBuilder builder = new StringBuilder("[");
            builder.append(formatValue(jsonArray.get(0), nestingLevel));
            builder.append("]");
            return builder.toString();
        }
        List<String> values = new ArrayList<String>(jsonArray.length());
        for (int i = 0, length = jsonArray.length(); i < length; i++) {
            values.add(formatValue(jsonArray.get(i), nestingLevel + 1));
        }
        //prepare indentation
        String currentIndent = new String(new char[nestingLevel]).replace("\0", "  ");
        String nextIndent = new String(new char[nestingLevel + 1]).replace("\0", "  ");
        StringBuilder builder = new StringBuilder("[\n");
        builder.append(nextIndent);
        builder.append(TextUtils.join(",\n" + nextIndent, values));
        builder.append("\n");
        builder.append(currentIndent);
        builder.append("]");
        return builder.toString();
    }

    private static String formatValue(Object value, int nestingLevel) throws JSONException {
        String result;
        if (value instanceof JSONObject) {
            result = formatObject((JSONObject) value, nestingLevel);
        } else if (value instanceof JSONArray) {
            result = formatArray((JSONArray) value, nestingLevel);
        } else if (value instanceof String) { //Probably simple type which allows string creation
            result = JSONObject.quote(maskIfSensitive((String) value));
        } else {
            // Non-string leaves are quoted from toString, so 5 prints as "5" and JSON null as
            // "null".
            result = JSONObject.quote(value.toString());
        }
        return result;
    }

    private static String maskIfSensitive(String value) {
        // The prefix checked here is "sip" without the colon, wider than formatEntry's "sip:" key
        // check.
        if (value.startsWith("sip") || UrlUtils.isValidEmail(value)) {
            return Logger.mask(value);
        }
        return value;
    }

    private static synchronized boolean isReservedHeader(String key) {
        // The set is built lazily, on first use.
        if (reservedHeaderSet == null) {
            reservedHeaderSet = new HashSet<String>();
            for (String header : reservedHeaders) {
                reservedHeaderSet.add(header);
                // Both the listed form and its lower-case form are stored, so "content-type"
                // matches but "CONTENT-TYPE" does not.
                reservedHeaderSet.add(header.toLowerCase(Locale.US));
            }
        }
        return reservedHeaderSet.contains(key);
    }
}
