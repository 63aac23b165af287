// Stand-in for libVLC's native libraries, which a JVM host can't load. LibVLC.loadLibraries()
// catches its own UnsatisfiedLinkError and calls System.exit(1), killing the test JVM; here the
// error propagates as it would from a device without them, so PlaybackActivity.startEngine counts
// a failed attempt and moves to the next engine.
package com.belteto.iptv.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.videolan.libvlc.LibVLC", isInAndroidSdk = false)
public class ShadowLibVLC {
  @Implementation
  protected static void loadLibraries() {
    throw new UnsatisfiedLinkError("libVLC's native libraries are not available on this host");
  }
}
