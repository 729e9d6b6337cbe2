/*
 * Wraps a payload with its content type and turns it to and from text through converters looked up
 * in Converter.ConverterRegistry by class and content type. serialize uses the payload's own
 * runtime class, deserialize uses the class the caller asks for, and both throw a RuntimeException
 * when no converter is found for that pair.
 */
package com.solmetro.launcher.message;

import com.solmetro.launcher.api.response.Converter;
import com.solmetro.launcher.util.JsonFormatter;

import org.json.JSONObject;

public class MessageBody {
    private final ContentType contentType;
    private final Object body;
    private final Class<?> bodyClass;

    public MessageBody(ContentType contentType, Object body) {
        this.contentType = contentType;
        this.body = body;
        // Calls getClass() on the payload, so the payload must be non-null when the body is built.
        this.bodyClass = body.getClass();
    }

    public ContentType getContentType() {
        return contentType;
    }

    public String serialize() {
        Converter converter = Converter.ConverterRegistry.find(bodyClass, contentType);
        if (converter == null)
            throw new RuntimeException("No serializer for class " + bodyClass.getSimpleName()
                    + " and contentType " + contentType.getMimeType() + ". Register it with registerSerializer() method of MessageBody class");
        return body != null ? converter.toJson(body) : null;
    }

    @Override
    public String toString() {
        return contentType + ":" + serialize();
    }

    /**
     * A JSONObject carrying an "error" key is shown compact, any other JSONObject goes through
     * JsonFormatter, and every other payload is shown as the enum name, a colon and its serialized
     * text, e.g. "JSON:" followed by the converter output.
     */
    public String toDisplayText() {
        if (this.body instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) body;
            if (jsonObject.opt("error") != null)
                return jsonObject.toString();
            return JsonFormatter.format(jsonObject);
        }
        return toString();
    }

    public <T> T deserialize(Class<T> clazz) {
        Converter converter = Converter.ConverterRegistry.find(clazz, contentType);
        if (converter == null)
            throw new RuntimeException("No serializer for class " + clazz.getSimpleName()
                    + " and contentType " + contentType.getMimeType() + ". Register it with registerSerializer() method of MessageBody class");
        return (T) converter.fromJson(body == null ? null : body.toString());
    }
}
