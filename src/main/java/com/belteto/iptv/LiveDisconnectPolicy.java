package com.belteto.iptv;

/**
 * Counts disconnects that interrupt stable live playback. The third within WINDOW_MS reports a
 * repeated disconnect once and counting starts afresh; disconnects outside stable playback are
 * left to the ordinary reconnect limit.
 */
final class LiveDisconnectPolicy {
  private static final long WINDOW_MS = 120_000;
  private static final int REPEATS = 3;
  private final long[] disconnects = new long[REPEATS];
  private int count;

  boolean record(long nowMs, boolean stableLive) {
    if (!stableLive) return false;
    int kept = 0;
    for (int i = 0; i < count; i++) if (nowMs - disconnects[i] <= WINDOW_MS) disconnects[kept++] = disconnects[i];
    disconnects[kept++] = nowMs;
    count = kept;
    if (count < REPEATS) return false;
    reset();
    return true;
  }

  void reset() {
    count = 0;
  }
}
