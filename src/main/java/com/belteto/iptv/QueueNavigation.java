package com.belteto.iptv;

final class QueueNavigation {
    /**
     * The adjacent index in the given direction, or -1. Stepping past either end wraps around only when
     * ringSize equals queueSize.
     */
    static int nextIndex(int current, int queueSize, int ringSize, int direction) {
        // A queue of fewer than two items, an out-of-range current or a step other than ±1 has no
        // neighbour.
        if (queueSize < 2 || current < 0 || current >= queueSize || Math.abs(direction) != 1) return -1;
        int candidate = current + direction;
        if (candidate >= 0 && candidate < queueSize) return candidate;
        if (ringSize != queueSize) return -1;
        // For example, current 0 with direction -1 and size 5 gives 4.
        return Math.floorMod(candidate, queueSize);
    }
}
