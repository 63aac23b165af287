// Stand-in for the WebView provider's ServiceWorkerController, which Robolectric's host lacks
// (WebViewFactory.getProvider throws). Capacitor's Bridge only registers a client with it, so a
// controller that keeps nothing lets the bridge come up.
package com.belteto.iptv.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
        return null;
      }

      @Override public void setServiceWorkerClient(ServiceWorkerClient client) {
      }
    };
  }
}
