/*
 * Shows typical use. HttpUtils is configured once with a context and default base URL, and
 * HttpConfig.handerParams makes every request carry a Token header. The API is then called through
 * a BaseNetServiceRepository subclass and answered in a MyDefaultObserver. The MockWebServer
 * echoes the name and the Token header back in a MyResponse JSON body. A second call goes to a
 * freed local port to show the error path ending in onRequestError.
 */
package com.selvolia.httputil;

import java.net.ServerSocket;
import java.util.Collections;

import io.reactivex.Observable;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * How an app uses the library: mvn -q test -Dtest=ExampleUsage
 * Robolectric hosts it as Android would; a MockWebServer on loopback plays the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleUsage {

    public interface GreetApi {
        @GET("greet")
        Observable<MyResponse<String>> greet(@Query("name") String name);
    }

    /**
     * setNetService supplies the interface class, so getDefaultNetService and createService return
     * GreetApi objects.
     */
    public static class GreetRepository extends BaseNetServiceRepository<GreetApi> {
        @Override
        public Class<GreetApi> setNetService() {
            return GreetApi.class;
        }
    }

    static class PrintingObserver extends MyDefaultObserver<MyResponse<String>> {
        @Override
        public void onRequestResultSuccess(MyResponse<String> value) {
            System.out.println("result: " + value.getSrresult() + " (Token " + value.getToken() + ")");
        }

        @Override
        public void onRequestError(Throwable e, String errorMsg) {
            System.out.println("error: " + errorMsg);
        }
    }

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output, including the request log, to the console under
        // Robolectric.
        ShadowLog.stream = System.out;
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    // JSONObject.put declares JSONException, so the catch turns any failure while
                    // building the body into a 500.
                    return new MockResponse().setBody(new JSONObject()
                            .put("result", 1)
                            .put("srresult", "Hello, " + request.getRequestUrl().queryParameter("name") + "!")
                            .put("Token", request.getHeader("Token")).toString());
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start();

        // Once, in Application.onCreate
        HttpUtils.setContext(RuntimeEnvironment.getApplication());
        HttpUtils.setDefaultBaseUrl(server.url("/").toString());
        HttpConfig.handerParams = Collections.singletonMap("Token", "demo-token");

        GreetRepository repository = new GreetRepository();
        repository.getDefaultNetService().greet("Ada")
                .retryWhen(new HttpCompensateFunction())
                .subscribe(new PrintingObserver());

        int closedPort;
        // The socket is closed at once, so connecting to this port is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Sign 1 gets its own address here; the refused connection ends in
        // PrintingObserver.onRequestError with the message MyDefaultObserver gives a
        // ConnectException.
        repository.createService(1, "http://127.0.0.1:" + closedPort + "/", false).greet("Ada")
                .subscribe(new PrintingObserver());
        server.shutdown();
    }
}
