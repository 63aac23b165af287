package com.belteto.iptv;

/**
 * Counts disconnects that interrupt stable live playback the way LiveRebufferPolicy counts
 * significant pauses: the third within its window reports a repeated disconnect once, and
 * counting starts afresh. Disconnects outside stable playback are left to the ordinary reconnect
 * limit.
 */
final class LiveDisconnectPolicy {
  private final LiveRebufferPolicy disconnects = new LiveRebufferPolicy();

  boolean record(long nowMs, boolean stableLive) {
    // A disconnect is always long enough to count.
    return disconnects.record(nowMs, Long.MAX_VALUE, stableLive);
  }

  void reset() {
    disconnects.reset();
  }
}
