package com.belteto.iptv;

/**
 * Tras saltar hacia adelante dentro de un VOD, guarda la primera posición observada e indica
 * cuándo la posición ha vuelto a avanzar al menos 250 ms después de esa muestra.
 */
final class VodSeekRecovery {
  private static final long MIN_STALLED_RECOVERY_MS = 250;
  private long observedAt = -1;
  private long observedPosition = -1;

  boolean sample(long nowMs, long positionMs, boolean forwardSeekRecovering) {
    if (!forwardSeekRecovering) {
      reset();
      return false;
    }
    // A position behind the baseline resets it. True needs 250 ms since the baseline and real
    // forward movement.
    if (observedAt >= 0 && positionMs >= observedPosition) {
      return nowMs - observedAt >= MIN_STALLED_RECOVERY_MS && positionMs > observedPosition;
    }
    observedAt = nowMs;
    observedPosition = positionMs;
    return false;
  }

  void reset() {
    observedAt = -1;
    observedPosition = -1;
  }
}
