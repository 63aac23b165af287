/*
 * Calls the plugin through PageBridge as the web page would, and checks the replies, the
 * activities started and the stored state for posters, progress, interface language, device info
 * with diagnostics and haptics, playback launch and its gate, the live channel window and Cast. A
 * loopback server answers every path with 200: PNG paths get a 1000×1500 image, paths starting
 * with /live thirty seconds of WAV silence, and all others one second. Tests that need the player
 * take the intent the play call started from the shadow application and build PlaybackActivity
 * from it. data() fails the test unless a reply reports success.
 */
package com.belteto.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** The plugin's jobs 7, 8 and 10-14 as the web page calls them, with a local server where needed. */
@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {
  /**
   * The application whose started activities the tests read through its shadow.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  private HttpServer server;
  /**
   * Kept so stop() can tear the player down.
   */
  private ActivityController<PlaybackActivity> player;

  @Before public void serve() throws Exception {
    // 1000×1500 is a 2:3 portrait, so the poster test can check that resizing keeps the ratio.
    BufferedImage image = new BufferedImage(1000, 1500, BufferedImage.TYPE_INT_RGB);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // No route table: every path succeeds, and no content type is set.
      byte[] body = path.endsWith(".png") ? png.toByteArray() : PlayerJobsTest.wav(path.startsWith("/live") ? 30 : 1);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    });
    server.start();
  }

  @After public void stop() {
    // The player first, so it stops fetching before the server stops.
    if (player != null) player.pause().stop().destroy();
    server.stop(0);
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private static void await(BooleanSupplier condition) throws Exception {
    // A five-second bound on PlayerJobsTest's polling loop.
    assertTrue(PlayerJobsTest.until(5_000, condition));
  }

  private static JSONObject data(JSONObject reply) throws Exception {
    // The whole reply is the failure message.
    assertTrue(reply.toString(), reply.getBoolean("success"));
    // optJSONObject gives null when a reply has no data object.
    return reply.optJSONObject("data");
  }

  /** Plays through the bridge and brings up the player the call started. */
  private PlaybackActivity play(PageBridge page, JSONObject options) throws Exception {
    // Forces media3 on every play, so these tests never take the VLC path.
    data(page.call("play", options.put("engine", "media3")));
    // Pops the intent the call started; the activity itself is built from it on the next line.
    Intent started = shadowOf(app).getNextStartedActivity();
    player = Robolectric.buildActivity(PlaybackActivity.class, started).setup();
    return player.get();
  }

  @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void posterIsShrunkCachedAndServedWithoutTheServer() throws Exception {
    try (PageBridge page = new PageBridge()) {
      JSONObject request = new JSONObject().put("url", url("/cover.png"));
      // The reply holds a URI to the file the poster was written to.
      String uri = data(page.call("poster", request)).getString("uri");
      byte[] jpeg = Files.readAllBytes(Paths.get(Uri.parse(uri).getPath()));
      // The first two bytes are 0xFF 0xD8, the JPEG start marker, so the PNG came back re-encoded
      // as JPEG.
      assertEquals(0xFFD8, (jpeg[0] & 0xff) << 8 | jpeg[1] & 0xff);
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      // Decodes only the header, to read the size without allocating pixels.
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
      // 1000×1500 scaled by 0.48 gives 480×720, with the ratio kept.
      assertEquals(480, bounds.outWidth);
      assertEquals(720, bounds.outHeight);

      // With the server gone the same URL still yields the same URI, so the cached file is served.
      server.stop(0);
      assertEquals(uri, data(page.call("poster", request)).getString("uri"));
      // A non-HTTP scheme is refused with this message.
      assertEquals("Artwork unavailable", page.call("poster", new JSONObject().put("url", "ftp://127.0.0.1/cover.png"))
          .getJSONObject("error").getString("message"));
    }
  }

  @Test public void playedVodAppearsInProgressUntilCleared() throws Exception {
    try (PageBridge page = new PageBridge()) {
      play(page, new JSONObject().put("url", url("/film.wav")).put("title", "Película").put("progressKey", "f1a2"));
      // Progress appears once the played file's duration is known.
      await(() -> ProgressStore.read(app).has("f1a2"));
      JSONObject entry = data(page.call("progress", new JSONObject())).getJSONObject("entries").getJSONObject("f1a2");
      // A one-second file, so about 1000 ms, within 50.
      assertEquals(1000, entry.getLong("duration"), 50);
      data(page.call("clearProgress", new JSONObject()));
      assertEquals(0, data(page.call("progress", new JSONObject())).getJSONObject("entries").length());
    }
  }

  @Test public void interfaceLanguageSetsThePlayersTexts() throws Exception {
    try (PageBridge page = new PageBridge()) {
      // English turns the Spanish source text into its translation.
      data(page.call("interfaceLanguage", new JSONObject().put("language", "en")));
      assertEquals("Retry", PlayerLanguage.text(app, "Reintentar"));
      // An unknown language code falls back to the Spanish text.
      data(page.call("interfaceLanguage", new JSONObject().put("language", "xx")));
      assertEquals("Reintentar", PlayerLanguage.text(app, "Reintentar"));
    }
  }

  /**
   * The television qualifier makes the emulated device report itself as a TV.
   */
  @Test @Config(qualifiers = "television")
  public void deviceInfoDiagnosticAndHaptic() throws Exception {
    try (PageBridge page = new PageBridge()) {
      assertTrue(data(page.call("deviceInfo", new JSONObject())).getBoolean("television"));
      // The test expects this message logged as zapbok=1b, with the line break, angle brackets and
      // slash gone.
      data(page.call("diagnostic", new JSONObject().put("message", "zap\n<b>ok=1</b>")));
      assertTrue(ShadowLog.getLogsForTag(NativePlayerPlugin.TAG).stream().anyMatch(log -> log.msg.equals("zapbok=1b")));
      // The haptic lands on the page activity's decor view as a context click.
      data(page.call("haptic", new JSONObject()));
      assertEquals(HapticFeedbackConstants.CONTEXT_CLICK,
          shadowOf(page.controller.get().getWindow().getDecorView()).lastHapticFeedbackPerformed());
    }
  }

  @Test public void playOpensThePlayerBehindTheGateOnly() throws Exception {
    try (PageBridge page = new PageBridge()) {
      JSONObject episode = new JSONObject().put("url", url("/e2.wav")).put("title", "E2");
      // The queue holds e0 and e1 and the url is e1, so the started intent carries index 1;
      // queueTotal 40 is stored apart from the two entries sent.
      data(page.call("play", new JSONObject().put("url", url("/e1.wav")).put("title", "E1")
          .put("queue", new JSONArray().put(new JSONObject().put("url", url("/e0.wav"))).put(new JSONObject().put("url", url("/e1.wav"))))
          .put("queueTotal", 40).put("nextEpisode", episode).put("episodes", new JSONArray().put(episode))));
      Intent started = shadowOf(app).getNextStartedActivity();
      assertEquals(PlaybackActivity.class.getName(), started.getComponent().getClassName());
      assertEquals(url("/e1.wav"), started.getStringExtra("url"));
      assertEquals(1, started.getIntExtra("queueIndex", -1));
      assertEquals(40, PlaybackQueue.total);
      assertEquals(episode.toString(), started.getStringExtra("nextEpisode"));
      assertEquals(episode.toString(), NativePlayerPlugin.episodes.getJSONObject(0).toString());

      // A non-HTTP URL is refused with this message.
      assertEquals("Unsupported stream URL", page.call("play", new JSONObject().put("url", "ftp://127.0.0.1/e1.wav"))
          .getJSONObject("error").getString("message"));
      // With the session's validity cleared, the play call fails and the activation screen starts
      // instead of the player.
      BetaSession.validUntil = 0;
      assertFalse(page.call("play", new JSONObject().put("url", url("/e1.wav"))).getBoolean("success"));
      assertEquals(BetaActivationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
  }

  @Test public void channelWindowAnswerMovesTheLivePlayer() throws Exception {
    try (PageBridge page = new PageBridge()) {
      // Registers for channelWindow events; the returned handle is what reply() waits on.
      String events = page.post("addListener", new JSONObject().put("eventName", "channelWindow"));
      JSONArray window = new JSONArray();
      for (int i = 0; i < 3; i++) window.put(new JSONObject().put("url", url("/live" + i)).put("title", "Canal " + i));
      // The queue holds channels 0 and 1 and plays 1, the last of the window, out of a total of
      // 10.
      PlaybackActivity live = play(page, new JSONObject().put("url", url("/live1")).put("isLive", true)
          .put("queue", new JSONArray().put(window.get(0)).put(window.get(1))).put("queueTotal", 10));
      // Moving right past the window's end asks the page for more; only the key-down half is sent.
      live.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
      JSONObject request = page.reply(events, 5_000).getJSONObject("data");
      // The request names the channel now playing, and the player has not moved yet.
      assertEquals(url("/live1"), request.getString("url"));
      assertEquals(url("/live1"), live.getIntent().getStringExtra("url"));

      // The answer carries the event's requestId and a window shifted by one, holding channels 1
      // and 2.
      data(page.call("updateQueue", new JSONObject().put("url", url("/live1")).put("requestId", request.getLong("requestId"))
          .put("queue", new JSONArray().put(window.get(1)).put(window.get(2))).put("queueTotal", 10)));
      // Applying it moves the player to channel 2, updates the stored last request and reports the
      // new url in a further event.
      assertEquals(url("/live2"), live.getIntent().getStringExtra("url"));
      assertEquals(url("/live2"), PlaybackActivity.lastRequest.getStringExtra("url"));
      assertEquals(url("/live2"), page.reply(events, 5_000).getJSONObject("data").getString("url"));
    }
  }

  @Test public void castIsUnavailableAndCastRemoteReopensTheLastRequest() throws Exception {
    try (PageBridge page = new PageBridge()) {
      // Cast cannot initialise on this host, so it reports as unavailable.
      assertFalse(data(page.call("castState", new JSONObject())).getBoolean("available"));
      play(page, new JSONObject().put("url", url("/film.wav")).put("title", "Película"));
      // castRemote starts the player again from the last play request, with the same url and
      // title.
      data(page.call("castRemote", new JSONObject()));
      Intent reopened = shadowOf(app).getNextStartedActivity();
      assertNotNull(reopened);
      assertEquals(PlaybackActivity.class.getName(), reopened.getComponent().getClassName());
      assertEquals(url("/film.wav"), reopened.getStringExtra("url"));
      assertEquals("Película", reopened.getStringExtra("title"));
      // Exactly one activity was started.
      assertNull(shadowOf(app).getNextStartedActivity());
    }
  }
}
