/*
 * Stores a Date as its milliseconds since the epoch in decimal text, so "1000" reads back as one
 * second past the epoch.
 */
package com.solmetro.launcher.json;

import com.solmetro.launcher.api.response.Converter;

import java.util.Date;

public class DateSerializer implements Converter<Date> {

    @Override
    public Date fromJson(String json) {
        return new Date(Long.parseLong(json));
    }

    @Override
    public String toJson(Date date) {
        return Long.toString(date.getTime());
    }
}
