/*
 * Runs a local HTTP server that records every request it gets and then drives IgnitedHttp and
 * StoreRestDownloadManager against it. The server answers 404 for /missing, 304 with an Expires an
 * hour ahead when If-None-Match equals the ETag, a gzip body for /gzip when gzip is asked for, and
 * otherwise 200 with the JSON body. Every answer carries the same ETag. The tests count and read
 * the recorded requests to prove which answers came from the cache and which headers were sent.
 */
package com.rallavan.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.rallavan.util.download.StoreRequestTask;
import com.rallavan.util.download.StoreRestDownloadManager;
import com.rallavan.util.threads.Priority;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cz.msebera.android.httpclient.client.utils.DateUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IgnitedHttpTest {

    private static final String BODY = "{\"books\":[1,2,3]}";
    /**
     * The quotes belong to the tag itself. A request whose If-None-Match equals this exact string
     * gets a 304.
     */
    private static final String ETAG = "\"v1\"";

    /** Each request as "METHOD path If-None-Match Accept-Encoding". */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back. Backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String method = exchange.getRequestMethod();
                String match = exchange.getRequestHeaders().getFirst("If-None-Match");
                String encoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
                // A missing header is logged as the text "null", which the assertions on seen
                // compare against.
                seen.add(method + " " + path + " " + match + " " + encoding);
                byte[] body = BODY.getBytes(StandardCharsets.UTF_8);
                int status = 200;
                // The 404 check comes first, so /missing gets 404 even when it sends the matching
                // ETag.
                if (path.equals("/missing")) {
                    status = 404;
                } else if (ETAG.equals(match)) {
                    status = 304;
                    // The Expires is an hour ahead, so the revalidated cache entry counts as fresh
                    // for the rest of the test.
                    exchange.getResponseHeaders().set("Expires",
                            DateUtils.formatDate(new Date(System.currentTimeMillis() + 3600000L)));
                } else if (path.equals("/gzip") && "gzip".equals(encoding)) {
                    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    // The try block closes the gzip stream before toByteArray, so the gzip trailer
                    // is part of the body.
                    try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                        out.write(body);
                    }
                    body = zipped.toByteArray();
                    exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                }
                exchange.getResponseHeaders().set("ETag", ETAG);
                boolean noBody = status == 304 || method.equals("HEAD");
                // A length of -1 tells the server there is no body, which a 304 and a HEAD answer
                // must not have.
                exchange.sendResponseHeaders(status, noBody ? -1 : body.length);
                // Closing the body stream ends the exchange, including when nothing was written.
                try (OutputStream out = exchange.getResponseBody()) {
                    if (!noBody) {
                        out.write(body);
                    }
                }
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, so each test gets a new server on a new port.
        server.stop(0);
    }

    private String url(String path) {
        // Within one test, the same path always yields the same url, so a repeated fetch can find
        // the earlier cache entry.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path + "?size=30&page=1";
    }

    /**
     * Polls up to 500 times at 10 ms each, about 5 s, and idles the main looper each time so
     * listener callbacks posted there can run. If onError fires, the cast of its exception throws
     * ClassCastException. If nothing arrives in time, the method returns null.
     */
    private IgnitedHttpResponse fetchThroughStore(StoreRestDownloadManager dm, String url)
            throws InterruptedException {
        final AtomicReference<Object> result = new AtomicReference<>();
        dm.get(url, null, new StoreRequestTask.StoreRequestListener() {
            @Override
            public void onSuccess(IgnitedHttpResponse response) {
                result.set(response);
            }

            @Override
            public void onError(Exception ex) {
                result.set(ex);
            }
        }, Priority.normal, true, false);
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (IgnitedHttpResponse) result.get();
    }

    @Test
    public void storeGetIsCachedAndAnsweredAgainFromTheCache() throws Exception {
        StoreRestDownloadManager dm = StoreRestDownloadManager.getInstance(app);

        // The first fetch reaches the server. Afterwards isCached finds the stored entry with the
        // full body.
        IgnitedHttpResponse first = fetchThroughStore(dm, url("/list"));
        assertFalse(first.isCachedResponse());
        assertEquals(BODY, new String(dm.isCached(url("/list")).getResponseBody(), StandardCharsets.UTF_8));

        IgnitedHttpResponse second = fetchThroughStore(dm, url("/list"));
        assertTrue(second.isCachedResponse());
        assertEquals(BODY, second.getResponseBodyAsString());
        // Only one request reached the server, so the second answer came wholly from the cache.
        assertEquals(1, seen.size());
    }

    @Test
    public void headRevalidationWith304KeepsTheCachedBodyAndItsNewExpiry() throws Exception {
        IgnitedHttp http = new IgnitedHttp(app, false);
        http.enableResponseMemoryCache(app, "revalidation");
        // The first get fetches with a 200 and stores the answer in the memory cache named
        // "revalidation".
        assertEquals(200, http.get(url("/books"), null, true, true, true).send().getStatusCode());

        IgnitedHttpResponse revalidated = http.get(url("/books"), null, true, true, true).send();
        assertTrue(revalidated.isCachedResponse());
        assertEquals(BODY, revalidated.getResponseBodyAsString());
        // The second request is a HEAD that sends the stored ETag and asks for no gzip. The
        // server's 304 lets the cached body be returned.
        assertEquals("HEAD /books " + ETAG + " null", seen.get(1));

        // The 304's Expires is kept, so the next get is answered with no request at all.
        assertTrue(http.get(url("/books"), null, true, true, true).send().isCachedResponse());
        // Two recorded requests mean the third get reached no server at all.
        assertEquals(2, seen.size());
    }

    @Test
    public void aStatusOutsideExpectingEndsInConnectExceptionWithoutItComesBack() throws Exception {
        IgnitedHttp http = new IgnitedHttp(app, false);
        // Without expecting, a 404 comes back as an ordinary response.
        assertEquals(404, http.get(url("/missing"), null, false, false, false).send().getStatusCode());
        try {
            http.get(url("/missing"), null, false, false, false).retries(2).expecting(200).send();
            fail("expected ConnectException");
        } catch (ConnectException expected) {
            assertEquals(2, seen.size());
        }
    }

    @Test
    public void gzipBodyIsReadOnceWhenTheInterceptorsWereAddedTwice() throws Exception {
        // The body would not equal BODY if it were unzipped twice or not at all. The recorded
        // request also shows gzip was asked for.
        IgnitedHttp http = new IgnitedHttp(app, true);
        http.setGzipEncodingEnabled(true);

        IgnitedHttpResponse response = http.get(url("/gzip"), null, false, false, false).send();
        assertEquals(BODY, response.getResponseBodyAsString());
        assertEquals("GET /gzip null gzip", seen.get(0));
    }
}
