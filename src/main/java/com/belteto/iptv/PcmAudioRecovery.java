/*
 * Latches a one-time recovery flag when a PCM-sink error has an AudioSink.InitializationException
 * anywhere in its cause chain. reset clears the flag.
 */
package com.belteto.iptv;

import androidx.media3.exoplayer.audio.AudioSink;

final class PcmAudioRecovery {
    private boolean enabled;

    boolean tryRecover(boolean pcmSink, Throwable error) {
        // Once the flag is set, this returns false until reset, so recovery is offered at most
        // once.
        if (!pcmSink || enabled) return false;
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof AudioSink.InitializationException) {
                enabled = true;
                return true;
            }
        }
        return false;
    }

    boolean isEnabled() {
        return enabled;
    }

    void reset() {
        enabled = false;
    }
}
