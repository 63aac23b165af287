/*
 * Downloads one provider URL over HTTP, following redirects by hand, and writes the body to a file
 * either as plain text or as JSON lines filtered by JsonRows. It then serves that file back in
 * fixed-size pages through Pages. start runs a Work on an executor under a shared watchdog timer
 * and delivers a single success or failure to a Callback. open publishes the live connection and
 * stream in volatile fields, so cancel can close them from another thread. Limited and JsonRows
 * call check before reads, so a cancel or timeout surfaces as a Failure. Every failure is
 * classified into a Failure carrying a short code, an HTTP status or 0, and a Spanish user-facing
 * message.
 */
package com.belteto.iptv;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

/** Controlled, cancelable, paginated downloader for untrusted IPTV providers. */
final class ProviderFetch {
    /**
     * Characters per text page, 262,144, which is also the initial builder capacity for text
     * pages.
     */
    static final int PAGE_CHARS = 256 * 1024;
    /**
     * Maximum number of JSON-line rows joined into one rows-mode page.
     */
    static final int PAGE_ROWS = 500;
    /**
     * Byte caps that download passes to open: 64 MiB for text and 300 MiB for rows. With gzip, the
     * cap applies separately to the compressed and the decompressed stream.
     */
    static final long TEXT_MAX_BYTES = 64L * 1024L * 1024L;
    static final long ROWS_MAX_BYTES = 300L * 1024L * 1024L;
    /**
     * Per-request connect and read timeouts in milliseconds, independent of the overall timeoutMs
     * that start enforces.
     */
    static final int CONNECT_MS = 12000;
    static final int READ_MS = 20000;
    /**
     * The redirect counter starts at 0 and throws once it reaches 5, so five redirects are
     * followed and a sixth redirect response fails.
     */
    static final int MAX_REDIRECTS = 5;

