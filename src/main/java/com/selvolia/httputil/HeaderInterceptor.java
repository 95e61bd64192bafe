/*
 * Adds every entry of handerParams as a request header before passing the request on; a null map
 * lets requests through unchanged.
 */
package com.selvolia.httputil;

import java.io.IOException;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 头部拦截器,为每个请求添加请求头
 */
public class HeaderInterceptor implements Interceptor {

    private Map<String, String> handerParams;   //请求头参数

    public HeaderInterceptor(Map<String, String> handerParams) {
        this.handerParams = handerParams;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        if (handerParams != null) {
            for (Map.Entry<String, String> entry : handerParams.entrySet()) {
                // header() replaces any existing header of the same name instead of adding a
                // second value.
                builder.header(entry.getKey(), entry.getValue());
            }
        }
        return chain.proceed(builder.build());
    }
}
