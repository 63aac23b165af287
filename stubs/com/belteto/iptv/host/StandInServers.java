// Stand-in for the two servers the app calls that these machines can't reach: the beta licence
// server (BuildConfig.BETA_URL, https://activation.example/api/beta/) and SpeedProbe's speed server
// (https://speed.cloudflare.com/). One HTTPS server on 127.0.0.1:443 answers both names: the build's
// hosts file (stubs/hosts) sends them here, and its self-signed certificate in stubs/stand-ins.p12,
// also the test JVM's trust store, names both. The licence part always refuses: 403 with a JSON
// "error" for every request, whatever it carries. The speed part streams GET /__down?bytes=N and
// reads POST /__up whole, then answers 200; it sends no CF-Ray unless a test sets one.
package com.belteto.iptv.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServers implements AutoCloseable {
  /** The licence server's refusal, sent as {"error": REFUSAL}. */
  public static final String REFUSAL = "Invitación no válida en este dispositivo.";
  /** What the licence part received: "/api/beta/activate {...body...}", in order. */
  public final List<String> licenceCalls = new CopyOnWriteArrayList<>();
  /** A CF-Ray header for the speed replies, when a test sets one. */
  public volatile String ray;
  /** When a test sets it, a download stalls after its first bytes until it opens (a slow line). */
  public volatile CountDownLatch hold;
  /** Opens once a download has stalled on hold. */
  public final CountDownLatch held = new CountDownLatch(1);
  private final ExecutorService executor = Executors.newCachedThreadPool();
  private final HttpsServer server;

  /** Binds 127.0.0.1:443 (root); close() frees it for the next test. */
  public StandInServers() throws Exception {
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      store.load(input, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
    keys.init(store, password);
    // The JDK's own TLS server fails inside the sandbox; Conscrypt's works.
    SSLContext tls = SSLContext.getInstance("TLS", "Conscrypt");
    tls.init(keys.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.setExecutor(executor);
    server.createContext("/api/beta/", this::refuse);
    server.createContext("/__down", this::download);
    server.createContext("/__up", this::upload);
    server.start();
  }

  private void refuse(HttpExchange exchange) throws IOException {
    licenceCalls.add(exchange.getRequestURI().getPath() + " "
        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    byte[] body = ("{\"error\":\"" + REFUSAL + "\"}").getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(403, body.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(body);
    }
  }

  private void download(HttpExchange exchange) throws IOException {
    long bytes = 0;
    String query = exchange.getRequestURI().getQuery();
    for (String part : query == null ? new String[0] : query.split("&"))
      if (part.startsWith("bytes=")) bytes = Long.parseLong(part.substring(6));
    if (ray != null) exchange.getResponseHeaders().set("CF-Ray", ray);
    exchange.sendResponseHeaders(200, bytes == 0 ? -1 : bytes);
    byte[] chunk = new byte[32_768];
    try (OutputStream output = exchange.getResponseBody()) {
      for (long sent = 0; sent < bytes; ) {
        int part = (int) Math.min(chunk.length, bytes - sent);
        output.write(chunk, 0, part);
        sent += part;
        CountDownLatch stall = hold;
        if (stall != null && stall.getCount() > 0) {
          output.flush();
          held.countDown();
          try {
            stall.await(30, TimeUnit.SECONDS);
          } catch (InterruptedException stopped) {
            throw new IOException("Server stopped");
          }
        }
      }
    }
  }

  private void upload(HttpExchange exchange) throws IOException {
    try (InputStream input = exchange.getRequestBody()) {
      input.transferTo(OutputStream.nullOutputStream());
    }
    if (ray != null) exchange.getResponseHeaders().set("CF-Ray", ray);
    exchange.sendResponseHeaders(200, -1);
    exchange.close();
  }

  @Override public void close() {
    server.stop(0);
    executor.shutdownNow();
  }
}
