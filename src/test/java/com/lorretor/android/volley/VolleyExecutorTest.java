/*
 * Runs a DataRequest through VolleyExecutor against a local JDK HTTP server under Robolectric,
 * then checks both what the server received and what the callback got. setUp starts the server on
 * a free loopback port, and tearDown stops the Volley queue and the server. handle records each
 * request's method, URI, API-TOKEN header and body in mReceived, which the tests read once send
 * returns. send adds the token and a FastJSON preprocessor, then polls until the callback has
 * filled its outcome. A request to /fail gets HTTP 422, so the error path can be checked as well
 * as the success path.
 */
package com.lorretor.android.volley;

import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.VolleyError;
import com.lorretor.android.common.GlobalContext;
import com.lorretor.android.fastparser.FastJSONPreprocessor;
import com.lorretor.android.network.DataRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VolleyExecutorTest {
    /**
     * Written by handle on the server's thread and read by the test thread after send returns,
     * which is why it is a concurrent map; each request overwrites the values of the one before.
     */
    private final Map<String, String> mReceived = new ConcurrentHashMap<>();
    private HttpServer mServer;
    private String mBaseUrl;
    private VolleyExecutor mExecutor;

    @Before
    public void setUp() throws IOException {
        GlobalContext.setContext(RuntimeEnvironment.getApplication());
        this.mExecutor = new VolleyExecutor();
        // Port 0 lets the system pick a free port, so runs don't clash over a fixed one; the port
        // actually bound is read back below to build mBaseUrl.
        this.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.mServer.createContext("/", this::handle);
        this.mServer.start();
        this.mBaseUrl = "http://127.0.0.1:" + this.mServer.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Stopping the queue ends Volley's dispatcher threads before the next test builds a new
        // executor; stop(0) closes the server without waiting for exchanges still open.
        this.mExecutor.getQueue().stop();
        this.mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        this.mReceived.put("request", exchange.getRequestMethod() + " " + exchange.getRequestURI());
        // String.valueOf turns a missing header into the text "null", because ConcurrentHashMap
        // rejects null values and put would throw.
        this.mReceived.put("token", String.valueOf(exchange.getRequestHeaders().getFirst("API-TOKEN")));
        this.mReceived.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        boolean fail = exchange.getRequestURI().getPath().equals("/fail");
        // The "ë" in the reply checks that the client decodes the body as UTF-8; a Latin-1 decode
        // would garble the name and fail the assertion.
        byte[] reply = (fail ? "{\"error\":\"taken\"}" : "{\"id\":5,\"name\":\"Zoë\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // The length given must be the byte count, not the string's char count: "Zoë" is 3 chars
        // but 4 bytes in UTF-8.
        exchange.sendResponseHeaders(fail ? 422 : 200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /**
     * Sends the request and waits for the callback, which arrives on the main looper.
     */
    private Object[] send(DataRequest request) throws InterruptedException {
        // Slot 0 holds the result, 1 the error, 2 the error body, and 3 becomes true once the
        // callback has run, so null in slot 3 means the callback hasn't run yet.
        Object[] outcome = new Object[4];
        request.addHeader("API-TOKEN", "t0k").addPreprocessor(new FastJSONPreprocessor()).execute((result, error, errorBody) -> {
            outcome[0] = result;
            outcome[1] = error;
            outcome[2] = errorBody;
            outcome[3] = true;
        });
        // Waits at most 500 × 10 ms, about five seconds; each pass idles the main looper so that a
        // callback posted to it can run.
        for (int i = 0; i < 500 && outcome[3] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test here if the callback never arrived within the wait, rather than failing
        // later on a null outcome.
        assertEquals(true, outcome[3]);
        return outcome;
    }

    @Test
    public void postSendsHeadersAndJsonBodyAndGetsParsedJson() throws InterruptedException {
        DataRequest request = new DataRequest(this.mExecutor)
                .setUrl(this.mBaseUrl + "/users")
                .setMethodType(com.android.volley.Request.Method.POST)
                .setContentType("application/json; charset=utf-8")
                .setRequestParams(Collections.singletonMap("email", "a@b.test"));
        Object[] outcome = send(request);

        assertEquals("POST /users", this.mReceived.get("request"));
        assertEquals("t0k", this.mReceived.get("token"));
        // With a JSON content type the params map is expected to reach the server as a JSON
        // object, not as a form body.
        assertEquals("{\"email\":\"a@b.test\"}", this.mReceived.get("body"));
        JSONObject json = (JSONObject) outcome[0];
        assertEquals(5, json.getIntValue("id"));
        assertEquals("Zoë", json.getString("name"));
        assertNull(outcome[1]);
    }

    @Test
    public void getSendsParamsInUrlAndHttpErrorReachesFailure() throws InterruptedException {
        DataRequest request = new DataRequest(this.mExecutor)
                .setUrl(this.mBaseUrl + "/fail")
                .setRequestParams(Collections.singletonMap("term", "gym one"));
        Object[] outcome = send(request);

        // For a GET the params go into the query string form-encoded, so the space in "gym one"
        // becomes "+".
        assertEquals("GET /fail?term=gym+one", this.mReceived.get("request"));
        assertNull(outcome[0]);
        assertTrue(outcome[1] instanceof VolleyError);
        // The 422 reaches the callback as a VolleyError that carries the response, and the raw
        // reply body arrives separately as the third argument.
        assertEquals(422, ((VolleyError) outcome[1]).networkResponse.statusCode);
        assertEquals("{\"error\":\"taken\"}", outcome[2]);
    }
}
