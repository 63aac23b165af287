/*
 * Keeps the beta licence. A device EC key in AndroidKeyStore signs every activate or verify call,
 * and the server's reply is saved in the "beta-license" preferences. A static validUntil on the
 * elapsed-realtime clock grants access for ACCESS_WINDOW after each success. restoreCached()
 * reopens access from that saved reply without the network. request() talks to the server.
 * showGate() clears access and sends the user to BetaActivationActivity.
 */
package com.belteto.iptv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class BetaSession {
  /**
   * Access granted per success or restore: 30 minutes on the elapsed-realtime clock.
   */
  static final long ACCESS_WINDOW = 30 * 60 * 1000L;

  /**
   * A cached licence is only restorable for 7 days of wall-clock time after the last server
   * verification.
   */
  static final long OFFLINE_GRACE = 7 * 24 * 60 * 60 * 1000L;
  /**
   * The limit on restores while the wall clock reads earlier than verifiedAt. request() resets the
   * counter on every success.
   */
  static final int MAX_CLOCK_SKEW_USES = 48;
  private static final String KEY = "nexo-beta-device-v1";

  // Shared renewal policy; request() records each successful validation on it.
  static final BetaValidation POLICY = new BetaValidation();
  /**
   * A deadline on SystemClock.elapsedRealtime(), which wall-clock changes do not move. Zero means
   * no access. It is volatile so writes from request()'s worker thread are seen by other threads.
   */
  static volatile long validUntil;

  static boolean allowed() {
    return SystemClock.elapsedRealtime() < validUntil;
  }

  /**
   * Restores a recently validated invitation from the cache. While the clock
   * reads earlier than the last verification, only MAX_CLOCK_SKEW_USES restores
   * are allowed; after that the device must check with the server again.
   */
  static boolean restoreCached(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("beta-license", Context.MODE_PRIVATE);
    long now = System.currentTimeMillis();
    long verifiedAt = prefs.getLong("verifiedAt", 0L);
    long expiresAt = prefs.getLong("expiresAt", 0L);
    int clockSkewUses = prefs.getInt("clockSkewUses", 0);
    if (!cachedValid(prefs.getBoolean("denied", false), id(context),
        verifiedAt, expiresAt, now, clockSkewUses)) {
      return false;
    }
    // Only restores made with the wall clock behind verifiedAt spend one of the
    // MAX_CLOCK_SKEW_USES.
    if (now < verifiedAt) {
      prefs.edit().putInt("clockSkewUses", clockSkewUses + 1).apply();
    }
    // Math.max keeps a longer window already granted from being shortened.
    validUntil = Math.max(validUntil, SystemClock.elapsedRealtime() + ACCESS_WINDOW);
    return true;
  }

  static boolean cachedValid(boolean denied, String id, long verifiedAt, long expiresAt,
      long now, int clockSkewUses) {
    // Refused when denied, when no id is stored, when verifiedAt is unset, or when the expiry is
    // not after verifiedAt.
    if (denied || id == null || id.isEmpty() || verifiedAt <= 0 || expiresAt <= verifiedAt) {
      return false;
    }
    if (now < verifiedAt) {
      return clockSkewUses < MAX_CLOCK_SKEW_USES;
    }
    // For example, a licence verified 3 days ago that expires next month passes. One verified 8
    // days ago fails the 7-day grace even though its expiry is still ahead.
    return now - verifiedAt < OFFLINE_GRACE && expiresAt > now;
  }

  /**
   * Returns the empty string, not null, when no success has stored an id.
   */
  static String id(Context context) {
    return context.getSharedPreferences("beta-license", Context.MODE_PRIVATE).getString("id", "");
  }

  /**
   * Synchronized on the class, so concurrent callers cannot both create the key or interleave
   * their preference writes.
   */
  static synchronized JSONObject request(Context context, String invitation) throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    // The key pair is created once under KEY and reused afterwards.
    if (!ks.containsAlias(KEY)) {
      KeyPairGenerator generator = KeyPairGenerator.getInstance(
          KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
      generator.initialize(new KeyGenParameterSpec.Builder(KEY,
          KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
          .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
          .setDigests(KeyProperties.DIGEST_SHA256)
          .build());
      generator.generateKeyPair();
    }
    String action = invitation == null ? "verify" : "activate";
    // For example, an invitation " ab-12 cd" becomes "AB12CD". A verify call uses the stored id as
    // it is.
    String code = invitation == null
        ? id(context)
        : invitation.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
    // A verify call with no stored id, or an invitation made only of separators, fails here before
    // any network use.
    if (code.isEmpty()) {
      throw new IOException("Introduce tu invitación para activar la beta.");
    }
    long timestamp = System.currentTimeMillis();
    String nonce = UUID.randomUUID().toString();
    // Newlines join version, action, code, time and a random nonce. One signature therefore covers
    // exactly one action, code and request.
    String challenge = "v1\n" + action + "\n" + code + "\n" + timestamp + "\n" + nonce;
    Signature signer = Signature.getInstance("SHA256withECDSA");
    signer.initSign((PrivateKey) ks.getKey(KEY, null));
    signer.update(challenge.getBytes(StandardCharsets.UTF_8));
    JSONObject body = new JSONObject()
        .put(invitation == null ? "id" : "code", code)
        .put("timestamp", timestamp)
        .put("nonce", nonce)
        .put("signature", Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
    // Only activation sends the public key, as its X.509 encoding in base64.
    if (invitation != null) {
      body.put("publicKey", Base64.encodeToString(
          ks.getCertificate(KEY).getPublicKey().getEncoded(), Base64.NO_WRAP));
    }
    // The action is appended to BETA_URL. Redirects are not followed, so a 3xx reply lands in the
    // error branch.
    HttpURLConnection c = (HttpURLConnection) new URL(BuildConfig.BETA_URL + action).openConnection();
    c.setConnectTimeout(10000);
    c.setReadTimeout(10000);
    c.setInstanceFollowRedirects(false);
    c.setRequestMethod("POST");
    c.setRequestProperty("Content-Type", "application/json");
    c.setDoOutput(true);
    try {
      try (OutputStream output = c.getOutputStream()) {
        output.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
      int status = c.getResponseCode();
      // Non-2xx bodies come from the error stream, which can be null when the reply has no body.
      InputStream stream = status >= 200 && status < 300 ? c.getInputStream() : c.getErrorStream();
      if (stream == null) {
        throw new IOException("No se puede contactar con el servicio de activación.");
      }
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      try (InputStream input = stream) {
        byte[] chunk = new byte[1024];
        for (int read; (read = input.read(chunk)) != -1;) {
          // Replies are capped at 8192 bytes. A larger one throws rather than being buffered.
          if (buffer.size() + read > 8192) {
            throw new IOException("Respuesta del servicio no válida.");
          }
          buffer.write(chunk, 0, read);
        }
      }
      JSONObject json;
      // A body that is not JSON turns into one IOException message, whatever the status.
      try {
        json = new JSONObject(buffer.toString("UTF-8"));
      } catch (Exception error) {
        throw new IOException("Servicio de activación no disponible. Reintenta más tarde.");
      }
      if (status < 200 || status >= 300) {
        String message = json.optString("error", "No se pudo validar la invitación.");
        // Other error statuses, such as 429 or 500, throw a plain IOException and leave the stored
        // licence untouched.
        if (BetaValidation.revokes(status)) {
          // The server refused this credential: drop the access window and
          // persist the denial.
          validUntil = 0L;
          // commit() writes synchronously, so the denial is on disk before Revoked reaches the
          // caller.
          context.getSharedPreferences("beta-license", Context.MODE_PRIVATE).edit()
              .putBoolean("denied", true).commit();
          throw new BetaValidation.Revoked(message);
        }
        throw new IOException(message);
      }
      if (json.optString("id").isEmpty()) {
        throw new IOException("Respuesta del servicio no válida.");
      }
      // An expiry at or before the request time is stored, so cachedValid() then fails its
      // expiresAt > now check. The call is treated as a revocation.
      if (json.optLong("expiresAt") <= timestamp) {
        validUntil = 0L;
        context.getSharedPreferences("beta-license", Context.MODE_PRIVATE).edit()
            .putLong("expiresAt", json.optLong("expiresAt")).commit();
        throw new BetaValidation.Revoked("La invitación ha caducado.");
      }
      // On success, one commit replaces the id and the expiry, sets verifiedAt to the request's
      // wall-clock time, clears the denial and resets the skew counter.
      context.getSharedPreferences("beta-license", Context.MODE_PRIVATE).edit()
          .putString("id", json.getString("id"))
          .putLong("expiresAt", json.getLong("expiresAt"))
          .putLong("verifiedAt", timestamp)
          .putBoolean("denied", false)
          .putInt("clockSkewUses", 0)
          .commit();
      // Record the success so the next renewal waits a full interval.
      validUntil = SystemClock.elapsedRealtime() + ACCESS_WINDOW;
      POLICY.markValidated(SystemClock.elapsedRealtime());
      return json;
    } finally {
      // The connection is disconnected on every path, including the ones that throw.
      c.disconnect();
    }
  }

  static void showGate(Activity activity, String message) {
    // Does nothing for an activity already finishing or for the gate itself, so the gate never
    // relaunches itself.
    if (activity.isFinishing() || activity instanceof BetaActivationActivity) {
      return;
    }
    // Access is cleared before the gate opens, so allowed() is false from here on.
    validUntil = 0L;
    // CLEAR_TASK with NEW_TASK leaves the gate alone in its task, and the gate's back handler then
    // removes that task.
    activity.startActivity(new Intent(activity, BetaActivationActivity.class)
        .putExtra("message", message)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    activity.finish();
  }
}
