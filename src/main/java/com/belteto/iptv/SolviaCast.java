/*
 * Sends native playback to a Cast receiver. The constructor binds the shared Cast context and the
 * route button, and registers itself for session events. load() sends the current stream to the
 * connected receiver, and the session callbacks report connection, end and failure back to the
 * playback activity. Loading needs a connected session and does nothing without one. destroy()
 * must be called to remove the listener added at construction.
 */
package com.belteto.iptv;

import android.net.Uri;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/** Destino Cast ligado al ciclo de vida de la reproducción nativa. */
final class SolviaCast implements SessionManagerListener<CastSession> {
  private final CastContext context;
  private final PlaybackActivity host;

  /**
   * Registration here means this instance receives session events until destroy() removes it, and
   * each new instance adds another listener.
   */
  SolviaCast(PlaybackActivity host, MediaRouteButton button) {
    this.host = host;
    context = CastContext.getSharedInstance(host);
    CastButtonFactory.setUpMediaRouteButton(host, button);
    context.getSessionManager().addSessionManagerListener(this, CastSession.class);
  }

  /**
   * Returns null when there is no session or it is not yet connected, so callers must handle null;
   * load() treats null as a no-op.
   */
  RemoteMediaClient client() {
    CastSession session = context.getSessionManager().getCurrentCastSession();
    return session != null && session.isConnected() ? session.getRemoteMediaClient() : null;
  }

  /**
   * Falls back to the generic label "TV" when no session or no device is attached.
   */
  String device() {
    CastSession session = context.getSessionManager().getCurrentCastSession();
    return session != null && session.getCastDevice() != null
        ? session.getCastDevice().getFriendlyName()
        : "TV";
  }

  void load(String url, String title, boolean live, long position) {
    RemoteMediaClient mediaClient = client();
    if (mediaClient == null) return;
    MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
    metadata.putString(MediaMetadata.KEY_TITLE, title);
    // Only the URL path is tested, so a query string does not hide the extension. For example,
    // .../channel.m3u8?token=1 still maps to HLS, and a missing or unmatched path defaults to MP4.
    String path = Uri.parse(url).getPath();
    String type =
        path != null && path.endsWith(".m3u8") ? "application/x-mpegURL"
            : path != null && path.endsWith(".ts") ? "video/mp2t"
                : path != null && path.endsWith(".mkv") ? "video/x-matroska" : "video/mp4";
    MediaInfo mediaInfo =
        new MediaInfo.Builder(url)
            .setContentType(type)
            .setStreamType(live ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
            .setMetadata(metadata)
            .build();
    // Live streams always start at 0 because there is no position to resume, while on-demand
    // content starts at the given position. Playback starts as soon as the media loads.
    mediaClient
        .load(
            new MediaLoadRequestData.Builder()
                .setMediaInfo(mediaInfo)
                .setAutoplay(true)
                .setCurrentTime(live ? 0 : position)
                .build())
        .setResultCallback(
            result -> {
              // Only a failed load is reported; after a success, the session callbacks drive the
              // activity state.
              if (!result.getStatus().isSuccess()) {
                host.castError(
                    "El receptor no pudo abrir este contenido. Comprueba formato, permisos y acceso"
                        + " de red del receptor.");
              }
            });
  }

  void destroy() {
    context.getSessionManager().removeSessionManagerListener(this, CastSession.class);
  }

  @Override
  public void onSessionStarted(CastSession session, String sessionId) {
    // Passes false for a fresh session, while onSessionResumed passes true, so the activity can
    // tell a reconnection apart.
    host.castConnected(false);
  }

  @Override
  public void onSessionResumed(CastSession session, boolean wasSuspended) {
    host.castConnected(true);
  }

  @Override
  public void onSessionEnded(CastSession session, int error) {
    host.castEnded();
  }

  @Override
  public void onSessionStartFailed(CastSession session, int error) {
    host.castError("No se pudo conectar con el receptor. Código " + error);
  }

  @Override
  public void onSessionResumeFailed(CastSession session, int error) {
    // A failed resume is handled like an ended session rather than shown as an error.
    host.castEnded();
  }

  @Override
  public void onSessionSuspended(CastSession session, int reason) {
    // Suspension is shown as an error but does not end the session, so it may still come back
    // through onSessionResumed.
    host.castError("Conexión Cast interrumpida. Usa el botón Cast para reconectar.");
  }

  @Override
  public void onSessionEnding(CastSession session) {}

  @Override
  public void onSessionResuming(CastSession session, String sessionId) {}

  @Override
  public void onSessionStarting(CastSession session) {}
}
