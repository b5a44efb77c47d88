/*
 * Tests the log server with real HTTP requests and also calls its HTTP handler directly. Every
 * listener or delegate callback is put into one blocking queue, so the test thread can wait for
 * events in the order they happened. The first test covers port fallback, how query, form and JSON
 * bodies become parameters, and that nothing arrives after stop. The second feeds serve a
 * malformed query.
 */
package com.sydalin.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import fi.iki.elonen.NanoHTTPD;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class STLogServerTest {
    /**
     * Holds "started"/"stopped" markers and STLogRequest objects in arrival order. Polling with a
     * timeout makes a missing event fail the test instead of hanging it.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

    /**
     * With a null body this sends a GET; setDoOutput makes HttpURLConnection send a POST. The
     * status must be 200, and the "\A" delimiter reads the whole response body as one token.
     */
    static String send(String url, String contentType, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        assertEquals(200, connection.getResponseCode());
        return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    private STLogRequest nextRequest() throws InterruptedException {
        // Returns null if no event arrives within 10 seconds.
        return (STLogRequest) events.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void startsOnNextFreePortPassesRequestsAndStopsPassingThem() throws Exception {
        // Holds port 10304 on the first local address, so the server has to move on to 10305.
        String ip = STUtilities.getLocalIPAddress().getFirst();
        ServerSocket taken = new ServerSocket(10304, 50, InetAddress.getByName(ip));
        final STLogServer server = new STLogServer();
        server.addLogServerListener(new STLogServerListener() {
            public void logServerDidReceiveRequest(STLogServer logServer, STLogRequest request) {
                events.add(request);
            }

            public void logServerDidStart(STLogServer logServer) {
                events.add("started");
            }

            public void logServerDidStop(STLogServer logServer) {
                events.add("stopped");
            }
        });
        server.start();
        assertEquals("started", events.poll(10, TimeUnit.SECONDS));
        // The socket is closed only after the start event, so 10304 was busy for the whole start.
        taken.close();
        assertEquals(Integer.valueOf(10305), server.getPort());
        String url = "http://" + ip + ":10305/bytedance/log/";

        // '+' in the query decodes to a space, and the response body is a fixed JSON success
        // message.
        assertEquals("{\"data\":\"success\"}", send(url + "?event=click&tag=%E9%A6%96+%E9%A1%B5", null, null));
        STLogRequest get = nextRequest();
        assertEquals(ip, get.clientIP);
        assertEquals("GET", get.method);
        // For a GET, "tag" is read from parameters and "event" from queryParameters, so this
        // checks both maps are filled.
        assertEquals("首 页", get.parameters.get("tag"));
        assertEquals("click", get.queryParameters.get("event"));

        // An encoded '&' inside a form value must decode to a literal character and must not split
        // the pair.
        send(url, "application/x-www-form-urlencoded", "event=open&label=a%26b");
        STLogRequest form = nextRequest();
        assertEquals("POST", form.method);
        assertEquals("a&b", form.parameters.get("label"));

        send(url, "application/json", "{\"event\":\"json\",\"n\":3}");
        STLogRequest json = nextRequest();
        assertEquals("json", json.parameters.get("event"));
        // JSON numbers keep their integer type in parameters.
        assertEquals(3, json.parameters.get("n"));
        // "text/json" and a charset suffix both count as JSON, while "text/plain" leaves
        // parameters null.
        send(url, "text/json", "{\"event\":\"text\"}");
        assertEquals("text", nextRequest().parameters.get("event"));
        send(url, "application/json; charset=UTF-8", "{\"event\":\"charset\"}");
        assertEquals("charset", nextRequest().parameters.get("event"));
        send(url, "text/plain", "{\"event\":\"plain\"}");
        assertNull(nextRequest().parameters);

        server.stop();
        assertEquals("stopped", events.poll(10, TimeUnit.SECONDS));
        // After stop, a refused connection is the expected outcome and is ignored.
        try {
            send(url + "?event=late", null, null);
        } catch (ConnectException refused) {
        }
        // The one-second wait shows that the late request produced no callback.
        assertNull(events.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void malformedQueryIsStillLogged() {
        // Port 0 is used and the server is never started: serve is called directly with hand-made
        // headers and parameters.
        STLogHTTPD httpd = new STLogHTTPD("127.0.0.1", 0);
        httpd.delegate = new STLogHTTPDDelegate() {
            public void logHTTPDDidReceiveRequest(STLogHTTPD logHTTPD, STLogRequest logRequest) {
                events.add(logRequest);
            }
        };
        Map<String, String> headers = new HashMap<String, String>();
        // The client address is taken from the "http-client-ip" header.
        headers.put("http-client-ip", "10.0.0.7");
        Map<String, String> parms = new HashMap<String, String>();
        // The raw query holds an escape that decodeURLQuery rejects. The request must still be
        // delivered, with queryParameters null and parameters taken from the parameter map.
        parms.put("NanoHttpd.QUERY_STRING", "event=%zz");
        parms.put("event", "raw");
        NanoHTTPD.Response response = httpd.serve("/bytedance/log/", NanoHTTPD.Method.GET, headers, parms, null);
        assertEquals(NanoHTTPD.Response.Status.OK, response.getStatus());
        STLogRequest request = (STLogRequest) events.poll();
        assertEquals("10.0.0.7", request.clientIP);
        assertNull(request.queryParameters);
        assertEquals("raw", request.parameters.get("event"));
    }
}
