package com.belteto.iptv;

import android.os.SystemClock;
import android.webkit.WebView;

import com.belteto.iptv.host.ShadowInstalledWebView;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

/**
 * The web page's side of the Capacitor bridge: MainActivity started behind the licence gate, calls
 * posted through the "androidBridge" interface as the page posts them, and the replies read back
 * from the window.Capacitor.fromNative(...) scripts the page would run.
 */
final class PageBridge implements AutoCloseable {
  private static final AtomicInteger ids = new AtomicInteger();
  final ActivityController<MainActivity> controller;
  final WebView webView;
  private final ShadowInstalledWebView shadow;
  private final int renewal;

  PageBridge() {
    // Tests begin behind the gate: access is opened here, and a renewal is kept from starting.
    BetaSession.validUntil = SystemClock.elapsedRealtime() + BetaSession.ACCESS_WINDOW;
    renewal = BetaSession.POLICY.begin(SystemClock.elapsedRealtime());
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    webView = controller.get().getBridge().getWebView();
    shadow = Shadow.extract(webView);
  }

  /** Posts a call as the page does and returns its callback id. */
  String post(String method, JSONObject options) throws Exception {
    String id = String.valueOf(ids.incrementAndGet());
    ((MessageHandler) shadow.getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
        .put("type", "message").put("callbackId", id).put("pluginId", "NativePlayer")
        .put("methodName", method).put("options", options).toString());
    return id;
  }

  /** The call's reply: {"success":…, "data":…} or {"success":false, "error":…}. */
  JSONObject call(String method, JSONObject options) throws Exception {
    return reply(post(method, options), 10_000);
  }

  /** Waits for the next reply to a callback id (a listener gets one per event), or null. */
  JSONObject reply(String id, long timeoutMs) throws Exception {
    long deadline = System.currentTimeMillis() + timeoutMs;
    do {
      ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
      for (String script : shadow.scripts) {
        if (!script.startsWith("window.Capacitor.fromNative(")) continue;
        JSONObject data = new JSONObject(script.substring(28, script.length() - 1));
        if (id.equals(data.optString("callbackId"))) {
          shadow.scripts.remove(script);
          return data;
        }
      }
      Thread.sleep(10);
    } while (System.currentTimeMillis() < deadline);
    return null;
  }

  @Override public void close() {
    controller.pause().stop().destroy();
    BetaSession.validUntil = 0L;
    BetaSession.POLICY.finish(renewal);
  }
}
