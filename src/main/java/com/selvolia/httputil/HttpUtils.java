/*
 * Writes the Android context and default base URL into HttpConfig's static fields;
 * RetrofitGenerator.getInstance refuses to work until both are set.
 */
package com.selvolia.httputil;

import android.content.Context;

/**
 * 初始化入口,在Application中调用
 */
public class HttpUtils {

    public static void setContext(Context context) {
        HttpConfig.context = context;
    }

    public static void setDefaultBaseUrl(String baseUrl) {
        HttpConfig.baseUrl = baseUrl;
    }
}
