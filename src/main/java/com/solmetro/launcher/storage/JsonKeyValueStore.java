/*
 * Keeps options in one JSONObject and reads and writes typed values by key. Every instance method
 * that touches the object is synchronized, so one store can be shared across threads. Scalar
 * getters fall back to the caller's default, while getIntSet, getMap and the put methods report
 * failure as null or false instead of throwing. getMap turns a nested object into a HashMap by
 * passing each value through a converter, chosen by the requested value class from a static table
 * of five types.
 */
package com.solmetro.launcher.storage;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wrapper for JSONObject that provides facility of storing some options and getting access to them
 */
public class JsonKeyValueStore implements KeyValueStore {
    /**
     * Guarded by this object's monitor.
     */
    private JSONObject json;

    public JsonKeyValueStore() {
        json = new JSONObject();
    }

    public JsonKeyValueStore(String jsonStr) {
        // Delegates to load, so a null or malformed string gives an empty store rather than an
        // exception.
        load(jsonStr);
    }

    public synchronized <T extends Serializable> boolean putSerializable(String key, T value) {
        try {
            // A JSONException from put becomes false.
            json.put(key, value);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public synchronized boolean putCollection(String key, Collection value) {
        try {
            json.put(key, new JSONArray(value));
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public synchronized HashSet<Integer> getIntSet(String key) {
        try {
            // getJSONArray throws when the key is missing or isn't an array, and getInt throws
            // when an element isn't a number, so either case returns null rather than a partial
            // set. Example: [3, 3, 7] gives {3, 7}.
            JSONArray array = json.getJSONArray(key);
            HashSet<Integer> result = new HashSet<Integer>(array.length());
            for (int i = 0; i < array.length(); i++) {
                result.add(array.getInt(i));
            }
            return result;
        } catch (JSONException e) {
            return null;
        }
    }

    public synchronized float getFloat(String key, float defaultValue) {
        // The float default widens to double for optDouble and the result narrows back, so a
        // stored 0.1 comes back as 0.1f.
        return (float)json.optDouble(key, defaultValue);
    }

    public synchronized boolean getBoolean(String key, boolean defaultValue) {
        return json.optBoolean(key, defaultValue);
    }

    public synchronized String getString(String key, String defaultValue) {
        return optString(json, key, defaultValue);
    }

    /**
     * @return null if the key holds JSON null, json.optString(key, fallback) otherwise
     */
    public static String optString(final JSONObject json, final String key, final String fallback) {
        String result = null;
        // json.optString alone would return the text "null" for a key holding JSON null, so that
        // case is checked first and returns a real null; a missing key still gets the fallback.
        if (json.has(key) && json.isNull(key)) {
            result = null;
        } else {
            result = json.optString(key, fallback);
        }
        return result;
    }

    public synchronized int getInt(String key, int defaultValue) {
        return json.optInt(key, defaultValue);
    }

    public synchronized long getLong(String key, long defaultValue) {
        return json.optLong(key, defaultValue);
    }

    /**
     * Keyed by the value class passed to getMap and filled once in the static block below.
     */
    private static Map<Class<?>, JsonKeyValueStore.TypeConverter<?>> converters = new HashMap<Class<?>, JsonKeyValueStore.TypeConverter<?>>();

    static {
        converters.put(Boolean.class, new BooleanConverter());
        converters.put(Integer.class, new IntegerConverter());
        converters.put(Long.class, new LongConverter());
        converters.put(Double.class, new DoubleConverter());
        converters.put(String.class, new StringConverter());
    }

    private static class BooleanConverter implements TypeConverter<Boolean> {
        @Override
        public Boolean convert(Object value) {
            return parse(value);
        }

        public Boolean parse(Object value) {
            // Only Boolean values and the strings true or false, in any case, convert; "yes", 1 or
            // null give null.
            if (value instanceof Boolean) {
                return (Boolean) value;
            } else if (value instanceof String) {
                String input = (String) value;
                if ("true".equalsIgnoreCase(input)) {
                    return Boolean.TRUE;
                }
                if ("false".equalsIgnoreCase(input)) {
                    return Boolean.FALSE;
                }
            }
            return null;
        }
    }

    private static class IntegerConverter implements TypeConverter<Integer> {
        @Override
        public Integer convert(Object value) {
            return parse(value);
        }

        public Integer parse(Object value) {
            if (value instanceof Integer) {
                return (Integer) value;
            } else if (value instanceof Number) {
                // Other numbers truncate toward zero: a Double 2.9 becomes 2.
                return ((Number) value).intValue();
            } else if (value instanceof String) {
                try {
                    // Strings go through Double first so that "3.7" parses, then the cast drops
                    // the fraction: "3.7" gives 3 and "-2.9" gives -2.
                    return (int) Double.parseDouble((String) value);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    private static class LongConverter implements TypeConverter<Long> {
        @Override
        public Long convert(Object value) {
            return parse(value);
        }

        public Long parse(Object value) {
            if (value instanceof Long) {
                return (Long) value;
            } else if (value instanceof Number) {
                return ((Number) value).longValue();
            } else if (value instanceof String) {
                try {
                    // As in IntegerConverter, "12.5" gives 12L.
                    return (long) Double.parseDouble((String) value);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    private static class DoubleConverter implements TypeConverter<Double> {
        @Override
        public Double convert(Object value) {
            return parse(value);
        }

        public Double parse(Object value) {
            if (value instanceof Double) {
                return (Double) value;
            } else if (value instanceof Number) {
                return ((Number) value).doubleValue();
            } else if (value instanceof String) {
                try {
                    return Double.valueOf((String) value);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    private static class StringConverter implements TypeConverter<String> {
        @Override
        public String convert(Object value) {
            return parse(value);
        }

        public String parse(Object value) {
            if (value instanceof String) {
                return (String) value;
            } else if (value != null) {
                // Non-string values use their toString, so a JSON null entry (JSONObject.NULL, not
                // a Java null) becomes the text "null".
                return String.valueOf(value);
            } else {
                return null;
            }
        }
    }

    private interface TypeConverter<T extends Serializable> {
        public T convert(Object value);
    }

    public synchronized <V extends Serializable> boolean putMap(String key, Map<String, V> value) {
        try {
            json.put(key, toJsonObject(value));
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public synchronized <V extends Serializable> HashMap<String, V> getMap(String key, Class<V> valueClass) {
        try {
            // getJSONObject throws, and this returns null, when the key is missing or holds
            // something other than an object; an empty stored object gives an empty map.
            return fromJsonObject(json.getJSONObject(key), (TypeConverter<V>) converters.get(valueClass));
        } catch (JSONException e) {
            return null;
        }
    }

    public synchronized JSONObject getJsonObject(String key) {
        return json.optJSONObject(key);
    }

    public synchronized boolean putJsonObject(String key, JSONObject value) {
        try {
            json.put(key, value);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public synchronized boolean putNull(String key) {
        try {
            // Stores JSONObject.NULL so the key stays present; getString then returns null for it
            // rather than the default.
            json.put(key, JSONObject.NULL);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public synchronized String serialize() {
        return json.toString();
    }

    protected synchronized void load(String jsonStr) {
        // Null input starts an empty store instead of failing in the JSONObject constructor.
        if (jsonStr == null) {
            json = new JSONObject();
            return;
        }

        try {
            // Replaces the whole object; the old content is discarded, not merged.
            json = new JSONObject(jsonStr);
        } catch (JSONException e) {
            //something went wrong. at least empty dictionary will work
            json = new JSONObject();
        }
    }

    private static <V extends Serializable> JSONObject toJsonObject(Map<String, V> map) {
        JSONObject jsonObject = new JSONObject();
        try {
            for (Map.Entry<String, V> entry : map.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
            return jsonObject;
        } catch (JSONException e) {
            // A value that can't be stored fails the whole map, so putMap keeps the old one.
            throw e;
        }
    }

    private static <V extends Serializable> HashMap<String, V> fromJsonObject(JSONObject json, TypeConverter<V> typeConverter) {
        HashMap<String, V> map = new HashMap<String, V>();
        for (Iterator iterator = json.keys(); iterator.hasNext();) {
            String key = (String) iterator.next();
            // Each value goes through the converter, so an entry it can't convert is kept with a
            // null value rather than dropped. Example: {"a":"1.5","b":"x"} with Integer.class
            // gives {a=1, b=null}.
            map.put(key, typeConverter.convert(json.opt(key)));
        }
        return map;
    }
}
