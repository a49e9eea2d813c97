/*
 * Fetches a URL into a file. download checks the response code and content type before any file is
 * created. copy then fills a buffer of the listener's size, writes it in whole chunks and asks the
 * listener after each chunk whether to stop. The file is deleted unless copy returns true, so a
 * cancelled or failed download leaves nothing behind.
 */
package com.ixtavio.pro.pubgringtonesfree;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HttpURLConnection. Progress is reported each time the listener's
 * buffer is full; a download that the listener cancels or that fails midway leaves no file.
 */
final class Downloader {

    interface ProgressListener {
        int bufferSize();

        boolean onProgress(long bytes);

        void setTotalBytes(long bytes);
    }

    static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any 2xx status passes, e.g. 200 or 206, while 304 or 404 throws before the file is
            // opened.
            if (code / 100 != 2) {
                throw new IOException(fromUri + ": HTTP " + code);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                for (String unacceptable : unacceptableMimeTypes) {
                    // Matched as a prefix, so parameters after the base type, such as a charset,
                    // don't stop a match.
                    if (type.startsWith(unacceptable)) {
                        throw new IOException(fromUri + ": unacceptable type " + type);
                    }
                }
            }
            // getContentLength gives -1 when the server sends no length, and the listener receives
            // that -1 as is.
            listener.setTotalBytes(connection.getContentLength());
            boolean complete = false;
            try {
                complete = copy(connection.getInputStream(), file, listener);
            } finally {
                // Runs on cancel and on exception alike.
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Returns false when the listener cancelled. */
    private static boolean copy(InputStream in, File file, ProgressListener listener) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[listener.bufferSize()];
            long bytes = 0;
            int filled = 0;
            int read;
            do {
                // Reads into the unfilled tail of the buffer, so one chunk may take several reads.
                read = in.read(buffer, filled, buffer.length - filled);
                if (read > 0) {
                    filled += read;
                }
                // A chunk is written when the buffer is full, or at end of stream for the leftover
                // bytes. For example, with a 4096-byte buffer and 10000 bytes, progress reports
                // 4096, 8192 and then 10000.
                if (filled == buffer.length || (read < 0 && filled > 0)) {
                    out.write(buffer, 0, filled);
                    bytes += filled;
                    filled = 0;
                    // A true result from onProgress means cancel, and download then deletes what
                    // was written so far.
                    if (listener.onProgress(bytes)) {
                        return false;
                    }
                }
            } while (read >= 0);
            return true;
        } finally {
            out.close();
            in.close();
        }
    }
}
