/*
 * begin() returns a positive generation when a renewal may start and 0 when it must wait. finish()
 * with that generation clears the in-flight mark, and markValidated() restarts the spacing.
 * classify() and action() turn a renewal's error into KEEP or GATE.
 */
package com.belteto.iptv;

import java.io.IOException;

/**
 * Policy for the closed-beta license: keeps at most one renewal in flight,
 * spaces validation attempts, and maps a validation outcome to an action.
 * A Revoked outcome always gates.
 */
final class BetaValidation {
  // Minimum time between validation attempts.
  static final long INTERVAL_MS = 20 * 60 * 1000L;

  // After this long an unfinished renewal no longer blocks a new one.
  static final long IN_FLIGHT_LIMIT_MS = 60 * 1000L;

  /** Thrown when the server refuses or expires the credential. */
  static final class Revoked extends IOException {
    Revoked(String message) {
      super(message);
    }
  }

  enum Outcome { VALID, REVOKED, TRANSIENT }

  /** What to do after a validation outcome. */
  enum Action { KEEP, GATE }

  /**
   * Long.MIN_VALUE means "never attempted" or "nothing in flight".
   */
  private long lastAttempt = Long.MIN_VALUE;
  private long inFlightSince = Long.MIN_VALUE;
  private int generation;

  synchronized int begin(long now) {
    // Example: a renewal begun at t=0 and never finished blocks begin() until t=60000. The
    // interval check still blocks until t=1200000.
    if (inFlightSince != Long.MIN_VALUE && now - inFlightSince < IN_FLIGHT_LIMIT_MS) {
      return 0;
    }
    if (lastAttempt != Long.MIN_VALUE && now - lastAttempt < INTERVAL_MS) {
      return 0;
    }
    lastAttempt = now;
    inFlightSince = now;
    return ++generation;
  }

  synchronized void finish(int generation) {
    // A superseded renewal's older generation does not clear the newer one's mark.
    if (generation == this.generation) {
      inFlightSince = Long.MIN_VALUE;
    }
  }

  /** Restarts the interval from a successful validation. */
  synchronized void markValidated(long now) {
    lastAttempt = now;
  }

  static Outcome classify(Throwable error) {
    if (error == null) {
      return Outcome.VALID;
    }
    if (error instanceof Revoked) {
      return Outcome.REVOKED;
    }
    return Outcome.TRANSIENT;
  }

  static Action action(Outcome outcome, boolean gracePreserved) {
    if (outcome == Outcome.REVOKED) {
      return Action.GATE;
    }
    // A transient failure keeps access only when the caller reports the grace still holds.
    if (outcome == Outcome.VALID || gracePreserved) {
      return Action.KEEP;
    }
    return Action.GATE;
  }

  // Only an explicit refusal of this credential evicts it — never transport
  // trouble, rate limiting, or a server fault.
  static boolean revokes(int status) {
    return status == 401 || status == 403 || status == 410;
  }
}
