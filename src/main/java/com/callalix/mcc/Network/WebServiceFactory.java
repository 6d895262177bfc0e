/*
 * Lazily builds one shared Retrofit instance and WebService proxy on the first getInstance call,
 * then returns the same proxy on later calls. getRetrofit exposes the Retrofit instance, which
 * ErrorUtils uses to convert error bodies. It stays null until getInstance has run.
 */
package com.callalix.mcc.Network;

import com.callalix.mcc.Utils.Constant;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class WebServiceFactory {

    private static WebService service;
    private static Retrofit retrofit;


    public static WebService getInstance() {
        if (service == null) {

            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

            OkHttpClient.Builder client = new OkHttpClient.Builder();

            // A read may wait up to two minutes for data. Connect and write timeouts keep the
            // OkHttp defaults.
            client.readTimeout(2, TimeUnit.MINUTES);
            // Only TLS specs are listed and CLEARTEXT is not, so OkHttp refuses plain http URLs
            // with this client.
            client.connectionSpecs(
                    Arrays.asList(
                            ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));

            // Retrofit requires the base URL to end in a slash when it has a path. Otherwise this
            // builder throws.
            retrofit = new Retrofit.Builder()
                                .baseUrl(Constant.BASE_URL)
                                .addConverterFactory(GsonConverterFactory.create())
                                .client(client.build())
                            .build();
            // create returns a proxy that implements the calls declared on the WebService
            // interface.
            service = retrofit.create(WebService.class);
        }
        return service;
    }

    public static Retrofit getRetrofit() {
        return retrofit;
    }
}
