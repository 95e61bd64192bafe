/*
 * Each test resets the process-wide singletons and starts a fresh MockWebServer. It then drives
 * the public entry points against that server: HttpUtils, HttpConnectsService,
 * BaseNetServiceRepository, HttpCompensateFunction and MyDefaultObserver. The assertions cover
 * both what reaches the server and what the caller gets back.
 */
package com.selvolia.httputil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Log;

import com.google.gson.JsonParseException;
import com.selvolia.httputil.HttpTestSupport.GreetApi;
import com.selvolia.httputil.MyDefaultObserver.ExceptionReason;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Collections;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import retrofit2.HttpException;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

    private MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        HttpTestSupport.reset();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Must run before any service is obtained, since RetrofitGenerator.getInstance throws until
     * both values are set.
     */
    private void configure() {
        HttpUtils.setContext(RuntimeEnvironment.getApplication());
        HttpUtils.setDefaultBaseUrl(server.url("/").toString());
    }

    @Test
    public void missingConfigurationNamesTheCallToMake() {
        try {
            RetrofitGenerator.getInstance();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("HttpUtils.setContext"));
        }
        HttpUtils.setContext(RuntimeEnvironment.getApplication());
        try {
            RetrofitGenerator.getInstance();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("HttpUtils.setDefaultBaseUrl"));
        }
    }

    @Test
    public void defaultServiceSendsHeadersParsesAndLogs() throws Exception {
        configure();
        // The request's Token header comes from handerParams, while the Token t1 in the body comes
        // from answer, so the two are checked separately.
        HttpConfig.handerParams = Collections.singletonMap("Token", "abc");
        server.enqueue(HttpTestSupport.answer("hello"));

        MyResponse<String> response = new HttpConnectsService<GreetApi>().getDefaultNetService(GreetApi.class)
                .greet("x y").blockingFirst();

        assertEquals(1, response.getResult());
        assertEquals("hello", response.getSrresult());
        assertEquals("t1", response.getToken());
        RecordedRequest request = server.takeRequest();
        // The space goes over the wire encoded as %20, while the log entry below is expected to
        // show it decoded.
        assertEquals("/greet?name=x%20y", request.getPath());
        assertEquals("abc", request.getHeader("Token"));
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Retrofit网络请求")) {
            // Only an INFO entry under this tag counts, and |= keeps an earlier match once found.
            logged |= item.type == Log.INFO && item.msg.contains("greet?name=x y");
        }
        assertTrue(logged);
    }

    @Test
    public void signsKeepTheirFirstRetrofit() throws Exception {
        configure();
        MockWebServer other = new MockWebServer();
        other.enqueue(HttpTestSupport.answer("other"));
        HttpConnectsService<GreetApi> service = new HttpConnectsService<>();

        // Sign 1 is bound to the other server, so the default server must see no request.
        GreetApi api = service.createNetService(GreetApi.class, 1, other.url("/").toString(), false);
        assertEquals("other", api.greet("a").blockingFirst().getSrresult());
        assertEquals(1, other.getRequestCount());
        assertEquals(0, server.getRequestCount());
        // A second createRetrofit for an existing sign returns the first Retrofit even with a
        // different URL, so the first registration of a sign wins.
        assertSame(RetrofitGenerator.getInstance().getRetrofit(1),
                RetrofitGenerator.getInstance().createRetrofit(1, server.url("/").toString(), false));
        // The client for sign 1 and the default client share one OkHttp Cache object.
        assertSame(((OkHttpClient) RetrofitGenerator.getInstance().getRetrofit(1).callFactory()).cache(),
                ((OkHttpClient) RetrofitGenerator.getInstance().getDefaultRetrofit().callFactory()).cache());
        other.shutdown();
        try {
            // Sign 2 was never created, so getNetService throws instead of building one.
            service.getNetService(GreetApi.class, 2);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Did not create Retrofit", e.getMessage());
        }
    }

    @Test
    public void repositoryCachesServicesPerSign() {
        configure();
        BaseNetServiceRepository<GreetApi> repository = new BaseNetServiceRepository<GreetApi>() {
            @Override
            public Class<GreetApi> setNetService() {
                return GreetApi.class;
            }
        };
        // The first call builds the service for sign 1. Later createService calls with sign 1
        // return that same object whatever their other arguments, while sign 2 gets a new one.
        GreetApi first = repository.createService(1, server.url("/").toString(), false);
        assertSame(first, repository.createService(1, 5, false));
        assertSame(first, repository.getNetService(1));
        assertNotSame(first, repository.createService(2, 5, false));
        assertSame(repository.getDefaultNetService(), repository.getDefaultNetService());
    }

    @Test
    public void compensateFunctionRetriesUpToItsCount() {
        configure();
        GreetApi api = new HttpConnectsService<GreetApi>().getDefaultNetService(GreetApi.class);
        // One 500 and then a success: the default HttpCompensateFunction retries at least once, so
        // the result comes from the second of two requests.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(HttpTestSupport.answer("again"));
        assertEquals("again", api.greet("a").retryWhen(new HttpCompensateFunction()).blockingFirst().getSrresult());
        assertEquals(2, server.getRequestCount());

        // With a count of 1 the call is tried twice. That takes two of the three queued 500s, for
        // 4 requests in total, and the last HttpException surfaces with code 500. The third 500 is
        // never taken.
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setResponseCode(500));
        }
        try {
            api.greet("a").retryWhen(new HttpCompensateFunction(1)).blockingFirst();
            fail();
        } catch (HttpException e) {
            assertEquals(500, e.code());
        }
        assertEquals(4, server.getRequestCount());
    }

    @Test
    public void observerMapsErrorsToMessagesAndReasons() {
        // Each row holds the thrown exception, the expected message and the expected reason.
        Object[][] cases = {
                {new HttpException(Response.error(500, ResponseBody.create(null, ""))), "服务器异常", ExceptionReason.BAD_NETWORK},
                {new ConnectException(), "网络连接失败,请检查网络", ExceptionReason.CONNECT_ERROR},
                {new SocketTimeoutException(), "连接超时,请稍后再试", ExceptionReason.CONNECT_TIMEOUT},
                {new JsonParseException("x"), "解析服务器响应数据失败", ExceptionReason.PARSE_ERROR},
                {new IllegalStateException(), "未知网络错误", ExceptionReason.UNKNOWN_ERROR},
        };
        for (Object[] c : cases) {
            final StringBuilder seen = new StringBuilder();
            new MyDefaultObserver<MyResponse<String>>() {
                @Override
                public void onRequestResultSuccess(MyResponse<String> value) {
                }

                @Override
                public void onException(ExceptionReason reason) {
                    seen.append(reason).append(' ');
                }

                @Override
                public void onRequestError(Throwable e, String errorMsg) {
                    seen.append(errorMsg);
                }
            }.onError((Throwable) c[0]);
            // The expected string puts the reason before the message, so onException must be
            // called once, before onRequestError is called once.
            assertEquals(c[2] + " " + c[1], seen.toString());
        }
    }
}
