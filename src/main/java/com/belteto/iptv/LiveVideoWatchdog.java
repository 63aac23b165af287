package com.belteto.iptv;

/**
 * Fed every 500 ms with the engine's rendered-frame count (-1 when unknown). While live video is
 * watched, playing and not buffering, frames that stop advancing for STALL_MS are reported once as
 * a stall. Any other sample forgets the baseline, so unwatched, buffering or paused time never
 * counts. Output counts as advancing when frames moved within the last ADVANCING_MS.
 */
final class LiveVideoWatchdog {
  private static final long STALL_MS = 6_000, ADVANCING_MS = 2_000;
  private long frames = -1, stillSince, advancedAt = -1;
  private boolean reported;

  boolean samplePlayback(long nowMs, boolean watching, boolean buffering, boolean playing, long renderedFrames) {
    if (!watching || buffering || !playing || renderedFrames < 0) {
      reset();
      return false;
    }
    if (frames < 0 || renderedFrames != frames) {
      if (frames >= 0) advancedAt = nowMs;
      frames = renderedFrames;
      stillSince = nowMs;
      reported = false;
      return false;
    }
    if (reported || nowMs - stillSince < STALL_MS) return false;
    reported = true;
    return true;
  }

  boolean outputAdvancing(long nowMs) {
    return advancedAt >= 0 && nowMs - advancedAt <= ADVANCING_MS;
  }

  void reset() {
    frames = -1;
    advancedAt = -1;
    reported = false;
  }
}
