/*
 * Runs the page's provider calls through PageBridge against an HttpServer on a free local port,
 * which is rebuilt before each test and stopped after it. serve() builds a 12000-channel M3U,
 * served gzipped, and a 1200-row JSON array, then routes every path through one handler: /busy
 * answers 503 and any unknown path blocks until the test releases it. A test starts a job with
 * providerFetch, reads it back page by page with providerPage until done, then checks that the job
 * is gone. The slowArrived and release latches link the blocking handler to the test, which
 * cancels a fetch while it is in flight.
 */
package com.belteto.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** providerFetch / providerPage / providerCancel as the page calls them, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class ProviderFetchJobTest {
  /**
   * slowArrived opens once a request for an unknown path reaches the handler; release lets that
   * handler answer, and stop() opens it so a handler that is still waiting can end.
   */
  private final CountDownLatch slowArrived = new CountDownLatch(1), release = new CountDownLatch(1);
  private HttpServer server;
  private String m3u, rows;

  @Before public void serve() throws Exception {
    StringBuilder text = new StringBuilder("#EXTM3U\n"), json = new StringBuilder("[");
    for (int i = 0; i < 12000; i++) text.append("#EXTINF:-1 tvg-id=\"c").append(i).append("\",Canal ").append(i).append("\nhttp://tv.example/").append(i).append(".ts\n");
    // Every row carries an "extra" object that the expected rows in the first test lack, so the
    // fetch is expected to drop it.
    for (int i = 0; i < 1200; i++) json.append(i > 0 ? "," : "").append("{\"stream_id\":").append(i).append(",\"name\":\"C").append(i).append("\",\"extra\":{\"x\":[1]}}");
    m3u = text.toString();
    rows = json.append("]").toString();
    // Port 0 lets the system pick a free port, which url() reads back from the bound address.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Without its own executor the server runs handlers one at a time, so a handler blocked on
    // release would hold up every other request.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      if (path.equals("/list.m3u")) {
        exchange.getResponseHeaders().add("Content-Encoding", "gzip");
        // A length of 0 sends the body chunked, and the Content-Encoding header means the fetch
        // must unzip it before its count can equal m3u.length().
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = new GZIPOutputStream(exchange.getResponseBody())) { out.write(m3u.getBytes(StandardCharsets.UTF_8)); }
      } else if (path.equals("/rows.json")) send(exchange, 200, rows);
      else if (path.equals("/busy")) {
        // 120 seconds, which the fetch is expected to report as retryAfterMs 120000.
        exchange.getResponseHeaders().add("Retry-After", "120");
        send(exchange, 503, "busy");
      } else {
        slowArrived.countDown();
        // If the test never releases it, the handler gives up after 10 s and answers an empty
        // playlist.
        try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        send(exchange, 200, "#EXTM3U\n");
      }
    });
    server.start();
  }

  @After public void stop() {
    // server.stop(0) does not wait for handlers, so the latch is opened first to let a blocked one
    // finish.
    release.countDown();
    server.stop(0);
  }

  private static void send(HttpExchange exchange, int status, String body) throws java.io.IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private static JSONObject fetch(PageBridge page, String id, String url, String mode) throws Exception {
    return page.call("providerFetch", new JSONObject().put("id", id).put("url", url).put("mode", mode));
  }

  /** Reads every page in order; returns the page bodies joined, with the page count in front. */
  private static String pages(PageBridge page, String id, String key) throws Exception {
    StringBuilder joined = new StringBuilder();
    long offset = 0;
    int count = 0;
    for (boolean done = false; !done; count++) {
      // The offset advances by each page's count, characters in text mode and rows in rows mode,
      // so each call asks for what follows the previous page.
      JSONObject data = page.call("providerPage", new JSONObject().put("id", id).put("offset", offset)).getJSONObject("data");
      // A rows page holds its rows as a JSON array inside a string; joining with newlines and
      // adding one more gives one row per line, e.g. 1200 rows become 1200 lines.
      joined.append(key.equals("rows") ? new JSONArray(data.getString("rows")).join("\n") + "\n" : data.getString("text"));
      offset += data.getInt("count");
      done = data.getBoolean("done");
    }
    // Once the last page has been read, the job is released: a further read at the end offset
    // fails with EXPIRED.
    assertEquals("EXPIRED", page.call("providerPage", new JSONObject().put("id", id).put("offset", offset))
        .getJSONObject("error").getString("code"));
    // For the playlist this gives "3|" followed by the whole M3U text.
    return count + "|" + joined;
  }

  @Test public void playlistAndCatalogueComeBackInPagesInOrderThenExpire() throws Exception {
    try (PageBridge page = new PageBridge()) {
      JSONObject text = fetch(page, "m3u", url("/list.m3u"), "text");
      assertEquals(m3u.length(), text.getJSONObject("data").getLong("count"));
      assertEquals("3|" + m3u, pages(page, "m3u", "text"));

      assertEquals(1200, fetch(page, "rows_1", url("/rows.json"), "rows").getJSONObject("data").getInt("count"));
      // The limit of 2 splits only at the first "|", leaving the joined rows whole.
      String[] got = pages(page, "rows_1", "rows").split("\\|", 2);
      assertEquals("3", got[0]);
      String[] lines = got[1].split("\n");
      assertEquals(1200, lines.length);
      // Row i must come back as exactly {"stream_id":i,"name":"Ci"}, in order and without "extra".
      for (int i = 0; i < lines.length; i++) assertEquals("{\"stream_id\":" + i + ",\"name\":\"C" + i + "\"}", lines[i]);
    }
  }

  @Test public void failuresRejectWithTheirCodes() throws Exception {
    try (PageBridge page = new PageBridge()) {
      // A failed HTTP reply rejects with code HTTP, the status, and Retry-After converted to
      // milliseconds.
      JSONObject busy = fetch(page, "busy", url("/busy"), "text").getJSONObject("error");
      assertEquals("HTTP", busy.getString("code"));
      assertEquals(503, busy.getJSONObject("data").getInt("status"));
      assertEquals(120_000, busy.getJSONObject("data").getLong("retryAfterMs"));

      // post() returns a handle without waiting, so the fetch is still running when the cancel
      // below is sent.
      String slow = page.post("providerFetch", new JSONObject().put("id", "slow").put("url", url("/slow")));
      // Waiting for the handler to start ensures the cancel reaches a fetch that is already
      // connected and waiting for its reply.
      assertTrue(slowArrived.await(10, TimeUnit.SECONDS));
      assertTrue(page.call("providerCancel", new JSONObject().put("id", "slow")).getBoolean("success"));
      assertEquals("CANCELLED", page.reply(slow, 10_000).getJSONObject("error").getString("code"));

      // An id that looks like a relative path is rejected as INVALID even though its URL would
      // succeed.
      JSONObject outside = fetch(page, "../list", url("/list.m3u"), "text");
      assertEquals("INVALID", outside.getJSONObject("error").getString("code"));
    }
  }

  @Test public void refetchUnderTheSameIdKeepsItsBodyWhenTheEarlierFetchEndsLater() throws Exception {
    // A server whose accept queue is full never completes the connection, so the cancel can't
    // wake the first fetch: it ends at its own 5 s timeout, after the second one has finished.
    List<Socket> queued = new ArrayList<>();
    // A backlog of 1 and a socket that never accepts: once the loop below fills the queue, further
    // connects hang.
    try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()); PageBridge page = new PageBridge()) {
      // Connects until one times out after 300 ms, which shows the queue is full; the connected
      // sockets are kept open so it stays full.
      for (Socket socket = new Socket(); ; socket = new Socket()) {
        try { socket.connect(full.getLocalSocketAddress(), 300); queued.add(socket); }
        catch (SocketTimeoutException e) { socket.close(); break; }
      }
      String first = page.post("providerFetch", new JSONObject().put("id", "same").put("timeoutMs", 5000)
          .put("url", "http://127.0.0.1:" + full.getLocalPort() + "/list.m3u"));
      // Waits until a thread named nexo-fetch is blocked in Socket.connect, so the first fetch is
      // still pending when the second one starts.
      assertTrue(PlayerJobsTest.until(10_000, () -> Thread.getAllStackTraces().entrySet().stream().anyMatch(
          thread -> thread.getKey().getName().equals("nexo-fetch") && Arrays.toString(thread.getValue()).contains("Socket.connect"))));
      // The second fetch under the same id completes while the first is still stuck connecting.
      assertEquals(m3u.length(), fetch(page, "same", url("/list.m3u"), "text").getJSONObject("data").getLong("count"));
      // The first ends only at its own 5 s timeout, after the second has stored its body.
      assertEquals("TIMEOUT", page.reply(first, 10_000).getJSONObject("error").getString("code"));
      // The first fetch's late end must not discard the second fetch's body, which still reads
      // back as three pages.
      assertEquals("3|" + m3u, pages(page, "same", "text"));
    } finally {
      // Closing the queued clients frees the loopback connections even if the test fails.
      for (Socket socket : queued) socket.close();
    }
  }
}
