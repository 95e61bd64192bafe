/*
 * Builds and caches one Retrofit per integer sign, each with its own OkHttpClient carrying
 * headers, logging, an optional disaster-recovery interceptor, its own timeout and one shared disk
 * cache. Every short createRetrofit overload fills its missing arguments from HttpConfig and calls
 * the five-argument form. That form returns the cached Retrofit for a known sign and otherwise
 * builds and stores one. HttpConfig.context and HttpConfig.baseUrl must be set before the first
 * getInstance call, and the constructor registers the default Retrofit under 10000. No code here
 * removes or replaces a stored Retrofit.
 */
package com.selvolia.httputil;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit生成类
 */
public class RetrofitGenerator {

    private static RetrofitGenerator instance;
    /**
     * Same value as BaseNetServiceRepository.DEFAULT_NET_SERVICE; a caller passing 10000 as a sign
     * gets the default Retrofit back.
     */
    private final int DEFAULT_RETROFIT = 10000;     //默认的retrofit

    private Map<Integer, Retrofit> retrofitMap;  //保存 retrofit 的集合
    private Map<String, String> defaultHeaders;   //请求头  默认
    private Cache cache;   //所有client共用的缓存

    public static synchronized RetrofitGenerator getInstance() {
        if (instance == null) {
            synchronized (RetrofitGenerator.class) {
                if (instance == null) {
                    instance = new RetrofitGenerator();
                }
            }
        }
        return instance;
    }

    private RetrofitGenerator() {
        // 进行一些初始化检查
        if (HttpConfig.context == null) {
            // Thrown from the constructor, so getInstance fails and instance stays null; a later
            // call, made after the context is set, tries again.
            throw new RuntimeException("请在Application中调用HttpUtils.setContext(this)");
        }
        if (TextUtils.isEmpty(HttpConfig.baseUrl)) {
            throw new RuntimeException("调用HttpUtils.setDefaultBaseUrl(),设置默认的BaseUrl");
        }

        retrofitMap = new HashMap<>();
        // Registers the default Retrofit at once, so getDefaultRetrofit normally finds it without
        // building.
        createDefaultRetrofit();
    }

    /**
     * 获取默认的retrofit对象
     */
    public synchronized Retrofit getDefaultRetrofit() {
        if (retrofitMap == null) {
            retrofitMap = new HashMap<>();
        }
        // createDefaultRetrofit stores its result under DEFAULT_RETROFIT through createRetrofit,
        // so the get below finds it.
        if (!isContainRetrofit(DEFAULT_RETROFIT)) {
            createDefaultRetrofit();
        }
        return retrofitMap.get(DEFAULT_RETROFIT);
    }

    /**
     * 根据唯一标识,获取相应的Retrofit
     *
     * @param sign 唯一标识
     */
    public synchronized Retrofit getRetrofit(@NonNull int sign) {
        if (retrofitMap == null) {
            retrofitMap = new HashMap<>();
        }
        if (isContainRetrofit(sign)) {
            return retrofitMap.get(sign);
        } else {
            // Unlike createRetrofit, this never builds; the sign must already be registered.
            throw new RuntimeException("Did not create Retrofit");
        }
    }

    /**
     * 根据retrofit标识,判断数组里是否已经创建了相应的retrofit
     *
     * @param sign
     * @return 返回true就是有此retrofit
     */
    public synchronized boolean isContainRetrofit(@NonNull int sign) {
        if (retrofitMap == null) {
            retrofitMap = new HashMap<>();
            return false;
        }
        return retrofitMap.containsKey(sign);
    }

    //创建一个默认的Retrofit
    private Retrofit createDefaultRetrofit() {
        // The default client has disaster recovery off and takes its URL, its timeout of
        // HttpConfig.DEFAULT_TIMEOUT seconds and its headers from HttpConfig as they are when it
        // is built.
        return createRetrofit(DEFAULT_RETROFIT, HttpConfig.baseUrl, HttpConfig.DEFAULT_TIMEOUT, HttpConfig.handerParams, false);
    }

    /**
     * Each short overload reads HttpConfig at call time; for example, createRetrofit(5, 30, true)
     * uses HttpConfig.baseUrl, a 30-second timeout and HttpConfig.handerParams.
     */
    public Retrofit createRetrofit(@NonNull int sign, String baseUrl, boolean isStartDisasterRecovery) {
        return createRetrofit(sign, baseUrl, HttpConfig.DEFAULT_TIMEOUT, HttpConfig.handerParams, isStartDisasterRecovery);
    }

    public Retrofit createRetrofit(@NonNull int sign, long timeOut, boolean isStartDisasterRecovery) {
        return createRetrofit(sign, HttpConfig.baseUrl, timeOut, HttpConfig.handerParams, isStartDisasterRecovery);
    }

