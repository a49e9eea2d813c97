/*
 * Requests the status page and parses it. doInBackground calls the ResponseCallback itself rather
 * than through a post-execute step, so the callback runs on the thread that does the work. Each
 * run calls exactly one of onResponseReady or onResponseError.
 */
package com.ixtavio.pro.pubgringtonesfree;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Fetches a live stream's Shoutcast status page (/7.html on the stream's server) and parses it. */
public class HtmlFetchTask extends TrackInfoTask<String> {

    public interface ResponseCallback {
        void onResponseReady(ShoutcastInfo info);

        /** errorCode is the HTTP status, or -1 when the page could not be read or parsed. */
        void onResponseError(int errorCode);
    }

    private final ResponseCallback callback;

    public HtmlFetchTask(ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... uris) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // Shoutcast answers browsers only: without a browser agent it sends the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten seconds each for connecting and for each read, so a dead server ends in
            // onResponseError(-1) through the IOException catch.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    callback.onResponseError(code);
                    return null;
                }
                StringBuilder html = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                // Lines are joined without separators; a cancel stops the reading, and the partial
                // page is still parsed.
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    html.append(line);
                }
                // A null result from fromHtml is reported the same way as a read failure, as -1.
                ShoutcastInfo info = ShoutcastInfo.fromHtml(html.toString());
                if (info != null) {
                    callback.onResponseReady(info);
                } else {
                    callback.onResponseError(-1);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            callback.onResponseError(-1);
        }
        return null;
    }
}
