/*
 * Sends each call to the address HttpDisasterManager currently favors and reports how it went. A
 * request on the default origin is moved to manager.baseUrl when one is set. Then
 * manager.isErrorBaseUrl may offer a replacement for an origin with recorded errors. An
 * IOException from the chain marks the origin that was actually called as failed and is rethrown.
 * Any response, whatever its HTTP status, clears that origin's error record.
 */
package com.selvolia.httputil;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 容灾拦截器,把请求发往最新的可用地址,并向HttpDisasterManager报告每个地址的成败
 */
public class DisasterRecoveryInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        HttpDisasterManager manager = HttpDisasterManager.getInstance();
        Request request = chain.request();
        HttpUrl target = request.url();
        String baseUrl = getBaseUrl(target);
        // 默认地址上的请求发往最新的地址
        if (baseUrl.equals(getBaseUrl(HttpUrl.get(HttpConfig.baseUrl))) && manager.baseUrl != null) {
            target = manager.baseUrl;
        }
        HttpUrl newBaseUrl = manager.isErrorBaseUrl(getBaseUrl(target));
        if (newBaseUrl != null) {
            target = newBaseUrl;
        }
        // Only scheme, host and port change; path, query, method, headers and body stay.
        if (!getBaseUrl(target).equals(baseUrl)) {
            HttpUrl url = request.url().newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build();
            request = request.newBuilder().url(url).build();
            // baseUrl is updated so that success or failure is reported for the rewritten origin,
            // not the original one.
            baseUrl = getBaseUrl(url);
        }

        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            manager.saveErrorBaseUrl(baseUrl);
            throw e;
        }
        manager.deleteErrorRecord(baseUrl);
        return response;
    }

    /**
     * scheme://host[:port]/
     */
    private String getBaseUrl(HttpUrl url) {
        // HttpUrl's string form omits a default port, so origins can be compared as plain strings.
        return url.resolve("/").toString();
    }
}
