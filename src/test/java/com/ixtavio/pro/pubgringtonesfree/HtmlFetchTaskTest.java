/*
 * Serves a chosen HTTP status and page at /7.html on a local server, then calls
 * HtmlFetchTask.doInBackground directly, so its callback runs on the test thread. The callback
 * writes either the seven ShoutcastInfo values joined by slashes or "error" and the code into one
 * string, which fetch returns.
 */
package com.ixtavio.pro.pubgringtonesfree;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** A live stream's track info: its server's /7.html status line, or the error that stands for it. */
@RunWith(RobolectricTestRunner.class)
public class HtmlFetchTaskTest {
    private HttpServer server;

    private String fetch(int status, String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        final StringBuilder result = new StringBuilder();
        new HtmlFetchTask(new HtmlFetchTask.ResponseCallback() {
            @Override
            public void onResponseReady(ShoutcastInfo info) {
                result.append(info.currentListeners).append('/').append(info.online).append('/').append(info.peakListeners)
                        .append('/').append(info.maxListeners).append('/').append(info.totalListeners).append('/')
                        .append(info.bitrate).append('/').append(info.getStationName());
            }

            @Override
            public void onResponseError(int errorCode) {
                result.append("error ").append(errorCode);
            }
        }).doInBackground("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        return result.toString();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void readsTheStatusLineOfTheStreamsServer() throws Exception {
        // The station name keeps its own comma ("Radio, live"), so only the first six
        // comma-separated fields are numbers and the rest of the line is the name.
        assertEquals("12/1/40/100/9/128/Radio, live", fetch(200, "<html><body>12,1,40,100,9,128,Radio, live</body></html>"));
    }

    @Test
    public void reportsAMissingOrUnreadablePage() throws Exception {
        // A 404 is reported with its own code; a 200 page that does not parse is reported as -1.
        assertEquals("error 404", fetch(404, "none"));
        // fetch replaces the server field, so the first server is stopped here; @After stops only
        // the last one.
        stop();
        assertEquals("error -1", fetch(200, "<html><body>not a status line</body></html>"));
    }
}
