/*
 * Returns a fresh OkHttp client on every call, with connect and read timeouts taken in
 * milliseconds and every other setting left at the builder's defaults.
 */
package kr.co.sysavan.sspatcher;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Builds OkHttp clients with the given connect and read timeouts (milliseconds).
 */
public class HttpClientFactory {
    public static OkHttpClient create(long connectMs, long readMs) {
        return new OkHttpClient.Builder()
                .connectTimeout(connectMs, TimeUnit.MILLISECONDS)
                .readTimeout(readMs, TimeUnit.MILLISECONDS)
                .build();
    }
}
