package com.belteto.iptv;

/**
 * A significant pause is an eligible buffering spell of at least SIGNIFICANT_MS (twice the 900 ms
 * after which the player shows its loading notice). Three of them within WINDOW_MS count as
 * repeated rebuffering; the policy then reports once and starts counting afresh. Ineligible or
 * shorter spells never count.
 */
final class LiveRebufferPolicy {
  private static final long SIGNIFICANT_MS = 1_800, WINDOW_MS = 120_000;
  private static final int REPEATS = 3;
  private final long[] pauses = new long[REPEATS];
  private int count;

  boolean record(long nowMs, long bufferingMs, boolean eligible) {
    if (!eligible || bufferingMs < SIGNIFICANT_MS) return false;
    // Pauses older than the window no longer count.
    int kept = 0;
    for (int i = 0; i < count; i++) if (nowMs - pauses[i] <= WINDOW_MS) pauses[kept++] = pauses[i];
    pauses[kept++] = nowMs;
    count = kept;
    if (count < REPEATS) return false;
    reset();
    return true;
  }

  void reset() {
    count = 0;
  }
}
