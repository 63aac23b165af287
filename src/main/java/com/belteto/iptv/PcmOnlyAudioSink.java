/*
 * Wraps an AudioSink so that only raw PCM ("audio/raw") formats are reported as supported. Audio
 * offload is never offered. Every other call goes to the wrapped sink.
 */
package com.belteto.iptv;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.audio.AudioOffloadSupport;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.ForwardingAudioSink;

final class PcmOnlyAudioSink extends ForwardingAudioSink {
    PcmOnlyAudioSink(AudioSink sink) {
        super(sink);
    }

    @Override
    public boolean supportsFormat(Format format) {
        // For raw PCM, the wrapped sink still decides whether the format is supported.
        return "audio/raw".equals(format.sampleMimeType) && super.supportsFormat(format);
    }

    @Override
    public int getFormatSupport(Format format) {
        // Non-raw formats get SINK_FORMAT_UNSUPPORTED without asking the wrapped sink.
        return "audio/raw".equals(format.sampleMimeType) ? super.getFormatSupport(format) : AudioSink.SINK_FORMAT_UNSUPPORTED;
    }

    @Override
    public AudioOffloadSupport getFormatOffloadSupport(Format format) {
        return AudioOffloadSupport.DEFAULT_UNSUPPORTED;
    }
}
