/*
 * Derives buffer durations, a byte target and a VLC cache length from a mode name, from whether
 * the stream is live, and from the heap limit. forMode turns unknown modes into "normal" before
 * the constructor's switch fills the final fields. Live byte targets are fixed. On-demand targets
 * scale with the heap through the helpers below. canAdapt is true only for "normal" and "light".
 */
package com.belteto.iptv;

final class PlaybackBufferPolicy {
    static final int MB = 1024 * 1024;
    static final String[] MODES = {"light", "normal", "stable", "max"};

    final int minMs;
    final int maxMs;
    final int startMs;
    final int resumeMs;
    final int targetBytes;
    final int vlcCacheMs;

    private PlaybackBufferPolicy(String mode, boolean live, long heap) {
        switch (mode) {
            case "stable":
                minMs = live ? 20_000 : 60_000;
                maxMs = live ? 45_000 : 300_000;
                startMs = 4_000;
                resumeMs = 8_000;
                targetBytes = live ? 32 * MB : vodTargetBytes(heap);
                vlcCacheMs = live ? 6_000 : vlcVod(30_000, heap);
                break;
            case "max":
                minMs = live ? 30_000 : 90_000;
                maxMs = live ? 60_000 : 300_000;
                startMs = 5_000;
                resumeMs = 10_000;
                targetBytes = live ? 48 * MB : maxTargetBytes(heap);
                vlcCacheMs = live ? 10_000 : vlcVod(60_000, heap);
                break;
            case "light":
                minMs = live ? 8_000 : 15_000;
                maxMs = live ? 20_000 : 60_000;
                startMs = 1_500;
                resumeMs = 4_000;
                // For example, a 512 MB heap gives 128 MB, which is capped at 48 MB.
                targetBytes = live ? 16 * MB : (int) Math.min(48L * MB, heap(heap) / 4);
                vlcCacheMs = live ? 2_000 : 5_000;
                break;
            default:
                minMs = live ? 10_000 : 30_000;
                maxMs = live ? 30_000 : 180_000;
                startMs = 1_500;
                resumeMs = 5_000;
                targetBytes = live ? 32 * MB : vodTargetBytes(heap);
                vlcCacheMs = live ? 3_000 : 10_000;
        }
    }

    static int vlcVod(int cacheMs, long heap) {
        // Below 256 MB of heap the cache is capped at 20 s. For example, stable's 30000 becomes
        // 20000 on the 192 MB fallback.
        return heap(heap) >= 256L * MB ? cacheMs : Math.min(cacheMs, 20_000);
    }

    static int vodTargetBytes(long heap) {
        long value = heap(heap);
        // For a 512 MB heap: min(64, 256) = 64 MB and min(160, 204.8) = 160 MB, so the result is
        // 160 MB. On the 192 MB fallback the result is 76.8 MB.
        return (int) Math.max(Math.min(64L * MB, value / 2), Math.min(160L * MB, (long) (value * 0.40d)));
    }

    static int maxTargetBytes(long heap) {
        long value = heap(heap) / 2;
        // This works out to min(200 MB, heap / 2). For example, the 192 MB fallback gives 96 MB.
        return (int) Math.max(Math.min(64L * MB, value), Math.min(200L * MB, value));
    }

    static String validMode(String value) {
        // The match is exact and case-sensitive. A null value also falls through to "normal".
        for (String mode : MODES) if (mode.equals(value)) return value;
        return "normal";
    }

    static PlaybackBufferPolicy forMode(String mode, boolean live, long heap) {
        return new PlaybackBufferPolicy(validMode(mode), live, heap);
    }

    static PlaybackBufferPolicy forMode(String mode, boolean live) {
        return forMode(mode, live, Runtime.getRuntime().maxMemory());
    }

    static boolean canAdapt(String mode) {
        String value = validMode(mode);
        return "normal".equals(value) || "light".equals(value);
    }

    private static long heap(long value) {
        // Runtime.maxMemory reports Long.MAX_VALUE when there is no limit. That value, and any
        // value of zero or less, is replaced by 192 MB.
        return value <= 0L || value == Long.MAX_VALUE ? 192L * MB : value;
    }
}
