/*
 * Static helper that streams an HTTP response into a local file in fixed-size steps. fetch checks
 * the status and content type before the file is opened. It then loops: fill a buffer sized by the
 * callback, write it, and report the running total, and the callback can stop the transfer between
 * steps. The streams are closed and the connection is disconnected whether the fetch completes,
 * stops or throws.
 */
package com.draderen.kellyclarksonofflinealbums;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HTTP, step by step, telling a callback of its progress.
 */
final class FileFetcher {

    interface ProgressCallback {
        /** How many bytes to read in each step. */
        int getBufferSize();

        /** Gets the bytes read so far after each step; true stops the fetch. */
        boolean onProgress(long bytes);

        /** Gets the response's length, or -1 when it gives none. */
        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    /**
     * GETs url with the Accept header into the file. A failed status, or a response whose type is
     * one of unacceptableMimeTypes, throws IOException and writes nothing.
     */
    static void fetch(String url, File to, String acceptHeader, Collection<String> unacceptableMimeTypes,
                      ProgressCallback callback) throws IOException {
        // openConnection does no network I/O; the request is sent by getResponseCode below.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            // Any status outside 2xx, such as 404 or 304, fails before the output file is opened,
            // so an existing file is left untouched.
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are dropped and case is folded: "Text/HTML; charset=utf-8" becomes
                // "text/html", so the collection must hold lowercase types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + contentType + ": " + url);
                }
            }
            callback.setTotalBytes(connection.getContentLengthLong());
            // The callback's size must be positive; zero makes the loop below end at once and
            // leaves an empty file.
            byte[] buffer = new byte[callback.getBufferSize()];
            // Opening FileOutputStream creates or truncates the file, so a failure after this
            // point can leave a partial file.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                long total = 0;
                boolean stopped = false;
                while (!stopped) {
                    int step = 0;
                    // Reads until the buffer is full or the stream ends, so every step but the
                    // last covers a whole buffer: with 8192 bytes and a 20000-byte body, the steps
                    // report 8192, 16384, then 20000.
                    for (int n; step < buffer.length && (n = in.read(buffer, step, buffer.length - step)) > 0; ) {
                        step += n;
                    }
                    // An empty step means the stream has ended.
                    if (step == 0) {
                        break;
                    }
                    out.write(buffer, 0, step);
                    total += step;
                    // Stopping keeps the bytes written so far and returns normally, without an
                    // exception.
                    stopped = callback.onProgress(total);
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
