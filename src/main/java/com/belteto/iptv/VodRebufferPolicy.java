package com.belteto.iptv;

/**
 * Reutiliza la definición de pausa significativa de {@link LiveRebufferPolicy}. La diferencia es
 * el orden escalonado y persistente del modo de buffer dentro de cada sesión.
 */
final class VodRebufferPolicy {
  private String mode;
  private LiveRebufferPolicy significantPauses = new LiveRebufferPolicy();

  boolean record(long nowMs, long bufferedMs, boolean bufferedReady) {
    return record(nowMs, bufferedMs, bufferedReady, "normal");
  }

  boolean record(
      long nowMs, long bufferedMs, boolean bufferedReady, String currentBufferMode) {
    // The caller's mode is the base only until this session escalates once; after that the stored
    // mode is.
    String base = mode != null ? mode : currentBufferMode;
    String target = next(base);
    if (target == null || !significantPauses.record(nowMs, bufferedMs, bufferedReady)) {
      return false;
    }
    mode = target;
    // Counting restarts, so the next step needs new significant pauses.
    significantPauses = new LiveRebufferPolicy();
    return true;
  }

  static String next(String currentMode) {
    currentMode = PlaybackBufferPolicy.validMode(currentMode);
    // Steps normal or light to stable to max; max returns null, which ends escalation.
    return switch (currentMode) {
      case "normal", "light" -> "stable";
      case "stable" -> "max";
      default -> null;
    };
  }

  String mode() {
    return mode;
  }

  boolean useStableBuffer() {
    return mode != null;
  }

  void reset() {
    mode = null;
    significantPauses = new LiveRebufferPolicy();
  }
}
