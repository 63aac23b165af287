// Stand-in for the device's installed WebView package: Robolectric's host reports none, and
// Capacitor's Bridge reads its versionName to check for a recent enough WebView. It also keeps
// every script the app evaluates, as the page would receive them (the host keeps only the last).
package com.belteto.iptv.host;

import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowInstalledWebView extends ShadowWebView {
  public final List<String> scripts = new CopyOnWriteArrayList<>();

  @Implementation
  protected static PackageInfo getCurrentWebViewPackage() {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.google.android.webview";
    info.versionName = "131.0.6778.135";
    return info;
  }

  @Override @Implementation
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    scripts.add(script);
    super.evaluateJavascript(script, callback);
  }
}
