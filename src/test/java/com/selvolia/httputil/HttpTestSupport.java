/*
 * answer builds a success body with result 1, the given srresult and Token t1, which tests read
 * back through MyResponse getters. reset must run before a test configures HttpUtils. Otherwise
 * the singletons keep the previous test's Retrofit instances, manager state and HttpConfig values.
 */
package com.selvolia.httputil;

import java.lang.reflect.Field;

import io.reactivex.Observable;
import okhttp3.mockwebserver.MockResponse;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * What the tests share: the API they call, a MyResponse body, and the reset of the
 * process-wide state that Robolectric keeps between tests.
 */
public class HttpTestSupport {

    public interface GreetApi {
        @GET("greet")
        Observable<MyResponse<String>> greet(@Query("name") String name);
    }

    public static MockResponse answer(String greeting) {
        return new MockResponse().setBody("{\"result\":1,\"srresult\":\"" + greeting + "\",\"Token\":\"t1\"}");
    }

    public static void reset() throws Exception {
        for (Class<?> singleton : new Class<?>[]{RetrofitGenerator.class, HttpDisasterManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            // The instance fields are static, so null is passed as the receiver.
            instance.set(null, null);
        }
        HttpConfig.context = null;
        HttpConfig.baseUrl = null;
        HttpConfig.handerParams = null;
    }
}
