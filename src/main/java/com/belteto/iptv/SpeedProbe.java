/*
 * Measures latency, download speed and upload speed against a public speed-test server over HTTPS,
 * and records which data centre answered. Each call to measure() runs one test under a 20-second
 * watchdog that calls cancel(). cancel() sets a shared flag and disconnects the connection that
 * open() last stored. check() turns that flag into an IOException at each step of a transfer.
 * location() reads the three-letter code that identify() extracts from response headers.
 */
package com.belteto.iptv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Medición TLS de latencia y throughput. */
final class SpeedProbe {
  private volatile HttpURLConnection connection;
  private volatile boolean cancelled;
  /**
   * Stays empty until a response carries a matching CF-Ray header; until then location() reports
   * that the server gave no location.
   */
  private String colo = "";

  String server() {
    return "speed.cloudflare.com";
  }

  String location() {
    String city =
        switch (colo) {
          case "MAD" -> "Madrid, España";
          case "BCN" -> "Barcelona, España";
          case "LIS" -> "Lisboa, Portugal";
          case "CDG" -> "París, Francia";
          case "FRA" -> "Fráncfort, Alemania";
          case "AMS" -> "Ámsterdam, Países Bajos";
          case "LHR" -> "Londres, Reino Unido";
          default -> "Centro de datos";
        };
    return colo.isEmpty()
        ? "Ubicación no comunicada por el servidor"
        : city + " (" + colo + ")";
  }

  private void identify(HttpURLConnection response) {
    String rayId = response.getHeaderField("CF-Ray");
    // Takes the last three letters of an id such as abc123-MAD, which gives MAD and "Madrid,
    // España (MAD)". Codes missing from the switch get a generic label.
    if (rayId != null && rayId.matches("[A-Za-z0-9]+-[A-Z]{3}")) {
      colo = rayId.substring(rayId.length() - 3);
    }
  }

  /**
   * Can run on the watchdog thread while measure() is blocked in I/O, and disconnecting the stored
   * connection unblocks it. The flag is never cleared, so every later measurement on this instance
   * fails.
   */
  void cancel() {
    cancelled = true;
    HttpURLConnection current = connection;
    if (current != null) {
      current.disconnect();
    }
  }

  private void check() throws IOException {
    if (cancelled) {
      throw new IOException("Measurement stopped");
    }
  }

  private HttpURLConnection open(String path) throws IOException {
    check();
    HttpURLConnection response =
        (HttpURLConnection) new URL("https://speed.cloudflare.com/" + path).openConnection();
    connection = response;
    response.setConnectTimeout(7_000);
    response.setReadTimeout(7_000);
    response.setUseCaches(false);
    response.setRequestProperty("Cache-Control", "no-store");
    // Identity encoding keeps the counted bytes equal to the requested payload size.
    response.setRequestProperty("Accept-Encoding", "identity");
    // Checked again after the connection is stored, so a cancel that raced with setup is still
    // caught.
    check();
    return response;
  }

  /**
   * Converts to megabits per second: 10,000,000 bytes over 2,000,000,000 ns gives 80,000,000,000 /
   * 2,000,000,000 = 40. The floor of 1 ns avoids division by zero.
   */
  static double mbps(long bytes, long elapsedNanos) {
    return bytes * 8_000d / Math.max(1L, elapsedNanos);
  }

  double measure(String direction) throws Exception {
    ScheduledExecutorService timeout = Executors.newSingleThreadScheduledExecutor();
    timeout.schedule(this::cancel, 20L, TimeUnit.SECONDS);
    try {
      if ("ping".equals(direction)) {
        double[] samples = new double[5];
        // Starting at -1 makes six requests. The first one warms up the connection and is not
        // stored; the other five fill the array.
        for (int index = -1; index < samples.length; index++) {
          long started = System.nanoTime();
          // A zero-byte download with a timestamp in the query makes each request distinct, so no
          // cache can answer it.
          HttpURLConnection response = open("__down?bytes=0&n=" + started);
          try {
            if (response.getResponseCode() != 200) throw new IOException();
            identify(response);
            try (InputStream input = response.getInputStream()) {
              while (input.read() != -1) check();
            }
            if (index >= 0) samples[index] = (System.nanoTime() - started) / 1_000_000d;
          } finally {
            response.disconnect();
            connection = null;
          }
        }
        Arrays.sort(samples);
        check();
        // After sorting the five samples, index 2 is the median, which drops the two fastest and
        // the two slowest.
        return samples[2];
      }

      boolean upload = "upload".equals(direction);
      if (!upload && !"download".equals(direction)) throw new IllegalArgumentException();
      int bytes = upload ? 1_000_000 : 10_000_000;
      byte[] buffer = new byte[32_768];
      HttpURLConnection response =
          open(upload ? "__up" : "__down?bytes=" + bytes + "&n=" + System.nanoTime());
      // The clock starts before the connection is made, because openConnection does not connect,
      // so the result includes handshake time.
      long started = System.nanoTime();
      try {
        long transferred = 0;
        if (upload) {
          new SecureRandom().nextBytes(buffer);
          response.setRequestMethod("POST");
          response.setDoOutput(true);
          response.setFixedLengthStreamingMode(bytes);
          response.setRequestProperty("Content-Type", "application/octet-stream");
          try (OutputStream output = response.getOutputStream()) {
            while (transferred < bytes) {
              check();
              // The upload sends 1,000,000 bytes as 30 full chunks of 32,768 bytes, then a final
              // chunk of 16,960 bytes.
              int part = (int) Math.min(buffer.length, bytes - transferred);
              output.write(buffer, 0, part);
              transferred += part;
            }
          }
        }
        int status = response.getResponseCode();
        if (status < 200 || status >= 300) throw new IOException("HTTP " + status);
        identify(response);
        try (InputStream input = response.getInputStream()) {
          int read;
          // For uploads the response body is drained but not counted; only downloads add the bytes
          // read.
          while ((read = input.read(buffer)) != -1) {
            check();
            if (!upload) transferred += read;
          }
        }
        check();
        // A transfer that came up short is rejected instead of being reported as a lower speed.
        if (transferred != bytes) throw new IOException("Incomplete measurement");
        return mbps(transferred, System.nanoTime() - started);
      } finally {
        response.disconnect();
        connection = null;
      }
    } finally {
      // Stops the watchdog so that a finished measurement is not cancelled afterwards.
      timeout.shutdownNow();
    }
  }
}
