/*
 * Runs a repeating access check while the app has a started activity. The lifecycle callbacks
 * record the foreground activity and restart the check each time an activity starts. They stop it
 * when that activity stops. Each tick runs on the main thread. It shows the gate when the session
 * is neither allowed nor restorable from cache. Otherwise it asks BetaSession.POLICY for a
 * generation, validates on a background thread when that is positive, and reschedules itself. A
 * failed validation is passed back to the main thread, which either keeps access or clears
 * validUntil and shows the gate.
 */
package com.belteto.iptv;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

public class NexoApplication extends Application {

    /**
     * One minute between ticks while the same foreground activity stays started.
     */
    private static final long TICK_MS = 60_000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read and written only on the main thread, from lifecycle callbacks and runnables posted to
     * the main-looper handler.
     */
    private Activity foreground;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            Activity current = foreground;
            // Both of these returns end the loop without rescheduling it. It restarts only when an
            // activity next starts.
            if (current == null || current instanceof BetaActivationActivity) return;
            if (!BetaSession.allowed() && !BetaSession.restoreCached(NexoApplication.this)) {
                BetaSession.showGate(current, "Verifica tu acceso para continuar.");
                return;
            }
            // A generation of zero or less skips the network check for this tick, but the loop
            // still reschedules.
            int generation = BetaSession.POLICY.begin(SystemClock.elapsedRealtime());
            if (generation > 0) validateInBackground(generation);
            handler.postDelayed(this, TICK_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                foreground = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
                foreground = activity;
                // Removing before posting keeps a second started activity from leaving two loops
                // running at once.
                handler.removeCallbacks(check);
                handler.post(check);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Only the tracked activity clears the state. If B starts before A stops, A's stop
                // leaves B and its loop in place.
                if (foreground == activity) {
                    foreground = null;
                    handler.removeCallbacks(check);
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle s) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle s) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (foreground == a) foreground = null;
            }
        });
    }

    private void validateInBackground(int generation) {
        Thread thread = new Thread(() -> {
            Throwable error = null;
            try {
                BetaSession.request(this, null);
            } catch (Throwable t) {
                error = t;
            }
            // This runs whether request returned or threw, because every Throwable is caught
            // above.
            BetaSession.POLICY.finish(generation);
            BetaValidation.Outcome result = BetaValidation.classify(error);
            Log.i("NexoBeta", "check " + result + (error == null ? "" : " " + error.getClass().getSimpleName()));
            if (result == BetaValidation.Outcome.VALID) return;
            // Only an IOException that has a message shows its own text; every other error uses
            // the generic message.
            String message = error instanceof IOException && error.getMessage() != null ? error.getMessage() : "No se pudo verificar el acceso.";
            handler.post(() -> {
                // A REVOKED outcome never gets offline grace. For other outcomes, a restorable
                // cached session may let action return KEEP.
                boolean offlineGrace = result != BetaValidation.Outcome.REVOKED && BetaSession.restoreCached(this);
                if (BetaValidation.action(result, offlineGrace) == BetaValidation.Action.KEEP) return;
                BetaSession.validUntil = 0L;
                Activity current = foreground;
                if (current != null) BetaSession.showGate(current, message);
            });
        }, "nexo-beta-check");
        // As a daemon thread it does not keep the process alive.
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }
}
