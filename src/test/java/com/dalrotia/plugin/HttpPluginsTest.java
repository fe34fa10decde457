/*
 * Drives the HotelShopper and HttpRequest plugins through Bridge against an in-process JDK HTTP
 * server on a loopback port. Before each test the server's handler is set to record the latest
 * exchange and its URL-decoded body, and to answer 200 with the current reply field. The server
 * stops after each test. Tests set reply before calling, then check both the plugin's answer and
 * what the server received.
 */
package com.dalrotia.plugin;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.torviria.hrgmobile.Bridge;

/** The HTTP jobs, through the started app's plugins, against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class HttpPluginsTest {
    private HttpServer server;
    private String base;
    /**
     * Sent for every request, so tests assign it before the call. The GET test gets the empty
     * default.
     */
    private String reply = "";
    /**
     * These are written on the server's dispatch thread and read on the test thread after the
     * reply arrives, hence volatile. Each holds only the latest request.
     */
    private volatile HttpExchange request;
    private volatile String body;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                request = exchange;
                // Decoding the body lets assertions compare readable form text such as data={...}.
                body = URLDecoder.decode(read(exchange.getRequestBody()), "UTF-8");
                byte[] out = reply.getBytes("UTF-8");
                // By the HttpExchange contract a length of 0, as for the empty default reply,
                // switches to chunked encoding, and closing the stream ends the body.
                exchange.sendResponseHeaders(200, out.length);
                OutputStream os = exchange.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void hotelShopperPostsFormWithSessionCookie() throws Exception {
        reply = "<hotels>\r\n<hotel/>\r\n</hotels>";
        JSONObject call = new JSONObject().put("requestId", 7).put("url", base + "/shop").put("session", "S1")
                .put("method", "POST").put("postData", new JSONArray()
                        .put(new JSONObject().put("key", "city").put("value", "Paris")));
        PluginResult result = new Bridge().call("HotelShopper", "search", call);

        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        JSONObject answer = new JSONObject(result.getMessage());
        // The three CRLF-separated reply lines are expected back joined by LF, with an LF after
        // the last line too.
        assertEquals("<hotels>\n<hotel/>\n</hotels>\n", answer.getString("resultAsXML"));
        assertEquals(200, answer.getInt("statusCode"));
        assertEquals("OK", answer.getString("statusText"));
        assertEquals(7, answer.getInt("requestId"));
        assertEquals("POST", request.getRequestMethod());
        // The postData pair is form-encoded with OCTX=MOBILE appended, and session S1 fills both
        // session cookies.
        assertEquals("city=Paris&OCTX=MOBILE", body);
        assertEquals("JSESSIONID=S1; JSESSIONID_portalApp=S1", request.getRequestHeaders().getFirst("Cookie"));
    }

    @Test
    public void hotelShopperErrorsEchoTheRequestId() throws Exception {
        Bridge bridge = new Bridge();
        // A call lacking a session fails with status 520 Unknown and echoes requestId exactly as
        // given, here a string.
        PluginResult missingSession = bridge.call("HotelShopper", "search",
                new JSONObject().put("requestId", "r9").put("url", base).put("method", "POST"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), missingSession.getStatus());
        JSONObject answer = new JSONObject(missingSession.getMessage());
        assertEquals(520, answer.getInt("statusCode"));
        assertEquals("Unknown", answer.getString("statusText"));
        assertEquals("r9", answer.getString("requestId"));

        PluginResult unreachable = bridge.call("HotelShopper", "search", new JSONObject().put("requestId", 3)
                .put("url", absentServer()).put("session", "").put("method", "GET"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), unreachable.getStatus());
        assertEquals(520, new JSONObject(unreachable.getMessage()).getInt("statusCode"));

        // Even without a requestId to echo, the call must still answer with an error.
        PluginResult noRequestId = bridge.call("HotelShopper", "search", new JSONObject().put("url", base));
        assertEquals(PluginResult.Status.ERROR.ordinal(), noRequestId.getStatus());
    }

    @Test
    public void httpRequestPostSendsDataAndParsesFrameworkAndData() throws Exception {
        reply = "<response><framework>{\"version\":3}</framework><data>{\"rooms\":[1,2]}</data></response>";
        // siteCode, language and octx become the SITE, LANGUAGE and OCTX query parameters, and the
        // empty session sends no Cookie header.
        JSONObject target = new JSONObject().put("url", base + "/api").put("siteCode", "FR").put("language", "fr")
                .put("octx", "MOBILE").put("session", "");
        JSONObject payload = new JSONObject().put("hotel", "H1");
        PluginResult result = new Bridge().call("HttpRequest", "POST", target, payload);

        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        JSONObject answer = new JSONObject(result.getMessage());
        assertEquals(3, answer.getJSONObject("frameworkInfo").getInt("version"));
        assertEquals(2, answer.getJSONObject("data").getJSONArray("rooms").getInt(1));
        assertEquals("/api?SITE=FR&LANGUAGE=fr&OCTX=MOBILE", request.getRequestURI().toString());
        // The payload goes as one form field named data holding its JSON text. The framework and
        // data elements of the reply come back parsed.
        assertEquals("data=" + payload, body);
        assertEquals(null, request.getRequestHeaders().getFirst("Cookie"));
    }

    @Test
    public void httpRequestPostFailuresGiveNetworkError() throws Exception {
        JSONObject target = new JSONObject().put("url", absentServer()).put("siteCode", "GB")
                .put("language", "en").put("octx", "MOBILE").put("session", "S");
        Bridge bridge = new Bridge();
        // A refused connection and an HTML reply both yield an OK status carrying the code
        // httpAndroid in data.model.errors.
        assertNetworkError(bridge.call("HttpRequest", "POST", target, new JSONObject()));

        reply = "<html><body>Service unavailable<br></body></html>";
        // put returns the same target, so this call reuses it with the url switched to the live
        // server.
        assertNetworkError(bridge.call("HttpRequest", "POST", target.put("url", base), new JSONObject()));
    }

    private static void assertNetworkError(PluginResult result) throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals("httpAndroid", new JSONObject(result.getMessage()).getJSONObject("data")
                .getJSONObject("model").getJSONArray("errors").getJSONObject(0).getString("code"));
    }

    @Test
    public void httpRequestGetSendsParamsAndHeaders() throws Exception {
        // getParams becomes the query string, and cookie, referer and userAgent become request
        // headers.
        JSONObject call = new JSONObject().put("requestURL", base + "/track").put("getParams", "page=home&x=1")
                .put("cookie", "c=1").put("host", "127.0.0.1").put("referer", "http://ref/")
                .put("userAgent", "HRG-Test");
        PluginResult result = new Bridge().call("HttpRequest", "GET", call);

        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals("{}", result.getMessage());
        assertEquals("GET", request.getRequestMethod());
        assertEquals("/track?page=home&x=1", request.getRequestURI().toString());
        assertEquals("c=1", request.getRequestHeaders().getFirst("Cookie"));
        assertEquals("http://ref/", request.getRequestHeaders().getFirst("Referer"));
        assertEquals("HRG-Test", request.getRequestHeaders().getFirst("User-Agent"));
    }

    /** The URL of a loopback port that nothing listens on. */
    private static String absentServer() throws IOException {
        // Binding port 0 picks a free loopback port, and closing it leaves no listener there, so
        // connecting to that port fails.
        ServerSocket free = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        free.close();
        return "http://127.0.0.1:" + free.getLocalPort();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, which ends the loop. The collected bytes are decoded
        // as UTF-8.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
