/*
 * Declares a store of typed values under string keys, with put methods that report success as a
 * boolean, getters that take a default, and serialize to get the whole store as text.
 */
package com.solmetro.launcher.storage;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

public interface KeyValueStore {
    public <T extends Serializable> boolean putSerializable(String key, T value);

    public boolean putCollection(String key, Collection value);

    /**
     * In JsonKeyValueStore this returns null, not an empty set, when the key is missing or doesn't
     * hold an integer array.
     */
    public HashSet<Integer> getIntSet(String key);

    public float getFloat(String key, float defaultValue);

    public boolean getBoolean(String key, boolean defaultValue);

    public String getString(String key, String defaultValue);

    public int getInt(String key, int defaultValue);

    public long getLong(String key, long defaultValue);

    public <V extends Serializable> boolean putMap(String key, Map<String, V> value);

    public <V extends Serializable> HashMap<String, V> getMap(String key, Class<V> valueClass);

    public JSONObject getJsonObject(String key);

    public boolean putJsonObject(String key, JSONObject value);

    public boolean putNull(String key);

    public String serialize();
}
