/*
 * Tests that a BasicRequest sent through the app's Volley queue reaches a local HTTP server
 * instead of its own host, and that its response or failure is delivered to the right listener.
 * Before each test a server starts on a free loopback port and answers every path with the same
 * gzip-compressed JSON body. HostRewriter.SETTING is then pointed at that server, and the queue is
 * set up with NoCache. The server thread records the request path in a shared reference, while the
 * test thread drives the main looper through waitFor until a callback fills its own reference.
 */
package com.kk.union.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.union.net.queue.HostRewriter;
import com.kk.union.net.queue.VolleyQueues;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPOutputStream;

/** Requests through the app's Volley queue, with kkunion.backend pointing at a local server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BasicRequestTest {
    /**
     * A new server is made for each test, and its port is read back from getAddress() because it
     * is bound to port 0.
     */
    private HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, so it is held in an
     * AtomicReference.
     */
    private final AtomicReference<String> path = new AtomicReference<String>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick any free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so each request gets this one body whatever its URI
        // is.
        server.createContext("/", exchange -> {
            path.set(exchange.getRequestURI().toString());
            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            // Closing the GZIPOutputStream before gz.size() is read writes the gzip trailer;
            // without it the length sent would be short and the body could not be inflated.
            try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
                out.write("{\"word\":\"字\"}".getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            // The declared length is the compressed byte count, which is exactly what is written
            // below.
            exchange.sendResponseHeaders(200, gz.size());
            try (OutputStream body = exchange.getResponseBody()) {
                gz.writeTo(body);
            }
        });
        server.start();
        System.setProperty(HostRewriter.SETTING, "http://127.0.0.1:" + server.getAddress().getPort());
        // With NoCache nothing is stored, so every request has to reach the server.
        VolleyQueues.getQueue(RuntimeEnvironment.getApplication(), new com.android.volley.toolbox.NoCache());
    }

    @After
    public void stopServer() {
        // Clearing the property keeps the override from reaching other tests in the same JVM.
        System.clearProperty(HostRewriter.SETTING);
        server.stop(0);
    }

    /**
     * Polls at most 500 times with a 10 ms sleep, so it waits about 5 s. Each round idles the main
     * looper because Volley delivers its callbacks there. On timeout it returns quietly, and the
     * caller's assertion then fails on null.
     */
    private static void waitFor(AtomicReference<?> ref) throws InterruptedException {
        for (int i = 0; i < 500 && ref.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void gzippedBodyIsInflatedAndParsed() throws Exception {
        final AtomicReference<String> result = new AtomicReference<String>();
        // jsonBeanParser returns the inflated text unchanged, so the listener sees exactly what
        // the server sent.
        new BasicRequest<String>("https://dict.example/api/word.do?id=1",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        result.set(response);
                    }
                }, null) {
            @Override
            protected String jsonBeanParser(String jsonString) {
                return jsonString;
            }
        }.execute();

        waitFor(result);
        // The original UTF-8 text comes back intact, which shows the body was inflated and decoded
        // with its charset.
        assertEquals("{\"word\":\"字\"}", result.get());
        assertEquals("/dict/api/word.do?id=1&app=kkunion", path.get());
    }

    @Test
    public void nullFromParserIsDeliveredAsParseError() throws Exception {
        final AtomicReference<VolleyError> error = new AtomicReference<VolleyError>();
        // No success listener is given; only the error path is exercised here.
        new BasicRequest<String>("https://dict.example/api/word.do", null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        error.set(e);
                    }
                }) {
            @Override
            protected String jsonBeanParser(String jsonString) {
                // A null result from the parser must come back as a failure rather than as a null
                // response.
                return null;
            }
        }.execute();

        waitFor(error);
        // The error listener must receive a ParseError specifically, not some other VolleyError.
        assertTrue(error.get() instanceof ParseError);
    }
}
