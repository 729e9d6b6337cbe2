// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd.apache.http.entity;

import com.solmetro.gd.apache.http.HttpEntity;

import java.io.UnsupportedEncodingException;

public class StringEntity extends HttpEntity {
    public StringEntity(String text, String charset) throws UnsupportedEncodingException {
        super(text.getBytes(charset));
    }
}
