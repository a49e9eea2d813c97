/*
 * Runs FileDownloader's intent handler against a local HTTP server that answers every path with
 * 3000 bytes of value 7 under a chosen Content-Type, then checks which broadcasts were heard and
 * what was left on disk. download starts the server, registers the listener through
 * AudioCacheTest.listen before the handler runs, and calls AudioCacheTest.idle so queued
 * broadcasts reach it before the list is returned. Each entry the tests expect is the action name
 * after P, then a space, then the absolute target path. The server field is shared with stop, so
 * every test must call download first.
 */
package com.ixtavio.pro.pubgringtonesfree;

import static com.ixtavio.pro.pubgringtonesfree.AudioCacheTest.P;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private final byte[] body = new byte[3000];
    private HttpServer server;

    private List<String> download(String contentType, File to) throws Exception {
        Arrays.fill(body, (byte) 7);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // Giving the exact length sends a fixed-length body, so the downloader can report
            // PROGRESS against a known total.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Listening starts before the handler runs, so the first DOWNLOADING broadcast is not
        // lost.
        List<String> heard = AudioCacheTest.listen(P + "extra.TO_PATH", P + "FileDownloader.broadcast.DOWNLOADING",
                P + "FileDownloader.broadcast.PROGRESS", P + "FileDownloader.broadcast.DOWNLOADED", P + "FileDownloader.broadcast.ERROR");
        Intent intent = new Intent();
        intent.putExtra(P + "extra.FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + "/t.mp3");
        intent.putExtra(P + "extra.TO_PATH", to.getPath());
        // The refusal test serves "text/html; charset=utf-8" and still expects ERROR, so the
        // charset parameter must not stop the type from matching this entry.
        intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        // onHandleIntent is called directly on the created service, so the download runs to its
        // end on the test thread before idle is called.
        Robolectric.buildIntentService(FileDownloader.class).create().get().onHandleIntent(intent);
        AudioCacheTest.idle();
        return heard;
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void downloadsIntoTheFile() throws Exception {
        File to = Files.createTempDirectory("dl").resolve("t.mp3").toFile();
        String path = to.getAbsolutePath();
        assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADING " + path, "FileDownloader.broadcast.PROGRESS " + path,
                "FileDownloader.broadcast.DOWNLOADED " + path), download("audio/mpeg", to));
        assertArrayEquals(body, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void refusesAnUnacceptableType() throws Exception {
        File to = Files.createTempDirectory("dl").resolve("t.mp3").toFile();
        String path = to.getAbsolutePath();
        assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADING " + path, "FileDownloader.broadcast.ERROR " + path),
                download("text/html; charset=utf-8", to));
        // After a refused type, no partial file may remain at the target path.
        assertFalse(to.exists());
    }
}
