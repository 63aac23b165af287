/*
 * Drives PlaybackActivity with Robolectric against a loopback HTTP server to check playback end to
 * end: opening, status texts, saved progress, channel and episode changes, the aspect choice, and
 * how HTML, 404, empty and mis-typed responses and a missing VLC engine are handled. Each test
 * registers routes with serve, builds the launch intent with play, starts the activity with start,
 * and then polls with until, which advances the main looper while ExoPlayer's own thread runs in
 * real time. Held routes block on the shared hold latch, so a test can act while media is still
 * loading and then release it. Assertions read shown texts, content descriptions, the request log
 * through hits, ProgressStore and the NexoPlayback log tag.
 */
package com.belteto.iptv;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;
import androidx.mediarouter.app.MediaRouteButton;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The native player's jobs as NativePlayerPlugin.play() starts them, against media served by a
 * local HTTP server: route path → {status, content type, body, held until `hold` opens}; every
 * request is logged.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
  /** Bound of every wait: the first test also loads and instruments ExoPlayer's classes. */
  private static final long WAIT = 10_000;
  /**
   * Read by the server's handler threads, so a concurrent map; each value is {status, content
   * type, body bytes, held flag}, keyed by the exact request path.
   */
  private final Map<String, Object[]> routes = new ConcurrentHashMap<>();
  /**
   * Paths of every request in arrival order; handler threads append and hits reads, both under the
   * list's own lock, because ArrayList is not thread safe.
   */
  private final List<String> requests = new ArrayList<>();
  /**
   * One latch shared by all held routes: a single countDown releases every waiting request at
   * once, and tearDown opens it so no handler stays blocked.
   */
  private final CountDownLatch hold = new CountDownLatch(1);
  /**
   * Each exchange runs on its own thread, so a held request does not stop others, such as the
   * logo, from being served.
   */
  private final ExecutorService pool = Executors.newCachedThreadPool();
  private HttpServer server;
  private String base;
  private ActivityController<PlaybackActivity> controller;
  /**
   * Token returned by BetaSession.POLICY.begin and handed back to finish in tearDown.
   */
  private int generation;

  @Before public void setUp() throws Exception {
    // Sets the session's validity an hour past the emulated clock, so the activity is allowed to
    // play during the test.
    BetaSession.validUntil = SystemClock.elapsedRealtime() + 3_600_000;
    generation = BetaSession.POLICY.begin(SystemClock.elapsedRealtime());
    // Port 0 lets the system pick a free port, and base is built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      synchronized (requests) { requests.add(exchange.getRequestURI().getPath()); }
      // Unknown paths answer 404 with an empty, unheld body; http404WithoutAlternativeStops relies
      // on this default.
      Object[] route = routes.getOrDefault(exchange.getRequestURI().getPath(), new Object[]{404, "text/plain", new byte[0], false});
      // Held routes wait for the latch for at most 10 s; on interrupt the handler returns without
      // answering.
      try { if ((boolean) route[3]) hold.await(10, SECONDS); } catch (InterruptedException e) { return; }
      byte[] body = (byte[]) route[2];
      exchange.getResponseHeaders().set("Content-Type", (String) route[1]);
      // A length of -1 tells HttpServer there is no body, while 0 would mean chunked, so an empty
      // body arrives as a real zero-length response.
      exchange.sendResponseHeaders((int) route[0], body.length == 0 ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    });
    server.setExecutor(pool);
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After public void tearDown() {
    // The activity goes down first, so the player stops fetching before the server stops.
    if (controller != null) controller.pause().stop().destroy();
    hold.countDown();
    server.stop(0);
    pool.shutdownNow();
    // Clears the static queue and episode list and invalidates the session, so no state carries
    // into the next test.
    PlaybackQueue.set(null, "");
    NativePlayerPlugin.episodes = new JSONArray();
    BetaSession.validUntil = 0;
    BetaSession.POLICY.finish(generation);
  }

  /** Seconds of 8 kHz mono 16-bit PCM silence as a WAV file. */
  static byte[] wav(int seconds) {
    // 8000 samples per second at 2 bytes each gives 16000 data bytes per second; wav(1) is 44 +
    // 16000 = 16044 bytes, with a RIFF size of 36 + 16000 = 16036.
    int data = 16_000 * seconds;
    ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
    // Canonical 44-byte header: PCM format 1, one channel, 8000 Hz, byte rate 16000, block align
    // 2, 16 bits per sample; the sample bytes stay zero, which is silence.
    b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
        .putShort((short) 1).putInt(8000).putInt(16_000).putShort((short) 2).putShort((short) 16)
        .put("data".getBytes()).putInt(data);
    return b.array();
  }

  private void serve(String path, int status, String type, byte[] body, boolean held) {
    routes.put(path, new Object[]{status, type, body, held});
  }

  private int hits(String path) {
    // Counts exact path matches, so every request is counted, retries and reconnects included.
    synchronized (requests) { return (int) requests.stream().filter(path::equals).count(); }
  }

  private static byte[] png() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A blank 16×16 RGB image is enough to be a decodable logo.
    ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", out);
    return out.toByteArray();
  }

  /** The intent NativePlayerPlugin.play() builds for these call options. */
  private Intent play(String path, boolean live, String engine, JSONArray queue) {
    String url = base + path;
    // Resets the episode list, then PlaybackQueue.set records the queue and returns the index
    // passed to the activity; with no queue the total given is 0.
    NativePlayerPlugin.episodes = new JSONArray();
    return new Intent(RuntimeEnvironment.getApplication(), PlaybackActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
        .putExtra("queueIndex", PlaybackQueue.set(queue, url, queue != null ? queue.length() : 0))
        .putExtra("url", url).putExtra("title", "Título " + path).putExtra("progressKey", "")
        .putExtra("position", 0L).putExtra("epg", "").putExtra("logo", "")
        .putExtra("epgStart", 0L).putExtra("epgEnd", 0L).putExtra("engine", engine)
        .putExtra("bufferMode", "normal").putExtra("decoder", "hardware").putExtra("alternativeUrl", "")
        .putExtra("isLive", live).putExtra("showCast", false);
  }

  private PlaybackActivity start(Intent intent) {
    // setup() runs the activity through create, start, resume and visible; the controller is kept
    // for tearDown.
    controller = Robolectric.buildActivity(PlaybackActivity.class, intent).setup();
    return controller.get();
  }

  /** Runs the main looper (and real time for ExoPlayer's thread) until done, for at most ms. */
  static boolean until(long ms, BooleanSupplier done) throws InterruptedException {
    // The condition is checked only after each 20 ms idle, so even an already true one costs one
    // idle; returns false once ms of wall time have passed.
    for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(5)) {
      ShadowLooper.idleMainLooper(20, MILLISECONDS);
      if (done.getAsBoolean()) return true;
    }
    return false;
  }

  private static <T extends View> T find(View root, Class<T> type, Predicate<T> match) {
    // Depth-first, pre-order: the root is tested before its children and the first match wins;
    // null when nothing matches.
    if (type.isInstance(root) && match.test(type.cast(root))) return type.cast(root);
    if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
      T found = find(((ViewGroup) root).getChildAt(i), type, match);
      if (found != null) return found;
    }
    return null;
  }

  private static View described(PlaybackActivity activity, String description) {
    // Only shown views count; String.valueOf turns a missing description into the text null rather
    // than failing.
    return find(activity.getWindow().getDecorView(), View.class, v -> v.isShown() && description.contentEquals(String.valueOf(v.getContentDescription())));
  }

  /** True while a shown text on the player contains the given text. */
  private static boolean shows(PlaybackActivity activity, String text) {
    return find(activity.getWindow().getDecorView(), TextView.class, v -> v.isShown() && v.getText().toString().contains(text)) != null;
  }

  @Test public void vodOpensWithMedia3AndControlsStatusAndProgressFollow() throws Exception {
    // Held so the loading status can be seen and the pause pressed before any media arrives.
    serve("/movie", 200, "audio/wav", wav(1), true);
    PlaybackActivity activity = start(play("/movie", false, "media3", null).putExtra("progressKey", "fa1").putExtra("showCast", true));
    assertTrue(shows(activity, "Abriendo emisión · ExoPlayer"));
    assertTrue(until(WAIT, () -> shows(activity, "Cargando vídeo…")));
    // Pressed while still loading; the test then expects the player to stay paused once it is
    // ready.
    press(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    hold.countDown();
    // Paused while loading: once ready the status goes, and progress is saved at the start.
    assertTrue(until(WAIT, () -> !shows(activity, "Cargando") && ProgressStore.read(activity).has("fa1")));
    assertEquals(0, ProgressStore.read(activity).getJSONObject("fa1").getLong("position"));
    // Resumes playback so the one-second file runs to its end.
    described(activity, "Reproducir").performClick();
    assertTrue(until(WAIT, () -> shows(activity, "Reproducción finalizada")));
    assertTrue(shows(activity, "00:00:01"));
    JSONObject saved = ProgressStore.read(activity).getJSONObject("fa1");
    // At the end the saved position equals the duration; the JSON is the failure message.
    assertEquals(saved.toString(), saved.getLong("duration"), saved.getLong("position"));
    // The whole run used a single request, with no retry or second fetch.
    assertEquals(1, hits("/movie"));
    // CastContext can't initialise on this host: the player runs with the Cast button hidden.
    assertFalse(find(activity.getWindow().getDecorView(), MediaRouteButton.class, v -> true).isShown());
  }

  private JSONArray channels() throws Exception {
    // Both channel streams are held and never released here, so they stay loading; the logo is
    // served at once, and only the second entry has one.
    serve("/live/1", 200, "audio/wav", wav(1), true);
    serve("/live/2", 200, "audio/wav", wav(1), true);
    serve("/logo.png", 200, "image/png", png(), false);
    return new JSONArray().put(new JSONObject().put("url", base + "/live/1").put("title", "Uno"))
        .put(new JSONObject().put("url", base + "/live/2").put("title", "Dos").put("logo", base + "/logo.png"));
  }

  private static void press(PlaybackActivity activity, int key) {
    // Sends both halves of a key press, as a remote would.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
  }

  @Test public void liveChannelChangesThroughTheQueue() throws Exception {
    PlaybackActivity activity = start(play("/live/1", true, "media3", channels()));
    // Waits for the first channel's request before changing channel.
    assertTrue(until(WAIT, () -> hits("/live/1") == 1));
    press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
    assertTrue(until(WAIT, () -> hits("/live/2") == 1 && shows(activity, "Dos")));
    // ChannelArtwork shows the new channel's logo through PosterCache.
    assertTrue(until(WAIT, () -> find(activity.getWindow().getDecorView(), ImageView.class, v -> v.isShown() && !(v instanceof ImageButton) && v.getDrawable() != null) != null));
    press(activity, KeyEvent.KEYCODE_CHANNEL_UP);
    // Channel up leads back to the first channel, seen as a second request for /live/1.
    assertTrue(until(WAIT, () -> hits("/live/1") == 2 && shows(activity, "Uno")));
  }

  @Test public void nextEpisodeOpensWithItsOwnProgress() throws Exception {
    JSONArray episodes = new JSONArray();
    for (int i = 1; i <= 3; i++) {
      // Unheld, so each episode plays straight to its end.
      serve("/ep/" + i, 200, "audio/wav", wav(1), false);
      episodes.put(new JSONObject().put("url", base + "/ep/" + i).put("title", "Episodio " + i).put("progressKey", "fe" + i));
    }
    // nextEpisode carries the second entry as JSON text; each episode has its own progress key.
    Intent intent = play("/ep/1", false, "media3", null).putExtra("progressKey", "fe1").putExtra("nextEpisode", episodes.get(1).toString());
    // The page's list may end in an entry that is not an episode.
    NativePlayerPlugin.episodes = episodes.put(JSONObject.NULL);
    PlaybackActivity activity = start(intent);
    assertTrue(until(WAIT, () -> shows(activity, "Reproducción finalizada")));
    // The first episode has no previous one, so that control is disabled.
    assertFalse(described(activity, "Episodio anterior").isEnabled());
    described(activity, "Siguiente episodio").performClick();
    // The second episode is fetched once, shown by title and gets its own progress entry, while
    // the first one's entry stays.
    assertTrue(until(WAIT, () -> hits("/ep/2") == 1 && shows(activity, "Episodio 2") && ProgressStore.read(activity).has("fe2")));
    assertTrue(ProgressStore.read(activity).has("fe1"));
    assertTrue(described(activity, "Episodio anterior").isEnabled());
    assertTrue(described(activity, "Siguiente episodio").isEnabled());
    described(activity, "Siguiente episodio").performClick();
    assertTrue(until(WAIT, () -> hits("/ep/3") == 1 && shows(activity, "Episodio 3")));
  }

  @Test public void seekBeforeTheDurationIsKnownMovesFromThePlayhead() throws Exception {
    // Thirty seconds of audio, so a 10 s jump lands inside the media; held, so the seek happens
    // before the duration is known.
    serve("/long", 200, "audio/wav", wav(30), true);
    PlaybackActivity activity = start(play("/long", false, "media3", null).putExtra("progressKey", "fb1"));
    assertTrue(until(WAIT, () -> shows(activity, "Cargando vídeo…")));
    press(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    // Fast forward while paused and still loading moves the playhead from 0.
    press(activity, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
    hold.countDown();
    // Progress is stored once the duration is known, with the paused playhead 10 s in.
    assertTrue(until(WAIT, () -> ProgressStore.read(activity).has("fb1")));
    // 0 plus the 10 s step gives 10_000 ms, kept because playback is paused.
    assertEquals(10_000, ProgressStore.read(activity).getJSONObject("fb1").getLong("position"));
  }

  /** The video surface's height over its width, as the aspect mode sized it. */
  private static double aspect(PlaybackActivity activity) {
    // Reads the layout params of the PlayerView's parent, which the aspect mode sizes.
    ViewGroup.LayoutParams surface = ((View) find(activity.getWindow().getDecorView(), PlayerView.class, v -> true).getParent()).getLayoutParams();
    return surface.height / (double) surface.width;
  }

  @Test public void aspectChoiceIsRememberedPerChannel() throws Exception {
    PlaybackActivity activity = start(play("/live/1", true, "media3", channels()));
    described(activity, "Más opciones").performClick();
    // The options menu is the latest dialog Robolectric has seen.
    AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView list = options.getListView();
    List<Object> items = new ArrayList<>();
    // Copies the adapter's items so menu entries can be found by their text.
    for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(list.getAdapter().getItem(i));
    assertFalse(items.contains("Transmitir con Google Cast")); // Cast is unavailable here

    int index = items.indexOf("Relación de aspecto");
    // Picks the aspect entry by position; the chooser it opens becomes the latest dialog.
    list.performItemClick(null, index, index);
    Dialog chooser = ShadowDialog.getLatestDialog();
    // Ticks remembering before choosing, so the choice is stored for this channel.
    find(chooser.getWindow().getDecorView(), CheckBox.class, v -> v.getText().toString().equals("Recordar para este canal")).performClick();
    find(chooser.getWindow().getDecorView(), RadioButton.class, v -> v.getText().toString().equals("16:9")).performClick();
    chooser.dismiss();
    options.dismiss();
    // Runs the main looper so the new surface size is applied before it is measured.
    ShadowLooper.idleMainLooper();
    // 16:9 makes height over width 9/16 = 0.5625, allowed within 0.01.
    assertEquals(9 / 16d, aspect(activity), 0.01);
    press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
    assertTrue(shows(activity, "Dos"));
    // The second channel has no remembered choice, so its ratio differs.
    assertNotEquals(9 / 16d, aspect(activity), 0.01);
    press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
    assertTrue(shows(activity, "Uno"));
    // Back on the first channel, its remembered 16:9 returns.
    assertEquals(9 / 16d, aspect(activity), 0.01);
  }

  @Test public void htmlPageInsteadOfVideoStops() throws Exception {
    // A 200 carrying an HTML page where media is expected.
    serve("/page", 200, "text/html", "<!DOCTYPE html><html><body>Acceso denegado</body></html>".getBytes(StandardCharsets.UTF_8), false);
    PlaybackActivity activity = start(play("/page", false, "media3", null));
    assertTrue(until(WAIT, () -> shows(activity, "página o un error")));
    // Lets another half second pass with a condition that is never true, to show that no retry
    // follows.
    until(500, () -> false);
    // Still one request: the player stops instead of refetching.
    assertEquals(1, hits("/page"));
    assertTrue(shows(activity, "página o un error"));
  }

  @Test public void http404WithoutAlternativeStops() throws Exception {
    PlaybackActivity activity = start(play("/gone", false, "media3", null));
    // The unknown path gets the default 404; with no alternative URL the player shows this message
    // and stops.
    assertTrue(until(WAIT, () -> shows(activity, "La emisión ya no está disponible en el proveedor (HTTP 404).")));
  }

  @Test public void emptyBodyReconnects() throws Exception {
    // A zero-length 200 on a live stream.
    serve("/empty", 200, "video/mp2t", new byte[0], false);
    PlaybackActivity activity = start(play("/empty", true, "media3", null));
    // The reconnect counter shows the first of two attempts.
    assertTrue(until(WAIT, () -> shows(activity, "El proveedor ha enviado una respuesta vacía.\nReconectando… (1/2)")));
    // The reconnect really fetches the stream again.
    assertTrue(until(WAIT, () -> hits("/empty") >= 2));
  }

  @Test public void manifestBehindAPlainUrlIsRetriedAsItsDetectedFormat() throws Exception {
    // The MPD is sent as a generic binary type under a path with no extension.
    serve("/stream", 200, "application/octet-stream", ("<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
        + " mediaPresentationDuration=\"PT1S\" minBufferTime=\"PT1S\"><Period><AdaptationSet mimeType=\"audio/mp4\" codecs=\"mp4a.40.2\">"
        + "<Representation id=\"a\" bandwidth=\"64000\"><SegmentTemplate initialization=\"/seg/init.mp4\" media=\"/seg/$Number$.m4s\""
        + " duration=\"1\" timescale=\"1\"/></Representation></AdaptationSet></Period></MPD>").getBytes(StandardCharsets.UTF_8), false);
    start(play("/stream", false, "media3", null));
    // InspectingDataSource sniffs the MPD; the retry opens it as DASH (no decoder here for its track).
    assertTrue(until(WAIT, () -> ShadowLog.getLogsForTag("NexoPlayback").stream().anyMatch(l -> l.msg.startsWith("READY engine=media3"))));
    assertTrue(ShadowLog.getLogsForTag("NexoPlayback").stream().anyMatch(l -> l.msg.equals("FORMAT_RECOVERY mime=application/dash+xml")));
    // Two requests: the first open, where the manifest is detected, and the retry.
    assertEquals(2, hits("/stream"));
  }

  @Test public void vlcWithoutItsLibrariesFallsOverToMedia3() throws Exception {
    serve("/film", 200, "audio/wav", wav(1), false);
    // The vlc engine is asked for, but its native libraries cannot load here.
    PlaybackActivity activity = start(play("/film", false, "vlc", null));
    assertTrue(until(WAIT, () -> shows(activity, "Reproducción finalizada")));
    // The failed first VLC attempt is logged with its UnsatisfiedLinkError before playback still
    // reaches its end.
    assertTrue(ShadowLog.getLogsForTag("NexoPlayback").stream().anyMatch(l -> l.msg.startsWith("FAILED engine=vlc attempt=0") && l.msg.contains("UnsatisfiedLinkError")));
    // One request in all, so the VLC attempt failed before fetching anything.
    assertEquals(1, hits("/film"));
  }
}
