/*
 * Guesses a stream's content type from its first bytes and orders the playback engines for
 * fallback.
 */
package com.belteto.iptv;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class StreamSignature {
  /**
   * Text markers are tested before binary signatures. HTML or JSON error bodies return
   * invalid-response, and an empty string means nothing was recognised.
   */
  static String detect(byte[] bytes, int read) {
    if (read == 0) return "";
    String text =
        new String(bytes, 0, read, StandardCharsets.UTF_8).replace("\uFEFF", "").trim();
    String lower = text.toLowerCase(Locale.ROOT);
    if (text.startsWith("#EXTM3U")) return "application/x-mpegURL";
    if (lower.contains("<mpd")) return "application/dash+xml";
    if (lower.startsWith("<!doctype html")
        || lower.startsWith("<html")
        || lower.startsWith("{\"error\"")
        || lower.startsWith("{\"message\"")) return "invalid-response";
    if (read >= 8 && bytes[4] == 'f' && bytes[5] == 't' && bytes[6] == 'y' && bytes[7] == 'p') {
      return "video/mp4";
    }
    if (read >= 4
        && (bytes[0] & 0xff) == 0x1a
        && (bytes[1] & 0xff) == 0x45
        && (bytes[2] & 0xff) == 0xdf
        && (bytes[3] & 0xff) == 0xa3) return "video/x-matroska";
    // Needs a 0x47 byte at both offset 0 and offset 188, one transport packet apart, so a single
    // matching byte is not enough.
    if (read >= 189 && bytes[0] == 0x47 && bytes[188] == 0x47) return "video/mp2t";
    return "";
  }

  /**
   * Puts the preferred engine first, and null or unknown names put media3 first. Every order lists
   * all three engines exactly once.
   */
  static String[] engines(String preferredEngine) {
    if ("vlc".equals(preferredEngine)) return new String[] {"vlc", "media3", "vlc-software"};
    if ("vlc-software".equals(preferredEngine)) {
      return new String[] {"vlc-software", "media3", "vlc"};
    }
    return new String[] {"media3", "vlc", "vlc-software"};
  }
}
