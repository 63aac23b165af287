package com.belteto.iptv;

final class PlaybackEnginePolicy {
    static String engineAtAttempt(String preference, boolean live, String manufacturer, boolean tv, int attempt) {
        // "external" skips the rotation entirely, whatever the attempt.
        if ("external".equals(preference)) return "external";
        // In auto mode libVLC is used for live streams on Amazon TV devices and for every stream
        // that is not live.
        boolean amazon = live && tv && "Amazon".equalsIgnoreCase(manufacturer);
        String forced = "auto".equals(preference) && (amazon || !live) ? "vlc" : preference;
        // Each retry moves to the next of three engines, wrapping back to the first after the
        // third.
        return StreamSignature.engines(forced)[attempt % 3];
    }
}
