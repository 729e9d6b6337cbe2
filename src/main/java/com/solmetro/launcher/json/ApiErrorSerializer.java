/*
 * Reads an API error from a JSON response shaped like {"error":{...}} and builds an APIError from
 * its code, name and description. A response with no error object, or no code in it, yields null.
 * Writing is not supported.
 */
package com.solmetro.launcher.json;

import com.solmetro.launcher.api.response.Converter;
import com.solmetro.launcher.models.APIError;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiErrorSerializer implements Converter<APIError> {

    @Override
    public APIError fromJson(String json) {
        JSONObject errorObj;
        try {
            JSONObject responseObj = new JSONObject(json);
            if (!responseObj.has("error")) {
                return null;
            }

            errorObj = responseObj.getJSONObject("error");
        } catch (JSONException exception) {
            return null;
        }

        // The key errorCode wins over code when both are present, and a value that is not a number
        // becomes -1.
        int errorCode;
        if (errorObj.has("errorCode")) {
            errorCode = errorObj.optInt("errorCode", -1);
        } else if (errorObj.has("code")) {
            errorCode = errorObj.optInt("code", -1);
        } else {
            return null;
        }

        // Example: name NotFound with description missing gives "NotFound : missing". Having
        // neither key gives an empty string.
        StringBuilder description = new StringBuilder("");
        if (errorObj.has("name")) {
            description.append(errorObj.optString("name")).append(" : ");
        }

        if (errorObj.has("description")) {
            description.append(errorObj.optString("description"));
        }

        return APIError.Create(errorCode, description.toString());
    }

    @Override
    public String toJson(APIError object) {
        throw new UnsupportedOperationException("No need for serialization");
    }
}
