package com.selvolia.httputil;

import android.content.Context;

import java.util.Map;

/**
 * ====================================================
 * 类描述:http配置
 */
public class HttpConfig {

    /**
     * In seconds. RetrofitGenerator applies it separately to connect, read and write.
     */
    public static final long DEFAULT_TIMEOUT = 15;   //默认超时时间

    public static String baseUrl;
    public static Context context;
    public static Map<String, String> handerParams;   //默认请求头参数
    /**
     * Address that serves the reserve list: a JSON array of base URLs such as ["http://host:port/"].
     */
    public static String reserveUrl = "http://wanandroid.com/wxarticle/chapters/json";   //备用地址列表
    /**
     * SharedPreferences key for the last saved base URL.
     */
    public static final String BASE_URL = "BaseUrl";
}
