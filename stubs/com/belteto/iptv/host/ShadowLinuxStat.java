// Stand-in for Android's stat(2) on a missing path: Robolectric's ShadowLinux answers an all-zero
// StructStat where Android throws ErrnoException(ENOENT), so ProfileStore would take a fresh
// device's missing vault for an unreadable one.
package com.belteto.iptv.host;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxStat extends ShadowLinux {
  @Override @Implementation
  public StructStat stat(String path) throws ErrnoException {
    if (!new File(path).exists()) throw new ErrnoException("stat", OsConstants.ENOENT);
    return super.stat(path);
  }
}
