/*
 * Downloads poster artwork over HTTP, shrinks it to fit 480x720 and saves it as a JPEG in the app
 * cache, returning a file URI string for it. A stored copy younger than MAX_AGE is returned
 * without any network access. Downloads of the same URL are serialized by a lock stripe chosen
 * from the URL's hash. Redirects are followed by hand, and one 15-second deadline covers every hop
 * and the body read. After each save, the oldest files are deleted until the directory fits
 * MAX_BYTES.
 */
package com.belteto.iptv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

final class PosterCache {
    /**
     * MAX_BYTES is 64 MiB for the whole poster directory, and MAX_AGE is 7 days measured against
     * each file's last-modified time.
     */
    private static final long MAX_BYTES = 64L * 1024 * 1024, MAX_AGE = 7L * 24 * 60 * 60 * 1000;
    // Striped locks so the same artwork URL is never fetched twice concurrently.
    private static final Object[] locks = new Object[32];
    static { for (int i = 0; i < locks.length; i++) locks[i] = new Object(); }

    static String load(Context context, String source) throws Exception {
        // Masking off the sign bit keeps the index non-negative: a hashCode of -5 becomes
        // 2147483643, which picks stripe 27.
        synchronized (locks[(source.hashCode() & Integer.MAX_VALUE) % locks.length]) {
            return loadLocked(context, source);
        }
    }

    private static String loadLocked(Context context, String source) throws Exception {
        if (!PlaybackQueue.valid(source)) throw new IOException("Invalid artwork");
        // The 32-byte SHA-256 digest becomes a 43-character URL-safe name, so any source string
        // maps to a valid, fixed-length file name.
        String key = Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(source.getBytes(StandardCharsets.UTF_8)), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        File directory = new File(context.getCacheDir(), "nexo-posters");
        directory.mkdirs();
        File output = new File(directory, key + ".jpg");
        // A stale file is not deleted here; it is replaced when the fresh download is written.
        if (output.exists() && System.currentTimeMillis() - output.lastModified() < MAX_AGE) {
            return Uri.fromFile(output).toString();
        }
        // elapsedRealtime is monotonic, so wall-clock changes cannot stretch or cut the 15-second
        // budget.
        long deadline = SystemClock.elapsedRealtime() + 15_000;
        URL url = new URL(source);
        for (int redirect = 0; ; ) {
            if (SystemClock.elapsedRealtime() > deadline) throw new SocketTimeoutException("Artwork timeout");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Redirects are handled in this loop so each hop is counted and checked against the
            // shared deadline.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(5_000);
            int status = connection.getResponseCode();
            String next = connection.getHeaderField("Location");
            // A 200 response, a 304, or a 3xx without Location is treated as final. A 3xx that
            // carries Location goes to the redirect step below.
            if (status < 300 || status >= 400 || status == 304 || next == null) {
                try {
                    // Anything but 200 fails, including a final 304 or 404.
                    if (connection.getResponseCode() != 200) throw new IOException("Artwork unavailable");
                    try (InputStream input = connection.getInputStream();
                         ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                        byte[] data = new byte[8192];
                        int read;
                        while ((read = input.read(data)) != -1) {
                            if (SystemClock.elapsedRealtime() > deadline) throw new SocketTimeoutException("Artwork timeout");
                            // The check runs before the write, so the buffer never grows past 8
                            // MiB.
                            if (buffer.size() + read > 8 * 1024 * 1024) throw new IOException("Artwork too large");
                            buffer.write(data, 0, read);
                        }
                        byte[] content = buffer.toByteArray();
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        // This pass reads only the dimensions. Data that does not decode as an
                        // image leaves them below 1.
                        BitmapFactory.decodeByteArray(content, 0, content.length, bounds);
                        if (bounds.outWidth < 1 || bounds.outHeight < 1) throw new IOException("Unsupported artwork");
                        bounds.inSampleSize = 1;
                        // A 3000x4500 source stops at inSampleSize 4, because 750 ≤ 960 and 1125 ≤
                        // 1440.
                        while (bounds.outWidth / bounds.inSampleSize > 960 || bounds.outHeight / bounds.inSampleSize > 1440)
                            bounds.inSampleSize *= 2;
                        bounds.inJustDecodeBounds = false;
                        Bitmap decoded = BitmapFactory.decodeByteArray(content, 0, content.length, bounds);
                        if (decoded == null) throw new IOException("Decode failed");
                        // For a decoded size of 750x1125, the factor is min(0.64, 0.64) = 0.64,
                        // which gives 480x720. Images already inside 480x720 are kept at factor 1.
                        double factor = Math.min(1.0, Math.min(480d / decoded.getWidth(), 720d / decoded.getHeight()));
                        Bitmap poster = factor < 1.0 ? Bitmap.createScaledBitmap(decoded,
                                Math.max(1, (int) (decoded.getWidth() * factor)),
                                Math.max(1, (int) (decoded.getHeight() * factor)), true) : decoded;
                        // AtomicFile keeps the previous file intact if compression or writing
                        // fails.
                        AtomicFile atomic = new AtomicFile(output);
                        FileOutputStream write = null;
                        try {
                            write = atomic.startWrite();
                            poster.compress(Bitmap.CompressFormat.JPEG, 88, write);
                            atomic.finishWrite(write);
                        } catch (Exception error) {
                            if (write != null) atomic.failWrite(write);
                            throw error;
                        } finally {
                            // The scaled copy and the decoded bitmap are separate objects only
                            // when factor was below 1.
                            if (poster != decoded) poster.recycle();
                            decoded.recycle();
                        }
                        File[] files = directory.listFiles();
                        if (files != null) {
                            // The files are sorted oldest first, so eviction removes the least
                            // recently written posters first.
                            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
                            long total = 0;
                            for (File file : files) total += file.length();
                            for (File file : files) {
                                if (total <= MAX_BYTES) break;
                                // The poster just saved is never evicted, even if it alone exceeds
                                // the cap.
                                if (!file.equals(output)) {
                                    long size = file.length();
                                    if (file.delete()) total -= size;
                                }
                            }
                        }
                        return Uri.fromFile(output).toString();
                    }
                } finally {
                    connection.disconnect();
                }
            }
            connection.disconnect();
            // At most three redirects are followed; a fourth fails.
            if (++redirect > 3) throw new IOException("Artwork unavailable");
            url = ProviderFetch.redirect(url, next);
        }
    }

    /**
     * Only plain files are removed; the directory itself stays.
     */
    static synchronized void clear(Context context) {
        File[] files = new File(context.getCacheDir(), "nexo-posters").listFiles();
        if (files != null) for (File file : files) if (file.isFile()) file.delete();
    }
}
