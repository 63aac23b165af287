/*
 * Maps a mode index to its label and to the box that mode occupies inside a frame. Only the two
 * fixed-ratio modes change the geometry.
 */
package com.belteto.iptv;

/**
 * Frame aspect modes and the viewport each one produces. A fixed 16:9 or 4:3
 * ratio is fitted inside the frame, keeping one axis at its original size.
 */
final class AspectMode {

  static final String[] LABELS = {
      "Auto", "Ajustar / Original", "Zoom / Recortar", "16:9", "4:3"
  };

  static final int AUTO = 0;
  static final int FIT = 1;
  static final int ZOOM = 2;
  static final int SIXTEEN_NINE = 3;
  static final int FOUR_THREE = 4;

  static int valid(int mode) {
    // Any index outside LABELS, such as -1 or 5, falls back to AUTO.
    return mode >= 0 && mode < LABELS.length ? mode : AUTO;
  }

  /**
   * Returns the viewport size that fits inside width x height at the given mode.
   * A mode without target geometry returns the original size; a non-positive
   * size returns {0, 0}.
   */
  static int[] viewport(int width, int height, int mode) {
    if (width <= 0 || height <= 0) {
      return new int[]{0, 0};
    }
    double target = mode == SIXTEEN_NINE ? 16d / 9d
        : mode == FOUR_THREE ? 4d / 3d : 0d;
    if (target == 0d) {
      return new int[]{width, height};
    }
    // A frame wider than the target keeps its height: 1920x1080 at 4:3 gives 1.78 > 1.33, so
    // {round(1080*4/3), 1080} = {1440, 1080}. A narrower frame keeps its width instead.
    if ((double) width / height > target) {
      return new int[]{(int) Math.round(height * target), height};
    }
    return new int[]{width, (int) Math.round(width / target)};
  }
}
