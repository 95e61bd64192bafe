/*
 * Wraps OkHttp's HttpLoggingInterceptor and sends each of its log lines to the caller's Logger.
 * The Level enum mirrors the library's levels by name. Until setLevel is called, the wrapped
 * interceptor keeps its default level of NONE and logs nothing.
 */
package com.selvolia.httputil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * 日志拦截器,把请求与响应的日志交给Logger输出
 */
public class LogInterceptor implements Interceptor {

    public interface Logger {
        void log(String message);
    }

    public enum Level {
        /**
         * These names must match HttpLoggingInterceptor.Level constants exactly, or valueOf in
         * setLevel throws IllegalArgumentException.
         */
        NONE, BASIC, HEADERS, BODY
    }

    private HttpLoggingInterceptor loggingInterceptor;

    /**
     * isStartDisasterRecovery is accepted from RetrofitGenerator; logging is the same either way.
     */
    public LogInterceptor(boolean isStartDisasterRecovery, final Logger logger) {
        loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                logger.log(message);
            }
        });
    }

    public void setLevel(Level level) {
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.valueOf(level.name()));
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return loggingInterceptor.intercept(chain);
    }
}
