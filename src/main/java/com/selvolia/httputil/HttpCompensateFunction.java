/*
 * Decides whether a failed RxJava stream is subscribed again; its type matches the handler
 * RxJava's retryWhen takes. Each incoming error either emits a value, which asks for one more
 * attempt, or becomes the terminal error. The used-retry count lives in the instance and is never
 * reset, so one instance grants maxRetryCount retries in total across every stream it is applied
 * to.
 */
package com.selvolia.httputil;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

import java.io.InterruptedIOException;

/**
 * 重试补偿机制
 */
public class HttpCompensateFunction implements Function<Observable<Throwable>, ObservableSource<?>> {
    /**
     * With the no-argument constructor a failing request runs at most twice.
     */
    private int maxRetryCount = 1;        //重试次数
    private int currentRetryCount;        //当前已重试次数

    public HttpCompensateFunction() {
    }

    public HttpCompensateFunction(@NonNull int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
    }

    @Override
    public synchronized ObservableSource<?> apply(final Observable<Throwable> throwableObservable) throws Exception {
        return throwableObservable.flatMap(new Function<Throwable, ObservableSource<?>>() {
            @Override
            public ObservableSource<?> apply(@NonNull Throwable throwable) throws Exception {
                // Example with maxRetryCount 2: the first two errors emit 1 and resubscribe, and
                // the third is passed on as the stream's error.
                if (currentRetryCount < maxRetryCount) {
                    currentRetryCount++;
                    return Observable.just(1);
                }
                return Observable.error(throwable);
            }
        });
    }

    /**
     * 处理服务器响应超时异常
     */
    private synchronized ObservableSource<?> timeoutRetry(Throwable throwable) {
        if (currentRetryCount < maxRetryCount) {
            currentRetryCount++;
            return Observable.just(1);
        }
        return Observable.error(new InterruptedIOException());
    }
}