    /**
     * One daemon thread shared by every instance runs all timeout tasks. Its tasks only flag
     * expiry, deliver and spawn a cancel thread, so none of them block it.
     */
    private static final ScheduledExecutorService WATCHDOG =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "nexo-fetch-watchdog");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Sent as User-Agent only when non-null and non-empty, so it must be set before open runs.
     */
    String userAgent;
    /**
     * The latest connection and body stream opened by open, published so that cancel, running on
     * another thread, can close them while a read blocks.
     */
    private volatile HttpURLConnection connection;
    private volatile InputStream stream;
    /**
     * Only cancel sets cancelled and only the watchdog sets expired, and neither is reset here, so
     * after either fires every later check on this instance throws.
     */
    private volatile boolean cancelled;
    private volatile boolean expired;

    /**
     * Work runs on the executor and any Throwable it raises goes through classify. Check is the
     * hook run before each underlying read.
     */
    interface Work<T> { T run() throws Exception; }
    interface Callback<T> { void success(T value); void failure(Failure failure); }
    interface Check { void check() throws IOException; }

    /**
     * code is a category such as TIMEOUT, CANCELLED, HTTP or TOO_LARGE, and status is 0 unless it
     * came from an HTTP response. retryAfterMs is filled only for non-2xx responses.
     */
    static final class Failure extends IOException {
        final String code;
        final int status;
        long retryAfterMs;
        Failure(String code, int status, String message, Throwable cause) {
            super(message, cause);
            this.code = code;
            this.status = status;
        }
    }

    /**
     * Reads a file written by download back in pages. close deletes the file, so wrapping a file
     * hands its lifetime to this object.
     */
    static final class Pages implements Closeable {
        final File file;
        final boolean rows;
        private BufferedReader reader;
        private long offset;
        private boolean closed;

        Pages(File file, boolean rows) {
            this.file = file;
            this.rows = rows;
        }

        /**
         * expectedOffset must equal the sum of all earlier page counts, which means rows in rows
         * mode and UTF-16 chars in text mode, so pages can only be fetched in order. For example,
         * after two full rows pages the next call needs 1000. The reader opens on the first call.
         */
        synchronized Page next(long expectedOffset) throws IOException {
            if (closed) throw new IOException("closed");
            if (expectedOffset != offset) throw new IOException("Invalid page offset");
            if (reader == null) {
                reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8),
                        64 * 1024);
            }
            Page page = new Page();
            StringBuilder out = new StringBuilder(rows ? 64 * 1024 : PAGE_CHARS);
            // Each non-empty line is already one JSON object written by JsonRows.row, so joining
            // lines with commas inside brackets yields a JSON array.
            if (rows) {
                out.append('[');
                while (page.count < PAGE_ROWS) {
                    String line = reader.readLine();
                    if (line == null) break;
                    if (line.isEmpty()) continue;
                    if (page.count > 0) out.append(',');
                    out.append(line);
                    page.count++;
                }
                out.append(']');
                // A full page may end exactly at end of file. Peeking one char marks it done, so
                // the caller is not asked to fetch an empty page, while a short page always means
                // end of file.
                if (page.count >= PAGE_ROWS) {
                    page.done = peekEnd();
                } else {
                    page.done = true;
                }
            } else {
                char[] buffer = new char[8 * 1024];
                while (out.length() < PAGE_CHARS) {
                    // The read length is clamped so the builder never grows past PAGE_CHARS.
                    int read = reader.read(buffer, 0, Math.min(buffer.length, PAGE_CHARS - out.length()));
                    if (read == -1) break;
                    out.append(buffer, 0, read);
                }
                page.count = out.length();
                // A page shorter than PAGE_CHARS can only come from end of file. An exactly full
                // page needs the peek.
                page.done = page.count < PAGE_CHARS || peekEnd();
            }
            offset += page.count;
            page.body = out.toString();
            return page;
        }

        /**
         * mark(1) and reset read one char ahead without losing it. At end of file there is nothing
         * to restore.
         */
        private boolean peekEnd() throws IOException {
            reader.mark(1);
            boolean ended = reader.read() == -1;
            if (!ended) reader.reset();
            return ended;
        }

        /**
         * Sets closed so later next calls throw, and deletes the file even if no page was ever
         * read. The result of delete is ignored.
         */
        @Override public synchronized void close() {
            closed = true;
            if (reader != null) {
                try { reader.close(); } catch (IOException ignored) {}
            }
            file.delete();
        }

        /**
         * body is text or a JSON array. count is rows or chars, matching the offset unit. done
         * means no further page exists.
         */
        static final class Page {
            String body;
            int count;
            boolean done;
        }
    }

    /**
     * Counts bytes actually returned and runs check before every underlying read, so cancel,
     * timeout and the size cap all stop the transfer mid-stream.
     */
    static final class Limited extends FilterInputStream {
        private final long max;
        private final Check check;
        private long count;
        Limited(InputStream input, long max, Check check) { super(input); this.max = max; this.check = check; }
        /**
         * Routed through the bulk read so single-byte reads are counted and checked as well.
         */
        @Override public int read() throws IOException {
            byte[] one = new byte[1];
            int read = read(one, 0, 1);
            return read == -1 ? -1 : one[0] & 0xff;
        }
        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            check.check();
            int read = super.read(buffer, offset, length);
            // The total may reach max exactly. With max at 64 MiB, a chunk that brings the total
            // to 64 MiB plus one byte throws TOO_LARGE.
            if (read > 0 && (count += read) > max) {
                throw new Failure("TOO_LARGE", 0,
                        "La respuesta del proveedor supera el tamaño máximo admitido.", null);
            }
            return read;
        }
    }

    /**
     * The flag is set before closing, so any IOException the worker gets from the closed stream or
     * connection is classified as CANCELLED. Close errors are ignored because the resource may
     * already be half torn down.
     */
    void cancel() {
        cancelled = true;
        InputStream open = stream;
        if (open != null) {
            try { open.close(); } catch (Throwable ignored) {}
        }
        HttpURLConnection active = connection;
        if (active != null) {
            try { active.disconnect(); } catch (Throwable ignored) {}
        }
    }

    boolean isCancelled() { return cancelled; }

    /**
     * expired is tested first because the watchdog sets it and then cancels, so a timed-out fetch
     * reports TIMEOUT rather than CANCELLED.
     */
    void check() throws IOException {
        if (expired) throw new Failure("TIMEOUT", 0, "El servidor tardó demasiado en responder.", null);
        if (cancelled) throw new Failure("CANCELLED", 0, "Descarga cancelada.", null);
    }

    <T> void start(Executor executor, long timeoutMs, final Work<T> work, final Callback<T> callback) {
        // delivered guarantees the callback fires at most once across the watchdog, worker and
        // rejection paths, whichever reaches compareAndSet first.
        final AtomicBoolean delivered = new AtomicBoolean();
        // After timeoutMs, the watchdog flags expiry, delivers TIMEOUT if nothing was delivered
        // yet, and runs cancel on a separate daemon thread so close and disconnect never occupy
        // the shared watchdog thread.
        final ScheduledFuture<?> timer = WATCHDOG.schedule(() -> {
            expired = true;
            if (delivered.compareAndSet(false, true)) {
                deliver(callback, null, new Failure("TIMEOUT", 0,
                        "El servidor tardó demasiado en responder.", null));
            }
            Thread abort = new Thread(this::cancel, "nexo-fetch-cancel");
            abort.setDaemon(true);
            abort.start();
        }, timeoutMs, TimeUnit.MILLISECONDS);
        try {
            // After a timeout the work keeps running until a check or a closed stream stops it.
            // Its late result or failure is then dropped because delivered is already set.
            executor.execute(() -> {
                T result = null;
                Failure failure = null;
                try {
                    result = work.run();
                } catch (Throwable throwable) {
                    failure = classify(throwable);
                }
                timer.cancel(false);
                if (delivered.compareAndSet(false, true)) {
                    deliver(callback, result, failure);
                }
            });
        } catch (Throwable throwable) {
            // The executor refused the task, for example because it rejected it, so the timer is
            // stopped and BUSY is reported instead.
            timer.cancel(false);
            if (delivered.compareAndSet(false, true)) {
                deliver(callback, null, new Failure("BUSY", 0,
                        "El dispositivo está ocupado. Reintenta en unos segundos.", throwable));
            }
        }
    }

    /**
     * Exceptions thrown by the callback are swallowed, so they cannot escape into the worker or
     * watchdog thread.
     */
    private static <T> void deliver(Callback<T> callback, T result, Failure failure) {
        try {
            if (failure == null) callback.success(result);
            else callback.failure(failure);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Order matters: expiry wins, then Failure instances such as TOO_LARGE pass through unchanged,
     * then the cancelled flag turns socket errors caused by cancel into CANCELLED. storageFull is
     * tested before the generic IOException case. OutOfMemoryError arrives here because the worker
     * catches Throwable.
     */
    Failure classify(Throwable throwable) {
        if (expired) return new Failure("TIMEOUT", 0,
                "El servidor tardó demasiado en responder.", throwable);
        if (throwable instanceof Failure) return (Failure) throwable;
        if (cancelled) return new Failure("CANCELLED", 0, "Descarga cancelada.", throwable);
        if (throwable instanceof SocketTimeoutException) return new Failure("TIMEOUT", 0,
                "El servidor tardó demasiado en responder.", throwable);
        if (throwable instanceof UnknownHostException) return new Failure("DNS", 0,
                "No se encuentra el servidor. Revisa la dirección y la conexión a internet.", throwable);
        if (throwable instanceof SSLException) return new Failure("TLS", 0,
                "No se pudo abrir una conexión HTTPS segura con el servidor.", throwable);
        if (throwable instanceof ConnectException || throwable instanceof NoRouteToHostException) {
            return new Failure("NETWORK", 0, "El servidor no acepta conexiones ahora mismo.", throwable);
        }
        if (throwable instanceof OutOfMemoryError) return new Failure("TOO_LARGE", 0,
                "La respuesta del proveedor es demasiado grande para este dispositivo.", throwable);
        if (throwable instanceof IOException && storageFull(throwable)) return new Failure("STORAGE", 0,
                "No hay espacio libre suficiente en el dispositivo para descargar el catálogo.", throwable);
        if (throwable instanceof IOException) return new Failure("NETWORK", 0,
                "Se perdió la conexión con el servidor.", throwable);
        return new Failure("INTERNAL", 0, "No se pudo procesar la respuesta del servidor.", throwable);
    }

    /**
     * Accepts delta-seconds of 1 to 6 digits or an HTTP-date in GMT, both capped at ten minutes.
     * For example, "120" gives 120000, "900" gives 600000, and a past date gives 0. null or
     * unparsable values give 0.
     */
    static long retryAfterMs(String value, long now) {
        if (value == null) return 0L;
        String clean = value.trim();
        try {
            if (clean.matches("\\d{1,6}")) {
                return Math.min(10L * 60L * 1000L, Long.parseLong(clean) * 1000L);
            }
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            long at = format.parse(clean).getTime();
            return Math.max(0L, Math.min(10L * 60L * 1000L, at - now));
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Walks the whole cause chain. String.valueOf turns a null message into "null", so contains
     * never sees null.
     */
    static boolean storageFull(Throwable throwable) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            String message = String.valueOf(current.getMessage());
            if (message.contains("ENOSPC") || message.contains("No space left")) return true;
        }
        return false;
    }

    static String describe(String raw) {
        try {
            URL url = new URL(raw);
            String action = "";
            String query = url.getQuery();
            if (query != null) {
                for (String part : query.split("&")) {
                    if (part.startsWith("action=")) {
                        action = " action=" + part.substring(7).replaceAll("[^A-Za-z0-9_]", "");
                    }
                }
            }
            return url.getProtocol() + "://" + url.getHost()
                    + (url.getPort() > 0 ? ":" + url.getPort() : "") + action;
        } catch (Exception ignored) {
            return "invalid-url";
        }
    }

    /**
     * Resolves a relative Location against the current URL and accepts only http and https
     * targets, so a redirect to any other scheme fails as HTTP.
     */
    static URL redirect(URL original, String location) throws IOException {
        URL next;
        try {
            next = new URL(original, location.trim());
        } catch (MalformedURLException cause) {
            throw new Failure("HTTP", 0, "El servidor devolvió una redirección no válida.", cause);
        }
        String scheme = next.getProtocol();
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new Failure("HTTP", 0, "El servidor devolvió una redirección no válida.", null);
        }
        return next;
    }

    /**
     * Each loop iteration makes one request. The connection is published before getResponseCode,
     * so cancel can disconnect during connect. check runs again after the response because cancel
     * may have disconnected in between.
     */
    InputStream open(String raw, long maxBytes) throws IOException {
        URL url;
        try {
            url = new URL(raw);
        } catch (MalformedURLException cause) {
            throw new Failure("INVALID", 0, "Dirección del servidor no válida.", cause);
        }
        for (int redirects = 0;; redirects++) {
            check();
            HttpURLConnection open = (HttpURLConnection) url.openConnection();
            connection = open;
            // Redirects are followed manually so each target is validated and counted.
            open.setInstanceFollowRedirects(false);
            open.setConnectTimeout(CONNECT_MS);
            open.setReadTimeout(READ_MS);
            open.setUseCaches(false);
            open.setRequestProperty("Accept", "application/json, text/plain, */*");
            open.setRequestProperty("Accept-Encoding", "gzip");
            if (userAgent != null && !userAgent.isEmpty()) {
                open.setRequestProperty("User-Agent", userAgent);
            }
            int status = open.getResponseCode();
            check();
            // 304 is excluded, so it falls through to the non-2xx error branch below.
            if (status >= 300 && status < 400 && status != 304) {
                String location = open.getHeaderField("Location");
                open.disconnect();
                if (location == null || location.trim().isEmpty() || redirects >= MAX_REDIRECTS) {
                    throw new Failure("HTTP", status, "El servidor redirige la conexión sin destino válido.", null);
                }
                url = redirect(url, location);
                continue;
            }
            // Non-2xx responses, including 1xx and 304, become an HTTP Failure carrying the status
            // and any Retry-After delay.
            if (status < 200 || status >= 300) {
                long retry = retryAfterMs(open.getHeaderField("Retry-After"), System.currentTimeMillis());
                open.disconnect();
                Failure failure = new Failure("HTTP", status,
                        "El servidor respondió con un error (" + status + ").", null);
                failure.retryAfterMs = retry;
                throw failure;
            }
            // stream holds the raw socket-side Limited, which is what cancel closes. A gzip body
            // gets a second Limited, so decompressed bytes are capped and checked as well.
            stream = new Limited(open.getInputStream(), maxBytes, this::check);
            return "gzip".equalsIgnoreCase(open.getContentEncoding())
                    ? new Limited(new GZIPInputStream(stream, 16 * 1024), maxBytes, this::check)
                    : stream;
        }
    }

    /**
     * Returns chars written in text mode or rows written in rows mode. If open throws, the
     * connection it published is disconnected and stream cleared before rethrowing.
     */
    long download(String raw, boolean rows, File target) throws IOException {
        InputStream input;
        try { input = open(raw, rows ? ROWS_MAX_BYTES : TEXT_MAX_BYTES); }
        catch (Throwable throwable) {
            HttpURLConnection open = connection;
            if (open != null) {
                try { open.disconnect(); } catch (Throwable ignored) {}
            }
            stream = null;
            throw throwable;
        }
        // The target file is created or truncated. Input is decoded as UTF-8 and output written as
        // UTF-8.
        try (Reader in = new InputStreamReader(input, StandardCharsets.UTF_8);
             Writer out = new BufferedWriter(
                     new OutputStreamWriter(new FileOutputStream(target), StandardCharsets.UTF_8), 64 * 1024)) {
            if (rows) return new JsonRows(in, this::check).extract(out);
            long count = 0;
            char[] buffer = new char[16 * 1024];
            int read;
            boolean first = true;
            while ((read = in.read(buffer)) != -1) {
                check();
                // Drop a leading byte order mark.
                int offset = first && read > 0 && buffer[0] == '\uFEFF' ? 1 : 0;
                // count excludes the dropped mark, so it matches the chars actually written.
                first = false;
                out.write(buffer, offset, read - offset);
                count += read - offset;
            }
            return count;
        } finally {
            // Runs on success and failure alike. stream is cleared so a later cancel does not
            // touch a finished transfer.
            if (input != null) {
                try { input.close(); } catch (Throwable ignored) {}
            }
            HttpURLConnection open = connection;
            if (open != null) {
                try { open.disconnect(); } catch (Throwable ignored) {}
            }
            stream = null;
        }
    }

    /**
     * Streaming JSON scanner that writes one compact object per line. Only keys in FIELDS with
     * string or scalar values are kept; nested values and null scalars are discarded.
     */
    static final class JsonRows {
        /**
         * A 500,001st row object throws TOO_LARGE.
         */
        static final int MAX_ROWS = 500_000;
        static final Set<String> FIELDS = new HashSet<>(Arrays.asList(
                "stream_id", "series_id", "name", "title", "stream_icon", "cover", "category_id", "category_name",
                "parent_id", "container_extension", "channel_num", "num", "language", "lang", "rating", "rating_5based",
                "year", "added", "last_modified", "releaseDate", "release_date", "original_name", "original_title",
                "alternative_title", "alternate_title", "genre", "plot", "description", "cast", "director",
                "epg_channel_id", "stream_type", "tv_archive", "tv_archive_duration", "vote_average",
                "vote_count", "votes", "tmdb_rating", "tmdb_votes", "imdb_rating", "imdb_votes", "episode_run_time"));
        /**
         * Strings for these fields are kept up to 2,000 chars, other kept strings up to 1,024, and
         * keys up to 64.
         */
        static final Set<String> LONG_TEXT = new HashSet<>(Arrays.asList("plot", "description", "cast"));
        private final Reader in;
        private final Check check;
        private final char[] buffer = new char[32 * 1024];
        private int len, pos;

        JsonRows(Reader in, Check check) { this.in = in; this.check = check; }

        /**
         * check runs once per buffer refill, about every 32K chars, rather than per char.
         */
        private int read() throws IOException {
            if (pos == len) {
                check.check();
                len = in.read(buffer, 0, buffer.length);
                pos = 0;
                if (len <= 0) { len = 0; return -1; }
            }
            return buffer[pos++];
        }

        /**
         * Stepping pos back is valid because read has just left that char in the buffer.
         */
        private int peek() throws IOException { int c = read(); if (c != -1) pos--; return c; }

        /**
         * Skips whitespace, including a stray byte order mark.
         */
        private int next() throws IOException { int c; do { c = read(); } while (space(c)); return c; }

        private static Failure invalid() { return new Failure("INVALID", 0, "El servidor no devolvió un catálogo IPTV válido.", null); }

        /**
         * Accepts a top-level null, giving 0 rows, an array, or an object whose keys are ignored
         * and whose values are treated like array elements. For example, {"1":{...},"2":{...}}
         * yields 2 rows. Non-object elements are skipped and not counted, and nothing after the
         * closing bracket is read.
         */
        long extract(Writer out) throws IOException {
            int start = next();
            if (start == 'n') { literal(start); return 0; }
            int close = start == '[' ? ']' : start == '{' ? '}' : 0;
            if (close == 0) throw invalid();
            int c = next(); if (c == close) return 0;
            long rows = 0;
            while (true) {
                if (close == '}') {
                    if (c != '"') throw invalid();
                    string(null, 0); if (next() != ':') throw invalid(); c = next();
                }
                if (c == '{') { row(out); if (++rows > MAX_ROWS) throw new Failure("TOO_LARGE", 0, "El catálogo supera el número máximo de elementos.", null); }
                else skip(c);
                int separator = next(); if (separator == ',') { c = next(); continue; }
                if (separator == close) return rows;
                throw invalid();
            }
        }

        /**
         * For example, {"name":"A","extra":[1],"rating":null,"num":5} becomes
         * {"name":"A","num":5}. Kept strings are truncated and re-escaped by quote, and numbers
         * and booleans are copied as scanned.
         */
        private void row(Writer out) throws IOException {
            StringBuilder line = new StringBuilder(256).append('{');
            int c = next(); if (c == '}') { out.write(line.append("}\n").toString()); return; }
            boolean any = false;
            while (true) {
                if (c != '"') throw invalid();
                StringBuilder key = new StringBuilder(24); string(key, 64);
                if (next() != ':') throw invalid();
                int firstValue = next();
                String name = key.toString(); boolean keep = FIELDS.contains(name);
                if (keep && firstValue == '"') {
                    StringBuilder value = new StringBuilder();
                    string(value, LONG_TEXT.contains(name) ? 2_000 : 1_024);
                    if (any) line.append(','); any = true; quote(line, name); line.append(':'); quote(line, value);
                } else if (keep && firstValue != '{' && firstValue != '[') {
                    String scalar = literal(firstValue);
                    if (!scalar.equals("null")) { if (any) line.append(','); any = true; quote(line, name); line.append(':').append(scalar); }
                } else skip(firstValue);
                int separator = next(); if (separator == ',') { c = next(); continue; }
                if (separator == '}') { out.write(line.append("}\n").toString()); return; }
                throw invalid();
            }
        }

        /**
         * Reads up to the next delimiter, at most 40 chars, and accepts only true, false, null or
         * a number with optional fraction and exponent. The text is returned exactly as scanned.
         */
        private String literal(int first) throws IOException {
            StringBuilder v = new StringBuilder().append((char) first);
            while (true) {
                int next = peek();
                if (next == -1 || next == ',' || next == '}' || next == ']' || next == ':' || space(next)) break;
                v.append((char) read());
                if (v.length() > 40) throw invalid();
            }
            String s = v.toString();
            if (!(s.equals("true") || s.equals("false") || s.equals("null") || s.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?"))) {
                throw invalid();
            }
            return s;
        }

        private void string(StringBuilder target, int max) throws IOException {
            while (true) {
                int c = read();
                if (c == -1) throw invalid();
                if (c == '"') return;
                if (c == '\\') {
                    c = read();
                    if (c == 'u') {
                        int value = 0;
                        for (int i = 0; i < 4; i++) {
                            int digit = Character.digit(read(), 16);
                            if (digit < 0) throw invalid();
                            value = value * 16 + digit;
                        }
                        c = value;
                    } else if (c == 'b') c = 8;
                    else if (c == 'f') c = 12;
                    else if (c == 'n') c = 10;
                    else if (c == 'r') c = 13;
                    else if (c == 't') c = 9;
                    else if (c != '"' && c != '\\' && c != '/') throw invalid();
                }
                if (target != null && target.length() < max) target.append((char) c);
            }
        }

        /**
         * Skips any value. Brackets inside strings are ignored by skipping strings whole, and
         * depth counts opening against closing brackets of either kind.
         */
        private void skip(int first) throws IOException {
            if (first == '"') { string(null, 0); return; }
            if (first != '{' && first != '[') { literal(first); return; }
            int depth = 1;
            while (depth > 0) {
                int c = read();
                if (c == -1) throw invalid();
                if (c == '"') string(null, 0);
                else if (c == '{' || c == '[') depth++;
                else if (c == '}' || c == ']') depth--;
            }
        }

        static void quote(StringBuilder out, CharSequence raw) {
            out.append('"');
            for (int i = 0; i < raw.length(); i++) {
                char c = raw.charAt(i);
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20 || c >= 0xD800 && c <= 0xDFFF || c == 0x2028 || c == 0x2029) {
                    out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                } else out.append(c);
            }
            out.append('"');
        }

        /**
         * 0xFEFF counts as whitespace, so a byte order mark anywhere between tokens is ignored.
         */
        private static boolean space(int c) {
            return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == 0xFEFF;
        }
    }
}
