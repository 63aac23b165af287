/*
 * Checks what happens when an activity starts with or without access. MainActivity is launched,
 * and the test waits either for the gate intent it fires or for the background check to end
 * without one. BetaSession.POLICY, BetaSession.validUntil and the beta-license preferences are
 * static or persistent, so start() and stop() reset them: each test begins with no renewal in
 * flight and no prior success. renewalAndCacheRules calls BetaValidation and BetaSession's cache
 * rules directly, without an activity.
 */
package com.belteto.iptv;

import static com.belteto.iptv.BetaActivationTest.denied;
import static com.belteto.iptv.BetaActivationTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.belteto.iptv.host.DeviceKeyStore;
import com.belteto.iptv.host.StandInServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Job 3: NexoApplication's licence check on every activity start, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class BetaRenewalTest {
  /**
   * One day in milliseconds; cached times below are set as whole days from the wall clock.
   */
  private static final long DAY = 24 * 60 * 60 * 1000L;
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The same preferences BetaSession and the gate read. The tests write id, verifiedAt, expiresAt
   * and clockSkewUses here directly.
   */
  private final SharedPreferences licence = app.getSharedPreferences("beta-license", Context.MODE_PRIVATE);

  @Before public void start() {
    DeviceKeyStore.install();
    renewable();
  }

  @After public void stop() {
    BetaSession.validUntil = 0L;
    renewable();
  }

  /** POLICY is static and kept across tests: end any renewal in flight and forget the last one. */
  private static void renewable() {
    // begin at a time far past any earlier attempt starts a renewal, and finish ends it at once,
    // so nothing in flight blocks the next begin. markValidated(Long.MIN_VALUE) then dates the
    // last success far in the past, so a begin at a real time is spaced enough to run.
    BetaSession.POLICY.finish(BetaSession.POLICY.begin(Long.MAX_VALUE / 2));
    BetaSession.POLICY.markValidated(Long.MIN_VALUE);
  }

  /** A licence cached by an earlier success verified at verifiedAt, expiring in 30 days. */
  private void cache(long verifiedAt) {
    // expiresAt stays 30 days ahead, so only verifiedAt varies between tests. AB12CD is the id the
    // verify call is expected to carry.
    licence.edit().putString("id", "AB12CD").putLong("verifiedAt", verifiedAt)
        .putLong("expiresAt", System.currentTimeMillis() + 30 * DAY).commit();
  }

  /** Starts the launcher activity and returns the gate's intent once it opens. */
  private static Intent gateOpened() throws Exception {
    // Waits for the first activity MainActivity starts, then asserts that it is the gate, that
    // MainActivity finishes itself and that access is no longer allowed.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Intent[] next = new Intent[1];
    until(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
    assertEquals(BetaActivationActivity.class.getName(), next[0].getComponent().getClassName());
    assertTrue(main.isFinishing());
    assertFalse(BetaSession.allowed());
    return next[0];
  }

  @Test public void activityWithoutAccessIsSentToTheGate() throws Exception {
    // With no licence cached, the gate opens with its generic message.
    assertEquals("Verifica tu acceso para continuar.", gateOpened().getStringExtra("message"));
  }

  @Test public void refusedRenewalGatesDespiteCachedLicence() throws Exception {
    // A licence verified a day ago is still renewed: the server's refusal becomes the gate's
    // message and the denied flag is stored.
    cache(System.currentTimeMillis() - DAY);
    try (StandInServers server = new StandInServers()) {
      assertEquals(StandInServers.REFUSAL, gateOpened().getStringExtra("message"));
      assertTrue(server.licenceCalls.get(0).startsWith("/api/beta/verify {\"id\":\"AB12CD\""));
      assertTrue(denied());
    }
  }

  @Test public void transientFailureKeepsAccessOnlyWithinGrace() throws Exception {
    // No licence server runs, so each renewal's connection is refused: a transient failure.
    BetaSession.validUntil = SystemClock.elapsedRealtime() + BetaSession.ACCESS_WINDOW;
    // Verified six days ago, so the transient failure still leaves access open, as asserted below.
    cache(System.currentTimeMillis() - 6 * DAY);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Both conditions are needed: the TRANSIENT log line and the end of the nexo-beta-check
    // thread. Only then has the check fully finished, and draining the looper afterwards shows no
    // gate intent was posted.
    until(() -> ShadowLog.getLogsForTag("NexoBeta").stream().anyMatch(l -> l.msg.startsWith("check TRANSIENT"))
        && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("nexo-beta-check")));
    ShadowLooper.idleMainLooper();
    assertNull(shadowOf(main).getNextStartedActivity());
    assertTrue(BetaSession.allowed());

    // Second round: renewable() lets a fresh renewal start, and a licence verified eight days ago
    // is past the grace, so the same transient failure now opens the gate.
    renewable();
    cache(System.currentTimeMillis() - 8 * DAY);
    gateOpened();
  }

  @Test public void renewalAndCacheRules() {
    BetaValidation policy = new BetaValidation();
    long interval = BetaValidation.INTERVAL_MS;
    // begin returns a positive value when a renewal may start and 0 while the last attempt is less
    // than INTERVAL_MS ago. After an attempt at 0, interval - 1 is refused and interval is
    // accepted even though the first attempt was never finished.
    assertTrue(policy.begin(0) > 0);
    assertEquals("attempts are spaced by the interval", 0, policy.begin(interval - 1));
    assertTrue("an unfinished renewal stops blocking", policy.begin(interval) > 0);
    // After a success at 3 × interval, the next renewal must wait until 4 × interval.
    policy.markValidated(3 * interval);
    assertEquals("a success restarts the interval", 0, policy.begin(4 * interval - 1));

    long now = System.currentTimeMillis();
    // An expiry one millisecond before now fails even though verification was a day ago. A set
    // denied flag fails even with a day left.
    assertFalse("expired within grace", BetaSession.cachedValid(false, "AB12CD", now - DAY, now - 1, now, 0));
    assertFalse("denied", BetaSession.cachedValid(true, "AB12CD", now - DAY, now + DAY, now, 0));
    // While the wall clock reads earlier than the last verification, only so many restores pass.
    cache(now + DAY);
    for (int use = 0; use < BetaSession.MAX_CLOCK_SKEW_USES; use++) assertTrue(BetaSession.restoreCached(app));
    assertFalse(BetaSession.restoreCached(app));
    cache(now - DAY);
    // The counter is cleared so that the value read afterwards shows what this restore did, not
    // what the earlier ones spent.
    licence.edit().putInt("clockSkewUses", 0).commit();
    assertTrue(BetaSession.restoreCached(app));
    assertEquals("a restore on a true clock spends no skew use", 0, licence.getInt("clockSkewUses", -1));
  }
}
