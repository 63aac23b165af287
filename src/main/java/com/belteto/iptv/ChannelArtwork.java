package com.belteto.iptv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shows the live channel's logo. PosterCache fetches, shrinks and caches it off the main thread;
 * the image is set on the main thread only while its request is still the latest.
 */
final class ChannelArtwork {
  private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "nexo-channel-logo");
    thread.setDaemon(true);
    return thread;
  });
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final AtomicInteger latest = new AtomicInteger();

  void load(String url, ImageView view) {
    int request = latest.incrementAndGet();
    view.setImageDrawable(null);
    if (url == null || !PlaybackQueue.valid(url)) return;
    Context context = view.getContext().getApplicationContext();
    worker.execute(() -> {
      if (request != latest.get()) return;
      Bitmap logo = null;
      try {
        logo = BitmapFactory.decodeFile(Uri.parse(PosterCache.load(context, url)).getPath());
      } catch (Exception error) {
        Log.w("NexoPlayback", "channel logo unavailable " + error.getClass().getSimpleName());
      }
      Bitmap shown = logo;
      if (shown != null) handler.post(() -> { if (request == latest.get()) view.setImageBitmap(shown); });
    });
  }

  /** Drops every pending result; the view keeps what it shows. */
  void cancel() {
    latest.incrementAndGet();
  }

  void close() {
    cancel();
    worker.shutdownNow();
  }
}
