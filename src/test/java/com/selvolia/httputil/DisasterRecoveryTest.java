/*
 * Checks failover end to end. Address A is a freed local port, so every call to it fails to
 * connect, and a MockWebServer at HttpConfig.reserveUrl serves the reserve list. One test expects
 * repeated failures on A to move traffic to server B, with B saved under HttpConfig.BASE_URL in
 * the "SRData" preferences and used at once after a restart. The other test expects a reserve body
 * that is not a JSON list to switch nothing and save nothing.
 */
package com.selvolia.httputil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvolia.httputil.HttpTestSupport.GreetApi;

import java.net.ServerSocket;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisasterRecoveryTest {

    private MockWebServer reserve = new MockWebServer();
    private MockWebServer serverB = new MockWebServer();
    private String urlA;
    private GreetApi api;

    @Before
    public void setUp() throws Exception {
        HttpTestSupport.reset();
        // The socket is closed at once, so nothing listens on that port and connections to urlA
        // are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            urlA = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        reserve.start();
        serverB.start();
        HttpConfig.reserveUrl = reserve.url("/reserve").toString();
        HttpUtils.setContext(RuntimeEnvironment.getApplication());
        HttpUtils.setDefaultBaseUrl(urlA);
        // The interceptor asks HttpDisasterManager.getInstance() on every call, so this api object
        // keeps working after a reset and follows the new manager.
        api = new HttpConnectsService<GreetApi>().createNetService(GreetApi.class, 7, urlA, true);
    }

    @After
    public void tearDown() throws Exception {
        reserve.shutdown();
        serverB.shutdown();
    }

    private SharedPreferences savedData() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SRData", Context.MODE_PRIVATE);
    }

    /** Calls until an answer comes, at most 40 times; returns how many calls failed first. */
    private int failuresBeforeAnswer() throws InterruptedException {
        // blockingFirst throws the call's failure as a RuntimeException, wrapping checked ones
        // such as IOException. With a 20 ms pause after each failure, 40 failures take at least
        // 800 ms.
        for (int failures = 0; failures < 40; failures++) {
            try {
                api.greet("b").blockingFirst();
                return failures;
            } catch (RuntimeException e) {
                Thread.sleep(20);
            }
        }
        return 40;
    }

    @Test
    public void failingServerIsReplacedByTheNextReserve() throws Exception {
        String urlB = serverB.url("/").toString();
        reserve.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("[\"" + urlA + "\",\"" + urlB + "\"]");
            }
        });
        for (int i = 0; i < 3; i++) {
            serverB.enqueue(HttpTestSupport.answer("from B"));
        }

        int failures = failuresBeforeAnswer();
        // At least five failed calls on A are expected before the switch, and a result below 40
        // shows that a switch did happen.
        assertTrue(failures >= 5 && failures < 40);
        assertEquals("/greet?name=b", serverB.takeRequest().getPath());
        assertEquals(urlB, savedData().getString(HttpConfig.BASE_URL, null));
        assertEquals("from B", api.greet("b").blockingFirst().getSrresult());

        // A new start calls the saved address at once.
        HttpTestSupport.reset();
        HttpUtils.setContext(RuntimeEnvironment.getApplication());
        HttpUtils.setDefaultBaseUrl(urlA);
        assertEquals(0, failuresBeforeAnswer());
        // Three requests reach B in total: one from the first loop, one from the direct greet and
        // one after the restart, which uses up the three enqueued answers.
        assertEquals(3, serverB.getRequestCount());
    }

    @Test
    public void reserveBodyThatIsNoListSwitchesNothing() throws Exception {
        reserve.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{\"data\":[],\"errorCode\":0}");
            }
        });
        // A result of 40 means every call failed, so no switch took place.
        assertEquals(40, failuresBeforeAnswer());
        assertTrue(reserve.getRequestCount() >= 2);
        assertFalse(savedData().contains(HttpConfig.BASE_URL));
    }
}