    public Retrofit createRetrofit(@NonNull int sign, Map<String, String> handerParams, boolean isStartDisasterRecovery) {
        return createRetrofit(sign, HttpConfig.baseUrl, HttpConfig.DEFAULT_TIMEOUT, handerParams, isStartDisasterRecovery);
    }

    public Retrofit createRetrofit(@NonNull int sign, String baseUrl, long timeOut, boolean isStartDisasterRecovery) {
        return createRetrofit(sign, baseUrl, timeOut, HttpConfig.handerParams, isStartDisasterRecovery);
    }

    public Retrofit createRetrofit(@NonNull int sign, String baseUrl, Map<String, String> handerParams, boolean isStartDisasterRecovery) {
        return createRetrofit(sign, baseUrl, HttpConfig.DEFAULT_TIMEOUT, handerParams, isStartDisasterRecovery);
    }

    public Retrofit createRetrofit(@NonNull int sign, long timeOut, Map<String, String> handerParams, boolean isStartDisasterRecovery) {
        return createRetrofit(sign, HttpConfig.baseUrl, timeOut, handerParams, isStartDisasterRecovery);
    }

    /**
     * 创建一个Retrofit
     *
     * @param sign          Retrofit提供的唯一标识
     * @param baseUrl       接口地址
     * @param timeOut       超时时间
     * @param handerParams  请求头
     */
    public synchronized Retrofit createRetrofit(@NonNull int sign, String baseUrl, long timeOut, Map<String, String> handerParams, boolean isStartDisasterRecovery) {
        if (retrofitMap == null) {
            retrofitMap = new HashMap<>();
        }
        // A known sign returns its first Retrofit unchanged and ignores the other arguments, so
        // new settings need a new sign.
        if (isContainRetrofit(sign)) {
            return retrofitMap.get(sign);
        }
        Retrofit retrofit = getRetrofit(baseUrl, timeOut, handerParams, isStartDisasterRecovery);
        retrofitMap.put(sign, retrofit);
        return retrofit;
    }

    private synchronized Retrofit getRetrofit(String baseUrl, long timeOut, Map<String, String> handerParams, boolean isStartDisasterRecovery) {
        // Retrofit.Builder.baseUrl throws IllegalArgumentException for a URL it cannot parse or
        // whose path does not end in '/', and nothing is stored then. Gson converts bodies, and
        // the RxJava2 adapter lets service methods return Observables.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(getHttpClient(timeOut, handerParams, isStartDisasterRecovery))
                .addConverterFactory(GsonConverterFactory.create())   //添加Gson 解析器的工厂
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()) //添加 RxJava CallAdapter 工厂
                .build();
    }

    /**
     * 构建OkHttpClient
     */
    private synchronized OkHttpClient getHttpClient(long timeOut, Map<String, String> handerParams, boolean isStartDisasterRecovery) {
        //设置缓存目录及大小
        File httpCacheFile = new File(HttpConfig.context.getCacheDir(), "cache");
        // 1024 * 1024 * 30 = 31,457,280 bytes. Built once and shared by every client built here,
        // so only one Cache uses the directory.
        if (cache == null) {
            cache = new Cache(httpCacheFile, 1024 * 1024 * 30);
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Application interceptors run in the order added, so the log interceptor sees whatever
        // HeaderInterceptor changed, and DisasterRecoveryInterceptor sees the request last.
        builder.addInterceptor(new HeaderInterceptor(handerParams));  //头部拦截器
        builder.addInterceptor(getLogcatHttpInterceptor(isStartDisasterRecovery));   //日志拦截器
        if (isStartDisasterRecovery) {
            builder.addInterceptor(new DisasterRecoveryInterceptor());   //容灾拦截器
        }
        // One value in seconds bounds each phase separately; for example, 15 allows up to 15 s to
        // connect, 15 s per read and 15 s per write.
        builder.connectTimeout(timeOut, TimeUnit.SECONDS);
        builder.readTimeout(timeOut, TimeUnit.SECONDS);
        builder.writeTimeout(timeOut, TimeUnit.SECONDS);
        builder.cache(cache);
        return builder.build();
    }

    /**
     * 获取请求拦截日志打印工具
     */
    private synchronized LogInterceptor getLogcatHttpInterceptor(boolean isStartDisasterRecovery) {
        LogInterceptor logcatHttpInterceptor = new LogInterceptor(isStartDisasterRecovery, new LogInterceptor.Logger() {
            @Override
            public void log(String message) {
                try {
                    // URL-decoding turns '+' into a space and %XX escapes into UTF-8 text. A
                    // message with a stray '%' not followed by two hex digits fails to decode and
                    // is logged raw below.
                    String text = URLDecoder.decode(message, "utf-8");
                    Log.i("Retrofit网络请求", text);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("Retrofit网络请求", message);
                }
            }
        });
        logcatHttpInterceptor.setLevel(LogInterceptor.Level.BODY);
        return logcatHttpInterceptor;
    }
}
