/*
 * Plays a live channel or an on-demand video full screen, with the whole interface built in code,
 * through ExoPlayer, LibVLC or an external app, and hands playback to a Cast receiver while a
 * session is connected. Intent extras describe each request. startEngine opens one engine under a
 * new generation number, so callbacks from an engine that has since been released are ignored. A
 * half-second ticker and the engine listeners watch position, rendered frames, buffering and
 * errors. Trouble goes to reconnect, switchAlternative or failed, which release the engine and
 * schedule startEngine again, until the attempts run out and terminalFailure is set. onStart
 * begins playback and the ticker; onStop saves progress and releases everything.
 */
package com.belteto.iptv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.app.PictureInPictureUiState;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

public class PlaybackActivity extends AppCompatActivity {
  /**
   * Takes the default decoder list for the MIME type and sorts it so software decoders come first.
   * Boolean.compare orders false before true, and Collections.sort is stable, so the default order
   * is kept within each group. startExo installs it only when the intent's decoder extra is
   * "software".
   */
  private static final MediaCodecSelector SOFTWARE_FIRST = (mimeType, requiresSecureDecoder, requiresTunnelingDecoder) -> {
    ArrayList<MediaCodecInfo> decoders = new ArrayList<>(MediaCodecSelector.DEFAULT.getDecoderInfos(
      mimeType,
      requiresSecureDecoder,
      requiresTunnelingDecoder
    ));
    Collections.sort(decoders, (left, right) -> Boolean.compare(left.hardwareAccelerated, right.hardwareAccelerated));
    return decoders;
  };

  /**
   * Weak reference to the started instance. onStart sets it, and onDestroy clears it only if it
   * still points at this activity, so the static field never keeps a destroyed activity reachable.
   */
  static WeakReference<PlaybackActivity> active = new WeakReference<>(null);
  /**
   * Copy of the intent for the item now playing. It is refreshed on create, on a new intent and on
   * a channel change, so it always describes the current request rather than the launch one.
   */
  static Intent lastRequest;
  /**
   * Process-wide counter that gives each channel-window request its own id. incrementAndGet starts
   * at 1, so 0 can serve as "no request pending" in queueRequestId.
   */
  private static final AtomicLong queueRequests = new AtomicLong();
  private final ChannelArtwork artwork = new ChannelArtwork();
/**
 * url is the address being played and can switch to alternativeUrl during recovery. originalUrl
 * keeps the requested address and is used for queue lookup, episode lookup and aspect keys.
 * queueIndex is -1 when the item has no known place in the channel queue.
 */
private String activeEngine="",url="",originalUrl="",alternativeUrl="",lastError=""; private int queueIndex=-1,aspect=AspectMode.AUTO; private AudioManager audioManager;
  private final Handler handler=new Handler(Looper.getMainLooper());
  /**
   * These are parallel arrays. startEngine and chooseEngine look up a label by the engine's
   * position in engines, so the two lists must keep the same order and length.
   */
  private final String[] engines={"auto","media3","vlc","vlc-software","external"}, names={"Automático","ExoPlayer","VLC · hardware","VLC · software","Aplicación externa"};
  /**
   * responseKind is volatile because the data source callback in startExo writes it, and
   * onPlayerError reads it on the main thread to classify failures. Media3 loads data on loader
   * threads.
   */
  private String engine="auto", forcedMime="", progressKey=""; private volatile String responseKind=""; private Toast zoomToast; private SolviaCast cast;
  /**
   * reconnectAttempts counts quick reconnects to the same option and is capped at 2 by reconnect.
   * consumedOkKey holds the key code of an OK press already used for play or pause, or -1 when
   * there is none.
   */
  private boolean started,playWhenReady=true,fallbackPending,externalLaunched,dragging,isLive,casting=false,fullscreen=false,zoomGesture=false,formatRetried=false; private int reconnectAttempts=0,consumedOkKey=-1;
  private FrameLayout surfaceContainer,root; private LinearLayout overlay,topRow,controls; private ScaleGestureDetector pinchZoom; private Boolean lastAutoPip; private PlayerView playerView; private VLCVideoLayout vlcView; private TextView title,time,epgText,status; private ProgressBar epgProgress; private Button episodeButton; private ImageView channelLogo;
  private ExoPlayer player; private MediaPlayer mediaPlayer; private LibVLC libVlc; private SeekBar seekBar; private ImageButton playButton;
  /**
   * position is the resume point in milliseconds. lastSaved is when progress was last stored.
   * bufferingSince is 0 whenever the engine is not buffering, and several checks rely on that
   * zero.
   */
  private long position=0,lastSaved=0,bufferingSince=0;
  private MediaRouteButton castButton;
  private Button engineButton, liveMoreButton;
  private LinearLayout episodeRow, liveIdentity, livePanel, programmeCard;
  private ImageButton rewindControl, forwardControl, fullscreenControl, moreButton, restartControl, previousEpisodeControl, nextEpisodeControl;
  private TextView remainingTime, programmeTimes, programmeEndTime;
  private View lastControl;
  private Dialog playerDialog;
  private Insets systemInsets = Insets.NONE;
  /**
   * generation goes up in both releaseEngines and startEngine. Every listener and delayed runnable
   * captures the value it started with and does nothing once it differs. openMenus counts open
   * player dialogs so the overlay is not auto-hidden beneath them.
   */
  private int pendingChannelDirection, openMenus = 0, generation = 0;
  private long queueRequestId;
  private float pinchScale = 1f;
  private final VodSeekRecovery vodSeekRecovery = new VodSeekRecovery();
  /**
   * Watchdog and UI refresher that reposts itself every 500 ms. It stops reposting once started is
   * false, so onStart must post it again. Each pass samples the position once, so the movement and
   * stall checks all see the same value.
   */
  private final Runnable ticker = new Runnable() {
    @Override public void run() {
      if (!started) return;
      long now = SystemClock.elapsedRealtime();
      long current = positionNow();
      queueMetrics(false);
      // A pending VOD seek is settled once playback runs steadily again.
      if (vodRecoverySeekPending && vodSeekRecovery.sample(now, current,
          !isLive && !casting && !fallbackPending && !terminalFailure && playWhenReady && !dragging
          && bufferingSince == 0 && isPlayingNow()
          && (player == null || player.getPlaybackState() == Player.STATE_READY))) {
        // The seek counts as settled only when the recovery helper reports steady playback at the
        // target. Clearing the flag lets buffering count toward the VOD rebuffer policy again,
        // because eligibleVodRebuffer excludes pending seeks.
        vodRecoverySeekPending = false;
        vodSeekRecovery.reset();
      }
      // Live frame watching only starts after the first ready state and the first video output,
      // and only for a selected video track with playback wanted. A paused or still-opening stream
      // is therefore never reported as frozen.
      boolean watchLive = isLive && !casting && !fallbackPending && !terminalFailure && playWhenReady && !dragging
        && readySince > 0 && videoOutputSeen && expectsVideo();
      // The frame count is passed only while watching, with -1 otherwise. A true result means
      // frames stopped while the stream claimed to be playing, and that goes to failed so the next
      // option is tried.
      if (liveDecodeStalls.samplePlayback(now, watchLive, bufferingSince > 0, isPlayingNow(),
          watchLive ? displayedVideoFrames() : -1)) {
        Log.w("NexoPlayback", "VIDEO_STALL engine=" + activeEngine);
        failed("La imagen se ha detenido. Prueba otra emisión si el problema continúa.");
      }
      // True for VOD and for live audio-only. For live video it requires active watching, no
      // buffering, playback running and the watchdog seeing new frames. Position alone can advance
      // while the picture is frozen, so a frozen picture does not count as stable.
      boolean liveOutputAdvancing = !(isLive && expectsVideo()
        && (!watchLive || bufferingSince != 0 || !isPlayingNow() || !liveDecodeStalls.outputAdvancing(now)));
      // Stall logic for position: while the position moves, stablePlaybackSince marks the start of
      // a steady run. After more than 10 s of steady motion, reconnectAttempts returns to 0, so a
      // later drop gets both quick reconnects again.
      if (!casting && !fallbackPending && !terminalFailure && playWhenReady && !dragging && readySince > 0) {
        if (current != watchedPosition) {
          lastMovement = now;
          if (liveOutputAdvancing) {
            if (stablePlaybackSince == 0) stablePlaybackSince = now;
            if (now - stablePlaybackSince > 10000) reconnectAttempts = 0;
          } else stablePlaybackSince = 0;
        } else {
          // Any pause in movement longer than 1.5 s breaks the steady run. After 30 s with no
          // movement, it reconnects for live, or for VOD with more than 5 s left. For example,
          // with a duration of 600000 and a position of 598000, 598000 + 5000 exceeds the
          // duration, so the stop is taken as the natural end.
          if (now - lastMovement > 1500) stablePlaybackSince = 0;
          if (now - lastMovement > 30000 && (isLive || durationNow() > 0 && current + 5000 < durationNow())) {
            lastMovement = now;
            reconnect("La reproducción no avanza. Recuperando la conexión.");
          }
        }
      } else {
        // While paused, dragging, casting or recovering, the clock keeps moving with the wall
        // time. This way the time spent paused never counts toward the 30-second no-movement limit
        // once playback resumes.
        lastMovement = now;
        stablePlaybackSince = 0;
      }
      watchedPosition = current;
      // Eight seconds after the ready state, if the engine reports a video track but no frame or
      // video output has appeared, the engine is treated as unable to render and failed moves on
      // to the next option.
      if (!casting && !fallbackPending && !terminalFailure && playWhenReady && readySince > 0 && !videoOutputSeen
          && SystemClock.elapsedRealtime() - readySince > 8000
          && (player != null && player.getCurrentTracks().containsType(C.TRACK_TYPE_VIDEO)
          || mediaPlayer != null && mediaPlayer.getVideoTracksCount() > 0))
        failed("El motor no está generando imagen.");
      long duration = durationNow(), playhead = positionNow();
      // The seek bar works in thousandths of the duration. For example, a playhead of 90000 in a
      // duration of 600000 gives 150. It stays disabled while the duration is unknown, and it is
      // left alone during a drag so the thumb follows the finger.
      seekBar.setEnabled(!isLive && duration > 0);
      seekBar.setVisibility(isLive ? View.GONE : View.VISIBLE);
      if (!dragging && duration > 0) seekBar.setProgress((int) (1000 * playhead / duration));
      time.setText(format(playhead));
      if (remainingTime != null) remainingTime.setText(format(Math.max(0, duration - playhead)));
      playButton.setImageResource(isPlayingNow() ? R.drawable.solvia_pause : R.drawable.solvia_play);
      playButton.setContentDescription(tr(isPlayingNow() ? "Pausar" : "Reproducir"));
      // Progress is written at most once every 2 s. saveProgress does nothing for live streams.
      if (SystemClock.elapsedRealtime() - lastSaved > 2000) { saveProgress(); lastSaved = SystemClock.elapsedRealtime(); }
      // While casting, the receiver's position is kept in position, so local playback can resume
      // from it when the session ends. An idle-with-error status from the receiver is shown to the
      // user.
      if (casting && cast.client() != null) {
        position = playhead;
        if (cast.client().getMediaStatus() != null && cast.client().getMediaStatus().getIdleReason() == MediaStatus.IDLE_REASON_ERROR)
          castError("Este contenido no es compatible con el receptor o no es accesible desde su red.");
      }
      updateAutoPip();
      handler.postDelayed(this, 500);
    }
  };
  /**
   * readySince is 0 until the first ready state of the current open, and many checks wait for it.
   * openingAt gives the startup time logged in ready. watchedPosition starts at -1 so the first
   * tick always counts as movement.
   */
  private long readySince,openingAt,lastStartupMs,lastMovement,watchedPosition=-1,stablePlaybackSince;
  /**
   * The focus listener is registered only for VLC in startVlc. Any loss of focus (a change of 0 or
   * less) pauses VLC and records playWhenReady as false, so recovery does not resume the sound. It
   * also stops the current buffering from counting as a rebuffer.
   */
  private boolean videoOutputSeen; private boolean vlcAudioFocus,rebufferEligible; private final AudioManager.OnAudioFocusChangeListener focusChange = change -> { if(change<=0) rebufferEligible=false; if (change <= 0 && mediaPlayer != null && mediaPlayer.isPlaying()) { mediaPlayer.pause(); playWhenReady = false; } };
  /**
   * format turns milliseconds into HH:MM:SS and clamps negative values to 0. For example, 3725000
   * ms is 3725 s, which gives 01:02:05.
   */
  private boolean terminalFailure; private String format(long ms){long total=Math.max(0,ms/1000);return String.format(Locale.ROOT,"%02d:%02d:%02d",total/3600,total/60%60,total%60);}

  /**
   * Every user-visible label passes through PlayerLanguage.text so the current player language
   * applies.
   */
  private String tr(String text) {
    return PlayerLanguage.text(this, text);
  }

  /**
   * The new id is stored before the request goes out. A reply to any earlier request then fails
   * the id check in acceptChannelWindow.
   */
  private void requestChannelWindow() {
    long id = queueRequestId = queueRequests.incrementAndGet();
    NativePlayerPlugin.requestChannelWindow(originalUrl, id);
  }

  // Accepts a window of the channel list only if it still matches the current request and contains the channel.
  void acceptChannelWindow(String requestUrl, long requestId, JSONArray channels, int total) {
    // Replies are dropped when the activity is stopped, when playing VOD, when the id is stale,
    // when the channel changed since the request, or when the reply is null.
    if (!started || !isLive || requestId != queueRequestId || !originalUrl.equals(requestUrl) || channels == null) return;
    // At most the first 101 entries are scanned for the current channel. The window is accepted
    // only if it contains the channel being played.
    for (int i = 0; i < Math.min(channels.length(), 101); i++) {
      JSONObject channel = channels.optJSONObject(i);
      if (channel != null && requestUrl.equals(channel.optString("url"))) {
        // PlaybackQueue.set stores the window and returns the channel's index in it. Resetting
        // queueRequestId to 0 makes any duplicate reply to the same request fail the id check.
        queueIndex = PlaybackQueue.set(channels, requestUrl, total);
        queueRequestId = 0;
        if (livePanel != null) updateChannelInfo();
        // A channel change that was waiting for this window is replayed only if the neighbour now
        // exists. Otherwise it is dropped, so a window without the neighbour cannot trigger
        // another request.
        int direction = pendingChannelDirection;
        pendingChannelDirection = 0;
        if (direction != 0 && QueueNavigation.nextIndex(queueIndex, PlaybackQueue.entries.size(), PlaybackQueue.total, direction) >= 0)
          changeChannel(direction);
        return;
      }
    }
  }

