/*
 * Exercises HttpReq and HttpRes against a MockWebServer that each test starts on a free loopback
 * port and shuts down afterwards. Each test queues canned MockResponses, drives one or more
 * requests through the fluent HttpReq builder, then pulls the recorded requests in order with
 * next() to check method, request line, headers and body, or checks what HttpRes exposes from the
 * response. Responses are served in queue order, so each test enqueues one response per request it
 * expects to reach the server. System.out, the JVM proxy properties and the interceptor given to
 * the constructor are restored in finally blocks so one test cannot leak into the next.
 */
package com.github.valtavik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.github.valtavik.test.Test0;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class HttpReqTest {

    /**
     * Gives each test a fresh directory, deleted afterwards, for upload sources and download
     * targets.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MockWebServer server;
    /**
     * Rebuilt in every setup because the server port changes from test to test.
     */
    private String url;

    @Before
    public void start() throws Exception {
        server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        url = "http://127.0.0.1:" + server.getPort() + "/p";
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * Waits at most 5 seconds and yields null if nothing arrived, so a request that never reached
     * the server fails the test instead of hanging it.
     */
    private RecordedRequest next() throws InterruptedException {
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    @Test
    public void getReturnsStatusAndBody() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(201).setBody("hello"));
        HttpRes res = new HttpReq().get(url);
        assertEquals(201, res.code());
        assertEquals("hello", res.text());
        assertEquals("GET", next().getMethod());
    }

    @Test
    public void test0SendsItsHeadersThroughTheConfiguredProxy() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"server\": {}}"));
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // These JVM-wide properties route plain HTTP through the mock server, so the request from
        // Test0 lands here with its absolute target URL in the request line even though that host
        // is not this server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            // What Test0.main prints is captured; the mock answers with the default status 200,
            // which the output is checked to start with.
            System.setOut(new PrintStream(printed, true));
            Test0.main(new String[0]);
        } finally {
            // Restored even on failure, since both System.out and the proxy properties are global
            // and would reroute later tests.
            System.setOut(stdout);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        RecordedRequest req = next();
        assertTrue(req.getRequestLine().startsWith("GET http://192.168.100.11:8774/v2/"));
        assertEquals("123", req.getHeader("X-Auth-Token"));
        assertEquals("application/json;charset=UTF-8", req.getHeader("Content-Type"));
        assertTrue(printed.toString().startsWith("200"));
    }

    @Test
    public void requestHeaders() throws Exception {
        server.enqueue(new MockResponse());
        Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
        headers.put("X-M", new ArrayList<String>(Collections.singletonList("m")));
        // header_remove drops X-B, added just before it, so only X-M, X-A and User-Agent should
        // arrive.
        new HttpReq().header(headers).header("X-A", "1").userAgent("ua").header("X-B", "2").header_remove("X-B")
                .get(url).code();
        RecordedRequest req = next();
        assertEquals("m", req.getHeader("X-M"));
        assertEquals("1", req.getHeader("X-A"));
        assertEquals("ua", req.getHeader("User-Agent"));
        assertNull(req.getHeader("X-B"));
    }

    @Test
    public void proxyGetsTheAbsoluteUrl() throws Exception {
        server.enqueue(new MockResponse());
        // A .invalid host never resolves, so a recorded request proves the call went through the
        // proxy, which receives the full absolute URL rather than just the path.
        new HttpReq().proxy("127.0.0.1", server.getPort()).get("http://target.invalid/x").code();
        assertEquals("GET http://target.invalid/x HTTP/1.1", next().getRequestLine());
    }

    @Test
    public void formBodyWithPostAndPut() throws Exception {
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        // Form encoding turns '&' into %26, '=' into %3D and the space into '+', and
        // percent-encodes the CJK character as its three UTF-8 bytes; pairs are joined with '&' in
        // the order added.
        new HttpReq().param("a", 1).param("b", "x").param("c", "x&y=z 中").post(url).code();
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("k", "v");
        map.put("k2", "v2");
        new HttpReq().param(map).put(url).code();
        // The caller's map still holds two entries after param(map) and the send.
        assertEquals(2, map.size());
        RecordedRequest post = next();
        assertEquals("POST", post.getMethod());
        assertEquals("a=1&b=x&c=x%26y%3Dz+%E4%B8%AD", post.getBody().readUtf8());
        RecordedRequest put = next();
        assertEquals("PUT", put.getMethod());
        assertEquals("k=v&k2=v2", put.getBody().readUtf8());
    }

    @Test
    public void reusedReqSendsOnlyItsOwnBody() throws Exception {
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        HttpReq req = new HttpReq();
        // Binding and then closing a socket leaves a loopback port with nothing listening, so the
        // first post fails with DoHttpException.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        req.param("p", 0);
        assertThrows(DoHttpException.class, () -> req.post("http://127.0.0.1:" + closed.getLocalPort() + "/p"));
        // Only p=1 is expected below, so the failed post must not leave p=0 queued, and the later
        // lone q=2 shows params are cleared after a successful send as well.
        req.param("p", 1).post(url).code();
        req.param("q", 2).post(url).code();
        assertEquals("p=1", next().getBody().readUtf8());
        assertEquals("q=2", next().getBody().readUtf8());
    }

    @Test
    public void multipartBodyHoldsTextAndFile() throws Exception {
        server.enqueue(new MockResponse());
        File file = tmp.newFile("note.txt");
        Files.write(file.toPath(), "file-bytes".getBytes("UTF-8"));
        new HttpReq().param("a", "1").param("f", file).post(url).code();
        RecordedRequest req = next();
        // Adding a File param switches the body to multipart with a generated boundary.
        assertTrue(req.getHeader("Content-Type").startsWith("multipart/form-data; boundary="));
        String body = req.getBody().readUtf8();
        assertTrue(body, body.contains("name=\"a\"\r\n\r\n1\r\n"));
        // The file part carries the file name and a text/plain type for the .txt file; the body
        // must end with the closing boundary's "--" followed by two CRLFs.
        assertTrue(body, body.contains("name=\"f\";filename=\"note.txt\"\r\nContent-Type: text/plain\r\n\r\nfile-bytes\r\n"));
        assertTrue(body, body.endsWith("--\r\n\r\n"));
    }

    @Test
    public void rawBodyIsSentAsGiven() throws Exception {
        server.enqueue(new MockResponse());
        // Includes 0 and 0xff so any text conversion of the raw body would show up as a mismatch.
        byte[] data = {0, 1, 2, (byte) 0xff};
        new HttpReq().param(data).post(url).code();
        assertArrayEquals(data, next().getBody().readByteArray());
    }

    @Test
    public void basicAuth() throws Exception {
        server.enqueue(new MockResponse());
        new HttpReq().basic("a", "b").get(url).code();
        // The expected value is the Basic scheme token built from the user and password passed to
        // basic.
        assertEquals("Basic YTpi", next().getHeader("Authorization"));
    }

    @Test
    public void cookiesAreSentStoredAndSentBack() throws Exception {
        // "t=a=b" splits at the first '=' into name t and value a=b, while "bare" has no '=' and
        // is stored with an empty value, as the asserts below show.
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "t=a=b; Path=/").addHeader("Set-Cookie", "bare"));
        server.enqueue(new MockResponse());
        HttpReq req = new HttpReq().cookie("k", "v");
        req.get(url).code();
        // Every cookie in the header ends with ';', the last one included.
        assertEquals("k=v;", next().getHeader("Cookie"));
        assertEquals("a=b", req.cookies().get("t"));
        assertEquals("", req.cookies().get("bare"));
        req.get(url).code();
        String sent = next().getHeader("Cookie");
        // The second request carries the preset cookie plus both stored from Set-Cookie; only
        // containment is checked, not order.
        assertTrue(sent, sent.contains("k=v;") && sent.contains("t=a=b;") && sent.contains("bare=;"));
    }

    @Test
    public void delete() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(204));
        assertEquals(204, new HttpReq().delete(url).code());
        assertEquals("DELETE", next().getMethod());
    }

    @Test
    public void readTimeoutThrows() {
        // The headers arrive 2 seconds late while the read timeout is 200, so the read gives up
        // and the failure surfaces as DoHttpException.
        server.enqueue(new MockResponse().setHeadersDelay(2, TimeUnit.SECONDS));
        assertThrows(DoHttpException.class, () -> new HttpReq().readTimeout(200).get(url).code());
    }

    @Test
    public void responseHeaders() {
        server.enqueue(new MockResponse().addHeader("X-R", "r"));
        HttpRes res = new HttpReq().get(url);
        assertEquals(Collections.singletonList("r"), res.header("X-R"));
        assertEquals(Collections.singletonList("r"), res.headers().get("X-R"));
    }

    @Test
    public void textInCharsetAndErrorBody() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write("中文".getBytes("GBK"))));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        server.enqueue(new MockResponse());
        // The body is GBK bytes with no charset header, so text("GBK") must decode with the
        // charset it is given.
        assertEquals("中文", new HttpReq().get(url).text("GBK"));
        HttpRes res = new HttpReq().get(url);
        assertEquals(404, res.code());
        // A 404 still hands back its body through text() rather than throwing.
        assertEquals("missing", res.text());
        HttpRes empty = new HttpReq().get(url);
        // The first call reads the empty body; the second checks that calling text() again still
        // returns "" instead of failing.
        empty.text();
        assertEquals("", empty.text());
    }

    @Test
    public void fileWritesTheBody() throws Exception {
        server.enqueue(new MockResponse().setBody("content"));
        File out = new File(tmp.getRoot(), "out.data");
        new HttpReq().get(url).file(out.getPath());
        assertEquals("content", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
    }

    @Test
    public void interceptorSeesEachExchange() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(202));
        final List<Object> seen = new ArrayList<Object>();
        // The interceptor receives the HttpReq itself and the HttpRes, so after one get seen
        // should hold exactly req and 202.
        HttpReq req = new HttpReq((r, res) -> {
            seen.add(r);
            seen.add(res.code());
        });
        try {
            req.get(url);
        } finally {
            // Runs even if get throws, replacing the collecting lambda with null so it does not
            // keep recording requests made by other tests.
            new HttpReq(null);
        }
        assertEquals(2, seen.size());
        assertSame(req, seen.get(0));
        assertEquals(202, seen.get(1));
    }

    @Test
    public void blankArgumentsAreRejected() {
        // An empty URL, an empty header name and a null cookie value are each expected to raise
        // IllegalArgumentException; no response is queued for them.
        assertThrows(IllegalArgumentException.class, () -> new HttpReq().get(""));
        assertThrows(IllegalArgumentException.class, () -> new HttpReq().header("", "v"));
        assertThrows(IllegalArgumentException.class, () -> new HttpReq().cookie("k", null));
    }
}
