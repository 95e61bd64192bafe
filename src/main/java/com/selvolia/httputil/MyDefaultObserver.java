/*
 * Base observer for requests whose result is a MyResponse. Each emitted value goes straight to
 * onRequestResultSuccess. Any error is turned into an ExceptionReason and a Chinese user message
 * before it reaches the subclass. onComplete does nothing, and as a ResourceObserver it can be
 * disposed by whoever subscribed it.
 */
package com.selvolia.httputil;

import android.util.Log;

import com.google.gson.JsonParseException;

import io.reactivex.observers.ResourceObserver;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.text.ParseException;

import org.json.JSONException;

import retrofit2.HttpException;

/**
 * ====================================================
 * 类描述:统一处理请求返回数据
 */
public abstract class MyDefaultObserver<T extends MyResponse> extends ResourceObserver<T> {

    @Override
    public void onNext(T value) {
        // getResult() is not checked here, so a value with any result code reaches
        // onRequestResultSuccess.
        onRequestResultSuccess(value);
    }

    @Override
    public void onError(Throwable e) {
        // A null message is concatenated as the text null.
        Log.e("Retrofit网络请求", "Retrofit处理服务器响应数据:" + e.getMessage());
        String errorMsg = "未知网络错误";
        ExceptionReason reason = ExceptionReason.UNKNOWN_ERROR;
        // HttpException covers non-2xx responses. SocketTimeoutException is an
        // InterruptedIOException, so timeouts get the timeout message. Any other type keeps the
        // unknown-error message. Subclasses get the matching reason in onException first.
        if (e instanceof HttpException) {
            errorMsg = "服务器异常";
            reason = ExceptionReason.BAD_NETWORK;
        } else if (e instanceof ConnectException || e instanceof UnknownHostException) {
            errorMsg = "网络连接失败,请检查网络";
            reason = ExceptionReason.CONNECT_ERROR;
        } else if (e instanceof InterruptedIOException) {
            errorMsg = "连接超时,请稍后再试";
            reason = ExceptionReason.CONNECT_TIMEOUT;
        } else if (e instanceof JsonParseException
                || e instanceof JSONException
                || e instanceof ParseException) {
            // Gson's JsonParseException, org.json's JSONException and java.text.ParseException all
            // count as parse failures; Gson syntax errors arrive as JsonSyntaxException, a
            // subclass of JsonParseException.
            errorMsg = "解析服务器响应数据失败";
            reason = ExceptionReason.PARSE_ERROR;
        }
        onException(reason);
        onRequestError(e, errorMsg);
    }

    @Override
    public void onComplete() {

    }

    public abstract void onRequestResultSuccess(T value);
    public abstract void onRequestError(Throwable e, String errorMsg);

    /**
     * Does nothing by default; a subclass overrides it to react per reason without parsing the
     * message text.
     */
    public void onException(ExceptionReason reason) {

        switch (reason) {
            default:
                break;
        }
    }

    /**
     * onError picks one constant per exception type and falls back to UNKNOWN_ERROR.
     */
    public enum ExceptionReason {
        /**
         * 解析数据失败
         */
        PARSE_ERROR,
        /**
         * 网络问题
         */
        BAD_NETWORK,
        /**
         * 连接错误
         */
        CONNECT_ERROR,
        /**
         * 连接超时
         */
        CONNECT_TIMEOUT,
        /**
         * 未知错误
         */
        UNKNOWN_ERROR,

    }
}