  /**
   * Builds a solid rounded rectangle, with the radius given in dp. It is the background used by
   * the buttons, cards and status pill.
   */
  private GradientDrawable panel(int color, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radius));
    return drawable;
  }

  /**
   * The focused state is added before the empty state set because StateListDrawable uses the first
   * matching entry. In the other order, the default drawable would match every state.
   */
  private void styleNext(Button button) {
    button.setTextColor(0xFFFFFFFF);
    button.setShadowLayer(0f, 0f, 0f, 0);
    GradientDrawable normal = panel(0xE616353E, 22);
    normal.setStroke(dp(1), 0xFF00A8F3);
    GradientDrawable focused = panel(0xFF00A8F3, 22);
    focused.setStroke(dp(2), 0xFFFFFFFF);
    StateListDrawable states = new StateListDrawable();
    states.addState(new int[]{android.R.attr.state_focused}, focused);
    states.addState(new int[0], normal);
    button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x60FFFFFF), states, null));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44));
    params.setMargins(dp(6), dp(4), dp(6), dp(4));
    button.setLayoutParams(params);
  }

  /**
   * Converts dp to pixels and rounds. For example, at a density of 2.75, dp(44) is 121.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Each click runs the action and then showControls, so pressing a button restarts the overlay's
   * 7-second hide timer.
   */
  private Button button(String label, Runnable action) {
    Button button = new Button(this);
    button.setText(tr(label));
    button.setTextColor(0xFFF4F4EF);
    button.setShadowLayer(dp(3), 0f, dp(1), 0xFF000000);
    button.setTextSize(12f);
    button.setAllCaps(false);
    button.setMinHeight(dp(44));
    button.setMinimumWidth(dp(44));
    button.setPadding(dp(12), 0, dp(12), 0);
    button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x30FFFFFF), null, null));
    button.setContentDescription(tr(label));
    button.setOnClickListener(view -> { action.run(); showControls(); });
    return button;
  }

  /**
   * Creates the round icon button used across the overlay. Like button(), it restarts the hide
   * timer after the action runs.
   */
  private ImageButton actionIcon(int icon, String label, Runnable action) {
    ImageButton button = new ImageButton(this);
    button.setImageResource(icon);
    button.setContentDescription(tr(label));
    button.setScaleType(ImageView.ScaleType.CENTER);
    button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x4000A8F3), panel(0x35101010, 100), null));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(56), dp(56));
    params.setMargins(dp(32), dp(10), dp(32), dp(10));
    button.setLayoutParams(params);
    button.setOnClickListener(view -> { action.run(); showControls(); });
    return button;
  }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        // Back first hides a visible overlay and only leaves the player on a press made while the
        // controls are hidden. The callback is re-enabled in finally, so the next back press again
        // hides the overlay first.
        if (overlay != null && overlay.getVisibility() == View.VISIBLE) { overlay.setVisibility(View.INVISIBLE); return; }
        // Step aside so the default back handling runs.
        setEnabled(false);
        try { PlaybackActivity.this.getOnBackPressedDispatcher().onBackPressed(); } finally { setEnabled(true); }
      }
    });
    // Keeps the screen on and draws edge to edge. The system bar and cutout insets are applied by
    // hand in arrangeStatus instead.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightNavigationBars(false);
    // url and originalUrl start out the same. Only recovery moves url to alternativeUrl.
    url = originalUrl = getIntent().getStringExtra("url");
    alternativeUrl = getIntent().getStringExtra("alternativeUrl");
    queueIndex = getIntent().getIntExtra("queueIndex", -1);
    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    String requestedEngine = getIntent().getStringExtra("engine");
    // An engine name not in engines, including a missing extra, falls back to auto.
    engine = Arrays.asList(engines).contains(requestedEngine) ? requestedEngine : "auto";
    isLive = getIntent().getBooleanExtra("isLive", false);
    // A saved state wins over the intent, so after recreation playback resumes at the saved
    // position, play state and engine, not at the launch position.
    if (state != null) {
      position = state.getLong("position", 0);
      playWhenReady = state.getBoolean("play", true);
      engine = state.getString("engine", engine);
    } else position = getIntent().getLongExtra("position", 0);
    progressKey = getIntent().getStringExtra("progressKey");
    lastRequest = new Intent(getIntent());
    root = new FrameLayout(this) {
      @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // Each new touch sequence starts as a possible tap. zoomGesture is set again only if the
        // scale detector begins a pinch.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) zoomGesture = false;
        if (pinchZoom != null) pinchZoom.onTouchEvent(event);
        // The pinch detector sees every event first. Once a zoom is running, or more than one
        // finger is down, the events are consumed so the views and the tap detector never react to
        // a pinch.
        if (!casting && (zoomGesture || event.getPointerCount() > 1)) {
          // Cancel the one-finger gesture as soon as a second finger joins.
          if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
          }
          return true;
        }
        return super.dispatchTouchEvent(event);
      }
    };
    root.setBackgroundColor(0xFF000000);
    // Both engine views sit in this container. applyAspect resizes it to the chosen viewport, and
    // clipping keeps a pinch-zoomed picture inside it.
    surfaceContainer = new FrameLayout(this);
    surfaceContainer.setClipChildren(true);
    root.addView(surfaceContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    playerView = new PlayerView(this);
    playerView.setUseController(false);
    // Keeps the last frame on screen while an engine is swapped or reconnected, instead of going
    // black.
    playerView.setKeepContentOnPlayerReset(true);
    surfaceContainer.addView(playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    vlcView = new VLCVideoLayout(this);
    surfaceContainer.addView(vlcView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    overlay = new LinearLayout(this);
    overlay.setOrientation(LinearLayout.VERTICAL);
    overlay.setPadding(dp(14), dp(8), dp(14), dp(8));
    overlay.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xBB000000, 0, 0xDD000000}));
    root.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    topRow = new LinearLayout(this);
    topRow.setGravity(Gravity.CENTER_VERTICAL);
    topRow.addView(actionIcon(R.drawable.solvia_back, "Volver", this::finish), new LinearLayout.LayoutParams(dp(44), dp(44)));
    channelLogo = new ImageView(this);
    channelLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    topRow.addView(channelLogo, new LinearLayout.LayoutParams(dp(38), dp(38)));
    title = new TextView(this);
    title.setText(getIntent().getStringExtra("title"));
    title.setTextColor(0xFFFFFFFF);
    title.setShadowLayer(dp(3), 0f, dp(1), 0xFF000000);
    title.setTextSize(15f);
    title.setMaxLines(2);
    title.setPadding(dp(12), 0, dp(8), 0);
    topRow.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    castButton = new MediaRouteButton(new ContextThemeWrapper(this, R.style.SolviaCastButton));
    castButton.setContentDescription("Transmitir con Google Cast");
    topRow.addView(castButton, new LinearLayout.LayoutParams(dp(44), dp(44)));
    moreButton = actionIcon(R.drawable.blue_tracks, "Más opciones", this::moreOptions);
    // Side margin of the rewind and forward icons in dp. It drops to 24 below 600 dp of screen
    // width so the transport row fits on phones.
    int sideMargin = 48;
    topRow.addView(moreButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
    overlay.addView(topRow);
    epgText = new TextView(this);
    epgText.setText(getIntent().getStringExtra("epg"));
    epgText.setTextSize(12f);
    epgText.setTextColor(0xFFE1E5E2);
    epgText.setShadowLayer(dp(3), 0f, dp(1), 0xFF000000);
    epgText.setPadding(dp(12), dp(12), dp(12), dp(8));
    epgText.setMaxLines(3);
    epgText.setVisibility(isLive ? View.VISIBLE : View.GONE);
    epgProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    epgProgress.setProgressTintList(ColorStateList.valueOf(0xFF00A8F3));
    epgProgress.setMax(1000);
    // Fills in the title, logo and guide text before the overlay is assembled. It does nothing for
    // VOD.
    updateChannelInfo();
    overlay.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1f));
    LinearLayout transport = new LinearLayout(this);
    transport.setGravity(Gravity.CENTER);
    // For live streams the rewind and forward icons step through channels instead of seeking 10 s.
    transport.addView(rewindControl = actionIcon(R.drawable.solvia_rewind, "Retroceder 10 segundos", () -> {
      if (isLive) { changeChannel(-1); return; }
      seekBy(-10000);
    }));
    playButton = actionIcon(R.drawable.solvia_pause, "Pausar", this::togglePlay);
    playButton.setBackground(new RippleDrawable(ColorStateList.valueOf(0x80FFFFFF), panel(0xFF00A8F3, 100), null));
    playButton.setImageTintList(ColorStateList.valueOf(0xFFFFFFFF));
    playButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    playButton.setPadding(dp(19), dp(19), dp(19), dp(19));
    // The play button rebuilds its background on each focus change to show a white ring, because
    // its solid background has no focused state.
    playButton.setOnFocusChangeListener((view, focused) -> {
      GradientDrawable background = panel(0xFF00A8F3, 100);
      if (focused) background.setStroke(dp(3), 0xFFFFFFFF);
      playButton.setBackground(new RippleDrawable(ColorStateList.valueOf(0x80FFFFFF), background, null));
    });
    transport.addView(playButton, new LinearLayout.LayoutParams(dp(72), dp(72)));
    transport.addView(forwardControl = actionIcon(R.drawable.solvia_forward, "Avanzar 10 segundos", () -> {
      if (isLive) { changeChannel(1); return; }
      seekBy(10000);
    }));
    if (getResources().getConfiguration().screenWidthDp < 600) sideMargin = 24;
    for (ImageButton button : new ImageButton[]{rewindControl, forwardControl}) {
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(56), dp(56));
      params.setMargins(dp(sideMargin), dp(12), dp(sideMargin), dp(12));
      button.setLayoutParams(params);
    }
    overlay.addView(transport);
    episodeRow = new LinearLayout(this);
    episodeRow.setGravity(Gravity.END);
    // Plain View spacers are added here to fill the initial layout. applyReferenceLayout later
    // removes every plain View child and adds its own tagged spacer.
    overlay.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1f));
    liveIdentity = new LinearLayout(this);
    liveIdentity.setGravity(Gravity.CENTER_VERTICAL);
    overlay.addView(liveIdentity);
    overlay.addView(epgText);
    overlay.addView(epgProgress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(2)));
    arrangeIdentity();
    overlay.addView(episodeRow);
    controls = new LinearLayout(this);
    controls.setOrientation(LinearLayout.VERTICAL);
    seekBar = new SeekBar(this);
    seekBar.setMax(1000);
    seekBar.setProgressTintList(ColorStateList.valueOf(0xFF00A8F3));
    seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(0x99D9EDFF));
    seekBar.setThumbTintList(ColorStateList.valueOf(0xFF00A8F3));
    controls.addView(seekBar);
    LinearLayout bottomRow = new LinearLayout(this);
    bottomRow.setGravity(Gravity.CENTER_VERTICAL);
    time = new TextView(this);
    time.setTextSize(12f);
    time.setTextColor(0xFFFFFFFF);
    bottomRow.addView(time, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    // The next-episode button shows only when the intent carries a nextEpisode entry. onNewIntent
    // updates this for each new item.
    episodeButton = button("Siguiente episodio", this::nextEpisode);
    styleNext(episodeButton);
    episodeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.nexo_next, 0);
    episodeButton.setCompoundDrawablePadding(dp(8));
    episodeButton.setVisibility(getIntent().hasExtra("nextEpisode") ? View.VISIBLE : View.GONE);
    episodeRow.addView(episodeButton);
    fullscreenControl = actionIcon(R.drawable.solvia_full, "Pantalla completa", this::toggleFullscreen);
    fullscreenControl.setContentDescription(tr("Pantalla completa"));
    bottomRow.addView(fullscreenControl);
    controls.addView(bottomRow);
    overlay.addView(controls);
    status = new TextView(this);
    status.setTextColor(0xFF00A8F3);
    status.setTextSize(13f);
    status.setGravity(Gravity.CENTER);
    status.setPadding(dp(20), dp(12), dp(20), dp(12));
    status.setBackground(panel(0xE60B2028, 8));
    FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    statusParams.setMargins(dp(20), 0, dp(20), dp(8));
    root.addView(status, statusParams);
    // The overlay's bottom padding reserves the status pill's height, so a change in that height
    // recomputes the padding.
    status.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      if (bottom - top != oldBottom - oldTop) arrangeStatus();
    });
    engineButton = new Button(this);
    // The bar reports 0 to 1000. Changes made by keys or taps, outside a drag, seek at once.
    // During a drag, seeking waits until release. For example, with a duration of 600000,
    // releasing at 250 seeks to 150000.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if (fromUser && !dragging) seekTo(durationNow() * progress / 1000);
      }
      @Override public void onStartTrackingTouch(SeekBar bar) {
        dragging = true;
        handler.removeCallbacks(hideControls);
      }
      @Override public void onStopTrackingTouch(SeekBar bar) {
        dragging = false;
        seekTo(durationNow() * bar.getProgress() / 1000);
        showControls();
      }
    });
    // The system bar and cutout insets are stored and consumed here, so no child applies them.
    // arrangeStatus turns them into overlay padding and status margins.
    ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
      systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
      arrangeStatus();
      return WindowInsetsCompat.CONSUMED;
    });
    setContentView(root);
    // Must run after setContentView and before configureRemoteControls. It creates the restart
    // control, the episode controls and liveMoreButton, which the focus wiring uses.
    applyReferenceLayout();
    configureRemoteControls();
    hidePlayerSystemBars();
    ViewCompat.requestApplyInsets(root);
    loadAspect();
    // Re-fits the video viewport only when the root's size actually changes, for example on
    // rotation.
    root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) return;
      applyAspect();
    });
    // A double tap seeks 10 s back on the left half and 10 s forward on the right half. A
    // confirmed single tap toggles the overlay. onDown returns true so the detector keeps getting
    // the rest of the gesture.
    GestureDetector taps = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
      @Override public boolean onDoubleTap(MotionEvent event) {
        seekBy(event.getX() < root.getWidth() / 2 ? -10000 : 10000);
        showControls();
        return true;
      }
      @Override public boolean onSingleTapConfirmed(MotionEvent event) {
        if (overlay.getVisibility() == View.VISIBLE) overlay.setVisibility(View.INVISIBLE);
        else showControls();
        return true;
      }
      @Override public boolean onDown(MotionEvent event) {
        return true;
      }
    });
    // Pinch zoom is disabled while casting. setPinchScale clamps each step. When the pinch ends, a
    // toast shows the rounded scale, for example 1.25 as "125 %".
    pinchZoom = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (casting) return false;
        zoomGesture = true;
        handler.removeCallbacks(hideControls);
        return true;
      }
      @Override public boolean onScale(ScaleGestureDetector detector) {
        setPinchScale(pinchScale * detector.getScaleFactor());
        return true;
      }
      @Override public void onScaleEnd(ScaleGestureDetector detector) {
        if (zoomToast != null) zoomToast.cancel();
        zoomToast = Toast.makeText(PlaybackActivity.this, "Imagen · " + Math.round(pinchScale * 100f) + " %", Toast.LENGTH_SHORT);
        zoomToast.show();
        showControls();
      }
    });
    // Quick scale is turned off so a double tap followed by a drag cannot zoom, and a double tap
    // stays a seek.
    pinchZoom.setQuickScaleEnabled(false);
    // While a zoom is running, touches are consumed before the tap detector sees them.
    View.OnTouchListener touch = (view, event) -> zoomGesture || taps.onTouchEvent(event);
    root.setOnTouchListener(touch);
    playerView.setOnTouchListener(touch);
    vlcView.setOnTouchListener(touch);
    // Setting up Cast can throw, or fail to link when the Cast libraries are unavailable. In
    // either case the Cast button is hidden. The showCast extra opens the route picker 700 ms
    // after start.
    try {
      cast = new SolviaCast(this, castButton);
      if (getIntent().getBooleanExtra("showCast", false)) handler.postDelayed(() -> castButton.performClick(), 700);
    } catch (Exception | LinkageError e) {
      castButton.setVisibility(View.GONE);
      Log.w("SolviaCast", "Cast unavailable: " + e.getClass().getSimpleName());
    }
  }

  /**
   * Detaching lets a view be reparented, because a view that still has a parent cannot be added to
   * another one.
   */
  private void detach(View view) {
    if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
  }

  private TextView playerLabel(int size) {
    TextView label = new TextView(this);
    label.setTextColor(0xFFFFFFFF);
    label.setTextSize(size);
    return label;
  }

  /**
   * Rebuilds the initial layout into the one used at run time. It moves the play button, time and
   * fullscreen control, adds the restart and episode controls to the top row, and wraps the live
   * identity, guide text and progress in a programme card.
   */
  private void applyReferenceLayout() {
    // Drops the whole transport row, which is the play button's parent, and the episode row. The
    // play button itself is re-added to the bottom row below.
    detach((LinearLayout) playButton.getParent());
    detach(episodeRow);
    // The back button is found by its translated content description. The loop runs backwards so
    // removing a child does not shift the indexes still to visit.
    for (int i = topRow.getChildCount() - 1; i >= 0; i--) {
      CharSequence description = topRow.getChildAt(i).getContentDescription();
      if (tr("Volver").contentEquals(description == null ? "" : description)) topRow.removeViewAt(i);
    }
    detach(playButton);
    detach(time);
    detach(fullscreenControl);
    topRow.addView(fullscreenControl, new LinearLayout.LayoutParams(dp(40), dp(40)));
    // Child 1 of controls is the bottom row, because the seek bar was added first as child 0.
    LinearLayout bottomRow = (LinearLayout) controls.getChildAt(1);
    bottomRow.removeAllViews();
    bottomRow.setGravity(Gravity.CENTER);
    time.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    time.setTextSize(15f);
    time.setPadding(0, 0, dp(24), 0);
    bottomRow.addView(time, new LinearLayout.LayoutParams(0, dp(56), 1f));
    playButton.setPadding(dp(16), dp(16), dp(16), dp(16));
    bottomRow.addView(playButton, new LinearLayout.LayoutParams(dp(58), dp(58)));
    remainingTime = playerLabel(15);
    remainingTime.setPadding(dp(24), 0, 0, 0);
    remainingTime.setContentDescription("Tiempo restante");
    bottomRow.addView(remainingTime, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    controls.setPadding(dp(24), 0, dp(24), dp(8));
    seekBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(28)));
    // The restart and previous-episode controls reuse the next icon mirrored with scaleX -1.
    restartControl = actionIcon(R.drawable.nexo_next, "Volver al principio", () -> seekTo(0));
    restartControl.setScaleX(-1f);
    topRow.addView(restartControl, new LinearLayout.LayoutParams(dp(40), dp(40)));
    previousEpisodeControl = actionIcon(R.drawable.nexo_next, "Episodio anterior", () -> adjacentEpisode(-1));
    previousEpisodeControl.setScaleX(-1f);
    topRow.addView(previousEpisodeControl, new LinearLayout.LayoutParams(dp(40), dp(40)));
    nextEpisodeControl = actionIcon(R.drawable.nexo_next, "Siguiente episodio", this::nextEpisode);
    topRow.addView(nextEpisodeControl, new LinearLayout.LayoutParams(dp(40), dp(40)));
    detach(liveIdentity);
    detach(epgText);
    detach(epgProgress);
    livePanel = new LinearLayout(this);
    livePanel.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    livePanel.setPadding(dp(16), dp(8), dp(16), dp(12));
    programmeCard = new LinearLayout(this);
    programmeCard.setOrientation(LinearLayout.VERTICAL);
    programmeCard.setPadding(dp(18), dp(12), dp(18), dp(12));
    programmeCard.setBackground(panel(0xCC080E19, 4));
    programmeCard.addView(liveIdentity);
    epgText.setTextSize(20f);
    epgText.setPadding(0, dp(8), 0, dp(12));
    programmeCard.addView(epgText);
    programmeCard.addView(epgProgress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));
    programmeTimes = playerLabel(12);
    programmeTimes.setPadding(0, dp(6), 0, dp(6));
    programmeEndTime = playerLabel(12);
    programmeEndTime.setGravity(Gravity.END);
    LinearLayout timesRow = new LinearLayout(this);
    timesRow.addView(programmeTimes, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    timesRow.addView(programmeEndTime, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    programmeCard.addView(timesRow);
    // The live options button starts hidden. sizeLiveCard and the focus wiring still handle it.
    liveMoreButton = button("Opciones", this::moreOptions);
    liveMoreButton.setMinHeight(0);
    liveMoreButton.setMinimumHeight(0);
    liveMoreButton.setPadding(dp(16), 0, dp(16), 0);
    LinearLayout.LayoutParams optionsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(34));
    optionsParams.gravity = Gravity.START;
    optionsParams.topMargin = dp(4);
    programmeCard.addView(liveMoreButton, optionsParams);
    liveMoreButton.setVisibility(View.GONE);
    LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    cardParams.setMargins(0, 0, 0, dp(4));
    livePanel.addView(programmeCard, cardParams);
    // The card's width depends on the panel's width, so it is resized whenever the panel's size
    // changes.
    livePanel.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) return;
      sizeLiveCard();
    });
    // Drop the plain spacer views of the initial layout.
    for (int i = overlay.getChildCount() - 1; i >= 0; i--) {
      // Matches only exact View instances, so the plain spacers are removed while layouts and
      // widgets stay.
      if (overlay.getChildAt(i).getClass() == View.class) overlay.removeViewAt(i);
    }
    View spacer = new View(this);
    spacer.setTag("vod-picture-spacer");
    // Index 1 holds the tagged spacer used for VOD, right after the top row. Index 2 holds the
    // live panel. updateReferenceMode shows one or the other, so both are needed for the other
    // rows to sit at the bottom.
    overlay.addView(spacer, 1, new LinearLayout.LayoutParams(1, 0, 1f));
    overlay.addView(livePanel, 2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    // In this layout the fullscreen and Cast buttons are hidden. Both stay reachable from the
    // options menu.
    fullscreenControl.setVisibility(View.GONE);
    castButton.setVisibility(View.GONE);
    // The four top-row buttons get a 34 dp outlined round style so they match.
    for (ImageButton button : new ImageButton[]{moreButton, restartControl, previousEpisodeControl, nextEpisodeControl}) {
      GradientDrawable outline = panel(0x22000000, 100);
      outline.setStroke(dp(1), 0xFFEEEEEE);
      button.setBackground(outline);
      button.setImageTintList(ColorStateList.valueOf(0xFFFFFFFF));
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
      params.width = dp(34);
      params.height = dp(34);
      params.setMargins(dp(5), 0, dp(5), 0);
      button.setLayoutParams(params);
    }
    updateReferenceMode();
    updateChannelInfo();
  }

  /**
   * Finds the index of originalUrl in the episode list with a linear scan. It returns -1 when
   * there is no list or no match.
   */
  private int episodeIndex() {
    if (NativePlayerPlugin.episodes == null) return -1;
    for (int i = 0; i < NativePlayerPlugin.episodes.length(); i++) {
      JSONObject episode = NativePlayerPlugin.episodes.optJSONObject(i);
      if (episode != null && originalUrl.equals(episode.optString("url"))) return i;
    }
    return -1;
  }

  /**
   * Moves by offset within the episode list. The new intent copies the current one with the new
   * URL, title and progress key and starts at 0. nextEpisode is rebuilt from the entry after the
   * target. For example, in 5 episodes with the current one at 2, an offset of -1 targets 1, and
   * the following entry is episode 2.
   */
  private void adjacentEpisode(int offset) {
    int target = episodeIndex() + offset;
    if (target < 0 || target >= NativePlayerPlugin.episodes.length()) return;
    try {
      JSONObject episode = NativePlayerPlugin.episodes.getJSONObject(target);
      // An entry whose URL fails the queue check is skipped before progress is saved or anything
      // changes.
      if (!PlaybackQueue.valid(episode.optString("url"))) return;
      saveProgress();
      Intent intent = new Intent(getIntent()).putExtra("url", episode.optString("url"))
        .putExtra("title", episode.optString("title"))
        .putExtra("progressKey", episode.optString("progressKey")).putExtra("position", 0L);
      intent.removeExtra("nextEpisode");
      int next = target + 1;
      if (next < NativePlayerPlugin.episodes.length())
        intent.putExtra("nextEpisode", NativePlayerPlugin.episodes.getJSONObject(next).toString());
      onNewIntent(intent);
    } catch (JSONException e) {
      Toast.makeText(this, "Episodio no disponible", Toast.LENGTH_SHORT).show();
    }
  }

  private void updateReferenceMode() {
    if (livePanel == null) return;
    // A VOD item counts as a series when it has a next-episode extra or appears in the episode
    // list. Restart is offered only for stand-alone VOD.
    boolean series = !isLive && (getIntent().hasExtra("nextEpisode") || episodeIndex() >= 0);
    livePanel.setVisibility(isLive ? View.VISIBLE : View.GONE);
    overlay.findViewWithTag("vod-picture-spacer").setVisibility(isLive ? View.GONE : View.VISIBLE);
    controls.setVisibility(isLive ? View.GONE : View.VISIBLE);
    title.setTextSize(!isLive && getResources().getConfiguration().screenWidthDp >= 600 ? 24f : 18f);
    restartControl.setVisibility(!isLive && !series ? View.VISIBLE : View.GONE);
    previousEpisodeControl.setVisibility(series ? View.VISIBLE : View.GONE);
    // Previous is disabled and dimmed at the first episode. Next is disabled and dimmed when no
    // nextEpisode extra exists.
    previousEpisodeControl.setEnabled(episodeIndex() > 0);
    previousEpisodeControl.setAlpha(episodeIndex() > 0 ? 1f : 0.35f);
    nextEpisodeControl.setVisibility(series ? View.VISIBLE : View.GONE);
    nextEpisodeControl.setEnabled(getIntent().hasExtra("nextEpisode"));
    nextEpisodeControl.setAlpha(getIntent().hasExtra("nextEpisode") ? 1f : 0.35f);
    sizeLiveCard();
  }

  /**
   * Shows guide progress in thousandths of the programme. For example, from 20:00 to 21:00 at
   * 20:15 it gives 250. Times outside the slot clamp to 0 or 1000. Without valid times, the live
   * label replaces the clock.
   */
  private void showProgrammeTime(long start, long end) {
    if (programmeTimes == null) return;
    boolean timed = isLive && start > 0 && end > start;
    epgProgress.setVisibility(timed ? View.VISIBLE : View.GONE);
    if (timed) {
      epgProgress.setProgress((int) Math.max(0L, Math.min(1000L, (System.currentTimeMillis() - start) * 1000L / (end - start))));
      DateFormat clock = new SimpleDateFormat("HH:mm", Locale.getDefault());
      programmeTimes.setText(clock.format(new Date(start)));
      programmeEndTime.setText(clock.format(new Date(end)));
    } else {
      programmeTimes.setText("● EN DIRECTO");
      programmeEndTime.setText("");
    }
  }

  /**
   * Sizes the live card for the screen. Only a television at least 600 by 400 dp gets the large
   * version. The compact version hides the times row and uses smaller text, logo and options
   * button.
   */
  private void sizeLiveCard() {
    if (programmeCard == null) return;
    Configuration config = getResources().getConfiguration();
    boolean television = (config.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    // Everything except a large television screen gets the compact card.
    boolean compact = !(television && config.screenWidthDp >= 600 && config.screenHeightDp >= 400);
    programmeCard.setPadding(dp(compact ? 10 : 18), dp(6), dp(compact ? 10 : 18), dp(6));
    epgText.setTextSize(compact ? 12f : 18f);
    epgText.setMaxLines(1);
    epgText.setEllipsize(TextUtils.TruncateAt.END);
    epgText.setPadding(0, dp(3), 0, dp(5));
    if (isLive) {
      title.setTextSize(compact ? 13f : 18f);
      title.setMaxLines(1);
      title.setEllipsize(TextUtils.TruncateAt.END);
    }
    programmeTimes.setTextSize(compact ? 11f : 12f);
    programmeEndTime.setTextSize(compact ? 11f : 12f);
    if (programmeTimes.getParent() instanceof View)
      ((View) programmeTimes.getParent()).setVisibility(compact ? View.GONE : View.VISIBLE);
    programmeTimes.setPadding(0, dp(compact ? 3 : 6), 0, dp(compact ? 2 : 6));
    programmeEndTime.setPadding(0, dp(compact ? 3 : 6), 0, dp(compact ? 2 : 6));
    if (liveMoreButton != null && liveMoreButton.getLayoutParams() instanceof LinearLayout.LayoutParams) {
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) liveMoreButton.getLayoutParams();
      int height = dp(compact ? 28 : 34);
      // The params are written only when the height differs, so repeated calls from layout
      // listeners do not request a new layout each time.
      if (params.height != height) {
        params.height = height;
        params.topMargin = dp(compact ? 2 : 4);
        liveMoreButton.setLayoutParams(params);
      }
      liveMoreButton.setTextSize(compact ? 11f : 12f);
      liveMoreButton.setPadding(dp(compact ? 12 : 16), 0, dp(compact ? 12 : 16), 0);
    }
    if (channelLogo.getParent() == liveIdentity) {
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) channelLogo.getLayoutParams();
      params.width = dp(compact ? 28 : 36);
      params.height = dp(compact ? 28 : 36);
      channelLogo.setLayoutParams(params);
    }
    // Before the first layout the width is 0 and the card keeps its current width. The panel's
    // layout listener calls this again once a real width exists. The cap is 680 dp on a television
    // and 360 dp elsewhere.
    int available = livePanel.getWidth() - livePanel.getPaddingLeft() - livePanel.getPaddingRight();
    if (available > 0) {
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) programmeCard.getLayoutParams();
      int width = Math.min(available, dp(television ? 680 : 360));
      if (params.width != width) {
        params.width = width;
        programmeCard.setLayoutParams(params);
      }
    }
  }

  /**
   * Called on every ready or playing event. If buffering was running, its duration goes to both
   * rebuffer policies, using the eligibility captured when buffering began, and that eligibility
   * is then cleared. A VOD verdict rebuilds the engine with a larger buffer. A live verdict tries
   * the alternative URL or fails. Both return early so the rest of ready does not run.
   */
  private void ready(){boolean firstReady=readySince==0;if(bufferingNotice!=null){handler.removeCallbacks(bufferingNotice);bufferingNotice=null;}if(bufferingSince>0){long now=SystemClock.elapsedRealtime();long bufferDuration=now-bufferingSince;Log.i("NexoPlayback","BUFFERING_END duration_ms="+bufferDuration);bufferingSince=0;boolean vodRebuffer=vodStableBufferPolicy.record(now,bufferDuration,rebufferEligible&&eligibleVodRebuffer(),getIntent().getStringExtra("bufferMode"));boolean liveRebuffer=liveRebufferPolicy.record(now,bufferDuration,rebufferEligible&&eligibleLiveRebuffer());rebufferEligible=false;if(vodRebuffer){adaptVodBuffer();return;}if(liveRebuffer){Log.w("NexoPlayback","REPEATED_REBUFFER engine="+activeEngine );if(!switchAlternative()) failed("La emisión se interrumpe repetidamente. Prueba otra emisión si el problema continúa.");return;}}
    // Records the startup time only on the first ready state of this open. It also cancels the
    // timeout and any pending seek recovery, and hides the status. The controls appear only on the
    // first ready state, so a later recovery from buffering does not pop them up.
    vodRecoverySeekPending=false;vodSeekRecovery.reset();updateAutoPip(); if(timeout!=null){handler.removeCallbacks(timeout);timeout=null;} if(readySince==0){readySince=SystemClock.elapsedRealtime();lastStartupMs=readySince-openingAt;Log.i("NexoPlayback","READY engine="+activeEngine+" startup_ms="+lastStartupMs);} status.setVisibility(View.GONE);arrangeStatus();if(firstReady) showControls(); }
  private Runnable bufferingNotice,timeout;
  private final LiveRebufferPolicy liveRebufferPolicy=new LiveRebufferPolicy();
  private final VodRebufferPolicy vodStableBufferPolicy=new VodRebufferPolicy();
  private boolean vodRecoverySeekPending;
  private final LiveVideoWatchdog liveDecodeStalls=new LiveVideoWatchdog();

  /**
   * Counts only buffering that starts during steady VOD viewing. Seeks, drags, paused playback,
   * recovery and the start-up before the first frame are all excluded, so they never push the
   * buffer mode up.
   */
  private boolean eligibleVodRebuffer(){return !isLive&&videoOutputSeen&&!vodRecoverySeekPending&&!dragging&&readySince>0&&playWhenReady&&!casting&&!fallbackPending&&!terminalFailure&&(player==null||player.getPlayWhenReady());}
  /**
   * rememberPosition copies the engine's own play state, which for VLC is false while buffering.
   * The requested state is therefore saved and restored around it. The next start reads the raised
   * buffer mode through playbackBufferPolicy.
   */
  private void adaptVodBuffer(){boolean resume=playWhenReady;rememberPosition();playWhenReady=resume;releaseEngines();Log.i("NexoPlayback","VOD_STABLE_BUFFER engine="+activeEngine+" mode="+vodStableBufferPolicy.mode());scheduleRecovery("Preparando una reserva mayor para evitar cortes…",350);}
  /**
   * Live rebuffers count only after the first ready state while playback is wanted and no recovery
   * is running.
   */
  private boolean eligibleLiveRebuffer(){return isLive&&readySince>0&&playWhenReady&&!casting&&!fallbackPending&&!terminalFailure&&(player==null||player.getPlayWhenReady());}
  /**
   * The first buffering event records the start time and whether it counts as a rebuffer. The
   * status text appears only after 900 ms, and only if the same engine is still buffering, so
   * short stalls stay silent. A timeout is armed if none is running.
   */
  private void buffering(int id){if(bufferingSince==0){rebufferEligible=eligibleLiveRebuffer()||eligibleVodRebuffer();bufferingSince=SystemClock.elapsedRealtime();Log.i("NexoPlayback","BUFFERING engine="+activeEngine+" live="+isLive+" buffered_ms="+(player==null?-1:player.getTotalBufferedDuration()));}if(bufferingNotice==null){bufferingNotice=() -> { bufferingNotice=null; if(id==generation&&bufferingSince>0) showStatus(isLive?"Cargando emisión…":"Cargando vídeo…"); };handler.postDelayed(bufferingNotice,900);}if(timeout==null) armTimeout(id);}

  /**
   * Fires after 25 s for live and 45 s for VOD without a ready state. If frames were seen before,
   * a reconnect is tried. If none were ever seen, failed moves on to the next option.
   */
  private void armTimeout(int id) { if (timeout != null) handler.removeCallbacks(timeout); timeout = () -> { timeout = null; if (id != generation || !started) return; if (videoOutputSeen) reconnect("La emisión tarda demasiado en responder."); else failed("La emisión tarda demasiado en responder."); }; handler.postDelayed(timeout, isLive ? 25_000 : 45_000); }
  private final LiveDisconnectPolicy liveDisconnects=new LiveDisconnectPolicy();
  /**
   * The check order matters. First, repeated drops of a stable live stream go straight to the
   * alternative URL or failure. Then the limit of 2 quick reconnects is enforced. Otherwise it
   * rebuilds after a linear back-off of 1 s, then 2 s.
   */
  private void reconnect(String message) {
    long now=SystemClock.elapsedRealtime();
    if(!started||fallbackPending||terminalFailure) return;
    boolean stableLive=isLive&&playWhenReady&&!casting&&videoOutputSeen&&(player==null||player.getPlayWhenReady());
    // The extension of the URL path is used only to label the log line as m3u8, ts or other.
    if(liveDisconnects.record(now,stableLive)){String path=Uri.parse(url).getPath();Log.w("NexoPlayback","REPEATED_DISCONNECT engine="+activeEngine+" format="+(path!=null&&path.toLowerCase(Locale.ROOT).endsWith(".m3u8")?"m3u8":path!=null&&path.toLowerCase(Locale.ROOT).endsWith(".ts")?"ts":"other"));if(!switchAlternative()) failed("La emisión se corta repetidamente. Se probará otra opción disponible.");return;}
    if (reconnectAttempts >= 2) { failed(message); return; }
    // fallbackPending blocks failed and any further reconnects until the delayed start runs. The
    // start is skipped if another restart or a stop has changed the generation in the meantime.
    boolean resume=playWhenReady;rememberPosition();playWhenReady=resume;releaseEngines();fallbackPending=true;final int id=generation; reconnectAttempts++; int delayMs=reconnectAttempts * 1000; showStatus(message + "\nReconectando… (" + reconnectAttempts + "/2)"); Log.i("NexoPlayback","RECONNECT attempt="+reconnectAttempts); handler.postDelayed(() -> { if (started && fallbackPending && id == generation) startEngine(); }, delayMs); }
  /**
   * Starts the engine for the current attempt. An active Cast session plays on the receiver
   * instead. All per-open state is reset, effectiveEngine picks the engine for the attempt number,
   * and the external engine only opens a chooser. A failure to build the engine, including a
   * missing native library, goes to failed and on to the next option.
   */
  private int attempt; private void startEngine(){ if(!started||terminalFailure)return;if(cast!=null&&cast.client()!=null){castConnected(false);return;}releaseEngines();openingAt=SystemClock.elapsedRealtime();readySince=0;lastMovement=SystemClock.elapsedRealtime();watchedPosition=-1;stablePlaybackSince=0;videoOutputSeen=false;responseKind="";fallbackPending=false;externalLaunched=false;activeEngine=effectiveEngine();engineButton.setText(tr("Motor: ")+tr(names[Arrays.asList(engines).indexOf(activeEngine)]));playerView.setVisibility(activeEngine.equals("media3")?View.VISIBLE:View.GONE);vlcView.setVisibility(activeEngine.startsWith("vlc")?View.VISIBLE:View.GONE);controls.setVisibility(isLive?View.GONE:View.VISIBLE);showStatus("Abriendo emisión · "+names[Arrays.asList(engines).indexOf(activeEngine)]); if(activeEngine.equals("external")){openExternal();return;}final int id=++generation;try{armTimeout(id);if(activeEngine.equals("media3"))startExo(id);else startVlc(id);}catch(Exception|LinkageError e){failed("No se pudo iniciar este motor ("+e.getClass().getSimpleName()+")."); } }
  private boolean wantsSoftwareDecoder(){return "software".equals(getIntent().getStringExtra("decoder"));}
  /**
   * Builds ExoPlayer for this generation. Order of error handling: PCM audio recovery; HTTP 401 or
   * 403 stops; 404 or 410 tries the alternative, then stops; a page returned instead of media
   * stops; a parse error with a detected type retries once with that MIME type; empty responses,
   * network errors, a fall behind the live window and temporary HTTP codes reconnect; anything
   * else fails.
   */
  private void startExo(int id){ final class PcmAudio extends DefaultRenderersFactory{PcmAudio(Context context){super(context);setEnableDecoderFallback(true);} @Override protected AudioSink buildAudioSink(Context context,boolean enableFloatOutput,boolean enableAudioTrackPlaybackParams){AudioSink sink=super.buildAudioSink(context,enableFloatOutput,enableAudioTrackPlaybackParams);return sink!=null&&pcmAudioRecovery.isEnabled()?new PcmOnlyAudioSink(sink):sink;}} PcmAudio renderers=new PcmAudio(this); if(wantsSoftwareDecoder()) renderers.setMediaCodecSelector(SOFTWARE_FIRST); DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory() .setUserAgent("VLC/3.0.21 LibVLC/3.0.21") .setConnectTimeoutMs(8000).setReadTimeoutMs(isLive ? 8000 : 15000) .setAllowCrossProtocolRedirects(true); PlaybackBufferPolicy buffer=playbackBufferPolicy();Log.i("NexoPlayback","buffer "+(isLive?"live":"vod")+" targetMB="+(buffer.targetBytes/PlaybackBufferPolicy.MB)+" maxS="+(buffer.maxMs/1000)+" mode="+PlaybackBufferPolicy.validMode(getIntent().getStringExtra("bufferMode"))+" decoder="+(wantsSoftwareDecoder()?"software":"hardware")+" heapMB="+(Runtime.getRuntime().maxMemory()/PlaybackBufferPolicy.MB)); DataSource.Factory data = () -> new InspectingDataSource(http.createDataSource(), url, kind -> { if (id == generation) responseKind = kind; }); DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(buffer.minMs, buffer.maxMs, buffer.startMs, buffer.resumeMs).setTargetBufferBytes(buffer.targetBytes).setPrioritizeTimeOverSizeThresholds(false).build(); player = new ExoPlayer.Builder(this, renderers).setSeekBackIncrementMs(10000).setSeekForwardIncrementMs(10000).setLoadControl(loadControl).setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(data).setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(3))).build(); player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true); player.setHandleAudioBecomingNoisy(true); playerView.setPlayer(player); player.addListener(new Player.Listener(){@Override public void onPlaybackStateChanged(int state){ if(id!=generation)return; if(state==Player.STATE_READY)ready(); else if(state==Player.STATE_BUFFERING)buffering(id); else if(state==Player.STATE_ENDED){ if(isLive) reconnect("La señal en directo se ha interrumpido."); else if(durationNow()>0&&positionNow()+5000<durationNow()) reconnect("La película se ha interrumpido antes de terminar."); else if(!videoOutputSeen&&positionNow()<500) reconnect("El proveedor ha cerrado la emisión sin enviar vídeo."); else { saveProgress(); showStatus("Reproducción finalizada"); showControls(); } } } @Override public void onPlayWhenReadyChanged(boolean playing,int reason){if(id==generation&&!playing)rebufferEligible=false;}@Override public void onRenderedFirstFrame(){ if(id==generation){videoOutputSeen=true;Log.i("NexoPlayback","FIRST_FRAME engine=media3");} } @Override public void onPlayerError(PlaybackException error){ if(id != generation)return; lastError = error.getErrorCodeName(); if(retryPcmAudio(error))return; int code=httpCode(error); if(code==401||code==403){stopWithReason("El proveedor ha rechazado el acceso (HTTP "+code+"). Revisa tu cuenta o el límite de conexiones.");return;} if(code==404||code==410){ if(!switchAlternative())stopWithReason("La emisión ya no está disponible en el proveedor (HTTP "+code+")."); return; } if(responseKind.equals("invalid-response")){stopWithReason("El proveedor ha devuelto una página o un error en lugar de vídeo. Revisa el acceso o prueba otra emisión.");return;} if(error.errorCode>=PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED&&error.errorCode<=PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED&&!responseKind.isEmpty()&&!responseKind.equals("empty-response")&&!formatRetried){formatRetried=true;forcedMime=responseKind;retryDetectedFormat();return;} if(responseKind.equals("empty-response")||error.errorCode==PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED||error.errorCode==PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT||error.errorCode==PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW||temporaryHttpFailure(error)) reconnect(responseKind.equals("empty-response")?"El proveedor ha enviado una respuesta vacía.":"La conexión con la emisión se ha interrumpido."); else failed("No se pudo interpretar o decodificar la emisión ("+error.errorCode+")."); } }); player.setMediaItem(new MediaItem.Builder().setUri(url).setMimeType(forcedMime.isEmpty()?null:forcedMime).setMediaMetadata(new MediaMetadata.Builder().setTitle(getIntent().getStringExtra("title")).build()).build()); if(!isLive&&position>0) player.seekTo(position); player.prepare(); player.setPlayWhenReady(playWhenReady); }
  private final PcmAudioRecovery pcmAudioRecovery=new PcmAudioRecovery();
  /**
   * If the recovery helper accepts the error, the engine is rebuilt after 200 ms with the PCM-only
   * audio sink that PcmAudio installs. The requested play state is kept across rememberPosition.
   */
  private boolean retryPcmAudio(Throwable error){if(!started||fallbackPending||terminalFailure||!pcmAudioRecovery.tryRecover(isLive,error))return false;boolean resume=playWhenReady;rememberPosition();playWhenReady=resume;releaseEngines();Log.i("NexoPlayback","PCM_AUDIO_RECOVERY engine=media3");scheduleRecovery("Adaptando la salida de audio…",200);return true;}
  
  /**
   * Walks the cause chain and returns the first HTTP response code found, or 0 when no
   * invalid-response error is in it.
   */
  private int httpCode(Throwable error){
    while(error!=null){
      if(error instanceof HttpDataSource.InvalidResponseCodeException)
        return ((HttpDataSource.InvalidResponseCodeException)error).responseCode;
      error=error.getCause();
    }
    return 0;
  }

  /**
   * Ends playback with no further automatic attempts. terminalFailure keeps reconnect, failed and
   * startEngine from doing anything until resetRecovery runs from a retry, an engine choice or a
   * new item.
   */
  private void stopWithReason(String message){
    rememberPosition();
    releaseEngines();
    terminalFailure=true;
    fallbackPending=false;
    updateAutoPip();
    showStatus(message);
    showControls();
  }

  /**
   * Returns false when there is no alternative or it is already playing. Setting attempt to 3 puts
   * the failed ladder at its alternative stage, so later failures continue from there and do not
   * switch again.
   */
  private boolean switchAlternative(){
    if(alternativeUrl==null||alternativeUrl.isEmpty()||url.equals(alternativeUrl))return false;
    boolean resume=playWhenReady;
    rememberPosition();
    playWhenReady=resume;
    releaseEngines();
    url=alternativeUrl;
    attempt=3;
    reconnectAttempts=0;
    forcedMime="";
    formatRetried=false;
    scheduleRecovery("Probando el formato alternativo de la emisión…",350);
    return true;
  }

  /**
   * Marks a recovery as pending and restarts the engine after the delay, but only if nothing has
   * released or restarted in between.
   */
  private void scheduleRecovery(String message,int delayMs){
    fallbackPending=true;
    int id=generation;
    showStatus(message);
    handler.postDelayed(()->{ if(started&&fallbackPending&&id==generation)startEngine(); },delayMs);
  }

  /**
   * Rebuilds with the forced MIME type that onPlayerError set from the detected response kind.
   * formatRetried allows this only once per option.
   */
  private void retryDetectedFormat(){
    boolean resume=playWhenReady;
    rememberPosition();
    playWhenReady=resume;
    releaseEngines();
    Log.i("NexoPlayback","FORMAT_RECOVERY mime="+forcedMime);
    scheduleRecovery("Formato detectado · adaptando reproducción…",200);
  }

  /**
   * Uses the first HTTP code in the cause chain. Only 408, 429, 500, 502, 503 and 504 count as
   * worth a reconnect.
   */
  private boolean temporaryHttpFailure(Throwable error){
    while(error!=null){
      if(error instanceof HttpDataSource.InvalidResponseCodeException){
        int code=((HttpDataSource.InvalidResponseCodeException)error).responseCode;
        return code==408||code==429||code==500||code==502||code==503||code==504;
      }
      error=error.getCause();
    }
    return false;
  }

  /**
   * Builds LibVLC for this generation. Audio focus is requested by hand here. Events are handled
   * on the main thread and ignored once stale. The first playing event seeks to the saved position
   * once and pauses if pause was requested. Errors reconnect only after video appeared; otherwise,
   * and for an early end with no video, failed tries the next option.
   */
  private void startVlc(int id){vlcAudioFocus = audioManager.requestAudioFocus(focusChange, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED; ArrayList<String> args=new ArrayList<>(); args.add("--no-video-title-show"); args.add("--http-user-agent=VLC/3.0.21 LibVLC/3.0.21");libVlc=new LibVLC(this,args); mediaPlayer=new MediaPlayer(libVlc); mediaPlayer.attachViews(vlcView,null,false,false); applyAspect(); mediaPlayer.setEventListener(event -> handler.post(() -> { if(id!=generation||mediaPlayer==null)return; if(event.type==MediaPlayer.Event.Buffering){ if(event.getBuffering()<100) buffering(id); else if(mediaPlayer.isPlaying()) ready(); } else if(event.type==MediaPlayer.Event.Playing){ ready();if(id!=generation||mediaPlayer==null)return;if(!isLive&&position>0){mediaPlayer.setTime(position);position=0;}if(!playWhenReady)mediaPlayer.pause(); } else if(event.type==MediaPlayer.Event.Paused){rebufferEligible=false;}else if(event.type==MediaPlayer.Event.Vout){ if(event.getVoutCount()>0){videoOutputSeen=true;Log.i("NexoPlayback","VIDEO_OUTPUT engine="+activeEngine);} } else if(event.type==MediaPlayer.Event.EndReached){ if(isLive) reconnect("La señal en directo se ha interrumpido."); else if(durationNow()>0&&positionNow()+5000<durationNow()) reconnect("La película se ha interrumpido antes de terminar."); else if(!videoOutputSeen&&mediaPlayer.getTime()<500) failed("El proveedor ha cerrado la emisión sin enviar vídeo."); else{playWhenReady=false; showStatus("Reproducción finalizada");} } else if(event.type==MediaPlayer.Event.EncounteredError){ if(videoOutputSeen) reconnect("La conexión con la emisión se ha interrumpido."); else failed("VLC no ha podido abrir o decodificar la emisión."); }})); Media media=new Media(libVlc, Uri.parse(url)); media.setHWDecoderEnabled(!activeEngine.equals("vlc-software")&&!wantsSoftwareDecoder(), false); media.addOption(":network-caching="+playbackBufferPolicy().vlcCacheMs); media.addOption(":http-reconnect"); mediaPlayer.setMedia(media); media.release(); mediaPlayer.play(); }
  /**
   * Uses the intent's buffer mode, except for VOD once the rebuffer policy has raised it.
   */
  private PlaybackBufferPolicy playbackBufferPolicy(){String mode=getIntent().getStringExtra("bufferMode");if(!isLive&&vodStableBufferPolicy.mode()!=null)mode=vodStableBufferPolicy.mode();return PlaybackBufferPolicy.forMode(mode,isLive);}
  /**
   * Whether playback is wanted: from the receiver while casting, from ExoPlayer's flag when it
   * exists, otherwise from the stored request.
   */
  private boolean wantsPlayback(){return casting? isPlayingNow():player!=null?player.getPlayWhenReady():playWhenReady;}
  /**
   * Counts a television either by the UI mode or by the leanback feature, and passes this with the
   * user's choice, live flag, manufacturer and attempt to PlaybackEnginePolicy.
   */
  private String effectiveEngine(){boolean tv=(getResources().getConfiguration().uiMode&Configuration.UI_MODE_TYPE_MASK)==Configuration.UI_MODE_TYPE_TELEVISION||getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);return PlaybackEnginePolicy.engineAtAttempt(engine,isLive,Build.MANUFACTURER,tv,attempt);}
  /**
   * Clears all recovery state for a fresh, user-started playback. The attempt ladder starts again
   * at 0 on the original URL.
   */
  private void resetRecovery(){vodStableBufferPolicy.reset();vodRecoverySeekPending=false;vodSeekRecovery.reset();liveDisconnects.reset();pcmAudioRecovery.reset(); attempt=0; reconnectAttempts=0; url=originalUrl; forcedMime="";formatRetried=false;terminalFailure=false;}

  private void seekBy(long delta){ seekTo(positionNow()+delta); }

  /**
   * The index is found again by URL each time, because a newly accepted window can place the
   * channel at a different index. A negative neighbour makes it request a window and wait;
   * acceptChannelWindow replays the move.
   */
  private void changeChannel(int direction) {
    if (!isLive || PlaybackQueue.entries.size() < 2 || queueIndex < 0) return;
    queueIndex = -1;
    for (int i = 0; i < PlaybackQueue.entries.size(); i++) {
      if (PlaybackQueue.entries.get(i).url.equals(originalUrl)) { queueIndex = i; break; }
    }
    int next = QueueNavigation.nextIndex(queueIndex, PlaybackQueue.entries.size(), PlaybackQueue.total, direction);
    if (next < 0) {
      // The neighbour is outside the loaded window; ask for more channels and move once they arrive.
      pendingChannelDirection = direction;
      requestChannelWindow();
      showStatus("Preparando el siguiente canal…");
      return;
    }
    pendingChannelDirection = 0;
    queueIndex = next;
    PlaybackQueue.Entry entry = PlaybackQueue.entries.get(queueIndex);
    saveProgress();
    releaseEngines();
    originalUrl = entry.url;
    url = entry.url;
    alternativeUrl = entry.alternativeUrl;
    position = 0;
    resetRecovery();
    playWhenReady = true;
    // The new channel is written into the intent because updateChannelInfo, progress and
    // lastRequest all read the current item from it.
    getIntent().putExtra("url", url).putExtra("title", entry.title).putExtra("alternativeUrl", alternativeUrl)
      .putExtra("queueIndex", queueIndex);
    loadAspect();
    title.setText(entry.title);
    epgText.setText(entry.epg);
    getIntent().putExtra("epg", entry.epg).putExtra("logo", entry.logo).putExtra("epgStart", entry.epgStart)
      .putExtra("epgEnd", entry.epgEnd);
    updateChannelInfo();
    lastRequest = new Intent(getIntent());
    // Asks for a window around the new channel so the next step in either direction is loaded.
    requestChannelWindow();
    startEngine();
  }

  /**
   * Live streams move the logo and title into the programme card and put a spacer first in the top
   * row so its buttons sit at the end. VOD puts both back at the start of the top row; adding the
   * logo at index 0 and then the title at 0 leaves the title first.
   */
  private void arrangeIdentity() {
    if (liveIdentity == null) return;
    ((ViewGroup) title.getParent()).removeView(title);
    ((ViewGroup) channelLogo.getParent()).removeView(channelLogo);
    View oldSpacer = topRow.findViewWithTag("live-spacer");
    if (oldSpacer != null) topRow.removeView(oldSpacer);
    if (isLive) {
      View spacer = new View(this);
      spacer.setTag("live-spacer");
      topRow.addView(spacer, 0, new LinearLayout.LayoutParams(0, 1, 1f));
      liveIdentity.addView(channelLogo, new LinearLayout.LayoutParams(dp(40), dp(40)));
      liveIdentity.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
      title.setTextSize(22f);
    } else {
      title.setMaxLines(2);
      topRow.addView(channelLogo, 0, new LinearLayout.LayoutParams(dp(38), dp(38)));
      topRow.addView(title, 0, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
      title.setTextSize(15f);
    }
    liveIdentity.setVisibility(isLive ? View.VISIBLE : View.GONE);
    // Both arrows use the next icon, with rewind mirrored. Only the descriptions change between
    // seek and channel use.
    rewindControl.setImageResource(R.drawable.nexo_next);
    rewindControl.setScaleX(-1f);
    forwardControl.setImageResource(R.drawable.nexo_next);
    rewindControl.setContentDescription(tr(isLive ? "Canal anterior" : "Retroceder 10 segundos"));
    forwardControl.setContentDescription(tr(isLive ? "Canal siguiente" : "Avanzar 10 segundos"));
    // Live arrows work only when the channel is in a queue of at least two entries.
    boolean enabled = !isLive || queueIndex >= 0 && PlaybackQueue.entries.size() > 1;
    rewindControl.setEnabled(enabled);
    forwardControl.setEnabled(enabled);
    rewindControl.setAlpha(enabled ? 1f : 0.35f);
    forwardControl.setAlpha(enabled ? 1f : 0.35f);
  }

  /**
   * Reads the title, logo, guide text and programme times for the current channel from the intent.
   * An empty guide shows a placeholder text.
   */
  private void updateChannelInfo() {
    if (!isLive) return;
    title.setText(getIntent().getStringExtra("title"));
    artwork.load(getIntent().getStringExtra("logo"), channelLogo);
    String epg = getIntent().getStringExtra("epg");
    epgText.setText(epg == null || epg.trim().isEmpty() ? "Guía no disponible" : epg);
    long start = getIntent().getLongExtra("epgStart", 0);
    long end = getIntent().getLongExtra("epgEnd", 0);
    epgProgress.setVisibility(start > 0 && end > start ? View.VISIBLE : View.GONE);
    if (livePanel != null) {
      showProgrammeTime(start, end);
      sizeLiveCard();
    }
  }

  /**
   * In picture-in-picture the bars are left alone. Otherwise they hide and come back briefly on a
   * swipe.
   */
  private void hidePlayerSystemBars() {
    if (isInPictureInPictureMode()) return;
    WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    bars.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    bars.hide(WindowInsetsCompat.Type.systemBars());
  }

  void castError(String message){showStatus(message);showControls();}

  /**
   * On entering a Cast session, the local position and progress are taken before the engine is
   * released. The receiver is loaded again unless this is a resumed session already playing the
   * same URL.
   */
  void castConnected(boolean resumed) {
    if (cast == null || cast.client() == null) return;
    if (!casting) {
      rememberPosition();
      saveProgress();
    }
    releaseEngines();
    casting = true;
    playerView.setVisibility(View.GONE);
    vlcView.setVisibility(View.GONE);
    controls.setVisibility(!isLive ? View.VISIBLE : View.GONE);
    boolean sameMedia = cast.client().getMediaInfo() != null && url.equals(cast.client().getMediaInfo().getContentId());
    if (!resumed || !sameMedia) cast.load(url, getIntent().getStringExtra("title"), isLive, position);
    showStatus("Reproduciendo en " + cast.device());
    showControls();
  }

  /**
   * Local playback restarts from the position kept while casting, and only if the activity is
   * started.
   */
  void castEnded() {
    casting = false;
    if (started) startEngine();
  }

  /**
   * Live positions are never stored, only the play state. startEngine creates one engine at a
   * time, so at most one of the last two branches applies.
   */
  private void rememberPosition() {
    if (casting && cast != null && cast.client() != null) {
      position = positionNow();
      playWhenReady = cast.client().isPlaying();
    }
    if (player != null) {
      if (!isLive && player.getCurrentPosition() > 0) position = player.getCurrentPosition();
      playWhenReady = player.getPlayWhenReady();
    }
    if (mediaPlayer != null) {
      if (!isLive && mediaPlayer.getTime() > 0) position = mediaPlayer.getTime();
      playWhenReady = mediaPlayer.isPlaying();
    }
  }

  /**
   * Logs final metrics and bumps generation so every pending callback dies. Fields are cleared
   * before each engine is released, so re-entrant callbacks see null. The VLC listener is removed
   * before stop, LibVLC is released after its player, and VLC's audio focus is returned.
   */
  private void releaseEngines(){queueMetrics(true);liveDecodeStalls.reset();liveRebufferPolicy.reset();rebufferEligible=false;generation++;if(bufferingNotice!=null){handler.removeCallbacks(bufferingNotice);bufferingNotice=null;}bufferingSince=0;if(timeout!=null){handler.removeCallbacks(timeout);timeout=null;}if(player!=null){ExoPlayer old=player;player=null;playerView.setPlayer(null);old.release();} if(mediaPlayer!=null){MediaPlayer old=mediaPlayer;mediaPlayer=null;old.setEventListener(null); old.stop(); old.detachViews(); old.release();} if(libVlc!=null){libVlc.release(); libVlc=null;} if(vlcAudioFocus){audioManager.abandonAudioFocus(focusChange); vlcAudioFocus=false;} }

  /**
   * Starts or resumes playback: a Cast session wins, and an external handoff only shows its
   * status. Otherwise the engine starts if none exists and no recovery is pending. The ticker is
   * posted again because onStop removed it.
   */
  @Override public void onStart(){ super.onStart(); started=true; active=new WeakReference<>(this); if(cast!=null&&cast.client()!=null) castConnected(true); else if(!externalLaunched){ if(player==null&&mediaPlayer==null&&!fallbackPending)startEngine(); } else { engineButton.setText(tr("Aplicación externa")); showStatus("Reproducción enviada a una aplicación externa. Puedes cambiar de motor o reintentar."); } handler.removeCallbacks(ticker); handler.post(ticker); updateAutoPip(); }
  @Override protected void onResume(){super.onResume();hidePlayerSystemBars();}
  @Override public void onWindowFocusChanged(boolean focused){super.onWindowFocusChanged(focused);if(focused)hidePlayerSystemBars();}
  /**
   * Progress for the old item is saved before setIntent replaces the progress key. Any
   * channel-window request in flight is abandoned. The new item starts from scratch with the
   * recovery state reset and playback wanted.
   */
  @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);queueRequestId=0;pendingChannelDirection=0;saveProgress();releaseEngines();setIntent(intent);url=originalUrl=intent.getStringExtra("url");alternativeUrl=intent.getStringExtra("alternativeUrl");isLive=intent.getBooleanExtra("isLive",false);queueIndex=intent.getIntExtra("queueIndex",-1);String requestedEngine=intent.getStringExtra("engine");engine=Arrays.asList(engines).contains(requestedEngine)?requestedEngine:"auto";title.setText(intent.getStringExtra("title"));position=intent.getLongExtra("position",0);progressKey=intent.getStringExtra("progressKey");epgText.setText(intent.getStringExtra("epg"));epgText.setVisibility(isLive?View.VISIBLE:View.GONE);lastRequest=new Intent(intent);loadAspect();arrangeIdentity();updateTransportControls();updateChannelInfo();defaultPlayerControl().requestFocus();episodeButton.setVisibility(intent.hasExtra("nextEpisode")?View.VISIBLE:View.GONE);resetRecovery();playWhenReady=true; if(started)startEngine(); }

  /**
   * Fullscreen locks to sensor landscape. Turning it off returns the orientation to the system.
   */
  private void toggleFullscreen(){fullscreen=!fullscreen;hidePlayerSystemBars();setRequestedOrientation(fullscreen?ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);showControls();}

  /**
   * failed is the fallback ladder. Without an alternative URL the limit is 2: attempts 0, 1 and 2,
   * then terminal. With one the limit is 5, and attempt 3 switches to the alternative URL. The
   * external engine never retries. Calls made while recovery is pending, stopped or terminal are
   * ignored.
   */
  private void showStatus(String text){updateAutoPip();status.setText(tr(text));status.setVisibility(View.VISIBLE);status.post(this::arrangeStatus);} private void failed(String text){ if(fallbackPending||!started||terminalFailure)return; Log.w("NexoPlayback","FAILED engine="+activeEngine+" attempt="+attempt+" error="+lastError+" reason="+text); boolean resume=playWhenReady;rememberPosition();playWhenReady=resume;releaseEngines(); if(!engine.equals("external")&&attempt<(alternativeUrl!=null&&!alternativeUrl.isEmpty()&&!alternativeUrl.equals(originalUrl)?5:2)){attempt++; reconnectAttempts=0; if(attempt==3){url=alternativeUrl;forcedMime="";formatRetried=false;}scheduleRecovery("Ajustando reproducción automáticamente · opción "+(attempt+1)+"…",350);return;} terminalFailure=true; showStatus(text+"\nSe han agotado las alternativas automáticas. El proveedor puede estar enviando una señal vacía, dañada o no disponible. Puedes reintentar desde Más opciones."); showControls(); }
  /**
   * The checked row is the user's engine, not the one in use. Picking one starts again with fresh
   * recovery state, so auto can walk its ladder anew.
   */
  private void chooseEngine(){showPlayerDialog(new AlertDialog.Builder(this).setTitle(tr("Reproductor de vídeo")).setSingleChoiceItems(Arrays.stream(names).map(this::tr).toArray(String[]::new),Arrays.asList(engines).indexOf(engine),(dialog,which)->{rememberPosition();engine=engines[which];resetRecovery();playWhenReady=true;dialog.dismiss();startEngine();}).setNegativeButton(tr("Cancelar"),null).create());}
  /**
   * externalLaunched is set before the chooser opens. When the player returns, onStart then shows
   * the external notice instead of restarting an engine.
   */
  private void openExternal(){
    try{
      Intent intent=new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(Uri.parse(url),"video/*");
      intent.putExtra("title",getIntent().getStringExtra("title"));
      externalLaunched=true;
      startActivity(Intent.createChooser(intent,"Abrir con un reproductor instalado"));
      showStatus("Elige un reproductor instalado, como VLC o MX Player.");
    }catch(ActivityNotFoundException e){
      externalLaunched=false;
      showStatus("No hay una aplicación externa compatible instalada. Selecciona ExoPlayer o VLC integrado.");
    }
  }

  /**
   * togglePlay flips the user's intent and applies it to whichever engine is active.
   * positionNow/durationNow/isPlayingNow read from Cast, then ExoPlayer, then VLC. Durations are
   * clamped to at least 0, and seeks only apply to VOD, within 0 to the duration once it is known.
   */
  private void togglePlay(){rebufferEligible=false;playWhenReady=!wantsPlayback(); if(casting&&cast.client()!=null){ if(cast.client().isPlaying()) cast.client().pause(); else cast.client().play(); } else if(mediaPlayer!=null) { if(playWhenReady) mediaPlayer.play(); else mediaPlayer.pause(); } else if(player!=null){ player.setPlayWhenReady(playWhenReady); } updateAutoPip(); showControls();}private long positionNow(){return casting&&cast.client()!=null?cast.client().getApproximateStreamPosition():player!=null?player.getCurrentPosition():mediaPlayer!=null?mediaPlayer.getTime():position;} private long durationNow(){return casting&&cast.client()!=null?cast.client().getStreamDuration():player!=null?Math.max(0,player.getDuration()):mediaPlayer!=null?Math.max(0,mediaPlayer.getLength()):0;}private boolean isPlayingNow(){return casting&&cast.client()!=null?cast.client().isPlaying():player!=null?player.isPlaying():mediaPlayer!=null&&mediaPlayer.isPlaying();}private void seekTo(long target){if(!isLive){vodRecoverySeekPending=true;vodSeekRecovery.reset();rebufferEligible=false;target=Math.max(0,durationNow()>0?Math.min(durationNow(),target):target);if(casting&&cast.client()!=null)cast.client().seek(new MediaSeekOptions.Builder().setPosition(target).build());else if(player!=null)player.seekTo(target);else if(mediaPlayer!=null&&mediaPlayer.isSeekable())mediaPlayer.setTime(target);}}private void showControls(){if(overlay==null||isInPictureInPictureMode())return;overlay.setVisibility(View.VISIBLE);handler.removeCallbacks(hideControls);if(!dragging&&openMenus==0)handler.postDelayed(hideControls,7000);}private final Runnable hideControls=()->{if(openMenus==0&&!dragging&&started&&isPlayingNow()&&!casting&&!isInPictureInPictureMode())overlay.setVisibility(View.INVISIBLE);};

  /**
   * Stores the position and duration under the item's progress key for VOD only.
   */
  private void saveProgress() {
    if (!isLive) ProgressStore.put(this, progressKey, positionNow(), durationNow());
  }

  /**
   * Picture-in-picture needs Android O and the system feature.
   */
  private boolean pipSupported(){return Build.VERSION.SDK_INT>=Build.VERSION_CODES.O&&getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);}
  /**
   * Auto-entry is offered only while local playback is wanted and is running, recovering or
   * buffering.
   */
  private boolean autoPipEligible() { return started&&!isFinishing()&&!casting&&!externalLaunched&&!terminalFailure&&playWhenReady&&(isPlayingNow()||fallbackPending||player!=null&&player.getPlaybackState()==Player.STATE_BUFFERING); }
  /**
   * A false result from the system means picture-in-picture is off for the app, and a settings
   * hint is shown. An exception falls through to the generic unavailable message.
   */
  private void enterPip() {
    String message;
    if (pipSupported() && !casting) {
      message = "PiP no está disponible";
      try {
        if (!enterPictureInPictureMode(pipParams(autoPipEligible())))
          Toast.makeText(this, tr("Activa Imagen en imagen para BLUE TV en los ajustes del teléfono."), Toast.LENGTH_LONG).show();
        return;
      } catch (IllegalStateException | IllegalArgumentException ignored) {
      }
    } else {
      message = "Este dispositivo no permite ventana flotante.";
    }
    Toast.makeText(this, tr(message), Toast.LENGTH_SHORT).show();
  }

  /**
   * Always requests a 16:9 window. Auto-entry and seamless resizing exist only from Android S.
   */
  private PictureInPictureParams pipParams(boolean auto) {
    PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder().setAspectRatio(new Rational(16, 9));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) builder.setAutoEnterEnabled(auto).setSeamlessResizeEnabled(true);
    return builder.build();
  }
  /**
   * The parameters are sent only when eligibility changes. If setting them throws, lastAutoPip
   * goes back to null so the next call tries again.
   */
  private void updateAutoPip(){ if(!pipSupported())return; boolean eligible=autoPipEligible(); if(lastAutoPip==null||lastAutoPip!=eligible){ try{ setPictureInPictureParams(pipParams(eligible)); lastAutoPip=eligible; }catch(IllegalStateException | IllegalArgumentException ignored){ lastAutoPip=null; } } }
  /**
   * Before Android S there is no auto-entry, so leaving the app with eligible playback enters
   * picture-in-picture by hand.
   */
  @Override protected void onUserLeaveHint(){ super.onUserLeaveHint(); if(Build.VERSION.SDK_INT<Build.VERSION_CODES.S&&pipSupported()&&autoPipEligible())enterPip(); }
  /**
   * On newer versions the overlay is hidden as soon as the transition starts, so it does not show
   * in the shrinking window.
   */
  @Override public void onPictureInPictureUiStateChanged(PictureInPictureUiState state){super.onPictureInPictureUiStateChanged(state);if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.VANILLA_ICE_CREAM&&state.isTransitioningToPip())overlay.setVisibility(View.GONE);}

  /**
   * The overlay hides inside picture-in-picture. On return, the bars hide and the controls show
   * again.
   */
  @Override public void onPictureInPictureModeChanged(boolean entering,Configuration config){super.onPictureInPictureModeChanged(entering,config);overlay.setVisibility(entering?View.GONE:View.VISIBLE);if(!entering){hidePlayerSystemBars();showControls();}}
  /**
   * ExoPlayer counts only supported tracks of the type. For VLC, text maps to subtitle tracks and
   * any other type to audio tracks, and negative ids are skipped.
   */
  private boolean hasTracks(int type){ if(player!=null) for(Tracks.Group g:player.getCurrentTracks().getGroups()) if(g.getType()==type) for(int i=0;i<g.length;i++) if(g.isTrackSupported(i)) return true; if(mediaPlayer!=null){MediaPlayer.TrackDescription[] found=type==C.TRACK_TYPE_TEXT?mediaPlayer.getSpuTracks():mediaPlayer.getAudioTracks(); if(found!=null) for(MediaPlayer.TrackDescription track:found) if(track.id>=0)return true;} return false; }
  /**
   * names and actions are parallel lists. Replacing the list's click listener means a choice does
   * not dismiss the menu, so sub-dialogs open over it and focus returns to it when they close.
   * Audio and subtitles appear only when such tracks exist.
   */
  private void moreOptions(){ArrayList<String> names=new ArrayList<>();ArrayList<Runnable> actions=new ArrayList<>();names.add("Calidad del vídeo");actions.add(this::chooseQuality);if(cast!=null){names.add("Transmitir con Google Cast");actions.add(()->castButton.performClick());}if(hasTracks(C.TRACK_TYPE_AUDIO)){names.add("Audio");actions.add(()->selectTracks(C.TRACK_TYPE_AUDIO));}if(hasTracks(C.TRACK_TYPE_TEXT)){names.add(tr("Subtítulos"));actions.add(()->selectTracks(C.TRACK_TYPE_TEXT));}names.add(tr("Relación de aspecto"));actions.add(this::chooseAspect);names.add(tr("Motor de reproducción"));actions.add(this::chooseEngine);names.add("Diagnóstico");actions.add(this::showDiagnostics);names.add(tr("Reintentar"));actions.add(()->{resetRecovery();playWhenReady=true;startEngine();});names.add(tr("Pantalla completa"));actions.add(this::toggleFullscreen);if(pipSupported()){names.add(tr("Ventana flotante · PiP"));actions.add(this::enterPip);}AlertDialog dialog=new AlertDialog.Builder(this).setTitle(tr("Reproducción")).setItems(names.toArray(new String[0]),null).create();showPlayerDialog(dialog);dialog.getListView().setOnItemClickListener((parent,view,position,id)->{dialog.getListView().setSelection(position);actions.get(position).run();});}
  /**
   * ExoPlayer lists Auto plus each supported video track; a row is checked only when an override
   * selects it. VLC lists its video tracks. With fewer than two real choices (3 rows with Auto for
   * ExoPlayer, 2 for VLC), an explanation is shown instead of a picker.
   */
  private void chooseQuality(){ArrayList<String> names=new ArrayList<>();ArrayList<Runnable> actions=new ArrayList<>();int current=0;if(player!=null){names.add("Auto");actions.add(()->player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO).build()));for(Tracks.Group g:player.getCurrentTracks().getGroups())if(g.getType()==C.TRACK_TYPE_VIDEO)for(int i=0;i<g.length;i++)if(g.isTrackSupported(i)){Format f=g.getTrackFormat(i);names.add((f.height>0?f.height+"p":"Calidad del origen")+(f.bitrate>0?" · "+String.format(Locale.ROOT,"%.1f Mbps",f.bitrate/1_000_000f):""));int index=i;actions.add(()->player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(),index)).build()));if(g.isTrackSelected(i)&&player.getTrackSelectionParameters().overrides.containsKey(g.getMediaTrackGroup()))current=names.size()-1;}}if(mediaPlayer!=null){IMedia media=mediaPlayer.getMedia();if(media!=null){for(int i=0;i<media.getTrackCount();i++){IMedia.Track track=media.getTrack(i);if(track instanceof IMedia.VideoTrack){IMedia.VideoTrack video=(IMedia.VideoTrack)track;int id=video.id;if(id==mediaPlayer.getVideoTrack())current=names.size();names.add(video.height>0?video.height+"p":"Pista de vídeo "+(names.size()+1));actions.add(()->{if(mediaPlayer!=null)mediaPlayer.setVideoTrack(id);});}}media.release();}}if(names.size()<(player!=null?3:2)){showPlayerDialog(new AlertDialog.Builder(this).setTitle("Calidad del origen").setMessage("Este motor no ofrece varias calidades seleccionables para esta emisión. Se respeta la señal recibida.").setPositiveButton("Aceptar",null).create());return;}AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Calidad del vídeo").setSingleChoiceItems(names.toArray(new String[0]),current,(d,which)->{if(player!=null||mediaPlayer!=null)actions.get(which).run();d.dismiss();}).create();showPlayerDialog(dialog);dialog.getListView().setSelection(current);dialog.getListView().requestFocus();}
  /**
   * Collects the codecs, resolution, frame rate, buffer and last error from the active engine.
   * VLC's frame rate is numerator over denominator and is skipped when the denominator is 0.
   */
  private void showDiagnostics() {
    String videoCodec = "No disponible", audioCodec = "No disponible", resolution = "No disponible", frameRate = "No disponible", buffered = "No disponible";
    if (player != null) {
      Format video = player.getVideoFormat(), audio = player.getAudioFormat();
      if (video != null) {
        videoCodec = String.valueOf(video.sampleMimeType);
        resolution = video.width + " × " + video.height;
        frameRate = video.frameRate > 0 ? String.format(Locale.ROOT, "%.2f", video.frameRate) : "No disponible";
      }
      if (audio != null) audioCodec = String.valueOf(audio.sampleMimeType);
      buffered = player.getTotalBufferedDuration() + " ms";
    }
    if (mediaPlayer != null) {
      IMedia media = mediaPlayer.getMedia();
      if (media != null) {
        for (int i = 0; i < media.getTrackCount(); i++) {
          IMedia.Track track = media.getTrack(i);
          if (track instanceof IMedia.VideoTrack) {
            IMedia.VideoTrack video = (IMedia.VideoTrack) track;
            videoCodec = video.codec;
            resolution = video.width + " × " + video.height;
            if (video.frameRateDen > 0) frameRate = String.format(Locale.ROOT, "%.2f", (double) video.frameRateNum / video.frameRateDen);
          } else if (track instanceof IMedia.AudioTrack) audioCodec = track.codec;
        }
        media.release();
      }
    }
    showPlayerDialog(new AlertDialog.Builder(this).setTitle("Diagnóstico")
      .setMessage("Motor: " + activeEngine + "\nVídeo: " + videoCodec + "\nAudio: " + audioCodec + "\nResolución: " + resolution
        + "\nFPS: " + frameRate + "\nBuffer: " + buffered + "\nÚltimo error: " + (lastError.isEmpty() ? "Ninguno" : lastError))
      .setPositiveButton("Aceptar", null).create());
  }
  /**
   * Dialogs can stack. The one being covered and the focused view are remembered, and on dismiss
   * the stack, the menu count and the focus are restored, falling back to the options button. An
   * open dialog cancels the overlay's hide timer.
   */
  private void showPlayerDialog(Dialog dialog) {
    Dialog parentDialog = playerDialog;
    View anchor = parentDialog != null ? parentDialog.getCurrentFocus() : getCurrentFocus();
    openMenus++;
    playerDialog = dialog;
    handler.removeCallbacks(hideControls);
    dialog.setOnDismissListener(d -> {
      openMenus = Math.max(0, openMenus - 1);
      playerDialog = parentDialog == null || !parentDialog.isShowing() ? null : parentDialog;
      showControls();
      if (anchor != null && anchor.isShown()) anchor.requestFocus();
      else if (playerDialog == null) moreButton.requestFocus();
    });
    dialog.show();
    if (dialog instanceof AlertDialog) {
      ListView list = ((AlertDialog) dialog).getListView();
      if (list != null) {
        int checked = list.getCheckedItemPosition();
        if (checked >= 0) list.setSelection(checked);
        list.requestFocus();
      }
    }
  }

  /**
   * Each remote-control target gets a generated id for the next-focus links, and a focus ring that
   * also records it as lastControl.
   */
  private void controlFocus(View control) {
    control.setId(View.generateViewId());
    control.setFocusable(true);
    control.setOnFocusChangeListener((view, focused) -> {
      if (focused) {
        lastControl = view;
        showControls();
      }
      GradientDrawable background = panel(view != playButton && !focused ? 0x22101010 : 0xFF00A8F3, 100);
      if (focused) background.setStroke(dp(3), 0xFFFFFFFF);
      view.setBackground(background);
    });
  }

  private void configureRemoteControls() {
    // Generated ids are needed before the next-focus links below can point at these views.
    for (View control : new View[]{playButton, seekBar, moreButton, fullscreenControl, restartControl, previousEpisodeControl, nextEpisodeControl, liveMoreButton})
      controlFocus(control);
    castButton.setId(View.generateViewId());
    // The video views never take focus, so the d-pad stays on the controls.
    playerView.setFocusable(false);
    playerView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    vlcView.setFocusable(false);
    playButton.setNextFocusUpId(seekBar.getId());
    seekBar.setNextFocusUpId(moreButton.getId());
    seekBar.setNextFocusDownId(playButton.getId());
    moreButton.setNextFocusDownId(isLive ? defaultPlayerControl().getId() : seekBar.getId());
    liveMoreButton.setNextFocusUpId(moreButton.getId());
    liveMoreButton.setNextFocusDownId(moreButton.getId());
    seekBar.setContentDescription("Posición del vídeo. Izquierda o derecha: 10 segundos");
    // Left and right seek 10 s from the seek bar. Both down and up events are consumed, so the
    // bar's own key stepping never moves it as well.
    seekBar.setOnKeyListener((view, keyCode, event) -> {
      if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        seekBy(keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -10000 : 10000);
        showControls();
      }
      return true;
    });
    updateTransportControls();
    defaultPlayerControl().requestFocus();
  }

  /**
   * Initial and fallback focus: the options button for live, the play button for VOD.
   */
  private View defaultPlayerControl() {
    return isLive ? moreButton : playButton;
  }

  /**
   * Applies the live or VOD control set and adjusts the focus links to match. It is called on
   * create and on each new item.
   */
  private void updateTransportControls() {
    controls.setVisibility(isLive ? View.GONE : View.VISIBLE);
    updateReferenceMode();
    moreButton.setNextFocusDownId(isLive ? defaultPlayerControl().getId() : seekBar.getId());
    liveMoreButton.setNextFocusUpId(moreButton.getId());
    liveMoreButton.setNextFocusDownId(moreButton.getId());
    fullscreenControl.setNextFocusUpId(isLive ? moreButton.getId() : seekBar.getId());
    seekBar.setVisibility(!isLive ? View.VISIBLE : View.GONE);
  }

  /**
   * Private preferences holding the aspect mode for each live channel and one shared VOD entry.
   */
  private SharedPreferences aspectPrefs() {
    return getSharedPreferences("solvia-aspect", MODE_PRIVATE);
  }

  // Live channels are keyed by a hash of their URL; VOD shares a single setting.
  private String aspectKey() {
    if (!isLive) return "vod-global";
    try {
      // The SHA-256 digest written as hex gives a fixed 64-character key whatever the URL's
      // length.
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalUrl.getBytes(StandardCharsets.UTF_8));
      StringBuilder key = new StringBuilder("live-");
      for (byte b : digest) key.append(String.format(Locale.ROOT, "%02x", b & 0xff));
      return key.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Each new item starts unzoomed with its saved mode, or AUTO when none is saved.
   */
  private void loadAspect() {
    setPinchScale(1f);
    aspect = AspectMode.valid(aspectPrefs().getInt(aspectKey(), AspectMode.AUTO));
    applyAspect();
  }

  /**
   * For live with remember off, the mode applies now but any saved entry for the channel is
   * removed. VOD always stores its single shared mode.
   */
  private void setAspectMode(int mode, boolean remember) {
    setPinchScale(1f);
    aspect = AspectMode.valid(mode);
    if (isLive && !remember) aspectPrefs().edit().remove(aspectKey()).apply();
    else aspectPrefs().edit().putInt(aspectKey(), aspect).apply();
    applyAspect();
    showControls();
  }

  /**
   * Clamps zoom to between 0.5 and 4 and applies it to both engine views. For example, 3.5 × 1.3 =
   * 4.55 becomes 4.
   */
  private void setPinchScale(float scale) {
    pinchScale = Math.max(0.5f, Math.min(4f, scale));
    if (playerView != null) {
      playerView.setScaleX(pinchScale);
      playerView.setScaleY(pinchScale);
    }
    if (vlcView != null) {
      vlcView.setScaleX(pinchScale);
      vlcView.setScaleY(pinchScale);
    }
  }

  /**
   * AspectMode.viewport computes the container size from the root size. Before the first layout
   * both sizes are 0, and the container is left alone until the layout listener calls again.
   */
  private void applyAspect() {
    if (surfaceContainer == null) return;
    int[] size = AspectMode.viewport(root.getWidth(), root.getHeight(), aspect);
    if (size[0] > 0 && size[1] > 0) {
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceContainer.getLayoutParams();
      if (params.width != size[0] || params.height != size[1]) {
        params.width = size[0];
        params.height = size[1];
        params.gravity = Gravity.CENTER;
        surfaceContainer.setLayoutParams(params);
      }
    }
    // The zoom mode uses zoom scaling in both engines; every other mode fits the video.
    playerView.setResizeMode(aspect == AspectMode.ZOOM ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM : AspectRatioFrameLayout.RESIZE_MODE_FIT);
    if (mediaPlayer != null)
      mediaPlayer.setVideoScale(aspect == AspectMode.ZOOM ? MediaPlayer.ScaleType.SURFACE_FIT_SCREEN : MediaPlayer.ScaleType.SURFACE_BEST_FIT);
  }

  /**
   * A custom dialog listing the aspect modes. Cast handles aspect on the receiver, so only a toast
   * appears while casting.
   */
  private void chooseAspect() {
    if (casting) {
      Toast.makeText(this, tr("Ajusta la imagen desde el receptor Cast"), Toast.LENGTH_SHORT).show();
      return;
    }
    handler.removeCallbacks(hideControls);
    Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(20), dp(10), dp(16), dp(10));
    content.setBackground(panel(0xFF0B2028, 8));
    LinearLayout header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL);
    TextView heading = new TextView(this);
    heading.setText(tr("Relación de aspecto"));
    heading.setTextSize(18f);
    heading.setTextColor(0xFFFFFFFF);
    header.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    header.addView(actionIcon(R.drawable.solvia_back, "Cerrar selector", dialog::dismiss), new LinearLayout.LayoutParams(dp(44), dp(44)));
    content.addView(header);
    ScrollView scroll = new ScrollView(this);
    LinearLayout options = new LinearLayout(this);
    options.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(options);
    content.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    RadioGroup group = new RadioGroup(this);
    options.addView(group);
    for (int i = 0; i < AspectMode.LABELS.length; i++) {
      RadioButton option = new RadioButton(this);
      // Radio ids are the index plus one, so group.check(aspect + 1) below selects the current
      // mode.
      option.setId(i + 1);
      option.setText(tr(AspectMode.LABELS[i]));
      option.setTextColor(0xFFF4F4EF);
      option.setTextSize(14f);
      option.setButtonTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, new int[0]}, new int[]{0xFF00A8F3, 0xFF9AA8A2}));
      group.addView(option, new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
    }
    group.check(aspect + 1);
    TextView hint = new TextView(this);
    hint.setText(tr("Sin estirar. Pellizca para ampliar o reducir.") + (isLive ? "" : tr(" Se recuerda para VOD.")));
    hint.setTextColor(0xFFAAB6AF);
    hint.setTextSize(12f);
    hint.setPadding(0, dp(6), 0, dp(2));
    options.addView(hint);
    CheckBox remember = new CheckBox(this);
    remember.setText(tr("Recordar para este canal"));
    remember.setTextColor(0xFFFFFFFF);
    remember.setTextSize(13f);
    remember.setButtonTintList(ColorStateList.valueOf(0xFF00A8F3));
    // The box starts checked only for live channels that already have a saved entry. Toggling it
    // saves or removes the current mode at once.
    remember.setChecked(isLive && aspectPrefs().contains(aspectKey()));
    if (isLive) {
      options.addView(remember, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
      remember.setOnCheckedChangeListener((button, checked) -> {
        SharedPreferences.Editor editor = aspectPrefs().edit();
        (checked ? editor.putInt(aspectKey(), aspect) : editor.remove(aspectKey())).apply();
      });
    }
    // Each option gets its own click listener rather than a group listener, so tapping the option
    // already checked still applies and saves it.
    for (int i = 0; i < AspectMode.LABELS.length; i++) {
      int mode = i;
      group.getChildAt(i).setOnClickListener(view -> {
        setAspectMode(mode, remember.isChecked());
        view.requestFocus();
      });
    }
    dialog.setContentView(content);
    showPlayerDialog(dialog);
    group.getChildAt(aspect).requestFocus();
    Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawableResource(android.R.color.transparent);
      // The dialog is at most 370 dp wide and 370 or 340 dp tall, and shrinks to leave 16 dp
      // around it on small screens.
      window.setLayout(Math.min(dp(370), root.getWidth() - dp(32)), Math.min(dp(isLive ? 370 : 340), root.getHeight() - dp(32)));
    }
  }

  /**
   * In ExoPlayer, the first row clears the overrides for the type and also disables subtitles for
   * text; each track row enables the type and overrides to that track. VLC lists its track
   * descriptions and selects by id. Casting defers to the receiver.
   */
  private void selectTracks(int type){if(!hasTracks(type)){Toast.makeText(this,tr("No hay pistas disponibles"),Toast.LENGTH_SHORT).show();return;}if(casting){Toast.makeText(this,tr("Usa los controles del receptor para cambiar las pistas"),Toast.LENGTH_SHORT).show();return;} if(player!=null){ ArrayList<String> names=new ArrayList<>();ArrayList<Runnable> actions=new ArrayList<>(); names.add(type==C.TRACK_TYPE_TEXT?"Desactivados":"Automático");actions.add(()->player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().clearOverridesOfType(type).setTrackTypeDisabled(type,type==C.TRACK_TYPE_TEXT).build())); int current=0; for(Tracks.Group g:player.getCurrentTracks().getGroups()) if(g.getType()==type) for(int i=0;i<g.length;i++) if(g.isTrackSupported(i)){ Format f=g.getTrackFormat(i); if(g.isTrackSelected(i))current=names.size(); names.add(f.label!=null?f.label:f.language!=null?f.language:"Pista "+(i+1)); int index=i; actions.add(()->player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(type,false).setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(),index)).build())); } showPlayerDialog(new AlertDialog.Builder(this).setTitle(type==C.TRACK_TYPE_TEXT?"Subtítulos":"Audio").setSingleChoiceItems(names.toArray(new String[0]),current,(dialog,which)->{if(player!=null)actions.get(which).run();dialog.dismiss();}).create()); } else if(mediaPlayer!=null){ MediaPlayer.TrackDescription[] list=type==C.TRACK_TYPE_TEXT?mediaPlayer.getSpuTracks():mediaPlayer.getAudioTracks(); if(list==null||list.length==0){Toast.makeText(this,tr("No hay pistas disponibles"),Toast.LENGTH_SHORT).show();return;} String[] names=new String[list.length]; for(int i=0;i<list.length;i++) names[i]=list[i].name; showPlayerDialog(new AlertDialog.Builder(this).setTitle(type==C.TRACK_TYPE_TEXT?"Subtítulos":"Audio").setItems(names,(dialog,which)->{if(mediaPlayer==null)return; if(type==C.TRACK_TYPE_TEXT) mediaPlayer.setSpuTrack(list[which].id); else mediaPlayer.setAudioTrack(list[which].id);}).create()); } }

  /**
   * Plays the item in the nextEpisode extra and finds it in the episode list to set the one after.
   * The loop stops one short of the end because the last episode has no follower. A missing or
   * malformed extra ends in the catch.
   */
  private void nextEpisode() {
    try {
      JSONObject next = new JSONObject(getIntent().getStringExtra("nextEpisode"));
      String nextUrl = next.optString("url");
      if (!PlaybackQueue.valid(nextUrl)) return;
      saveProgress();
      Intent intent = new Intent(getIntent());
      intent.putExtra("url", nextUrl).putExtra("title", next.optString("title"))
        .putExtra("progressKey", next.optString("progressKey")).putExtra("position", 0L);
      intent.removeExtra("nextEpisode");
      for (int i = 0; NativePlayerPlugin.episodes != null && i < NativePlayerPlugin.episodes.length() - 1; i++) {
        JSONObject episode = NativePlayerPlugin.episodes.optJSONObject(i);
        if (episode != null && nextUrl.equals(episode.optString("url"))) {
          JSONObject following = NativePlayerPlugin.episodes.optJSONObject(i + 1);
          if (following != null) intent.putExtra("nextEpisode", following.toString());
          break;
        }
      }
      onNewIntent(intent);
    } catch (Exception e) {
      Toast.makeText(this, tr("No hay siguiente episodio disponible"), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * True when ExoPlayer has a video track selected or VLC reports any video track.
   */
  private boolean expectsVideo(){return (player!=null&&player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_VIDEO))||(mediaPlayer!=null&&mediaPlayer.getVideoTracksCount()>0);}
  /**
   * Frames shown so far by the active engine, or -1 when unknown. ExoPlayer's counters are
   * refreshed before reading. The VLC media reference is released in finally.
   */
  private long displayedVideoFrames(){if(player!=null){DecoderCounters counters=player.getVideoDecoderCounters();if(counters==null) return -1;counters.ensureUpdated();return counters.renderedOutputBufferCount;}if(mediaPlayer!=null){IMedia media=mediaPlayer.getMedia();if(media==null) return -1;try{IMedia.Stats stats=media.getStats();return stats==null?-1:stats.displayedPictures;}finally{media.release();}}return -1;}
  private long lastMetricsAt;
  /**
   * Logs engine, frame, buffer, format and memory numbers at most every 30 s, or at once when
   * forced on release.
   */
  private void queueMetrics(boolean force){if(player==null&&mediaPlayer==null) return;long now=SystemClock.elapsedRealtime();if(!force&&now-lastMetricsAt<30000) return;lastMetricsAt=now;long rendered=displayedVideoFrames(),dropped=-1,decoded=-1,buffered=-1;int width=-1,height=-1,bitrate=-1;if(player!=null){DecoderCounters counters=player.getVideoDecoderCounters();if(counters!=null){counters.ensureUpdated();dropped=counters.droppedBufferCount;decoded=counters.queuedInputBufferCount;}buffered=player.getTotalBufferedDuration();Format format=player.getVideoFormat();if(format!=null){width=format.width;height=format.height;bitrate=format.bitrate;}}Runtime runtime=Runtime.getRuntime();Log.i("NexoPlayback","METRICS engine="+activeEngine+" ending="+force+" rendered="+rendered+" dropped="+dropped+" decoded="+decoded+" buffered_ms="+buffered+" width="+width+" height="+height+" bitrate="+bitrate+" java_heap_bytes="+(runtime.totalMemory()-runtime.freeMemory())+" native_heap_bytes="+android.os.Debug.getNativeHeapAllocatedSize());}

  @Override public boolean dispatchKeyEvent(KeyEvent event){
    // Any fresh key-down clears the held OK key. After that, only the rest of the press that
    // toggled play is swallowed.
    if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0)consumedOkKey=-1;
    // Repeats and the key-up of an OK press already used for play or pause are consumed, so the
    // focused control does not click as well.
    if(event.getKeyCode()==consumedOkKey){if(event.getAction()==KeyEvent.ACTION_UP)consumedOkKey=-1;return true;}
    if(openMenus>0)return super.dispatchKeyEvent(event);
    boolean ok=event.getKeyCode()==KeyEvent.KEYCODE_DPAD_CENTER||event.getKeyCode()==KeyEvent.KEYCODE_ENTER;
    View focused=getCurrentFocus();boolean overlayActionFocused=overlay!=null&&overlay.getVisibility()==View.VISIBLE&&focused!=null&&focused.isShown()&&focused.isEnabled()&&(focused.isClickable()||focused==seekBar);
    // For VOD, OK toggles playback unless an overlay control is focused and can take the press
    // itself.
    if(!isLive&&ok&&!overlayActionFocused){
      if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0){
        consumedOkKey=event.getKeyCode();
        togglePlay();
        playButton.requestFocus();
      }
      return true;
    }
    // Live streams ignore media play, pause, seek and skip keys.
    if(isLive&&(event.getKeyCode()==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE||event.getKeyCode()==KeyEvent.KEYCODE_MEDIA_PLAY||event.getKeyCode()==KeyEvent.KEYCODE_MEDIA_PAUSE||event.getKeyCode()==KeyEvent.KEYCODE_MEDIA_FAST_FORWARD||event.getKeyCode()==KeyEvent.KEYCODE_MEDIA_REWIND))return true;
    // With the overlay shown for live, up and down always land on the options button.
    if(isLive&&overlay.getVisibility()==View.VISIBLE&&(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_UP||event.getKeyCode()==KeyEvent.KEYCODE_DPAD_DOWN)){if(event.getAction()==KeyEvent.ACTION_DOWN){moreButton.requestFocus();showControls();}return true;}
    if(isLive&&overlay.getVisibility()==View.VISIBLE&&(getCurrentFocus()==liveMoreButton||getCurrentFocus()==moreButton)&&event.getKeyCode()==KeyEvent.KEYCODE_DPAD_CENTER){if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0)moreOptions();return true;}
    // For live, left and right change channel once per press, whether or not the overlay is shown.
    if(isLive&&(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_LEFT||event.getKeyCode()==KeyEvent.KEYCODE_DPAD_RIGHT)){if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0){changeChannel(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_LEFT?-1:1);showControls();}return true;}
    // Key-ups not handled above take the default path.
    if(event.getAction()!=KeyEvent.ACTION_DOWN)return super.dispatchKeyEvent(event);
    switch(event.getKeyCode()){
      case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:case KeyEvent.KEYCODE_MEDIA_REWIND:case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
      case KeyEvent.KEYCODE_MEDIA_PLAY:case KeyEvent.KEYCODE_MEDIA_PAUSE:case KeyEvent.KEYCODE_CHANNEL_UP:case KeyEvent.KEYCODE_CHANNEL_DOWN:
      case KeyEvent.KEYCODE_DPAD_UP:case KeyEvent.KEYCODE_DPAD_DOWN:case KeyEvent.KEYCODE_DPAD_LEFT:case KeyEvent.KEYCODE_DPAD_RIGHT:case KeyEvent.KEYCODE_DPAD_CENTER:
        break;
      default:
        return super.dispatchKeyEvent(event);
    }
    // For VOD with hidden controls, left and right seek 10 s at once instead of revealing the
    // overlay first.
    if(!isLive&&(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_LEFT||event.getKeyCode()==KeyEvent.KEYCODE_DPAD_RIGHT)&&overlay.getVisibility()!=View.VISIBLE){seekBy(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_LEFT?-10000:10000);showControls();playButton.requestFocus();return true;}
    boolean controlsWereHidden=overlay!=null&&overlay.getVisibility()!=View.VISIBLE;
    showControls();
    switch(event.getKeyCode()){
      case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:if(event.getRepeatCount()==0)togglePlay();return true;
      case KeyEvent.KEYCODE_MEDIA_PLAY:if(!wantsPlayback())togglePlay();return true;
      case KeyEvent.KEYCODE_MEDIA_PAUSE:if(wantsPlayback())togglePlay();return true;
      case KeyEvent.KEYCODE_MEDIA_REWIND:seekBy(-10000);return true;
      case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:seekBy(10000);return true;
      case KeyEvent.KEYCODE_CHANNEL_UP:if(event.getRepeatCount()==0)changeChannel(1);return true;
      case KeyEvent.KEYCODE_CHANNEL_DOWN:if(event.getRepeatCount()==0)changeChannel(-1);return true;
      default:break;
    }
    // When the controls were hidden, the first d-pad or OK press only reveals them and restores
    // focus to the last used control or the default.
    if(controlsWereHidden||getCurrentFocus()==null){(lastControl!=null&&lastControl.isShown()?lastControl:defaultPlayerControl()).requestFocus();return true;}
    return super.dispatchKeyEvent(event);
  }

  /**
   * rememberPosition runs first so the saved position and play state match the live engine.
   */
  @Override protected void onSaveInstanceState(Bundle state){rememberPosition();state.putLong("position",position);state.putBoolean("play",playWhenReady);state.putString("engine",engine);super.onSaveInstanceState(state);}
  /**
   * Progress is saved while an engine still reports a position. started is cleared and every
   * handler callback is dropped before release, so no delayed restart or ticker pass runs after
   * the stop.
   */
  @Override public void onStop(){ if(zoomToast!=null)zoomToast.cancel();artwork.cancel();saveProgress();queueRequestId=0;pendingChannelDirection=0;started=false;fallbackPending=false;handler.removeCallbacksAndMessages(null);rememberPosition();releaseEngines(); updateAutoPip(); super.onStop(); }
  /**
   * Clears the static reference only if it still points here, because a newer instance may have
   * replaced it.
   */
  @Override protected void onDestroy(){if(active.get()==this)active.clear();artwork.close();if(cast!=null)cast.destroy();super.onDestroy();}

  /**
   * The status pill sits above the bottom inset. When shown, the overlay's bottom padding grows by
   * its height plus 12 dp. For example, a pill 40 dp tall with a bottom inset of 24 dp pads the
   * overlay by 24 + 8 + 52 = 84 dp.
   */
  private void arrangeStatus() {
    if (status == null || overlay == null) return;
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) status.getLayoutParams();
    params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    params.setMargins(
      systemInsets.left + dp(20),
      0,
      systemInsets.right + dp(20),
      systemInsets.bottom + dp(8)
    );
    status.setLayoutParams(params);
    int statusSpace = status.getVisibility() == View.VISIBLE ? status.getHeight() + dp(12) : 0;
    overlay.setPadding(
      systemInsets.left + dp(14),
      systemInsets.top + dp(8),
      systemInsets.right + dp(14),
      systemInsets.bottom + dp(8) + statusSpace
    );
  }

}
