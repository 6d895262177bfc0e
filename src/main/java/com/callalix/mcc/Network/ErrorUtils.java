/*
 * Turns the error body of a failed Retrofit response into an APIError. It uses the same Retrofit
 * instance, and so the same Gson converter, that WebServiceFactory builds.
 */
package com.callalix.mcc.Network;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Response;

public class ErrorUtils {

    public static APIError parseError(Response<?> response) {
        // getRetrofit returns null until WebServiceFactory.getInstance has run once, so that call
        // must already have happened.
        Converter<ResponseBody, APIError> converter =
                WebServiceFactory.getRetrofit().responseBodyConverter(APIError.class, new Annotation[0]);

        APIError error;

        try {
            error = converter.convert(response.errorBody());
        } catch (IOException | JsonParseException e) {
            // An unreadable or malformed error body yields a blank APIError, so in these cases
            // callers get an object rather than an exception.
            return new APIError();
        }

        return error;
    }
}
