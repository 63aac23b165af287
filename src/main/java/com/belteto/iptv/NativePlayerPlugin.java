/*
 * Exposes native Android services to the web app through the Capacitor plugin "NativePlayer":
 * provider downloads, the cached catalogue and profiles, speed measurement, poster artwork, cast
 * status and launching the playback screen. Provider downloads run in two phases: providerFetch
 * writes the body to a cache file on a bounded lane and registers it in downloads, then
 * providerPage reads it back on the single page thread until a page reports done. Cancelling, or
 * starting a newer fetch under the same id, drops the earlier download. Chunked catalogue reads
 * and writes keep their continuation state in catalogReader and catalogWriter, which are only
 * touched from the single storage thread and restart whenever offset is 0. The static field
 * current lets native code such as requestChannelWindow send events back to the page.
 */
package com.belteto.iptv;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.HapticFeedbackConstants;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "NativePlayer")
public class NativePlayerPlugin extends Plugin {
    /**
     * Log tag for fetch, page and diagnostic messages; storage and artwork failures log under
     * their own tags.
     */
    static final String TAG = "NexoNet";
    /**
     * Builds a thread factory whose threads all share the given name and are daemons, so pool
     * threads never keep the process alive on their own.
     */
    private static ThreadFactory named(String name) {
        return r -> { Thread t = new Thread(r, name); t.setDaemon(true); return t; };
    }
    // Two lanes so a long catalog never waits behind interactive requests. Queues are bounded
    // and idle core threads time out, so the pools keep memory flat.
    private static final ThreadPoolExecutor catalogPool = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(8), named("nexo-fetch-catalog"));
    /**
     * General lane for text fetches: four threads and up to 48 queued tasks. Once both are full,
     * the pool's default policy refuses further submissions instead of growing.
     */
    private static final ThreadPoolExecutor fetchPool = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(48), named("nexo-fetch"));
    /**
     * One thread serializes every page read, every Pages.close and the startup cache sweep, so a
     * close queued after a read runs only once that read has finished.
     */
    private static final java.util.concurrent.ExecutorService pageExecutor =
            Executors.newSingleThreadExecutor(named("nexo-fetch-pages"));
    static {
        // Lets idle core threads exit after 30 seconds; otherwise the fixed-size pools would keep
        // their threads for the life of the process.
        fetchPool.allowCoreThreadTimeOut(true);
        catalogPool.allowCoreThreadTimeOut(true);
    }
    /**
     * Fetches still downloading, keyed by the caller's id; put replaces and cancels any earlier
     * fetch, so each id has at most one entry.
     */
    private final ConcurrentHashMap<String, ProviderFetch> fetches = new ConcurrentHashMap<>();
    /**
     * Finished downloads waiting for providerPage, keyed by the same id. An entry is removed when
     * its last page is served, on a read error, on cancel, or when a new fetch under the id
     * starts.
     */
    private final ConcurrentHashMap<String, ProviderFetch.Pages> downloads = new ConcurrentHashMap<>();
    /**
     * Largest channel count merged into one loadCatalog response after the first page, which is
     * capped at 500.
     */
    static final int CATALOG_CHUNK = 4000;
    private static final java.util.concurrent.ExecutorService artworkExecutor = Executors.newFixedThreadPool(2);
    private static final java.util.concurrent.ExecutorService storage = Executors.newSingleThreadExecutor(named("nexo-storage"));
    /**
     * Instance set by the latest load; requestChannelWindow uses it to reach the web page from
     * static code.
     */
    static NativePlayerPlugin current;
    // Continuation state for chunked catalogue reads and writes (replaced when offset is 0).
    private CatalogStore.Reader catalogReader;
    private CatalogStore.Writer catalogWriter;

    /**
     * Returns the cache subdirectory for fetch bodies, creating it if needed; the mkdirs result is
     * ignored, so an existing directory is fine.
     */
    private File fetchDir() {
        File d = new File(getContext().getCacheDir(), "nexo-fetch");
        d.mkdirs(); return d;
    }

    @Override
    public void load() {
        current = this;
        // Provider bodies are disposable; files older than ten minutes are removed from the cache.
        final File dir = new File(getContext().getCacheDir(), "nexo-fetch");
        // With a current time of 1,000,000 ms the cutoff is 400,000, so a file last modified at
        // 399,999 is deleted and one at 400,000 is kept. The sweep runs on the page thread, so
        // load never blocks on it.
        final long cutoff = System.currentTimeMillis() - 10 * 60_000L;
        pageExecutor.execute(() -> { File[] files = dir.listFiles();
            if (files != null) for (File f : files) if (f.lastModified() < cutoff) f.delete(); });
    }

    @PluginMethod
    public void providerFetch(PluginCall call) {
        // Missing fields fall back to defaults, so an absent id becomes "" and fails the id check
        // below.
        String id = call.getString("id", "");
        String url = call.getString("url", "");
        String mode = call.getString("mode", "text");
        // The id becomes part of a file name inside fetchDir, so only 1 to 64 letters, digits, '_'
        // or '-' are accepted, and path separators never reach the file system.
        if (!id.matches("[A-Za-z0-9_-]{1,64}")) { call.reject("Solicitud no válida.", "INVALID"); return; }
        if (!PlaybackQueue.valid(url)) { call.reject("La dirección del servidor debe empezar por http:// o https://.", "INVALID"); return; }
        // Only "rows" goes to the catalogue lane and is stored as .jsonl; every other mode,
        // including unknown values, is handled as text on the general lane.
        boolean rows = "rows".equals(mode);
        ThreadPoolExecutor lane = rows ? catalogPool : fetchPool;
        // Clamps the timeout to 5 to 300 seconds: 1,000 becomes 5,000, 600,000 becomes 300,000,
        // and the 30,000 default is kept.
        final long timeout = Math.max(5_000, Math.min(300_000, call.getInt("timeoutMs", 30_000)));
        // Each fetch writes a file of its own, so an earlier fetch under the same id that ends later
        // deletes only its own file.
        File target = new File(fetchDir(), id + "-" + java.util.UUID.randomUUID() + (rows ? ".jsonl" : ".txt"));
        ProviderFetch running = new ProviderFetch();
        running.userAgent = call.getString("userAgent", null);
        // A new fetch under an existing id replaces it: the earlier fetch is cancelled and any
        // finished download it left is closed on the page thread, after any page read queued for
        // it.
        ProviderFetch previous = fetches.put(id, running);
        if (previous != null) previous.cancel();
        ProviderFetch.Pages stale = downloads.remove(id);
        if (stale != null) pageExecutor.execute(stale::close);
        final String where = ProviderFetch.describe(url);
        final long startedAt = SystemClock.elapsedRealtime();
        Log.i(TAG, "fetch start " + where + " mode=" + mode + " timeout=" + timeout);
        // The download runs on the chosen lane under the clamped timeout; the callback below
        // decides what the web side sees.
        running.start(lane, timeout, () -> running.download(url, rows, target), new ProviderFetch.Callback<Long>() {
            @Override public void success(Long count) {
                // The two-argument remove deletes the entry only while it still maps to this
                // fetch, so a newer fetch that has already replaced it stays registered.
                fetches.remove(id, running);
                // A fetch cancelled after its download finished throws away its file and reports
                // CANCELLED instead of publishing pages.
                if (running.isCancelled()) { target.delete(); call.reject("Descarga cancelada.", "CANCELLED"); return; }
                // Publishes the finished file for providerPage; count is rows or characters
                // depending on the mode.
                downloads.put(id, new ProviderFetch.Pages(target, rows));
                Log.i(TAG, "fetch ok " + where + " " + (rows ? "rows=" : "chars=") + count
                        + " bytes=" + target.length() + " ms=" + (SystemClock.elapsedRealtime() - startedAt));
                call.resolve(new JSObject().put("id", id).put("count", count));
            }
            @Override public void failure(ProviderFetch.Failure failure) {
                fetches.remove(id, running);
                target.delete();
                Log.w(TAG, "fetch failed " + where + " code=" + failure.code + " status=" + failure.status
                        + " ms=" + (SystemClock.elapsedRealtime() - startedAt)
                        + (failure.getCause() != null ? " cause=" + failure.getCause().getClass().getSimpleName() : ""));
                // The failure's code, HTTP status and retry delay go back to the web side, which
                // decides whether and when to retry.
                call.reject(failure.getMessage(), failure.code,
                        new JSObject().put("status", failure.status).put("retryAfterMs", failure.retryAfterMs));
            }
        });
    }

    @PluginMethod
    public void providerPage(PluginCall call) {
        String id = call.getString("id", "");
        // No entry means the download never finished, was fully read, failed while reading, or was
        // cancelled or replaced; the web side is told to fetch again.
        ProviderFetch.Pages pages = downloads.get(id);
        if (pages == null) {
            call.reject("La descarga ya no está disponible. Reintenta.", "EXPIRED");
            return;
        }
        // The offset is read as a long from the raw data, so values beyond int range are kept; it
        // defaults to 0.
        long requested = call.getData().optLong("offset", 0);
        try {
            // Reads run on the page thread so they stay ordered with the close calls queued by
            // cancel, a newer fetch or teardown.
            pageExecutor.execute(() -> {
                try {
                    ProviderFetch.Pages.Page page = pages.next(requested);
                    // On the last page the entry is removed and the file closed; the two-argument
                    // remove leaves a newer download under the same id in place.
                    if (page.done) { downloads.remove(id, pages); pages.close(); }
                    call.resolve(new JSObject()
                            .put(pages.rows ? "rows" : "text", page.body)
                            .put("count", page.count).put("done", page.done));
                } catch (Throwable error) {
                    downloads.remove(id, pages); pages.close();
                    Log.w(TAG, "page failed " + error.getClass().getSimpleName());
                    boolean memory = error instanceof OutOfMemoryError;
                    call.reject(memory ? "El catálogo es demasiado grande para la memoria de este dispositivo."
                            : "No se pudo leer la descarga. Reintenta.", memory ? "TOO_LARGE" : "INVALID");
                }
            });
        } catch (Throwable error) {
            // Reached only if execute itself refuses the task; the call is still answered, with
            // BUSY.
            call.reject("El dispositivo está ocupado. Reintenta.", "BUSY");
        }
    }

    @PluginMethod
    public void diagnostic(PluginCall call) {
        String message = call.getString("message", "").replaceAll("[^A-Za-z0-9 _:=.,()+-]", "").trim();
        if (message.length() > 240) message = message.substring(0, 240);
        if (!message.isEmpty()) Log.i(TAG, message);
        call.resolve();
    }

    @PluginMethod
    public void providerCancel(PluginCall call) {
        String id = call.getString("id", "");
        // Removes unconditionally: it cancels any registered fetch and queues the close of any
        // finished download behind pending page reads. It resolves even for an unknown id.
        ProviderFetch running = fetches.remove(id);
        if (running != null) running.cancel();
        ProviderFetch.Pages pages = downloads.remove(id);
        if (pages != null) pageExecutor.execute(pages::close);
        call.resolve();
    }

    /**
     * Runs storage work on the single storage thread, one task at a time in submission order. A
     * RuntimeException that wraps a cause is unwrapped only for the log line. The call is rejected
     * with the given message both when the work throws and when the executor refuses the task.
     */
    private void onStorage(PluginCall call, String failure, Runnable work) {
        try {
            storage.execute(() -> {
                try { work.run(); }
                catch (Throwable error) {
                    Throwable cause = error instanceof RuntimeException && error.getCause() != null
                            ? error.getCause() : error;
                    Log.w("NexoStore", failure + " " + cause.getClass().getSimpleName());
                    call.reject(failure);
                }
            });
        } catch (Throwable blocked) { call.reject(failure); }
    }

    @PluginMethod
    public void deviceInfo(PluginCall call) {
        // Masks out the UI mode type bits, so night-mode bits do not matter and only the
        // TELEVISION type reports true.
        boolean tv = (getContext().getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_TYPE_MASK) == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
        call.resolve(new JSObject().put("television", tv));
    }

    @PluginMethod
    public void loadProfiles(PluginCall call) {
        // Checked exceptions from reading or JSON conversion are wrapped so onStorage logs the
        // real cause class and rejects.
        onStorage(call, "No se pudieron abrir los usuarios guardados en este dispositivo.",
                () -> { try { call.resolve(new JSObject(ProfileStore.read(getContext()).toString())); } catch (Exception error) { throw new RuntimeException(error); } });
    }

    @PluginMethod
    public void saveProfiles(PluginCall call) {
        // Read on the caller's thread; validated and written on the storage thread.
        final JSObject vault = call.getObject("vault");
        onStorage(call, "No se pudieron guardar los usuarios. Comprueba el espacio del dispositivo.",
                () -> { try {
                    // A vault without an items array is refused before anything is written, so an
                    // incomplete object never replaces the stored profiles.
                    if (vault == null || vault.optJSONArray("items") == null) throw new IllegalArgumentException();
                    ProfileStore.write(getContext(), vault);
                    call.resolve(); } catch (Exception error) { throw new RuntimeException(error); } });
    }

    // Only one measurement runs at a time; it runs on its own thread outside the lock so
    // cancel can still reach it.
    private volatile SpeedProbe speedProbe;

    /**
     * Synchronized with the blocks that clear speedProbe, so the null check and the assignment
     * cannot interleave with a finishing worker.
     */
    @PluginMethod
    public synchronized void speedMeasure(PluginCall call) {
        if (speedProbe != null) { call.reject("Ya hay una prueba en curso."); return; }
        SpeedProbe probe = speedProbe = new SpeedProbe();
        // The measurement runs on a fresh thread so the plugin method returns at once. The field
        // is cleared before resolving or rejecting, so a new test can start as soon as the web
        // side hears the result.
        new Thread(() -> {
            try {
                double reported = probe.measure(call.getString("phase", ""));
                synchronized (NativePlayerPlugin.this) { speedProbe = null; }
                call.resolve(new JSObject().put("value", reported)
                        .put("server", probe.server()).put("location", probe.location()));
            } catch (Exception e) {
                synchronized (NativePlayerPlugin.this) { speedProbe = null; }
                call.reject("No se pudo completar la medición. Comprueba la conexión y vuelve a intentarlo.");
            }
        }, "nexo-speed").start();
    }

    @PluginMethod
    public void cancelSpeedTest(PluginCall call) {
        // Reads the volatile field once and cancels on a separate thread, so the call resolves
        // without waiting for the cancellation.
        SpeedProbe probe = speedProbe;
        if (probe != null) new Thread(probe::cancel, "nexo-speed-cancel").start();
        call.resolve();
    }

    @PluginMethod
    public void loadCatalog(PluginCall call) {
        onStorage(call, "No se pudo leer la caché.", () -> loadCatalogNow(call));
    }

    private void loadCatalogNow(PluginCall call) {
        try {
            // A negative offset counts as 0, which closes any earlier reader and starts a fresh
            // one.
            int offset = Math.max(0, call.getInt("offset", 0));
            if (offset == 0) { if (catalogReader != null) catalogReader.close();
                catalogReader = new CatalogStore.Reader(getContext()); }
            // A nonzero offset with no reader open (never started, already finished or dropped
            // after an error) becomes an exception, which the catch answers with an empty result.
            if (catalogReader == null) throw new java.io.IOException();
            JSONObject part = catalogReader.next(offset);
            // Fold consecutive reads together up to 500 channels for the first page and
            // CATALOG_CHUNK channels afterwards, keeping each bridge transfer bounded.
            JSONArray acc = part.getJSONArray("channels");
            // With offset 0, if each read yields 300 channels, the first two reads give 600, which
            // passes 500, so the loop stops. An empty read also stops it early.
            while (catalogReader.offset < part.optInt("total") && acc.length() < (offset == 0 ? 500 : CATALOG_CHUNK)) {
                JSONArray more = catalogReader.next(catalogReader.offset).getJSONArray("channels");
                if (more.length() == 0) break;
                // acc is the channels array inside part itself, so appending here also updates
                // what the key copy below sends.
                for (int j = 0; j < more.length(); j++) acc.put(more.get(j));
            }
            // Once the reader reaches total it is closed and cleared, so the next read must
            // restart at offset 0.
            if (catalogReader.offset >= part.optInt("total")) { catalogReader.close(); catalogReader = null; }
            JSObject page = new JSObject();
            // Copies every key of the first read: metadata and total come from it, while channels
            // is the merged array.
            for (java.util.Iterator<String> k = part.keys(); k.hasNext(); ) {
                String key = k.next(); page.put(key, part.get(key)); }
            call.resolve(page);
        } catch (Throwable error) {
            if (catalogReader != null) catalogReader.close(); catalogReader = null;
            // A missing file is the normal state before anything is cached, so only other errors
            // are logged.
            if (!(error instanceof FileNotFoundException)) Log.w("NexoStore", "catalogue cache unreadable " + error.getClass().getSimpleName());
            call.resolve(new JSObject()); // corrupt cache reads as "none"
        }
    }

    @PluginMethod
    public void saveCatalogPage(PluginCall call) {
        onStorage(call, "No se pudo guardar la caché.", () -> saveCatalogPageNow(call));
    }

    private void saveCatalogPageNow(PluginCall call) {
        try {
            int offset = call.getInt("offset", 0);
            if (offset == 0) { if (catalogWriter != null) catalogWriter.close();
                // Offset 0 opens a new writer with the metadata and expected total, closing any
                // unfinished one.
                catalogWriter = new CatalogStore.Writer(getContext(), call.getObject("meta"), call.getInt("total", 0)); }
            if (catalogWriter == null) throw new java.io.IOException();
            catalogWriter.append(call.getArray("channels"), offset);
            // The writer is finished only when count equals total exactly; until then, later calls
            // must keep appending at the following offsets.
            if (catalogWriter.count == catalogWriter.total) { catalogWriter.finish(); catalogWriter = null; }
            call.resolve();
        } catch (Throwable error) {
            Log.w("NexoStore", "catalogue cache write failed " + error.getClass().getSimpleName());
            // Any failure drops the writer, so the web side has to start the save again at offset
            // 0.
            if (catalogWriter != null) catalogWriter.close(); catalogWriter = null;
            call.reject("No se pudo guardar la caché.");
        }
    }

    /**
     * Cancels in-flight work on teardown. Download closes and the reader and writer closes are
     * queued on their own threads, so they run after work already waiting there.
     */
    @Override protected void handleOnDestroy() {
        SpeedProbe probe = speedProbe;
        if (probe != null) new Thread(probe::cancel).start();
        for (ProviderFetch running : fetches.values()) running.cancel();
        fetches.clear();
        for (ProviderFetch.Pages pages : downloads.values()) pageExecutor.execute(pages::close);
        downloads.clear();
        storage.execute(() -> {
            if (catalogReader != null) catalogReader.close(); catalogReader = null;
            if (catalogWriter != null) catalogWriter.close(); catalogWriter = null;
        });
    }

    // Builds one page of up to 500 channels from a catalogue, together with its metadata.
    static JSObject catalogPage(JSONObject part, int offset) throws JSONException {
        JSObject page = new JSObject();
        if (part == null) return page;
        for (String key : new String[]{"version", "profileId", "at", "account"})
            if (part.has(key)) page.put(key, part.get(key));
        JSONArray all = part.optJSONArray("channels");
        JSONArray channels = new JSONArray();
        // A missing channels array gives total 0 and an empty page, with the metadata keys still
        // copied.
        int total = all == null ? 0 : all.length();
        // With 1,200 channels and offset 1,000 this copies indices 1,000 to 1,199; an offset at or
        // past total yields an empty page.
        for (int i = offset; i < Math.min(total, offset + 500); i++)
            channels.put(all.get(i));
        page.put("channels", channels);
        page.put("total", total);
        return page;
    }

    @PluginMethod
    public void saveCatalog(PluginCall call) {
        // Read on the caller's thread; checked and written on the storage thread.
        final JSObject catalog = call.getObject("catalog");
        onStorage(call, "No se pudo guardar la caché.",
                () -> { try { if (catalog == null) throw new IllegalArgumentException();
                    CatalogStore.write(getContext(), catalog); call.resolve(); }
                catch (Exception error) { throw new RuntimeException(error); } });
    }

    @PluginMethod
    public void clearTransientCache(PluginCall call) {
        onStorage(call, "No se pudo borrar la caché temporal.", () -> {
            PosterCache.clear(getContext());
            // The WebView cache can only be cleared on the UI thread; the call resolves there,
            // after the poster files are removed.
            getActivity().runOnUiThread(() -> { getBridge().getWebView().clearCache(true); call.resolve(); });
        });
    }

    @PluginMethod
    public void clearCatalog(PluginCall call) {
        onStorage(call, "No se pudo borrar la caché.", () -> {
            // Closes any open reader so a chunked read in progress ends; its next call with a
            // nonzero offset gets an empty result.
            if (catalogReader != null) catalogReader.close(); catalogReader = null;
            // AtomicFile.delete removes both the catalogue file and its backup.
            new android.util.AtomicFile(CatalogStore.file(getContext())).delete();
            PosterCache.clear(getContext());
            getActivity().runOnUiThread(() -> { getBridge().getWebView().clearCache(true); call.resolve(); });
        });
    }

    @PluginMethod
    public void poster(PluginCall call) {
        String url = call.getString("url", "");
        // Artwork loads share two threads; a refused submission and a failed load both reject with
        // the same message.
        try { artworkExecutor.execute(() -> {
            try { call.resolve(new JSObject().put("uri", PosterCache.load(getContext(), url))); }
            catch (Throwable error) { Log.w("NexoArtwork", "failure=" + error.getClass().getSimpleName()); call.reject("Artwork unavailable"); }
        }); } catch (Throwable saturated) { call.reject("Artwork unavailable"); }
    }

    // Stores the chosen interface language in the app's preferences for native dialogs,
    // limited to the languages the app offers (anything else falls back to "es").
    @PluginMethod
    public void interfaceLanguage(PluginCall call) {
        String code = call.getString("language", "es");
        // The match is exact: "pt" is kept, while "ru" or "ES" is stored as "es".
        if (!Arrays.asList("es", "en", "pt", "fr", "de", "it").contains(code)) code = "es";
        getContext().getSharedPreferences("nexo-interface", Context.MODE_PRIVATE)
                .edit().putString("language", code).apply();
        call.resolve();
    }

    // Asks the web page for the channel window around the given URL.
    static void requestChannelWindow(String anchorUrl, long requestId) {
        // Reads the static field once; before any load has run, nothing is sent.
        NativePlayerPlugin plugin = current;
        if (plugin != null) plugin.notifyListeners("channelWindow", new JSObject()
                .put("url", anchorUrl).put("requestId", requestId));
    }

    // Hands a channel window sent by the web app to the active player, which matches it by
    // URL and request id.
    @PluginMethod
    public void updateQueue(PluginCall call) {
        getActivity().runOnUiThread(() -> {   // Capacitor does NOT run plugin methods on the UI thread
            PlaybackActivity active = PlaybackActivity.active.get();
            // With no active player the window is dropped, yet the call still resolves; a missing
            // requestId reads as 0.
            if (active != null) active.acceptChannelWindow(call.getString("url", ""), call.getData()
                    .optLong("requestId"), call.getArray("queue"), call.getInt("queueTotal", 0));
            call.resolve();
        });
    }

    @PluginMethod
    public void castState(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            JSObject result = new JSObject();
            try {
                // getSharedInstance can throw when Cast is unavailable; the catch then adds
                // available false to whatever fields were already set.
                com.google.android.gms.cast.framework.CastContext context = com.google.android.gms.cast.framework.CastContext.getSharedInstance(getContext());
                result.put("state", context.getCastState());
                com.google.android.gms.cast.framework.CastSession session = context.getSessionManager().getCurrentCastSession();
                if (session != null && session.isConnected() && session.getRemoteMediaClient() != null) {
                    com.google.android.gms.cast.framework.media.RemoteMediaClient client = session.getRemoteMediaClient();
                    result.put("connected", true);
                    result.put("device", session.getCastDevice().getFriendlyName());
                    result.put("playing", client.isPlaying());
                    if (client.getMediaInfo() != null && client.getMediaInfo().getMetadata() != null) {
                        result.put("title", client.getMediaInfo().getMetadata().getString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE));
                    }
                    // Saves cast progress under the last request's progressKey only when the
                    // remote content id equals the URL most recently launched locally.
                    if (PlaybackActivity.lastRequest != null && client.getMediaInfo() != null
                            && client.getMediaInfo().getContentId().equals(PlaybackActivity.lastRequest.getStringExtra("url"))) {
                        ProgressStore.put(getContext(), PlaybackActivity.lastRequest.getStringExtra("progressKey"),
                                client.getApproximateStreamPosition(), client.getStreamDuration());
                    }
                }
            } catch (Exception error) { result.put("available", false); }
            call.resolve(result);
        });
    }

    @PluginMethod
    public void castRemote(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Relaunches the last playback intent; CLEAR_TOP with SINGLE_TOP reuses an existing
            // player in the task instead of stacking a new one.
            if (PlaybackActivity.lastRequest != null) getActivity().startActivity(new Intent(PlaybackActivity.lastRequest)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            call.resolve();
        });
    }

    @PluginMethod
    public void progress(PluginCall call) {
        JSObject result = new JSObject();
        // Runs on the calling thread, not on the storage executor.
        result.put("entries", ProgressStore.read(getContext()));
        call.resolve(result);
    }

    @PluginMethod
    public void clearProgress(PluginCall call) {
        // Clears every key in that preferences file; apply writes in the background after the call
        // resolves.
        getContext().getSharedPreferences("solvia-progress", Context.MODE_PRIVATE).edit().clear().apply();
        call.resolve();
    }

    @PluginMethod
    public void haptic(PluginCall call) {
        getActivity().runOnUiThread(() -> getActivity().getWindow().getDecorView().performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK));
        call.resolve();
    }

    /**
     * Episode list from the most recent play call, replaced on each launch with an empty array
     * when none is given.
     */
    static JSONArray episodes = new JSONArray();

    @PluginMethod
    public void play(PluginCall call) {
        // Playback needs BetaSession permission; without it the call is rejected and the
        // invitation gate is shown on the UI thread.
        if (!BetaSession.allowed() && !BetaSession.restoreCached(getContext())) {
            call.reject("Verifica tu invitación para continuar.");
            getActivity().runOnUiThread(() -> BetaSession.showGate(getActivity(), "Verifica tu invitación para continuar."));
            return;
        }
        String url = call.getString("url", "");
        String scheme = Uri.parse(url).getScheme();
        // Only http and https are accepted, compared exactly as Uri.parse returns them, so a URL
        // with no scheme is rejected.
        if (!"https".equals(scheme) && !"http".equals(scheme)) {
            call.reject("Unsupported stream URL");
            return;
        }
        getActivity().runOnUiThread(() -> {
            Intent intent = new Intent(getActivity(), PlaybackActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The queue is handed to PlaybackQueue; the player gets the stream's index in it.
            intent.putExtra("queueIndex", PlaybackQueue.set(call.getArray("queue"), url,
                    call.getInt("queueTotal", call.getArray("queue") != null ? call.getArray("queue").length() : 0)));
            intent.putExtra("url", url);
            intent.putExtra("title", call.getString("title", "BLUE TV"));
            intent.putExtra("progressKey", call.getString("progressKey", ""));
            intent.putExtra("position", call.getData().optLong("position", 0));
            intent.putExtra("epg", call.getString("epg", ""));
            intent.putExtra("logo", call.getString("logo", ""));
            intent.putExtra("epgStart", call.getData().optLong("epgStart", 0));
            intent.putExtra("epgEnd", call.getData().optLong("epgEnd", 0));
            if (call.getObject("nextEpisode") != null) intent.putExtra("nextEpisode", call.getObject("nextEpisode").toString());
            intent.putExtra("engine", call.getString("engine", "auto"));
            intent.putExtra("bufferMode", call.getString("bufferMode", "normal"));
            // Any decoder value other than "software" becomes "hardware".
            intent.putExtra("decoder", "software".equals(call.getString("decoder", "hardware")) ? "software" : "hardware");
            intent.putExtra("alternativeUrl", call.getString("alternativeUrl", ""));
            intent.putExtra("isLive", call.getBoolean("isLive", false));
            intent.putExtra("showCast", call.getBoolean("showCast", false));
            episodes = call.getArray("episodes", new JSArray());
            getActivity().startActivity(intent);
            call.resolve();
        });
    }

}
