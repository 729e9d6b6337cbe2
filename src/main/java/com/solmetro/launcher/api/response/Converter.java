/*
 * Defines two-way text conversion for a type, plus a global registry that looks converters up by
 * exact class and content type. The registry's static initializer fills a concurrent map once,
 * when the nested class is first used. It adds the identity String converter and the JSONObject
 * and JSONArray parsers first, then the app's model serializers. Registration is private, so after
 * initialization find is the only way in and the map is only read.
 */
package com.solmetro.launcher.api.response;

import com.solmetro.launcher.message.ContentType;
import com.solmetro.launcher.json.ApiErrorSerializer;
import com.solmetro.launcher.json.AppListSerializer;
import com.solmetro.launcher.json.CustomIconSerializer;
import com.solmetro.launcher.json.CustomizationSerializer;
import com.solmetro.launcher.json.DateSerializer;
import com.solmetro.launcher.json.IconArraySerializer;
import com.solmetro.launcher.json.OrderingInfoSerializer;
import com.solmetro.launcher.json.OrderingItemSerializer;
import com.solmetro.launcher.json.PoliciesSerializer;
import com.solmetro.launcher.json.PresenceSerializer;
import com.solmetro.launcher.json.StringSerializer;
import com.solmetro.launcher.json.WebAppSerializer;
import com.solmetro.launcher.models.APIError;
import com.solmetro.launcher.models.CustomIcon;
import com.solmetro.launcher.models.Customization;
import com.solmetro.launcher.models.OrderingInfo;
import com.solmetro.launcher.models.OrderingItem;
import com.solmetro.launcher.models.Policies;
import com.solmetro.launcher.models.Presence;
import com.solmetro.launcher.webapps.model.WebApp;
import com.solmetro.launcher.webapps.model.WebAppIcon;
import com.solmetro.launcher.webapps.model.WebAppsResponse;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * find hands back a raw Converter, so the type parameter is not checked when a converter is looked
 * up.
 */
public interface Converter<T> {
    String toJson(T object);

    T fromJson(String value);

    class ConverterRegistry {

        /**
         * The outer key is the exact Class and the inner key the ContentType. Each class holds at
         * most one converter per content type, and a later register for the same pair replaces the
         * earlier one.
         */
        private static final Map<Class, Map<ContentType, Converter>> converters = new ConcurrentHashMap<>();

        static {
            // Registration happens only here, during class initialization, which completes before
            // any call to find can run.
            registerStringAndJsonConverters();
        }

        /**
         * Runs after the String and JSON converters. This leaves String.class with two entries:
         * the identity converter under JSON and StringSerializer under UNKNOWN.
         */
        private static void registerDefaults() {
            register(Policies.class, ContentType.JSON, new PoliciesSerializer());
            register(Presence.class, ContentType.JSON, new PresenceSerializer());
            register(APIError.class, ContentType.JSON, new ApiErrorSerializer());
            register(Customization.class, ContentType.JSON, new CustomizationSerializer());
            register(CustomIcon.class, ContentType.JSON, new CustomIconSerializer());
            register(Date.class, ContentType.JSON, new DateSerializer());
            register(OrderingItem.class, ContentType.JSON, new OrderingItemSerializer());
            register(OrderingInfo.class, ContentType.JSON, new OrderingInfoSerializer());
            register(WebAppIcon[].class, ContentType.JSON, new IconArraySerializer());
            register(WebApp.class, ContentType.JSON, new WebAppSerializer());
            register(WebAppsResponse.class, ContentType.JSON, new AppListSerializer());
            register(String.class, ContentType.UNKNOWN, new StringSerializer());
            // Lookups match the exact class only. find(Object.class, UNKNOWN) returns this
            // converter, but an unregistered class gets null, since no superclass fallback is
            // done.
            register(Object.class, ContentType.UNKNOWN, new StringSerializer());
        }

        private static void registerStringAndJsonConverters() {
            //Register converters for string
            register(String.class, ContentType.JSON, new Converter<String>() {
                // Identity in both directions: text is returned unchanged and null passes through
                // as null.
                public String parse(String string) {
                    return string;
                }

                public String format(String value) {
                    return value;
                }

                @Override
                public String toJson(String object) {
                    return format(object);
                }

                @Override
                public String fromJson(String value) {
                    return parse(value);
                }
            });

            //Register converters for JSONObject
            register(JSONObject.class, ContentType.JSON, new Converter<JSONObject>() {
                // Malformed input prints a stack trace and yields null, as the other converters do.
                public JSONObject parse(String string) {
                    try {
                        return new JSONObject(string);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                // Calls toString on the argument, so toJson(null) throws NullPointerException
                // rather than returning null.
                public String format(JSONObject object) {
                    return object.toString();
                }

                @Override
                public String toJson(JSONObject object) {
                    return format(object);
                }

                @Override
                public JSONObject fromJson(String value) {
                    return parse(value);
                }
            });
            //Register converters for JSONArray
            register(JSONArray.class, ContentType.JSON, new Converter<JSONArray>() {
                // Same as JSONObject: malformed input yields null.
                public JSONArray parse(String string) {
                    try {
                        return new JSONArray(string);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                // Same as the JSONObject converter: a null argument throws NullPointerException.
                public String format(JSONArray object) {
                    return object.toString();
                }

                @Override
                public String toJson(JSONArray object) {
                    return format(object);
                }

                @Override
                public JSONArray fromJson(String value) {
                    return parse(value);
                }
            });

            //Finally register default converters
            registerDefaults();
        }

        /**
         * Creates the inner map the first time a type is seen, then stores the converter under its
         * content type.
         */
        private static void register(Class type, ContentType contentType, Converter converter) {
            if (!converters.containsKey(type)) {
                converters.put(type, new ConcurrentHashMap<ContentType, Converter>());
            }

            converters.get(type).put(contentType, converter);
        }

        /**
         * Returns null both when the class has no entry and when it has entries but none for this
         * content type. For example, find(String.class, JSON) gives the identity converter, while
         * find(Date.class, UNKNOWN) gives null.
         */
        public static Converter find(Class<?> type, ContentType contentType) {
            Map<ContentType, Converter> map = converters.get(type);
            return map == null ? null : map.get(contentType);
        }
    }
}
