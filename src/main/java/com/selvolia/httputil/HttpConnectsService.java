/*
 * Implements Iprovider with no cache of its own: each call builds a new proxy of tClass from the
 * Retrofit that RetrofitGenerator holds for the sign. RetrofitGenerator keeps one Retrofit per
 * sign. The URL, timeout, headers and recovery flag therefore apply only on the first call for a
 * sign; later calls reuse that Retrofit and ignore them. Arguments left out are filled from
 * HttpConfig.
 */
package com.selvolia.httputil;

import java.util.Map;

public class HttpConnectsService<T> implements Iprovider<T> {

    @Override
    public T getDefaultNetService(Class<T> tClass) {
        // Uses the default Retrofit, built from HttpConfig.baseUrl, HttpConfig.DEFAULT_TIMEOUT and
        // HttpConfig.handerParams with disaster recovery off.
        return RetrofitGenerator.getInstance().getDefaultRetrofit().create(tClass);
    }

    @Override
    public T createNetService(Class<T> tClass, int sign, String baseUrl, boolean isStartDisasterRecovery) {
        return RetrofitGenerator.getInstance().createRetrofit(sign, baseUrl, isStartDisasterRecovery).create(tClass);
    }

    @Override
    public T createNetService(Class<T> tClass, int sign, long timeout, boolean isStartDisasterRecovery) {
        // timeout is in seconds and is applied to connect, read and write alike.
        return RetrofitGenerator.getInstance().createRetrofit(sign, timeout, isStartDisasterRecovery).create(tClass);
    }

    @Override
    public T createNetService(Class<T> tClass, int sign, Map<String, String> handerParams, boolean isStartDisasterRecovery) {
        return RetrofitGenerator.getInstance().createRetrofit(sign, handerParams, isStartDisasterRecovery).create(tClass);
    }

    @Override
    public T createNetService(Class<T> tClass, int sign, String baseUrl, long timeout, boolean isStartDisasterRecovery) {
        return RetrofitGenerator.getInstance().createRetrofit(sign, baseUrl, timeout, isStartDisasterRecovery).create(tClass);
    }

    @Override
    public T createNetService(Class<T> tClass, int sign, long timeout, Map<String, String> handerParams, boolean isStartDisasterRecovery) {
        return RetrofitGenerator.getInstance().createRetrofit(sign, timeout, handerParams, isStartDisasterRecovery).create(tClass);
    }

    @Override
    public T createNetService(Class<T> tClass, int sign, String baseUrl, Map<String, String> handerParams, boolean isStartDisasterRecovery) {
        return RetrofitGenerator.getInstance().createRetrofit(sign, baseUrl, handerParams, isStartDisasterRecovery).create(tClass);
    }

    @Override
    public T createNetService(Class<T> tClass, int sign, String baseUrl, long timeout, Map<String, String> handerParams, boolean isStartDisasterRecovery) {
        return RetrofitGenerator.getInstance().createRetrofit(sign, baseUrl, timeout, handerParams, isStartDisasterRecovery).create(tClass);
    }

    @Override
    public T getNetService(Class<T> tClass, int sign) {
        // Throws a RuntimeException unless a Retrofit was already registered under sign, through a
        // createNetService call or directly through RetrofitGenerator.
        return RetrofitGenerator.getInstance().getRetrofit(sign).create(tClass);
    }
}
