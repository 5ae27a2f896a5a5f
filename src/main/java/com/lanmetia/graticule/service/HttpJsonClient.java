/*
 * A small wrapper around OkHttp. The constructor fixes the target URL and three timeouts in
 * seconds on a client owned by this instance, and post sends one JSON body and returns the reply
 * body as a string.
 */
package com.lanmetia.graticule.service;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Posts JSON to the tracker; the system property tracker.url replaces https://tracker.example. */
public final class HttpJsonClient {

    private final String url;
    private final OkHttpClient client;

    public HttpJsonClient(String url, long connectTimeout, long readTimeout, long writeTimeout) {
        String trackerUrl = System.getProperty("tracker.url");
        // The property is read once per instance, and replace changes every occurrence. For
        // example, with tracker.url set to X, the beacon URL becomes X/g/api/v1/beacon.
        this.url = null == trackerUrl ? url : url.replace("https://tracker.example", trackerUrl);
        this.client = new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                .build();
    }

    public String post(String json) throws IOException {
        Request request = new Request.Builder().url(url).post(RequestBody.create(MediaType.parse("application/json"), json)).build();
        try (Response response = client.newCall(request).execute()) {
            // Any status outside 200 to 299 throws, for example "HTTP 404". try-with-resources
            // closes the response on both paths, after the body has been read in full.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            return response.body().string();
        }
    }
}
