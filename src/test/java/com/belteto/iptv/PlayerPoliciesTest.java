package com.belteto.iptv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The recovery ladder's live policies: what counts, the window, and one report per repeat. */
public class PlayerPoliciesTest {
  @Test public void liveRebufferReportsRepeatedSignificantPausesOnce() {
    LiveRebufferPolicy pauses = new LiveRebufferPolicy();
    assertFalse(pauses.record(1_000, 1_800, true));
    // Spells under 1.8 s, or ineligible ones however long, never count.
    for (int i = 0; i < 3; i++) {
      assertFalse(pauses.record(2_000 + i, 1_799, true));
      assertFalse(pauses.record(3_000 + i, 60_000, false));
    }
    assertFalse(pauses.record(61_000, 1_800, true));
    assertTrue(pauses.record(121_000, 1_800, true));
    // Counting starts afresh after a report, and after a reset.
    assertFalse(pauses.record(122_000, 1_800, true));
    assertFalse(pauses.record(123_000, 1_800, true));
    pauses.reset();
    assertFalse(pauses.record(124_000, 1_800, true));
    assertFalse(pauses.record(125_000, 1_800, true));
    // Pauses older than the 120 s window drop out; the recent ones still count.
    assertFalse(pauses.record(244_500, 1_800, true));
    assertTrue(pauses.record(244_600, 1_800, true));
  }

  @Test public void liveDisconnectsCountOnlyDuringStablePlaybackWithinTheWindow() {
    LiveDisconnectPolicy drops = new LiveDisconnectPolicy();
    assertFalse(drops.record(10_000, true));
    for (int i = 0; i < 3; i++) assertFalse(drops.record(15_000 + i, false));
    assertFalse(drops.record(20_000, true));
    assertTrue(drops.record(30_000, true));
    assertFalse(drops.record(40_000, true));
    assertFalse(drops.record(50_000, true));
    assertFalse(drops.record(165_000, true));
    assertTrue(drops.record(166_000, true));
  }

  @Test public void videoWatchdogCountsOnlyWatchedPlayingTime() {
    LiveVideoWatchdog video = new LiveVideoWatchdog();
    assertFalse(video.samplePlayback(0, true, false, true, 10));
    assertFalse(video.outputAdvancing(0));
    assertFalse(video.samplePlayback(500, true, false, true, 20));
    assertTrue(video.outputAdvancing(2_500));
    assertFalse(video.outputAdvancing(2_501));
    // Frames stuck at 20 since 500 ms: a stall at 6 s, reported once.
    for (long t = 1_000; t < 6_500; t += 500) assertFalse(video.samplePlayback(t, true, false, true, 20));
    assertTrue(video.samplePlayback(6_500, true, false, true, 20));
    assertFalse(video.samplePlayback(7_000, true, false, true, 20));
    // Buffering, paused and unwatched samples break the still spell; the next one starts afresh.
    video.reset();
    for (long t = 10_000; t <= 30_000; t += 500) {
      boolean buffering = t == 14_000, paused = t == 19_000, unwatched = t == 24_000;
      assertFalse(video.samplePlayback(t, !unwatched, buffering, !paused, 50));
    }
    assertTrue(video.samplePlayback(30_500, true, false, true, 50));
    // An unknown frame count never stalls.
    for (long t = 31_000; t <= 45_000; t += 500) assertFalse(video.samplePlayback(t, true, false, true, -1));
  }
}
